package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.GridView;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAboutScreen;
import com.tibco.tibbr.android.controllers.UIChangeProfile;
import com.tibco.tibbr.android.controllers.UIEventApp;
import com.tibco.tibbr.android.controllers.UIMyAppsScreen;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.utilities.AppSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;

/** The App Center's HTML Events and Files app, the About page: the bundled pages (src/main/assets) the app loads.
 *  Robolectric's WebView runs no script: these check the URL the app loads and the inapp:// links the page uses. */
public class WebAppsTest extends TibbrTestCase {

    /**
     * Waits up to 20 s for the fragment tagged UI_MENU, then clicks a built item whose id is -63
     * and whose name is the localized title.
     */
    private static void menu(FragmentActivity main, int title) {
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
        MenuModel item = new MenuModel();
        item.id = -63;
        item.name = main.getString(title);
        // Any activity that is not a MainActivity is cast to TabletMainActivity, so another
        // FragmentActivity here throws ClassCastException.
        if (main instanceof MainActivity) {
            ((MainActivity) main).onMenuItemClick(item);
        } else {
            ((TabletMainActivity) main).onMenuItemSelected(item);
        }
        // Runs what the click posted to the main looper, such as a fragment change, so that a
        // following shown() sees the new screen.
        ShadowLooper.idleMainLooper();
    }

    private static Fragment shown(FragmentActivity main) {
        // Phone and tablet layouts use different containers. Returns null when the container holds
        // no fragment.
        return main.getSupportFragmentManager().findFragmentById(main instanceof MainActivity ? R.id.mainFragmentContainer : R.id.tabletFragmentContainer);
    }

    /** Clicks the App Center's tile of that name. */
    private static void openApp(FragmentActivity main, int name) {
        // Reads the adapter as it is now, without waiting. Callers must already have opened the
        // App Center with menu(), or shown() is not the grid's fragment.
        GridView grid = (GridView) shown(main).getView().findViewById(R.id.gridView1);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Compares the localized name with each SubjectInfo's name and clicks the first match,
            // passing the position as both position and row id.
            if (main.getString(name).equals(((SubjectInfo) grid.getAdapter().getItem(i)).name)) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no tile " + main.getString(name));
    }

    /** The page the app loaded: a bundled asset, with the session in its query string. */
    private static Uri bundledPage(WebView web) throws Exception {
        // The scheme must be file, so the page is a packaged asset and not one fetched from the
        // server.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("file", page.getScheme());
        // Strips the WebView's asset prefix to get the AssetManager name, e.g.
        // /android_asset/apps/index.html opens apps/index.html. The stream is closed after one
        // byte is read.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(page.getPath().replaceFirst("^/android_asset/", ""))) {
            assertTrue(in.read() > 0);
        }
        // The query string must carry the signed-in session and the stub server's host with an
        // https scheme.
        assertEquals(AppSettings.getAuthToken(), page.getQueryParameter("auth_token"));
        assertEquals(String.valueOf(AppSettings.getLoggedInUserId()), page.getQueryParameter("user_id"));
        assertEquals("https://" + server.baseHost(), page.getQueryParameter("tibbr_server_url"));
        assertEquals("6.0.0", page.getQueryParameter("tibbr_version"));
        return page;
    }

    /**
     * Phone sign-in, so signIn() returns a MainActivity.
     */
    @Test
    public void appCenterListsEventsAndFilesWhichLoadTheBundledPageWithTheSession() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        menu(main, R.string.my_app_center_menu_title);
        assertTrue(shown(main) instanceof UIMyAppsScreen);
        GridView grid = (GridView) shown(main).getView().findViewById(R.id.gridView1);
        java.util.List<String> names = new java.util.ArrayList<>();
        assertTrue(waitFor(() -> grid.getAdapter().getCount() >= 6)); // the built-in apps and the server's two
        for (int i = 0; i < grid.getAdapter().getCount(); i++) names.add(((SubjectInfo) grid.getAdapter().getItem(i)).name);
        // The list size must equal the set size, so no tile name appears twice. The message prints
        // the names if that fails.
        assertEquals(names.toString(), names.size(), new java.util.HashSet<>(names).size());
        openApp(main, R.string.event_app_title);
        assertTrue(shown(main) instanceof UIEventApp);
        assertEquals("events", bundledPage((WebView) shown(main).getView().findViewById(R.id.appwebview)).getQueryParameter("app_name"));

        // Reopens the App Center, since the grid belongs to that screen and the Events app has
        // replaced it.
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.files_app_title);
        assertEquals("files", bundledPage((WebView) shown(main).getView().findViewById(R.id.appwebview)).getQueryParameter("app_name"));
    }

    @Test
    public void backWithTheMenuShownOverTheAppCenterClosesTheMainScreen() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        menu(main, R.string.my_app_center_menu_title);
        // Clicking the menu bar shows the menu over the App Center. BACK must then finish the
        // activity rather than only close the menu.
        main.menuBarContainer.performClick();
        ShadowLooper.idleMainLooper();
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void thePagesInappLinksOpenTheMessageThePersonAndTheMenu() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.event_app_title);
        WebView web = (WebView) shown(main).getView().findViewById(R.id.appwebview);
        // The API base comes from the page's own tibbr_server_url, so the links match what the
        // page would build.
        String api = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("tibbr_server_url") + "/a";
        // Drops the activities started by sign-in, so nextStartedActivity() below returns only
        // what the links start.
        clearStartedActivities();

        // an event or a file's message, the person who shared a file (apps/index.html: link(kind, id))
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "inapp://capture?url=" + api + "/messages/9&scope=internal");
        // A message link opens the post loading screen.
        assertEquals(UINotificationPostLoadingScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "inapp://capture?url=" + api + "/users/4&scope=internal");
        android.content.Intent wall = nextStartedActivity();
        assertEquals(UIUserWallScreenPager.class.getName(), wall.getComponent().getClassName());
        // The default 0 would also show up if the userId extra were missing, so 4 proves it was
        // taken from the link.
        assertEquals(4, wall.getIntExtra("userId", 0));

        Fragment menu = main.getSupportFragmentManager().findFragmentByTag("UI_MENU");
        assertTrue(menu.isHidden());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "inapp://toggleMenu");
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isHidden());
    }

    @Test
    public void anInappLinkWithAFurtherParameterStillOpensThePerson() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.event_app_title);
        WebView web = (WebView) shown(main).getView().findViewById(R.id.appwebview);
        String api = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("tibbr_server_url") + "/a";
        clearStartedActivities();
        // The same person link as above with a from parameter after scope. The user id must still
        // be read as 4.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "inapp://capture?url=" + api + "/users/4&scope=internal&from=events");
        assertEquals(4, nextStartedActivity().getIntExtra("userId", 0));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void aboutLoadsTheBundledPageAtItsAboutRouteThenShowsTheRouteInTheLoadedPage() throws Exception {
        // The xlarge-land qualifier picks the tablet layout, so signIn() returns a
        // TabletMainActivity.
        TabletMainActivity main = (TabletMainActivity) signIn("bob", "bob-pass");
        AppSettings.getInstance().webView = null; // no HTML app opened yet
        menu(main, R.string.about_page_menu_title);
        assertTrue(shown(main) instanceof UIAboutScreen);
        WebView web = AppSettings.getInstance().webView;
        // The About screen puts the shared WebView into its own webViewContainer.
        assertTrue(web.getParent() == shown(main).getView().findViewById(R.id.webViewContainer));
        assertEquals("/about", bundledPage(web).getFragment());

        // Once the Files app has loaded the page, returning to About loads only a route change in
        // that page instead of reloading the asset.
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.files_app_title);
        menu(main, R.string.about_page_menu_title);
        assertEquals("javascript:triggerRoute('#/about')", shadowOf(AppSettings.getInstance().webView).getLastLoadedUrl());
    }

    @Test
    public void filesPickedForTheEventsPageReachItAsAListOfTheirNames() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.event_app_title);
        WebView web = (WebView) shown(main).getView().findViewById(R.id.appwebview);
        // The quote, the space and the percent sign test the escaping: after percent-decoding, the
        // JSON must give back exactly this path.
        String path = "/sdcard/DCIM/Ann's party 100%.jpg";
        // This broadcast action with a "list" extra carries the picked file paths to the page.
        main.sendBroadcast(new android.content.Intent("lNc_imageSelectedAction")
                .putStringArrayListExtra("list", new java.util.ArrayList<>(java.util.List.of(path))));
        ShadowLooper.idleMainLooper();
        String script = shadowOf(web).getLastLoadedUrl();
        String prefix = "javascript:MTBR.Native.getSelectedFiles(";
        assertTrue(script, script.startsWith(prefix) && script.endsWith(",null)"));
        // a javascript: URL is percent-decoded before it runs
        String list = Uri.decode(script.substring(prefix.length(), script.length() - ",null)".length()));
        assertEquals(path, new org.json.JSONArray(list).getString(0));
    }

    @Test
    public void filesPickedAfterThePickerStoppedTheEventsPageStillReachIt() throws Exception {
        // Keeps the ActivityController from signInOnly(), so the test can drive the activity's
        // lifecycle below.
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, signInOnly("ann", "ann-pass")).setup();
        MainActivity main = c.get();
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.event_app_title);
        c.pause().stop().restart().start().resume(); // the picker covers the screen, then returns
        WebView web = (WebView) shown(main).getView().findViewById(R.id.appwebview);
        main.sendBroadcast(new android.content.Intent("lNc_imageSelectedAction")
                .putStringArrayListExtra("list", new java.util.ArrayList<>(java.util.List.of("/sdcard/DCIM/a.jpg"))));
        ShadowLooper.idleMainLooper();
        // The broadcast must still reach the page after the stop and restart.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:MTBR.Native.getSelectedFiles("));
    }

    @Test
    public void theEventsPageMayAskTheServerButReadsNoLocalFiles() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.event_app_title);
        // The page may make cross-origin requests from its file: URL, but file and content access
        // are turned off.
        android.webkit.WebSettings settings = ((WebView) shown(main).getView().findViewById(R.id.appwebview)).getSettings();
        assertTrue(settings.getAllowUniversalAccessFromFileURLs()); // apps/index.html asks the server by XHR
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
    }

    @Test
    public void theProfilePageMayAskTheServerButReadsNoLocalFiles() throws Exception {
        signIn("ann", "ann-pass");
        // Built after sign-in, so the profile screen finds a session.
        UIChangeProfile profile = org.robolectric.Robolectric.buildActivity(UIChangeProfile.class).setup().get();
        android.webkit.WebSettings settings = profile.webView.getSettings();
        assertTrue(settings.getAllowUniversalAccessFromFileURLs());
        assertFalse(settings.getAllowFileAccess());
        // Checked here as well as the plain file, content and universal access flags.
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowContentAccess());
    }

    @Test
    public void aSubjectIdSentToThePhoneMainScreenRoutesTheSharedPageOnceAnAppMadeIt() throws Exception {
        MainActivity main = (MainActivity) signIn("ann", "ann-pass");
        AppSettings.getInstance().webView = null; // no HTML app opened yet
        // Sent once before any HTML app exists, so with webView null the test only needs it to be
        // handled without failing.
        android.content.Intent subject = new android.content.Intent("com.tibco.tibbr.android.controllers.SubID.Broadcast").putExtra("id", 5);
        main.sendBroadcast(subject);
        ShadowLooper.idleMainLooper();
        menu(main, R.string.my_app_center_menu_title);
        openApp(main, R.string.event_app_title);
        // The same subject id sent again now that the Events app has made the shared WebView.
        main.sendBroadcast(subject);
        ShadowLooper.idleMainLooper();
        String script = shadowOf(AppSettings.getInstance().webView).getLastLoadedUrl(), prefix = "javascript:JSBridge_resultForCallback(routeFromAsideView, ";
        assertTrue(script, script.startsWith(prefix));
        // Drops the prefix and the closing parenthesis to parse the JSON argument. Its url must be
        // the subject route for id 5.
        assertEquals("#/subjects/5", new org.json.JSONObject(script.substring(prefix.length(), script.length() - 1)).getString("url"));
    }
}
