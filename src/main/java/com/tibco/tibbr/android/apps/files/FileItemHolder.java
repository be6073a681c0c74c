/*
 * Binds one file row of a list and turns its gestures into actions. bind fills the row's views,
 * loads the thumbnail with an auth header, and installs touch and click listeners that all lead
 * back into this holder. A left fling on the content layout slides it 300 pixels left and shows
 * the two action buttons; a right fling or any open slides it back and hides them. openItem marks
 * the file's message read and puts it alone in UIFileActivityNew.messageCache. It then opens the
 * file by its type: a web view for links, FileDetailActivity for native files, or a view intent
 * for other files.
 */
package com.tibco.tibbr.android.apps.files;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.tibco.tibbr.android.apps.event.EventReplyViewHolder;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * The Class FileItemHolder holds fileitems in a list
 * 
 */
public class FileItemHolder {
	
	/**
	 * The Class FileItemGestureListener.
	 */
	final class FileItemGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onDown(android
		 * .view.MotionEvent)
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true claims the down event, so the detector keeps receiving the rest of
			// the gesture and can report a fling or a tap up.
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.view.GestureDetector.SimpleOnGestureListener#onFling(android
		 * .view.MotionEvent, android.view.MotionEvent, float, float)
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			try {
				// A left swipe needs the finger to end more than 50 pixels left of where it
				// started and to move faster than 100 pixels per second in either direction; e.g.
				// 400 to 320 at -900 px/s qualifies, while 400 to 370 does not.
				if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 100) {

					// Slides the content 300 pixels left; fill-after keeps it there once the 200
					// ms animation ends, leaving room for the buttons.
					TranslateAnimation animationIn = new TranslateAnimation(0,
							-300, 0, 0);
					animationIn.setDuration(200);
					animationIn.setFillAfter(true);
					contentLayout.startAnimation(animationIn);

					// Both buttons take the height of the row view that bind stored as
					// actionLeft's tag, so they match the row they sit in.
					actionLeft.setHeight(((View) actionLeft.getTag())
							.getHeight());
					actionRight.setHeight(((View) actionLeft.getTag())
							.getHeight());

					actionLeft.setVisibility(View.VISIBLE);
					actionRight.setVisibility(View.VISIBLE);
				}
				// The mirror test for a right swipe; it plays the reverse slide from -300 back to
				// 0 and hides the buttons.
				if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 100) {
					TranslateAnimation animationIn = new TranslateAnimation(-300,
							0, 0, 0);
					animationIn.setDuration(200);
					animationIn.setFillAfter(true);
					contentLayout.startAnimation(animationIn);

					actionLeft.setVisibility(View.INVISIBLE);
					actionRight.setVisibility(View.INVISIBLE);
				}

			} catch (Exception err) {
				// Extra Safe
			}

			return false;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * android.view.GestureDetector.SimpleOnGestureListener#onSingleTapUp(android
		 * .view.MotionEvent)
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap anywhere on the content opens the file, the same as either action button.
			openItem();
			return false;
		}

	}

	/**
	 * Handle open files and images
	 */
	public void openItem() {

		final FileResource itemToBeOpened = fileItem;
		final DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		// The row is always slid back and its buttons hidden first, even when the file turns out
		// to be deleted or has no message.
		TranslateAnimation animationIn = new TranslateAnimation(-300, 0, 0, 0);
		animationIn.setDuration(200);
		animationIn.setFillAfter(true);
		contentLayout.startAnimation(animationIn);

		actionLeft.setVisibility(View.INVISIBLE);
		actionRight.setVisibility(View.INVISIBLE);
		// Deleted files, and files with no message, get no further handling.
		if (!itemToBeOpened.deleted) {
			Message2 message = itemToBeOpened.message;
			if (message != null) {
				// Opening counts as reading the message: its read state and flags are reset before
				// it is cached.
				message.readState = "read";
				message.flags = 0;
				// The file is added to the message only if it is not listed there yet.
				if (!message.fileResources.contains(itemToBeOpened)) {
					message.fileResources
							.add(itemToBeOpened);
				}

				// Clearing first leaves the cache holding only this message, keyed by its id.
				UIFileActivityNew.messageCache.clear();
				UIFileActivityNew.messageCache.put(message.id,
						message);
				if (itemToBeOpened != null) {

					ProgressDialog mProgressDialog = new ProgressDialog(context);
					mProgressDialog.setMessage(context.getResources().getString(R.string.loading_text));
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			        mProgressDialog.setProgress(0);
			        mProgressDialog.setIndeterminate(true);

			        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
							downloadManager.remove();
						}
					});
			        
					String fileName = itemToBeOpened.fileName;
					ArrayList<FileResource> fileArray = new ArrayList<FileResource>();
					fileArray.add(itemToBeOpened);
					// Links open in the in-app web view with an inline disposition parameter
					// appended, and a link with no url does nothing; types that are neither link
					// nor file are not opened at all.
					if (itemToBeOpened.type != null
							&& itemToBeOpened.type.contains("og:link")) {
						if (itemToBeOpened.url != null) {
							TibbrUtils
									.openWebView(
											itemToBeOpened.url + "&disposition=" + "inline",
											context);
						}
					} else if (itemToBeOpened.type != null
							&& itemToBeOpened.type.contains("og:file")) {

						// Files go either to FileDetailActivity, when guid equals
						// tibbr_native_files ignoring case, or to whatever app handles a view
						// intent on their URL.
						Intent outboundMessageIntent = null;
						if (itemToBeOpened.guid != null
								&& itemToBeOpened.guid
										.equalsIgnoreCase("tibbr_native_files")) {
							// The detail screen gets the message id, absolute preview and download
							// URLs, and the file name as extras.
							outboundMessageIntent = new Intent(context,
									FileDetailActivity.class);
							outboundMessageIntent.putExtra("messageId", message.id);
							outboundMessageIntent.putExtra(
									"filePreviewUrl",
									TibbrUtils.buildFullUrl(
											itemToBeOpened.filePreviewUrl));
							outboundMessageIntent.putExtra(
									"fileDownloadUrl",
									TibbrUtils.buildFullUrl(
											itemToBeOpened.fileDownloadUrl));
							outboundMessageIntent.putExtra(
									"fileName", fileName);
						}

						else {
							outboundMessageIntent = new Intent(
									Intent.ACTION_VIEW);

							// The first non-empty URL is used: url (checked after
							// trimming), then fileDownloadUrl, then filePreviewUrl. The last two are
							// length-checked only.
							if (itemToBeOpened.url != null
									&& itemToBeOpened.url.trim().length() > 0
									) {
								outboundMessageIntent.setData(Uri
										.parse(TibbrUtils.buildFullUrl(
												itemToBeOpened.url.toString())));
							} else if (itemToBeOpened.fileDownloadUrl != null
									&& itemToBeOpened.fileDownloadUrl.length() > 0) {
								// fileArray holds only itemToBeOpened, so this reads the same
								// fileDownloadUrl that was just checked.
								outboundMessageIntent.setData(Uri
										.parse(TibbrUtils.buildFullUrl(
												fileArray.get(0).fileDownloadUrl.toString())));
							} else if (itemToBeOpened.filePreviewUrl != null
									&& itemToBeOpened.filePreviewUrl.length() > 0) {
								outboundMessageIntent.setData(Uri
										.parse(TibbrUtils.buildFullUrl(
												itemToBeOpened.filePreviewUrl.toString())));
							}
						}
						// The intent is started only if it names an activity or received a URL; a
						// generic file with none of the three URLs is silently not opened.
						if (outboundMessageIntent.getComponent() != null
								|| outboundMessageIntent.getData() != null) {
							context
									.startActivity(outboundMessageIntent);
						}
					}
				}

			}
		}
	}

	/**
	 * Fills this row for one file and wires its touch and button handlers. A separator row has
	 * only titleView, which shows the separator's text.
	 */
	public void bind(FileResource fileResource, Context context, String accessToken, AQuery imageLoader,
			TibbrUtils utils, int userId) {
		// The context and the file are kept for openItem, which runs later from the gesture and
		// click listeners.
		this.fileItem = fileResource;
		this.context = context;
		this.container = imageLoader;
		this.utils = utils;
		// Returning here leaves the other views and listeners untouched, so separator rows get no
		// swipe or tap handling.
		if (titleView != null) {
			titleView.setText(fileResource.formattedMessage);
			return;
		}
		subtitleView.setText(fileResource.fileName);
		// The third text view shows the uploader's full name, or stays blank when the file has no
		// user.
		sizeView.setText(fileResource.user != null ? fileResource.user.fullName : "");
		EventReplyViewHolder.setFileTypeIcon(iconView, fileResource.fileName, fileResource.fileContentType);
		// The thumbnail is fetched only when a URL is present, with the access token sent as the
		// auth_token header and the path made absolute.
		if (fileResource.fileThumbnailUrl != null && fileResource.fileThumbnailUrl.length() > 0) {
			BitmapAjaxCallback request = new BitmapAjaxCallback();
			request.header("auth_token", accessToken);
			request.url(TibbrUtils.buildFullUrl(fileResource.fileThumbnailUrl));
			imageLoader.id(thumbnailView).image(request);
		}
		// The tag hands the row view to onFling, which reads its height for the action buttons.
		actionLeft.setTag(rootView);
		actionLeft.setOnClickListener(new FileItemHolderLeftActionClickListener(this));
		actionRight.setOnClickListener(new FileItemHolderRightActionClickListener(this));
		// The touch listener reads this field on every event, so bind must run before the row is
		// touched.
		gestureDetector = new GestureDetector(context, new FileItemGestureListener());
		contentLayout.setOnTouchListener(new FileItemHolderGestureTouchListener(this));
	}

	TibbrUtils utils;

	/**
	 * The gesture detector.
	 */
	GestureDetector gestureDetector;

	/**
	 * The file item.
	 */
	FileResource fileItem;

	/**
	 * The context.
	 */
	Context context;

	/**
	 * The root view.
	 */
	public View rootView;

	/**
	 * The image loader.
	 */
	public AQuery container;

	/**
	 * The icon view.
	 */
	public ImageView iconView;

	/**
	 * The thumbnail view.
	 */
	public ImageView thumbnailView;

	/**
	 * The title view.
	 */
	public TextView titleView;
	
	/**
	 * The subtitle view.
	 */
	public TextView subtitleView;
	
	/**
	 * The size view.
	 */
	public TextView sizeView;
	
	/**
	 * The date view.
	 */
	public TextView dateView;

	/**
	 * The content layout.
	 */
	public RelativeLayout contentLayout;
	
	/**
	 * The action left.
	 */
	public Button actionLeft;
	
	/**
	 * The action right.
	 */
	public Button actionRight;

}
