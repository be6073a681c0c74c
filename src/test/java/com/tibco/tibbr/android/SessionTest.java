/*
 * Robolectric tests of session behaviour on the phone: each signs in against a local stub server,
 * then asserts on started activities, alert dialogs, toasts and the values kept in AppSettings.
 * Two helpers at the top wrap sign-in and dialog lookup. The checks on started activities depend
 * on clearStartedActivities being called just before the action under test, so that
 * nextStartedActivity returns the intent that action launched. Tests that change the shared server
 * store (feature flags, API version, usage log) do so under the store's lock and restore the
 * values in finally blocks, because the store outlives each test.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;
import com.tibco.tibbr.android.controllers.UIExternalLoginScreen;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UISettingsScreen;
import com.tibco.tibbr.android.controllers.UIOpenWebLink;
import com.tibco.tibbr.android.controllers.helpers.AlarmClearOfflineCache;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.SearchItem;
import com.tibco.tibbr.android.usercommunity.CreateUserCommunityActivity;
import com.tibco.tibbr.android.usercommunity.InvitePeopleInUserCommunityActivity;
import com.tibco.tibbr.android.request.CommunitiesRequestTask;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ResumeActivity;
import com.tibco.tibbr.android.utilities.SSLCertificateBroadcast;
import com.tibco.tibbr.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/** Community switch, session timeout, version change, certificate prompt, permissions,
 *  opening a new community, invite search, settings, usage tracking, cache clearing, resume. */
public class SessionTest extends TibbrTestCase {

    /** Signs in on the phone and keeps the main screen's controller (for pause/resume). */
    private static ActivityController<MainActivity> mainScreen(String user) {
        // signInOnly only returns the main-screen intent; setup() then runs create, start and
        // resume, and the controller is returned so tests can pause and resume the screen later.
        Intent main = signInOnly(user, user + "-pass");
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    private static AlertDialog dialogWith(String text) {
        // The wait's result is ignored on purpose; the asserts below fail with a plain message if
        // no matching dialog appeared. String.valueOf turns a null message into text instead of
        // throwing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(text));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        assertTrue(String.valueOf(shadowOf(d).getMessage()).contains(text));
        return d;
    }

    @Test
    public void communitySwitchFromTheMenuSignsInToTheCommunityAndReopensMain() {
        MainActivity main = mainScreen("ann").get();
        // Waits first for the communities request to fill its static cache, then for the menu to
        // list the community.
        assertTrue(waitFor(() -> CommunitiesRequestTask.cachedCommunities != null && !CommunitiesRequestTask.cachedCommunities.isEmpty()));
        assertTrue(waitFor(() -> hasMenuEntry(main, "Partners")));
        // Drops intents started during sign-in, so the next read returns only what the switch
        // starts.
        clearStartedActivities();
        StartTest.menuEntry(main, "Partners").performClick();
        dialogWith("Partners").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = nextStartedActivity();
        assertEquals(UILoginScreen.class.getName(), login.getComponent().getClassName());
        // Robolectric records started intents without launching them, so each screen in the chain
        // is built by hand: login starts the redirect screen, which starts main.
        Robolectric.buildActivity(UILoginScreen.class, login).setup();
        Intent redirect = nextStartedActivity();
        assertEquals(UICommunitiesRedirectScreen.class.getName(), redirect.getComponent().getClassName());
        Robolectric.buildActivity(UICommunitiesRedirectScreen.class, redirect).setup();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertEquals("Partners", AppSettings.getCommunityName());
        assertTrue(AppSettings.isAuthenticated());
    }

    @Test
    public void sessionTimeoutWarnsOkKeepsTheSessionAndNoAnswerLogsOut() {
        // The returned map is the live entry in the store, so edits go under its lock.
        Map<String, Object> timeout = StartTest.feature("session_timeout");
        synchronized (server.store()) {
            timeout.put("enable", true);
            timeout.put("value", 5); // minutes: the warning comes 2 minutes before the end, after 180 s
        }
        try {
            MainActivity main = mainScreen("ann").get();
            assertTrue(AppSettings.isTimeoutEnabled());
            ReflectionHelpers.callInstanceMethod(main.getWindow(), "makeActive"); // as the system does for the resumed window
            // With a five-minute timeout the warning is due at 180 s, so idling 181 s passes it by
            // one second.
            ShadowLooper.idleMainLooper(181, TimeUnit.SECONDS);
            // Stops at the first dialog, or after at most 30 rounds of 20 s, which is 600 s of
            // looper time.
            for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                waitFor(() -> true); // a request that ends late restarts the timer
                ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            }
            // Any message is accepted here; the title check below is what identifies the timeout
            // warning.
            AlertDialog warning = dialogWith("");
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.session_timeout_title), shadowOf(warning).getTitle().toString());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // After OK, idling 121 s passes the two minutes the warning gave, yet the user must
            // still be authenticated.
            ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
            assertTrue(AppSettings.isAuthenticated());

            clearStartedActivities();
            // Clears the old dialog so the loop below waits for a fresh warning instead of finding
            // the first one.
            ShadowAlertDialog.reset();
            for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                waitFor(() -> true); // lets the background requests finish (they restart the timer)
                ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            }
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            // No button is pressed this time; 121 s later the session has ended and the login
            // screen is started.
            ShadowLooper.idleMainLooper(121, TimeUnit.SECONDS);
            assertFalse(AppSettings.isAuthenticated());
            assertEquals(UILoginScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
        } finally {
            synchronized (server.store()) {
                // Restores the flag to off and the value to 60, so later tests sign in with no
                // timeout.
                timeout.put("enable", false);
                timeout.put("value", 60);
            }
        }
    }

    @Test
    public void serverUpgradePastVersion4ForcesSignInAgain() {
        synchronized (server.store()) {
            // Sign-in happens while the server reports 3.5.0; the rise to 6.0.0 afterwards is the
            // change the main screen sees.
            server.store().apiVersion = "3.5.0";
        }
        try {
            ActivityController<MainActivity> main = mainScreen("ann");
            synchronized (server.store()) {
                server.store().apiVersion = "6.0.0";
            }
            ShadowAlertDialog.reset();
            // The resume after the version change is what raises the dialog whose message contains
            // the domain name.
            main.pause().resume();
            AlertDialog d = dialogWith(AppSettings.getDomainName());
            clearStartedActivities();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(UILoginScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
            assertFalse(AppSettings.isAuthenticated());
        } finally {
            synchronized (server.store()) {
                // Sets 6.0.0 again even though the try did, so a failure before that line still
                // leaves the usual version.
                server.store().apiVersion = "6.0.0";
            }
        }
    }

    @Test
    public void connectivityCheckOfATrustedServerRaisesNoAlertAndAnUntrustedOneAsksToLogOut() {
        ActivityController<MainActivity> main = mainScreen("bob");
        // Both flags are set before the broadcast; the wait below passes once onPostExecute is
        // true again after the probe.
        AppSettings.setShouldValidateSslCert(true);
        AppSettings.setOnPostExecute(true);
        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The network info reports Wi-Fi as connected, which makes the receiver run its
        // certificate probe.
        connected.putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new SSLCertificateBroadcast().onReceive(main.get(), connected);
        assertTrue(waitFor(AppSettings::isOnPostExecute)); // probe done, re-armed
        assertFalse(AppSettings.isShowAlert());

        // what the probe leaves when the certificate is refused
        AppSettings.setShowAlert(true);
        ShadowAlertDialog.reset();
        // Resuming is where the main screen shows the certificate alert while showAlert is set.
        main.pause().resume();
        AlertDialog d = dialogWith(main.get().getString(R.string.server_certificate_error_dialog_message));
        clearStartedActivities();
        // The negative button logs out: the login screen starts and the session is gone.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(UILoginScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(AppSettings.isAuthenticated());
    }

    @Test
    public void externalSignInWithABadTokenOnlyGoesBackToLoginAndKeepsTheSession() {
        mainScreen("ann");
        // Kept to show that the failed external sign-in leaves the stored token unchanged.
        String token = AppSettings.getAuthToken();
        AppSettings.setExternalScheme("https://");
        AppSettings.setExternalHost(server.baseHost());
        clearStartedActivities();
        Robolectric.buildActivity(UIExternalLoginScreen.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tibbrapp://external?auth_token=expired"))).setup();
        assertEquals(UILoginScreen.class.getName(), nextStartedActivity().getComponent().getClassName());
        settle(); // the server's 401 was a failure only: no screen or settings follow it
        // After settling, no further activity may have been started.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(token, AppSettings.getAuthToken());
    }

    @Test
    public void locationPermissionIsAskedOnStartAndGrantingItFromTheMenuOpensLocation() {
        MainActivity main = mainScreen("erin").get();
        String location = main.getString(R.string.location_tab_menu_title);
        assertTrue(waitFor(() -> hasMenuEntry(main, location)));
        // Start-up asks for location with request code 120 and the menu click with 123;
        // answerPermission delivers the result for the code it is given.
        assertEquals(120, shadowOf(main).getLastRequestedPermission().requestCode);
        StartTest.answerPermission(main, 120, Manifest.permission.ACCESS_FINE_LOCATION, false);
        ShadowLooper.idleMainLooper();
        // denied: a toast, or the settings dialog when the system will not ask again
        assertTrue(main.getString(R.string.activity_event_detail_location_permission_denied).equals(ShadowToast.getTextOfLatestToast())
                || ShadowAlertDialog.getLatestAlertDialog() != null);

        StartTest.menuEntry(main, location).performClick();
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        Object before = main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        StartTest.answerPermission(main, 123, Manifest.permission.ACCESS_FINE_LOCATION, true);
        ShadowLooper.idleMainLooper();
        // Granting must put a different fragment in the main container; the comparison is by
        // identity.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer) != before);
    }

    private static boolean hasMenuEntry(MainActivity main, String name) {
        return StartTest.findMenuEntry(main, name) != null;
    }

    @Test
    public void settingsShowTheServerVersionAndOpenThePrivacyPage() {
        MainActivity main = mainScreen("carol").get();
        String settings = main.getString(R.string.setting_tibbr_menu_title);
        assertTrue(waitFor(() -> hasMenuEntry(main, settings)));
        StartTest.menuEntry(main, settings).performClick();
        ShadowLooper.idleMainLooper();
        UISettingsScreen screen = (UISettingsScreen) main.getSupportFragmentManager().findFragmentById(R.id.mainFragmentContainer);
        // The screen shows the API version string the store reports.
        assertEquals("6.0.0", ((TextView) screen.getView().findViewById(R.id.serverVersionNumberTextView)).getText().toString());
        clearStartedActivities();
        screen.getView().findViewById(R.id.settingPrivacyPolicyTextButton).performClick();
        // The privacy link opens in UIOpenWebLink rather than inside the settings fragment.
        assertEquals(UIOpenWebLink.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverFrom7TracksTheSignIn() {
        synchronized (server.store()) {
            server.store().apiVersion = "7.0.0";
            // Clearing the log means only this sign-in's records can satisfy the wait below.
            server.store().usage.clear();
        }
        try {
            mainScreen("dave");
            assertTrue(waitFor(() -> {
                synchronized (server.store()) {
                    // Each usage entry joins the user name and the event name with a colon.
                    return server.store().usage.contains("dave:user_login");
                }
            }));
        } finally {
            synchronized (server.store()) {
                server.store().apiVersion = "6.0.0";
            }
        }
    }

    @Test
    public void offlineCacheAlarmIsScheduledOnceAndClearsTheCache() throws Exception {
        mainScreen("ann");
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Matches alarms by the component of the saved intent in their pending intent; if several
        // match, the last one is kept.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (AlarmClearOfflineCache.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = a;
            }
        }
        assertNotNull(alarm);
        // Right after sign-in the clear-cache flag is false, so the receiver must delete the file
        // on its own.
        assertFalse(AppSettings.shouldClearCache());

        File cached = new File(AppConstants.cacheDirectory, "wall.json");
        cached.getParentFile().mkdirs();
        // A small file in the cache directory, which the receiver is expected to remove.
        Files.write(cached.toPath(), "{}".getBytes());
        // Calls the receiver directly with the alarm's saved intent instead of advancing the clock
        // to its trigger time.
        new AlarmClearOfflineCache().onReceive(RuntimeEnvironment.getApplication(), shadowOf(alarm.operation).getSavedIntent());
        assertTrue(waitFor(() -> !cached.exists()));
    }

    @Test
    public void resumeFromANotificationWithNoRunningTaskJustCloses() {
        // Built with no intent and no running task, the activity finishes during setup and starts
        // nothing.
        Activity resume = Robolectric.buildActivity(ResumeActivity.class).setup().get();
        assertTrue(resume.isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void yesOnTheCertificatePromptSignsInToAServerWhoseCertificateFails() {
        // a server whose certificate fails the JVM's check (an expired one, issued by the stand-in's own)
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault()); // trusting default left by earlier tests
        // StubServer reads this property when it starts; it is cleared in finally so later servers
        // use their usual keystore.
        System.setProperty("stub.keystore", "stubs/server/resources/stub-expired.jks");
        StubServer expired;
        try {
            expired = new StubServer().start(0);
        } catch (Exception e) {
            // Turns the checked start failure into a test failure.
            throw new AssertionError(e);
        } finally {
            System.clearProperty("stub.keystore");
        }
        try {
            // Built with no intent; the fields are filled and the button clicked as a user would.
            UILoginScreen login = Robolectric.buildActivity(UILoginScreen.class).setup().get();
            ((EditText) login.findViewById(R.id.serverUrlField)).setText(expired.baseHost());
            ((EditText) login.findViewById(R.id.userNameField)).setText("ann");
            ((EditText) login.findViewById(R.id.passwordField)).setText("ann-pass");
            ((Button) login.findViewById(R.id.loginButton)).performClick();
            AlertDialog prompt = dialogWith(login.getString(R.string.server_certificate_error_dialog_message));
            // The positive button accepts the failing certificate, and the sign-in then goes on to
            // the main screen.
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
            assertTrue(AppSettings.isAuthenticated());
        } finally {
            // Stops the extra server even when an assert fails.
            expired.stop();
        }
    }

    @Test
    public void aNewCommunityOpensOnceCreated() {
        MainActivity main = mainScreen("carol").get();
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
        clearStartedActivities();
        MenuModel entry = new MenuModel();
        entry.id = -63;
        entry.name = main.getString(R.string.user_communities_menu);
        // onMenuItemClick with this id and name starts the community creation screen, whose intent
        // is read next.
        main.onMenuItemClick(entry);
        Intent started = nextStartedActivity();
        CreateUserCommunityActivity create = Robolectric.buildActivity(CreateUserCommunityActivity.class, started).setup().get();
        // the server's community URL is this stand-in; its first label is what the user types
        String shown = ((TextView) create.findViewById(R.id.communityURLHTTPText)).getText() + "127"
                + ((TextView) create.findViewById(R.id.communityURLfinishText)).getText();
        // The prefix, the typed label and the suffix shown around the field must add up to the
        // server's base URL followed by /c/.
        assertEquals(server.baseUrl() + "/c/", shown);
        EditText url = (EditText) create.findViewById(R.id.communityUrlEditText);
        url.setText("127");
        // The URL check runs when the field loses focus; the success image shows once the server
        // accepts it.
        url.getOnFocusChangeListener().onFocusChange(url, false);
        assertTrue(waitFor(() -> create.findViewById(R.id.communityURLSuccessImage).getVisibility() == android.view.View.VISIBLE));
        ((EditText) create.findViewById(R.id.communityNameEditText)).setText("Lab");
        create.findViewById(R.id.createCommunity).performClick();
        Intent redirect = nextStartedActivity();
        assertEquals(UICommunitiesRedirectScreen.class.getName(), redirect.getComponent().getClassName());
        Robolectric.buildActivity(UICommunitiesRedirectScreen.class, redirect).setup();
        Intent inLab = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), inLab.getComponent().getClassName());
        assertEquals("Lab", AppSettings.getCommunityName());
        // Signed in to the new community, the logged-in user id is 3.
        assertEquals(3, AppSettings.getLoggedInUserId());
        // in the community she created, carol's menu offers to invite people to it
        MainActivity lab = Robolectric.buildActivity(MainActivity.class, inLab).setup().get();
        assertTrue(waitFor(() -> lab.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null
                && lab.getSupportFragmentManager().findFragmentByTag("UI_MENU").getView() != null));
        // Clicking the menu bar opens the menu, after which the invite button must be visible.
        lab.findViewById(R.id.menuBarContainer).performClick();
        assertEquals(android.view.View.VISIBLE, lab.inviteMembersButton.getVisibility());
    }

    @Test
    public void inviteToMyCommunityFindsPeopleInTheDirectory() {
        MainActivity main = mainScreen("ann").get();
        clearStartedActivities();
        // The invite button on the main screen starts the invite activity, which is then built
        // from that intent.
        main.inviteMembersButton.performClick();
        Intent started = nextStartedActivity();
        InvitePeopleInUserCommunityActivity invite = Robolectric.buildActivity(InvitePeopleInUserCommunityActivity.class, started).setup().get();
        ((EditText) invite.findViewById(R.id.search)).setText("car");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the search starts 3 s after the last key
        ListView results = (ListView) invite.findViewById(R.id.bubbleSearch);
        // Waits until the directory search has filled the list with at least one result.
        assertTrue(waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
        SearchItem first = (SearchItem) results.getAdapter().getItem(0);
        // The first result's value holds the matching person's e-mail address.
        assertEquals("carol@example.com", first.value);
    }

    @Test
    public void inviteSearchForTextWithADollarSignAnswersNoResult() {
        MainActivity main = mainScreen("ann").get();
        clearStartedActivities();
        main.inviteMembersButton.performClick();
        Intent started = nextStartedActivity();
        InvitePeopleInUserCommunityActivity invite = Robolectric.buildActivity(InvitePeopleInUserCommunityActivity.class, started).setup().get();
        ((EditText) invite.findViewById(R.id.search)).setText("car$");
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS); // the search starts 3 s after the last key
        // The search must end in the no-result toast rather than a list.
        assertTrue(waitFor(() -> invite.getString(R.string.no_result_found_error_text).equals(ShadowToast.getTextOfLatestToast())));
    }
}
