/*
 * Looks up two platform methods once by reflection and calls them through two helpers, so callers
 * can use them without linking to them directly. Both lookups share one try block, so if the first
 * is missing the second is never attempted and stays null. getDisplayRotation falls back to
 * Surface.ROTATION_90 whenever the call fails for any reason. getSupportedPreviewSizes unwraps
 * exceptions thrown inside the invoked method and returns null only when access is refused.
 */
package com.tibco.tibbr.nearby;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection based access to camera and display methods that may be missing on a device
 */
public final class CameraDisplayCompat
{
    private static Method previewSizesMethod = null;
    private static Method rotationMethod = null;

    static
    {
        try
        {
            previewSizesMethod =
                Camera.Parameters.class.getMethod("getSupportedPreviewSizes");
            rotationMethod =
                Display.class.getMethod("getRotation");
        }
        catch (final NoSuchMethodException e)
        {
            // Do nothing
        }
    }

    /**
     * Returns the device orientation
     * @param activity Android activity
     * @return The device rotation, or Surface.ROTATION_90 if it can't be read
     */
    public static int getDisplayRotation(final Activity activity)
    {
        // A null rotationMethod, a failed cast or a failed invoke all land in the catch below and
        // yield the fallback.
        try
        {
            final Display display =
                ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            // getRotation returns an int, which invoke boxes into an Integer.
            final Object rotationObject =
                rotationMethod.invoke(display);

            if (rotationObject != null)
            {
                return (Integer)rotationObject;
            }
        }
        catch (final Exception e)
        {
            // do nothing
        }

        return Surface.ROTATION_90;
    }

    @SuppressWarnings("unchecked")
    public static List<Camera.Size> getSupportedPreviewSizes(final Camera.Parameters parameters)
    {
        List<Camera.Size> result = null;

        try
        {
            result = (List<Camera.Size>) previewSizesMethod.invoke(parameters);
        }
        catch (final InvocationTargetException e)
        {
            // Unchecked causes are rethrown as they are, so callers see the platform's own
            // exception; checked causes are wrapped.
            final Throwable target = e.getCause();
            if (target instanceof RuntimeException)
            {
                throw (RuntimeException)target;
            }
            else if (target instanceof Error)
            {
                throw (Error)target;
            }
            else
            {
                throw new RuntimeException(e);
            }
        }
        catch (final IllegalAccessException e)
        {
            // Do nothing
        }

        // Null here means the call was refused access.
        return result;
    }
}
