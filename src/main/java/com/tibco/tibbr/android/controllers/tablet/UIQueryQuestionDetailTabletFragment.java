/*
 * Shows one question message on a tablet, with its replies below it, and lets the user write a
 * reply with attachments, mentions or dictated text. onActivityCreated finds the message by id in
 * the static cache of whichever screen opened it. It then builds a list with the message row and a
 * show-all header above a MessageListAdapter of replies, and wires a TabletMessagePostComponent to
 * the reply bar. Broadcasts about new, edited or refreshed replies are either posted to uiHandler
 * or applied straight to the adapter and to message.replies. Picker and camera results come back
 * through onActivityResult, where images are rotated from EXIF and size-checked before reaching
 * the post component, and onDestroy unregisters the receivers and deletes temporary files.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.helpers.tablet.ReplyActionsViews;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request2.MessageDetailLoadTask;
import com.tibco.tibbr.android.request2.MessagePostRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.TabletMessageViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Serves as its own list, request, refresh and network delegate; the refresh, position and network
 * callbacks do nothing, and isRefreshing always answers false.
 */
public class UIQueryQuestionDetailTabletFragment extends ListFragment implements ExtendedListView.OnPositionChangedListener, ExtendedListView.OnRefreshListener, IActions ,IListDelegate, INetChecker, IRequestDelegate{



	RelativeLayout postBar;
	AQuery  uploader;
	Button sendButton;
	public View showAllHeader;
	public ProgressBar progressBar;
	public ImageView closeIcon;
	public TextView loadingText;
	public TextView repliesCountText;
	public SlidingDrawer drawer;
	public SlidingDrawer replyDrawer;
	View replyPanel;
	ViewFlipper flipper;
	int flipIndex;
	ViewFlipper secondFlipper;
	MessageListAdapter replyAdapter;
	private View messageRow;
	public ListView listView;
	EmptyListHelper activityHelper;
	TabletMessageBundleHelper bundleHelper;
	public Message2 message;
	ArrayList<Message2> replies;
	TabletMessagePostComponent postComponent;
	String screenName;
	RelativeLayout loadingContainer;
	public View postBarView;
	Bitmap rotatedBitmap;
	ExifInterface exif;
	Bitmap sourceBitmap;
	File outputFile;
	FileOutputStream outputStream;
	private TibbrUtils fileHelper;
	private int position;
	private View replyBarView;
	private RelativeLayout addCommentBar;
	private TextView repliesText;
	private ImageView commentToggle;
	private RelativeLayout barLayout;
	private LinearLayout actionContainer;
	private Button addCommentButton;
	private TextView showAllText;
	private EditText replyInput;
	/**
	 * The pending reply target is used only by showReplyBox(true); it is filled from
	 * UIScreenSingleReply.currentMessage when hasPendingReply is set during onActivityCreated.
	 */
	private int pendingReplyId;
	private String pendingReplyUser;
	private boolean hasPendingReply;
	private RelativeLayout linkLayout;
	private String osVersion;
	/**
	 * Holds the first three characters of AppSettings.getApiVersion() parsed as a float; it is
	 * compared against 4.2 to choose the header wording and how a finished load updates the list.
	 */
	private Float sdkVersion;
	private ImageView userRsvpImage;
	private LinearLayout contentLayout;
	private int embeddedMessageId;
	private TextView answerTabButton;
	Context context = null;
	/**
	 * Stays -1 until onActivityCreated finds the message and copies its id.
	 */
	private int messageId = -1;
	int selectedIndex = -1;
	/**
	 * Starts at -1 and takes message.repliesCount once the message is found; replyUpdateReceiver
	 * overwrites it with each new total.
	 */
	public int replyCount = -1;
	private boolean isVisible = true;
	boolean replyEditing = false;
	/**
	 * uiHandler dispatches on these codes: replyEditCode, refreshCommentsCode and showAllCode come
	 * from broadcasts, and 1 comes from onRequestFinished, so all four must stay distinct.
	 */
	final int replyEditCode = 151;
	int messageIdArg = -1;
	/**
	 * Set to true on every onActivityResult call, whatever the request code or result.
	 */
	public boolean activityResultHandled = false;
	/**
	 * When true, showReplyBox scrolls the list to the end before showing the keyboard;
	 * onActivityCreated clears it after opening the reply box.
	 */
	public boolean openReplyOnResume = false;
	public final int refreshCommentsCode =34;
	public final int showAllCode =35;
	/**
	 * Attachments larger than this many mebibytes are refused: 10 * 1048576L = 10,485,760 bytes,
	 * and the long literal keeps the product in long arithmetic.
	 */
	int maxFileSizeMb = 10;
	private boolean isReplyClick = false; 
	boolean autoScroll = true;
	/**
	 * Passes the whole Intent to uiHandler under replyEditCode so the adapter is changed there; an
	 * intent without extras is dropped because the handler reads the old and new ids from its
	 * extras.
	 */
	private BroadcastReceiver replyEditReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			Message message = new Message();
			message.what = replyEditCode;
			Bundle extras = intent.getExtras();
			if(extras!=null){
				message.obj = intent;
				uiHandler.sendMessage(message);
			}
		}
	};


	/**
	 * Runs after a reply has been posted: the new reply model is read from
	 * MessagePostRequest.sharedData under "model", and the new total comes from the "replycount"
	 * extra.
	 */
	private BroadcastReceiver replyUpdateReceiver = new BroadcastReceiver() {     

		@Override
		public void onReceive(Context con, Intent intent) {

			Message2 model  = (Message2)MessagePostRequest.sharedData.get("model");
			message.repliesCount = intent.getExtras().getInt("replycount");

			replyAdapter.addAll( model);

			// From version 4.2 the header shows the "view previous" label plus an "N of M" count;
			// older versions put the count inside the show-all label instead.
			if(sdkVersion>=Float.valueOf("4.2")){

				showAllText.setText(con.getResources().getString(R.string.view_previous_text));
				repliesCountText.setText(intent.getExtras().getInt("replycount")+" "+con.getResources().getString(R.string.of_text)+" "+message.repliesCount);

			}
			else {

				showAllText.setText(con.getResources().getString(R.string.show_all_text)+" "+intent.getExtras().getInt("replycount")+" "+con.getResources().getString(R.string.comments_small_text)) ; 

			}
			

			// message.replies is kept as a short preview: once the total is above 3, the oldest
			// entry is removed before the new one is added. For example, 3 stored replies and a
			// total of 4 leave the list at 3; at a total of 3 or less the reply is only appended.
			if(intent.getExtras().getInt("replycount")>3){

				if(!message.replies.isEmpty()){

					message.replies.remove(0);

				}

				message.replies.add(model);
				replyCount =  intent.getExtras().getInt("replycount");

			}
			else{

				message.replies.add(model);
				replyCount =  intent.getExtras().getInt("replycount");
			}

		}

	};


	/**
	 * Asks uiHandler to redraw the message row and reply list without reloading any data.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {     

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Message message2 = new Message();
			message2.what = refreshCommentsCode;
			uiHandler.sendMessage(message2);
		}
	};

	/**
	 * Asks uiHandler to switch the adapter to replies only and load all of them.
	 */
	private BroadcastReceiver replyRefreshReceiver = new BroadcastReceiver() {     

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Message message2= new Message();
			message2.what = showAllCode;
			uiHandler.sendMessage(message2);
		}
	};

	/**
	 * A logout broadcast closes the host activity.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {     

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			getActivity().finish();

		}
	};

	private View.OnClickListener noOpClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {		

		}
	};

	/**
	 * Created without a Looper, so it delivers on the looper of the thread that builds the
	 * fragment; receivers and request callbacks post here rather than touching views themselves.
	 */
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Code 1 arrives when a reply load finishes. Both branches hide the spinner; before
			// 4.2 the show-all header is also taken out of the list and the adapter is redrawn.
			if(msg.what == 1){

				if(sdkVersion>=Float.valueOf("4.2")){

					progressBar.setVisibility(View.GONE);
				}

				else {

					progressBar.setVisibility(View.GONE);

					listView.removeHeaderView(showAllHeader);

					replyAdapter.notifyDataSetChanged();
				}

			}
			else if(msg.what ==refreshCommentsCode){

				messageRow.invalidate();
				replyAdapter.notifyDataSetChanged();
				listView.invalidate();

			}
			else if(msg.what ==showAllCode){

				replyAdapter.replyOnly = true;
				replyAdapter.loadMessages(true);
				messageRow.invalidate();
				replyAdapter.notifyDataSetChanged();
				listView.invalidate();

			}
			else if(msg.what == replyEditCode ){

				Intent intent = (Intent)msg.obj;
				int oldMessageModelId = (Integer) intent.getExtras().get("oldMessageModelId");
				int newMessageModelId = (Integer) intent.getExtras().get("newMessageModelId");
				Message2 model = (Message2) MessagePostRequest.sharedData.get("model");
				Message2 replyItem = ReplyActionsViews.editMessageCache.get(oldMessageModelId);
				int index = replyAdapter.getPosition(ReplyActionsViews.editMessageCache.get(oldMessageModelId));
				replyAdapter.remove(ReplyActionsViews.editMessageCache.get(oldMessageModelId));
				replyAdapter.setAt(model, index);
				// message.replies is pointed at the adapter's list, and any entry with the edited
				// reply's id is replaced in place; for each match, a NOTIFYEDITDATASETCHANGE
				// broadcast sends the parent message id as the old id together with the new reply
				// id.
				message.replies = replyAdapter.messages;
				System.out.println("reply item edited");
				for(int i=0;i<message.replies.size();i++){
					if(message.replies.get(i).id == replyItem.id){

						Intent cintent = new Intent();
						cintent.putExtra("oldMessageModelId",message.id );
						cintent.putExtra("newMessageModelId",newMessageModelId );
						message.replies.remove(i);
						message.replies.add(i, model);
						cintent.setAction("NOTIFYEDITDATASETCHANGE");
						getActivity().sendBroadcast(cintent);
					}
				}

			}

		}

	};
	public View pendingView=null;
	public boolean isEnabled = true;
	
	
	@Override
	public boolean isRefreshing() {
		return false;
	}

	@Override
	public void clearRefreshing() {
		// isRefreshing is always false for this screen, so there is no flag to clear.
	}


	@Override
	public void onRequestFailed(Object result, IURLRequest request) {

	}
	
	/**
	 * Refreshes the header text when the reply count changes; from 4.2 the count shows how many
	 * replies the adapter holds against message.repliesCount, for example "3 of 12".
	 */
	BroadcastReceiver replyCountReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mcon, Intent arg1) {

			if(sdkVersion >=  Float.valueOf("4.2")){

				showAllText.setText(mcon.getResources().getString(R.string.view_previous_text));
				repliesCountText.setText(replyAdapter.getCount()+" "+mcon.getResources().getString(R.string.of_text)+" "+message.repliesCount);
			}
			else {

				showAllText.setText(mcon.getResources().getString(R.string.show_all_text));

			}

		}
	};


	/**
	 * Uses the context saved in onCreateView, so it must not run before the view is created.
	 */
	private void showKeyboard(EditText et) {

		InputMethodManager mgr = (InputMethodManager) 
		context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Stores the host activity as context; later code casts it to
	 * UIQueryMessageDetailTabletScreen, so this fragment only works inside that activity.
	 */
	@Override
	public  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_query_reply_detail_tablet, container, false);
		context = getActivity();
		fileHelper = new TibbrUtils(context);
		return view;

	}
	
	@Override
	public void onPositionChanged(ExtendedListView parent, int position, View view) {
		
		
	}
	@Override
	public void onNetworkChecked(Object item) {
		
		
	}
	/**
	 * Returns the path of an upright copy of the image when its EXIF tag calls for rotation, and
	 * otherwise returns the path it was given. The copy is downsampled, saved as PNG in the app
	 * cache directory and added to the MediaStore image collection.
	 */
	public String fixImageOrientation(String filePath){


		try {
			// The default of 90 degrees is the value that orientation 6 keeps, because the switch
			// has no case for 6.
			int orientation= 90;					
			exif = new ExifInterface(filePath.toString());

			// Only EXIF orientations 3, 6 and 8 are handled: 3 gives 180 degrees, 8 gives 270 and
			// 6 gives 90. Any other value, including the 0 default when the tag is missing, skips
			// to returning the original path.
			if((exif.getAttributeInt("Orientation", 0) == 3)||(exif.getAttributeInt("Orientation", 0) == 8)||(exif.getAttributeInt("Orientation", 0) == 6)){


				switch (exif.getAttributeInt("Orientation", 0)) {
				case 3:
					orientation = 180;
					break;
				case 8:
					orientation = 270;
					break;
				}

				// inSampleSize 8 decodes at one eighth of the width and height, so a 4000x3000
				// photo becomes 500x375, using a sixty-fourth of the pixels before rotation.
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize=8;
				options.inScaled=true;
				sourceBitmap = BitmapFactory.decodeFile(filePath,options);
				
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);				
				rotatedBitmap=Bitmap.createBitmap(sourceBitmap , 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
						matrix, true);
				// The copy keeps the source file's name in the cache directory, so a later image
				// with the same name overwrites the earlier copy.
				outputFile = new File(getActivity().getCacheDir(), new File(filePath).getName());
				outputStream=new FileOutputStream(outputFile);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream);
				outputStream.flush();
				outputStream.close();
				MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), outputFile.getAbsolutePath(), outputFile.getName(), outputFile.getName());
				return outputFile.getAbsolutePath();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
		return filePath;

	}
	/**
	 * Each request code is tested in its own if block. Every branch that accepts a file checks its
	 * size against maxFileSizeMb before passing the name and path to postComponent.addAttachment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		activityResultHandled = true;
		// File picker result with fileName and filePath extras. A name containing jpg, png, jpeg
		// or gif anywhere (case-sensitive) is rotated first; isFileAttachment is true here and
		// false on the gallery and camera paths.
		if (resultCode == Activity.RESULT_OK && requestCode == 3 && data.hasExtra("fileName") && data.hasExtra("filePath")) {

			String fileName = data.getStringExtra("fileName");
			String filePath = data.getStringExtra("filePath");
			if(fileName.contains("jpg")||fileName.contains("png")||fileName.contains("jpeg")||fileName.contains("gif")){
				filePath = fixImageOrientation(filePath);
			}
			if (new File(filePath).length() > maxFileSizeMb * 1048576L) {
				Toast.makeText(context, R.string.exception_raised_attaching_file_error_text,
						Toast.LENGTH_SHORT).show();
			} else {

				postComponent.setFileName(fileName);
				postComponent.setFilePath(filePath);
				postComponent.isFileAttachment = true;
				postComponent.addAttachment(false);
			}
		}
		// Gallery result: the content Uri is resolved to a file path through the MediaStore DATA
		// column, reading the first row of the cursor.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().managedQuery(selectedImage,
						projection, null, null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToNext();
					if(!cursor.isNull(column_index))
					{
						String selectedImagePath = cursor.getString(column_index);
						// The name keeps its leading slash, so "/sdcard/DCIM/a.jpg" gives
						// "/a.jpg". It is taken before rotation, so the original name is kept even
						// when the path changes to the cache copy.
						String fileName = selectedImagePath.substring(selectedImagePath.lastIndexOf("/"), selectedImagePath.length());
						selectedImagePath = fixImageOrientation(selectedImagePath);
						if (new File(selectedImagePath).length() > maxFileSizeMb * 1048576L) {
							Toast.makeText(
									context,
									R.string.exception_raised_attaching_file_error_text,
									Toast.LENGTH_SHORT).show();
						} else {

							postComponent.setFileName(fileName);
							postComponent.setFilePath(selectedImagePath);
							postComponent.isFileAttachment = false;
							postComponent.addAttachment(false);
						}
					}
				} else {
					Toast.makeText(
							context,
							context.getString(R.string.an_error_occurred_while_reading_a_file_error_text),
							Toast.LENGTH_SHORT).show();

				}
			}
		}

		// Camera result: the picture is read from TabletMessagePostComponent.captureUri. On cancel
		// or any other result the entry at that Uri is deleted and a toast is shown, and
		// finishActivity(2) runs in every case.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				try {	
					if (TabletMessagePostComponent.captureUri != null) {
						String path = TibbrUtils.getPathFromUri(
								TabletMessagePostComponent.captureUri,getActivity());
						String fileName =  path.substring(path.lastIndexOf("/"), path.length());
						path = fixImageOrientation(path);
						if (new File(path).length() > maxFileSizeMb * 1048576L) {

							Toast.makeText(context,
									R.string.exception_raised_attaching_file_error_text,
									Toast.LENGTH_SHORT).show();
						} else {

							postComponent.setFileName(fileName);
							postComponent.setFilePath(path);
							postComponent.isFileAttachment = false;
							postComponent.addAttachment(false);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {

				if (TabletMessagePostComponent.captureUri != null) {
					getActivity().getContentResolver().delete(TabletMessagePostComponent.captureUri, null, null);
				}
				Toast.makeText(getActivity(),
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			} else {
				getActivity().getContentResolver().delete(TabletMessagePostComponent.captureUri, null, null);
				Toast.makeText(getActivity(),
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			getActivity().finishActivity(2);
		}

		// Video result: there is no rotation, and isFileAttachment keeps whatever value it had
		// from the last attachment.
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

				Uri selectedVideo = data.getData();
				String path = TibbrUtils.getRealPathFromUri(selectedVideo,getActivity());

				String fileName = path.substring(path.lastIndexOf("/"), path.length());
				if (new File(path).length() > maxFileSizeMb * 1048576L) {

					Toast.makeText(context,
							R.string.exception_raised_attaching_file_error_text,
							Toast.LENGTH_SHORT).show();
				} else {

					postComponent.setFileName(fileName);
					postComponent.setFilePath(path);
					postComponent.addAttachment(false);
				}

			} else {
				Toast.makeText(getActivity(),
						getString(R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			getActivity().finishActivity(4);
		}

		// Mention picker: when isHashTag is set, only the username is inserted; otherwise
		// addMention gets the id (0 if absent), the username, the type and the privacy flag. The
		// keyboard is forced back on afterwards.
		if (resultCode == Activity.RESULT_OK && requestCode == 64 && data!= null) {
			if (data.getBooleanExtra("isHashTag", false)) {
				postComponent.insertAtMention(data.getStringExtra("username"));
				InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); 
			} else {
				postComponent.addMention(data.getIntExtra("id", 0),
						data.getStringExtra("username"),
						data.getStringExtra("type"), data.getBooleanExtra("isScopePrivate", false));
				InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
				m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); 
			}
		}

		// Speech result: the first entry of EXTRA_RESULTS replaces the whole text of the reply
		// input.
		if (resultCode == Activity.RESULT_OK && requestCode == 5 && data!= null) {
			ArrayList<String> m_Result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			postComponent.messageInput.setText(m_Result.get(0));			
		}
	}

	/**
	 * The copy item reports itself as handled; any other item goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		item.getMenuInfo();
		boolean returnValue;
		switch (item.getItemId()) {
		case R.id.menu_copy:
			getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			returnValue = true;
			break;

		default:
			returnValue = super.onContextItemSelected(item);
			break;
		}

		return returnValue;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Example: "4.2.1" is cut to "4.2" and parsed as 4.2; a string of three characters or
		// fewer, such as "4", is parsed whole.
		osVersion = AppSettings.getApiVersion();
		if(osVersion.length()>3){
			osVersion = osVersion.substring(0, 3);
			sdkVersion = Float.valueOf(osVersion);
		}
		else {
			sdkVersion = Float.valueOf(osVersion);
		}
		uploader = new AQuery(context);
		listView = getListView(); 
		loadingContainer = (RelativeLayout) getView().findViewById(R.id.loadingContainer);
		loadingText = (TextView)getView().findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);
		// The cancel button and action drawer belong to the host activity, so this fragment shares
		// them with it.
		commentToggle = ((UIQueryMessageDetailTabletScreen)context).cancelButton;
		drawer = ((UIQueryMessageDetailTabletScreen)context).messageActionDrawer;


		activityHelper = new EmptyListHelper(context);		
		try {
			// Missing extras leave the field defaults, and any exception is printed and ignored.
			if (getActivity().getIntent().getExtras() != null) {
				screenName = getActivity().getIntent().getStringExtra("screen");
				messageIdArg =getActivity().getIntent().getExtras().getInt("messageId");
				isReplyClick = getActivity().getIntent().getExtras().getBoolean("isReplyClick");
				position = getActivity().getIntent().getExtras().getInt("position");
				embeddedMessageId = getActivity().getIntent().getExtras().getInt("embedded_message_id");
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		// screenName picks which screen's static cache holds the message under messageIdArg; an
		// unrecognised name leaves message null, and the activity is finished further down.
		if(screenName.contentEquals("UINotificationScreen")){

			message = (Message2) MessageDetailLoadTask.cache.get(messageIdArg);

		}

		else if(screenName.contentEquals("UIMYWALLMESSAGES")){

			message = UIMyWallTabletScreen.messageModelsById.get(messageIdArg);

		}
		else if(screenName.contentEquals("UIQUESTIONSCREEN")){

			message = (Message2) UIQuestionTabletScreen.messagesById.get(messageIdArg);

		}
		else if(screenName.contentEquals("UIPRIVATEMESSAGESSCREEN")){

			message = (Message2) UIPrivateMessagesTabletScreen.cache.get(messageIdArg);

		}

		else if(screenName.contentEquals("UICOMPANYSTREAM")){

			message = (Message2) UICompanyStreamTabletScreen.messageCache.get(messageIdArg);

		}
		else if(screenName.contentEquals("UISTARREDMESSAGESSCREEN")){

			message = (Message2) UIStarredMessagesTabletScreen.messageCache.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UICHATHISTORY")){

			message = (Message2) UIChatHistoryTabletScreen.messageRegistry.get(messageIdArg);		

		}
		else if(screenName.contentEquals("UIMENTIONMESSAGESCREEN")){

			message = (Message2)UIMentionsMessagesTabletScreen.messageCache.get(messageIdArg);			

		}

		else if(screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN")){

			message = (Message2) UIAnnouncementMessagesTabletScreen.messageModels.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UIMESSAGENEARMESCREEN")){

			message = (Message2) UIMessageNearByMeTabletScreen.modelMap.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UIFILTERMESSAGESCREEN")){

			message = (Message2) UIFilterMessagesTabletScreen.messageCache.get(messageIdArg);			

		}else if(screenName.contentEquals("SearchScreen4")){

			message = UITabletMessagesSearchTab.searchResults.get(messageIdArg);			

		}

		else if(screenName.contentEquals("UIUserWallScreenNew")){

			message = (Message2) UIPeopleWallScreen.messageMap.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UISubjectWallScreen")){

			message = (Message2) SubjectWallActivity.cache.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UILINKSPECIALIZEDSCREEN")){

			message = (Message2) UILinkSpecializedScreen.cache.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UIASSETSSPECIALIZEDSCREEN")){

			message = (Message2) UIAssetsSpecializedScreen.entries.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UIASSETSRESOURCESSPECIALIZEDSCREEN")){

			message = (Message2) UIAssetsResourcesSpecializedScreen.cache.get(messageIdArg);			

		}

		else if(screenName.contentEquals("UIMYPROFILESCREEN")){

			message = (Message2) UIMyProfileTabletScreen.messageCache.get(messageIdArg);			

		}

		else if(screenName.contentEquals("UIGroupWallScreen")){

			message = (Message2) UIGroupTabletScreen.selectedMessages.get(messageIdArg);			

		}
		else if(screenName.contentEquals("UITRENDINGPOSTSSCREEN")){		
			message = (Message2) TrendingPostsFragment.cache.get(messageIdArg);
		}
		else if(screenName.contentEquals("MESSAGEVIEWHOLDER")){		
			message = (Message2) TabletMessageViewHolder.messageCache.get(messageIdArg);
		}
		else if(screenName.contentEquals("SHAREPOSTSCONTAINER")){		
			message = TabletMessageBundleHelper.sharedPosts.get(messageIdArg);
		} else if(screenName.contentEquals("TIBBR_MESSAGES_SEARCH")){		
			message = UITabletMessageSearch.messages.get(messageIdArg);
		} else if(screenName.contentEquals("UIVIPMESSAGES")){		
			message = (Message2) UIVIPTabletScreen.messageCache.get(messageIdArg);
		}
		else if(screenName.contentEquals("UIQUERYMESSAGESPOST")){		
			message = (Message2) TabletMessagePostComponent.queryDetailCache.get(messageIdArg);
		} else if(screenName.contentEquals("UIQUESTIONTABLETSCREEN")){		
			message = (Message2) UIQuestionTabletScreen.messagesById.get(messageIdArg);
		}
		// With no message the Answers tab shows a count of 0; tapping the tab moves the host's
		// view pager to page 1.
		int count = message != null ? message.query.answersCount : 0;
		String text = context.getResources().getString(R.string.answer_Tab_Title, count);
		answerTabButton = (TextView)getActivity().findViewById(R.id.AnswerTabButton);
		answerTabButton.setText(text);
		answerTabButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				((UIQueryMessageDetailTabletScreen)context).viewPager.setCurrentItem(1);
				
			}
		});

		if (message != null) {

			replyCount = message.repliesCount;
			messageId = message.id;
			replies = new ArrayList<Message2>();
			// The adapter starts on an empty replies list and fills it itself through
			// loadMessages.
			replyAdapter = new MessageListAdapter(context,
					R.layout.query_tablet_row_reply_detail, replies, messageId, null);
			replyAdapter.listener = (UIQueryMessageDetailTabletScreen)context;
			replyAdapter.requestDelegate = this;					
			replyAdapter.setNotifyOnChange(true);
			replyAdapter.selectedMessage = message;
			replyDrawer = ((UIQueryMessageDetailTabletScreen)context).replyDrawer;
			actionContainer = (LinearLayout) getView().findViewById(R.id.showactionContainer);
			barLayout = ((UIQueryMessageDetailTabletScreen)context).slidingContainer;
			actionContainer.setVisibility(View.GONE);
			showAllHeader = getActivity().getLayoutInflater().inflate(R.layout.tablet_view_show_all_comment_container_new_server42, null);
			postBarView = getActivity().getLayoutInflater().inflate(R.layout.view_reply_post_bar_tablet, null);
			messageRow = getActivity().getLayoutInflater().inflate(R.layout.tablet_row_message_detail, null);
			repliesText =  (TextView) messageRow.findViewById(R.id.replies);
			bundleHelper = new TabletMessageBundleHelper(context, message, screenName, messageRow, this,getActivity());
			bundleHelper.listener = (UIQueryMessageDetailTabletScreen) context;
			bundleHelper.adapter = replyAdapter;
			// Header order fixes list positions: the message row is first, then the show-all
			// header, which is added as not selectable.
			listView.addHeaderView(messageRow);
			listView.addHeaderView(showAllHeader,null,false);
			progressBar = (ProgressBar)showAllHeader.findViewById(R.id.progressbarSearch);
			showAllText = (TextView)showAllHeader.findViewById(R.id.showAllCommentText);
			repliesCountText = (TextView)showAllHeader.findViewById(R.id.showRepliesCountTextView);
			replyAdapter.replyOnly = false;

			if(sdkVersion>=Float.valueOf("4.2")){

				showAllText.setText(context.getResources().getString(R.string.view_previous_text));

			}
			else {

				showAllText.setText(context.getResources().getString(R.string.show_all_text));
			}

			showAllText.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					showAllReplies();

				}
			});

			postBar = (RelativeLayout)postBarView.findViewById(R.id.listRowMessageList_post_bar);
			linkLayout = (RelativeLayout)postBarView.findViewById(R.id.layoutForLink);
			addCommentBar =(RelativeLayout)postBarView.findViewById(R.id.addCommentBar);
			addCommentButton = (Button)postBarView.findViewById(R.id.addCommentButton);
			// repliesText from the message row is passed to the post component; initForScreen gets
			// -1 as the reply target along with the author's full name and login.
			postComponent = new TabletMessagePostComponent(context, repliesText);
			postComponent.parentMessage = message;
			replyBarView =  postComponent.bindReplyView(postBarView, uploader, sendButton, commentToggle, barLayout, actionContainer, "UIReplyScreen4", "");
			postComponent.initForScreen(replyAdapter, -1, message.user.fullName, message.user.login, "u", "public",getActivity());
			setListAdapter(replyAdapter);	
			replyAdapter.replyOnly = false;
			// The first load uses replyOnly false and loadMessages(false); the show-all paths set
			// both to true.
			replyAdapter.loadMessages(false);
			replyAdapter.notifyDataSetChanged();
			replyInput = (EditText)replyBarView.findViewById(R.id.reply_tibMsg); 
			replyInput.clearFocus();

			addCommentButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					showReplyBox(false);					
				}
			});

			// Collapses the reply bar back to the add-comment bar: it hides the keyboard, closes
			// the drawer and resets the post component's state. replyDrawer is read at click time,
			// so by then it holds rsvpDrawer from the assignment below.
			commentToggle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					View view = replyInput;
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					postBar.setVisibility(View.GONE);
					linkLayout.setVisibility(View.GONE);
					addCommentBar.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					commentToggle.setVisibility(View.GONE);
					closeIcon.setVisibility(View.VISIBLE);
					actionContainer.setVisibility(View.GONE);
					if(replyDrawer.isOpened()){
						replyDrawer.animateClose();
					}
					replyDrawer.clearAnimation();
					postComponent.resetPostState();
				}
			});

			replyDrawer = ((UIQueryMessageDetailTabletScreen)context).rsvpDrawer;
			userRsvpImage = (ImageView)getView().findViewById(R.id.tibUserRsvpImageView);				
			contentLayout = (LinearLayout)getView().findViewById(R.id.contentLayout);
			
			// The reply box opens at once if the intent sets isOpenReplyContainer or
			// openReplyOnResume is already set; the flag is then cleared so this happens only
			// once.
			if((getActivity().getIntent().getExtras()!=null &&getActivity().getIntent().getBooleanExtra("isOpenReplyContainer", false))||(openReplyOnResume)){

				showReplyBox(false);
				openReplyOnResume = false;
			}
			
			
			// A pending reply targets UIScreenSingleReply.currentMessage and sets
			// openReplyOnResume, so showReplyBox scrolls to the end.
			if(hasPendingReply && UIScreenSingleReply.currentMessage != null){
				
				Message2 item = UIScreenSingleReply.currentMessage;
				pendingReplyId = item.id;
				pendingReplyUser = item.user.login;
				openReplyOnResume = true;
				showReplyBox(true);
			}
			// Every receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding
			// that permission reach it; each one is unregistered in onDestroy.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.tibco.tibbr.android.UPDATEREPLY");
			getActivity().registerReceiver(replyUpdateReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);


			IntentFilter replyCountFilter		= new IntentFilter("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
			getActivity().registerReceiver(replyCountReceiver, replyCountFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
			getActivity().registerReceiver(this.refreshReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
			
			IntentFilter refreshFilter = new IntentFilter();
			refreshFilter.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
			getActivity().registerReceiver(replyRefreshReceiver, refreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			
			IntentFilter logoutFilter = new IntentFilter();
			logoutFilter.addAction("com.tibco.tibbr.android.LOGOUTACTION");
			getActivity().registerReceiver(this.logoutReceiver, logoutFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			
			IntentFilter videoFilter = new IntentFilter("lNc_videoSelectedAction");
			getActivity().registerReceiver(videoReceiver, videoFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			
			IntentFilter imageFilter = new IntentFilter("lNc_imageSelectedAction");
			getActivity().registerReceiver(imageReceiver, imageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			
			IntentFilter replyEditfilter = new IntentFilter();
			replyEditfilter.addAction("NOTIFYREPLYEDITDATASETCHANGE");
			getActivity().registerReceiver(this.replyEditReceiver, replyEditfilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			// Initiate the messages bundle data
			bundleHelper.start();
		}
		else{
			// Without a message there is nothing to show, so the activity closes, and no receivers
			// or post component are set up.
			getActivity().finish();
		}



	}
	/**
	 * Swaps the add-comment bar for the full reply bar, focuses the input and shows the keyboard.
	 * It then adds each of the message's subjects to the post component, and with hasPendingReply
	 * it also sets the pending reply target.
	 */
	public void showReplyBox(boolean hasPendingReply){

		linkLayout.setVisibility(View.GONE);
		postBar.setVisibility(View.VISIBLE);
		addCommentBar.setVisibility(View.GONE);
		((UIQueryMessageDetailTabletScreen)context).hideNewPostButtons();
		sendButton.setVisibility(View.VISIBLE);
		commentToggle.setVisibility(View.VISIBLE);
		if(closeIcon!=null){
			closeIcon.setVisibility(View.GONE);
		}

		actionContainer.setVisibility(View.VISIBLE);
		replyInput.requestFocus();
		// On the resume path the scroll is posted to the list so it runs after the pending layout
		// pass.
		if(!openReplyOnResume){
		showKeyboard(replyInput);
		}
		else {
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						
						// The position is the reply count plus 3, beyond the two header rows, so
						// the list moves to its end; any exception from the selection is
						// swallowed.
						listView.setSelection(replyAdapter.getCount()+3);
						
					} catch (Exception e) {		
					}
					
				}
			});
			showKeyboard(replyInput);		
		}

		if(hasPendingReply){

			postComponent.setReplyTarget(pendingReplyId);
		}
		for (int i = 0; i < message.subjects.size(); i++) { 
			Subject2 subj = message.subjects.get(i);
			subj.getDisplayOrName();
			postComponent.addSelectedValue(subj.name);
		}
		
	}

	/**
	 * Receives a "list" of file paths and attaches each one in turn; paths are skipped while
	 * postComponent is null. Unlike imageReceiver, video paths are not rotated.
	 */
	private  BroadcastReceiver videoReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context con, Intent intent) {
			ArrayList<String>list =intent.getStringArrayListExtra("list");
			for(int i = 0;i<list.size();i++){
				if(postComponent!=null){
					postComponent.setFileName(list.get(i).substring(list.get(i).lastIndexOf("/")));
					postComponent.setFilePath(list.get(i));
					postComponent.isFileAttachment = false;
					postComponent.addAttachment(false);
				}
			}		

		}
	};

	/**
	 * Each image path is rotated first, and the returned path is written back into the list before
	 * it is attached.
	 */
	private  BroadcastReceiver imageReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context con, Intent intent) {
			ArrayList<String>list =intent.getStringArrayListExtra("list");
			for(int i = 0;i<list.size();i++){
				if(postComponent!=null){
					list.set(i, fixImageOrientation(list.get(i)));
					postComponent.setFileName(list.get(i).substring(list.get(i).lastIndexOf("/")));
					postComponent.setFilePath(list.get(i));
					postComponent.isFileAttachment = false;
					postComponent.addAttachment(false);
				}
			}		

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Deletes only the files directly inside /sdcard/Temp; subfolders are not descended into.
		File temp = new File("/sdcard/Temp");
		if(temp.exists()){
			File[] files = temp.listFiles();
			if(files != null && files.length!=0){
				for(int i =0;i<files.length;i++){
					files[i].delete();
				}
				
			}

		}
		if(getActivity().getIntent().getData() !=null){
			String url = getActivity().getIntent().getData().toString();
			int startPos = url.indexOf("social.example/")+8;
			int endPos = url.indexOf(",");
			url.substring(startPos, endPos);
			url.substring(url.indexOf(",")+1, url.lastIndexOf(","));
		}

	}



	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.activity_main, menu);
	}


	@Override
	public void onLowMemory() {
		
		 // Clears AQuery's in-memory bitmap cache before passing the low-memory call on.
		 BitmapAjaxCallback.clearCache();
		 super.onLowMemory();
	}
	
	@Override
	public void onRefresh() {

	}

	@Override
	public void onRequestFinished(IURLRequest request) {


		// The load callback posts code 1 so the spinner and header changes run on uiHandler.
		Message m = new Message();
		m.what=1;		
		uiHandler.sendMessage(m);

	}

	@Override
	public void onPause() {
		super.onPause();
		if(loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.VISIBLE);	
		}

		System.gc();		
		// postComponent exists only when a message was found.
		if(postComponent != null){
			postComponent.hideKeyboardNow();
		}
	}

	/**
	 * Deletes depth-first and returns whether the directory itself was removed. When listFiles
	 * returns null, for example for a plain file, it returns true without deleting.
	 */
	private static boolean deleteRecursive(File dir) {

		if (dir.exists()) {
			File[] children = dir.listFiles();
			if(children == null){
				return true;
			}
			for (int i = 0; i < children.length; i++) {

				if (children[i].isDirectory()) {

					deleteRecursive(children[i]);

				}
				else {

					children[i].delete();

				}
			}
		}
		return dir.delete();
	}

	@Override
	public void onDestroy() {


		try {
			// Removes the tibbrTemp folder in external storage along with everything in it.
			File dir = new File(Environment.getExternalStorageDirectory().getPath(),"tibbrTemp");
			if(dir.exists()){
				deleteRecursive(dir);
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		// When no message was found, nothing was registered, so unregisterReceiver or
		// bundleHelper.stop throws; the exception is caught and ignored.
		try {
			getActivity().unregisterReceiver(replyCountReceiver);
			getActivity().unregisterReceiver(refreshReceiver);
			getActivity().unregisterReceiver(replyRefreshReceiver);
			getActivity().unregisterReceiver(imageReceiver);
			getActivity().unregisterReceiver(videoReceiver);
			getActivity().unregisterReceiver(logoutReceiver);
			getActivity().unregisterReceiver(replyUpdateReceiver);
			getActivity().unregisterReceiver(replyEditReceiver);
			bundleHelper.stop();
		} catch (Exception e) {			
		}
		// AQuery's cache is cleaned only when the host activity is the root of its task.
		if(getActivity().isTaskRoot())
		{
			AQUtility.cleanCacheAsync(getActivity());
		}
		if(loadingContainer.getVisibility() == View.VISIBLE){
			loadingContainer.setVisibility(View.GONE);
		}
		try {
			getActivity().unregisterReceiver(logoutReceiver);
		} catch (Exception e) {
		}

		System.runFinalization();
		System.gc();
		super.onDestroy();


	}

	/**
	 * Returns null: this screen has no see-more button. getFooterSwitcher and
	 * getCustomMessageContainer also return null.
	 */
	@Override
	public Button getSeeMoreButton() {

		return null;
	}
	/**
	 * Shows the spinner and reloads the adapter in replies-only mode; the spinner is hidden by
	 * uiHandler code 1 once onRequestFinished is called, and this fragment is the adapter's
	 * request delegate.
	 */
	public void showAllReplies(){


		progressBar.setVisibility(View.VISIBLE);

		replyAdapter.replyOnly = true;
		replyAdapter.loadMessages(true);
		replyAdapter.notifyDataSetChanged();



	}

	@Override
	public ViewSwitcher getFooterSwitcher() {

		return null;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {

		return null;
	}
}
