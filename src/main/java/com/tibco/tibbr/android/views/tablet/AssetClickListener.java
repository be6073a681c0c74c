/*
 * Handles a tap on a message resource by filling the owner's shared state (download receiver,
 * progress dialog, URL, MIME type, file name, resource list) and then picking how to open the
 * resource from its type. Link resources open their description in a web view. File resources
 * tagged "tibbr_native_files" go to the audio player for ".mp3" names, to the image preview for
 * jpg, jpeg or png names, and to an OpenAssetTask otherwise. Other file resources get an
 * ACTION_VIEW intent on their first non-empty URL. The owner's receiver and task later read the
 * values written here.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Click listener for message resource
 * Download file if needed
 * Open file using attached app or image viewer <br/>
 * Support tibbr links and file storage links </br>
 * 
 *
 */
public final class AssetClickListener implements View.OnClickListener {

	/**
	 * The view holder whose package fields this listener writes before its receiver or
	 * OpenAssetTask reads them.
	 */
	final SubjectAssetView owner;
	final FileResource asset;
	
	public AssetClickListener(SubjectAssetView owner, FileResource asset) {
		this.owner = owner;
		this.asset = asset;
	}
	
	@Override
	public final void onClick(View value) {
		// A null asset makes the click do nothing, not even register the receiver.
		if (asset != null) {
			
			// Registered on every click; the receiver itself narrows each DOWNLOAD_COMPLETE
			// broadcast to the owner's downloadId.
			owner.context.registerReceiver(owner.downloadReceiver, new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE));

			// Configured here but not shown by this listener; the owner's receiver dismisses it
			// when a download completes.
			owner.progressDialog = new ProgressDialog(owner.context);
			owner.progressDialog.setMessage(owner.context.getResources().getString(R.string.loading_text));
			owner.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			owner.progressDialog.setProgress(0);
			owner.progressDialog.setIndeterminate(true);
			
			
			//on cancel
			owner.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					// Cancelling removes whatever download currently has the owner's downloadId.
					owner.downloadManager.remove(owner.downloadId);
					
				}
			});

			// OpenAssetTask reads the URL and MIME type, and both the task and the receiver read
			// the file name.
			owner.downloadUrl = asset.url;
			owner.mimeType = asset.fileContentType;
			owner.fileName = asset.fileName;
			// Appended on every click, so repeated taps add the same resource again; the whole
			// list goes to the image preview.
			owner.resources.add(asset);

			owner.downloadManager = (DownloadManager) owner.context.getSystemService(Context.DOWNLOAD_SERVICE);
			
			// Matching is by lowercase substring, so "OG:LINK" and "og:link" both select this
			// branch.
			if (asset.type != null
					&& asset.type.toLowerCase().contains("og:link")) {
				if (asset.description != null) {
					// The description is used as the target URL, with "&disposition=inline"
					// appended as is.
					TibbrUtils.openWebView(asset.description + "&disposition=inline",
							owner.context);
				}
				

			} else if (asset.type != null
					&& asset.type.toLowerCase().contains("og:file")) {
				Intent i = null;

				// Only resources whose guid equals "tibbr_native_files" (ignoring case) take the
				// in-app paths; all others go to an external viewer.
				if (asset.guid != null && asset.guid.equalsIgnoreCase("tibbr_native_files")) {
					// fileName must be non-null here, since toLowerCase on null throws.
					if( owner.fileName.toLowerCase().contains(".mp3") || owner.fileName.toLowerCase().contains(".mp3")){
						// This intent is started by the shared startActivity at the end of the
						// og:file branch.
						i = new Intent(owner.context, AudioPlayerActivity.class);
						i.putExtra("resourceModel", asset);

					} else if((owner.fileName.toLowerCase().contains(".jpg")) ||
							(owner.fileName.toLowerCase().contains(".jpeg") || owner.fileName.toLowerCase().contains(".png"))) {

						// Example: downloadUrl "/files/7" becomes "/files/7?disposition=inline",
						// made absolute by buildFullUrl, as the only path; currentPosition 0
						// points at it.
						String fileNewPath = owner.downloadUrl + "?disposition=inline";
						String Array[] = {
								TibbrUtils.buildFullUrl(fileNewPath)
						};

						Intent intent = new Intent(owner.context, UITabletImagePreview.class);
						//put intent extras here
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("currentPosition", 0);
						intent.putExtra("path", Array);
						intent.putExtra("resourceModel", owner.resources);
						intent.putExtra("fromBackActionMessageView", true);
						intent.putExtra("from", "SUBJECTASSETSPECIALIZEDVIEW");
						// Returning keeps the shared startActivity below from running with the
						// still-null intent i.
						owner.context.startActivity(intent);
						return;

					} else {
						// The mapping is inverted: with SSL validation on, the task gets false
						// (the library SSL factory with browser-compatible hostname checks); with
						// it off, it gets true (TlsSocketFactory). The value reaches downloadFile
						// as useTlsSocketFactory.
						boolean validateSsl = AppSettings.isValidateSslCert();
						if(validateSsl) {
							owner.new OpenAssetTask().execute(false);

						} else {
							owner.new OpenAssetTask().execute(true);
						}
						// The task opens the file itself, so the shared startActivity must be
						// skipped.
						return;
					}

				} else {
					i = new Intent(Intent.ACTION_VIEW);
					
					// Takes the first non-empty of url, downloadActionUrl and previewActionUrl;
					// only url is trimmed, so for url "  " and downloadActionUrl "/d/1" the intent
					// gets "/d/1". If all three are empty the intent has no data.
					if (asset.url != null && asset.url.trim().length() > 0) {
						i.setData(Uri.parse(TibbrUtils.buildFullUrl(asset.url.toString())));
					} else if (asset.downloadActionUrl != null
							&& asset.downloadActionUrl.length() > 0) {
						i.setData(Uri.parse(TibbrUtils
								.buildFullUrl(asset.downloadActionUrl
								.toString())));
					} else if (asset.previewActionUrl != null
							&& asset.previewActionUrl.length() > 0) {
						i.setData(Uri.parse(TibbrUtils
								.buildFullUrl(asset.previewActionUrl.toString())));
					}
					
				}

				// Reached for the audio intent and for the external viewer intent.
				owner.context.startActivity(i);
			}
			
		}

	}

}
