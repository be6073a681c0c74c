/*
 * Shows one person's profile in a pager page and lets the viewer chat with them, call them, email
 * them, follow them or unfollow them. onCreateView inflates the layout and sets up context and
 * utils. onActivityCreated then works out userId from the intent, binds views found through the
 * host activity, starts the "aboutUser" profile request and registers three broadcast receivers.
 * Request callbacks do no view work themselves; they post codes to handler. Code 91 fills every
 * section from profileRequest.wallUser and starts the influence request, whose scores come back as
 * code 102, and code 92 updates the follow button after a follow request. The receivers must be
 * unregistered in onDestroyView, because onActivityCreated registered them.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.request.WallBannerRequest;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Profile details screen
 */
public class UIAboutPeopleScreenNew extends Fragment implements IRequestDelegate {

	/**
	 * Loading container
	 */
	private RelativeLayout loadingContainer;
	/**
	 * Loading text view
	 */
	public TextView loadingText;
	/**
	 * Container of the about screen, made visible once the profile has been loaded
	 */
	RelativeLayout screenContainer;
	/**
	 * Id of the user whose profile is shown
	 */
	private int userId;
	/**
	 * These views are looked up through getActivity().findViewById in onActivityCreated, or again
	 * later in handler and profileUpdateReceiver, and not through the fragment's own inflated
	 * view. Their ids must therefore be unique within the host activity's hierarchy.
	 */
	ImageView profileImage;
	Button chatButton;
	TextView nameText;
	TextView titleText;
	TextView departmentText;
	TextView companyText;
	TextView aboutTitleText;
	TextView aboutValueText;
	Button callButton;
	/**
	 * email, workPhone and mobilePhone are written only by profileUpdateReceiver. The click
	 * listeners it installs read these fields when clicked, not when installed, so a later
	 * broadcast changes what an older listener dials or mails.
	 */
	String email;
	String workPhone;

	String mobilePhone;

	Button emailButton;
	TextView workPhoneText;
	TextView mobilePhoneText;
	TextView emailText;

	FlowLayout specialitiesContainer;
	LinearLayout specialitiesMainContainer;
	LinearLayout reportingStructureContainer;
	TextView reportingStructureText;

	TextView locationText;

	FlowLayout socialContainer;
	TextView socialText;

	LinearLayout departmentContainer;
	LinearLayout companyContainer;
	LinearLayout aboutContainer;

	/**
	 * The influence score value and the week-on-week change line, both written only by
	 * updateInfluenceScore.
	 */
	private TextView influenceScoreValue, influenceLastWeekValue;
	/**
	 * onRequestFinished stores the parsed influence scores here and then sends influenceDataCode;
	 * the handler reads them back when it handles that message.
	 */
	private int currentScore, lastScore;
	/**
	 * Message codes that handler switches on. Code 101 opens the certificate error dialog, and
	 * code 102 shows currentScore and lastScore.
	 */
	private int influenceRetryCode = 101;
	private int influenceDataCode = 102;

	HashMap<Integer, HashMap<String, String>> cache = new HashMap<Integer, HashMap<String, String>>();
	/**
	 * Message code used for profile image results
	 */
	public final int profileMessage = 11;
	/**
	 * Profile of the shown user
	 */
	User user;
	/**
	 * Kept as a field because the code-91 branch of handler reads the parsed user from its
	 * wallUser after the request finishes.
	 */
	private WallBannerRequest profileRequest;

	Button followButton;
	/**
	 * followRequest holds the latest follow or unfollow request. followAction is set to "follow"
	 * or "unfollow" when the button is clicked, before the confirm dialog opens; the dialog's
	 * confirm handler and the code-92 branch of handler both read it.
	 */
	ParamPutRequestTask followRequest;
	String followAction = "";

	/**
	 * Used for dpToPx when sizing follower avatars; it is created in onCreateView, so it is not
	 * ready before then.
	 */
	TibbrUtils utils;

	Context context;
	private AtomicInteger counter;
	AQuery imageLoader;
	/**
	 * Message code sent by onRequestFailed when a "TABLETPROFILEPIC" request fails with a
	 * certificate error.
	 */
	private int profilePicRetryCode = 101;
	/**
	 * Holds the profile image URL after the code-91 branch has rewritten it to request the
	 * original size.
	 */
	String profileImageUrl;

	/**
	 * Inflates the screen and captures the activity as context. onActivityCreated, handler and
	 * every listener use this context, so it must be set here before onActivityCreated runs.
	 */
	@Override
	public View onCreateView(android.view.LayoutInflater inflater,
			android.view.ViewGroup container,
			android.os.Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		View myView = inflater.inflate(
				R.layout.screen_about_people_new, container, false);
		context = getActivity();
		utils = new TibbrUtils(context);
		return myView;
	}

	/**
	 * OnClickListener for buttons present on this screen
	 */
	View.OnClickListener actionClickListener = new View.OnClickListener() {
		// Switches on the clicked view's id. The back button closes the whole host activity. The
		// chat button opens UIChatScreen and passes the roster details from the loaded user.
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			/** Handles back action button click */
			case R.id.menuBackActionBar:

				getActivity().finish();

				break;

			/** Handles chat button click */
			case R.id.peopleChatButton:

				/** Opens chat activity window */
				intent = new Intent(context, UIChatScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra("rosterName", user.fullName);
				intent.putExtra("rosterLoginName", user.login);
				intent.putExtra("rosterPType", "");
				intent.putExtra("rosterImage", user.profileImageUrl);
				// pMode is "online" only when currentStatus equals "online" with case ignored. Any
				// other status, such as "away", and a null status are both sent as "offline".
				if (user.currentStatus != null && user.currentStatus.equalsIgnoreCase("online")) {
					intent.putExtra("pMode", user.currentStatus);
				} else {
					intent.putExtra("pMode", "offline");
				}
				// The "actions" extra is false when the user's actions include "unfollow", and
				// true otherwise, including when actions is null.
				if(user.actions!=null && user.actions.contains("unfollow")){
					intent.putExtra("actions", false);
				}else{
					intent.putExtra("actions", true);
				}
				context.startActivity(intent);

			default:
				break;
			}
		}
	};

	/**
	 * Updates the content of this screen with the user details
	 * and refreshes sub sections with proper data
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Runs view updates for codes posted by the request callbacks. Because messages are
		// handled one at a time on the handler's thread, the code-102 influence update started
		// inside the code-91 branch cannot be handled until that branch has finished.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == influenceRetryCode) {
				showCertificateErrorDialog(influenceRetryCode);
			} else if (msg.what == influenceDataCode) {
				updateInfluenceScore(currentScore, lastScore);

			} else if (msg.what == profilePicRetryCode) {

				showCertificateErrorDialog(profilePicRetryCode);

			} 
			// profile details have been loaded
			else if (msg.what == 91) { 
				// The server's user replaces any User that onActivityCreated read from the
				// "userModel" extra, so from here on every section reflects the fetched profile.
				user = profileRequest.wallUser;
				// An exception anywhere below is only printed. The finally block still makes the
				// screen visible, so a failure part way through leaves the sections that were
				// already set and skips the rest.
				try {

					/** Load influence score of the user */
					loadInfluenceData(false);

					profileImageUrl = TibbrUtils.extractUrlField(
							user.profileImageUrl, 5);

					// Request the original size image
					profileImageUrl = profileImageUrl.replace("_small",
							"_original");
					// With AQuery, id selects the target view. The image call turns off memory and
					// file caching, passes 0 as the target width and uses the missing-people
					// drawable as the fallback.
					AQuery imgLoader = imageLoader
							.id(profileImage);

					imgLoader.image(
							profileImageUrl, false, false,
							0,
							R.drawable.ic_missing_people_image_medium);

					/** Set full name of user */
					if (user.fullName != null && user.fullName.trim().length() > 0) {
						nameText.setVisibility(View.VISIBLE);
						nameText.setText(user.fullName);
					} else {
						nameText.setText(user.firstName + " " + user.lastName);
					}

					/** set user title to text view, hides it if it is null or empty */
					if (user.title != null && user.title.trim().length() > 0) {
						titleText.setVisibility(View.VISIBLE);
						titleText.setText(user.title);
					} else {
						titleText.setVisibility(View.GONE);
					}

					/** Set user location to text view */
					if (user.location != null
							&& user.location.trim().length() > 0
							&& !user.location.trim().equalsIgnoreCase("null")) {
						locationText.setVisibility(View.VISIBLE);
						locationText.setText(user.location);
					}

					/**
					 * Hide the call button when none of the user's contact numbers is available
					 */
					if ((user.office == null
							|| user.office.trim().length() <= 0 || user.office
							.trim().toString()
							.equalsIgnoreCase("null"))
							&& (user.mobile == null
									|| user.mobile.trim().length() <= 0 || user.mobile
									.trim().toString()
									.equalsIgnoreCase("null"))
									&& (user.phone == null
											|| user.phone.trim().length() <= 0 || user.phone
											.trim().toString()
											.equalsIgnoreCase("null"))) {
						callButton.setVisibility(View.GONE);
					}

					// Builds a new dialog on every click. Each number row and its separator are
					// shown only when that number passes the same null, blank and "null" check.
					callButton
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							final Dialog dialog = new Dialog(context);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.view_user_profile_call_options);
							if (user.mobile != null
									&& user.mobile.trim().length() > 0
									&& !user.mobile.trim()
									.toString()
									.equalsIgnoreCase("null")) {
								TextView mobileText = (TextView) dialog
										.findViewById(R.id.mobile);
								dialog.findViewById(R.id.seperator3)
								.setVisibility(
										View.VISIBLE);
								mobileText
								.setVisibility(View.VISIBLE);

								mobileText
								.setText(context.getResources()
										.getString(
												R.string.mobile_text)
												+ " : "
												+ user.mobile);
								mobileText
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										// ACTION_DIAL opens the dialer with the number filled in
										// but does not place the call. If no activity can handle
										// it, ActivityNotFoundException is caught and a toast is
										// shown.
										String phoneNumber = user.mobile;
										if (phoneNumber != null
												&& phoneNumber.length() > 0) {
											try {
												Intent callIntent = new Intent(
														Intent.ACTION_DIAL);
												callIntent
												.setData(Uri.parse("tel:"
														+ phoneNumber));
												context.startActivity(callIntent);
											} catch (ActivityNotFoundException e) {
												Toast.makeText(
														context,
														context.getResources()
														.getString(
																R.string.phone_number_is_invalid_error_text),
																Toast.LENGTH_LONG)
																.show();
											}
										}
									}
								});
							}

							// This office row works the same way as the mobile row above, using
							// the work phone label and separator.
							if (user.office != null
									&& user.office.trim().length() > 0
									&& !user.office
									.trim()
									.toString()
									.equalsIgnoreCase("null")) {
								TextView phoneText = (TextView) dialog
										.findViewById(R.id.phone);
								dialog.findViewById(R.id.seperator1)
								.setVisibility(
										View.VISIBLE);
								phoneText
								.setVisibility(View.VISIBLE);

								phoneText
								.setText(context.getResources()
										.getString(
												R.string.work_phone_text)
												+ " : "
												+ user.office);
								phoneText
								.setOnClickListener(new OnClickListener() {
									public void onClick(View v) {
										String phoneNumber = user.office;
										if (phoneNumber != null
												&& phoneNumber.length() > 0) {
											try {
												Intent callIntent = new Intent(
														Intent.ACTION_DIAL);
												callIntent
												.setData(Uri.parse("tel:"
														+ phoneNumber));
												context.startActivity(callIntent);
											} catch (ActivityNotFoundException e) {
												Toast.makeText(
														context,
														context.getResources()
														.getString(
																R.string.phone_number_is_invalid_error_text),
																Toast.LENGTH_LONG)
																.show();
											}
										}
									}
								});
							}

							// Cancel only dismisses the dialog; the dialog is not kept anywhere.
							Button cancelButton = (Button) dialog
									.findViewById(R.id.cancelPhone);
							cancelButton
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();

						}
					});
					/** Handle email button click action */
					emailButton
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String email = user.email;
							if (email != null && email.length() > 0) {
								try {
									Uri uri = Uri
											.parse("mailto:"
													+ Uri.encode(email));
									Intent sendIntent = new Intent(
											Intent.ACTION_SENDTO);
									sendIntent.setData(uri);
									context.startActivity(sendIntent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											context,
											context.getResources()
											.getString(
													R.string.email_is_invalid_error_text),
													Toast.LENGTH_LONG).show();
								}
							}
						}
					});

					// The chat button is looked up again here under the same id that
					// onActivityCreated used.
					chatButton = (Button) getActivity()
							.findViewById(R.id.peopleChatButton1);
					// A profile counts as the viewer's own only when both the numeric id and the
					// trimmed login match the logged-in user, with case ignored for the login. On
					// their own profile the chat button is hidden.
					if ((user.id == AppSettings
							.getLoggedInUserId() && user.login
							.toString()
							.trim()
							.equalsIgnoreCase(
									AppSettings
									.getLoggedInUserLoginName()
									.toString()
									.trim()))) {
						chatButton
						.setVisibility(View.GONE);
					} else if (user.currentStatus != null
							&& user.currentStatus.length() > 0) {
						if (user.currentStatus
								.equalsIgnoreCase("online")) {
							// The four arguments are left, top, right and bottom, so the presence
							// icon is drawn below the button text.
							chatButton
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									null,
									context.getResources()
									.getDrawable(
											R.drawable.ic_available));
							chatButton
							.setText(context
									.getResources()
									.getString(
											R.string.online_text));
						} else {
							chatButton
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									null,
									null,
									context.getResources()
									.getDrawable(
											R.drawable.ic_offline));
							chatButton
							.setText(context
									.getResources()
									.getString(
											R.string.offline_text));
						}

					}

					// The listener switches on the clicked view's id, so what happens depends on
					// which case in actionClickListener matches this button's id.
					chatButton
					.setOnClickListener(actionClickListener);

					// On the viewer's own profile, the edit button replaces the follow button. On
					// anyone else's profile, the follow button is shown and styled from
					// user.actions.
					final Button editProfileButton = (Button) getActivity()
							.findViewById(R.id.editProfileButton1);

					followButton = (Button) getActivity()
							.findViewById(
									R.id.peopleFollowUnfollowButton1);
					if ((user.id == AppSettings
							.getLoggedInUserId() && user.login
							.toString()
							.trim()
							.equalsIgnoreCase(
									AppSettings
									.getLoggedInUserLoginName()
									.toString()
									.trim()))) {
						chatButton
						.setVisibility(View.GONE);
						editProfileButton
						.setVisibility(View.VISIBLE);
						followButton
						.setVisibility(View.GONE);
					} else {
						editProfileButton
						.setVisibility(View.GONE);
						followButton
						.setVisibility(View.VISIBLE);
						// The first match in the order "follow", "unfollow", "pending" decides the
						// look. If none matches, the button keeps its earlier background and
						// label.
						if(user.actions.contains("follow")){
							followButton.setBackground(context.getResources()
									.getDrawable(
											R.drawable.background_rounded_button_blue));
							followButton.setText(context.getResources()
									.getString(R.string.follow_button));
							followButton.setTextColor(context.getResources().getColor(R.color.white));

						}else if(user.actions.contains("unfollow")){
							followButton.setBackground(context.getResources()
									.getDrawable(
											R.drawable.background_rounded_button_gray_outline));
							followButton.setText(context.getResources()
									.getString(R.string.following_button));
							followButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
						}else if(user.actions.contains("pending")){
							followButton.setBackground(context.getResources()
									.getDrawable(
											R.drawable.background_rounded_button_gray_outline));
							followButton.setText(context.getResources()
									.getString(R.string.pending_title));
							followButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
						}
					}
					editProfileButton
					.setOnClickListener(new OnClickListener() {

						public void onClick(
								View v) {
							context.startActivity(new Intent(context,
									UIEditProfile.class));

						}
					});
					// The button's current label is its state. It is compared with the localized
					// follow and following strings, with case ignored, to decide which confirm
					// dialog to open; any other label, such as pending, opens nothing.
					followButton
					.setOnClickListener(new OnClickListener() {
						public void onClick(
								View v) {
							if (followButton
									.getText()
									.toString()
									.equalsIgnoreCase(
											context.getString(R.string.follow_button))) {
								// followAction is set before the dialog appears so that the
								// confirm handler and the later code-92 update know which request
								// was made.
								followAction = "follow";
								final String title = context
										.getResources()
										.getString(
												R.string.follow_button);
								new AlertDialog.Builder(
										context)
								.setTitle(
										title)
										.setMessage(
												context.getResources()
												.getString(
														R.string.are_you_sure_text))
														.setPositiveButton(
																context.getResources()
																.getString(
																		R.string.confirm_button),
																new DialogInterface.OnClickListener() {
																	// A URL is built only when the dialog title equals
																	// the follow_title or unfollow_title string and
																	// followAction agrees with it. In that case the
																	// local following count changes by one and a FOLLOW
																	// or UNFOLLOW broadcast is sent before the request
																	// runs. If neither condition holds, url stays null.
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		String url = null;
																		if(title.equals(context.getResources().getString(R.string.unfollow_title)) &&
																				followAction.equalsIgnoreCase("unfollow")
																				){
																			url = TibbrUtils
																					.buildFullUrl(ApiUrls
																							.buildUnfollowUrl(
																									AppSettings
																									.getLoggedInUserId(),
																									user.id));
																			AppSettings.setFollowingCount(AppSettings.getFollowingCount()-1);
																			Intent on_unfollow = new Intent(
																					"com.tibco.tibbr.android.UNFOLLOW");
																			on_unfollow.putExtra("selfUserId", user.id);
																			context.sendBroadcast(on_unfollow);
																		}else if(title.equals(context.getResources().getString(R.string.follow_title))
																				&& followAction.equalsIgnoreCase("follow")){
																			url = TibbrUtils
																					.buildFullUrl(ApiUrls
																							.buildFollowUrl(
																									AppSettings
																									.getLoggedInUserId(),
																									user.id));
																			AppSettings.setFollowingCount(AppSettings.getFollowingCount()+1);
																			Intent on_follow = new Intent(
																					"com.tibco.tibbr.android.FOLLOW");
																			on_follow.putExtra("selfUserId", user.id);
																			context.sendBroadcast(on_follow);
																		}

																				// The task reports back to this fragment.
																				// onRequestFinished sends code 92 when the finished
																				// request's tag is "follow" or "unfollow", and
																				// caching is turned off so the PUT reaches the
																				// server.
																				followRequest = new ParamPutRequestTask(
																						context,
																						UIAboutPeopleScreenNew.this);
																				followRequest.useCache = false;
																				followRequest.delegate = UIAboutPeopleScreenNew.this;
																				followRequest
																				.execute(followAction,
																						url);
																	}
																})
																.setNegativeButton(
																		context.getResources()
																		.getString(
																				R.string.cancel_text_capital_button),
																				null).show();
							} else if (followButton
									.getText()
									.toString()
									.equalsIgnoreCase(
											context.getString(R.string.following_button))) {
								// Same flow as the follow branch, for a button that currently
								// reads as following.
								followAction = "unfollow";
								final String title = context
										.getResources()
										.getString(
												R.string.unfollow_button);
								new AlertDialog.Builder(
										context)
								.setTitle(
										title)
										.setMessage(
												context.getResources()
												.getString(
														R.string.are_you_sure_text))
														.setPositiveButton(
																context.getResources()
																.getString(
																		R.string.confirm_button),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		String url = null;
																		// This is the same URL, count and broadcast
																		// selection as in the follow dialog; the dialog
																		// title and followAction together pick the branch.
																		if(title.equals(context.getResources().getString(R.string.unfollow_title)) &&
																				followAction.equalsIgnoreCase("unfollow")
																				){
																			url = TibbrUtils
																					.buildFullUrl(ApiUrls
																							.buildUnfollowUrl(
																									AppSettings
																									.getLoggedInUserId(),
																									user.id));
																			AppSettings.setFollowingCount(AppSettings.getFollowingCount()-1);
																			Intent on_unfollow = new Intent(
																					"com.tibco.tibbr.android.UNFOLLOW");
																			on_unfollow.putExtra("selfUserId", user.id);
																			context.sendBroadcast(on_unfollow);
																		}else if(title.equals(context.getResources().getString(R.string.follow_title)) 
																				&& followAction.equalsIgnoreCase("follow")){
																			url = TibbrUtils
																					.buildFullUrl(ApiUrls
																							.buildFollowUrl(
																									AppSettings
																									.getLoggedInUserId(),
																									user.id));
																			AppSettings.setFollowingCount(AppSettings.getFollowingCount()+1);
																			Intent on_follow = new Intent(
																					"com.tibco.tibbr.android.FOLLOW");
																			on_follow.putExtra("selfUserId", user.id);
																			context.sendBroadcast(on_follow);
																		}
																			followRequest = new ParamPutRequestTask(
																					context,
																					UIAboutPeopleScreenNew.this);
																			followRequest.useCache = false;
																			followRequest.delegate = UIAboutPeopleScreenNew.this;
																			followRequest
																			.execute(followAction,
																					url);
																	}
																})
																.setNegativeButton(
																		context.getResources()
																		.getString(
																				R.string.cancel_text_capital_button),
																				null).show();


							}
						}
					});
					// Each of the department, company and about sections is hidden when its value
					// is null or blank, so a section left from an earlier load does not stay
					// visible.
					if (user.department != null
							&& user.department.trim().length() > 0) {
						departmentContainer
						.setVisibility(View.VISIBLE);
						departmentText
						.setText(user.department);

					} else {
						departmentContainer
						.setVisibility(View.GONE);
					}

					if (user.company != null
							&& user.company.trim().length() > 0) {
						companyContainer
						.setVisibility(View.VISIBLE);
						companyText
						.setText(user.company);
					} else {
						companyContainer
						.setVisibility(View.GONE);
					}

					// The about title puts the person's name into the about_person_title format
					// string, falling back to first and last name in the same way as the name
					// line.
					if (user.description != null
							&& user.description.trim().length() > 0) {
						aboutContainer
						.setVisibility(View.VISIBLE);
						aboutValueText
						.setText(user.description);
						if (user.fullName!=null && user.fullName.trim().length()>0) {
							aboutTitleText
							.setText(getResources()
									.getString(
											R.string.about_person_title,
											user.fullName));

						} else {
							aboutTitleText
							.setText(getResources()
									.getString(
											R.string.about_person_title,
											user.firstName
											+ " "
											+ user.lastName));

						}
					} else {
						aboutContainer
						.setVisibility(View.GONE);
					}
					// Avatars are built into a new LinearLayout, and old children are removed
					// before it is added so that a second load does not stack rows. The count
					// button shows user.followersCount rather than the list size, so 10 avatars
					// can sit beside a count of 250.
					if (user.followers != null
							&& user.followers.size() > 0) {
						int followersCount = user.followers
								.size();
						ArrayList<User> followers = user.followers;
						if (followers != null
								&& followersCount > 0) {
							HorizontalScrollView followersContainer = (HorizontalScrollView) getActivity()
									.findViewById(
											R.id.peopleFollowersScrollContainer1);
							followersContainer
							.setVisibility(View.VISIBLE);
							LinearLayout linearLayout = new LinearLayout(
									context);
							for (int i = 0; i < followersCount; i++) {
								addFollowerAvatar(
										linearLayout,
										followers.get(i),
										imageLoader);
							}
							if (followersContainer
									.getChildCount() > 0) {
								followersContainer
								.removeAllViews();
							}
							linearLayout
							.setGravity(Gravity.CENTER_HORIZONTAL 
									| Gravity.CENTER_VERTICAL);
							followersContainer
							.addView(linearLayout);

						}
						Button seeAllFollowersButton = (Button) getActivity()
								.findViewById(
										R.id.seeAllFollowersButton1);
						seeAllFollowersButton
						.setText(context.getResources()
								.getString(
										R.string.followers_count_text,
										user.followersCount));
						seeAllFollowersButton
						.setVisibility(View.VISIBLE);
						seeAllFollowersButton
						.setOnClickListener(new OnClickListener() {

							public void onClick(
									View v) {
								// Opens the full follower list for this user; UIShowPeopleList
								// receives the controller name "TIBBR_USER_FOLLOWERS" and the user
								// id.
								Intent intent = new Intent(
										UIAboutPeopleScreenNew.this.context,
										UIShowPeopleList.class);
								intent.putExtra("controller",
										"TIBBR_USER_FOLLOWERS");
								intent.putExtra("id", user.id);
								context.startActivity(intent);

							}
						});
					} else {
						// With no followers, the whole followers section is hidden, not just the
						// scroll row.
						LinearLayout followersContainer = (LinearLayout) getActivity()
								.findViewById(
										R.id.FollowersContainer1);
						followersContainer
						.setVisibility(View.GONE);

					}

					// idols is the list of people this user follows. The row is built the same way
					// as the followers row but without clearing old children, and the button shows
					// user.idolsCount.
					if (user.idols != null && user.idols.size() > 0) {
						int followingCount = user.idols
								.size();
						ArrayList<User> following = user.idols;
						if (following != null
								&& followingCount > 0) {
							HorizontalScrollView followingContainer = (HorizontalScrollView) getActivity()
									.findViewById(
											R.id.peopleFollowingScrollContainer1);
							followingContainer
							.setVisibility(View.VISIBLE);
							LinearLayout linearLayout = new LinearLayout(
									context);
							for (int i = 0; i < followingCount; i++) {
								addFollowerAvatar(
										linearLayout,
										following.get(i),
										imageLoader);
							}
							followingContainer
							.addView(linearLayout);

						}
						Button seeAllFollowersButton = (Button) getActivity()
								.findViewById(
										R.id.seeAllFollowingButton1);
						seeAllFollowersButton
						.setText(context.getResources().getString(
								R.string.following_count_text,
								user.idolsCount));
						seeAllFollowersButton
						.setVisibility(View.VISIBLE);
						seeAllFollowersButton
						.setOnClickListener(new OnClickListener() {

							public void onClick(
									View v) {
								Intent intent = new Intent(
										UIAboutPeopleScreenNew.this.context,
										UIShowPeopleList.class);
								intent.putExtra("controller",
										"TIBBR_USER_FOLLOWING");
								intent.putExtra("id", user.id);
								context.startActivity(intent);

							}
						});

					} else {
						LinearLayout followingContainer = (LinearLayout) getActivity()
								.findViewById(
										R.id.FollowingContainer1);
						followingContainer
						.setVisibility(View.GONE);

					}

					// The email line is made visible even when user.email is null or empty.
					// Clicking it trims the address and does nothing if the trimmed address is
					// blank.
					emailText
					.setVisibility(View.VISIBLE);
					emailText.setText(user.email);
					emailText.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String email = user.email != null ? user.email.trim() : null;
							if (email != null && email.length() > 0) {
								try {
									Uri uri = Uri.parse("mailto:"
											+ Uri.encode(email));
									Intent sendIntent = new Intent(
											Intent.ACTION_SENDTO);
									sendIntent.setData(uri);
									context.startActivity(sendIntent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(
											context,
											context.getResources()
											.getString(
													R.string.email_is_invalid_error_text),
													Toast.LENGTH_LONG).show();
								}
							}

						}
					});

					// The work number row uses the same null, blank and "null" check as the call
					// button, and dials the trimmed number when tapped.
					if (user.office != null
							&& user.office.trim().length() > 0
							&& !user.office
							.trim()
							.toString()
							.equalsIgnoreCase("null")) {
						workPhoneText
						.setVisibility(View.VISIBLE);

						workPhoneText
						.setText(context.getResources()
								.getString(
										R.string.work_phone_text)
										+ " : " + user.office);
						workPhoneText
						.setOnClickListener(new OnClickListener() {
							public void onClick(
									View v) {
								String phoneNumber = user.office
										.trim();
								if (phoneNumber != null
										&& phoneNumber
										.length() > 0) {
									try {
										Intent callIntent = new Intent(
												Intent.ACTION_DIAL);
										callIntent
										.setData(Uri
												.parse("tel:"
														+ phoneNumber));
										context.startActivity(callIntent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												context,
												context.getResources()
												.getString(
														R.string.phone_number_is_invalid_error_text),
														Toast.LENGTH_LONG)
														.show();
									}
								}

							}

						});
					} else {
						workPhoneText
						.setVisibility(View.GONE);
					}

					// The mobile row mirrors the work row, using the mobile label.
					if (user.mobile != null
							&& user.mobile.trim().length() > 0
							&& !user.mobile
							.trim()
							.toString()
							.equalsIgnoreCase("null")) {
						mobilePhoneText
						.setVisibility(View.VISIBLE);

						mobilePhoneText
						.setText(context
								.getResources()
								.getString(
										R.string.mobile_text)
										+ " : " + user.mobile);
						mobilePhoneText
						.setOnClickListener(new OnClickListener() {
							public void onClick(
									View v) {
								String phoneNumber = user.mobile
										.trim();
								if (phoneNumber != null
										&& phoneNumber
										.length() > 0) {
									try {
										Intent callIntent = new Intent(
												Intent.ACTION_DIAL);
										callIntent
										.setData(Uri
												.parse("tel:"
														+ phoneNumber));
										context.startActivity(callIntent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												context,
												context.getResources()
												.getString(
														R.string.phone_number_is_invalid_error_text),
														Toast.LENGTH_LONG)
														.show();
									}
								}

							}

						});
					} else {
						mobilePhoneText
						.setVisibility(View.GONE);
					}

					// Old chips are removed first, so reloading does not duplicate them. Entries
					// whose text is empty are skipped, and each remaining speciality becomes a
					// styled, non-clickable button in the flow layout.
					if (user.specialities != null && user.specialities.size() > 0) {
						specialitiesMainContainer.setVisibility(View.VISIBLE);
						specialitiesContainer.removeAllViews();
						
						for (int i = 0; i < user.specialities.size(); i++) {
							if (user.specialities.get(i)
									.toString().length() > 0) {
								Button specialityButton = new Button(context);
								FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(10, 10);
								specialityButton.setText(user.specialities.get(i).toString());
								specialityButton.setTypeface(Typeface.DEFAULT);
								specialityButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
								specialityButton.setBackgroundDrawable(context.getResources()
										.getDrawable(R.drawable.specialities_button_rounded));
								specialityButton.setTextColor(context.getResources()
										.getColor(R.color.grey_black));
								specialitiesContainer.addView(specialityButton, params);
							}
						}
					} else {
						specialitiesMainContainer
								.setVisibility(View.GONE);

					}
					// Builds a breadcrumb of ancestor links joined by " > " and ending with the
					// shown user. For example, ancestors A (id 3) and B (id 7) above user C (id 9)
					// give "A > B > C". The links point to .../User/3/A, .../User/7/B and
					// .../User/9/C, the same form that onActivityCreated parses.
					if (user.userAncestors != null) {
						reportingStructureContainer
						.setVisibility(View.VISIBLE);
						String htmlString = null;
						boolean firstItem = true;
						for (int i = 0; i < user.userAncestors
								.size(); i++) {
							if (firstItem) {
								// TextUtils.htmlEncode escapes quotes and angle brackets in names,
								// so a name like O'Neil cannot end the single-quoted href early.
								// String.valueOf turns a null name into the text "null".
								htmlString = "<a href='com.tibco.tibbr.android://tibbr/User/"
										+ user.userAncestors
										.get(i).id
										+ "/"
										+ TextUtils.htmlEncode(String.valueOf(user.userAncestors
										.get(i).fullName))
										+ "'> "
						                + TextUtils.htmlEncode(String.valueOf(user.userAncestors.get(i).fullName))
						                + " </a>";
								firstItem = false;
							} else {
								htmlString += " > <a href='com.tibco.tibbr.android://tibbr/User/"
										+ user.userAncestors
								.get(i).id
								+ "/"
								+ TextUtils.htmlEncode(String.valueOf(user.userAncestors
								.get(i).fullName))
								+ "'> "
				                + TextUtils.htmlEncode(String.valueOf(user.userAncestors.get(i).fullName))
				                + " </a>";
							}
						}
						// firstItem is still true only when the ancestor list is empty; then the
						// breadcrumb is just the user's own link.
						if (firstItem) {
							reportingStructureText
							.setText(Html
									.fromHtml("<a href='com.tibco.tibbr.android://tibbr/User/"
											+ user.id
											+ "/"
											+ TextUtils.htmlEncode(String.valueOf(user.fullName))
											+ "'> "
											+ TextUtils.htmlEncode(String.valueOf(user.fullName))
											+ " </a>"));
							// LinkMovementMethod makes the links respond to taps. It must be set
							// before removeUnderlines, whose Spannable cast depends on the text
							// being stored as spannable.
							reportingStructureText
							.setMovementMethod(LinkMovementMethod.getInstance());
							removeUnderlines(reportingStructureText);
						} else {
							htmlString += " > <a href='com.tibco.tibbr.android://tibbr/User/"
									+ user.id
									+ "/"
									+ TextUtils.htmlEncode(String.valueOf(user.fullName))
									+ "'> "
					                + TextUtils.htmlEncode(String.valueOf(user.fullName))
					                + " </a>";

							reportingStructureText
							.setText(Html
									.fromHtml(htmlString));
							reportingStructureText
							.setMovementMethod(LinkMovementMethod.getInstance());
							removeUnderlines(reportingStructureText);
						}
					} else {
						reportingStructureContainer
						.setVisibility(View.GONE);

					}

					// This resets the score to 0 with a change of 0. The influence request started
					// above posts code 102 only after this branch returns, so the real scores then
					// replace these zeros.
					updateInfluenceScore(0, 0);

					// Old social chips are removed before one "Linkedin" button is added, and
					// tapping it opens the stored profile URL with ACTION_VIEW. When there is no
					// LinkedIn URL, only the section label is hidden.
					if (user.linkedinProfileUrl != null
							&& user.linkedinProfileUrl.trim().length() > 0) {
						socialText.setVisibility(View.VISIBLE);
						socialContainer.removeAllViews();
						
						final String linkedinUrl = user.linkedinProfileUrl;
						Button linkedinButton = new Button(context);
						FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(10, 10);
						linkedinButton.setText("Linkedin");
						linkedinButton.setTypeface(Typeface.DEFAULT);
						linkedinButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
						linkedinButton.setBackgroundDrawable(context.getResources()
								.getDrawable(R.drawable.specialities_button_rounded));
						linkedinButton.setTextColor(context.getResources()
								.getColor(R.color.grey_black));
						linkedinButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkedinUrl)));
							}
						});
						socialContainer.addView(linkedinButton, params);

					} else {
						socialText.setVisibility(View.GONE);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					// Runs whether or not filling the sections threw, so the screen container is
					// always shown once the profile message arrives.
					screenContainer
					.setVisibility(View.VISIBLE);
				}
			}else if (msg.what == 92) {
               // "unfollow" is tested first because it contains "follow". After an unfollow the
               // button goes back to the blue Follow style, and after a follow it shows the gray
               // Following style.
               if(followAction.contains("unfollow")){
				followButton.setBackground(context.getResources()
						.getDrawable(
								R.drawable.background_rounded_button_blue));
				followButton.setText(context.getResources()
						.getString(R.string.follow_button));
				followButton.setTextColor(context.getResources().getColor(R.color.white));
               }else if(followAction.contains("follow")){
   				followButton.setBackground(context.getResources()
						.getDrawable(
								R.drawable.background_rounded_button_gray_outline));
				followButton.setText(context.getResources()
						.getString(R.string.following_button));
				followButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
               }
			}
		};
	};

	/**
	 * Opens a dialog that cannot be cancelled and offers a choice after a certificate error. Yes
	 * retries the influence request with caching on, but only for influenceRetryCode; for other
	 * codes it just closes. No logs the user out. If the activity window is gone, the
	 * BadTokenException is caught and printed.
	 */
	public void showCertificateErrorDialog(final int code) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(
					R.string.server_certificate_error_dialog_title));
			builder.setMessage(context.getResources().getString(
					R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(context.getResources().getString(
					R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (code == influenceRetryCode) {
								loadInfluenceData(true);
							} 
							dialog.dismiss();

						}
					});
			builder.setNegativeButton(
					context.getResources().getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
			builder.show();
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/** Calculate and sets influence score for tibbr users */
	final void updateInfluenceScore(int thisWeek, int lastWeek) {
		try {

			/** Adding influence score to layout */
			influenceScoreValue.setText(String.valueOf(thisWeek));

			int subStract = thisWeek - lastWeek;
			if (subStract >= 0) {
				influenceLastWeekValue
				.setText(getResources().getString(
								R.string.infliuence_last_week_text,
								subStract));
			} else {
				influenceLastWeekValue
				.setText(getResources().getString(
										R.string.infliuence_last_week_down_text,
										Math.abs(subStract)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Adds one tappable avatar for a follower to linearLayout. The avatar is 50dp square with a
	 * 5dp margin on every side, its image uses AQuery with memory and file caching on, and tapping
	 * it opens that person's wall in UIUserWallScreenPager.
	 */
	final void addFollowerAvatar(LinearLayout linearLayout, final User follower,
			AQuery imgLoader) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// Inflate avatar layout
		View circularImageLayout = inflater.inflate(
				R.layout.circular_image_container, null);

		// Set circular image view
		CircularImageView circularImageView = (CircularImageView) circularImageLayout
				.findViewById(R.id.profileImage);

		ViewGroup.MarginLayoutParams margins = new ViewGroup.MarginLayoutParams(
				utils.dpToPx(50), utils.dpToPx(50));
		// AQuery's id call retargets the shared loader, so each avatar's image request goes to its
		// own view.
		imgLoader = imgLoader.id(circularImageView);
		imgLoader.image(TibbrUtils.extractUrlField(
				follower.profileImageUrl, 5), true, true);
		circularImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (follower != null) {
					Intent intent = new Intent(context,
							UIUserWallScreenPager.class);
					intent.putExtra("userId", follower.id);
					context.startActivity(intent);

				}

			}
		});

		int padding = utils.dpToPx(5);
		margins.setMargins(padding, padding, padding, padding);

		// Add avatar as a child
		linearLayout.addView(circularImageView, margins);
	}
	/**
	 * Swaps every URLSpan in the text for a URLSpanNoUnderline over the same range, keeping each
	 * link's URL. The cast needs setMovementMethod to have run first, because that makes TextView
	 * store its text as Spannable.
	 */
	final void removeUnderlines(TextView textView) {
		Spannable spannable = (Spannable) textView.getText();
		URLSpan[] spans = spannable.getSpans(0, spannable.length(),
				URLSpan.class);

		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			span = new URLSpanNoUnderline(span.getURL());
			spannable.setSpan(span, start, end, 0);
		}
		// Sets the text again so the TextView redraws with the replaced spans.
		textView.setText(spannable);
	}

	/**
	 * Works out userId from several sources, where each later one overrides the earlier. The order
	 * is the data URI, the people-menu extras, the plain "userId" extra and finally a serialized
	 * "userModel". It then binds the views, starts the profile request and registers the
	 * receivers.
	 */
	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		counter = new AtomicInteger();
		imageLoader = new AQuery(context);

		if (getActivity().getIntent().getData() != null) {
			String uri = getActivity().getIntent().getData().toString();
			if (uri.contains("/User")) {
				String id = uri.substring(uri.indexOf("com.tibco.tibbr.android://tibbr/User/") + "com.tibco.tibbr.android://tibbr/User/".length(),
								uri.lastIndexOf("/"));
				String userDomain = uri.substring(uri.lastIndexOf("/") + 1, uri.length());
				// The host activity must be a UIUserWallScreenPager, because the casts here and
				// below write its fields directly.
				userId = Integer.parseInt(id);
				((UIUserWallScreenPager) context).userDomain = userDomain;

			}
		}

		if ((getActivity().getIntent()
				.getBooleanExtra("isFromPeopleMenu", false)) == true) {
			userId = (Integer) getActivity().getIntent().getExtras().get("userId");
			((UIUserWallScreenPager) context).userDomain = (String) getActivity()
					.getIntent().getExtras().get("displayName");
			((UIUserWallScreenPager) context).userName = (String) getActivity()
					.getIntent().getExtras().get("userName");
		}

		// If there are no extras or no "userId", the exception is swallowed and userId keeps the
		// value from the URI.
		try {
			userId = (Integer) getActivity().getIntent().getExtras().get("userId");
		} catch (Exception e) {

		}
		user = (User) getActivity().getIntent().getSerializableExtra("userModel");
		// A serialized User overrides any id read above. The code-91 branch later replaces the
		// object itself with the fetched one.
		if (user != null) {
			userId = user.id;
		}

		// Views are looked up through the activity; this works because the fragment's view is
		// attached by the time onActivityCreated runs.
		screenContainer = (RelativeLayout) getActivity()
				.findViewById(R.id.aboutScreenContainer);
		profileImage = (ImageView) getActivity()
				.findViewById(R.id.peopleProfileImage1);
		chatButton = (Button) getActivity().findViewById(R.id.peopleChatButton1);
		nameText = (TextView) getActivity()
				.findViewById(R.id.peopleProfileName1);
		titleText = (TextView) getActivity().findViewById(R.id.peopleTitle1);

		callButton = (Button) getActivity().findViewById(R.id.callButton1);
		emailButton = (Button) getActivity().findViewById(R.id.emailButton1);
		locationText = (TextView) getActivity()
				.findViewById(R.id.peopleLocation1);
		departmentContainer = (LinearLayout) getActivity()
				.findViewById(R.id.departmentContainer);
		departmentText = (TextView) getActivity()
				.findViewById(R.id.departmentTextView);
		companyContainer = (LinearLayout) getActivity()
				.findViewById(R.id.companyContainer);
		companyText = (TextView) getActivity()
				.findViewById(R.id.companyTextView);
		aboutContainer = (LinearLayout) getActivity()
				.findViewById(R.id.aboutContainer);
		aboutTitleText = (TextView) getActivity()
				.findViewById(R.id.aboutUserTitleTextView);
		aboutValueText = (TextView) getActivity()
				.findViewById(R.id.aboutUserValueTextView);

		specialitiesMainContainer = (LinearLayout) getActivity()
				.findViewById(R.id.specialitiesMainContainer);
		specialitiesContainer = (FlowLayout) getActivity().findViewById(
				R.id.specialitiesContainer);
		reportingStructureContainer = (LinearLayout) getActivity()
				.findViewById(R.id.reportingStructureContainer);
		reportingStructureText = (TextView) getActivity()
				.findViewById(R.id.reportingStructureTextView);

		influenceScoreValue = (TextView) getActivity()
				.findViewById(R.id.influenceScoreValueTextView);
		influenceLastWeekValue = (TextView) getActivity()
				.findViewById(R.id.influenceScoreLastWeekTextView);

		socialContainer = (FlowLayout) getActivity().findViewById(
				R.id.socialContainer);
		socialText = (TextView) getActivity().findViewById(
				R.id.socialTextView);

		loadingContainer = (RelativeLayout) getActivity()
				.findViewById(R.id.loadingContainer);
		loadingText = (TextView) getActivity()
				.findViewById(R.id.loadingText);

		emailText = (TextView) getActivity()
				.findViewById(R.id.contactMailValueTextView);
		workPhoneText = (TextView) getActivity()
				.findViewById(R.id.contactPhoneValueTextView);
		mobilePhoneText = (TextView) getActivity()
				.findViewById(R.id.contactMobilePhoneValueTextView);
		// posts tab button click handler
		final TextView postsTabButton = (TextView) getActivity()
				.findViewById(R.id.recentTabButton1);
		// The posts tab button moves the host pager back to page 0.
		postsTabButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				((UIUserWallScreenPager) context).viewPager.setCurrentItem(0);

			}
		});

		// userId + "" passes the id as text to the URL builder; if nothing above set it, it is 0.
		String personProfileUrl = TibbrUtils.buildFullUrl(ApiUrls
				.buildPersonProfileUrl(userId + ""));
		

		// The endpoint "aboutUser" matches the tag that onRequestFinished turns into code 91,
		// which fills the screen. The cache is off so each open shows the server's latest data.
		profileRequest = new WallBannerRequest(context, this);
		profileRequest.useCache = false;
		profileRequest.delegate = UIAboutPeopleScreenNew.this;
		profileRequest.endpoint = "aboutUser";
		profileRequest.execute(personProfileUrl);
		

		// All three receivers are registered with the app's broadcast permission, so only senders
		// holding it reach them. These registrations are paired one-to-one with the unregister
		// calls in onDestroyView.
		IntentFilter intf = new IntentFilter();
		intf.addAction("TIBBR_PROFILE_CHANGE");
		getActivity().registerReceiver(profileUpdateReceiver, intf, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter intfFollow = new IntentFilter();
		intfFollow.addAction("com.tibco.tibbr.android.FOLLOW");
		getActivity().registerReceiver(followReceiver, intfFollow, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter intfUnFollow = new IntentFilter();
		intfUnFollow.addAction("com.tibco.tibbr.android.UNFOLLOW");
		getActivity().registerReceiver(unfollowReceiver, intfUnFollow, AppConstants.APP_BROADCAST_PERMISSION, null);

	}

	@Override
	public void onDestroyView() {
		// unregisterReceiver throws if a receiver is not registered, so this relies on
		// onActivityCreated having registered all three. They are unregistered before
		// super.onDestroyView.
		getActivity().unregisterReceiver(profileUpdateReceiver);
		getActivity().unregisterReceiver(followReceiver);
		getActivity().unregisterReceiver(unfollowReceiver);
		super.onDestroyView();
	}
	
	/**
	 * This method loads the influence score of the shown user
	 */
	final void loadInfluenceData(
			final boolean reload) {

		// Reads user.id, so it may only be called once user is set, as it is in the code-91 branch
		// and on retry. The result comes back to onRequestFinished with the tag
		// "GET_INFLUENCE_DATA", and cacheable follows reload.
		String influenceServerUrl = TibbrUtils.buildFullUrl(ApiUrls
				.buildInfluenceDataUrl(user.id));
		FormSubmitTask influenceRequest = new FormSubmitTask(
				context);
		influenceRequest.cacheable = reload;
		influenceRequest.httpMethod = "GET";

		influenceRequest.delegate = UIAboutPeopleScreenNew.this;
		influenceRequest.execute(
				influenceServerUrl, null,
				"GET_INFLUENCE_DATA");
	}

	// Custom URLSpan class to remove underline from links
	public class URLSpanNoUnderline extends URLSpan {
		/**
		 * A link span drawn without an underline and in the blue_public color; removeUnderlines
		 * uses it for the reporting-structure links.
		 */
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void onClick(View widget) {
			super.onClick(widget);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// super sets the default link style first, and the underline and color are overridden
			// after it so these settings are the ones that apply.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(context.getResources().getColor(
					R.color.blue_public));
		}
	}

	/**
	 * Refreshes the visible fields from the logged-in user's stored settings, not from the user
	 * object, when the shown profile is the logged-in user's. The call button only considers the
	 * work and mobile numbers, and this path only ever hides it.
	 */
	BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			// Only the viewer's own profile is refreshed, using the same id and login match as the
			// handler. Broadcasts that arrive before the profile loads, while user is still null,
			// are ignored.
			if (user == null || !(user.id == AppSettings.getLoggedInUserId() && user.login.toString().trim().equalsIgnoreCase(AppSettings.getLoggedInUserLoginName().toString().trim()))) {
				return;
			}

			try {
				/** Set full name of user */
				nameText.setText(AppSettings.getUserFullName());

				if (AppSettings.getLoggedInUserDept() != null
						&& AppSettings.getLoggedInUserDept().trim().length() > 0) {
					departmentContainer
							.setVisibility(View.VISIBLE);
					departmentText
							.setText(AppSettings.getLoggedInUserDept());

				} else {
					departmentContainer
							.setVisibility(View.GONE);
				}

				if (AppSettings.getLoggedInUserComp() != null
						&& AppSettings.getLoggedInUserComp().trim().length() > 0) {
					companyContainer
							.setVisibility(View.VISIBLE);
					companyText
							.setText(AppSettings.getLoggedInUserComp());
				} else {
					companyContainer
							.setVisibility(View.GONE);
				}

				if (AppSettings
						.getUserDescription() != null
						&& AppSettings
								.getUserDescription()
								.trim().length() > 0) {
					aboutContainer
							.setVisibility(View.VISIBLE);
					aboutValueText
							.setText(AppSettings
									.getUserDescription());
					aboutTitleText
							.setText(getResources()
									.getString(
											R.string.about_person_title,
											AppSettings
													.getUserFullName()));
				} else {
					aboutContainer
							.setVisibility(View.GONE);
				}

				// Read early; the image is reloaded at the end only when a stored image URL
				// exists.
				String lastModifiedLoggedInUserProfileImage = AppSettings
						.getLoggedInUserProfileImage();

				if (AppSettings.getLoggedInUserTitle() != null
						&& AppSettings.getLoggedInUserTitle().trim()
								.length() > 0
						&& !AppSettings.getLoggedInUserTitle()
								.trim().toString()
								.equalsIgnoreCase("null")) {
					titleText.setVisibility(View.VISIBLE);
					titleText
							.setText(AppSettings
									.getLoggedInUserTitle());
				} else {
					titleText
							.setVisibility(View.GONE);
				}

				if (AppSettings.getUserLocation() != null
						&& AppSettings.getUserLocation().trim()
								.length() > 0
						&& !AppSettings
								.getUserLocation().trim()
								.toString()
								.equalsIgnoreCase("null")) {
					locationText
							.setVisibility(View.VISIBLE);
					locationText
							.setText(AppSettings
									.getUserLocation());
				} else {
					locationText
							.setVisibility(View.GONE);

				}

				workPhone = AppSettings
						.getLoggedInUserPhoneNo();
				mobilePhone = AppSettings.getLoggedInUserMobileNo();
				// The button is looked up through getView(), so this needs the fragment's view to
				// still exist when the broadcast arrives.
				callButton = (Button) getView()
						.findViewById(R.id.callButton1);
				if ((workPhone == null
						|| workPhone.trim().length() <= 0 || workPhone
						.trim().toString()
						.equalsIgnoreCase("null"))
						&& (mobilePhone == null
								|| mobilePhone.trim().length() <= 0 || mobilePhone
								.trim().toString()
								.equalsIgnoreCase("null"))) {
					callButton.setVisibility(View.GONE);
				}

				callButton
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								final Dialog dialog = new Dialog(
										context);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog.setContentView(R.layout.view_user_profile_call_options);
								if (mobilePhone != null
										&& mobilePhone.trim().length() > 0
										&& !mobilePhone
												.trim()
												.toString()
												.equalsIgnoreCase(
														"null")) {
									TextView mobileText = (TextView) dialog
											.findViewById(R.id.mobile);
									mobileText
											.setVisibility(View.VISIBLE);
									dialog.findViewById(
											R.id.seperator3)
											.setVisibility(
													View.VISIBLE);
									mobileText
											.setText(getActivity()
													.getResources()
													.getString(
															R.string.mobile_text)
													+ " : "
													+ mobilePhone);
									mobileText
											.setOnClickListener(new OnClickListener() {
												public void onClick(
														View v) {
													String phoneNumber = mobilePhone;
													if (phoneNumber != null
															&& phoneNumber
																	.length() > 0) {
														try {
															Intent callIntent = new Intent(
																	Intent.ACTION_DIAL);
															callIntent
																	.setData(Uri
																			.parse("tel:"
																					+ phoneNumber));
															context.startActivity(callIntent);
														} catch (ActivityNotFoundException e) {
															Toast.makeText(
																	context,
																	context.getResources()
																			.getString(
																					R.string.phone_number_is_invalid_error_text),
																	Toast.LENGTH_LONG)
																	.show();
														}
													}

												}

											});
								}

								if (workPhone != null
										&& workPhone.trim().length() > 0
										&& !workPhone
												.trim()
												.toString()
												.equalsIgnoreCase(
														"null")) {
									TextView officeText = (TextView) dialog
											.findViewById(R.id.phone);
									officeText
											.setVisibility(View.VISIBLE);
									dialog.findViewById(
											R.id.seperator1)
											.setVisibility(
													View.VISIBLE);
									officeText
											.setText(getActivity()
													.getResources()
													.getString(
															R.string.work_phone_text)
													+ " : "
													+ workPhone);
									officeText
											.setOnClickListener(new OnClickListener() {
												public void onClick(
														View v) {
													String phoneNumber = workPhone;
													if (phoneNumber != null
															&& phoneNumber
																	.length() > 0) {
														try {
															Intent callIntent = new Intent(
																	Intent.ACTION_DIAL);
															callIntent
																	.setData(Uri
																			.parse("tel:"
																					+ phoneNumber));
															context.startActivity(callIntent);
														} catch (ActivityNotFoundException e) {
															Toast.makeText(
																	context,
																	context.getResources()
																			.getString(
																					R.string.phone_number_is_invalid_error_text),
																	Toast.LENGTH_LONG)
																	.show();
														}
													}

												}

											});
								}

								Button cancelButton = (Button) dialog
										.findViewById(R.id.cancelPhone);
								cancelButton
										.setOnClickListener(new OnClickListener() {
											public void onClick(
													View v) {
												dialog.dismiss();
											}
										});
								dialog.show();

							}
						});
				
				// Copied into the email field, which the button and text listeners below read when
				// clicked.
				email = AppSettings
						.getUserEmail();
				emailButton = (Button) getView()
						.findViewById(R.id.emailButton1);
				emailButton
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (email != null && email.length() > 0) {
									try {
										Uri uri = Uri
												.parse("mailto:"
														+ Uri.encode(email));
										Intent sendIntent = new Intent(
												Intent.ACTION_SENDTO);
										sendIntent
												.setData(uri);
										context.startActivity(sendIntent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.email_is_invalid_error_text),
												Toast.LENGTH_LONG)
												.show();
									}
								}
							}
						});
				// Same work-phone and mobile row logic as the profile load, but the numbers come
				// from the stored settings.
				if (workPhone != null
						&& workPhone.trim().length() > 0
						&& !workPhone.trim().toString()
								.equalsIgnoreCase("null")) {
					workPhoneText
							.setVisibility(View.VISIBLE);

					workPhoneText.setText(context
							.getResources()
							.getString(
									R.string.work_phone_text)
							+ " : " + workPhone);
					workPhoneText
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									String phoneNumber = workPhone
											.trim();
									if (phoneNumber != null
											&& phoneNumber
													.length() > 0) {
										try {
											Intent callIntent = new Intent(
													Intent.ACTION_DIAL);
											callIntent
													.setData(Uri
															.parse("tel:"
																	+ phoneNumber));
											context.startActivity(callIntent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													context,
													context.getResources()
															.getString(
																	R.string.phone_number_is_invalid_error_text),
													Toast.LENGTH_LONG)
													.show();
										}
									}

								}

							});
				} else {
					workPhoneText
							.setVisibility(View.GONE);
				}

				if (mobilePhone != null
						&& mobilePhone.trim().length() > 0
						&& !mobilePhone.trim().toString()
								.equalsIgnoreCase("null")) {
					mobilePhoneText
							.setVisibility(View.VISIBLE);

					mobilePhoneText.setText(context
							.getResources()
							.getString(
									R.string.mobile_text)
							+ " : " + mobilePhone);
					mobilePhoneText
							.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									String phoneNumber = mobilePhone
											.trim();
									if (phoneNumber != null
											&& phoneNumber
													.length() > 0) {
										try {
											Intent callIntent = new Intent(
													Intent.ACTION_DIAL);
											callIntent
													.setData(Uri
															.parse("tel:"
																	+ phoneNumber));
											context.startActivity(callIntent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(
													context,
													context.getResources()
															.getString(
																	R.string.phone_number_is_invalid_error_text),
													Toast.LENGTH_LONG)
													.show();
										}
									}

								}

							});
				} else {
					mobilePhoneText
							.setVisibility(View.GONE);
				}

				emailText.setText(email);
				emailText
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								String email = UIAboutPeopleScreenNew.this.email
										.trim();
								if (email != null
										&& email.length() > 0) {
									try {
										Uri uri = Uri
												.parse("mailto:"
														+ Uri.encode(email));
										Intent sendIntent = new Intent(
												Intent.ACTION_SENDTO);
										sendIntent
												.setData(uri);
										context.startActivity(sendIntent);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(
												context,
												context.getResources()
														.getString(
																R.string.email_is_invalid_error_text),
												Toast.LENGTH_LONG)
												.show();
									}
								}

							}
						});

				// Uses the same "_small" to "_original" rewrite and no-cache AQuery call as the
				// profile load.
				if (lastModifiedLoggedInUserProfileImage != null) {

					String url = TibbrUtils.extractUrlField(
							lastModifiedLoggedInUserProfileImage, 5);

					// Request the original size image
					url = url.replace("_small",
							"_original");

					AQuery imgLoader = imageLoader
							.id(profileImage);

					imgLoader.image(
							url, false, false,
							0,
							R.drawable.ic_missing_people_image_medium);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Switches the button to the gray Following style when a FOLLOW broadcast names the shown
	 * user. A missing extra gives -1. This fragment's own confirm dialog also sends this
	 * broadcast, so the button changes before the request finishes.
	 */
	BroadcastReceiver followReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			int userId = intent.getIntExtra("selfUserId", -1);
			if(user != null && followButton != null && userId == user.id){
				followButton.setBackground(context.getResources()
						.getDrawable(
								R.drawable.background_rounded_button_gray_outline));
				followButton.setText(context.getResources()
						.getString(R.string.following_button));
				followButton.setTextColor(context.getResources().getColor(R.color.dark_gray));
			}

		}

	};
	/**
	 * The opposite of followReceiver: an UNFOLLOW broadcast for the shown user brings back the
	 * blue Follow style.
	 */
	BroadcastReceiver unfollowReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			int userId = intent.getIntExtra("selfUserId", -1);
			if(user != null && followButton != null && userId == user.id){
				followButton.setBackground(context.getResources()
						.getDrawable(
								R.drawable.background_rounded_button_blue));
				followButton.setText(context.getResources()
						.getString(R.string.follow_button));
				followButton.setTextColor(context.getResources().getColor(R.color.white));

			}
		}

	};

	/**
	 * Only failures whose message contains "No peer certificate" cause a reaction, and the request
	 * tag picks the message code. Every other failure is ignored, and the screen stays as it is.
	 */
	@Override
	public void onRequestFailed(Object response, IURLRequest request) {
		if (response == null || request ==null || request.getRequestTag() == null)
			return;
		
		Exception e = (Exception) response;
		if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("GET_INFLUENCE_DATA"))
			handler.sendEmptyMessage(influenceRetryCode);
		else if (e != null && e.getMessage() != null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals("TABLETPROFILEPIC"))
			handler.sendEmptyMessage(profilePicRetryCode);
	}

	/**
	 * Turns each finished request, by its tag, into a handler message so that views are changed
	 * only in handleMessage.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		String action = request.getRequestTag();
		IResponse response = request.getResponse();
		
		if (action != null && action.equals("GET_INFLUENCE_DATA")) {
            
			try {
				
                // A missing key or a JSON null counts as 0. For example,
                // {"current_score":40,"last_score":null} stores 40 and 0, giving a change of 40
                // up.
                JSONObject jsonResponse = (JSONObject) response.getBody();
                currentScore = jsonResponse.isNull("current_score") ? 0 : jsonResponse.getInt("current_score");
                lastScore = jsonResponse.isNull("last_score") ? 0 : jsonResponse.getInt("last_score");
              
                
    			handler.sendEmptyMessage(influenceDataCode);
			}
			catch (JSONException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		else if (action.equalsIgnoreCase("TABLETPROFILEPIC")) {

			// Passes the response body on as the message object with code profileMessage.
			AppSettings.getInstance();
			int id = Integer.valueOf(AppSettings
					.getLoggedInUserId());
			HashMap<String, String> values = new HashMap<String, String>();
			Message message = new Message();
			message.what = profileMessage;
			message.obj = response.getBody();
			handler.sendMessage(message);
		} else if (action.equalsIgnoreCase("aboutUser")) {
			// Profile data is ready in profileRequest.wallUser; code 91 fills the screen.
			handler.sendEmptyMessage(91);
		} else if (action.equalsIgnoreCase("follow") 
				|| action.equalsIgnoreCase("unfollow")) {
			// Code 92 restyles the follow button from followAction.
			handler.sendEmptyMessage(92);
		}
	}
	
}
