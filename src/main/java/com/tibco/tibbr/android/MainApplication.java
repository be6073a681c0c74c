/*
 * Sets up the encrypted Hawk store and file logging at startup, and runs a session-timeout
 * warning. When timeouts are enabled, each resumed activity becomes currentActivity; the first
 * such resume registers a receiver for the sessionExpired broadcast and, for a logged-in user,
 * starts a SessionTimer set two minutes short of the configured timeout. When the timer finishes
 * while the current window is active, TimeoutHandler shows a non-cancelable dialog and starts a
 * SessionTimeoutCountdown. The static sessionTimeoutEnabled flag is cleared when the dialog
 * appears and set again by SessionExpiredListener, which decides whether the countdown logs out.
 */
package com.tibco.tibbr.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.androidquery.callback.BitmapAjaxCallback;
import com.orhanobut.hawk.Hawk;
import com.tibco.tibbr.android.utilities.AppLogger;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.lang.ref.WeakReference;
import com.tibco.tibbr.android.utilities.AppConstants;

public class MainApplication extends Application {

	/**
	 * Created while the application object is constructed, so it runs on the main thread's looper;
	 * it holds only a weak reference back to the application.
	 */
	private final TimeoutHandler timeoutHandler = new TimeoutHandler(this);
	/**
	 * Static, so one timer is shared; null means none has been started yet.
	 */
	private static SessionTimer sessionTimer;
	/**
	 * Last resumed activity, recorded only when timeouts are enabled; it is the dialog's context
	 * and is checked for an active window.
	 */
	Activity currentActivity;
	/**
	 * Keeps sessionExpiredReceiver from being registered more than once.
	 */
	private boolean sessionReceiverRegistered;
	/**
	 * False while the timeout dialog is up; SessionTimeoutCountdown logs out at the end only if it
	 * is still false.
	 */
	static boolean sessionTimeoutEnabled = true; 

	@Override
	public void onCreate() {
		super.onCreate();

		// encrypted store (Conceal); HawkBuilder falls back to NoEncryption when the cipher is
		// unavailable
		Hawk.init(this).build();
		
		// Any failure here, such as getExternalFilesDir returning null when shared storage is
		// unavailable, is only logged, so startup continues without file logging.
		try {
			@SuppressWarnings("unused")
			String baseDir = getExternalFilesDir(null).getPath() + "/" + "Logs";
			AppLogger.initLogging(getExternalFilesDir(null).getPath());
		} catch (Exception e) {
			Log.e("Tibbr",
					"Error Occurred while adding Logging :"
							+ e.getLocalizedMessage());
		}

		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			
			@Override
			public void onActivityResumed(Activity activity) {

				if (AppSettings.isTimeoutEnabled()) {
					currentActivity = activity;
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.tibco.tibbr.android.sessionExpired"); 
					// Registered with the app's broadcast permission, so only senders holding that
					// permission reach the receiver.
					if (!sessionReceiverRegistered) {
						registerReceiver(sessionExpiredReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
						sessionReceiverRegistered = true;
					}

					// the timer fires two minutes before the session actually expires
					if (sessionTimer == null && AppSettings.getLoggedInUserId() > 0) { 
						// Example: a timeout of 1,800,000 ms gives 1,800,000 - 120,000 = 1,680,000
						// ms, so the warning comes at 28 minutes. The user id check keeps the
						// timer from starting before login.
						sessionTimer = new SessionTimer((AppSettings.getTimeoutValue() - 120 * 1000));
						sessionTimer.start();
					}
				}
			}

			@Override
			public void onActivityPaused(Activity activity) {
				
			}

			@Override
			public void onActivityCreated(Activity activity,
					Bundle savedInstanceState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity,
					Bundle outState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}
		});
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    
    @Override
    public void onLowMemory() {

        super.onLowMemory();

        // Frees the AQuery bitmap cache when the system reports low memory.
        BitmapAjaxCallback.clearCache();
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    /**
     * Counts down the warning delay with one-second ticks; only onFinish acts.
     */
    public final class SessionTimer extends CountDownTimer {

        public SessionTimer(final long timeout) {

            super(timeout, 1000);
        }

        @Override
        public final void onFinish() {

            // Skips the warning when no activity has been recorded or its window is not active;
            // this timer is not restarted here in that case.
            if (currentActivity != null && currentActivity.getWindow().isActive()) {
                // The empty message only serves to run handleMessage on the handler's thread.
                final Message msg = new Message();

                timeoutHandler.sendMessage(msg);
            }
        }

        @Override
        public final void onTick(long millisUntilFinished) {
        }
    }

    /**
     * Static and holding a weak reference, so the handler does not keep the application strongly
     * reachable.
     */
    private final static class TimeoutHandler extends android.os.Handler {
        private final WeakReference<MainApplication> appRef;

        public TimeoutHandler(final MainApplication application) {

            super();

            appRef = new WeakReference<MainApplication>(application);
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void handleMessage(final Message msg) {

            try {
                final MainApplication application = appRef.get();

                if (application != null) {

                    // The dialog is built on currentActivity because an AlertDialog needs an
                    // activity context.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(application.currentActivity);
                    builder.setTitle(application.currentActivity.getResources().getString(R.string.session_timeout_title));
                    // The 120 matches the countdown length in seconds, and SessionTimeoutCountdown
                    // then rewrites this text each second.
                    builder.setMessage(application.currentActivity.getResources().getString(R.string.session_timeout_text, 120));
                    builder.setCancelable(false);
                    sessionTimeoutEnabled = false;
                   

                    builder.setPositiveButton(
                    		application.currentActivity.getResources().getString(R.string.ok_button),
                    		new SessionExpiredListener(application));

                    final AlertDialog dialog = builder.create();
                    dialog.show();

                    // The countdown keeps the dialog text current and logs out after 120 seconds
                    // unless the OK button has set the flag back to true first.
                    new SessionTimeoutCountdown(application, dialog).start();
                }
            }
            catch (final Exception e) {
                // Any exception while building the dialog is only printed, leaving no dialog and
                // no countdown.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * When the sessionExpired broadcast arrives for a logged-in user, cancels any running timer
     * and starts a new one with the full delay, so the earlier timer cannot also fire.
     */
    BroadcastReceiver sessionExpiredReceiver = new BroadcastReceiver() {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (currentActivity != null && AppSettings.getLoggedInUserId() > 0) {
    			if (sessionTimer != null) {
    				sessionTimer.cancel();
    			}
    			sessionTimer = new SessionTimer((AppSettings.getTimeoutValue() - 120 * 1000));
    			sessionTimer.start();
    		}
    	}
    };
}
