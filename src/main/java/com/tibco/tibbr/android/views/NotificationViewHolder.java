/*
 * Drives one notification row: it formats relative times, turns taps and horizontal flings into
 * read marking, navigation and a sliding read button, and sends accept, reject and mark-read
 * requests with itself as delegate. Request callbacks post codes to a Handler, which hides the
 * loading view and either removes the notification from the adapter on success or, after a "No
 * peer certificate" failure, shows a dialog that can resend the same request. The holder is built
 * empty, so callers must assign context, notification, notificationType, listAdapter and the views
 * before any click, gesture or callback reaches it.
 */
package com.tibco.tibbr.android.views;

import android.app.AlertDialog;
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
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.NotificationAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UICommunitiesRedirectScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.helpers.CrossFadeDrawable;
import com.tibco.tibbr.android.model.Notification2;
import com.tibco.tibbr.android.request.NotificationMarkReadRequest;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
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

/**
 * ViewHolder class for Notifications.
 */
public class NotificationViewHolder implements IRequestDelegate {

	public final String tag = NotificationViewHolder.class.getSimpleName();

	// Dependencies
	public NotificationAdapter listAdapter = null;
	public TibbrUtils utils = null;
	// UI Controls
	public Context context = null;
	public TextView titleText = null;
	public ImageView avatarImage = null;
	/**
	 * Its compound drawables are cleared once the notification is read, by tap or by the read
	 * button.
	 */
	public TextView unreadIndicator = null;
	public RelativeLayout itemLayout = null;
	public Button acceptButton = null;
	public Button rejectButton = null;
	public Button readButton = null;
	String subtitle = null;
	/**
	 * Read by the click, gesture and handler code at the moment they run, so it must match the row
	 * being shown.
	 */
	public Notification2 notification = null;
	/**
	 * Handler codes for a certificate failure of the accept, reject and read requests; they differ
	 * from 1, which means success, and 0, which only hides the loading view.
	 */
	private int acceptMessageCode = 101;
	private int rejectMessageCode = 102;
	private int readMessageCode = 103;
	/**
	 * Shown over the row while an accept or reject request runs and hidden by the handler on the
	 * next callback.
	 */
	public RelativeLayout loadingView = null;
	/**
	 * Must be set before touches arrive, since GestureTouchListener forwards every touch to it.
	 */
	public GestureDetector gestureDetector;
	/**
	 * Compared case-insensitively with subject_invitations, subscription_requests,
	 * follower_requests and user_community_invitations to choose endpoints and parameters; it must
	 * be non-null when a button is clicked or a success message arrives.
	 */
	public String notificationType;
	public Drawable compoundDrawable;
	/**
	 * Set true by an accept and false by a reject of a community invitation; after success the
	 * handler opens the community screen only while it is true.
	 */
	boolean accepted = false;

	public CrossFadeDrawable helper;

	/**
	 * Horizontal distance in pixels between the down event and the current event that a fling must
	 * exceed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	/**
	 * Minimum absolute horizontal fling speed, in pixels per second as reported by
	 * GestureDetector.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	/**
	 * Formats the time elapsed since a date as a user-friendly string.
	 * 
	 * @param date
	 *            The Date object to format.
	 * @return A user-friendly date string for printing, or an empty string if
	 *         the date lies at least a minute in the future.
	 */
	public static String formatTimeAgo(Date date, Context context) {

		// Both calendars use the default time zone, but only their millisecond instants are
		// compared, so the zone does not change the result.
		Calendar now = Calendar.getInstance();
		now.setTimeZone(TimeZone.getDefault());

		Calendar messageTime = Calendar.getInstance();
		messageTime.setTimeZone(TimeZone.getDefault());
		now.setTime(new Date());
		messageTime.setTime(date);

		// Each unit below is an integer division of the one before, so a month counts as 30 days
		// and every value truncates toward zero; for example 45 days gives months 1 and 400 days
		// gives months 13.
		long elapsedTimeSinceMessageTime = now.getTimeInMillis()
				- messageTime.getTimeInMillis();
		long timeSinceMessageTimeInSecs = elapsedTimeSinceMessageTime / 1000;
		long timeSinceMessageTimeInMins = timeSinceMessageTimeInSecs / 60;
		long timeSinceMessageTimeInHrs = timeSinceMessageTimeInMins / 60;
		long timeSinceMessageTimeInDays = timeSinceMessageTimeInHrs / 24;
		long timeSinceMessageTimeInMonths = timeSinceMessageTimeInDays / 30;

		// Because of truncation toward zero, a date 30 seconds ahead gives -30 seconds but 0
		// minutes, so it passes this check and uses minutes_ago_text with 0; from 60 seconds ahead
		// the minutes reach -1 and the result is empty.
		if (timeSinceMessageTimeInMins < 0
				|| timeSinceMessageTimeInHrs < 0
				|| timeSinceMessageTimeInDays < 0
				|| timeSinceMessageTimeInMonths < 0) {
			return "";
		}

		// Example: 90 minutes is not below 60 and gives hours 1, so it reaches hour_ago_text with
		// 1 rather than a minutes string.
		if (timeSinceMessageTimeInMins < 60) {
			if (timeSinceMessageTimeInMins == 1) {
				return context.getResources().getString(
						R.string.minute_ago_text, timeSinceMessageTimeInMins);
			} else {
				return context.getResources().getString(
						R.string.minutes_ago_text, timeSinceMessageTimeInMins);
			}
		} else if (timeSinceMessageTimeInHrs < 24) {
			if (timeSinceMessageTimeInHrs == 1) {
				return context.getResources().getString(R.string.hour_ago_text,
						timeSinceMessageTimeInHrs);
			} else {
				return context.getResources().getString(R.string.hours_ago_text,
						timeSinceMessageTimeInHrs);
			}
		} else if (timeSinceMessageTimeInDays < 30) {
			// Day buckets: 1 is yesterday, 2 to 6 use days_ago_text, 7 to 13 last week, 14 to 20
			// two weeks and 21 to 29 three weeks.
			if (timeSinceMessageTimeInDays == 1) {
				return context.getResources().getString(R.string.yesterday_text);
			} else if (timeSinceMessageTimeInDays < 7) {
				return context.getResources().getString(
						R.string.days_ago_text, timeSinceMessageTimeInDays);
			} else if (timeSinceMessageTimeInDays >= 7
					&& timeSinceMessageTimeInDays < 14) {
				return context.getResources().getString(
						R.string.last_week_text);
			} else if (timeSinceMessageTimeInDays >= 14
					&& timeSinceMessageTimeInDays < 21) {
				return context.getResources().getString(
						R.string.weeks_ago_text, 2);
			} else {
				return context.getResources().getString(
						R.string.weeks_ago_text, 3);
			}
		} else if (timeSinceMessageTimeInMonths < 12) {
			// Reached from 30 days on: days 30 to 59 give month 1 and last_month_text, and months
			// stay below 12 only up to 359 days.
			if (timeSinceMessageTimeInMonths == 1) {
				return context.getResources()
						.getString(R.string.last_month_text);
			} else {
				return context.getResources().getString(
						R.string.months_ago_text, timeSinceMessageTimeInMonths);
			}
		} else {
			// 360 days or more, since 360 / 30 = 12.
			return context.getResources().getString(
					R.string.along_time_ago_text);
		}
	}

	/**
	 * One listener shared by the accept, reject and read buttons, told apart by view id; each
	 * request task reports back to this holder through onRequestFailed and onRequestFinished.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.acceptAction:
				// The loading view stays visible until the handler hides it when the request
				// reports back.
				if (loadingView != null) {
					loadingView.bringToFront();
					loadingView.setVisibility(View.VISIBLE);
				}
				ParamPutRequestTask task = new ParamPutRequestTask(context,
						NotificationViewHolder.this);
				// Caching is off on the first try; the retry dialog sends the same request with
				// useCache set to true.
				task.useCache = false;

				String url = null;
				List<NameValuePair> queryParms = new ArrayList<NameValuePair>();

				// Each type picks its own endpoint for the logged-in user and its own form
				// parameters; subject invitations send notificationId as the subject id.
				if (notificationType.equalsIgnoreCase("subject_invitations")) {
					String requestParams = ApiUrls
							.buildAcceptSubjectInvitationUrl(AppSettings
									.getLoggedInUserId());
					url = TibbrUtils.buildFullUrl(requestParams);
					queryParms.add(new BasicNameValuePair(
							"params[subject_id]", Integer
									.toString(notification.notificationId)));
				} else if (notificationType
						.equalsIgnoreCase("subscription_requests")) {
					String requestParams = ApiUrls
							.buildAcceptSubscriptionRequestUrl(AppSettings
									.getLoggedInUserId());
					url = TibbrUtils.buildFullUrl(requestParams);
					// Subscription requests identify both the subject and the requesting user.
					queryParms.add(new BasicNameValuePair(
							"params[subject_id]", Integer
									.toString(notification.subject.id)));
					queryParms.add(new BasicNameValuePair("params[user_id]",
							Integer.toString(notification.user.id)));
				} else if (notificationType
						.equalsIgnoreCase("follower_requests")) {
					String requestParams = ApiUrls
							.buildAcceptFollowerRequestUrl(AppSettings
									.getLoggedInUserId());
					url = TibbrUtils.buildFullUrl(requestParams);
					// Follower requests send only the follower's id.
					queryParms.add(new BasicNameValuePair("params[follower_id]",
							Integer.toString(notification.follower.id)));
				} else if (notificationType
						.equalsIgnoreCase("user_community_invitations")) {
					// Remembered so the handler knows to open the community after success; this
					// type sends no parameters and uses GET, with the community guid built into
					// the URL.
					accepted = true;
					String requestParams = ApiUrls
							.buildAcceptCommunityInvitationUrl(
									AppSettings.getLoggedInUserId(),
									notification.guid);
					url = TibbrUtils.buildFullUrl(requestParams);
					task.method = "GET";
				}
				task.params = queryParms;
				// The first argument is the string onRequestFailed matches against the request tag
				// to choose which retry code to post.
				task.execute(
						"com.tibco.tibbr.android.acceptInvitationAction", url); //$NON-NLS-1$
				break;
			case R.id.rejectAction:
				if (loadingView != null) {
					loadingView.bringToFront();
					loadingView.setVisibility(View.VISIBLE);
				}
				// Mirrors the accept branch with the reject endpoints and the
				// rejectInvitationAction string; community invitations use the ignore endpoint and
				// clear accepted, so success only removes the row.
				ParamPutRequestTask rejectinvitationtask = new ParamPutRequestTask(
						context, NotificationViewHolder.this);

				String rejectinvitationUrl = null;
				rejectinvitationtask.useCache = false;

				List<NameValuePair> invitationqueryParms = new ArrayList<NameValuePair>();

				if (notificationType.equalsIgnoreCase("subject_invitations")) {
					String rejectinvitationparams = ApiUrls
							.buildRejectSubjectInvitationUrl(AppSettings
									.getLoggedInUserId());
					rejectinvitationUrl = TibbrUtils
							.buildFullUrl(rejectinvitationparams);
					invitationqueryParms
							.add(new BasicNameValuePair("params[subject_id]",
									Integer.toString(notification.notificationId)));
				} else if (notificationType
						.equalsIgnoreCase("subscription_requests")) {
					String rejectinvitationparams = ApiUrls
							.buildRejectSubscriptionRequestUrl(AppSettings
									.getLoggedInUserId());
					rejectinvitationUrl = TibbrUtils
							.buildFullUrl(rejectinvitationparams);
					invitationqueryParms.add(new BasicNameValuePair(
							"params[subject_id]", Integer
									.toString(notification.subject.id)));
					invitationqueryParms.add(new BasicNameValuePair(
							"params[user_id]", Integer
									.toString(notification.user.id)));
				} else if (notificationType
						.equalsIgnoreCase("follower_requests")) {
					String rejectinvitationparams = ApiUrls
							.buildRejectFollowerRequestUrl(AppSettings
									.getLoggedInUserId());
					rejectinvitationUrl = TibbrUtils
							.buildFullUrl(rejectinvitationparams);
					invitationqueryParms.add(new BasicNameValuePair(
							"params[follower_id]", Integer
									.toString(notification.follower.id)));
				} else if (notificationType
						.equalsIgnoreCase("user_community_invitations")) {
					accepted = false;
					String ignoreinvitationparams = ApiUrls
							.buildIgnoreCommunityInvitationUrl(
									AppSettings.getLoggedInUserId(),
									notification.guid);
					rejectinvitationUrl = TibbrUtils
							.buildFullUrl(ignoreinvitationparams);
					rejectinvitationtask.method = "GET";
				}
				rejectinvitationtask.params = invitationqueryParms;
				rejectinvitationtask.execute(
						"com.tibco.tibbr.android.rejectInvitationAction",
						rejectinvitationUrl);
				break;
			// Undoes a left fling: marks the model read, drops the unread look, slides the view
			// held in this button's tag back from -300 to 0 and hides the button.
			case R.id.readButton:
				notification.status = "read";
				itemLayout.setBackgroundColor(Color.TRANSPARENT);
				unreadIndicator.setCompoundDrawables(null, null, null, null);

				TranslateAnimation animation = new TranslateAnimation(
						-300.0f, 0.0f, 0.0f, 0.0f);
				animation.setDuration(200);
				animation.setFillAfter(true);
				((View) arg0.getTag()).startAnimation(animation);
				readButton
						.setVisibility(android.view.View.INVISIBLE);

				// Broadcast right away, so the count update does not wait for the server to
				// answer.
				Intent intent = new Intent(
						"com.tibco.tibbr.android.UPDATENOTIFICATIONCOUNT");
				context.sendBroadcast(intent);

				// Its completion is skipped in onRequestFinished, so marking a notification read
				// does not remove its row.
				sendNotificationRead(false, notification.id);
				break;
			}

		}
	};

	/**
	 * Sends the mark-read request for one notification id; bvalidation becomes the request's
	 * cacheEnabled flag, false on the first try and true from the retry dialog, and the tag lets
	 * both callbacks recognise it.
	 */
	private void sendNotificationRead(boolean bvalidation, String notificationId) {
		NotificationMarkReadRequest readRequest = new NotificationMarkReadRequest(
				context, NotificationViewHolder.this);
		readRequest.cacheEnabled = bvalidation;
		readRequest.tag = "com.tibco.tibbr.android.notificationReadRequest";
		readRequest.execute(notificationId);
	}

	/**
	 * Asks whether to retry a request after a server certificate error. This
	 * is shown only when the request fails with "No peer certificate".
	 * 
	 * @param resultValue
	 *            the message code of the failed request
	 */
	public final void showErrorDialog(final int resultValue) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		// Not cancelable, so the user must either retry or take the negative button, which logs
		// out.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(context.getResources().getString(
				R.string.server_certificate_error_dialog_title));
		dialogBuilder.setMessage(context.getResources().getString(
				R.string.server_certificate_error_dialog_message));
		dialogBuilder.setPositiveButton(
				context.getResources().getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rebuilds the original accept request from the current notification and
						// notificationType, this time with useCache true.
						if (resultValue == acceptMessageCode) {
							if (loadingView != null) {
								loadingView.bringToFront();
								loadingView.setVisibility(View.VISIBLE);
							}
							ParamPutRequestTask task = new ParamPutRequestTask(
									context, NotificationViewHolder.this);
							task.useCache = true;

							String url = null;
							List<NameValuePair> queryParms = new ArrayList<NameValuePair>();

							if (notificationType
									.equalsIgnoreCase("subject_invitations")) {
								String requestParams = ApiUrls
										.buildAcceptSubjectInvitationUrl(AppSettings
												.getLoggedInUserId());
								url = TibbrUtils.buildFullUrl(requestParams);
								queryParms
										.add(new BasicNameValuePair(
												"params[subject_id]",
												Integer.toString(notification.notificationId)));
							} else if (notificationType
									.equalsIgnoreCase("subscription_requests")) {
								String requestParams = ApiUrls
										.buildAcceptSubscriptionRequestUrl(AppSettings
												.getLoggedInUserId());
								url = TibbrUtils.buildFullUrl(requestParams);
								queryParms
										.add(new BasicNameValuePair(
												"params[subject_id]",
												Integer.toString(notification.subject.id)));
								queryParms
										.add(new BasicNameValuePair(
												"params[user_id]",
												Integer.toString(notification.user.id)));
							} else if (notificationType
									.equalsIgnoreCase("follower_requests")) {
								String requestParams = ApiUrls
										.buildAcceptFollowerRequestUrl(AppSettings
												.getLoggedInUserId());
								url = TibbrUtils.buildFullUrl(requestParams);
								queryParms
										.add(new BasicNameValuePair(
												"params[follower_id]",
												Integer.toString(notification.follower.id)));
							} else if (notificationType
									.equalsIgnoreCase("user_community_invitations")) {
								accepted = true;
								String requestParams = ApiUrls
										.buildAcceptCommunityInvitationUrl(
												AppSettings.getLoggedInUserId(),
												notification.guid);
								url = TibbrUtils.buildFullUrl(requestParams);
								task.method = "GET";
							}
							task.params = queryParms;
							task.execute(
									"com.tibco.tibbr.android.acceptInvitationAction",
									url); //$NON-NLS-1$
						} else if (resultValue == rejectMessageCode) {
							// The same rebuild for a reject, also with useCache true.
							if (loadingView != null) {
								loadingView.bringToFront();
								loadingView.setVisibility(View.VISIBLE);
							}
							ParamPutRequestTask rejectinvitationtask = new ParamPutRequestTask(
									context, NotificationViewHolder.this);

							String rejectinvitationUrl = null;
							rejectinvitationtask.useCache = true;

							List<NameValuePair> invitationqueryParms = new ArrayList<NameValuePair>();

							if (notificationType
									.equalsIgnoreCase("subject_invitations")) {
								String rejectinvitationparams = ApiUrls
										.buildRejectSubjectInvitationUrl(AppSettings
												.getLoggedInUserId());
								rejectinvitationUrl = TibbrUtils
										.buildFullUrl(rejectinvitationparams);
								invitationqueryParms
										.add(new BasicNameValuePair(
												"params[subject_id]",
												Integer.toString(notification.notificationId)));
							} else if (notificationType
									.equalsIgnoreCase("subscription_requests")) {
								String rejectinvitationparams = ApiUrls
										.buildRejectSubscriptionRequestUrl(AppSettings
												.getLoggedInUserId());
								rejectinvitationUrl = TibbrUtils
										.buildFullUrl(rejectinvitationparams);
								invitationqueryParms
										.add(new BasicNameValuePair(
												"params[subject_id]",
												Integer.toString(notification.subject.id)));
								invitationqueryParms
										.add(new BasicNameValuePair(
												"params[user_id]",
												Integer.toString(notification.user.id)));
							} else if (notificationType
									.equalsIgnoreCase("follower_requests")) {
								String rejectinvitationparams = ApiUrls
										.buildRejectFollowerRequestUrl(AppSettings
												.getLoggedInUserId());
								rejectinvitationUrl = TibbrUtils
										.buildFullUrl(rejectinvitationparams);
								invitationqueryParms
										.add(new BasicNameValuePair(
												"params[follower_id]",
												Integer.toString(notification.follower.id)));
							} else if (notificationType
									.equalsIgnoreCase("user_community_invitations")) {
								accepted = false;
								String ignoreinvitationparams = ApiUrls
										.buildIgnoreCommunityInvitationUrl(
												AppSettings.getLoggedInUserId(),
												notification.guid);
								rejectinvitationUrl = TibbrUtils
										.buildFullUrl(ignoreinvitationparams);
								rejectinvitationtask.method = "GET";
							}
							rejectinvitationtask.params = invitationqueryParms;
							rejectinvitationtask
									.execute(
											"com.tibco.tibbr.android.rejectInvitationAction",
											rejectinvitationUrl); 
						} else if (resultValue == readMessageCode) {
							// Retries mark-read with cacheEnabled true.
							sendNotificationRead(true, notification.id);
						}
						dialog.dismiss();
					}

				});
		dialogBuilder.setNegativeButton(
				context.getResources().getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining the retry logs the user out rather than leaving the request
						// failed.
						TibbrUtils.logout(context);
						dialog.dismiss();
					}
				});
		dialogBuilder.show();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this holder, so
	 * request callbacks make their view changes on that thread; every message first hides the
	 * loading view.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}

			// Success of an accept or reject: the notification leaves the adapter and the list is
			// refreshed.
			if (msg.what == 1) { // Success response
				listAdapter.remove(notification);
				listAdapter.notifyDataSetChanged();
				listAdapter.getCount();

				// When the last row goes, the list's empty view is hidden as well, so the list
				// must have an empty view set.
				if (listAdapter.getCount() == 0) {
					listAdapter.listDelegate.getListView().getEmptyView()
							.setVisibility(View.GONE);
				}

				// Only an accepted community invitation opens the community; a reject sets
				// accepted to false and just removes the row.
				if (notificationType.equalsIgnoreCase("user_community_invitations")
						&& accepted) {
					Intent communityIntent = new Intent(
							context,
							UICommunitiesRedirectScreen.class);
					communityIntent.putExtra(
							"guid", notification.guid);
					communityIntent.putExtra(
							"name", notification.entityName);
					context.startActivity(communityIntent);
					String communityName = TibbrUtils.extractHost(notification.guid);
					// Copies the stored set, adds the host taken from the guid, then saves the new
					// set.
					HashSet<String> communitySet = new HashSet<String>(
							AppSettings.getUserCommunitiesSet());
					communitySet.add(communityName);
					AppSettings.setUserCommunitiesSet(communitySet);
				}

			} else if (msg.what == acceptMessageCode) { // handlemessage for
														// accept request
				showErrorDialog(acceptMessageCode);
			} else if (msg.what == rejectMessageCode) { // handlemessage for
														// reject request
				showErrorDialog(rejectMessageCode);
			} else if (msg.what == readMessageCode) {
				// Each of the three codes opens showErrorDialog with the same code, so the retry
				// repeats the request that failed.
				showErrorDialog(readMessageCode);
			}

		}
	};

	public NotificationViewHolder() {

	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// Message 0 matches no branch in the handler, so it only hides the loading view; every
		// failure posts it, even when no retry dialog follows.
		handler.sendEmptyMessage(0);
		if(result != null){
			if (request != null && request.getRequestTag() != null) {
				// result is cast to Exception, so any non-null failure value must be one; only a
				// message containing "No peer certificate" on one of the three known tags leads to
				// a retry dialog.
				if ((((Exception) result).getMessage() != null)
						&& (((Exception) result).getMessage()
								.contains("No peer certificate"))
						&& (request
								.getRequestTag()
								.equals("com.tibco.tibbr.android.acceptInvitationAction"))) {
					handler.sendEmptyMessage(acceptMessageCode);
				} else if ((((Exception) result).getMessage() != null)
						&& (((Exception) result).getMessage()
								.contains("No peer certificate"))
						&& (request
								.getRequestTag()
								.equals("com.tibco.tibbr.android.rejectInvitationAction"))) {
					handler.sendEmptyMessage(rejectMessageCode);
				} else if ((((Exception) result).getMessage() != null)
						&& (((Exception) result).getMessage()
								.contains("No peer certificate"))
						&& (request.getRequestTag()
								.equals("com.tibco.tibbr.android.notificationReadRequest"))) {
					handler.sendEmptyMessage(readMessageCode);
				}
			}
		}

	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		// Read requests finish without a message, so the row stays; any other finished request,
		// including a null one, posts success.
		if (request != null
				&& "com.tibco.tibbr.android.notificationReadRequest"
						.equals(request.getRequestTag())) {
			return;
		}
		handler.sendEmptyMessage(1);
	}

	/**
	 * Link span drawn without underline in the list's user name colour, taken from the holder's
	 * context, so context must be set before the text is drawn.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(context.getResources().getColor(
					R.color.list_user_name_text_color));
		}

	}

	/**
	 * The TextView's text must already be Spannable, or the cast fails.
	 */
	public final void replaceUrlSpans(TextView t) {
		Spannable s = (Spannable) (t.getText());
		// getSpans returns an array, so removing spans inside the loop does not disturb the
		// iteration.
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			// Positions are read before removeSpan, because a removed span no longer has a range.
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			// Same URL over the same range, so only the way the link is drawn changes.
			s.setSpan(span, start, end, 0);
		}
		t.setText(s);
	}

	/**
	 * Gesture callbacks for the row; they read the enclosing holder's notification and views at
	 * event time, so those must be set before any touch arrives.
	 */
	public final class SwipeGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming the down event lets GestureTouchListener report it as consumed, so the view
			// keeps receiving the rest of the gesture that taps and flings need.
			return true;
		}

		// event when single tap occurs
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (notification != null) {
				// Only a change from an unread status sends the request and the count broadcast,
				// so tapping an already-read row does neither; a null status is left as it is.
				if (notification.status != null
						&& !notification.status.equalsIgnoreCase("read")) {
					notification.status = "read";

					
					sendNotificationRead(false, notification.id);

					Intent intent = new Intent(
							"com.tibco.tibbr.android.UPDATENOTIFICATIONCOUNT");
					context.sendBroadcast(intent);
				}
				// The read look is cleared on every tap, read or not.
				itemLayout.setBackgroundColor(Color.TRANSPARENT);
				unreadIndicator.setCompoundDrawables(null, null, null, null);

				// Targets are tried in order: message, then subject, then group, with -1 meaning
				// none; a row with all three at -1 only changes its look.
				if (notification.getMessageId() != -1) {
					Intent intent = new Intent(context,
							UINotificationPostLoadingScreen.class);
					intent.putExtra("Id", notification.getMessageId());
					// formattedText must be non-null here; if it contains "Reply", the post screen
					// is told it opens a reply.
					if (notification.formattedText.contains("Reply")) {
						intent.putExtra("isReply", true);
					}
					context.startActivity(intent);
				} else if (notification.getSubjectId() != -1) {
					Intent intent = new Intent(context,
							UISubjectWallScreen.class);
					intent.putExtra("subjectId", notification.getSubjectId());
					context.startActivity(intent);
				} else if (notification.getGroupId() != -1) {
					Intent intent = new Intent(context, UIGroupScreen.class);
					// The group id is sent under the subjectId key.
					intent.putExtra("subjectId", notification.getGroupId());
					context.startActivity(intent);
				}
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {

				// A left fling on an unread row, e.g. from x 300 to 200 at -800 px/s, has distance
				// 100 > 50 and speed 800 > 100, so the row slides 300 px left and stays there
				// while the read button appears at the height of the view in its tag.
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
						&& notification.status != null
						&& notification.status.equalsIgnoreCase("unread")) {
					TranslateAnimation animation = new TranslateAnimation(0.0f,
							-300.0f, 0.0f, 0.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					itemLayout.startAnimation(animation);
					readButton.setHeight(((View) readButton.getTag()).getHeight());
					readButton
							.setVisibility(android.view.View.VISIBLE);

				}
				// A right fling by the same measures slides the row back from -300 and hides the
				// button; rows whose status is not "unread" ignore both directions.
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
						&& notification.status.equalsIgnoreCase("unread")) {
					TranslateAnimation animation = new TranslateAnimation(
							-300.0f, 0.0f, 0.0f, 0.0f);
					animation.setDuration(200);
					animation.setFillAfter(true);
					itemLayout.startAnimation(animation);
					readButton
							.setVisibility(android.view.View.INVISIBLE);

				}
			} catch (Exception e) {

			}
			return false;
		}

	}

}
