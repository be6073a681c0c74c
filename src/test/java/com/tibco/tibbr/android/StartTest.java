/*
 * Exercises the app's launch, sign-in, SAML and log-out flows in Robolectric against the server
 * that TibbrTestCase provides. Each test checks which activity every step starts and what
 * AppSettings holds afterwards. Activities are built one at a time from the intents the previous
 * screen started, so every test chains the screens itself. The SAML tests switch the server's
 * auth_type feature map under a lock on the server's store, and put it back to "default" in
 * finally so later tests see the normal flow. The side-menu helpers read entry views straight from
 * the menu ListView's adapter and identify them by their MenuModel tag.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIExternalLoginScreen;
import com.tibco.tibbr.android.controllers.UIMyWallMessagesScreen;
import com.tibco.tibbr.android.controllers.UIOpenApp;
import com.tibco.tibbr.android.controllers.UISAMLLoginScreen;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UISplashScreen;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIMyWallTabletScreen;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.utilities.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Launch, sign in, SAML/SSO, log out; the phone and tablet main screens and their side menus. */
public class StartTest extends TibbrTestCase {

    @Test
    public void splashHandsOnToLoginWhenNobodyIsSignedIn() {
        // No session is stored at this point, so the splash screen's first hand-off must be to the
        // login screen.
        Robolectric.buildActivity(UISplashScreen.class).setup();
        Intent next = nextStartedActivity();
        assertNotNull(next);
        assertEquals(UILoginScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void splashLeftWithBackDuringItsDelayOpensNoScreen() throws Exception {
        Robolectric.buildActivity(UISplashScreen.class).setup().get().onBackPressed();
        // A real sleep followed by idling the main looper gives any delayed hand-off time to be
        // posted and run, so the null check below cannot pass just because it was too early.
        Thread.sleep(5500);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheSessionAndOpensMainScreen() throws Exception {
        Activity main = signIn("ann", "ann-pass");
        assertTrue(main instanceof MainActivity);
        assertTrue(AppSettings.isAuthenticated());
        assertNotNull(AppSettings.getAuthToken());

        // Intents from the sign-in are cleared so that the next check reads only what the second
        // splash launch starts, which with a stored session must be MainActivity.
        clearStartedActivities();
        Robolectric.buildActivity(UISplashScreen.class).setup();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void signInOnTabletOpensTabletMainScreen() throws Exception {
        assertTrue(signIn("bob", "bob-pass") instanceof TabletMainActivity);
    }

    @Test
    public void wrongPasswordShowsServerErrorAndStaysOnLogin() {
        typeLogin("ann", "wrong");
        // The server's rejection arrives asynchronously, so the test waits for a toast instead of
        // checking at once.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(AppSettings.isAuthenticated());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyCall() {
        // The toast is checked without waiting and the button is still enabled, which shows the
        // empty password was refused synchronously, before any request went out.
        UILoginScreen login = typeLogin("ann", "");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void phoneMainShowsMyWallAndItsMenuOpensEveryEntryThenLogsOut() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) instanceof UIMyWallMessagesScreen);
        openEveryMenuEntry(main, R.id.mainFragmentContainer);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletMainShowsMyWallAndItsMenuOpensEveryEntryThenLogsOut() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("bob", "bob-pass");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.tabletFragmentContainer) instanceof UIMyWallTabletScreen);
        openEveryMenuEntry(main, R.id.tabletFragmentContainer);
    }

    /** Clicks each side-menu entry (Logout last): each shows a new screen in the container or starts an activity. */
    private static void openEveryMenuEntry(FragmentActivity main, int container) {
        // Location permission is granted before any entry is clicked, so the clicks run as they
        // would for a user who has already allowed it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(waitFor(() -> menuEntries(main).size() > 10));
        // the menu button: the menu shows the entries loaded meanwhile (filters, apps, communities)
        assertTrue(waitFor(() -> CommunitiesRequestTask.cachedCommunities != null && !CommunitiesRequestTask.cachedCommunities.isEmpty()));
        main.findViewById(R.id.menuBarContainer).performClick();
        ShadowLooper.idleMainLooper();
        String logout = main.getString(R.string.logout_tibbr_menu_title);
        String myWall = main.getString(R.string.filter_my_wall_menu_title);
        List<String> names = new ArrayList<>();
        for (View v : menuEntries(main)) {
            names.add(((MenuModel) v.getTag()).name);
        }
        // My Wall is moved to the end of the list, so after the loop the container is left on My
        // Wall, which the check after the loop requires.
        names.remove(myWall);
        names.add(myWall);
        // Logout is taken out of the loop and asserted present; it is clicked on its own at the
        // end because it leaves the main screen.
        assertTrue(names.remove(logout));
        List<String> dead = new ArrayList<>();
        for (String name : names) {
            // Cleared for each entry so that getNextStartedActivity sees only the intent this
            // click started.
            clearStartedActivities();
            Fragment before = main.getSupportFragmentManager().findFragmentById(container);
            // A one-element array lets the lambda hand back the view it found, since a lambda can
            // only capture effectively final locals.
            View[] entry = new View[1];
            assertTrue(name, waitFor(() -> (entry[0] = findMenuEntry(main, name)) != null)); // dynamic entries reload
            // Resetting first means a dialog left over from an earlier entry is not mistaken for
            // one raised by this click.
            ShadowAlertDialog.reset();
            entry[0].performClick();
            ShadowLooper.idleMainLooper();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // Only a showing dialog whose message contains the entry's name is confirmed; any
            // other dialog is left as it is.
            if (confirm != null && confirm.isShowing() && String.valueOf(shadowOf(confirm).getMessage()).contains(name)) {
                confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "switch to community <name>?"
                ShadowLooper.idleMainLooper();
            }
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Fragment after = main.getSupportFragmentManager().findFragmentById(container);
            System.out.println("menu " + name + " -> " + (started != null ? started.getComponent() : after));
            // An entry counts as working if it started an activity or replaced the fragment
            // instance in the container; the comparison is by identity, so a new instance of the
            // same class also counts.
            boolean shown = started != null || after != before;
            if (!shown) {
                dead.add(name);
            }
        }
        // Failures are collected rather than asserted one by one, so a single run reports every
        // entry that opened nothing.
        assertEquals("entries that opened nothing", new ArrayList<String>(), dead);
        assertTrue(main.getSupportFragmentManager().findFragmentById(container).getClass().getSimpleName().contains("MyWall"));

        clearStartedActivities();
        menuEntry(main, logout).performClick();
        assertEquals(UILoginScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(AppSettings.isAuthenticated());
        assertNotNull(AppSettings.getUserNameLoginSetting()); // kept for the next sign-in
    }

    /** The side menu's entry of that name, as its adapter makes it (with the app's click listener). */
    static View menuEntry(FragmentActivity main, String name) {
        // Unlike findMenuEntry, which returns null, this throws an AssertionError naming the
        // missing entry.
        View v = findMenuEntry(main, name);
        if (v == null) {
            throw new AssertionError("no menu entry " + name);
        }
        return v;
    }

    static View findMenuEntry(FragmentActivity main, String name) {
        for (View v : menuEntries(main)) {
            // The cast always succeeds, because menuEntries only collects views whose tag is a
            // MenuModel.
            if (name.equals(((MenuModel) v.getTag()).name)) {
                return v;
            }
        }
        return null;
    }

    private static List<View> menuEntries(FragmentActivity main) {
        List<View> found = new ArrayList<>();
        // When the UI_MENU fragment or its view does not exist yet, the list stays empty instead
        // of throwing, so callers can keep polling until the menu appears.
        Fragment menu = main.getSupportFragmentManager().findFragmentByTag("UI_MENU");
        ListView list = menu == null || menu.getView() == null ? null : (ListView) menu.getView().findViewById(R.id.menuListView);
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row on every call, so
            // each lookup reflects the adapter's current data.
            tagged(list.getAdapter().getView(i, null, list), found);
        }
        return found;
    }

    /**
     * Depth-first walk: a tagged view is added and its children are still searched, so nested
     * tagged views are each collected, parents before children.
     */
    private static void tagged(View v, List<View> found) {
        if (v.getTag() instanceof MenuModel) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tagged(((ViewGroup) v).getChildAt(i), found);
            }
        }
    }

    /** Delivers the user's answer to a pending runtime-permission request, as the system does. */
    static void answerPermission(Activity a, int requestCode, String permission, boolean granted) {
        // A denied answer leaves the shadow's permission state as it was and only reports the
        // denial to the activity.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        }
        Intent answer = new Intent();
        // The intent carries the names and results arrays under the platform's extra keys;
        // Activity's non-public dispatchRequestPermissionsResult is then called by reflection with
        // the request code to deliver them.
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission});
        answer.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    @Test
    public void samlServerSignsInThroughTheBrowserAndComesBackToTheApp() throws Exception {
        Map<String, Object> authType = feature("auth_type");
        // The same lock feature() takes while scanning the features list, so this change is not
        // interleaved with other access to the store.
        synchronized (server.store()) {
            authType.put("value", "saml");
        }
        try {
            // "-" is just a non-empty password, so the empty-password check does not stop the
            // flow; with auth_type set to saml the login screen hands on to UISAMLLoginScreen.
            typeLogin("ann", "-");
            Intent saml = nextStartedActivity();
            assertEquals(UISAMLLoginScreen.class.getName(), saml.getComponent().getClassName());
            Robolectric.buildActivity(UISAMLLoginScreen.class, saml).setup();
            Intent browser = nextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("/a/users/external_auth_redirect", browser.getData().getPath());

            // the browser: the server's sign-in form sends it back to the app's scheme with a token
            Uri back = browserSignIn(browser.getData(), "ann", "ann-pass");
            assertEquals("tibbrapp", back.getScheme());
            // The returned tibbrapp URI is delivered to UIOpenApp as a VIEW intent, the way the
            // browser would open the app.
            Robolectric.buildActivity(UIOpenApp.class, new Intent(Intent.ACTION_VIEW, back)).setup();
            Intent external = nextStartedActivity();
            assertEquals(UIExternalLoginScreen.class.getName(), external.getComponent().getClassName());
            Robolectric.buildActivity(UIExternalLoginScreen.class, external).setup();
            assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
            assertTrue(AppSettings.isAuthenticated());
            // The user signed in through the browser form is expected to receive id 1 from the
            // server.
            assertEquals(1, AppSettings.getLoggedInUserId());
        } finally {
            synchronized (server.store()) {
                authType.put("value", "default");
            }
        }
    }

    @Test
    public void externalSignInWithABadTokenGoesBackToLogin() {
        Map<String, Object> authType = feature("auth_type");
        synchronized (server.store()) {
            authType.put("value", "saml");
        }
        try {
            typeLogin("ann", "-");
            Robolectric.buildActivity(UISAMLLoginScreen.class, nextStartedActivity()).setup();
            assertEquals(Intent.ACTION_VIEW, nextStartedActivity().getAction()); // the browser
            // The browser step is skipped: UIExternalLoginScreen is built directly with an
            // auth_token the server does not accept.
            Robolectric.buildActivity(UIExternalLoginScreen.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("tibbrapp://external?auth_token=expired"))).setup();
            assertEquals(UILoginScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
            assertEquals("Authentication failed, please retry", ShadowToast.getTextOfLatestToast());
            assertFalse(AppSettings.isAuthenticated());
        } finally {
            synchronized (server.store()) {
                authType.put("value", "default");
            }
        }
    }

    static Map<String, Object> feature(String name) {
        synchronized (server.store()) {
            // Linear scan by the "name" key; the live map is returned, so a put on it changes the
            // server's own feature state.
            for (Map<String, Object> f : server.store().features) {
                if (name.equals(f.get("name"))) {
                    return f;
                }
            }
        }
        // A feature with no matching name fails the test, with the name as the message.
        throw new AssertionError(name);
    }

    private static Uri browserSignIn(Uri redirect, String user, String password) throws Exception {
        // The form is posted to the same host and port as the redirect URI, taken from its encoded
        // authority, always over https.
        HttpURLConnection c = (HttpURLConnection) new URL("https://" + redirect.getEncodedAuthority() + "/a/users/external_login").openConnection();
        // Redirects are not followed, so the 302 and its Location header, which points at the
        // app's own scheme, can be read directly.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // client_url is copied from the redirect's query and encoded again, so the server can send
        // the browser back to the address the app asked for.
        c.getOutputStream().write(("login=" + user + "&password=" + password + "&client_url="
                + Uri.encode(redirect.getQueryParameter("client_url"))).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        return Uri.parse(c.getHeaderField("Location"));
    }
}
