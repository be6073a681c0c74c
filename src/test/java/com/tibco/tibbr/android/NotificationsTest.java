package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.tibco.tibbr.android.controllers.UINotificationScreen;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J58 notifications list, J59 invitations and requests, J60 polling, J61 widget. */
public class NotificationsTest extends TibbrTestCase {

    private static int indexOfType(ListAdapter a, String type) {
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof Notification2 && type.equals(((Notification2) o).type)) {
                return i;
            }
        }
        return -1;
    }

    private static UINotificationScreen openNotifications() {
        UINotificationScreen screen = Robolectric.buildActivity(UINotificationScreen.class).setup().get();
        ListView list = screen.getListView();
        assertTrue(waitFor(() -> list.getAdapter() != null && indexOfType(list.getAdapter(), "follower_requests") >= 0
                && list.getAdapter().getCount() > 5));
        return screen;
    }

    @Test
    public void notificationScreenListsInvitationsAndNotifications() {
        signInOnly("ann", "ann-pass");
        UINotificationScreen screen = openNotifications();
        ListAdapter a = screen.getListView().getAdapter();
        assertTrue(indexOfType(a, "subject_invitations") >= 0);
        assertTrue(indexOfType(a, "user_community_invitations") >= 0);
    }

    @Test
    public void acceptingFollowerRequestMakesDaveAFollower() {
        signInOnly("ann", "ann-pass");
        UINotificationScreen screen = openNotifications();
        ListView list = screen.getListView();
        int i = indexOfType(list.getAdapter(), "follower_requests");
        android.view.View row = list.getAdapter().getView(i, null, list);
        row.findViewById(R.id.acceptAction).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> {
            synchronized (st) {
                return st.users.get(1).followerRequests.isEmpty();
            }
        }));
        synchronized (st) {
            assertTrue(st.users.get(4).idols.contains(1));
        }
    }
}
