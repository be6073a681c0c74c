/*
 * Fetches a group's banner data from the server and renders it into a tablet group screen.
 * loadGroup starts a WallBannerTask with this helper as its delegate. A 200 or 201 response posts
 * a message to messageHandler, which copies the banner into group, updates the host
 * UIGroupTabletScreen, broadcasts the public subject id and calls populateView to fill the header,
 * member and follower strips, page spinner and owner link. A failure whose message contains "No
 * peer certificate" posts a second message that opens a dialog offering a retry or a logout. The
 * context must be a UIGroupTabletScreen because it is cast everywhere, and requestUrl must be set
 * before loadGroup.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.PeopleSpecializedScreen;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.request.WallBannerTask;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.HashMap;

/**
 * The Class GroupInfoTabletHelper.
 */
public final class GroupInfoTabletHelper implements IRequestDelegate {

	/**
	 * Activity View.
	 */
	private View rootView;

	/**
	 * Screen Context.
	 */
	Context context;

	/**
	 * Group Subject.
	 */
	public Subject group;

	/**
	 * Request URL.
	 */
	public String requestUrl;

	/**
	 * Private member of group info component.
	 */
	private TabletFollowHelper groupInfoView;

	/**
	 * Private controller.
	 */
	private final GroupInfoTabletHelper self;

	/**
	 * Request task.
	 */
	WallBannerTask request = null;

	/**
	 * AppSettings instance.
	 */
	AppSettings appUtils = AppSettings.getInstance();

	/**
	 * TibbrUtils object.
	 */
	private TibbrUtils displayUtils;

	/**
	 * Set to false by the first onItemSelected callback and never set back, so only the first
	 * selection event after construction is ignored, even if populateView runs again after a
	 * retry.
	 */
	boolean skipSpinnerEvent = true;

	/**
	 * Image loader object.
	 */
	private com.androidquery.AQuery imageLoader;

	/**
	 * To indicate the mode.
	 */
	public final int mode;

	/**
	 * Selected tab index.
	 */
	public int tabIndex;

	/**
	 * Member count.
	 */
	private int memberCount, followerCount;

	/**
	 * Group Details Success Code.
	 */
	private int loadedMessageWhat = 9898;

	/**
	 * Invalid SSL Certificate message wht.
	 */
	int certificateErrorMessage = 9998;

	/**
	 * Message handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {

		// The no-argument Handler binds to the looper of the thread that constructs the helper, so
		// both message paths run there and not on the thread that delivers the request callbacks.
		@Override
		public final void handleMessage(final Message msg) {
			if (msg.what == loadedMessageWhat) {
				// When no request has run, group must already have been assigned through the
				// public field, or the dereferences below fail.
				if (self.request != null)
					self.group = self.request.banner;

				Intent intent = new Intent(
						"com.tibco.tibbr.android.controllers.natives.four.GroupInfoComponent4");
				// As in the broadcast at the end of populateView, the id is added only when
				// present and non-empty.
				if ((self.group.publicSubjectId != null)
						&& !(self.group.publicSubjectId.equalsIgnoreCase(""))) {
					// Integer.parseInt throws NumberFormatException if the id is not a plain
					// decimal number.
					intent.putExtra("id", Integer.parseInt(self.group.publicSubjectId));
				}
				context.sendBroadcast(intent);

				// Throws ClassCastException if the helper was built with any context other than a
				// UIGroupTabletScreen.
				UIGroupTabletScreen screen = (UIGroupTabletScreen) context;
				String subjectName = self.group.publicSubjectName;
				String subjectTitle = self.group.title;
				screen.groupName = "";
				// The loaded path marks the screen with publicGroup false, whereas the spinner's
				// non-zero branch below sets it to true.
				screen.publicGroup = false;
				screen.groupName = subjectName;
				screen.groupNameCopy = subjectTitle;
				screen.arcMenu.setVisibility(View.VISIBLE);
				// With no public subject name, the arc menu is hidden instead of shown.
				if (subjectName == null) {
					screen.arcMenu.setVisibility(View.GONE);
				}
				// populateView reads request.banner again, so the group it renders is the one just
				// copied here.
				self.populateView();
			}
			else if (msg.what == certificateErrorMessage) {
				// Passing the code through lets the dialog's positive button check it before it
				// reloads.
				handleCertificateError(certificateErrorMessage);
			}
		}
	};

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            Screen Context
	 * @param rootView
	 *            Activity View
	 * @param mode
	 *            To indicate the mode.
	 * @param tabIndex
	 *            Tab Index
	 */
	public GroupInfoTabletHelper(Context context, View rootView, int mode, int tabIndex) {
		this.context = context;
		// The handler's anonymous class reads request and group through this reference.
		this.self = this;
		this.displayUtils = new TibbrUtils(this.context);
		this.mode = mode;
		this.tabIndex = tabIndex;
		this.rootView = rootView;
		// This loader is shared by all member and follower thumbnails; the group image below uses
		// a separate loader with rounded corners.
		this.imageLoader = new com.androidquery.AQuery(context);
	}

	/**
	 * Populate the info attached to this group.
	 */
	@SuppressWarnings("deprecation")
	public final void populateView() {

		// Repeats the handler's copy so populateView also works when called directly after a
		// finished request.
		if (this.request != null)
			this.group = this.request.banner;

		((UIGroupTabletScreen) this.context).setGroupName(this.group.publicSubjectName);
		UIGroupTabletScreen.noOp();

		// Banner UI
		final TextView nameHeaderBar = (TextView) rootView
				.findViewById(R.id.nameHeaderBar);
		TextView ownerHeaderBar = (TextView) rootView.findViewById(R.id.ownerHeaderBar);
		TextView announcementHeaderBar = (TextView) rootView
				.findViewById(R.id.announcementHeaderBar);
		final View locationHeaderBar = rootView.findViewById(R.id.locationHeaderBar);
		TextView descriptionHeaderBar = (TextView) rootView
				.findViewById(R.id.descriptionHeaderBar);
		final Spinner pageSpinner = (Spinner) rootView.findViewById(R.id.groupPageSpinner);

		// Setting the action information for the group
		TextView groupWallMembersTextView = (TextView) rootView
				.findViewById(R.id.groupWallMembersTextView);
		TextView groupWallSubscribersTextView = (TextView) rootView
				.findViewById(R.id.groupWallFollowersTextView);

		LinearLayout flowLayoutMembers = (LinearLayout) rootView
				.findViewById(R.id.flowLayoutMembers);
		LinearLayout flowLayoutSubscribers = (LinearLayout) rootView
				.findViewById(R.id.flowLayoutSubscribers);

		LinearLayout.LayoutParams flowLayoutParams;
		// The counts come from the loaded lists, but the label uses membersTotal, so the two can
		// differ: with membersTotal 40 and ten members in the list, the label reads "Members(40)"
		// and ten thumbnails are drawn.
		this.memberCount = this.group.members.size();
		this.followerCount = this.group.followers.size();

		groupWallMembersTextView.setText("Members(" + this.group.membersTotal + ")");

		// A null followersTotal shows the label with "(0)" rather than "(null)".
		if (this.group.followersTotal != null) {
			groupWallSubscribersTextView.setText(this.context.getResources().getString(
					R.string.followers_people_title)
					+ "(" + this.group.followersTotal + ")");
		}
		else {
			groupWallSubscribersTextView.setText(this.context.getResources().getString(
					R.string.followers_people_title)
					+ "(0)");
		}

		// Each member gets a 60dp square image that is stretched to fit; the pixel size depends on
		// screen density through dpToPx.
		for (int i = 0; i < this.memberCount; i++) {
			ImageView image = new ImageView(this.context);
			flowLayoutParams = new LinearLayout.LayoutParams(this.displayUtils
					.dpToPx(60),
					this.displayUtils.dpToPx(60));
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setPadding(0, 0, 0, 0);

			String imageUrl = TibbrUtils.extractUrlField(
					this.group.members.get(i).profileImageUrl, 5);

			// When extractUrlField yields null, the placeholder drawable is set as the background
			// instead of loading a network image.
			if (imageUrl != null) {
				this.imageLoader.id(image).image(imageUrl, false, true);
			}
			else {
				image.setBackgroundResource(R.drawable.ic_missing_people_image_medium);
			}

			flowLayoutMembers.addView(image, flowLayoutParams);
		}

		// Mirrors the member loop for followers and adds the images to the subscribers strip.
		for (int j = 0; j < this.followerCount; j++) {
			ImageView image = new ImageView(this.context);
			flowLayoutParams = new LinearLayout.LayoutParams(this.displayUtils
					.dpToPx(60),
					this.displayUtils.dpToPx(60));
			image.setAdjustViewBounds(true);
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setPadding(0, 0, 0, 0);

			String imageUrl = TibbrUtils.extractUrlField(
					this.group.followers.get(j).profileImageUrl, 5);

			if (imageUrl != null) {
				this.imageLoader.id(image).image(imageUrl, false, true);
			}
			else {
				image.setBackgroundResource(R.drawable.ic_missing_people_image_medium);
			}

			flowLayoutSubscribers.addView(image, flowLayoutParams);
		}

		ImageView ownerImageViewBox = (ImageView) rootView
				.findViewById(R.id.ownerImageHeaderBar);
		ownerImageViewBox.setVisibility(View.VISIBLE);

		ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.infoProgressBar);
		// The progress bar is hidden only here, once the data has been rendered.
		progressBar.setVisibility(View.GONE);

		flowLayoutMembers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping an empty strip does nothing; otherwise the whole members list is
				// serialized under "key", together with the group id and a controller tag that
				// PeopleSpecializedScreen receives.
				if (GroupInfoTabletHelper.this.memberCount > 0) {
					Intent intent = new Intent(GroupInfoTabletHelper.this.context,
							PeopleSpecializedScreen.class);
					Bundle bundle = new Bundle();
					GroupInfoTabletHelper.this.group.members.size();
					bundle.putSerializable("key", GroupInfoTabletHelper.this.group.members);

					intent.putExtra("subjectId", GroupInfoTabletHelper.this.group.id);
					intent.putExtras(bundle);

					intent.putExtra("controller", "UIGroupWallScreen");
					GroupInfoTabletHelper.this.context.startActivity(intent);
				}
			}
		});

		flowLayoutSubscribers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the members tap, but it sends the followers list and a different
				// controller tag, so the receiving screen can tell the two apart.
				if (GroupInfoTabletHelper.this.followerCount > 0) {
					Intent intent = new Intent(GroupInfoTabletHelper.this.context,
							PeopleSpecializedScreen.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("key", GroupInfoTabletHelper.this.group.followers);

					intent.putExtra("subjectId", GroupInfoTabletHelper.this.group.id);
					intent.putExtra("controller", "UIGroupWallScreenFollowers");
					intent.putExtras(bundle);
					GroupInfoTabletHelper.this.context.startActivity(intent);
				}
			}
		});

		final String[] items;

		// Only members get the second members-only entry, so a non-member's spinner has a single
		// item and the else branch of onItemSelected is never reached for them.
		if (this.group.member) {
			items = new String[] {
					this.context.getResources().getString(R.string.group_wall_text),
					this.context.getResources().getString(R.string.members_only_text) };
		}
		else {
			items = new String[] { this.context.getResources().getString(
					R.string.group_wall_text) };
		}

		((UIGroupTabletScreen) this.context).screenKey = this.group.scope;

		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context,
				R.layout.list_row_spinner, items);
		pageSpinner.setVisibility(View.VISIBLE);

		pageSpinner.setAdapter(adapter);
		pageSpinner.setSelection(-1);
		// Each real selection updates the host's name, screenKey and arc menu, then broadcasts the
		// chosen subject id to GroupInfoComponent4.
		pageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view,
					final int postion, final long id) {

				// The first selection event comes from the initial setup and is ignored
				if (GroupInfoTabletHelper.this.skipSpinnerEvent) {
					GroupInfoTabletHelper.this.skipSpinnerEvent = false;
				}
				else {
					Intent intent = new Intent(
							"com.tibco.tibbr.android.controllers.natives.four.GroupInfoComponent4");

					// Position 0 is the public wall; any other position switches to the private
					// subject. A null or empty subject id is left out of the broadcast.
					if (postion == 0) {
						((UIGroupTabletScreen) GroupInfoTabletHelper.this.context)
								.setGroupName(GroupInfoTabletHelper.this.group.publicSubjectName);
						((UIGroupTabletScreen) GroupInfoTabletHelper.this.context)
								.screenKey = "public";
						if ((GroupInfoTabletHelper.this.group.publicSubjectId != null)
								&& !(GroupInfoTabletHelper.this.group.publicSubjectId.equalsIgnoreCase(""))) {
							intent.putExtra("id",
									Integer.parseInt(GroupInfoTabletHelper.this.group.publicSubjectId));
						}
					}
					else {
						UIGroupTabletScreen screen = (UIGroupTabletScreen) GroupInfoTabletHelper.this.context;
						String privateSubjectName = GroupInfoTabletHelper.this.group.privateSubjectName;
						screen.groupName = "";
						// The private path sets publicGroup to true and hides the arc menu when
						// there is no private subject name.
						screen.publicGroup = true;
						screen.groupName = privateSubjectName;
						screen.arcMenu.setVisibility(View.VISIBLE);
						if (privateSubjectName == null) {
							screen.arcMenu.setVisibility(View.GONE);
						}
						((UIGroupTabletScreen) GroupInfoTabletHelper.this.context)
								.screenKey = "private";
						if ((GroupInfoTabletHelper.this.group.privateSubjectId != null)
								&& !(GroupInfoTabletHelper.this.group.privateSubjectId.equalsIgnoreCase(""))) {
							intent.putExtra("id",
									Integer.parseInt(GroupInfoTabletHelper.this.group.privateSubjectId));
						}
					}

					// The broadcast is sent even when neither id was added, so receivers must
					// handle an intent without "id".
					GroupInfoTabletHelper.this.context.sendBroadcast(intent);
				}

			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {

			}
		});

		ImageView imageViewBox = (ImageView) rootView.findViewById(R.id.imageHeaderBar);
		// With no group image URL, the shared bitmap held by AppSettings is shown, and any
		// exception is printed instead of propagated.
		if (this.group.profileImageUrl == null) {
			try {
				Bitmap tempBmp = this.appUtils.secondBitmap;
				imageViewBox.setImageBitmap(tempBmp);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			// A separate loader is used so that the rounding option (round = 8) applies only to
			// the group image.
			com.androidquery.AQuery imageLoader = new com.androidquery.AQuery(this.context);
			com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
			options.round = 8;
			imageLoader.id(imageViewBox).image(
					TibbrUtils.extractUrlField(this.group.profileImageUrl, 3), options);
		}

		nameHeaderBar.setVisibility(View.VISIBLE);
		ownerHeaderBar.setVisibility(View.VISIBLE);
		announcementHeaderBar.setVisibility(View.GONE);
		ownerHeaderBar.setTextColor(this.context.getResources().getColor(
				R.color.link_blue_color));

		ownerHeaderBar.setBackgroundResource(R.drawable.selector_background_asset);

		// Only the first owner is shown and linked; with an empty owners list, the owner bar stays
		// visible but has no text and no click handler.
		if (this.group.owners.size() > 0) {
			ownerHeaderBar.setText(this.group.owners.get(0).displayName);

			ownerHeaderBar.setClickable(true);

			ownerHeaderBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Opens the owner's people wall, passing the first owner's id and display name
					// and flagging it as launched from the people menu.
					Intent userInfoPage = new Intent(GroupInfoTabletHelper.this.context,
							UIPeopleWallScreen.class);
					userInfoPage.putExtra("userId", GroupInfoTabletHelper.this.group.owners
							.get(0).id);
					userInfoPage.putExtra("userName", GroupInfoTabletHelper.this.group.owners
							.get(0).displayName);
					userInfoPage.putExtra("isFromPeopleMenu", true);
					GroupInfoTabletHelper.this.context.startActivity(userInfoPage);

				}
			});

		}

		nameHeaderBar.setText(this.group.title);

		// A null or empty description hides the description view instead of showing a blank line.
		if (this.group.description == null
				|| this.group.description.toString().equalsIgnoreCase("")) {
			descriptionHeaderBar.setVisibility(View.GONE);
		}
		else {
			descriptionHeaderBar.setVisibility(View.VISIBLE);
			descriptionHeaderBar.setText(this.group.description);
		}

		// These values, together with the group's actions, are handed to TabletFollowHelper, which
		// binds the follow controls inside rootView; the id is stored as text through
		// String.valueOf.
		HashMap<String, String> groupDetails = new HashMap<String, String>();
		groupDetails.put("groupId", String.valueOf(this.group.id));
		groupDetails.put("groupName", this.group.name);
		groupDetails.put("groupDisplayName", this.group.title);
		groupDetails.put("groupDescription", this.group.description);
		groupDetails.put("groupAllowChildren", String.valueOf(this.group.allowChildren));
		groupDetails.put("groupScope", this.group.scope);
		groupDetails.put("groupImageUrl", this.group.profileImageUrl);
		groupDetails.put("followerscount", this.group.followersTotal);
		this.groupInfoView = new TabletFollowHelper(this.context);
		this.groupInfoView.bindGroupWall(this.group.actions, rootView, groupDetails);

		// Unlike the spinner broadcasts, this one carries both the public id under "id" and the
		// private id under "private_id", each only when present and non-empty.
		Intent intent = new Intent(
				"com.tibco.tibbr.android.controllers.natives.four.GroupInfoComponent4");
		if ((this.group.publicSubjectId != null)
				&& !(this.group.publicSubjectId.equalsIgnoreCase(""))) {
			intent.putExtra("id", Integer.parseInt(this.group.publicSubjectId));
		}
		if ((this.group.privateSubjectId != null)
				&& !(this.group.privateSubjectId.equalsIgnoreCase(""))) {
			intent.putExtra("private_id",
					Integer.parseInt(this.group.privateSubjectId));
		}
		this.context.sendBroadcast(intent);
	}

	/**
	 * Loads the group Information using the server API.
	 * 
	 * @param refresh
	 *            cache flag passed to the request.
	 */
	public final void loadGroup(boolean refresh) {

		// A new task is created on every call, and request always points to the latest one, which
		// is the one whose banner the handler reads.
		this.request = new WallBannerTask(this.context, this);
		// The argument is stored directly as useCache; the certificate dialog's retry passes true.
		this.request.useCache = refresh;
		this.request.delegate = this;

		// The tag passed here is the one onRequestFailed compares before it shows the certificate
		// dialog.
		this.request.execute(this.requestUrl, AppConstants.tabletGroupInfoComponent);
	}

	/**
	 * Failed delegate callback for the server API call, sends the failure
	 * message response to its target handler.
	 * 
	 * @param response
	 *            the response object.
	 * @param request2
	 *            the request performed.
	 */
	@Override
	public final void onRequestFailed(Object response, IURLRequest request2) {

		String errorMssg = null;
		// The cast runs before the null checks, so response must be an Exception or null.
		Exception exp = (Exception) response;
		if (response != null && request2 != null && request2.getRequestTag() != null
				&& exp != null && exp.getMessage() != null) {

			errorMssg = exp.getMessage();
			// Only certificate failures on this helper's tag produce a message; any other failure
			// is ignored without feedback.
			if (errorMssg.contains("No peer certificate")) {
				if (request2.getRequestTag().equals(AppConstants.tabletGroupInfoComponent)) {
					this.messageHandler.sendEmptyMessage(this.certificateErrorMessage);
				}
			}
		}

	}

	/**
	 * Finished delegate callback for the server API call, sends the success
	 * response for further processing.
	 * 
	 * @param request
	 *            the request performed.
	 */
	@Override
	public final void onRequestFinished(IURLRequest request) {

		final int statusCode;
		AppSettings.getInstance();
		HashMap<Object, Object> requestQueryParams = new HashMap<Object, Object>();
		IResponse response = request.getResponse();

		// getResponse must return a non-null response, or reading the status code fails.
		statusCode = response.getStatusCode();

		// Any status other than 200 or 201 is dropped, leaving the progress bar visible.
		if (statusCode == 200
				|| statusCode == 201) {

			// Posting through messageHandler moves all view updates onto the handler's looper
			// thread instead of the thread that calls this callback.
			this.messageHandler.sendEmptyMessage(this.loadedMessageWhat);

		}
	}

	/**
	 * Handle the certificate error.
	 * 
	 * @param msgCode
	 *            The error message code.
	 */
	private void handleCertificateError(int msgCode) {

		// The dialog cannot be dismissed with back, so the user must either retry or log out.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		final int what = msgCode;
		builder.setCancelable(false);
		builder.setTitle(this.context
				.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(this.context
				.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(this.context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (what == GroupInfoTabletHelper.this.certificateErrorMessage) {
							// A retry runs loadGroup(true), which creates a new task, so the whole
							// load and render sequence runs again.
							GroupInfoTabletHelper.this.loadGroup(true);
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(this.context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining logs the user out through TibbrUtils with this helper's
						// context.
						TibbrUtils.logout(GroupInfoTabletHelper.this.context);
						dialog.dismiss();
					}

				});
		builder.show();

	}

}
