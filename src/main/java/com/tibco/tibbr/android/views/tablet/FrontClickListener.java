/*
 * Handles a tap on an attachment. It registers the asset view's download receiver, prepares a
 * cancelable progress dialog, copies the attachment's location, type and name into the shared
 * AssetDownloadView, and then routes by file name. Names containing ".mp3" start the audio player,
 * ".jpg", ".jpeg" or ".png" start the tablet image preview, and all others run AssetOpenTask. The
 * fields are set before the task executes because its onPreExecute reads url.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

public final class FrontClickListener implements View.OnClickListener {
    final AssetDownloadView assetView;
    final Attachment attachment;

    public FrontClickListener(AssetDownloadView assetView, Attachment attachment) {

        this.assetView = assetView;
        this.attachment = attachment;
    }

    @Override
    public final void onClick(final View view) {

        // A null attachment makes the tap do nothing, and fileName must be non-null because it is
        // lower-cased below.
        if (attachment != null) {
            assetView.context.registerReceiver(assetView.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            assetView.progressDialog = new ProgressDialog(assetView.context);
            assetView.progressDialog.setMessage(assetView.context.getResources().getString(R.string.loading_text));
            assetView.progressDialog.setProgressStyle(1);
            assetView.progressDialog.setProgress(0);
            assetView.progressDialog.setIndeterminate(true);
            // Cancelling the dialog removes the tracked download from DownloadManager by
            // downloadId.
            assetView.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    assetView.downloadManager.remove(assetView.downloadId);
                }
            });

            assetView.url = attachment.originalLocation;
            assetView.mimeType = attachment.contentType;
            assetView.fileName = attachment.fileName;
            // Appended on each tap, so assetModels collects every attachment tapped through this
            // asset view and is passed whole to the preview.
            assetView.assetModels.add(attachment);

            assetView.downloadManager = (DownloadManager) assetView.context.getSystemService(Context.DOWNLOAD_SERVICE);

            // Matching is by substring after lower-casing, not by suffix: "Song.MP3" and
            // "song.mp3.zip" both go to the audio player.
            if ((assetView.fileName.toLowerCase()).contains(".mp3") || (assetView.fileName.toLowerCase()).contains(".mp3")) {
                Intent audioIntent = new Intent(assetView.context, AudioPlayerActivity.class);
                audioIntent.putExtra("assetModel", attachment);

                assetView.context.startActivity(audioIntent);
            } else if ((assetView.fileName.toLowerCase()).contains(".jpg") || (assetView.fileName.toLowerCase()).contains(".jpeg") || (assetView.fileName.toLowerCase()).contains(".png")) {

                String[] data = new String[1];
                // Always appends "?disposition=inline", whereas onPreExecute uses "&" when url
                // already holds a query.
                String url = TibbrUtils.buildFullUrl(assetView.url + "?disposition=inline");

                data[0] = url;
                // The preview receives a one-element path array and position 0, so index 0 is this
                // image's URL.
                Intent prevScreenIntent = new Intent(assetView.context, UITabletImagePreview.class);
                prevScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                prevScreenIntent.putExtra("currentPosition", 0);
                prevScreenIntent.putExtra("path", data);
                prevScreenIntent.putExtra("assetModel", assetView.assetModels);
                prevScreenIntent.putExtra("fromBackActionMessageView", true);
                prevScreenIntent.putExtra("from", "SUBJECTASSETSPECIALIZEDVIEW");
                assetView.context.startActivity(prevScreenIntent);
            }  else {
                // AssetOpenTask gets the negation of isValidateSslCert(): with the setting on it
                // passes false, so downloadFile uses the default SSLSocketFactory; with it off it
                // passes true, so downloadFile uses TlsSocketFactory.
                if (AppSettings.isValidateSslCert()) {
                    assetView.new AssetOpenTask().execute(false);

                } else {
                    assetView.new AssetOpenTask().execute(true);

                }
            }
        }
    }
}
