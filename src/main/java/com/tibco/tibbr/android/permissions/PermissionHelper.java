/*
 * Static helpers for checking and requesting Android runtime permissions, and for sending the user
 * to app settings once a request has been declined. requestPermission handles one permission, and
 * requestPermissions handles camera and storage. Each first checks the current grants; when the
 * platform says a rationale should be shown, an OK/Cancel dialog comes before
 * ActivityCompat.requestPermissions, and otherwise the request is made directly. Once results
 * arrive, allGranted reads the grant array. showDeniedIfNotGranted and showDeniedPermissions then
 * choose between a toast and a PermissionDeniedFragment that links to settings. Both use isDenied,
 * which is just the negation of shouldShowRationale.
 */
package com.tibco.tibbr.android.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.tibco.tibbr.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; no state is kept between calls.
 */
public final class PermissionHelper {

    /**
     * Request a permission if it is not granted yet, showing the rationale message first when one should be shown
     */
    public static void requestPermission(final Activity activity, final String permission, final int requestCode, int messageId) {

        // When the permission is already granted, nothing is requested, so no permission result
        // callback arrives for this call.
        if (!isGranted(activity, permission)) {
            // When a rationale should be shown, the request waits until the user presses OK in a
            // dialog that shows messageId.
            if (shouldShowRationale(activity, permission)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button requests the permission. Cancel has a null
                        // listener, so the dialog just closes and no request is made.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(messageId)
                        .setPositiveButton(R.string.ok_button, listener)
                        .setNegativeButton(R.string.cancel_text_button, null)
                        .create()
                        .show();

            } else {
                // No rationale is wanted, so the system permission prompt is shown straight away.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * True only when both storage write and camera are granted; the order of the array does not
     * matter.
     */
    public static boolean hasCameraAndStorage(Context context) {

        String[] requiredPermissions = new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA"
        };

        return areAllGranted(context, requiredPermissions);
    }


    public static boolean isGranted(Context context, String permission) {
        return ((ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * Returns false at the first PERMISSION_DENIED result; an empty array yields true.
     */
    private static boolean areAllGranted(Context context, String[] requiredPermissions) {
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Request camera and storage access when any of the required permissions is missing
     */
    public static void requestPermissions(final Activity activity, final String[] requiredPermissions, final int requestCode) {

        // This gate tests the given array, but below only camera and storage are examined and
        // requested, whatever else requiredPermissions holds.
        if (!areAllGranted(activity, requiredPermissions)) {

            // deniedPermissions collects each ungranted permission to request, and
            // permissionsRationale collects a display label for each one that needs a rationale.
            final List<String> permissionsRationale = new ArrayList<String>();
            final List<String> deniedPermissions = new ArrayList<String>();

            // Camera is checked before storage, so when both need a rationale the labels read
            // "Camera, Storage".
            if (addAndCheckRationale(activity, deniedPermissions, "android.permission.CAMERA")) {
                permissionsRationale.add("Camera");
            }

            if (addAndCheckRationale(activity, deniedPermissions, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                permissionsRationale.add("Storage");
            }

            // This list can be empty even though the gate above failed, if the missing permission
            // is neither camera nor storage; then nothing is requested.
            if (deniedPermissions.size() > 0) {

                // A dialog is shown if at least one permission needs a rationale, and it requests
                // every ungranted one, not only those with labels.
                if (permissionsRationale.size() > 0) {

                    String message;
                    String multiPermissions = "";

                    // Example: with labels Camera and Storage, the text is "You need to grant
                    // access to Camera, Storage" plus the multiple-permissions string. With one
                    // label, the singular permission string and a period follow instead.
                    message = "You need to grant access to " + permissionsRationale.get(0);
                    for (int i = 1; i < permissionsRationale.size(); i++)
                        message = message + ", " + permissionsRationale.get(i);

                    if(permissionsRationale.size() > 1) {
                        multiPermissions = activity.getString(R.string.multiple_permissions);
                        message += " " + multiPermissions;
                    }
                    else {
                        multiPermissions = activity.getString(R.string.permission) + ".";
                        message += " " + multiPermissions;
                    }

                    // A closing sentence from the string resources ends every rationale message.
                    message += " " + activity.getString(R.string.activity_msg_post_rational_write_camera_permission);

                    // prompt user for access
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        // deniedPermissions is read only when OK is pressed and is not changed
                        // after the dialog is built, so it still lists the same ungranted
                        // permissions.
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // toArray fills this array because its size matches the list,
                                    // so the result holds exactly the denied permissions.
                                    String[] permissions = new String[deniedPermissions.size()];
                                    permissions = deniedPermissions.toArray(permissions);
                                    ActivityCompat.requestPermissions(activity, permissions, requestCode);
                                    break;
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(message)
                            .setPositiveButton(R.string.ok_button, listener)
                            .setNegativeButton(R.string.cancel_text_button, null)
                            .create()
                            .show();


                }
                else {
                    // ask user for access
                    String[] permissions = new String[deniedPermissions.size()];
                    // No rationale is needed, so the request goes out without a dialog. Already
                    // granted permissions were never added to deniedPermissions.
                    ActivityCompat.requestPermissions(activity, deniedPermissions.toArray(permissions), requestCode);
                }
            }
        }
    }

    /**
     * Adds the permission to deniedPermissions when it is not granted. Returns true only if it is
     * ungranted and the platform wants a rationale; a granted permission returns false and is not
     * added.
     */
    private static boolean addAndCheckRationale(Activity activity, List<String> deniedPermissions, String permission) {
        boolean shouldShowRationale = false;

        if (!isGranted(activity, permission)) {
            deniedPermissions.add(permission);
            if (shouldShowRationale(activity, permission)) {
                shouldShowRationale = true;
            }
        }

        return shouldShowRationale;
    }

    /**
     * Accepts an Activity, a support Fragment or a framework Fragment; any other object throws
     * IllegalArgumentException.
     */
    private static boolean shouldShowRationale(Object object, String permission) {
        boolean shouldShow;

        if (object instanceof Activity) {
            shouldShow = ActivityCompat.shouldShowRequestPermissionRationale((Activity) object, permission);
        }
        else if (object instanceof Fragment) {
            Fragment fragment = (Fragment) object;
            // A support Fragment that is not attached to a host yields false.
            shouldShow = fragment.shouldShowRequestPermissionRationale(permission);
        }
        else if (object instanceof android.app.Fragment) {
            // The framework Fragment rationale query exists only from API 23 (M); on older
            // versions this branch throws instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                shouldShow = ((android.app.Fragment) object).shouldShowRequestPermissionRationale(permission);
            else
                throw new IllegalArgumentException("Target SDK needs to be greater than 23 if caller is android.app.Fragment");
        }
        else {
            throw new IllegalArgumentException("Object was neither an Activity nor a Fragment.");
        }

        return shouldShow;
    }

    /**
     * Returns false as soon as any entry equals PERMISSION_DENIED; an empty results array gives
     * true.
     */
    public static boolean allGranted(int[] grantResults) {

        boolean granted = true;

        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] == android.content.pm.PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }

        return granted;
    }

    /**
     * Chooses by whether a rationale would be shown now. With no rationale, the settings dialog
     * for typeID appears; otherwise toastID shows as a long toast. The current grant is not
     * checked here.
     */
    public static void showDeniedIfNotGranted(Activity activity, String permission, int toastID, int typeID) {

        // don't bother the user if permission was denied last time.
        // Allow user to use the Application Settings to allow access

        if (PermissionHelper.isDenied(activity, permission))
            showDeniedDialog(activity, typeID);
        else
            Toast.makeText(activity, toastID, Toast.LENGTH_LONG).show();
    }


    /**
     * Type ids passed to showDeniedDialog, each selecting a denied-message string.
     * CAMERA_AND_MEDIA is also used by showDeniedPermissions whenever more than one permission is
     * blocked.
     */
    public static final int LOCATION_PERMISSION_SETTINGS_ID = 0;
    public static final int CONTACTS_PERMISSION_SETTINGS_ID = 1;
    public static final int MEDIA_PERMISSION_SETTINGS_ID = 2;
    public static final int CAMERA_PERMISSION_SETTINGS_ID = 3;
    public static final int CAMERA_AND_MEDIA_PERMSSION_SETTINGS_ID = 4;
    /**
     * Show the user a dialog that leads to the Android Application Settings Panel
     */
    private static void showDeniedDialog(Activity activity, int typeID) {

        // Starts with the media message, so a typeID outside the five constants still shows that
        // text.
        int id = R.string.permission_denied_Media;

        switch (typeID) {
            case LOCATION_PERMISSION_SETTINGS_ID:
                id = R.string.permission_denied_location;
                break;
            case CONTACTS_PERMISSION_SETTINGS_ID:
                id = R.string.permission_denied_Contact;
                break;
            case MEDIA_PERMISSION_SETTINGS_ID:
                id = R.string.permission_denied_Media;
                break;
            case CAMERA_PERMISSION_SETTINGS_ID:
                id = R.string.activity_ar_View_rational_camera_permission_denied;
                break;
            case CAMERA_AND_MEDIA_PERMSSION_SETTINGS_ID:
                id = R.string.permission_denied_Media_and_camera;
                break;

        }

        // Shown with the framework FragmentManager under the tag "dialog", because
        // PermissionDeniedFragment extends the framework DialogFragment.
        PermissionDeniedFragment fragment = PermissionDeniedFragment.newInstance(id);
        fragment.show(activity.getFragmentManager(), "dialog");
    }


    /**
     * Simply negates shouldShowRationale, so a granted permission can count as denied here too;
     * showDeniedPermissions skips granted ones before calling it.
     */
    private static boolean isDenied(Object object, String permission) {
        return !shouldShowRationale(object, permission);
    }


    public static void showDeniedPermissions(Activity activity, String[] requiredPermissions) {

        // Collects one settings type id for each ungranted permission that has no rationale.
        // Permissions other than the four names matched below add nothing.
        List<Integer> settings = new ArrayList<>();

        for (int i = 0; i < requiredPermissions.length; ++i) {

            // Granted permissions are skipped first, because isDenied alone would report them as
            // denied.
            if (isGranted(activity, requiredPermissions[i]))
                continue;

            if (isDenied(activity, requiredPermissions[i])) {

                if (requiredPermissions[i].contentEquals("android.permission.CAMERA"))
                    settings.add(CAMERA_PERMISSION_SETTINGS_ID);

                else if (requiredPermissions[i].contentEquals("android.permission.WRITE_EXTERNAL_STORAGE"))
                    settings.add(MEDIA_PERMISSION_SETTINGS_ID);

                else if (requiredPermissions[i].contentEquals("android.permission.READ_CONTACTS"))
                    settings.add(CONTACTS_PERMISSION_SETTINGS_ID);

                else if (requiredPermissions[i].contentEquals("android.permission.ACCESS_FINE_LOCATION"))
                    settings.add(LOCATION_PERMISSION_SETTINGS_ID);
            }

        }

        // Example: camera and storage both blocked gives a list size of 2 and the combined
        // message, and two entries of any kind do the same. Exactly one entry uses its own
        // message, and none gives a long toast.
        if (settings.size() > 1)
            showDeniedDialog(activity, CAMERA_AND_MEDIA_PERMSSION_SETTINGS_ID);
        else if (settings.size() > 0)
            showDeniedDialog(activity, settings.get(0));
        else
            Toast.makeText(activity, R.string.storage_and_camera_permission_denied, Toast.LENGTH_LONG).show();
    }
}
