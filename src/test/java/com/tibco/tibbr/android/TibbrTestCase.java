package com.tibco.tibbr.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;

import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.stubserver.StubServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test support: the stand-in server for each test class, waiting on the app's background work, signing in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TibbrTestCase.FrameworkTabHost.class, TibbrTestCase.FrameworkTabSpec.class})
public abstract class TibbrTestCase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer().start(Integer.getInteger("stub.port", 443));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Lets the app's background work that the test started land while its activities still live: a task that
     * finished after the test would post to the next test's main looper before that test has an application.
     */
    @After
    public void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Runs the main looper while the app's background tasks work, until the condition holds or 20 s pass. */
    protected static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** The next activity the app starts, waiting for it. */
    protected static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Types the server, user name and password into the login screen and presses the login button. */
    protected static UILoginScreen typeLogin(String user, String password) {
        UILoginScreen login = Robolectric.buildActivity(UILoginScreen.class).setup().get();
        ((EditText) login.findViewById(R.id.serverUrlField)).setText(server.baseHost());
        ((EditText) login.findViewById(R.id.userNameField)).setText(user);
        ((EditText) login.findViewById(R.id.passwordField)).setText(password);
        ((Button) login.findViewById(R.id.loginButton)).performClick();
        return login;
    }

    /** Signs in through the login screen and returns the intent of the main screen it starts (not started). */
    protected static Intent signInOnly(String user, String password) {
        typeLogin(user, password);
        return nextStartedActivity();
    }

    /** Signs in through the login screen and returns the main screen it opens. */
    protected static Activity signIn(String user, String password) throws Exception {
        Intent main = signInOnly(user, password);
        Class<? extends Activity> cls = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    /** Forgets the activities started so far, so that the next nextStartedActivity() is a new one. */
    protected static void clearStartedActivities() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drain
        }
    }

    /** Runs the framework's own TabHost and TabSpec: Robolectric's default shadows never put the tab indicators into the TabWidget. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }
}
