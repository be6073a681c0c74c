/*
 * Robolectric tests, run with the xlarge-land qualifier, for the discovery panes that a signed-in
 * tablet user opens from the wall's sliding drawer. Each test signs in, opens the drawer with
 * openDiscovery, and then polls with waitFor until a given pane fragment has at least one data
 * row, as paneFilled judges it. assertFirstRowShowsPostsAndLikes recounts messages and likes
 * straight from the stub server's store, under the store's lock, and compares them with the first
 * row's text. Tests that change the shared store, such as the network state, a follow or deleted
 * flags, put back what they changed in a finally block.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.tablet.MostActivePeopleThisWeekFragment;
import com.tibco.tibbr.android.controllers.tablet.MostActiveSubjectsThisWeekFragment;
import com.tibco.tibbr.android.controllers.tablet.NewMemberFragment;
import com.tibco.tibbr.android.controllers.tablet.PopularSubjectsFragment;
import com.tibco.tibbr.android.controllers.tablet.RecentActivityInYourNetworkFragment;
import com.tibco.tibbr.android.controllers.tablet.RecentlyCreatedSubjectsFragment;
import com.tibco.tibbr.android.controllers.tablet.TrendingPostsFragment;
import com.tibco.tibbr.android.controllers.tablet.UpcomingEventsFragment;
import com.tibco.tibbr.android.views.tablet.SubjectItemHolder;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The discovery panes under the tablet's My Wall. */
@Config(qualifiers = "xlarge-land")
public class DashboardTest extends TibbrTestCase {

    /** True once a pane of this class is up and its list shows at least one row. */
    private static boolean paneFilled(FragmentActivity host, Class<? extends Fragment> pane) {
        // Only fragments that the activity's support manager holds are scanned, and a matching
        // pane whose view is not yet created, or is already gone, is skipped.
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (pane.isInstance(f) && f.getView() != null) {
                ListView list = (ListView) f.getView().findViewById(android.R.id.list);
                // Data rows are the adapter count minus header and footer views. For example, a
                // count of 2 with one header and one footer gives 0 data rows and fails, while a
                // count of 3 passes. A missing list or adapter counts as not filled.
                if (list != null && list.getAdapter() != null
                        && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount()) {
                    return true;
                }
            }
        }
        // Reached while no matching pane has a data row, so the caller's waitFor goes on polling.
        return false;
    }

    /** The pane's first subject row reads the messages and likes that the server holds in its subject. */
    private static void assertFirstRowShowsPostsAndLikes(FragmentActivity host, Class<? extends Fragment> pane, int name, int posts, int likes) {
        // The list stays null if no matching pane has a view, and the first use of the adapter
        // below then throws.
        ListView list = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // Each step keeps the earlier list unless this fragment matches, so the last matching
            // pane with a view wins.
            list = pane.isInstance(f) && f.getView() != null ? (ListView) f.getView().findViewById(android.R.id.list) : list;
        }
        // The index equal to the header count is the first data row. A null convertView makes the
        // adapter build a fresh row rather than reuse one.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // The shown name is the only link from the row back to a store subject, so it is read
        // before the store is searched.
        String shown = ((TextView) row.findViewById(name)).getText().toString();
        int messages = 0, liked = 0;
        Store st = server.store();
        // The same monitor the other tests take before they touch the store, so the counts are
        // read while no other holder of it changes them.
        synchronized (st) {
            // A subject matches on either its name or its display name, and the first match is
            // used. get() throws if no subject carries the shown text.
            int id = st.subjects.values().stream().filter(x -> shown.equals(x.name) || shown.equals(x.displayName)).findFirst().get().id;
            for (Store.Msg m : st.msgs.values()) {
                // A message counts when it is not deleted and the message that st.root returns for
                // it lists the subject. Its own likes are then added. For example, two such
                // messages with 2 likes and 1 like give 2 messages and 3 likes.
                if (!m.deleted && st.root(m).subjects.contains(id)) {
                    messages++;
                    liked += m.likes.size();
                }
            }
        }
        // The trailing space stops a prefix match on a longer number. For 3 messages the text must
        // begin "3 ", so "30 posts" fails.
        assertTrue(((TextView) row.findViewById(posts)).getText().toString().startsWith(messages + " "));
        // The likes text must begin with a space, then the count, then a space. For example, 4
        // likes needs " 4 " at the start.
        assertTrue(((TextView) row.findViewById(likes)).getText().toString().startsWith(" " + liked + " "));
    }

    /** Waits for the wall and opens its discovery drawer, as a user taps its handle. */
    static FragmentActivity openDiscovery(FragmentActivity tablet) {
        // The drawer exists only once the wall has inflated, so the test waits for it; calling
        // open() on a missing view would throw.
        assertTrue(waitFor(() -> tablet.findViewById(R.id.discoverySlidingDrawer) != null));
        ((android.widget.SlidingDrawer) tablet.findViewById(R.id.discoverySlidingDrawer)).open();
        // Returning the same activity lets callers wrap signIn in this call.
        return tablet;
    }

    @Test
    public void dashboardShowsUpcomingEventsPopularSubjectsAndTrendingPosts() throws Exception {
        // The cast relies on signIn giving a FragmentActivity under the class's tablet qualifier.
        FragmentActivity tablet = openDiscovery((FragmentActivity) signIn("ann", "ann-pass"));
        // Each pane is awaited on its own, because they fill from separate loads in no fixed
        // order.
        assertTrue(waitFor(() -> paneFilled(tablet, UpcomingEventsFragment.class)));
        assertTrue(waitFor(() -> paneFilled(tablet, PopularSubjectsFragment.class)));
        // The row checks run only after the pane has data, since they read its adapter directly.
        assertFirstRowShowsPostsAndLikes(tablet, PopularSubjectsFragment.class, R.id.namePopularSubject, R.id.postCountPopularSubject,
                R.id.likesCountPopularSubject);
        assertTrue(waitFor(() -> paneFilled(tablet, TrendingPostsFragment.class)));
    }

    @Test
    public void upcomingEventsFillOnRefreshAfterAnOfflineStart() throws Exception {
        // Sign-in happens while still online. The network is cut afterwards, before the drawer
        // opens the panes.
        FragmentActivity tablet = (FragmentActivity) signIn("ann", "ann-pass");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) tablet.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The connected info is kept so that it can be handed back before the refresh.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what the pane sees while it first loads.
        shadowOf(cm).setActiveNetworkInfo(null);
        openDiscovery(tablet);
        // A one-element array, so that the lambda can hand the found fragment out.
        Fragment[] pane = new Fragment[1];
        // A visible customMessageContainer is what marks the pane as showing its message instead
        // of data.
        assertTrue(waitFor(() -> {
            for (Fragment f : tablet.getSupportFragmentManager().getFragments()) {
                if (f instanceof UpcomingEventsFragment && f.getView() != null
                        && f.getView().findViewById(R.id.customMessageContainer).getVisibility() == View.VISIBLE) {
                    pane[0] = f;
                }
            }
            return pane[0] != null;
        }));
        // The network comes back before the refresh, so the reload can reach the server.
        shadowOf(cm).setActiveNetworkInfo(online);
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling that
        // listener's onRefresh does what a pull gesture would. A library that renames the field
        // makes getDeclaredField throw NoSuchFieldException.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(pane[0].getView().findViewById(R.id.swipe_container))).onRefresh();
        // After the refresh, the same pane must go from its message to a data row.
        assertTrue(waitFor(() -> paneFilled(tablet, UpcomingEventsFragment.class)));
    }

    @Test
    public void upcomingEventsShowTheOfflineMessageWhileTheNetworkIsStillConnecting() throws Exception {
        // Sign-in runs on the normal network. Only the later drawer load sees the connecting
        // state.
        FragmentActivity tablet = (FragmentActivity) signIn("ann", "ann-pass");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) tablet.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A Wi-Fi network in the CONNECTING state with its available flag true. The pane must
        // still show its message instead of loading.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTING,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTING));
        // The finally block gives back the saved network info even when the wait fails.
        try {
            openDiscovery(tablet);
            assertTrue(waitFor(() -> {
                for (Fragment f : tablet.getSupportFragmentManager().getFragments()) {
                    if (f instanceof UpcomingEventsFragment && f.getView() != null
                            && f.getView().findViewById(R.id.customMessageContainer).getVisibility() == View.VISIBLE) {
                        return true;
                    }
                }
                return false;
            }));
        } finally {
            // Put back even if the assertion threw, so no later code in this test run sees a
            // network stuck in CONNECTING.
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void popularSubjectRowsOfferTheFollowButton() throws Exception {
        // Reaching into the adapter is only sound once the pane has at least one data row.
        FragmentActivity tablet = openDiscovery((FragmentActivity) signIn("ann", "ann-pass"));
        assertTrue(waitFor(() -> paneFilled(tablet, PopularSubjectsFragment.class)));
        ListView list = null;
        // The last PopularSubjectsFragment that has a view supplies the list.
        for (Fragment f : tablet.getSupportFragmentManager().getFragments()) {
            list = f instanceof PopularSubjectsFragment && f.getView() != null ? (ListView) f.getView().findViewById(android.R.id.list) : list;
        }
        boolean shown = false;
        // Only data positions are visited, from the header count up to the count less the footers.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // OR-ing over the rows means one row with a visible follow control is enough to pass.
            shown |= list.getAdapter().getView(i, null, list).findViewById(R.id.followersPopularSubject).getVisibility() == View.VISIBLE;
        }
        assertTrue(shown);
    }

    @Test
    public void followOnAPopularSubjectIsStoredAndShown() throws Exception {
        // The follow check needs the pane's rows, so the test waits for them first.
        FragmentActivity tablet = openDiscovery((FragmentActivity) signIn("ann", "ann-pass"));
        assertTrue(waitFor(() -> paneFilled(tablet, PopularSubjectsFragment.class)));
        ListView list = null;
        for (Fragment f : tablet.getSupportFragmentManager().getFragments()) {
            list = f instanceof PopularSubjectsFragment && f.getView() != null ? (ListView) f.getView().findViewById(android.R.id.list) : list;
        }
        ImageView follow = null;
        // The loop stops at the first row whose SubjectItemHolder has subjectId 104. If no row has
        // it, follow stays null and the visibility check throws.
        for (int i = list.getHeaderViewsCount(); follow == null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows for other subjects reset follow to null, so the loop goes on.
            follow = ((SubjectItemHolder) row.getTag()).subjectId == 104 ? (ImageView) row.findViewById(R.id.followersPopularSubject) : null;
        }
        assertEquals(View.VISIBLE, follow.getVisibility()); // ann does not follow Lunch & Fun yet
        // Fetched before the try, so the finally block can use it.
        Store st = server.store();
        try {
            // The click must reach the server and also change the row's icon. Both are checked
            // below.
            follow.performClick();
            // Polls under the store lock until subject 104 lists subscriber 1.
            assertTrue(waitFor(() -> { synchronized (st) { return st.subjects.get(104).subscribers.contains(1); } }));
            // follow is reassigned in the loop, so it is not effectively final. The lambda needs
            // this final copy.
            ImageView icon = follow;
            // The shadow records which drawable resource the icon was last given, so the icon's
            // swap to ic_follow_subject can be checked.
            assertTrue(waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_follow_subject));
        } finally {
            // Runs under the store lock in finally, whether or not the asserts passed.
            synchronized (st) { st.subjects.get(104).subscribers.remove(1); }
        }
    }

    @Test
    public void networkPanesShowActivityAndMostActiveSubjectsAndPeople() throws Exception {
        // The network panes are checked in the same order as the discovery ones, and each is
        // awaited on its own.
        FragmentActivity tablet = openDiscovery((FragmentActivity) signIn("ann", "ann-pass"));
        assertTrue(waitFor(() -> paneFilled(tablet, RecentActivityInYourNetworkFragment.class)));
        assertTrue(waitFor(() -> paneFilled(tablet, MostActiveSubjectsThisWeekFragment.class)));
        // Same recount as for popular subjects, with this pane's own view ids for name, posts and
        // likes.
        assertFirstRowShowsPostsAndLikes(tablet, MostActiveSubjectsThisWeekFragment.class, R.id.nameMostActiveSubject, R.id.totalPosts,
                R.id.totalLikes);
        // The people pane has no row check, only the wait for data.
        assertTrue(waitFor(() -> paneFilled(tablet, MostActivePeopleThisWeekFragment.class)));
    }

    @Test
    public void emptyEventAndTrendingPanesGiveWayToRecentSubjectsAndNewMembers() throws Exception {
        // Collects exactly the messages that this test marks deleted, so that only those are
        // restored.
        java.util.List<Object> hidden = new java.util.ArrayList<>();
        synchronized (server.store()) {
            // Every live message is marked deleted, which leaves the event and trending panes
            // nothing to show.
            server.store().msgs.values().stream().filter(m -> !m.deleted).forEach(m -> { m.deleted = true; hidden.add(m); });
        }
        try {
            // A different account signs in here. The test expects the recent-subject and
            // new-member panes to fill instead.
            FragmentActivity tablet = openDiscovery((FragmentActivity) signIn("bob", "bob-pass"));
            assertTrue(waitFor(() -> paneFilled(tablet, RecentlyCreatedSubjectsFragment.class)));
            assertTrue(waitFor(() -> paneFilled(tablet, NewMemberFragment.class)));
        } finally {
            synchronized (server.store()) {
                // hidden::contains picks out only the messages flagged above, so messages that
                // were already deleted stay deleted.
                server.store().msgs.values().stream().filter(hidden::contains).forEach(m -> m.deleted = false);
            }
        }
    }
}
