/*
 * Robolectric tests for the location features: the AR radar that places nearby subjects over the
 * camera preview, and auto check-in. The radar test fixes a position on the LocationHelper
 * singleton, opens the nearby screen's AR tab, and raises the preview surface by hand so the
 * screen opens its camera. It then sets the camera's view angles and draws the radar twice before
 * it reads the placed icon. The check-in test clears that singleton by reflection, grants fine
 * location, and accepts the location prompt. It then creates and destroys an AutoCheckInService
 * and checks that no location listener is left.
 */
package com.tibco.tibbr.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.LocationManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.tibco.tibbr.android.chat.AutoCheckInService;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIARView;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/** Subjects near me: the AR radar, on the host's camera. */
public class LocationTest extends TibbrTestCase {

    @Test
    public void arRadarPlacesTheSubjectsAroundOnTheCameraView() throws Exception {
        MainActivity main = (MainActivity) signIn("erin", "erin-pass");
        // The helper is a shared singleton, so the fixed coordinates set here are the ones the
        // nearby screen reads.
        LocationHelper here = LocationHelper.getInstance(main);
        here.latitude = 37.7752;
        here.longitude = -122.4185;
        main.callSubjectNearByMeScreen();
        assertTrue(waitFor(() -> main.findViewById(android.R.id.tabhost) != null));
        // Cleared so that the AR activity is the next started one after the tab switch.
        clearStartedActivities();
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Selecting tab 2 on the tab host is what starts the AR activity.
        Intent ar = nextStartedActivity();
        assertEquals(UIARView.class.getName(), ar.getComponent().getClassName());
        UIARView arView = Robolectric.buildActivity(UIARView.class, ar).setup().get();

        // The preview's surface comes up: it opens the host's camera, whose view angles a device reports.
        ViewGroup cameraContainer = (ViewGroup) arView.findViewById(R.id.arCameraContainer);
        // Children are sorted by type. The SurfaceView is the preview, and any child that is
        // neither a SurfaceView nor a RelativeLayout is taken as the radar. With several such
        // children, the last one wins.
        SurfaceView preview = null;
        View radar = null;
        for (int i = 0; i < cameraContainer.getChildCount(); i++) {
            View v = cameraContainer.getChildAt(i);
            if (v instanceof SurfaceView) {
                preview = (SurfaceView) v;
            } else if (!(v instanceof RelativeLayout)) {
                radar = v;
            }
        }
        // The shadow's fake holder is passed to each registered callback, so surfaceCreated runs
        // the screen's own camera opening.
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        // The private field named camera is read by name, so renaming it breaks this lookup.
        Camera camera = ReflectionHelpers.getField(arView, "camera");
        Camera.Parameters p = camera.getParameters();
        // View angles go through Parameters as string keys in degrees and take effect only once
        // setParameters is called.
        p.set("horizontal-view-angle", "60");
        p.set("vertical-view-angle", "45");
        camera.setParameters(p);

        // Two frames: the first sets the radar up, the next places each subject with its distance.
        Canvas canvas = new Canvas(Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        radar.draw(canvas);
        radar.draw(canvas);
        RelativeLayout around = (RelativeLayout) arView.findViewById(R.id.arRadarContainer);
        // Exactly one icon means exactly one subject was placed around the user.
        assertEquals(1, around.getChildCount());
        TextView label = null;
        ViewGroup icon = (ViewGroup) around.getChildAt(0);
        // If there are several TextView children, the last one is taken as the label.
        for (int i = 0; i < icon.getChildCount(); i++) {
            if (icon.getChildAt(i) instanceof TextView) {
                label = (TextView) icon.getChildAt(i);
            }
        }
        String text = label.getText().toString();
        // The label must start with the subject's name and carry a second line after a newline.
        // The message argument shows the text if this fails.
        assertTrue(text, text.startsWith("Lunch") && text.contains("\n"));
    }

    @Test
    public void autoCheckInTurnedOnAtTheLocationScreenEndsWhenTheCheckInServiceStops() throws Exception {
        // A private static field, so set is called with a null instance.
        Field shared = LocationHelper.class.getDeclaredField("sharedInstance");
        shared.setAccessible(true);
        shared.set(null, null); // the helper keeps the first context it saw; earlier tests had other applications
        // Granted before sign-in, so the app's permission checks pass without a system prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = (MainActivity) signIn("erin", "erin-pass");
        main.callLocationScreen();
        // Accepting the prompt on the location screen is what turns geolocation on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks that accepting the prompt posted to the main looper.
        ShadowLooper.idleMainLooper();

        // Geolocation is now allowed, so the app starts the check-in service; stopping it ends the updates.
        Robolectric.buildService(AutoCheckInService.class).create().destroy();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Zero listeners left on the shadow LocationManager means no location updates outlive the
        // service.
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }
}
