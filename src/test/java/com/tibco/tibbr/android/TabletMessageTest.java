package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/** The tablet (xlarge, landscape): the wall's message rows, the thread screen and posting. */
@Config(qualifiers = "xlarge-land")
public class TabletMessageTest extends TibbrTestCase {

    /** Signs in, waits for the wall to hold message id and returns its row, bound as the wall binds it. */
    private static View wallRow(TabletMainActivity main, int id) {
        int[] pos = {-1};
        assertTrue(waitFor(() -> main.myWallScreen != null && main.myWallScreen.messageGrid != null
                && (pos[0] = rowOf(main.myWallScreen.messageGrid.getAdapter(), id)) >= 0));
        return main.myWallScreen.messageGrid.getAdapter().getView(pos[0], null, main.myWallScreen.messageGrid);
    }

    private static int rowOf(ListAdapter adapter, int id) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object o = adapter.getItem(i);
            if (o instanceof Message2 && ((Message2) o).id == id) {
                return i;
            }
        }
        return -1;
    }

    private static boolean onServer(BooleanSupplier check) {
        return waitFor(() -> {
            synchronized (server.store()) {
                return check.getAsBoolean();
            }
        });
    }

    private static Store.Msg msg(int id) {
        return server.store().msgs.get(id);
    }

    @Test
    public void threadFromWallRowRepliesLikesAndStars() throws Exception {
        TabletMainActivity main = (TabletMainActivity) signIn("ann", "ann-pass");
        clearStartedActivities();
        View row = wallRow(main, 1);
        assertEquals(msg(1).content, ((TextView) row.findViewById(R.id.tib_message)).getText().toString());
        row.findViewById(R.id.likeCountView).performClick();
        assertTrue(onServer(() -> msg(1).likes.contains(1)));
        row.findViewById(R.id.starMeButton).performClick();
        assertTrue(onServer(() -> server.store().users.get(1).starred.contains(1)));

        row.performClick();
        Intent open = nextStartedActivity();
        assertEquals(UIMessageDetailScreen.class.getName(), open.getComponent().getClassName());
        UIMessageDetailScreen thread = Robolectric.buildActivity(UIMessageDetailScreen.class, open).setup().get();
        ListView list = thread.findViewById(R.id.tibDetialsListView);
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.findViewById(R.id.addCommentButton).performClick();
        ((EditText) footer.findViewById(R.id.reply_tibMsg)).setText("Thanks from the tablet");
        thread.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(onServer(() -> server.store().replies(msg(1)).stream()
                .anyMatch(r -> r.userId == 1 && r.content.contains("Thanks from the tablet"))));
    }
}
