package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Message;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.ParamPutRequestTask;
import com.tibco.tibbr.android.request.PutRequestModel;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.request.RsvpRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSession;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/*
 * The class is used to bind the views for the bundled messages
 * This class has no UI for itself.
 */
@TargetApi(11)
public final class MessageBundleHelper implements IRequestDelegate {
	/**
	 * These maps are static, so every helper shares them for the life of the process.
	 */
	public static HashMap cache = new HashMap<>();
	public static HashMap bundleCache = new HashMap<>();
	PutRequestModel pollRequest;
	private ArrayList<User> attendingUsers;
	private ArrayList<User> mayBeAttendingUsers;
	private ArrayList<User> notAttendingUsers;
	RequestTask3 bundleData;
	ReverseGeocodeTask geocodeTask;
	private ImageView leftImage;
	private ImageView likeIcon;
	private TextView emptyView;
	private ArrayList<Subject> items;
	private ImageView peopleSubIcon;
	private ImageView iconView;
	private TextView peopleSubName;
	TextView statusText;
	ParamPutRequestTask apiClient;
	EditText addOptionEditText;
	String pollRequestPayload;
	Poll poll;
	private boolean hasMore;
	private boolean isEditing;
	Message currentMessage;
	String answerPollPayload;
	String unanswerPollPayload;
	private String messageContent;
	private String fileName;
	private String bundleId;
	private String downloadUrl;
	private String description;
	private String profileImageUrl;
	private String toastMessage;
	private ArrayList<User> allUsers;
	private ArrayList<GeoLocation> geoLocations;
	double latitude;
	double longitude;
	private LinearLayout checkBoxContainer;
	private LinearLayout radioButtonContainer;
	private String baseText = "";
	private String body = "";
	Message message = null;
	private boolean isVisible = false;
	int eventId = 0;
	private final int fileLayout;
	private final int maxIconSize;
	int actionCode108;
	int actionCode109;
	private boolean enabled;
	private String unlikeAction;
	final Context context;
	final MessageBundleHelper owner;
	private int messageId;
	RelativeLayout container;
	private IRequestDelegate requestDelegate;
	private RelativeLayout containerLayout;

	static void showRsvpUserList(MessageBundleHelper helper, ArrayList list, String status) {
		// Only the first three characters are parsed as a number. For example "4.4.2" becomes
		// "4.4" and passes, while "4.0.3" becomes "4.0" and fails. A version that does not start
		// with a number makes Float.valueOf throw NumberFormatException.
		String osVersion = AppSession.getOsVersion();
		// Android 4.1 and later open the people list screen, older versions the custom list
		if (Float.valueOf(osVersion.length() > 3 ? osVersion.substring(0, 3) : osVersion) >= Float.valueOf("4.1")) {
			Intent intent = new Intent(helper.context, UIShowPeopleList.class);
			intent.putExtra("controller", status);
			intent.putExtra("id", helper.message.calendar.id);
			helper.context.startActivity(intent);
		} else if (list.size() > 0) {
			Intent intent = new Intent(helper.context, UIShowCustomList.class);
			intent.putExtra("rsvpUserlist", list);
			intent.putExtra("rsvpStatusHeader", status);
			helper.context.startActivity(intent);
		}
	}

	/**
	 * unstar is checked first, so if both actions are present the message is unstarred. If neither
	 * is present no request is sent.
	 */
	static void toggleStar(MessageBundleHelper helper, boolean useCache) {
		// statusText must be set whenever container is set, since only container is null-checked.
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		RequestTask3 starTask = new RequestTask3(helper.context);
		starTask.useCache = useCache;
		starTask.delegate = helper;
		if (helper.message.actions.contains("unstar")) {
			starTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildUnstarMessageUrl(helper.message.id)), "PUT", "unstar");
		} else if (helper.message.actions.contains("star")) {
			starTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildStarMessageUrl(helper.message.id)), "PUT", "star");
		}
	}

	/**
	 * pollRequestPayload must be set before calling, because it is sent as it stands.
	 */
	static void sendPollRequest(MessageBundleHelper helper, boolean useCache, String action) {
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		helper.pollRequest = new PutRequestModel(helper.context, helper);
		helper.pollRequest.useCache = useCache;
		helper.pollRequest.send(action, helper.pollRequestPayload);
	}

	/**
	 * true sends answerPollPayload and false sends unanswerPollPayload, so the matching payload
	 * must be set before calling.
	 */
	static void answerPoll(MessageBundleHelper helper, boolean useCache, boolean answer) {
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		if (answer) {
			helper.pollRequest = new PutRequestModel(helper.context, helper);
			helper.pollRequest.useCache = useCache;
			helper.pollRequest.send("answerPoll", helper.answerPollPayload);
		} else {
			helper.pollRequest = new PutRequestModel(helper.context, helper);
			helper.pollRequest.useCache = useCache;
			helper.pollRequest.send("unanswerPoll", helper.unanswerPollPayload);
		}
	}

	/**
	 * The direction depends on whether the message lists unlikeAction. An unlike sends DELETE and
	 * disables likeIcon, while a like sends PUT and disables leftImage. Neither icon is enabled
	 * again here.
	 */
	private void toggleLike(boolean useCache){
		if (container != null){
			statusText.setText(context.getResources().getString(R.string.please_wait_text));
			container.bringToFront();
			container.setVisibility(View.VISIBLE);
		}
		if(this.message.actions.contains(unlikeAction)) {
			bundleData = new RequestTask3(context);
			bundleData.useCache = useCache;
			this.likeIcon.setEnabled(false);
			bundleData.delegate = this;
			bundleData.send(TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(this.message.id)),"DELETE",
					this.context.getResources().getString(R.string.unlike_message_text));
		}
		else {
			bundleData = new RequestTask3(context);
			bundleData.useCache = useCache;
			this.leftImage.setEnabled(false);
			bundleData.delegate = this;
			bundleData.send(TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(this.message.id)),"PUT",
					this.context.getResources().getString(R.string.like_message_text));
		}
	}

	// Drops the current user from the RSVP lists and lowers the count of the status they had
	static void removeCurrentUserRsvp(MessageBundleHelper helper) {
		// Each list is searched by id against the current user. Afterwards only the count named by
		// rsvpStatus is lowered, not the count of whichever list held the user. The counts never
		// drop below zero, and a null rsvpStatus leaves all three counts unchanged.
		int k = 0;
		for (int i = 0; i < helper.message.calendar.attendingUsers.size(); i++) {
			if (helper.message.calendar.attendingUsers.get(i).id == AppSession.getCurrentUserId()) {
				helper.message.calendar.attendingUsers.remove(i);
			}
		}
		for (int i = 0; i < helper.message.calendar.mayBeAttendingUsers.size(); i++) {
			if (helper.message.calendar.mayBeAttendingUsers.get(i).id == AppSession.getCurrentUserId()) {
				helper.message.calendar.mayBeAttendingUsers.remove(i);
			}
		}
		for (; k < helper.message.calendar.notAttendingUsers.size(); k++) {
			if (helper.message.calendar.notAttendingUsers.get(k).id == AppSession.getCurrentUserId()) {
				helper.message.calendar.notAttendingUsers.remove(k);
			}
		}
		// Needs message.calendar and its three user lists to be non-null, since they are read
		// without checks.
		if (helper.message.calendar.rsvpStatus != null) {
			if (helper.message.calendar.rsvpStatus.equalsIgnoreCase("attending") && helper.message.calendar.attendingCount > 0) {
				helper.message.calendar.attendingCount = helper.message.calendar.attendingCount - 1;
			}
			if (helper.message.calendar.rsvpStatus.equalsIgnoreCase("may_be_attending") && helper.message.calendar.mayBeAttendingCount > 0) {
				helper.message.calendar.mayBeAttendingCount = helper.message.calendar.mayBeAttendingCount - 1;
			}
			if (helper.message.calendar.rsvpStatus.equalsIgnoreCase("not_attending") && helper.message.calendar.notAttendingCount > 0) {
				helper.message.calendar.notAttendingCount = helper.message.calendar.notAttendingCount - 1;
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press a button. Both buttons only dismiss
	 * it.
	 */
	static void showCertificateErrorDialog(MessageBundleHelper helper, int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
		builder.setCancelable(false);
		builder.setTitle(helper.context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(helper.context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(helper.context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(helper.context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.show();
	}

	/**
	 * The list goes in as a Serializable extra, so its elements must be serializable too.
	 */
	static void showLikeList(MessageBundleHelper helper, ArrayList list) {
		Intent intent = new Intent(helper.context, UIShowCustomList.class);
		intent.putExtra("likelist", list);
		helper.context.startActivity(intent);
	}

	/**
	 * The request is sent as PUT. The overlay shows the deleting text instead of the usual wait
	 * text.
	 */
	static void deleteMessage(MessageBundleHelper helper, boolean useCache) {
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.deleting_message));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		helper.bundleData = new RequestTask3(helper.context);
		helper.bundleData.useCache = useCache;
		helper.bundleData.delegate = helper;
		helper.bundleData.send(TibbrUtils.buildFullUrl(ApiUrls.buildDeleteMessageUrl(helper.message.id)), "PUT",
				helper.context.getResources().getString(R.string.delete_message_button));
	}

	/**
	 * flag becomes the task's cacheable setting. currentMessage must be non-null. The form is sent
	 * with null data.
	 */
	final void submitRequest(boolean flag) {
		String str = TibbrUtils.buildFullUrl(ApiUrls.buildShowMessageUrl(this.currentMessage.id));
		
		FormSubmitTask localFormSubmitTask = new FormSubmitTask(this.context);
		localFormSubmitTask.cacheable = flag;
		localFormSubmitTask.httpMethod = "PUT";
		localFormSubmitTask.delegate = this;
		localFormSubmitTask.submit(str, null, AppConstants.showMessageAction);
	}

	/**
	 * RSVP requests always run with useCache set to true. eventId is 0 unless it was assigned
	 * first.
	 */
	static void rsvpAttending(MessageBundleHelper helper) {
		RsvpRequestTask rsvpTask = new RsvpRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.useCache = true;
		rsvpTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildRsvpUrl(helper.eventId, "attending")),
				"attending");
	}

	static void rsvpMaybeAttending(MessageBundleHelper helper) {
		RsvpRequestTask rsvpTask = new RsvpRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.useCache = true;
		rsvpTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildRsvpUrl(helper.eventId, "may_be_attending")),
				"may_be_attending");
	}

	static void rsvpNotAttending(MessageBundleHelper helper) {
		RsvpRequestTask rsvpTask = new RsvpRequestTask(helper.context);
		rsvpTask.delegate = helper;
		rsvpTask.useCache = true;
		rsvpTask.send(TibbrUtils.buildFullUrl(ApiUrls.buildRsvpUrl(helper.eventId, "not_attending")),
				"not_attending");
	}

	static void likeOrUnlike(MessageBundleHelper helper, boolean useCache) {
		helper.toggleLike(useCache);
	}

	/**
	 * The delegate and the coordinates come from owner, not from helper. Those coordinates are the
	 * last location loadFields read.
	 */
	static void reverseGeocode(MessageBundleHelper helper, boolean useCache) {
		if (helper.container != null) {
			helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
			helper.container.bringToFront();
			helper.container.setVisibility(View.VISIBLE);
		}
		helper.geocodeTask = new ReverseGeocodeTask(helper.context, null);
		helper.geocodeTask.delegate = helper.owner;
		helper.geocodeTask.useCache = useCache;
		helper.geocodeTask.lookup(Double.valueOf(helper.owner.latitude), Double.valueOf(helper.owner.longitude));
	}

	/**
	 * Copies message fields into the helper. message.likers, message.user and message.subjects
	 * must be non-null because they are used without checks.
	 */
	private void loadFields() {
		boolean systemFlag = true;
		this.messageId = this.message.id;
		this.messageContent = this.message.content;
		this.allUsers = this.message.likers;
		
		for(int i = 0; i < allUsers.size(); i++) {
			allUsers.get(i);
		}
		
		this.geoLocations = this.message.geoLocations;
		
		// latitude and longitude end up holding the last location in the list. enabled is only
		// ever set to false here, when a location is exactly (0, 0), and is never set back to
		// true.
		if(this.geoLocations != null) {
			for(int p = 0; p < geoLocations.size(); p++){
				GeoLocation geoLocation = this.geoLocations.get(p);
				this.latitude = geoLocation.latitude;
				this.longitude = geoLocation.longitude;
				
				if(geoLocation.latitude == 0.0 && geoLocation.longitude == 0.0) {
					this.enabled = false;
				}
				else if(geoLocation.latitude == 0.0 && geoLocation.longitude == 0.0) {
					this.enabled = false;
				}
			}
		}
		
		
		User user = this.message.user;
		this.description = user.fullName;
		this.profileImageUrl = user.profileImageUrl;
		this.isVisible = user.deleted;
		if (this.message.calendar != null) {
			this.attendingUsers = this.message.calendar.attendingUsers;
			this.mayBeAttendingUsers = this.message.calendar.mayBeAttendingUsers;
			this.notAttendingUsers = this.message.calendar.notAttendingUsers;
		}
		
		ArrayList<Subject> localArrayList = this.message.subjects;
		
		ArrayList<String> actions = this.message.actions;
		// 8 is View.GONE. The reply area is hidden only when there is at least one action and
		// msg_reply is not among them, so null or empty actions leave it as it was.
		if (actions != null && actions.size()> 0 && !actions.contains("msg_reply") && containerLayout != null) {
			containerLayout.setVisibility(8);
		}
		
		// Joins custom subject names into baseText and system subject names into body with " | ".
		// For example custom A, system S, custom B gives baseText "A | B" and body "S". The first
		// match overwrites instead of appending, so a rerun rebuilds the text, but if no subject
		// of a kind exists the old value is kept.
		boolean flag = true;
		for (int i = 0; i < localArrayList.size(); i++) {
			Subject localSubject = (Subject) localArrayList.get(i);
			if (((String) localSubject.stype).equals("custom")) {
				
				if (flag == true) {
					this.baseText = localSubject.getDisplayOrName();
					flag = false;
				} else {
					this.baseText += " | " + localSubject.getDisplayOrName();
				}
			} else if (((String) localSubject.stype).equals("system")) {
				
				if (systemFlag == true) {
					this.body = localSubject.getDisplayOrName();
					systemFlag = false;
				} else {
					this.body = this.body + " | " + localSubject.getDisplayOrName();
				}
			}
		}
		
	}

	/**
	 * Blank or whitespace-only input shows a toast and sends nothing. The text is URL-encoded as
	 * UTF-8 before going into the URL, so "a b" becomes "a+b".
	 */
	static void addPollOption(MessageBundleHelper helper, boolean useCache) {
		try {
			if (helper.addOptionEditText.getText().toString().trim().length() > 0) {
				if (helper.container != null) {
					helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
					helper.container.bringToFront();
					helper.container.setVisibility(View.VISIBLE);
				}
				helper.apiClient = new ParamPutRequestTask(helper.context);
				helper.apiClient.useCache = useCache;
				String url = TibbrUtils.buildFullUrl(ApiUrls.buildAddPollOptionUrl(helper.poll.id,
						URLEncoder.encode(helper.addOptionEditText.getText().toString(), "UTF-8")));
				helper.apiClient.delegate = helper;
				helper.apiClient.send("addPoll", url);
			} else {
				Toast.makeText(helper.context, R.string.add_poll_error_text, Toast.LENGTH_SHORT).show();
			}
			// When useCache is true the field is cleared, whether or not a request was sent.
			if (useCache) {
				helper.addOptionEditText.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first subject decides the label text and where a tap leads. A custom subject opens
	 * the subject wall, a Group owner opens the group screen with groupId -1, and anything else
	 * opens that user's wall. The icon is set on every pass, so it reflects the last subject's
	 * scope or owner type.
	 */
	private void bindSubjectViews(){
		if (this.emptyView != null) {
			String str1 = null;
			String str2 = "";
			ArrayList<Subject> subjectArray = new ArrayList<Subject>();
			boolean flag = true;
			String tempDispName = "";
			for (int i = 0; i < this.items.size(); i++) {
				
				Subject localSubject = this.items.get(i);
				subjectArray.add(localSubject);
				if (flag == true) {
					
					if (((String) localSubject.stype).equals("custom")) {
						str1 = "";
						str1 = localSubject.getDisplayOrName();
						this.hasMore = true;
						this.isEditing = false;
						tempDispName += localSubject.getDisplayOrName();
					} else {
						if(localSubject.ownerType != null && (localSubject.ownerType).trim().equalsIgnoreCase("Group")){
							this.isEditing = true;
						}
						this.hasMore = false;
						str2 = "";
						str2 = localSubject.getDisplayOrName();
						tempDispName += localSubject.getDisplayOrName();
					}
					flag = false;
				} else {
					if (((String) localSubject.stype).equals("custom")) {
						tempDispName += localSubject.getDisplayOrName();
					} else {
						
						tempDispName += localSubject.getDisplayOrName();
					}
				}
				if (str1 != null && str1 != "") {
					if(localSubject.scope.equalsIgnoreCase("private")) {
						peopleSubIcon.setImageResource(R.drawable.ic_private_subject_hover);
						
					}else if(localSubject.scope.equalsIgnoreCase("protected")){
						peopleSubIcon.setImageResource(R.drawable.ic_protected_subject_hover);
					} else {
						peopleSubIcon.setImageResource(R.drawable.ic_subject_2x);
					}
					
					this.peopleSubName.setText(str1);
				} else {
					if(localSubject.ownerType != null && (localSubject.ownerType).trim().equalsIgnoreCase("Group")){
						peopleSubIcon.setImageResource(R.drawable.ic_group_hover);
					}else {
						peopleSubIcon.setImageResource(R.drawable.ic_post_person);
					}
					this.peopleSubName.setText(str2);
					
				}
				
				// Shows how many subjects follow the first. For example 3 subjects give ". 2 "
				// followed by the "more" text.
				if (this.items.size() > 1) {
					this.emptyView.setText(". "
				            + (this.items.size() - 1)
				            + " "
				            + this.context.getResources().getString(
				                    R.string.more_small_text));
					this.emptyView.setTextColor(this.context.getResources().getColor(R.color.link_blue_color));
					this.emptyView.setClickable(true);
					this.emptyView.setVisibility(View.VISIBLE);
					this.emptyView.setVisibility(View.VISIBLE);
				
				} else {
					this.emptyView.setText("");
					
				}
				// The listeners are set again on every pass, so the ones from the last pass stay.
				// subjectArray holds every subject by the time a click can happen.
				this.peopleSubName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(View view) {
						if(hasMore) {
							Intent localIntent = new Intent(MessageBundleHelper.this.context, UISubjectWallScreen.class);
							localIntent.putExtra("subjectId", MessageBundleHelper.this.items.get(0).id);
							localIntent.putExtra("subjectName", MessageBundleHelper.this.items.get(0).name);
							localIntent.putExtra("subjectDisplayName", ((Subject) MessageBundleHelper.this.items.get(0)).getDisplayOrName());
							MessageBundleHelper.this.context.startActivity(localIntent);
						}else {
							if(isEditing){
								Intent localIntent = new Intent(MessageBundleHelper.this.context, UIGroupScreen.class);
								localIntent.putExtra("groupId", -1);
								localIntent.putExtra("groupName", MessageBundleHelper.this.items.get(0).name);
								localIntent.putExtra("subjectId", MessageBundleHelper.this.items.get(0).id);
								MessageBundleHelper.this.context.startActivity(localIntent);
							}
							else{
								User localUser = new User();
								localUser.id = MessageBundleHelper.this.items.get(0).userId;
								localUser.fullName  = MessageBundleHelper.this.items.get(0).getDisplayOrName();
								Intent localIntent = new Intent(MessageBundleHelper.this.context, UIUserWallScreenPager.class);
								localIntent.putExtra("userModel", localUser);
								MessageBundleHelper.this.context.startActivity(localIntent);
							}
							
						}
					}
				});
				
				this.emptyView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public final void onClick(View v) {
						Intent localIntent = new Intent(MessageBundleHelper.this.context, UIShowCustomList.class);
						localIntent.putExtra("subjectPeopleList", subjectArray);
						MessageBundleHelper.this.context.startActivity(localIntent);
						
					}
				});
			}
			// INVISIBLE keeps the link's space in the layout, unlike GONE.
			if (this.emptyView.getText().toString().trim().equals("")) {
				this.emptyView.setVisibility(View.INVISIBLE);
			} else {
				this.emptyView.setVisibility(View.VISIBLE);
			}
			
			if (this.peopleSubName.getText().toString().trim().equals("")) {
				this.peopleSubIcon.setVisibility(View.INVISIBLE);
				this.peopleSubName.setVisibility(View.INVISIBLE);
			} else {
				this.peopleSubIcon.setVisibility(View.VISIBLE);
				this.peopleSubName.setVisibility(View.VISIBLE);
				// The VIP icon appears only when the first subject offers the remove_vip action.
				if(this.items != null && this.items.size() > 0 && this.items.get(0).actions != null
						&& this.items.get(0).actions.contains("remove_vip")){
					iconView.setVisibility(View.VISIBLE);
					iconView.bringToFront();
				}
				else{
					iconView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * The target directory is the root of external storage.
	 */
	static void downloadAttachment(MessageBundleHelper helper, boolean useCache) {
		helper.downloadFile(useCache, TibbrUtils.buildFullUrl(helper.downloadUrl),
				Environment.getExternalStorageDirectory().getPath(), true);
	}
}
