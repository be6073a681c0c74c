package com.tibco.tibbr.android.apps.event;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.imageloader.ImageLoader;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Lint checks the calls in this class against API level 11.
 */
@TargetApi(11)
public final class EventMessageBundleHelper implements IRequestDelegate {

	public final class Label {
		public String value;

		public Label(final String labelValue) {
			this.value = labelValue;
		}
	}

	private TextView countView;
	private LinearLayout attachmentLayout;
	public ImageView avatarView;
	public ImageView attachmentIcon;
	RelativeLayout loadingOverlay;
	TextView loadingText;
	boolean busy = false;
	Message2 eventProvider = null;
	final Context context;
	final EventMessageBundleHelper parentHelper;
	private Handler handler;
	ImageLoader imageLoader;
	private String downloadTitle;
	String bundleName;
	String mimeType;
	private String downloadMessage;

	final int contentViewId;
	final int errorViewId;

	private boolean certificateError;
	private RequestTask3 deleteRequest;
	public TibbrUtils dateFormatter;
	private EventData eventData;
	private ArrayList<User> likers;
	private String cacheKey;
	private String likeTag;
	private int bottomPadding;
	private int maybeAttendingFailCode;
	private int maxWidth;
	private int attendingFailCode;
	private int geocoderFailCode;
	private int deleteFailCode;
	private int columnCount;
	private int retryAction;
	private int answerPollFailCode;
	private int acceptAction;
	private int closeAction;
	private int scrollPosition;
	private int clearAction;
	private int whatReportReply;
	String contentText;
	String fileName;
	String fileUrl;

	/**
	 * Takes the logged-in user out of the primary, secondary and other attendee lists. It then
	 * lowers the one count that matches the current rsvpStatus, never below zero.
	 */
	public final void removeSelfFromAttendance() {
		// Go through list of primary, secondary and other to find matching
		// users and remove them
		// from the total people attending
		for (int i = 0; i < eventProvider.calendar.primaryAttendees.size(); i++) {
			if (eventProvider.calendar.primaryAttendees.get(i).id == AppSettings
					.getLoggedInUserId()) {
				eventProvider.calendar.primaryAttendees.remove(i);
			}
		}

		for (int i = 0; i < eventProvider.calendar.secondaryAttendees.size(); i++) {
			if (eventProvider.calendar.secondaryAttendees.get(i).id == AppSettings
					.getLoggedInUserId()) {
				eventProvider.calendar.secondaryAttendees.remove(i);
			}
		}

		for (int i = 0; i < eventProvider.calendar.otherAttendees.size(); i++) {
			if (eventProvider.calendar.otherAttendees.get(i).id == AppSettings
					.getLoggedInUserId()) {
				eventProvider.calendar.otherAttendees.remove(i);
			}
		}

		// With a null rsvpStatus the lists are still trimmed, but no count changes.
		if (eventProvider.calendar.rsvpStatus != null) {
			if (eventProvider.calendar.rsvpStatus.equalsIgnoreCase("attending")
					&& eventProvider.calendar.attendingCount > 0) {
				eventProvider.calendar.attendingCount = eventProvider.calendar.attendingCount - 1;
			}

			if (eventProvider.calendar.rsvpStatus.equalsIgnoreCase("may_be_attending")
					&& eventProvider.calendar.maybeAttendingCount > 0) {
				eventProvider.calendar.maybeAttendingCount = eventProvider.calendar.maybeAttendingCount - 1;
			}

			if (eventProvider.calendar.rsvpStatus.equalsIgnoreCase("not_attending")
					&& eventProvider.calendar.notAttendingCount > 0) {
				eventProvider.calendar.notAttendingCount = eventProvider.calendar.notAttendingCount - 1;
			}

		}
	}

	@Override
	public final void onRequestFailed(final Object obj, final IURLRequest request) {
		// A missing peer certificate sends a request-specific message before the generic failure
		if (obj != null && request != null && request.getTag() != null) {
			// The failure payload must be a String; any other type throws here before any message
			// is sent.
			final Exception e = new Exception((String) obj);

			// The certificate check is a case-sensitive substring match anywhere in the failure
			// text.
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("star")) {
				this.handler.sendEmptyMessage(this.acceptAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("unstar")) {
				this.handler.sendEmptyMessage(this.retryAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("answerPoll")) {
				this.handler.sendEmptyMessage(this.answerPollFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("unanswerPoll")) {
				this.handler.sendEmptyMessage(this.bottomPadding);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("attending")) {
				this.handler.sendEmptyMessage(this.attendingFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("may_be_attending")) {
				this.handler.sendEmptyMessage(this.maybeAttendingFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("not_attending")) {
				this.handler.sendEmptyMessage(this.maxWidth);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("googlereversegeocoder")) {
				this.handler.sendEmptyMessage(this.geocoderFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag()
							.equals(context.getResources().getString(com.tibco.tibbr.android.R.string.delete_message_button))) {
				this.handler.sendEmptyMessage(this.deleteFailCode);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag()
							.equals(context.getResources().getString(com.tibco.tibbr.android.R.string.like_message_text))) {
				this.handler.sendEmptyMessage(this.closeAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag()
							.equals(context.getResources().getString(com.tibco.tibbr.android.R.string.unlike_message_text))) {
				this.handler.sendEmptyMessage(this.columnCount);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals(AppConstants.ACTION_TAG_PRIMARY)) {
				this.handler.sendEmptyMessage(this.clearAction);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals(AppConstants.ACTION_TAG_SECONDARY)) {
				this.handler.sendEmptyMessage(this.scrollPosition);
			} else if (e.getMessage() != null && e.getMessage().contains("No peer certificate")
					&& request.getTag().equals("addPoll")) {
				this.handler.sendEmptyMessage(this.whatReportReply);
			}
		}

		// This generic failure message always follows, so a certificate failure with a known tag
		// reaches the handler twice, the tag-specific code first. It is also sent alone when obj,
		// request or the tag is null.
		final Message msg = new Message();
		msg.what = 8;
		this.handler.sendMessage(msg);
	}

	@Override
	public final void onRequestFinished(final IURLRequest request) {

		final Message msg = new Message();

		final Resources resources = context.getResources();
		// Find types of request and action accordingly
		final String requestType = request.getTag();

		if (requestType.equals("eventAttending")) {
			msg.what = 14;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("eventNotAttending")) {
			msg.what = 15;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("eventMaybeAttending")) {
			msg.what = 16;
			this.handler.sendMessage(msg);
		}

		// Send the message to the calling handler with the status code
		else if (requestType.equals("star")) {
			msg.what = 0;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("unstar")) {
			msg.what = 1;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("answerPoll")) {
			msg.what = 2;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("unanswerPoll")) {
			msg.what = 3;
			this.handler.sendMessage(msg);
		}

		else if (requestType.equalsIgnoreCase("attending")) {
			msg.what = 5;
			this.handler.sendMessage(msg);
		} else if (requestType.equalsIgnoreCase("may_be_attending")) {
			msg.what = 6;
			this.handler.sendMessage(msg);
		} else if (requestType.equalsIgnoreCase("not_attending")) {
			msg.what = 7;
			this.handler.sendMessage(msg);
		} else if (requestType.equalsIgnoreCase("googlereversegeocoder")) {
			msg.what = 9;
			this.handler.sendMessage(msg);
		} else if (request.getTag().equals(
				resources.getString(com.tibco.tibbr.android.R.string.delete_message_button))) {
			msg.what = 10;
			this.handler.sendMessage(msg);
		} else if (request.getTag().equals(
				resources.getString(com.tibco.tibbr.android.R.string.like_message_text))) {
			msg.what = 11;
			this.handler.sendMessage(msg);
		} else if (request.getTag().equals(
				resources.getString(com.tibco.tibbr.android.R.string.unlike_message_text))) {
			msg.what = 12;
			this.handler.sendMessage(msg);
		} else if (request.getTag().equals(AppConstants.ACTION_TAG_PRIMARY)) {
			msg.what = 36;
			this.handler.sendMessage(msg);
		} else if (request.getTag().equals(AppConstants.ACTION_TAG_SECONDARY)) {
			msg.what = 37;
			this.handler.sendMessage(msg);
		} else if (requestType.equals("addPoll")) {
			msg.what = 4;
			this.handler.sendMessage(msg);
		}

		else {
			msg.what = 13;
			this.handler.sendMessage(msg);
		}
	}

	/**
	 * Shows the overlay, then sends a PUT. When the actions hold both "unstar" and "star", unstar
	 * is sent. When they hold neither, no request is made.
	 */
	protected final void toggleStar(final boolean asynchronous) {
		if (loadingOverlay != null) {
			loadingText.setText(context.getResources().getString(
					com.tibco.tibbr.android.R.string.please_wait_text));
			loadingOverlay.bringToFront();
			loadingOverlay.setVisibility(View.VISIBLE);
		}

		final RequestTask3 starRequest = new RequestTask3(
				context);
		// The caller's flag is passed on as the request's cache setting.
		starRequest.useCache = asynchronous;
		starRequest.delegate = this;

		if (eventProvider.actions.contains("unstar")) {
			starRequest.sendRequest(TibbrUtils.buildFullUrl(ApiUrls.buildUnstarMessageUrl(eventProvider.id)),
					"PUT", "unstar");
		} else if (eventProvider.actions.contains("star")) {
			starRequest.sendRequest(TibbrUtils.buildFullUrl(ApiUrls.buildStarMessageUrl(eventProvider.id)),
					"PUT", "star");
		}
	}

	/**
	 * Sends DELETE to unlike when the actions contain likeTag, otherwise PUT to like. The request
	 * tag is the matching localized string, so onRequestFinished answers with 12 or 11.
	 */
	protected final void toggleLike(final boolean asynchronous) {
		if (loadingOverlay != null) {
			loadingText.setText(context.getResources().getString(
					com.tibco.tibbr.android.R.string.please_wait_text));
			loadingOverlay.bringToFront();
			loadingOverlay.setVisibility(View.VISIBLE);
		}

		if (eventProvider.actions.contains(likeTag)) {
			// deleteRequest is replaced on every call, so it only ever refers to the latest like
			// or unlike request.
			deleteRequest = new RequestTask3(
					context);
			deleteRequest.useCache = asynchronous;

			// The unlike path disables attachmentIcon, while the like path disables avatarView.
			attachmentIcon.setEnabled(false);
			deleteRequest.delegate = this;
			deleteRequest.sendRequest(TibbrUtils.buildFullUrl(ApiUrls
					.buildUnlikeMessageUrl(eventProvider.id)), "DELETE",
					context.getResources().getString(
							com.tibco.tibbr.android.R.string.unlike_message_text));
		} else {

			deleteRequest = new RequestTask3(
					context);
			deleteRequest.useCache = asynchronous;
			avatarView.setEnabled(false);
			deleteRequest.delegate = this;
			deleteRequest.sendRequest(TibbrUtils.buildFullUrl(ApiUrls
					.buildLikeMessageUrl(eventProvider.id)), "PUT",
					context.getResources().getString(
							com.tibco.tibbr.android.R.string.like_message_text));
		}
	}

	/**
	 * Details are reloaded before the attendance lists.
	 */
	public final void refresh() {
		reloadDetails();
		loadAttendanceLists();
	}

	/**
	 * Clears the layout first, so repeated calls do not stack avatars. The count text has a
	 * trailing space, so 3 likers show as "3 ".
	 */
	public final void refreshLikers() {

		attachmentLayout.removeAllViews();
		likers = eventData.entries;
		final int i = this.likers.size();
		countView.setText(i + " ");

		for (int k = 0; k < i; k++) {

			final CircularImageView likerAvatar = (CircularImageView) LayoutInflater.from(
					context)
					.inflate(com.tibco.tibbr.android.R.layout.circular_image_container, null);

			// Each avatar is a 60 dp square, converted to pixels for the current screen.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					dateFormatter.dpToPx(60),
					dateFormatter.dpToPx(60));
			likerAvatar.setAdjustViewBounds(true);
			likerAvatar.setPadding(0, 0, 0, 0);

			final String url = TibbrUtils.extractUrlField(
					likers.get(k).profileImageUrl, 3);

			// A liker with no usable url still gets an avatar slot, with no image loaded.
			if (url != null) {
				((ImageLoader) imageLoader.forView(likerAvatar)).loadImage(url, false);
			}

			attachmentLayout.addView(likerAvatar, lp);
		}
	}

	/**
	 * Keeps the normal link click but draws the link without underline, in the mention colour.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(final String url) {
			super(url);
		}

		@Override
		public void onClick(final View widget) {
			super.onClick(widget);
		}

		@Override
		public void updateDrawState(final TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(context.getResources().getColor(
					com.tibco.tibbr.android.R.color.mentionColor));
		}
	}

	/**
	 * params[0] must be a Boolean. The file is saved under the external storage root.
	 */
	final class DownloadTask extends AsyncTask {

		private DownloadTask() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Boolean asynchronous = (Boolean) params[0];

			EventMessageBundleHelper.this.downloadToDirectory(asynchronous,
					TibbrUtils.buildFullUrl(contentText), Environment.getExternalStorageDirectory()
							.getPath(), true);
			return null;
		}

		/**
		 * The completion toast is suppressed after a certificate error.
		 */
		@Override
		protected final void onPostExecute(final Object result) {
			if (!certificateError) {
				Toast.makeText(context, downloadMessage, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected final void onPreExecute() {
			Toast.makeText(
					context,
					context.getResources().getString(
									com.tibco.tibbr.android.R.string.downloading_text),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * onPreExecute sets fileUrl on the UI thread before doInBackground reads it. onPostExecute
	 * then resets both fileUrl and cacheKey to "".
	 */
	private final class FileOpenTask extends AsyncTask {

		private FileOpenTask() {
		}

		@Override
		protected final Object doInBackground(final Object[] params) {

			return this.openFile(params);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The returned message is only shown when it is non-null and no certificate error
			// occurred.
			if ((String) result != null && !certificateError) {
				Toast.makeText(parentHelper.context, (String) result, Toast.LENGTH_SHORT).show();
			}
			
			// A blank or whitespace-only downloadTitle is not shown.
			if (downloadTitle != null && downloadTitle.toString().trim().length() > 0
					&& !certificateError) {
				Toast.makeText(parentHelper.context, downloadTitle, Toast.LENGTH_SHORT).show();
			}
			
			if (loadingOverlay != null) {
				loadingOverlay.setVisibility(View.GONE);
			}
			
			cacheKey = "";
			fileUrl = "";
		}

		@Override
		protected final void onPreExecute() {
			// The cache key is the content url with an inline disposition. For contentText "/a/b"
			// this builds the full url of "/a/b?disposition=inline".
			cacheKey = TibbrUtils.buildFullUrl(parentHelper.contentText + "?disposition=inline");
			fileUrl = TibbrUtils.buildFullUrl(parentHelper.contentText);
			if (loadingOverlay != null) {
				loadingText.setText(context.getResources().getString(
						com.tibco.tibbr.android.R.string.please_wait_text)); 
				loadingOverlay.bringToFront();
				loadingOverlay.setVisibility(View.VISIBLE);
			}
		}

		private String openFile(final Object... params) {
			// With a null mimeType nothing is downloaded, and whatever bundleName already holds is
			// returned.
			if (parentHelper.mimeType != null) {

				final Boolean asynchronous = (Boolean) params[0];
				final EventMessageBundleHelper helper = EventMessageBundleHelper.this;
				final String returnedFile = helper.downloadToTempFile(asynchronous, helper.fileUrl);

				if (returnedFile != null) {
					final Intent viewFileIntent = new Intent(
							android.content.Intent.ACTION_VIEW);
					// Any type containing "png" in either case is sent as "image/png". For
					// example, "image/x-png" becomes "image/png".
					if (helper.mimeType.contains("png") || helper.mimeType.contains("PNG")) {
						viewFileIntent.setDataAndType(Uri.parse("file://" + returnedFile), "image/png");	
					} else {
						viewFileIntent.setDataAndType(Uri.parse("file://" + returnedFile),
								helper.mimeType);
					}
					// FLAG_ACTIVITY_CLEAR_TOP is set on the viewer intent.
					viewFileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try {
						parentHelper.context.startActivity(viewFileIntent);
						try {
					        ExifInterface exif = new ExifInterface( returnedFile );
					        exif.setAttribute("Orientation", "90");
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (final ActivityNotFoundException e) {

						// The message names the file extension, dot included. For "report.pdf" it
						// reads the no-application text, then " .pdf ", then the file text.
						bundleName = context
								.getResources()
								.getString(
										com.tibco.tibbr.android.R.string.no_application_available_to_view_text)
								+ " "
								+ parentHelper.fileName.substring(parentHelper.fileName.lastIndexOf("."),
										parentHelper.fileName.length())
								+ " "
								+ context.getResources().getString(
										com.tibco.tibbr.android.R.string.file_text);
					}
				}
			}
			return bundleName;
		}
	}
}
