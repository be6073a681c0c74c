/*
 * Loads a group's details with a WallBannerTask and fills the header of a UIGroupScreen with them.
 * loadGroupInfo starts the task with this helper as its delegate. On status 200 or 201,
 * onRequestFinished posts a refresh message to a Handler, and its handleMessage calls
 * populateGroupInfo. That method copies the task's banner into groupInfo and binds the header
 * views, click listeners, subject spinner and wall actions. A failure whose message mentions a
 * missing peer certificate posts a second message that opens a dialog: accepting reloads from
 * cache, declining logs out.
 */
package com.tibco.tibbr.android.controllers.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.request.WallBannerTask;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.HashMap;

/**
 * A View Helper class for handling group info.
 * Loads the group details and shows them in the header of the group screen.
 */

public final class GroupInfoHelper implements IRequestDelegate {

	/* Holds a reference of the Activity for this View. */
	Context context;

	/**
	 * Points to this instance so the anonymous Handler can call populateGroupInfo; it is assigned
	 * after the Handler is built but is read only when a message arrives.
	 */
	private final GroupInfoHelper self;

	/* Layout view for header */
	private final View headerView;

	/**
	 * Created with the no-argument Handler constructor, so it uses the Looper of the thread that
	 * builds this helper, and populateGroupInfo and the dialog run on that thread rather than on
	 * the task's callback thread.
	 */
	private Handler messageHandler;	

	private WallActionHelper wallActionHelper;

	private IListDelegate listDelegate;

	/**
	 * Message code for the certificate dialog, set to 67 in the constructor; it is also passed to
	 * the dialog's Yes listener, which reloads only when the code it holds equals this one.
	 */
	int certificateErrorMessage;

	public int sectionType;

	/**
	 * Message code, set to 9000, that makes the Handler call populateGroupInfo after a successful
	 * response.
	 */
	private int refreshMessage;
	/**
	 * The last task started by loadGroupInfo; populateGroupInfo takes its banner as the new
	 * groupInfo, and stays null until the first load.
	 */
	private WallBannerTask loader = null;

	/**
	 * Must be set before loadGroupInfo, which passes it to the task as the request URL.
	 */
	public String wallUrl;

	/**
	 * The group shown in the header; populateGroupInfo reads it throughout, so it must be non-null
	 * there, either set directly or taken from the loader.
	 */
	public Subject groupInfo;

	public final int position;

	private TibbrUtils imageUtils;

	AppSettings appUtilities = AppSettings.getInstance();

	/**
	 * Makes the spinner ignore its first onItemSelected call, so only later selections send a
	 * subject broadcast; it is never set back to true.
	 */
	boolean skipFirstSelection = true;

	/**
	 * @param context the group screen that shows the header
	 * @param headerView the header layout to fill
	 * @param pos the position of this helper
	 * @param listDelegate passed on to the wall action helper
	 * @param sectionType the section type
	 */
	public GroupInfoHelper(Context context, View headerView, int pos, IListDelegate listDelegate, int sectionType) {
		refreshMessage = 9000;
		// The handler reads refreshMessage and certificateErrorMessage when each message arrives,
		// so their assignment around this line does not change which branch runs.
		this.messageHandler = new Handler()
		{
			public void handleMessage (Message msg)
			{
				if (msg.what == refreshMessage) {
					self.populateGroupInfo();

				}
				else if(msg.what == certificateErrorMessage) {
					GroupInfoHelper.this.displayCertificateErrorAlert(certificateErrorMessage);
				}
			}
		};
		certificateErrorMessage = 67;
		this.context = context;
		this.headerView = headerView;
		this.self = this;

		imageUtils = new TibbrUtils(context);

		this.listDelegate = listDelegate;

		this.position = pos;

		this.sectionType = sectionType;
	}

	/**
	 * Populates the views with the loaded group information
	 *
	 */
	public void populateGroupInfo() {
		
		// When no task has been started, a groupInfo set from outside is used as it is.
		if(loader!=null) {
			groupInfo = loader.banner;
		}
		((UIGroupScreen)context).setSubject(groupInfo.publicSubjectName);
		UIGroupScreen groupScreen = (UIGroupScreen)context;
		groupScreen.titleView.setVisibility(View.VISIBLE);
		groupScreen.titleView.setText(groupScreen.getString(R.string.wall_title, groupInfo.title));
		groupScreen.subjectTitle = groupInfo.title;
		
		/* Views */
		TextView nameView = (TextView)headerView.findViewById(R.id.nameHeaderBar);
		TextView ownerView = (TextView)headerView.findViewById(R.id.ownerHeaderBar);
		TextView announcementView = (TextView)headerView.findViewById(R.id.announcementHeaderBar);
		View locationView = headerView.findViewById(R.id.locationHeaderBar);
		TextView descriptionView = (TextView)headerView.findViewById(R.id.descriptionHeaderBar);
		Spinner subjectPageSpinner = (Spinner) headerView.findViewById(R.id.subjectPageSpinner);
		LinearLayout profileDetailLayout = (LinearLayout)headerView.findViewById(R.id.profileDetail);
		RelativeLayout profileContainer = (RelativeLayout) headerView.findViewById(R.id.subscriptioncontainer);
		TextView subscriptionCount = (TextView) headerView.findViewById(R.id.subscriptionCount);
		
		RelativeLayout subjectContainer = (RelativeLayout) headerView.findViewById(R.id.followerscontainer);
		TextView subjectCount = (TextView) headerView.findViewById(R.id.followersCount);
		
		profileDetailLayout.setVisibility(View.VISIBLE);

		RelativeLayout spiinerLayout = (RelativeLayout)headerView.findViewById(R.id.subjectPageActionContainer);
		spiinerLayout.setVisibility(View.VISIBLE);

		ImageView ownerImageView = (ImageView)headerView.findViewById(R.id.ownerImageHeaderBar);
		ownerImageView.setVisibility(View.VISIBLE);


		ProgressBar infoProgressBar = (ProgressBar)headerView.findViewById(R.id.infoProgressBar);
		infoProgressBar.setVisibility(View.GONE);


		/* Open the members list on click */
		profileContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				{
					if(groupInfo.members.size()>0)
					{
						Intent intent = new Intent(context , UIShowPeopleList.class);
						intent.putExtra("id", groupInfo.id);
						intent.putExtra("controller", "group_members");
						context.startActivity(intent);
					}
				}
			}
		});

		/* Open the Followers list on click */
		subjectContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				if(groupInfo.followers.size()>0)
				{
					Intent intent = new Intent(context , UIShowPeopleList.class);
					intent.putExtra("id", groupInfo.id);
					intent.putExtra("controller", "group_followers");
					context.startActivity(intent);
				}
			}
		});


		//ADD SPINNER's
		String [] spinnerItems;
		// Members get two entries, the group wall at index 0 and members only at index 1; others
		// get just the group wall, so pos 1 in the listener below can occur only for members.
		if(groupInfo.member) {
			spinnerItems =  new String[]{
					context.getResources().getString(R.string.group_wall_text),
					context.getResources().getString(R.string.members_only_text)
			};
		} else {
			spinnerItems =  new String[]{
					context.getResources().getString(R.string.group_wall_text)
			};

		}
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerItems);
		subjectPageSpinner.setVisibility(View.VISIBLE);
		subjectPageSpinner.setAdapter(spinnerArrayAdapter);
		// Spinner item selection feeds the subject switch below.
		subjectPageSpinner.setSelection(-1);
		subjectPageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {

				if (skipFirstSelection)
					skipFirstSelection = false;
				else
				{
					Intent i = new Intent("com.tibco.tibbr.android.controllers.natives.four.GroupInfoComponent4");
					// Index 0 selects the public subject by setting it on the screen; the
					// broadcast carries its id only when the id is non-empty.
					if (pos == 0) {
						((UIGroupScreen)context).setSubject(groupInfo.publicSubjectName);
						// A null or empty subject id is skipped; parseInt throws NumberFormatException
						// if the id is not a number.
						if (groupInfo.publicSubjectId != null && !groupInfo.publicSubjectId.equalsIgnoreCase("")) {
							i.putExtra("id", Integer.parseInt(groupInfo.publicSubjectId));
						}
					} else {
						UIGroupScreen screen = (UIGroupScreen)context;
						String privateSubjectName = groupInfo.privateSubjectName;
						// Any other index selects the private subject; the arc menu is shown, then
						// hidden again when the group has no private subject name.
						screen.subjectName = "";
						screen.isSubjectSet = true;
						screen.subjectName = privateSubjectName;

						screen.arcMenuContainer.setVisibility(View.VISIBLE);
						if (privateSubjectName == null) {
							screen.arcMenuContainer.setVisibility(View.GONE);
						}
						if (groupInfo.privateSubjectId != null && !groupInfo.privateSubjectId.equalsIgnoreCase("")) {
							i.putExtra("id", Integer.parseInt(groupInfo.privateSubjectId));
						}
					}

					context.sendBroadcast(i);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {


			}
		});


		/* Show Group Profile Image */
		ImageView imageView = (ImageView)headerView.findViewById(R.id.imageHeaderBar);
		// Without a profile image URL, the shared bitmap from AppSettings is shown, and any
		// exception while setting it is printed and ignored.
		if(groupInfo.profileImageUrl==null)
		{
			try{
				imageView.setImageBitmap(appUtilities.thirdBitmap);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			AQuery aQuery=new AQuery(context);
			ImageOptions options = new ImageOptions();
			// AQuery loads the image asynchronously into the view, using the URL field chosen by
			// extractUrlField with argument 5.
			aQuery.id(imageView).image(TibbrUtils.extractUrlField(groupInfo.profileImageUrl,5), options);

		}


		nameView.setVisibility(View.VISIBLE);
		ownerView.setVisibility(View.VISIBLE);
		announcementView.setVisibility(View.GONE);

		ownerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
		ownerView.setBackgroundResource(R.drawable.selector_background_asset);

		/* Show owner details */
		if(groupInfo.owners.size()>0)
		{
			// Only the first owner is shown and linked; when the list is empty the owner view
			// keeps its text and gets no click listener.
			ownerView.setText(groupInfo.owners.get(0).displayName);

			ownerView.setClickable(true);
			ownerView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context , UIUserWallScreenPager.class);
					intent.putExtra("userId", groupInfo.owners.get(0).id);
					intent.putExtra("userName", groupInfo.owners.get(0).displayName);
					intent.putExtra("isFromPeopleMenu", true);
					context.startActivity(intent);
				}
			});

		}
		nameView.setText(groupInfo.title);
		// The description view is hidden when the description is null or an empty string.
		if(groupInfo.description!= null && !groupInfo.description.toString().equalsIgnoreCase("")){
			descriptionView.setVisibility(View.VISIBLE);
			descriptionView.setText(groupInfo.description);
		}else
			descriptionView.setVisibility(View.GONE);

		// Group fields handed to WallActionHelper for its wall actions.
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("groupId",groupInfo.id);
		parameters.put("groupName",groupInfo.name);
		parameters.put("groupDisplayName",groupInfo.title);
		parameters.put("groupDescription",groupInfo.description );
		parameters.put("groupAllowChildren", groupInfo.allowChildren);
		parameters.put("groupScope", groupInfo.scope);
		parameters.put("groupImageUrl", groupInfo.profileImageUrl);

		// Counts are written only when the totals are non-null, so a missing total leaves the
		// previous text in place.
		if(groupInfo.membersTotal!=null)
			subscriptionCount.setText(groupInfo.membersTotal+"");
		if(groupInfo.followersTotal!=null)
			subjectCount.setText(groupInfo.followersTotal+"");

		// A new WallActionHelper replaces the previous one on each populate.
		wallActionHelper = new WallActionHelper(context, listDelegate);
		wallActionHelper.bindGroupWall(groupInfo.actions,headerView ,parameters );

		// Announces the subject ids after each populate: "id" for the public subject and
		// "private_id" for the private one, each added only when present.
		Intent i = new Intent("com.tibco.tibbr.android.controllers.natives.four.GroupInfoComponent4");
		if(groupInfo.publicSubjectId!=null && !groupInfo.publicSubjectId.equalsIgnoreCase(""))
		i.putExtra("id", Integer.parseInt(groupInfo.publicSubjectId));
		if (groupInfo.privateSubjectId!=null && !groupInfo.privateSubjectId.equalsIgnoreCase("")) {
			i.putExtra("private_id", Integer.parseInt(groupInfo.privateSubjectId));
		}

		context.sendBroadcast(i);

	}

	public  void loadGroupInfo(boolean isFromCache) {
		// A new task is created for each call, and loader then points to it.
		loader = new WallBannerTask(context, this);
		loader.useCache = isFromCache;
		loader.delegate = this;
		// The tag passed here is matched in onRequestFailed to pick out group info failures.
		loader.execute(wallUrl, "GROUP_INFO_COMPONENT");
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {

		// Failures with no result, request or tag are ignored; otherwise the result must be an
		// Exception, since it is cast to one.
		if(result == null || request == null
				|| request.getRequestTag() == null) {
			
		}else if(((Exception)result)!=null && ((Exception)result).getMessage()!=null && ((Exception)result).getMessage().contains("No peer certificate") && request.getRequestTag().equals("GROUP_INFO_COMPONENT")) {
			// Only this failure gets a response: the certificate dialog is shown through the
			// handler, and other failures end with nothing shown.
			messageHandler.sendEmptyMessage(certificateErrorMessage);
		}
	}

	/**
	 * Displays an alert dialog and ask if certificates need to be accepted or not
	 * @param requestCode the message code that opened the dialog
	 */
	private void displayCertificateErrorAlert(int requestCode) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// Not cancelable, so the user must choose Yes, which reloads, or No, which logs out.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
		alertDialogBuilder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
		alertDialogBuilder.setPositiveButton(context.getString(R.string.yes_button), 
				new GroupCertificateErrorClickDelegate(requestCode));
		alertDialogBuilder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				TibbrUtils.logout(context);
				dialog.dismiss();
			} 
		});
		alertDialogBuilder.show();
	}

	/**
	 * Click action listener for the server certificate error dialog
	 *
	 */
	class GroupCertificateErrorClickDelegate implements DialogInterface.OnClickListener {

		int requestCode;
		GroupCertificateErrorClickDelegate(int requestCode) {
			this.requestCode = requestCode;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(requestCode == certificateErrorMessage) {
				// The reload uses the cache; the dialog is dismissed whether or not the code
				// matches.
				loadGroupInfo(true);
			}
			dialog.dismiss();
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

		 AppSettings preferences = AppSettings.getInstance();
		HashMap<String,String> resultInfo = new HashMap<String, String>(); 

		IResponse response = request.getResponse();

		// Only 200 and 201 trigger a refresh; any other status code leaves the header as it was.
		if( response.getStatusCode() == 200 || response.getStatusCode() == 201) {				
			messageHandler.sendEmptyMessage(this.refreshMessage);

		} 
	}
}
