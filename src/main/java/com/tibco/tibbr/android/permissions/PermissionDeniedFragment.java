/*
 * Dialog fragment that shows a permission-denied message and offers to open this app's page in the
 * system settings. newInstance stores the message string resource id in the arguments bundle under
 * the key "message", and onCreateDialog reads it back from there. The fragment is meant to be
 * created through newInstance, since the dialog depends on that argument.
 */
package com.tibco.tibbr.android.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.tibco.tibbr.android.R;

public class PermissionDeniedFragment extends DialogFragment {

    /**
     * The id goes into the arguments bundle rather than a field, so it survives the framework
     * recreating the fragment.
     */
    public static PermissionDeniedFragment newInstance(int message) {
        PermissionDeniedFragment fragment = new PermissionDeniedFragment();
        Bundle args = new Bundle();
        args.putInt("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the arguments set by newInstance; a fragment built with the plain constructor
        // has no arguments to read here.
        final int message = getArguments().getInt("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.fragment_permssion_dialog_title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.fragment_permission_button_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The "package" scheme URI built from this app's package name selects which app's
                // details page the settings screen opens.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                getActivity().startActivity(intent);
            }
        });

        builder.setNegativeButton(R.string.cancel_text_capital_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionDeniedFragment.this.dismiss();
            }
        });

        return builder.create();
    }
}
