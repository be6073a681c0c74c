/*
 * Drives one notification row on the tablet. Gestures mark the row read or reveal a read button,
 * and the accept and reject buttons send invitation requests whose results return through the
 * IRequestDelegate callbacks. Those callbacks post codes to resultHandler, which dismisses the
 * progress dialog and removes the row after a successful accept or reject. A failure mentioning a
 * missing peer certificate shows a dialog that either retries the same action or logs out. The
 * caller must set hostContext, notification, notificationType, the views, adapter and
 * progressDialog before any gesture or click.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.NotificationListAdapter;
import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;
import com.tibco.tibbr.android.controllers.helpers.CrossFadeDrawable;
import com.tibco.tibbr.android.feed.Notification2;
import com.tibco.tibbr.android.request.NotificationMarkReadRequest;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TabletNotificationViewHolder implements IRequestDelegate {

	public final String logTag = TabletNotificationViewHolder.class
			.getSimpleName();

	public TextView titleView = null;
	public ImageView avatarView = null;
	public TextView messageView = null;
	public RelativeLayout rowLayout = null;
	public com.tibco.tibbr.android.utilities.TibbrUtils notificationUtils;
	/**
	 * hostContext serves dialogs, broadcasts, request tasks and activity launches. viewContext is
	 * read only by URLSpanNoUnderline to color links.
	 */
	public Context hostContext, viewContext;
	public NotificationListAdapter adapter;
	public ProgressDialog progressDialog;
	public String notificationType;
	public Notification2 notification;
	public Button acceptButton, rejectButton, readButton;
	public Drawable unreadIcon;
	public GestureDetector gestureDetector;
	String label = null;

	/**
	 * These are handler codes for a certificate failure of each action, kept apart from 1
	 * (success) and 0 (any failure). showCertificateErrorDialog compares against them to pick the
	 * action to retry.
	 */
	private int acceptCode = 101, rejectCode = 102, readCode = 103;

	/**
	 * Set only for community invitations: acceptInvitation sets it true and rejectInvitation sets
	 * it false. After a success, resultHandler opens the community only when it is true.
	 */
	boolean accepted = false;
	
	public CrossFadeDrawable screenHelper;

	public View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View view) {

			// Dispatches on the clicked view's id. Accept and reject start network requests, the
			// read button marks the row read, and any other id does nothing.
			switch (view.getId()) {

			case R.id.acceptAction:

				acceptInvitation(false);
				break;

			case R.id.rejectAction:
				rejectInvitation(false);
				break;

			case R.id.readButton:

				// The status is set locally before the request, so later taps and swipes already
				// treat the row as read. The row slides from -300 back to 0, undoing the left
				// swipe, and fillAfter holds it there. The clicked view's tag must hold the row
				// view.
				notification.status = "read";
				rowLayout.setBackgroundColor(Color.TRANSPARENT);
				messageView.setCompoundDrawables(null, null, null, null);

				Animation animation = new TranslateAnimation(-300, 0, 0, 0);
				animation.setDuration(200);
				animation.setFillAfter(true);

				((View) view.getTag()).startAnimation(animation);

				readButton.setVisibility(View.INVISIBLE);

				// The count broadcast goes out before the server confirms the read.
				Intent intent = new Intent(
						"com.tibco.tibbr.android.UPDATENOTIFICATIONCOUNT");
				hostContext.sendBroadcast(intent);

				// A success for this request posts nothing to resultHandler, because
				// onRequestFinished returns early for its tag, so the row stays listed.
				sendReadRequest(false, notification.notificationId);

				break;
			}

		}
	};
	private String subtitle = "";
	private String detail = "";

	/**
	 * Builds a relative-time string from whole minutes, hours, days and 30-day months, each
	 * truncated by integer division. A date 90 minutes old gives min 90 and hours 1, so
	 * hour_ago_text with 1. Ten days gives last_week_text, and 45 days gives months 1, so
	 * last_month_text. At 360 days the months value is already 12, giving along_time_ago_text.
	 * Under a minute gives minutes_ago_text with 0, and a future date makes min negative and
	 * returns an empty string.
	 */
	public static String formatTimeAgo(Date date, Context context) {

		/**
		 * Get the time as per current time zone
		 */

		Calendar currCal = Calendar.getInstance();

		currCal.setTimeZone(TimeZone.getDefault());

		Calendar postCal = Calendar.getInstance();

		postCal.setTimeZone(TimeZone.getDefault());

		currCal.setTime(new Date());

		postCal.setTime(date);

		long msDiff = 0;

		long currentTimeLong = currCal.getTimeInMillis();

		long postTimeLong = postCal.getTimeInMillis();

		msDiff = currentTimeLong - postTimeLong;

		long min = ((msDiff / 1000) / 60);

		long hours = min / 60;

		long days = hours / 24;

		long months = days / 30;

		if (min >= 0 && hours >= 0 && days >= 0 && months >= 0) {

			if (min < 60) {
				if (min == 1) {
					return context.getResources().getString(
							R.string.minute_ago_text, min);
				} else {
					return context.getResources().getString(
							R.string.minutes_ago_text, min);
				}
			} else if (hours < 24) {
				if (hours == 1) {
					return context.getResources().getString(
							R.string.hour_ago_text, hours);
				} else {
					return context.getResources().getString(
							R.string.hours_ago_text, hours);
				}
			} else if (days < 30) {
				// Days below 30 fall into buckets: 1 is yesterday, 2 to 6 show the count, 7 to 13
				// last week, 14 to 20 two weeks and 21 to 29 three weeks. Day 0 never gets here,
				// because hours is then below 24.
				if (days == 1) {
					return context.getResources().getString(
							R.string.yesterday_text);
				} else if (days < 7) {
					return context.getResources().getString(
							R.string.days_ago_text, days);
				} else if (days >= 7 && days < 14) {
					return context.getResources()
							.getString(R.string.last_week_text);
				} else if (days >= 14 && days < 21) {
					return context.getResources().getString(
							R.string.weeks_ago_text, 2);
				} else {
					return context.getResources().getString(
							R.string.weeks_ago_text, 3);
				}
			} else if (months < 12) {
				if (months == 1) {
					return context.getResources().getString(
							R.string.last_month_text);
				} else {
					return context.getResources().getString(
							R.string.months_ago_text, months);
				}
			} else {
				return context.getResources().getString(
						R.string.along_time_ago_text);
			}
		} else
			return "";
	}

	/**
	 * This class handles the fling gesture when the user swipes the item to
	 * reveal the mark as read button
	 * 
	 */

	public final class SwipeGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		/*
		 * onDown is an interface method of gestureDetector which is called when
		 * the user touches the screen
		 */

		public final boolean onDown(MotionEvent e) {

			// Returning true claims the down event, which GestureDetector needs before it reports
			// the fling or single tap that follows.
			return true;
		}

		/*
		 * onFling is an interface method of gestureDetector which detects the
		 * fling gesture following a scroll movement
		 */

		public final boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			try {
				// A left swipe is a drop of more than 50 pixels in X at a horizontal speed above
				// 100 pixels per second. Only unread rows slide 300 pixels left, and the read
				// button takes the height of the view stored in its tag. The mirrored right swipe
				// below slides the row back and hides the button.
				if (e1.getX() - e2.getX() > 50
						&& Math.abs(velocityX) > 100) {

					if (notification.status != null
							&& notification.status.equalsIgnoreCase("unread")) {

						Animation animation = new TranslateAnimation(0, -300,
								0, 0);
						animation.setDuration(200);
						animation.setFillAfter(true);
						rowLayout.startAnimation(animation);

						View buttonView = (View) readButton.getTag();
						readButton.setHeight(buttonView.getHeight());
						readButton.setVisibility(View.VISIBLE);
					}
				}

				if (e2.getX() - e1.getX() > 50
						&& Math.abs(velocityX) > 100) {

					if (notification.status.equalsIgnoreCase("unread")) {

						Animation animation = new TranslateAnimation(-300, 0,
								0, 0);
						animation.setDuration(200);
						animation.setFillAfter(true);
						rowLayout.startAnimation(animation);

						readButton.setVisibility(View.INVISIBLE);
					}
				}
			} catch (Exception e) {

			}
			return false;
		}

		/*
		 * onSingleTapUp is a gestureDetector interface method that is notified
		 * when the user lifts his finger
		 */

		public final boolean onSingleTapUp(MotionEvent e) {

			// A null status skips marking the row read but still clears the highlight and
			// navigates. The first id that is not -1 picks the target, checked in the order
			// message, subject, group. A message whose htmlText contains Reply opens with isReply
			// set.
			if (notification != null) {

				if (notification.status != null
						&& !notification.status.equalsIgnoreCase("read")) {

					notification.status = "read";
					sendReadRequest(false, notification.notificationId);

					Intent intent = new Intent(
							"com.tibco.tibbr.android.UPDATENOTIFICATIONCOUNT");
					hostContext.sendBroadcast(intent);

				}

				rowLayout.setBackgroundColor(Color.TRANSPARENT);
				messageView.setCompoundDrawables(null, null, null, null);

				if (notification.getMessageId() != -1) {
					Intent intent = new Intent(
							hostContext,
							com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen.class);
					intent.putExtra("Id", notification.getMessageId());

					if (notification.htmlText.contains("Reply"))
						intent.putExtra("isReply", true);

					hostContext.startActivity(intent);
				} else if (notification.getSubjectId() != -1) {
					Intent intent = new Intent(
							hostContext,
							com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity.class);
					intent.putExtra("subjectId",
							notification.getSubjectId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					hostContext.startActivity(intent);
				} else if (notification.getGroupId() != -1) {
					Intent intent = new Intent(hostContext,
							com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen.class);
					// The subject and group screens start with FLAG_ACTIVITY_NEW_TASK and the
					// message screen does not. The group screen receives the group id under the
					// subjectId key.
					intent.putExtra("subjectId", notification.getGroupId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					hostContext.startActivity(intent);
				}
			}

			return false;
		}
	}

	/**
	 * Both delegate callbacks match on this tag: success is ignored, and a certificate failure
	 * maps to readCode. Under any other tag, a successful read would post 1 and remove the row
	 * from the adapter.
	 */
	private void sendReadRequest(boolean cacheEnabled, String notificationId) {

		NotificationMarkReadRequest nmrRequest = new NotificationMarkReadRequest(hostContext, this);
		nmrRequest.cacheEnabled = cacheEnabled;
		nmrRequest.tag = "com.tibco.tibbr.android.notificationReadRequest";
		nmrRequest.execute(notificationId);
	}

	/**
	 * A Handler built with no looper argument runs on the thread that created this holder. Request
	 * callbacks reach dialogs, the adapter and views only through these messages.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Every message dismisses the dialog, so a failure, which posts 0 first, closes it
			// before any retry prompt appears.
			progressDialog.dismiss();

			if (msg.what == 1) {

				// onRequestFinished posts 1 for accept and reject, so their success removes this
				// notification from the adapter.
				adapter.remove(notification);
				adapter.notifyDataSetChanged();

				// When the last row is removed, the empty view is shown. This requires
				// adapter.listDelegate to supply a list view with an empty view set.
				if (adapter.getCount()==0) {
					adapter.listDelegate.getListView().getEmptyView().setVisibility(View.VISIBLE);
				}
				
				if (notificationType.equalsIgnoreCase("user_community_invitations") && accepted) {

					Intent respectiveCommunityIntent = new Intent(hostContext,
							UICommunitiesRedirectScreen.class);
					respectiveCommunityIntent.putExtra("guid",
							notification.guid);
					respectiveCommunityIntent.putExtra("name",
							notification.name);
					hostContext.startActivity(respectiveCommunityIntent);

					// The host taken from the guid is added to a copy of the stored community set,
					// which is then saved back.
					HashSet<String> commmunitySet = new HashSet<String>(
							AppSettings.getUserCommunitiesSet());
					commmunitySet.add(TibbrUtils
							.extractHost(notification.guid));
					AppSettings
							.setUserCommunitiesSet(commmunitySet);
				}
			}

			else if (msg.what == acceptCode) {

				showCertificateErrorDialog(acceptCode);

			}

			else if (msg.what == rejectCode) {

				showCertificateErrorDialog(rejectCode);
			}

			else if (msg.what == readCode) {

				showCertificateErrorDialog(readCode);
			}

		};
	};

	/**
	 * Shows the progress dialog first, because resultHandler dismisses it on every outcome. The
	 * type picks the URL and parameters: subject invitations send entityId, subscription requests
	 * the subject and user ids, and follower requests the follower id. Community invitations use
	 * GET with the guid in the URL and no parameters, while the other types keep the task's
	 * default method. The tag lets onRequestFailed route a certificate failure to rejectCode.
	 */
	protected final void rejectInvitation(boolean cacheEnabled) {

		progressDialog.show();

		String url = null;

		ParamPutRequestTask ppr = new ParamPutRequestTask(hostContext, this);

		ppr.useCache = cacheEnabled;

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (notificationType.equalsIgnoreCase("subject_invitations")) {

			url = TibbrUtils.buildFullUrl(ApiUrls.buildRejectSubjectInvitationUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId()));
			params.add(new BasicNameValuePair("params[subject_id]", Integer
					.toString(notification.entityId)));
		}

		else if (notificationType.equalsIgnoreCase("subscription_requests")) {

			url = TibbrUtils.buildFullUrl(ApiUrls.buildRejectSubscriptionRequestUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId()));
			params.add(new BasicNameValuePair("params[subject_id]", Integer
					.toString(notification.subject.id)));
			params.add(new BasicNameValuePair("params[user_id]", Integer
					.toString(notification.user.id)));
		}

		else if (notificationType.equalsIgnoreCase("follower_requests")) {

			url = TibbrUtils.buildFullUrl(ApiUrls.buildRejectFollowerRequestUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId()));
			params.add(new BasicNameValuePair("params[follower_id]", Integer
					.toString(notification.follower.id)));
		}

		else if (notificationType
				.equalsIgnoreCase("user_community_invitations")) {

			accepted = false;
			url = TibbrUtils.buildFullUrl(ApiUrls.buildIgnoreCommunityInvitationUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId(),
					notification.guid));

			ppr.method = "GET";
		}

		ppr.params = params;
		ppr.execute(
				"com.tibco.tibbr.android.rejectInvitationAction", url);
	}

	/**
	 * Mirrors rejectInvitation, using the accept URLs and the acceptInvitationAction tag. For a
	 * community invitation it sets accepted to true, so a successful result opens the community.
	 */
	protected final void acceptInvitation(boolean cacheEnabled) {

		progressDialog.show();

		String url = null;

		ParamPutRequestTask ppr = new ParamPutRequestTask(hostContext, this);

		ppr.useCache = cacheEnabled;

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (notificationType.equalsIgnoreCase("subject_invitations")) {


			url = TibbrUtils.buildFullUrl(ApiUrls.buildAcceptSubjectInvitationUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId()));
			params.add(new BasicNameValuePair("params[subject_id]", Integer
					.toString(notification.entityId)));
		}

		else if (notificationType.equalsIgnoreCase("subscription_requests")) {


			url = TibbrUtils.buildFullUrl(ApiUrls.buildAcceptSubscriptionRequestUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId()));
			params.add(new BasicNameValuePair("params[subject_id]", Integer
					.toString(notification.subject.id)));
			params.add(new BasicNameValuePair("params[user_id]", Integer
					.toString(notification.user.id)));
		}

		else if (notificationType.equalsIgnoreCase("follower_requests")) {

			url = TibbrUtils.buildFullUrl(ApiUrls.buildAcceptFollowerRequestUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId()));
			params.add(new BasicNameValuePair("params[follower_id]", Integer
					.toString(notification.follower.id)));
		}

		else if (notificationType
				.equalsIgnoreCase("user_community_invitations")) {

			accepted = true;
			url = TibbrUtils.buildFullUrl(ApiUrls.buildAcceptCommunityInvitationUrl(com.tibco.tibbr.android.utilities.AppSettings.getLoggedInUserId(),
					notification.guid));

			ppr.method = "GET";
		}

		ppr.params = params;
		ppr.execute(
				"com.tibco.tibbr.android.acceptInvitationAction", url);
	}

	/**
	 * The dialog cannot be cancelled, so the user must choose. Yes reruns the action matching
	 * requestCode with the cache flag set to true, and no logs out through TibbrUtils.
	 */
	public final void showCertificateErrorDialog(final int requestCode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(hostContext);
		builder.setCancelable(false);
		builder.setTitle(hostContext.getResources().getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(hostContext.getResources().getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(hostContext.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if(requestCode==acceptCode)
				acceptInvitation(true);
				
				else if(requestCode==rejectCode)
				rejectInvitation(true);
				
				else if(requestCode==readCode)
				sendReadRequest(true, notification.notificationId);
				
				dialog.dismiss();
			}
		});
		
		
		builder.setNegativeButton(hostContext.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				TibbrUtils.logout(hostContext);
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Keeps the link's URL but draws it without an underline, in the list user-name color taken
	 * from viewContext.
	 */
	public class URLSpanNoUnderline extends URLSpan {

		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(viewContext.getResources().getColor(
					R.color.list_user_name_text_color));
		}

	}

	/**
	 * The text must already be a Spannable or the cast throws. Each URLSpan is swapped for a
	 * URLSpanNoUnderline over the same start and end with flags 0, so link targets stay and only
	 * their look changes.
	 */
	public final void replaceUrlSpans(TextView textView) {

		Spannable s = (Spannable) textView.getText();
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			s.setSpan(span, start, end, 0);
		}
		textView.setText(s);
	}

	public void onRequestFailed(Object response,
			IURLRequest request) {

		// Posts 0 first so the progress dialog closes on any failure. The response is then cast to
		// Exception, so the request task must deliver an exception here.
		resultHandler.sendEmptyMessage(0);

		if (response != null && request != null
				&& request.getRequestTag() != null) {

			Exception result = (Exception) response;

			// Only a message containing No peer certificate goes further: the request tag picks
			// acceptCode, rejectCode or readCode. Other failures end with the dialog closed and
			// nothing shown.
			if (result != null
					&& result.getMessage() != null
					&& result.getMessage().contains(
							"No peer certificate")
					&& request
							.getRequestTag()
							.equals("com.tibco.tibbr.android.acceptInvitationAction")) {

				resultHandler.sendEmptyMessage(acceptCode);

			} else if (result != null
					&& result.getMessage() != null
					&& result.getMessage().contains(
							"No peer certificate")
					&& request
							.getRequestTag()
							.equals("com.tibco.tibbr.android.rejectInvitationAction")) {

				resultHandler.sendEmptyMessage(rejectCode);

			}

			else if (result != null && result.getMessage() != null
					&& result.getMessage().contains("No peer certificate")
					&& request.getRequestTag().equals(
							"com.tibco.tibbr.android.notificationReadRequest")) {

				resultHandler.sendEmptyMessage(readCode);

			}
		}

	}

	/**
	 * Every successful request except mark-read posts 1.
	 */
	public void onRequestFinished(IURLRequest request) {

		// A null request does not match the mark-read tag, so it posts 1 and is handled as an
		// accept or reject success.
		if (request != null && "com.tibco.tibbr.android.notificationReadRequest"
				.equals(request.getRequestTag())) {
			return;
		}
		resultHandler.sendEmptyMessage(1);
	}

}
