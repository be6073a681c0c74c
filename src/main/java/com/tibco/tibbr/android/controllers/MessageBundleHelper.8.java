package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.io.File;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class MessageBundleHelper implements IRequestDelegate  {

    /**
     * A static map, shared by every instance for the life of the process.
     */
    public static HashMap cache = new HashMap<>();

    RelativeLayout container;
    TextView statusText;
    private final int columnCount;

    private File cacheFile;
    private String downloadTag;
    private BroadcastReceiver replyCountReceiver, downloadReceiver, messageUpdateReceiver, likeReceiver, refreshReceiver, downloadReceiver2;
    private String toastMessage;
    private String errorMessage;
    private final int rowCount;
    private String fileName;
    private String downloadUrl;
    private String bundleId;
    private Handler handler;
    final Context context;
    final MessageBundleHelper owner;
    private boolean isCancelled;
    private String filePath;
    // Handler message codes sent when a request fails with "No peer certificate"
    int starCertErrorWhat;
    int unstarCertErrorWhat;
    int answerPollCertErrorWhat;
    int unanswerPollCertErrorWhat;
    int attendingCertErrorWhat;
    int maybeAttendingCertErrorWhat;
    int notAttendingCertErrorWhat;
    int geocoderCertErrorWhat;
    int deleteCertErrorWhat;
    int likeCertErrorWhat;
    int unlikeCertErrorWhat;
    int hideMessageCertErrorWhat;
    int showMessageCertErrorWhat;
    int addPollCertErrorWhat;

    static void fetchBundlesWithPermission(MessageBundleHelper helper) {
        // The context must be an Activity whenever the permission is missing, or the cast throws.
        // Request code 133 marks a fetch, so the permission result can tell which action to
        // resume.
        if (PermissionHelper.hasPermission(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            helper.fetchBundles();
        } else {
            PermissionHelper.requestPermission((Activity) helper.context,
                    "android.permission.WRITE_EXTERNAL_STORAGE", 133,
                    R.string.activity_main_rational_write_media_permission);
        }
    }

    static void downloadBundleWithPermission(MessageBundleHelper helper) {
        if (PermissionHelper.hasPermission(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            helper.downloadBundle();
        } else {
            PermissionHelper.requestPermission((Activity) helper.context,
                    "android.permission.WRITE_EXTERNAL_STORAGE", 134,
                    R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Inner, not static, because updateDrawState reads the outer context for the mention color.
     */
    public class URLSpanNoUnderline extends URLSpan {

        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Links drawn in the mention color without an underline. All other link styling comes
            // from URLSpan.
            ds.setUnderlineText(false);
            ds.setColor( context.getResources().getColor(R.color.mentionColor));
        }
    }

    public final void fetchBundles() {
        // The flag passed to the task is the inverse of the validation setting: true when
        // certificate validation is off.
        if (AppSettings.isValidateSslCert())
            new BundleFetchTask((byte) 0).execute(false);
        else
            new BundleFetchTask((byte) 0).execute(true);
    }

    final class DownloadTask extends AsyncTask {

        private DownloadTask() {
        }

        /**
         * The byte parameter only selects this constructor and is never read.
         */
        DownloadTask(byte ignored) {
            this();
        }

        @Override
        protected final void onPreExecute() {
            Toast.makeText(context, context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();

        }

        @Override
        protected final Object doInBackground(Object... params) {
            Boolean val = (Boolean)params[0];
            MessageBundleHelper.runDownload(MessageBundleHelper.this, val);
            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Toasts use the outer isCancelled flag, so a cancelled helper shows nothing even
            // after the task completes.
            if (!MessageBundleHelper.this.isCancelled) {
                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    final class BundleFetchTask extends AsyncTask {

        private BundleFetchTask() {
        }

        BundleFetchTask(byte ignored) {
            this();
        }

        @Override
        protected final void onPreExecute() {
            filePath = TibbrUtils.buildFullUrl(owner.bundleId);
            // statusText is used without its own null check, so it must be set whenever container
            // is.
            if( container != null ) {
                statusText.setText(context.getResources().getString(R.string.please_wait_text));
                container.bringToFront();
                container.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected final Object doInBackground(Object... params) {
            if(owner.downloadUrl != null) {
                Boolean val = (Boolean)params[0];
                MessageBundleHelper.runBundleFetch(MessageBundleHelper.this, val);
            }
            // This returns errorMessage even when downloadUrl is null and no fetch ran, so a value
            // left from an earlier run still gets shown.
            return errorMessage;
        }

        @Override
        protected final void onPostExecute(Object result) {

            String errMsg = (String)result;
            // Cancellation suppresses only the toasts. The overlay is still hidden and filePath is
            // still reset.
            if(errMsg != null && !isCancelled) {
                Toast.makeText(owner.context,errMsg, Toast.LENGTH_SHORT).show();
            }
            if(downloadTag != null && downloadTag.trim().length() > 0 && !isCancelled) {
                Toast.makeText(owner.context, downloadTag, Toast.LENGTH_SHORT).show();
            }
            if(container != null) {
                container.setVisibility(View.GONE);
            }
            // filePath is cleared after every fetch, so each run rebuilds it from bundleId in
            // onPreExecute.
            filePath = "";
        }
    }

    public final void downloadBundle(){
        String downloadPath = Environment.getExternalStorageDirectory().getPath();
        try{
            // If building the File throws, cacheFile keeps its earlier value, and the existence
            // check below uses that value.
            cacheFile = new File(downloadPath + "/tibbr/",fileName);
        }catch (Exception e){}
        // An existing file triggers a confirmation before downloading again. Cancel does nothing,
        // so no task starts.
        if(cacheFile != null && cacheFile.exists()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
            alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if( AppSettings.isValidateSslCert())
                        new DownloadTask((byte) 0).execute(false);
                    else
                        new DownloadTask((byte) 0).execute(true);
                }
            });
            alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialogBuilder.show();
        }else{
            if( AppSettings.isValidateSslCert())
                new DownloadTask((byte) 0).execute(false);
            else
                new DownloadTask((byte) 0).execute(true);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * each of these four must be registered when this runs.
     */
    public final void unregisterReceivers() {
        context.unregisterReceiver(this.replyCountReceiver);
        context.unregisterReceiver(this.likeReceiver);
        context.unregisterReceiver(this.refreshReceiver);
        context.unregisterReceiver(this.downloadReceiver2);
    }

    @Override
    public final void onRequestFailed(Object e, final IURLRequest request) {
        if ((e != null) && (request != null)) {
            if (request.getRequestName() != null) {
                Exception error = new Exception((String) e);
                if (error.getMessage() != null) {
                    if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("star"))) {
                        handler.sendEmptyMessage(starCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("unstar"))) {
                        handler.sendEmptyMessage(unstarCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("answerPoll"))) {
                        handler.sendEmptyMessage(answerPollCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("unanswerPoll"))) {
                        handler.sendEmptyMessage(unanswerPollCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("attending"))) {
                        handler.sendEmptyMessage(attendingCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("may_be_attending"))) {
                        handler.sendEmptyMessage(maybeAttendingCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("not_attending"))) {
                        handler.sendEmptyMessage(notAttendingCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("googlereversegeocoder"))) {
                        handler.sendEmptyMessage(geocoderCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals(context.getResources().getString(R.string.delete_message_button)))) {
                        handler.sendEmptyMessage(deleteCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals(context.getResources().getString(R.string.like_message_text)))) {
                        handler.sendEmptyMessage(likeCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals(context.getResources().getString(R.string.unlike_message_text)))) {
                        handler.sendEmptyMessage(unlikeCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals(AppConstants.hideMessageAction))) {
                        handler.sendEmptyMessage(hideMessageCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals(AppConstants.showMessageAction))) {
                        handler.sendEmptyMessage(showMessageCertErrorWhat);
                    } else if ((error.getMessage().contains("No peer certificate")) && (request.getRequestName().equals("addPoll"))) {
                        handler.sendEmptyMessage(addPollCertErrorWhat);
                    }
                }

            }
        }

        Message msg = new Message();
        msg.what = 8;
        handler.sendMessage(msg);
    }

    @Override
    public final void onRequestFinished(final IURLRequest request) {
        Message msg = new Message();

        String apiName = request.getRequestName();
        if (apiName.equals("star")) {
            msg.what = 0;
            handler.sendMessage(msg);
        } else if (apiName.equals("unstar")) {
            msg.what = 1;
            handler.sendMessage(msg);
        } else if (apiName.equals("answerPoll")) {
            msg.what = 2;
            handler.sendMessage(msg);
        } else if (apiName.equals("unanswerPoll")) {
            msg.what = 3;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("attending")) {
            msg.what = 5;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("may_be_attending")) {
            msg.what = 6;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("not_attending")) {
            msg.what = 7;
            handler.sendMessage(msg);
        } else if (apiName.equalsIgnoreCase("googlereversegeocoder")) {
            msg.what = 9;
            handler.sendMessage(msg);
        } else if (request.getRequestName().equals(context.getResources().getString(R.string.delete_message_button))) {
            msg.what = 10;
            handler.sendMessage(msg);
        } else if (request.getRequestName().equals(context.getResources().getString(R.string.like_message_text))) {
            msg.what = 11;
            handler.sendMessage(msg);
        } else if (request.getRequestName().equals(context.getResources().getString(R.string.unlike_message_text))) {
            msg.what = 12;
            handler.sendMessage(msg);
        }
        else if (request.getRequestName().equals(AppConstants.hideMessageAction)) {
            msg.what = 36;
            handler.sendMessage(msg);
        }

        else if (request.getRequestName().equals(AppConstants.showMessageAction)) {

            msg.what = 37;
            handler.sendMessage(msg);
        }
        else if (apiName.equals("addPoll")) {
            msg.what = 4;
            handler.sendMessage(msg);
        } else {
            msg.what = 13;
            handler.sendMessage(msg);
        }

    }

    public final void registerReceivers() {

        IntentFilter likeFilter = new IntentFilter();
        // likeReceiver and messageUpdateReceiver listen for the same action, so one broadcast
        // reaches both.
        likeFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(this.likeReceiver,likeFilter);

        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction( "com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
        context.registerReceiver(this.refreshReceiver,refreshFilter);

        IntentFilter messageUpdateFilter = new IntentFilter();
        messageUpdateFilter.addAction( "com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        context.registerReceiver(this.messageUpdateReceiver,messageUpdateFilter);

        IntentFilter switchNetworkFilter1 = new IntentFilter();
        switchNetworkFilter1.addAction( "NOTIFYEDITDATASETCHANGE");
        context.registerReceiver(this.downloadReceiver,switchNetworkFilter1);
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so a checked exception passes through without a
        // throws clause. The RuntimeException return type lets a caller write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

}
