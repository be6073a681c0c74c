/*
 * Runs on each alarm broadcast and, only when the user is authenticated, starts a BadgeUpdateTask
 * against the URL carried in the intent extras, giving it the client key and auth token from those
 * same extras. The receiver sets itself as the task's delegate, but both callbacks are empty, so
 * results and failures are not acted on here.
 */
package com.tibco.tibbr.android.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * The receiver passed to the AlarmManager which runs on each alarm to 
 * fetch fresh badge counts.  Only executes if the user is 
 * authenticated.<br><br>
 * 
 * Leverages the BadgeUpdateTask.
 *
 */
public class UpdateWidgetBadgeAlarmReceiver extends BroadcastReceiver implements IRequestDelegate {

    private Context                 context;
    private Intent                  intent;
    private Bundle                  extras;
    private TibbrUtils              helper;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;
        helper = new TibbrUtils(context);
        
        if (AppSettings.isAuthenticated()) {

            if ((this.intent != null) && (this.intent.getExtras() != null)){              
                extras = this.intent.getExtras();
            }


            // The task is built whenever the user is authenticated, but it is executed only when
            // the intent carried extras.
            BadgeUpdateTask badgeUpdateTask = 
                    new BadgeUpdateTask(this.context);

            badgeUpdateTask.forceRefresh = true;
            badgeUpdateTask.delegate = this;

            if (extras != null) {            

                // These credentials are the ones put into the alarm intent when the alarm was last
                // scheduled, not the current settings values.
                badgeUpdateTask.clientKey = extras.getString("clientKey");
                badgeUpdateTask.authToken = extras.getString("authToken");

                //fire the task
                badgeUpdateTask.execute(extras.getString("url"), "");

            }
      
        }      
    }

    @Override
    public void onRequestFailed(Object failed, IURLRequest request) {      

    }


    @Override
    public void onRequestFinished(IURLRequest request) {

    }
}
