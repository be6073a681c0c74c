package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.tibco.tibbr.android.controllers.UIDecideShareScreen;
import com.tibco.tibbr.android.controllers.UIMessagePost;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.UISharePostingScreen;
import com.tibco.tibbr.android.controllers.UiReportAProblemScreen;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.stubserver.Store;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J40 post, J41 question, J42 check-in, J43 share into the app, J44 report a problem. */
public class PostTest extends TibbrTestCase {

    /** The intent the arc menu's "post" action builds (TibbrUtils.openMessagePost), from a host screen. */
    private static Intent postIntent(int action, String scope, String type, boolean isPrivate) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TibbrUtils.openMessagePost(host, action, "Ann", "ann", scope, type, isPrivate);
        return shadowOf(host).getNextStartedActivity();
    }

    private static boolean hasMessage(String content) {
        Store st = server.store();
        synchronized (st) {
            for (Store.Msg m : st.msgs.values()) {
                if (m.content.contains(content)) return true;
            }
        }
        return false;
    }

    @Test
    public void postsPlainMessageToMyWall() {
        signInOnly("ann", "ann-pass");
        Intent i = postIntent(0, "public", "u", false);
        UIMessagePost post = Robolectric.buildActivity(UIMessagePost.class, i).setup().get();
        ((EditText) post.findViewById(R.id.messageEditText)).setText("Hello from the phone");
        post.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("Hello from the phone")));
        assertTrue(waitFor(post::isFinishing));
    }

    @Test
    public void asksQuestionWithTitle() {
        signInOnly("ann", "ann-pass");
        Intent i = postIntent(4, "public", "u", false);
        assertEquals(UIQueryMessagePost.class.getName(), i.getComponent().getClassName());
        UIQueryMessagePost ask = Robolectric.buildActivity(UIQueryMessagePost.class, i).setup().get();
        ((EditText) ask.findViewById(R.id.queryTitleEditText)).setText("Where is the build server?");
        ((EditText) ask.findViewById(R.id.messageEditText)).setText("It moved last week");
        ask.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("It moved last week")));
        Store st = server.store();
        synchronized (st) {
            Store.Msg q = null;
            for (Store.Msg m : st.msgs.values()) if (m.content.contains("It moved last week")) q = m;
            assertEquals("query", q.type);
            assertEquals("Where is the build server?", q.queryTitle);
        }
    }

    @Test
    public void questionWithoutTitleIsNotSent() {
        signInOnly("ann", "ann-pass");
        UIQueryMessagePost ask = Robolectric.buildActivity(UIQueryMessagePost.class, postIntent(4, "public", "u", false)).setup().get();
        ((EditText) ask.findViewById(R.id.messageEditText)).setText("No title here");
        ask.findViewById(R.id.newMessagePostButton).performClick();
        waitFor(() -> hasMessage("No title here"));
        assertFalse(hasMessage("No title here"));
        assertFalse(ask.isFinishing());
    }

    @Test
    public void sharedLinkFromAnotherAppIsPosted() {
        signInOnly("ann", "ann-pass");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/story");
        Robolectric.buildActivity(UIDecideShareScreen.class, send).setup();
        Intent next = nextStartedActivity();
        assertEquals(UISharePostingScreen.class.getName(), next.getComponent().getClassName());
        UISharePostingScreen share = Robolectric.buildActivity(UISharePostingScreen.class, next).setup().get();
        share.findViewById(R.id.newMessagePostButton).performClick();
        assertTrue(waitFor(() -> hasMessage("https://example.com/story")));
    }

    @Test
    public void reportsProblem() throws Exception {
        signInOnly("ann", "ann-pass");
        UiReportAProblemScreen s = Robolectric.buildActivity(UiReportAProblemScreen.class).setup().get();
        // the app's log (AppLogger writes it while debug logging is on)
        java.nio.file.Files.writeString(new java.io.File(s.getExternalFilesDir(null), "log").toPath(), "E/Tibbr: boom\n");
        ((EditText) s.findViewById(R.id.reportAProblemMessageEditText)).setText("The app crashes on start");
        s.findViewById(R.id.reportAProblemSendButton).performClick();
        Store st = server.store();
        assertTrue(waitFor(() -> { synchronized (st) { return !st.problems.isEmpty(); } }));
        synchronized (st) {
            assertEquals("The app crashes on start", st.problems.get(0).get("desc"));
            assertEquals(14, st.problems.get(0).get("size"));
        }
    }
}
