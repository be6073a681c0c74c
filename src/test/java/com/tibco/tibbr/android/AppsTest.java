/*
 * Drives the events, files, location, app center, community, invite and settings screens under
 * Robolectric against a stub server, then checks both the views and the server's store. Each test
 * signs in, reaches a screen by a simulated menu tap or by building an activity directly, and
 * asserts on views and on `server.store()`. The helpers chain together: `menu` fakes a menu entry,
 * `start` takes the next started intent, checks its class and builds that activity, and `rows` and
 * `count` read a `ListView` adapter. The static `main` is set by `signInAnn` and read by `menu`,
 * so `signInAnn` must run first. Store reads and writes happen under `synchronized
 * (server.store())`, and tests that add or change seeded data undo it in `finally` blocks so later
 * tests see the seeded state.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.location.Location;
import android.webkit.WebView;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tibco.tibbr.android.apps.event.AddExternalAccount;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.apps.event.UIEventAddEventActivity;
import com.tibco.tibbr.android.apps.event.UIEventAppActivity;
import com.tibco.tibbr.android.apps.files.FileDetailActivity;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.chat.AutoCheckInService;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.MenuModel;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.usercommunity.CreateUserCommunityActivity;
import com.tibco.tibbr.android.usercommunity.InvitePeopleInUserCommunityActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Location hub, auto check-in, events app, files app, app center, user communities. */
public class AppsTest extends TibbrTestCase {

    /**
     * Set by `signInAnn` and read by `menu` and by tests that click `main`'s own views; until
     * `signInAnn` runs in the current test it holds nothing from that test.
     */
    private static MainActivity main;

    /**
     * Grants fine location before signing in, then waits for the `UI_MENU` fragment so menu taps
     * have a menu to act on. It clears the started activities last, so the next `start` sees only
     * what the test itself triggers and not an intent from sign-in.
     */
    private static MainActivity signInAnn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = (MainActivity) signIn("ann", "ann-pass");
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UI_MENU") != null));
        clearStartedActivities();
        return main;
    }

    /** A phone menu entry as the menu builds it (built-in entries carry id -63). */
    private static void menu(int title) {
        MenuModel item = new MenuModel();
        item.id = -63;
        // The name is the resolved string for the given resource id, for example the text of
        // `R.string.files_app_title`, so the item carries the same title the menu shows.
        item.name = main.getString(title);
        main.onMenuItemClick(item);
    }

    /**
     * Pops the next started intent and asserts it targets `cls`, so a wrong navigation fails here
     * with the class names. It then builds the activity from that same intent so its extras reach
     * `onCreate`; `setup()` drives it through create, start and resume.
     */
    private static <T extends Activity> T start(Class<T> cls) {
        Intent next = nextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Rows of a list without its header and footer views. */
    private static int rows(ListView list) {
        // Returns 0 while no adapter is set, so a wait on `rows(list) > 0` keeps polling instead
        // of throwing. Example: an adapter count of 7 with one header and one footer gives 5 data
        // rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void locationHubOpensMessagesNearMe() throws Exception {
        signInAnn();
        // Opening the location entry must add the `UILOCATION` fragment; the wait also requires
        // the near-me container so the click below has a view to hit.
        menu(R.string.location_tab_menu_title);
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UILOCATION") != null
                && main.findViewById(R.id.messageNearMeContainer) != null));
        main.findViewById(R.id.messageNearMeContainer).performClick();
        // The click must bring in the fragment tagged `UIMESSAGENEARMESCREEN`.
        assertTrue(waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UIMESSAGENEARMESCREEN") != null));
    }

    @Test
    public void autoCheckInSendsMyLocation() throws Exception {
        Field shared = LocationHelper.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null); // the helper keeps the first context it saw; earlier tests had other applications
        signInAnn();
        // The geolocation setting and the GPS provider are both switched on before
        // `AutoCheckInService` is created, so they are already in effect when its `onCreate` runs.
        AppSettings.setAllowedGeoLocation(true);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(AutoCheckInService.class).create();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.7750);
        here.setLongitude(-122.4190);
        // `simulateLocation` hands the fix to listeners on the shadow manager. The wait then reads
        // `lat` of `users.get(1)` in the store; comparing through `Double.valueOf(...).equals`
        // turns a still-null `lat` into false rather than an exception, and 37.7750 and 37.775 are
        // the same double.
        shadowOf(lm).simulateLocation(here);
        assertTrue(waitFor(() -> { synchronized (server.store()) { return Double.valueOf(37.775).equals(server.store().users.get(1).lat); } }));
    }

    @Test
    public void eventsAppListsEventsAndOpensOne() throws Exception {
        signInAnn();
        menu(R.string.event_app_title);
        UIEventAppActivity events = start(UIEventAppActivity.class);
        ListView list = (ListView) events.findViewById(android.R.id.list);
        // Waits until at least one data row exists beyond the header and footer views.
        assertTrue(waitFor(() -> rows(list) > 0));
        // Drops intents started while the list loaded, so `start` after the item click sees the
        // detail activity.
        clearStartedActivities();
        // Walks from the first position after the headers past `synthetic` `Message2` rows.
        // Example: one header and one separator leave `first` at 2, the first real event.
        int first = list.getHeaderViewsCount();
        while (((Message2) list.getAdapter().getItem(first)).synthetic) {
            first++; // day separator rows
        }
        assertEquals("Mobile team sync", ((Message2) list.getAdapter().getItem(first)).content);
        // `performItemClick` takes an adapter position with headers included, the same way `first`
        // was counted.
        list.performItemClick(null, first, 0);
        EventDetailActivity detail = start(EventDetailActivity.class);
        // The detail must show the event text in `tv_tib`, and the activity must still be running
        // afterwards.
        assertTrue(waitFor(() -> detail.findViewById(R.id.tv_tib) != null
                && ((TextView) detail.findViewById(R.id.tv_tib)).getText().toString().contains("Mobile team sync")));
        assertTrue(!detail.isFinishing());
    }

    @Test
    public void eventsListStopsLoadingWhenTheServerIsDown() throws Exception {
        signInAnn();
        menu(R.string.event_app_title);
        // The server stops after the menu tap but before the activity is built, so the list's
        // request fails. The `finally` restarts it on the same port so later tests find it where
        // they expect.
        server.stop();
        try {
            UIEventAppActivity events = start(UIEventAppActivity.class);
            // After the failure, the full-screen loader must be gone and the custom message
            // container shown, rather than loading without end.
            assertTrue(waitFor(() -> events.findViewById(R.id.fullLoadingViewContainer).getVisibility() == android.view.View.GONE
                    && events.findViewById(R.id.customMessageContainer).getVisibility() == android.view.View.VISIBLE));
        } finally {
            server.start(server.port());
        }
    }

    @Test
    public void eventDetailRsvpReachesServerAndMaybeListOpens() throws Exception {
        signInAnn();
        menu(R.string.event_app_title);
        UIEventAppActivity events = start(UIEventAppActivity.class);
        ListView list = (ListView) events.findViewById(android.R.id.list);
        // Requires exactly one matching row, so a duplicated event row also fails the wait.
        assertTrue(waitFor(() -> count(list, o -> isEvent(o, "Mobile team sync")) == 1));
        clearStartedActivities();
        // Clicks every matching position; with the count already asserted as 1, that is a single
        // click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (isEvent(list.getAdapter().getItem(i), "Mobile team sync")) list.performItemClick(null, i, 0);
        }
        EventDetailActivity detail = start(EventDetailActivity.class);
        assertTrue(waitFor(() -> detail.findViewById(R.id.maybeAttendingArrow) != null));
        clearStartedActivities();
        detail.findViewById(R.id.maybeAttendingArrow).performClick(); // Carl may be attending
        // The maybe-attending arrow must open the owners list screen; the answer itself changes
        // only through the button below.
        assertEquals(com.tibco.tibbr.android.controllers.tablet.OwnersSpecialisedScreenPhone.class.getName(), nextStartedActivity().getComponent().getClassName());
        com.tibco.tibbr.stubserver.Store.Msg sync;
        // Fetches the server's message for the event under the store lock; its `ev.rsvp` map is
        // then read at key 1 from inside the wait.
        synchronized (server.store()) {
            sync = server.store().msgs.values().stream().filter(m -> "Mobile team sync".equals(m.content)).findFirst().get();
        }
        try {
            // The maybe button must set entry 1 of the event's `rsvp` map to `may_be_attending`;
            // the `finally` puts back the seeded `attending`.
            detail.findViewById(R.id.maybeButton4).performClick();
            assertTrue(waitFor(() -> { synchronized (server.store()) { return "may_be_attending".equals(sync.ev.rsvp.get(1)); } }));
        } finally {
            synchronized (server.store()) { // the other event tests expect the seeded answers
                sync.ev.rsvp.put(1, "attending");
            }
        }
    }

    @Test
    public void filesAppListsFilesAndOpensDetail() throws Exception {
        signInAnn();
        menu(R.string.files_app_title);
        UIFileActivityNew files = start(UIFileActivityNew.class);
        ListView list = (ListView) files.findViewById(android.R.id.list);
        // Waits for data rows beyond the header and footer views before reading positions.
        assertTrue(waitFor(() -> rows(list) > 0));
        clearStartedActivities();
        int first = list.getHeaderViewsCount();
        while (((FileResource) list.getAdapter().getItem(first)).emptyFlag) {
            first++; // date separator rows
        }
        // The first real file row, after headers and `emptyFlag` separators, must be
        // `release-notes.txt`.
        assertEquals("release-notes.txt", ((FileResource) list.getAdapter().getItem(first)).fileName);
        list.performItemClick(null, first, 0);
        FileDetailActivity detail = start(FileDetailActivity.class);
        // Write permission is granted just before the download tap, so the tap downloads instead
        // of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.downloadContainer).performClick();
        // The download is expected at `tibbr/release-notes.txt` under external storage. Waiting
        // for a length above 0 ensures bytes arrived before the content is read and compared as
        // UTF-8.
        File saved = new File(Environment.getExternalStorageDirectory(), "tibbr/release-notes.txt");
        assertTrue(waitFor(() -> saved.length() > 0));
        assertEquals("Release notes: stand-in draft.", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileDetailSurvivesAnInterruptedPermissionDialog() throws Exception {
        signInAnn();
        menu(R.string.files_app_title);
        UIFileActivityNew files = start(UIFileActivityNew.class);
        ListView list = (ListView) files.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> rows(list) > 0));
        clearStartedActivities();
        int first = list.getHeaderViewsCount();
        while (((FileResource) list.getAdapter().getItem(first)).emptyFlag) {
            first++;
        }
        list.performItemClick(null, first, 0);
        FileDetailActivity detail = start(FileDetailActivity.class);
        detail.findViewById(R.id.downloadContainer).performClick(); // asks for the storage permission
        detail.onRequestPermissionsResult(137, new String[0], new int[0]); // the dialog was interrupted: empty results
        // With empty permission and result arrays, the detail activity must neither finish nor
        // crash.
        assertTrue(!detail.isFinishing());
    }

    @Test
    public void createUserCommunityChecksThenCreates() throws Exception {
        signInAnn();
        menu(R.string.user_communities_menu);
        CreateUserCommunityActivity create = start(CreateUserCommunityActivity.class);
        EditText url = (EditText) create.findViewById(R.id.communityUrlEditText);
        url.setText("robots");
        // `setText` alone runs no check; calling the focus listener with `hasFocus` false runs the
        // URL check just as leaving the field would.
        url.getOnFocusChangeListener().onFocusChange(url, false);
        // The success image turning visible means the check found `robots` free.
        assertTrue(waitFor(() -> create.findViewById(R.id.communityURLSuccessImage).getVisibility() == android.view.View.VISIBLE));
        ((EditText) create.findViewById(R.id.communityNameEditText)).setText("Robots");
        // Creating must add a community whose `name` is `Robots` to the store; the match runs
        // under the store lock.
        create.findViewById(R.id.createCommunity).performClick();
        assertTrue(waitFor(() -> { synchronized (server.store()) {
            return server.store().communities.stream().anyMatch(c -> "Robots".equals(c.get("name"))); } }));
    }

    @Test
    public void takenCommunityUrlIsShownAndNotCreated() throws Exception {
        signInAnn();
        menu(R.string.user_communities_menu);
        CreateUserCommunityActivity create = start(CreateUserCommunityActivity.class);
        EditText url = (EditText) create.findViewById(R.id.communityUrlEditText);
        url.setText("partners");
        url.getOnFocusChangeListener().onFocusChange(url, false);
        // For `partners`, the check must show the error image and the taken-URL message.
        assertTrue(waitFor(() -> create.findViewById(R.id.communityURLErrorImage).getVisibility() == android.view.View.VISIBLE));
        assertEquals("This community URL is already taken", ((TextView) create.findViewById(R.id.communityURLError)).getText().toString());
        int before;
        // Records the community count under the lock, so an unchanged count after the create tap
        // shows nothing was created.
        synchronized (server.store()) {
            before = server.store().communities.size();
        }
        ((EditText) create.findViewById(R.id.communityNameEditText)).setText("Partners again");
        create.findViewById(R.id.createCommunity).performClick();
        // The create tap is refused with the same taken-URL text as a toast.
        assertEquals("This community URL is already taken", ShadowToast.getTextOfLatestToast());
        synchronized (server.store()) {
            assertEquals(before, server.store().communities.size());
        }
    }

    @Test
    public void communityUrlEditedAfterItsCheckIsCheckedAgainBeforeCreating() throws Exception {
        signInAnn();
        menu(R.string.user_communities_menu);
        CreateUserCommunityActivity create = start(CreateUserCommunityActivity.class);
        EditText url = (EditText) create.findViewById(R.id.communityUrlEditText);
        url.setText("makers");
        url.getOnFocusChangeListener().onFocusChange(url, false);
        assertTrue(waitFor(() -> create.findViewById(R.id.communityURLSuccessImage).getVisibility() == android.view.View.VISIBLE));
        ((EditText) create.findViewById(R.id.communityNameEditText)).setText("Partners again");
        int before;
        synchronized (server.store()) {
            before = server.store().communities.size();
        }
        // back in the checked field, the user changes it to a taken URL and taps create
        url.requestFocus();
        url.setText("partners");
        // No focus-loss call is made here: the create tap itself must recheck the edited URL, show
        // the taken error and create nothing.
        create.findViewById(R.id.createCommunity).performClick();
        assertTrue(waitFor(() -> create.findViewById(R.id.communityURLErrorImage).getVisibility() == android.view.View.VISIBLE));
        assertEquals("This community URL is already taken", ((TextView) create.findViewById(R.id.communityURLError)).getText().toString());
        synchronized (server.store()) {
            assertEquals(before, server.store().communities.size());
        }
    }

    @Test
    public void invitePeopleByEmail() throws Exception {
        signInAnn();
        // Tapping `main`'s invite button directly must start the invite activity.
        main.inviteMembersButton.performClick();
        InvitePeopleInUserCommunityActivity invite = start(InvitePeopleInUserCommunityActivity.class);
        ((EditText) invite.findViewById(R.id.externalEmailAddressEditText)).setText("zed@example.com");
        invite.findViewById(R.id.invitePeopleInCommunity).performClick();
        // Waits under the lock until the store holds an invite, then checks that its `emails` is a
        // one-element list with the typed address.
        assertTrue(waitFor(() -> { synchronized (server.store()) { return !server.store().invites.isEmpty(); } }));
        synchronized (server.store()) {
            assertEquals(java.util.List.of("zed@example.com"), server.store().invites.get(0).get("emails"));
        }
        // After sending, the invite activity must finish.
        assertTrue(waitFor(() -> invite.isFinishing()));
    }

    @Test
    public void inviteMessageAndEmailWithSignsReachTheServerWhole() throws Exception {
        signInAnn();
        main.inviteMembersButton.performClick();
        InvitePeopleInUserCommunityActivity invite = start(InvitePeopleInUserCommunityActivity.class);
        ((EditText) invite.findViewById(R.id.externalEmailAddressEditText)).setText("zed+club@example.com");
        ((EditText) invite.findViewById(R.id.inviteMessageEditText)).setText("Food & drinks = fun #1");
        // The invite count is taken before sending, so the new invite is the entry at index
        // `before`.
        int before;
        synchronized (server.store()) {
            before = server.store().invites.size();
        }
        invite.findViewById(R.id.invitePeopleInCommunity).performClick();
        // Characters such as `+`, `&`, `=` and `#` would split or cut a form-encoded body if not
        // escaped, so both the text and the email must arrive exactly as typed.
        assertTrue(waitFor(() -> { synchronized (server.store()) { return server.store().invites.size() > before; } }));
        synchronized (server.store()) {
            java.util.Map<String, Object> sent = server.store().invites.remove(before); // other tests read the first invite
            assertEquals("Food & drinks = fun #1", sent.get("text"));
            assertEquals(java.util.List.of("zed+club@example.com"), sent.get("emails"));
        }
    }

    @Test
    public void googleAccountPickedFromSettingsIsStored() throws Exception {
        signInAnn();
        // The event screen is built directly instead of through the menu; its settings container
        // must open `AddExternalAccount`.
        UIEventAppActivity events = Robolectric.buildActivity(UIEventAppActivity.class).setup().get();
        clearStartedActivities();
        events.findViewById(R.id.settingContainer).performClick();
        AddExternalAccount accounts = start(AddExternalAccount.class);
        accounts.findViewById(R.id.addGoogleAccountButton).performClick();
        // The latest dialog must be the add-account prompt with `Add Account` as the positive
        // button and `Cancel` as the negative one.
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Add Account", add.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", add.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper, so the chooser started by the positive tap is
        // recorded before it is read.
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started;
        // Skips started-for-result intents that have no action and stops at the first one that has
        // an action, which must be the Google account chooser.
        do {
            started = shadowOf(accounts).getNextStartedActivityForResult();
        } while (started != null && started.intent.getAction() == null);
        Intent chooser = started.intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        // Returns `RESULT_OK` with `KEY_ACCOUNT_NAME` to the activity, and that name must then be
        // in the stored Google account set.
        shadowOf(accounts).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"));
        assertTrue(AppSettings.getGoogleAccountSet().contains("ann@example.com"));
    }

    @Test
    public void blankEventIsRefusedBeforeAnyPost() throws Exception {
        signInOnly("ann", "ann-pass");
        UIEventAppActivity events = Robolectric.buildActivity(UIEventAppActivity.class).setup().get();
        clearStartedActivities();
        events.findViewById(R.id.addEventContainer).performClick();
        UIEventAddEventActivity add = start(UIEventAddEventActivity.class);
        int before;
        synchronized (server.store()) {
            before = server.store().msgs.size();
        }
        ((EditText) add.findViewById(R.id.eventLocationEditText)).setText("Lab 2");
        add.findViewById(R.id.newMessagePostButton).performClick();
        assertEquals(add.getString(R.string.please_enter_a_message_to_post_error_text), ShadowToast.getTextOfLatestToast());
        synchronized (server.store()) {
            assertEquals(before, server.store().msgs.size());
        }
    }

    @Test
    public void appCenterLoadsAppsAndOpensOneThroughOauth() throws Exception {
        signInAnn();
        // Clears the static `instances` list so the wait sees the list the app center load fills,
        // which must hold 2 entries.
        SubjectInfo.instances = null;
        menu(R.string.my_app_center_menu_title);
        assertTrue(waitFor(() -> SubjectInfo.instances != null && SubjectInfo.instances.size() == 2));
        // Builds an enabled app entry with id 13, named `Expenses`, and clicks it as the menu
        // would.
        MenuModel app = new MenuModel();
        app.id = 13;
        app.name = "Expenses";
        app.enabled = true;
        main.onMenuItemClick(app);
        assertTrue(waitFor(() -> main.findViewById(R.id.webViewForMobileapp) != null
                && shadowOf((WebView) main.findViewById(R.id.webViewForMobileapp)).getLastLoadedUrl() != null));
        String url = shadowOf((WebView) main.findViewById(R.id.webViewForMobileapp)).getLastLoadedUrl();
        // The last URL loaded in `webViewForMobileapp` must be an OAuth authorize request with
        // `client_id=13`, the entry's id; the URL is the failure message.
        assertTrue(url, url.contains("/oauth/authorizations/authorize?client_id=13"));
    }

    /** Counts the rows of a list that carry an item matching the given test (separators and header/footer left out). */
    private static int count(ListView list, java.util.function.Predicate<Object> match) {
        int n = 0;
        // Re-reads the adapter on each pass, so a missing adapter gives 0. Unlike `rows`, it walks
        // every position, headers and separators included, so the predicate alone decides what
        // counts.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            n += match.test(list.getAdapter().getItem(i)) ? 1 : 0;
        }
        return n;
    }

    private static boolean isEvent(Object o, String title) {
        // Matches only a `Message2` whose `content` equals the title; any other object, including
        // null, fails the `instanceof` check and gives false.
        return o instanceof Message2 && title.equals(((Message2) o).content);
    }

    @Test
    public void eventsStillListWithAGoogleAccountStored() throws Exception {
        signInAnn();
        // A stored Google account set is in place before the list opens, and the seeded event must
        // still be listed exactly once.
        AppSettings.setGoogleAccountSet(new HashSet<>(List.of("ann@example.com")));
        menu(R.string.event_app_title);
        UIEventAppActivity events = start(UIEventAppActivity.class);
        ListView list = (ListView) events.findViewById(android.R.id.list);
        assertTrue(waitFor(() -> count(list, o -> isEvent(o, "Mobile team sync")) == 1));
    }

    /** Picks tomorrow at hour:00 in the date-time dialog that the event form's field opens. */
    private static void pickTomorrowAt(android.view.View field, int hour) {
        field.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's view holds a group whose child 0 is a `DatePicker` and child 1 a
        // `TimePicker`; the casts depend on that order.
        android.view.ViewGroup pickers = (android.view.ViewGroup) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        java.util.Calendar day = java.util.Calendar.getInstance();
        // `Calendar.add` rolls over month and year, so on the last day of a year this gives 1
        // January of the next one.
        day.add(java.util.Calendar.DATE, 1);
        ((android.widget.DatePicker) pickers.getChildAt(0)).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        ((android.widget.TimePicker) pickers.getChildAt(1)).setHour(hour);
        ((android.widget.TimePicker) pickers.getChildAt(1)).setMinute(0);
        // Only the positive button applies the picked date and time to the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so the form's height is the screen's
    public void eventWithShowGuestsOnIsPostedSo() throws Exception {
        signInOnly("ann", "ann-pass");
        UIEventAppActivity events = Robolectric.buildActivity(UIEventAppActivity.class).setup().get();
        events.findViewById(R.id.calendarContainer).performClick(); // the list shown again replaces the first one
        clearStartedActivities();
        events.findViewById(R.id.addEventContainer).performClick();
        UIEventAddEventActivity add = start(UIEventAddEventActivity.class);
        ((EditText) add.findViewById(R.id.reply_tibMsg)).setText("Team lunch");
        ((EditText) add.findViewById(R.id.eventLocationEditText)).setText("Office cafe");
        // A start of 10:00 and an end of 11:00 tomorrow must be stored as duration `1:00` and
        // shown in the detail as `1 hour`.
        pickTomorrowAt(add.findViewById(R.id.eventStartTime), 10);
        pickTomorrowAt(add.findViewById(R.id.eventEndTime), 11); // exactly one hour
        // Turns show-guests on; the stored event is later checked for `showGuest` true.
        add.findViewById(R.id.onButton2).performClick();
        // Writes a small file under external storage, creating the folder first, then grants write
        // permission and marks storage as mounted before the attach tap.
        File agenda = new File(Environment.getExternalStorageDirectory(), "agenda.pdf");
        agenda.getParentFile().mkdirs();
        Files.write(agenda.toPath(), "agenda".getBytes(StandardCharsets.UTF_8));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        add.findViewById(R.id.fileSelContainer).performClick();
        ShadowActivity.IntentForResult pick;
        // Steps through started-for-result intents until the one with request code 3, which is
        // answered next.
        do {
            pick = shadowOf(add).getNextStartedActivityForResult();
        } while (pick.requestCode != 3);
        // Returns `RESULT_OK` with `fileName` and `filePath` extras that point at the written
        // file, as a file picker result.
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("fileName", agenda.getName()).putExtra("filePath", agenda.getPath()));
        ShadowLooper.idleMainLooper();
        // The form container is three parents up from the start-time field; its bounds are
        // compared with the guest switch's bounds.
        android.view.View form = (android.view.View) add.findViewById(R.id.eventStartTime).getParent().getParent().getParent();
        android.view.View guests = add.findViewById(R.id.onoffSwitchContainer2);
        // Uses window coordinates for both views: the switch's top y plus its height must not
        // exceed the form's top y plus its height.
        int[] formAt = new int[2], guestsAt = new int[2];
        form.getLocationInWindow(formAt);
        guests.getLocationInWindow(guestsAt);
        assertTrue(guestsAt[1] + guests.getHeight() <= formAt[1] + form.getHeight()); // the attached file leaves no blank above Starts
        add.findViewById(R.id.newMessagePostButton).performClick();
        try {
            assertTrue(waitFor(() -> { synchronized (server.store()) {
                // Matches the posted message by its text and requires `ev`, `showGuest` true and
                // duration `1:00`.
                return server.store().msgs.values().stream().anyMatch(m -> m.content.contains("Team lunch") && m.ev != null && m.ev.showGuest && "1:00".equals(m.ev.duration)); } }));
            ListView list = (ListView) events.findViewById(android.R.id.list);
            assertTrue(waitFor(() -> count(list, o -> o instanceof Message2 && ((Message2) o).calendar != null
                    && "Team lunch".equals(((Message2) o).calendar.messageContent)) == 1)); // the title as typed
            clearStartedActivities();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object o = list.getAdapter().getItem(i);
                if (o instanceof Message2 && ((Message2) o).calendar != null && "Team lunch".equals(((Message2) o).calendar.messageContent)) list.performItemClick(null, i, 0);
            }
            EventDetailActivity detail = start(EventDetailActivity.class); // its date, as the list's events show theirs
            assertTrue(waitFor(() -> detail.findViewById(R.id.calendarStartDateTimeTextView) != null
                    && ((TextView) detail.findViewById(R.id.calendarStartDateTimeTextView)).getText().toString().matches(".+ \\d{4}, \\d+:\\d\\d .M")));
            assertEquals("1 hour", ((TextView) detail.findViewById(R.id.calendarEventDurationTextView)).getText().toString().trim());
        } finally {
            synchronized (server.store()) { // the other event tests expect the seeded events only
                server.store().msgs.values().removeIf(m -> m.content.contains("Team lunch"));
            }
        }
    }

    @Test
    public void cancellingAFilesSearchListsEveryFileOnce() throws Exception {
        signInAnn();
        menu(R.string.files_app_title);
        UIFileActivityNew files = start(UIFileActivityNew.class);
        ListView list = (ListView) files.findViewById(android.R.id.list);
        java.util.function.Predicate<Object> isFile = o -> o instanceof FileResource && !((FileResource) o).emptyFlag;
        // Waits for real files, excluding `emptyFlag` separators, and remembers how many there
        // are.
        assertTrue(waitFor(() -> count(list, isFile) > 0));
        int all = count(list, isFile);
        ((EditText) files.findViewById(R.id.searchEditText)).setText("zzzz");
        // A query that matches no file must empty the list.
        assertTrue(waitFor(() -> count(list, isFile) == 0));
        // Cancelling must bring back exactly the original count.
        files.findViewById(R.id.cancelSearchButton).performClick();
        assertTrue(waitFor(() -> count(list, isFile) == all));
        // Waits about two more seconds and counts again, so a later reload that added the files a
        // second time would show as more than `all`. The `waitFor` result is not asserted, since
        // it is used only as a delay.
        long settle = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > settle);
        assertEquals(all, count(list, isFile));
    }

    @Test
    public void createCommunityWithBlankFieldsSaysWhatIsMissing() throws Exception {
        signInAnn();
        menu(R.string.user_communities_menu);
        CreateUserCommunityActivity create = start(CreateUserCommunityActivity.class);
        // With both fields blank, create must toast that the URL cannot be blank.
        create.findViewById(R.id.createCommunity).performClick();
        assertEquals("Community URL can not be blank", ShadowToast.getTextOfLatestToast());
        // create pressed while still typing the URL: it is checked first, then its error is the toast
        ((EditText) create.findViewById(R.id.communityNameEditText)).setText("Partners again");
        EditText url = (EditText) create.findViewById(R.id.communityUrlEditText);
        url.requestFocus();
        url.setText("partners");
        create.findViewById(R.id.createCommunity).performClick();
        // Waits for the URL check triggered by create to show the error image; a second create tap
        // then toasts the taken-URL text.
        assertTrue(waitFor(() -> create.findViewById(R.id.communityURLErrorImage).getVisibility() == android.view.View.VISIBLE));
        create.findViewById(R.id.createCommunity).performClick();
        assertEquals("This community URL is already taken", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsPollingIntervalIsChosenFromItsList() throws Exception {
        signInAnn();
        menu(R.string.setting_tibbr_menu_title);
        assertTrue(waitFor(() -> main.findViewById(R.id.notificationIntervalSpinner) != null));
        Spinner interval = (Spinner) main.findViewById(R.id.notificationIntervalSpinner);
        // The spinner must offer 4 intervals. Choosing index 2 must store 30 * 60 * 1000 =
        // 1,800,000 ms, which is 30 minutes.
        assertEquals(4, interval.getAdapter().getCount());
        interval.setSelection(2);
        assertTrue(waitFor(() -> AppSettings.getNotificationInterval() == 30 * 60 * 1000));
    }
}
