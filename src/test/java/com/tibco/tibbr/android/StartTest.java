package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UILoginScreen;
import com.tibco.tibbr.android.controllers.UISplashScreen;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J01 launch and J02 sign in, on the phone and the tablet screen. */
public class StartTest extends TibbrTestCase {

    @Test
    public void splashHandsOnToLoginWhenNobodyIsSignedIn() {
        Robolectric.buildActivity(UISplashScreen.class).setup();
        Intent next = nextStartedActivity();
        assertNotNull(next);
        assertEquals(UILoginScreen.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void signInStoresTheSessionAndOpensMainScreen() throws Exception {
        Activity main = signIn("ann", "ann-pass");
        assertTrue(main instanceof MainActivity);
        assertTrue(AppSettings.isAuthenticated());
        assertNotNull(AppSettings.getAuthToken());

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
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(AppSettings.isAuthenticated());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyCall() {
        UILoginScreen login = typeLogin("ann", "");
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
