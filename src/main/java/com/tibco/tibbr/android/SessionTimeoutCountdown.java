/*
 * Runs for 120 seconds after the timeout dialog appears, rewriting its message each second with
 * the seconds left. At the end it logs out unless SessionExpiredListener has set the flag back to
 * true.
 */
package com.tibco.tibbr.android;

import android.app.AlertDialog;
import android.os.CountDownTimer;

import com.tibco.tibbr.android.utilities.TibbrUtils;

final class SessionTimeoutCountdown extends CountDownTimer {
    final MainApplication application;
    final AlertDialog dialog;

    SessionTimeoutCountdown(MainApplication application, AlertDialog dialog) {

        super(120 * 1000, 1000);
        this.application = application;
        this.dialog = dialog;
    }

    @Override
    public final void onFinish() {

        if (!MainApplication.sessionTimeoutEnabled) {
            TibbrUtils.logout(application.currentActivity);
        }
    }

    @Override
    public final void onTick(long millisUntilFinished) {

        // Integer division gives whole seconds; for example, 119,500 ms shows 119.
        dialog.setMessage(application.currentActivity.getResources().getString(R.string.session_timeout_text, millisUntilFinished / 1000));
    }
}
