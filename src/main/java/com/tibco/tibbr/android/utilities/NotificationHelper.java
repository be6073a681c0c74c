package com.tibco.tibbr.android.utilities;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.tibco.tibbr.android.R;

/**
 * It is a helper class to create reusable <strong>Android</strong> notifications.
 * 
 * 
 */
public final class NotificationHelper {

    /**
     * Returns pre-configured instance of notification
     * @param context Context, (activity/application)
     * @param title CharSequence, contains the title to show in notification area
     * @param ticker CharSequence, short message to show on top of notification
     * @param text CharSequence, text to show in the notification
     * @param contentIntent PendingIntent, an intent to be delivered on notification click
     * @return Notification, the configured notification instance
     * 
     */
    public static Notification buildNotification(Context context, CharSequence title, CharSequence ticker, CharSequence text, PendingIntent contentIntent) {

        
        Notification notification = null;

        // The timestamp is taken at build time, not when the notification is posted.
        long when = System.currentTimeMillis();

        // This differs from buildNotificationAltIcon only in the small icon.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentIntent(contentIntent);
        builder.setWhen(when);
        
        notification = builder.build();
        
        return notification;
    }

    /**
     * Returns pre-configured instance of notification with the file download notification strings
     * @param context Context, (activity/application)
     * @param title String, contains the title to show in notification area
     * @param contentIntent PendingIntent, an intent to be delivered on notification click
     * @return Notification, the configured notification instance
     * 
     */
    public static Notification buildDownloadNotification(Context context, String title, PendingIntent contentIntent) {

                
        // Only the title comes from the caller. The ticker and the body text are fixed string
        // resources.
        return buildNotification(context, title, context.getResources().getString(R.string.download_complete_text), context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text), contentIntent);
    }

    /**
     * Returns the t logo icon notification
     * 
     */
    public static Notification buildNotificationAltIcon(Context context, CharSequence title, CharSequence ticker, CharSequence text, PendingIntent contentIntent) {

        // Same builder steps as buildNotification, but with R.drawable.ic_t as the small icon.
        Notification notification = null;        
        long when = System.currentTimeMillis();

        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(ticker);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_t);
        builder.setContentIntent(contentIntent);
        builder.setWhen(when);
        
        notification = builder.build();
        
        return notification;
    }

}
