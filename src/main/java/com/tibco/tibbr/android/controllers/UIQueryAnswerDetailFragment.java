/*
 * Shows the answers to a question message as a list inside UIQueryMessageDetailScreen and lets the
 * user post a new answer with attachments, mentions, hashtags or dictated text. onActivityCreated
 * finds the question's Message2 in one of many static per-screen caches, chosen by the "screen"
 * extra. It then builds a MessageDataSource keyed on the question's query id, wires the post bar
 * and footer, registers broadcast receivers and starts a NetworkCheckTask; onNetworkChecked
 * attaches the adapter and loads the first page. The receivers turn refresh, add, share, edit and
 * data-change events into uiHandler messages, which change the adapter, and onDestroy unregisters
 * them. onActivityResult and the image and video receivers feed picked, captured or dictated
 * content into the shared MessagePostComponent.
 */
package com.tibco.tibbr.android.controllers;

import com.androidquery.AQuery;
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import android.widget.ViewSwitcher;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.controllers.tablet.UIMyWallTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQuestionTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UISubjectWallTabletScreenNew;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.NotificationReplyTask;
import com.tibco.tibbr.android.contracts.IActions;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.INetChecker;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkCheckTask;
import com.tibco.tibbr.android.utilities.NetworkState;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;
import com.tibco.tibbr.android.views.ReplyViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import com.tibco.tibbr.android.utilities.AppConstants;

public class UIQueryAnswerDetailFragment extends Fragment implements ExtendedListView.OnPositionChangedListener, IActions, IListDelegate, INetChecker, IRequestDelegate {

    /**
     * Message codes that uiHandler dispatches on: refreshWhat 3 reloads the list and
     * addMessageWhat 4 appends msg.obj. They must stay distinct from sharePostWhat 2, the literal
     * 5 sent by onRequestFinished, dataSetChangedWhat 34 and the edit codes 150 and 151, or one
     * event would be handled as another.
     */
    private int refreshWhat = 3;
    private int addMessageWhat = 4;
    //The flag indicates whether network is ready
    boolean isNetworkReady;
    RelativeLayout loadingContainer;
    /**
     * The question being shown, resolved in onActivityCreated from a screen-specific cache.
     * openReplyScreen later overwrites it with the tapped row's message, and the delete receiver
     * removes whatever it holds at that moment.
     */
    public Message2 selectedMessage;
    public TextView repliesCountText;
    /**
     * Static, so it is shared by every instance; openReplyScreen clears it and stores only the
     * tapped message, keyed by its id, before starting UIReplyScreen.
     */
    public static HashMap selectedMessages = new HashMap();
    Context context;
    String screenName;
    final int editReplyWhat = 151;
    protected int sharePostWhat = 2;
    /**
     * Stays -1 unless the host Intent carries a "messageId" extra; the screen caches in
     * onActivityCreated are looked up with this key.
     */
    int messageId = -1;
     Button replyButton;
    private int selectedPosition;
    /**
     * Set to true on every onActivityResult call, whatever the request or result code, including
     * cancelled pickers and the reply screen's request 11.
     */
    public boolean hasResult = false;
    MessagePostComponent messagePostComponent;
    EditText replyEditText;
    AQuery imageLoader;
    /**
     * Limit in whole megabytes. Sizes are byte length divided by 1024*1024 in integer arithmetic,
     * so a file of 11,429,478 bytes (about 10.9 MB) counts as 10 and is accepted, while 11,534,336
     * bytes counts as 11 and is rejected with a toast.
     */
    int maxFileSizeMb = 10;
    public TextView loadingText;
    /* File upload relevant variables */
    File imageFile;
    /**
     * Scratch state for rotateImageIfNeeded; each call overwrites these fields, so they only ever
     * describe the most recently rotated image.
     */
    FileOutputStream outputStream;
    Bitmap rotatedBitmap;
    Bitmap sourceBitmap;
    ExifInterface exifInterface;
    /**
     * Created in onActivityCreated only when a question was found; uiHandler, the receivers,
     * onScroll and onNetworkChecked all read it.
     */
    public MessageDataSource messageAdapter;
    /**
     * Looked up in the host activity's layout, not this fragment's view, and its text is set by
     * updateAnswerTabTitle.
     */
    public TextView answerTabButton;
    //answer tab bar text
    String answerTabTitle;
   
    /** Whether the screen was opened as an answer detail screen */
    private boolean isAnswerDetail = false;
    ListView listView;
    
    /**
     * Edit codes sent by editMessageReceiver (150) and editReplyReceiver (151); in both cases
     * uiHandler reads the forwarded Intent's "oldMessageModelId" extra.
     */
    final int editMessageWhat = 150;
    private TibbrUtils listClickHelper;
    private EmptyListHelper viewHelper;
    //The loading view container
    private RelativeLayout loadingViewContainer;
    /**
     * Backing list handed to MessageDataSource at construction; it starts empty and is filled by
     * the adapter's loads.
     */
    ArrayList<Message2> messages;
    private View loadingView;
    /**
     * Holds seeMoreButton as child 0 and loadingView as child 1. onScroll checks whether
     * loadingView is the current view to tell that a load is already under way.
     */
    private ViewSwitcher footerSwitcher;

    /**
     * Taken from the host activity's replyDrawer in onActivityCreated; composeButton's click
     * closes it if it is open.
     */
    private SlidingDrawer bottomDrawer;
    private View postBar;
    RelativeLayout customMessageContainer;
    ImageView composeButton;
    private ImageView arrowDownImage;
    private Button addCommentButton;
    public ProgressBar progressBar;
    public View showAllCommentContainer;
    private Button showAllCommentButton;
    public View replyPostBar;
    private TextView repliesText;
      private View messageRow;

    /**
     * Slider drawer to display slider
     * */
    private SlidingDrawer actionDrawer;

    LinearLayout showActionContainer;
    /** Answers posted through this screen are counted here (MessagePostTask). */
    public int answerCount;
    private RelativeLayout replyBar;
    private int pendingIndex = -1;
    /**
     * Every message passed to addMessage is appended here and never removed, and the whole
     * accumulated list is handed to the adapter on each call.
     */
    private ArrayList<Message2> pendingMessages = new ArrayList<Message2>();
    //The content view container
    private LinearLayout contentLayout;
    //Task that checks the network before loading the content
    private NetworkCheckTask contentLoadTask;
    //RSVP image
    private ImageView rsvpImage;
    /**
     * Read from the "isReplyToReplyFromSingleReplyScreen" extra; false when the extra is absent.
     */
    private boolean isReplyToReply;
 
    //The See more button
    Button seeMoreButton;
    /**
     * The host activity's messageActionDrawer, exposed publicly once onActivityCreated has run.
     */
    public SlidingDrawer postDrawer;
    RelativeLayout  linkContainer,postBarLayout;
        
    /**
     * Shown while the composer is closed. addCommentButton hides it to open the post bar, and
     * composeButton shows it again.
     */
    RelativeLayout addCommentBar;
    public ImageView cancelImage;
    /**
     * The question's query id, set in onActivityCreated; it stays -1 when no question was
     * resolved.
     */
    public int answerId =-1;
    
    /**
     * Single dispatcher for list changes. Receivers and onRequestFinished post Messages here, and
     * the what code picks the branch; unknown codes are ignored.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {
            // Both the data-change broadcast (34) and onRequestFinished (5) end here, and each
            // redraws the detached message row, the adapter rows and the list.
            if (msg.what == dataSetChangedWhat || msg.what == 5) {
            	messageRow.invalidate();
                messageAdapter.notifyDataSetChanged();
                listView.invalidate();
            }
            else if ((msg.what == addMessageWhat || msg.what == sharePostWhat) && msg.obj != null) {
                addMessage((Message2) msg.obj);
            }
            else if (msg.what == refreshWhat) {
                // The flag is set before loadMessages(false) so that isRefreshing reports true
                // while the reload runs.
                isNetworkReady = true;
                messageAdapter.loadMessages(false);
            }
            else if(msg.what == editMessageWhat){
    		
   			Intent replyIntent = (Intent) msg.obj;
               // For an edited top-level message, the new model comes from
               // MessagePostTask.messageCache and the stale one from
               // MessageViewHolder.editMessages, both keyed by the old id. The new model takes the
               // old one's slot; when the old model is not in the adapter, getPosition gives -1
               // and the list is left alone.
               int oldMessageId = (Integer) replyIntent.getExtras().get("oldMessageModelId");
               Message2 newMessageModel = (Message2) MessagePostTask.messageCache.get(oldMessageId);
               Message2 oldMessageModel = MessageViewHolder.editMessages.get(oldMessageId);
               
               int position =  messageAdapter.getPosition(oldMessageModel);
               if(position >= 0){
                   messageAdapter.remove(oldMessageModel);
                  messageAdapter.insertItem(newMessageModel,position);
                  messageAdapter.notifyDataSetChanged();
            }
           }else if(msg.what == editReplyWhat){
               // For an edited reply, the stale model is found in ReplyViewHolder.editedMessages
               // and replaced at the same adapter position, as in the branch above.
               Intent replyIntent = (Intent) msg.obj;
               int oldMessageId = (Integer) replyIntent.getExtras().get("oldMessageModelId");
               int newMessageId = (Integer) replyIntent.getExtras().get("oldMessageModelId");
               Message2 newMessageModel = (Message2) MessagePostTask.messageCache.get(newMessageId);
               Message2 oldMessageModel = (Message2) ReplyViewHolder.editedMessages.get(oldMessageId);
               int position =  messageAdapter.getPosition((Message2) ReplyViewHolder.editedMessages.get(oldMessageId));
               if(position >= 0){
                    messageAdapter.remove((Message2) ReplyViewHolder.editedMessages.get(oldMessageId));
                    messageAdapter.insertItem(newMessageModel,position);
                    // selectedMessage.replies is then pointed at the adapter's list. For each
                    // reply whose id matches the old model, a NOTIFYEDITDATASETCHANGE broadcast is
                    // sent carrying the question's id as both old and new id, which this
                    // fragment's own editMessageReceiver also listens for.
                    selectedMessage.replies =  messageAdapter.messages;
                    
                    System.out.println("reply item edited");
                    for(int i=0;i<selectedMessage.replies.size();i++){
                        if(selectedMessage.replies.get(i).id == oldMessageModel.id){
            
                            Intent intent = new Intent();
                            intent.putExtra("oldMessageModelId", selectedMessage.id);
                            intent.putExtra("newMessageModelId", selectedMessage.id);
                            selectedMessage.replies.remove(i);
                            selectedMessage.replies.add(i, newMessageModel);
                            intent.setAction("NOTIFYEDITDATASETCHANGE");
                            context.sendBroadcast(intent);
                        }
                   }
                }
               }
            }
    };

    /**
     * Null until onActivityCreated has found a question, because the view lookup happens only on
     * that path.
     */
    public final RelativeLayout getLoadingContainer() {
        return loadingContainer;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout and keeps the activity as context. View lookup and wiring wait
        // for onActivityCreated, which needs the host activity's Intent and views.
        View view = inflater.inflate(com.tibco.tibbr.android.R.layout.query_answer_list_messages, container, false);
        context = getActivity();
        // Used by onPositionChanged to update the fast-scroll indicator for the visible row.
        listClickHelper = new TibbrUtils(context);

        return view;
    }

    @Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		hasResult = true;
		// Request 3 returns the chosen file's name and path as extras. Any name containing jpg,
		// png, jpeg or gif anywhere, for example "photo.jpg", is first passed through
		// rotateImageIfNeeded, while "notes.pdf" is not.
		if (resultCode == Activity.RESULT_OK && requestCode == 3) {

			if (data.hasExtra("fileName") && data.hasExtra("filePath")) {

				String fileNameStr = data.getStringExtra("fileName");
				String filePath = data.getStringExtra("filePath");

				if (fileNameStr.contains("jpg") || fileNameStr.contains("png")
						|| fileNameStr.contains("jpeg")
						|| fileNameStr.contains("gif")) {
					filePath = rotateImageIfNeeded(filePath);
				}
				File file = new File(filePath);

				// Worked example: 15,728,640 bytes divided by 1,048,576 gives 15, which is above
				// 10, so a toast is shown and nothing is attached.
				int fSize = Integer.parseInt((String.valueOf(file.length()
						/ (1024 * 1024))));
				if (fSize > maxFileSizeMb) {
					Toast.makeText(
							context,
							com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
							Toast.LENGTH_SHORT).show();
				} else {
					messagePostComponent.setFileName(fileNameStr);
					messagePostComponent.setMessageNote(filePath);
					// Only this file-picker path sets offlineMode to true; the gallery, capture
					// and image-receiver paths set it to false, and request 4 leaves it unchanged.
					messagePostComponent.offlineMode = true;
       				messagePostComponent.attachFile(false);
			}

		}

		}if(resultCode == Activity.RESULT_OK && requestCode == 1){

            // Request 1 returns a content Uri, which is resolved to a file path by querying the
            // MediaStore DATA column.
            Uri selectedImageUri = data.getData();
            if(selectedImageUri!=null) {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // A null cursor shows the read-error toast. A row whose DATA column is null
                // attaches nothing and shows no message.
                Cursor cursor = getActivity().managedQuery(selectedImageUri, filePathColumn, null, null, null);
                if(cursor!=null){
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                    // moveToNext moves from before the first row onto the first row, which is the
                    // one read.
                    cursor.moveToNext();
                    if(!cursor.isNull(columnIndex)) {
                         String filePath = cursor.getString(columnIndex);
                        // The substring keeps the leading slash, so "/storage/DCIM/a.jpg" gives
                        // "/a.jpg". The name is taken before rotation, so it stays the original
                        // name even when the path then points to a rotated copy in the cache
                        // directory.
                        String fileName = filePath.substring(filePath.lastIndexOf("/"),filePath.length());

                        filePath = rotateImageIfNeeded(filePath);
                        File file = new File(filePath);
                        int fSize = Integer.parseInt((String.valueOf(file.length() / (1024 * 1024))));
                        if (fSize > maxFileSizeMb){
                            Toast.makeText(
                            		context,
                                    com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            messagePostComponent.setFileName(fileName);
                            messagePostComponent.setMessageNote(filePath);
                            messagePostComponent.offlineMode = false;
                            messagePostComponent.attachFile(false);
                        }

                    }
                }else{
                    Toast.makeText(
                    		context,
                    		context.getString(com.tibco.tibbr.android.R.string.an_error_occurred_while_reading_a_file_error_text),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

		// Request 2 reads the image from the static MessagePostComponent.attachmentUri instead of
		// the result Intent. Any exception while resolving or attaching is printed, and nothing is
		// attached.
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					if (MessagePostComponent.attachmentUri != null) {
						Uri selectedImage = MessagePostComponent.attachmentUri;
						String filePath = TibbrUtils.getPathFromUri(
								selectedImage, getActivity());

						String fileName = filePath.substring(filePath
								.lastIndexOf("/"), filePath.length());

						filePath = rotateImageIfNeeded(filePath);
						File file = new File(filePath);

						int fSize = Integer.parseInt((String
								.valueOf(file.length() / (1024 * 1024))));
						if (fSize > maxFileSizeMb) {
							Toast.makeText(
									context,
									com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
									Toast.LENGTH_SHORT).show();
						} else {
							messagePostComponent.setFileName(fileName);
							messagePostComponent.setMessageNote(filePath);
							messagePostComponent.offlineMode = false;
							messagePostComponent.attachFile(false);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// On cancel the content entry at attachmentUri is deleted when it is set. Any
				// other non-OK code deletes it without the null check.
				if (MessagePostComponent.attachmentUri != null)
					getActivity().getContentResolver().delete(
						MessagePostComponent.attachmentUri, null, null);
				Toast
						.makeText(getActivity(),
								getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),
								Toast.LENGTH_SHORT).show();
			} else {
				getActivity().getContentResolver().delete(
						MessagePostComponent.attachmentUri, null, null);
				Toast
						.makeText(getActivity(),
								getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),
								Toast.LENGTH_SHORT).show();
			}
			// Finishes any activity still running under request code 2, for every result code.
			getActivity().finishActivity(2);
		}
		// Request 4 resolves the returned Uri through getRealPathFromUri and skips rotation, then
		// applies the same 10 MB limit as the other paths.
		if (requestCode == 4) {
			if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = data.getData();
					String filePath = TibbrUtils.getRealPathFromUri(
							selectedImage, getActivity());
					File file = new File(filePath);

					String fileName = filePath.substring(filePath
							.lastIndexOf("/"), filePath.length());

					int fSize = Integer.parseInt((String.valueOf(file.length()
							/ (1024 * 1024))));
					if (fSize > maxFileSizeMb) {
						Toast.makeText(
								context,
								com.tibco.tibbr.android.R.string.exception_raised_attaching_file_error_text,
								Toast.LENGTH_SHORT).show();
					} else{
						messagePostComponent.setFileName(fileName);
						messagePostComponent.setMessageNote(filePath);
						messagePostComponent.attachFile(false);
					}
			} else {
				Toast.makeText(getActivity(),
						getString(com.tibco.tibbr.android.R.string.picture_not_taken_error_text),
						Toast.LENGTH_SHORT).show();
			}
			// Finishes any activity still running under request code 4 once the result has been
			// handled.
			getActivity().finishActivity(4);
		}
		/* Mention and hashtag */
		if (resultCode == Activity.RESULT_OK && requestCode == 64
				&& data != null) {
			// Request 64 returns either a hashtag or a mention chosen by the user. After either is
			// inserted, the soft keyboard is toggled with SHOW_FORCED so typing can continue.
			if (data.getBooleanExtra("isHashTag", false)) {
				messagePostComponent.insertHashTag(data
						.getStringExtra("username"));
				InputMethodManager imeManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imeManager
						.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			} else {
				// A missing "id" extra yields 0 and a missing "isScopePrivate" yields false.
				messagePostComponent.insertMention(data.getIntExtra("id", 0),
						data.getStringExtra("username"), data
								.getStringExtra("type"), data.getBooleanExtra(
								"isScopePrivate", false));
				InputMethodManager imeManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imeManager
						.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
		}

		/* Speech to Text */

		if (resultCode == Activity.RESULT_OK && requestCode == 5
				&& data != null) {

			// RecognizerIntent lists its results with the most confident first; the first one
			// replaces the editor's whole text.
			ArrayList<String> commands = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			messagePostComponent.messageEditor.setText(commands.get(0));

		}

	}

    /**
     * Open reply screen activity for the selected item
     *
     * @param position The selected position
     * @param openReplyContainer Flag to display reply container
     */
    public final void openReplyScreen(int position,boolean openReplyContainer) {
        // The list has a footer, so its adapter returns null for the footer position; the null
        // check means taps on the reply post bar open nothing.
        selectedMessage = (Message2) listView.getAdapter().getItem(position);

        if (selectedMessage != null) {
            // The message is marked read and its flags cleared locally before the reply screen
            // opens.
            selectedMessage.readState = "read";
            selectedMessage.flags = 0;
            selectedMessages.clear();
            selectedMessages.put(selectedMessage.id, selectedMessage);
            Intent replyIntent = new Intent(context, UIReplyScreen.class);
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putBoolean("isOpenReplyContainer", openReplyContainer);
            bundle.putInt("messageId", selectedMessage.id);    
            bundle.putString("screen", "UIQUERYANSWERDETAILSCREEN");
            bundle.putBoolean("isAnswerDeatilscreen", true);
            replyIntent.putExtras(bundle);
            // Request 11 has no branch in onActivityResult; its result only sets hasResult.
            startActivityForResult(replyIntent, 11);

            HashMap<String, String> urlSpecificParams = new HashMap<String, String>();
            String parentId = String.valueOf(AppSettings.getLoggedInUserId());

            urlSpecificParams.put("parent_id", parentId);
            AppSettings.getInstance();
        }
    }

    @Override
    public final void onPositionChanged(ExtendedListView listView, int MSG, View convertView) {
    	 // Delegated to the TibbrUtils created in onCreateView, which updates the scroller label
    	 // for the current row.
    	 listClickHelper.updateScrollerItem(listView, MSG, convertView);
    }
    /**
     * Add the new pending message to list
     *
     * @param messageModel The messageModel to be added
     */
    public final void addMessage(Message2 messageModel) {
        if (pendingMessages != null) {
            // Appends the message and passes the whole accumulated pendingMessages list to
            // addItems, then redraws the same way a data-change message does.
            pendingMessages.add(messageModel);
            messageAdapter.addItems(pendingMessages);
            
            messageRow.invalidate();
            messageAdapter.notifyDataSetChanged();
            listView.invalidate();
        }
    }
   
    @Override
    public final void onNetworkChecked(Object result) {
        //If network is ready
        if (result.equals(NetworkCheckTask.ConnectionState.NETOK)) {
            // NETOK marks the shared NetworkState as connected. The adapter is attached to the
            // list only at this point, so nothing loads before the check succeeds.
            NetworkState.isConnected = true;
            //Set the network is ready
            isNetworkReady = true;
            listView.setAdapter(messageAdapter);

            messageAdapter.loadMessages(false);
        } else {

            //If network is not ready, then hide the content view container
            loadingViewContainer.setVisibility(View.GONE);
            //Set list view gone
            listView.setVisibility(View.GONE);
            //Display no message text
            customMessageContainer.setVisibility(View.VISIBLE);
        }
    }
   
	/**
	 * Returns the path of an upright copy when the EXIF orientation is 3, 6 or 8 (ExifInterface
	 * ORIENTATION_ROTATE_180, _90 and _270), and otherwise returns the input path unchanged, for
	 * example for orientation 1. A missing tag makes getAttribute return null, so Integer.parseInt
	 * throws NumberFormatException; that exception and any IOException are caught, and the
	 * original path is returned.
	 */
	public final String rotateImageIfNeeded(String imgPath) {
		try {
			exifInterface = new ExifInterface(imgPath.toString());
			if (Integer
					.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION)) == 3
					|| Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION)) == 8
					|| Integer.parseInt(exifInterface
							.getAttribute(ExifInterface.TAG_ORIENTATION)) == 6) {
				int rotate = 0;
				// Maps the EXIF code to degrees: 6 gives 90, 3 gives 180 and 8 gives 270, which
				// postRotate then applies clockwise.
				switch (Integer.parseInt(exifInterface
						.getAttribute(ExifInterface.TAG_ORIENTATION))) {
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotate = 270;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotate = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotate = 90;
					break;
				}

				BitmapFactory.Options options = new BitmapFactory.Options();
				// inSampleSize 8 decodes at one eighth of the width and height, so a 4000x3000
				// photo becomes 500x375 and the rotated copy has 1/64 of the pixels.
				options.inSampleSize = 8;
				options.inScaled = true;
				 sourceBitmap = BitmapFactory.decodeFile(imgPath, options);
				Matrix matrix = new Matrix();
				matrix.postRotate(rotate);
				rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
						sourceBitmap.getWidth(), sourceBitmap.getHeight(),
						matrix, true);
				// The copy goes into the app cache directory under the source file's name, so
				// rotating a second file with the same name overwrites the first copy.
				imageFile = new File(getActivity().getCacheDir(), new File(imgPath).getName());

				outputStream = new FileOutputStream(imageFile);
				rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
						outputStream);
				// The stream is flushed and closed before insertImage reads the file back.
				outputStream.flush();
				outputStream.close();
				// The rotated copy is also added to the device's MediaStore images, with the file
				// name as both title and description.
				MediaStore.Images.Media.insertImage(
						getActivity().getContentResolver(), imageFile
								.getAbsolutePath(), imageFile.getName(),
						imageFile.getName());
				return imageFile.getAbsolutePath();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (NumberFormatException ex) {
			// The image carries no readable orientation tag
			ex.printStackTrace();
		}
		return imgPath;
	}
	
	   @Override
	    public final void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        imageLoader = new AQuery(context);
	         try {
	            // All extras come from the host activity's Intent. Any exception here is printed,
	            // and setup continues with the fields already assigned.
	            if (getActivity().getIntent().getExtras() != null) {
	                selectedPosition = getActivity().getIntent()
	                        .getExtras().getInt("position");
	                screenName = getActivity().getIntent()
	                        .getStringExtra("screen").toString();

	               
	                messageId = getActivity().getIntent().getExtras().getInt("messageId");
	                isReplyToReply = getActivity().getIntent().getExtras().getBoolean("isReplyToReplyFromSingleReplyScreen");
	                // Only the UIQUERYANSWERDETAILSCREEN caller passes the message itself as a
	                // serializable extra; every other caller is resolved by id below.
	                if(screenName.contentEquals("UIQUERYANSWERDETAILSCREEN"))
	               	 selectedMessage = (Message2) getActivity().getIntent().getExtras().getSerializable("selectedMessageItemModel");
	                isAnswerDetail = getActivity().getIntent().getExtras().getBoolean("isAnswerDeatilscreen");   
	            }
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        
	        // Each caller keeps its messages in its own static map keyed by id, and the screen
	        // name picks which map to read. The subject-wall and my-wall branches fall back to a
	        // tablet cache when the first lookup misses. A name that matches no branch leaves
	        // selectedMessage as set above.
	        if (screenName.contentEquals("UIUserWallScreenNew")) {
	            selectedMessage = (Message2) UIUserWallScreenNew.messageModelMap.get(messageId);
	        } else if (screenName.contentEquals("UISubjectWallScreen")) {
	            selectedMessage = (Message2) UIShowSubjectPostListNew2.selectedMessageMap.get(messageId);
	            if(selectedMessage==null){
	            	 selectedMessage = (Message2) UISubjectWallTabletScreenNew.cache.get(messageId);
	            }
	        } else if (screenName.contentEquals("TIBBR_SUBJECT_ANNOUNCEMENT")) {
	             selectedMessage = (Message2) UIAnnouncementScreen.selectedMessages.get(messageId);
	        } else if (screenName.contentEquals("UIGroupWallScreen")) {
	             selectedMessage =  UIGroupScreen.messageCache.get(messageId);
	        } else if (screenName.contentEquals("UINotificationScreen")) {
	             selectedMessage = (Message2)NotificationReplyTask.messageCache.get(messageId); 
	        }  else if (screenName.contentEquals("SearchScreen4")) {
	            //Get selected messages
	            selectedMessage = (Message2) UIMessagesSearchTab.selectedMessages.get(messageId);
	        }else if (screenName.contentEquals("UIMYWALLMESSAGES")) {
	             selectedMessage =  (Message2) UIMyWallMessagesScreen.selectedMessagesById.get(messageId);
	            if(selectedMessage==null){
	             	selectedMessage = UIMyWallTabletScreen.messageModelsById.get(messageId);
	            }
	        }else if (screenName.contentEquals("UIMYPROFILESCREEN")) {
	             selectedMessage =  (Message2) UIMyProfileScreen.selectedMessages.get(messageId);
	        }else if (screenName.contentEquals("UIPRIVATEMESSAGESSCREEN")) {
	             selectedMessage = (Message2) UIPrivateMessagesScreen.openMessages.get(messageId);
	        }  else if (screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN")) {
	            //Get selected messages
	            selectedMessage =  (Message2) UIAnnouncementMessagesScreen.selectedMessages.get(messageId);
	        } else if (screenName.contentEquals("UISTARREDMESSAGESSCREEN")) {
	             selectedMessage = (Message2) UIStarredMessagesScreen.selectedMessages.get(messageId);
	        } else if (screenName.contentEquals("UIMENTIONMESSAGESCREEN")) {
	             selectedMessage =  UIMentionsMessagesScreen.messagesById.get(messageId);
	        } else if (screenName.contentEquals("UIFILTERMESSAGESCREEN")) {
	             selectedMessage =  (Message2) UIFilterMessagesScreen.selectedMessages.get(messageId);
	        }else if (screenName.contentEquals("UIMESSAGENEARMESCREEN")) {
	             selectedMessage = (Message2) UIMessagesNearByMeScreen.selectedMessages.get(messageId);
	        }else if (screenName.contentEquals("UIIMAGEPREVIEW")) {
	            selectedMessage =  (Message2) UIImagePreview.cache.get(messageId);
	        }else if (screenName.contentEquals("UICOMPANYSTREAM")) {
	             selectedMessage =   (Message2) UICompanyStream.messagesById.get(messageId);
	        }else if (screenName.contentEquals("UICHATHISTORY")) {
	             selectedMessage = (Message2) UIChatHistory.selectedMessages.get(messageId);
	        }else if (screenName.contentEquals("SHAREPOSTSCONTAINER")) {
	             selectedMessage = (Message2) MessageBundleHelper.cache.get(messageId);
	        }else if (screenName.contentEquals("MESSAGEVIEWHOLDER")) {
	             selectedMessage =  MessageViewHolder.messageCache.get(messageId);
	        }else if (screenName.contentEquals("TIBBR_MESSAGES_SEARCH")) {
	         	selectedMessage =  (Message2) UIMessageSearch.selectedMessageMap.get(messageId);
	        }else if (screenName.contentEquals("UIVIPMESSAGES")) {
	         	selectedMessage =  (Message2) UIVIPMessagesScreen.messagesById.get(messageId);
	        }else if (screenName.contentEquals("UIQUESTIONSCREEN")) {
	         	selectedMessage =  (Message2) UIQuestionScreen.messageMap.get(messageId);
	        }else if (screenName.contentEquals("UIFilesApp")) {
	         	selectedMessage =  UIFileActivityNew.messageCache.get(messageId);
	        }else if (screenName.contentEquals("UIQUERYMESSAGESPOST")) {
	         	selectedMessage =  (Message2) MessagePostComponent.messageCache.get(messageId);
	        }else if (screenName.contentEquals("UIQUESTIONTABLETSCREEN")) {
	         	selectedMessage =  (Message2) UIQuestionTabletScreen.messagesById.get(messageId);
	        }
	         
	         // Everything below, including receiver registration and the network check, runs only
	         // when a question was found; otherwise the fragment keeps just its inflated layout.
	         if(selectedMessage != null){
	        	 // answerId and the adapter's threadId both take the question's query id, so the
	        	 // adapter works on that question's thread.
	        	 answerId = selectedMessage.query.id;
	        	 answerTabButton =(TextView) getActivity().findViewById(com.tibco.tibbr.android.R.id.AnswerTabButton1);
	        	 TextView questionTabButton = (TextView) getActivity().findViewById(com.tibco.tibbr.android.R.id.QuestionTabButton1);
	        	 // The question tab switches the host activity's ViewPager back to page 0.
	        	 questionTabButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							((UIQueryMessageDetailScreen) context).viewPager.setCurrentItem(0);
						}
					});
	        	 
	        	 updateAnswerTabTitle();
		        viewHelper = new EmptyListHelper(context);
		        listView = (ListView) getView().findViewById(android.R.id.list);
		        loadingViewContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loading_view_container);
		        loadingContainer =  (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.loadingContainer);
		        loadingText = (TextView) getView().findViewById(com.tibco.tibbr.android.R.id.loadingText);
			       loadingContainer.setVisibility(View.GONE);
			        // The compose button, drawers and reply bar are borrowed from the host
			        // activity. These casts throw ClassCastException unless the host is
			        // UIQueryMessageDetailScreen.
			        composeButton = ((UIQueryMessageDetailScreen)context).cancelButton;
			        postDrawer = ((UIQueryMessageDetailScreen)context).messageActionDrawer;
			        bottomDrawer = ((UIQueryMessageDetailScreen)context).replyDrawer;
			        actionDrawer = ((UIQueryMessageDetailScreen)context).rsvpDrawer;
			        showActionContainer = (LinearLayout) getView().findViewById(com.tibco.tibbr.android.R.id.showactionContainer);
			        replyBar = ((UIQueryMessageDetailScreen)context).slidingContainer;
			         showActionContainer.setVisibility(View.GONE);
			         listView.setFocusable(true);
			        listView.setClickable(true);
			        AppSettings.setCurrentUrl(context.getResources().getString(com.tibco.tibbr.android.R.string.vip_post_menu_title));
			        customMessageContainer = (RelativeLayout) getView().findViewById(com.tibco.tibbr.android.R.id.customMessageContainer);
			        // Hidden until a failed network check shows it; bringToFront keeps it above
			        // the list when it is visible.
			        customMessageContainer.setVisibility(View.GONE);
			        customMessageContainer.bringToFront();
			         messages=new ArrayList<Message2>(); 
			       // The adapter is backed by the empty messages list and receives this fragment
			       // as its delegate; it also gets this fragment as requestDelegate below.
			       messageAdapter = new MessageDataSource(context, com.tibco.tibbr.android.R.layout.query_answer_list_row_messages, messages, -1, -1, -1, this);
			       messageAdapter.threadId = selectedMessage.query.id;
			       messageAdapter.isRefreshing = false;
			       /** Sets the key for the list */
			       messageAdapter.listKey = "loadMessages";
			       messageAdapter.requestDelegate = this;
			       messageAdapter.setNotifyOnChange(true);
			       /** Set the listType */
			       messageAdapter.listType = "TIBBR_MESSAGES";
			       messageAdapter.filterType = -919;
			       
	    
				// Inflated with no parent; it becomes the list's footer at the end of this method.
				replyPostBar = getActivity().getLayoutInflater().inflate(com.tibco.tibbr.android.R.layout.view_reply_post_bar,null);
				
			     replyPostBar.setVisibility(View.VISIBLE);
			     // A detached message row whose replies TextView is handed to
			     // MessagePostComponent; uiHandler invalidates this row on data-change messages.
			     messageRow = getActivity().getLayoutInflater().inflate(com.tibco.tibbr.android.R.layout.list_row_messages_new, null);
			     repliesText = (TextView) messageRow.findViewById(com.tibco.tibbr.android.R.id.replies);
			     postBarLayout = (RelativeLayout) replyPostBar.findViewById(com.tibco.tibbr.android.R.id.listRowMessageList_post_bar);
			      linkContainer = (RelativeLayout)replyPostBar.findViewById(com.tibco.tibbr.android.R.id.layoutForLinkContainer); 
			        
				 addCommentBar=(RelativeLayout)replyPostBar.findViewById(com.tibco.tibbr.android.R.id.addCommentBar);
				 addCommentButton = (Button)replyPostBar.findViewById(com.tibco.tibbr.android.R.id.addCommentButton);
				 addCommentButton.setText(getActivity().getResources().getString(com.tibco.tibbr.android.R.string.add_answer_label));
				
					showAllCommentContainer = getActivity().getLayoutInflater().inflate(com.tibco.tibbr.android.R.layout.view_show_all_comment_container_new_server42,null);
					progressBar = (ProgressBar)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.progressbarSearch);
					arrowDownImage =(ImageView)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.arrowDown);
					showAllCommentButton = (Button)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.showAllCommentButton);
					repliesCountText = (TextView)showAllCommentContainer.findViewById(com.tibco.tibbr.android.R.id.showRepliesCountTextView);
				
			        messagePostComponent = new MessagePostComponent(context,repliesText);
				
			    // postBar is the component view built inside replyPostBar, and replyEditText is
			    // looked up in it at the end of this method.
			    postBar = messagePostComponent.inflatePostComponentView(replyPostBar, imageLoader, replyButton, composeButton,replyBar,bottomDrawer,showActionContainer,null, "UIReplyScreen4", "");

			        rsvpImage = (ImageView)getView().findViewById(com.tibco.tibbr.android.R.id.tibUserRsvpImageView);
			       
			        /* Content Layout */
			        contentLayout = (LinearLayout)getView().findViewById(com.tibco.tibbr.android.R.id.contentLayout);
			      
			        /* Footer that switches between the see more button and a loading view */
			        seeMoreButton = (Button) View.inflate(context, com.tibco.tibbr.android.R.layout.view_see_more, null);
			        // The tags tell the footer's two children apart: seeMore is child 0 and
			        // progress is child 1 of footerSwitcher.
			        seeMoreButton.setTag("seeMore");

			        loadingView = View.inflate(context, com.tibco.tibbr.android.R.layout.view_loading, null);
			        loadingView.setTag("progress");

			        // Child order matters, because onScroll calls showPrevious to step back from
			        // loadingView to seeMoreButton.
			        footerSwitcher = new ViewSwitcher(context);
			        footerSwitcher.addView(seeMoreButton);
			        footerSwitcher.addView(loadingView);
			        
			        // The click only clears isNetworkReady; loading more is driven by onScroll.
			        seeMoreButton.setOnClickListener(seeMoreClickListener);
			        
			        listView.setOnItemClickListener(itemClickListener);
			        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			        
			        IntentFilter refreshFilter = new IntentFilter();
			        refreshFilter.addAction("refreshmywall");
			           // Each receiver is registered with AppConstants.APP_BROADCAST_PERMISSION,
			           // so only senders holding that permission reach it, and each has a matching
			           // unregister in onDestroy.
			           context.registerReceiver(refreshReceiver, refreshFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			           
			           IntentFilter deleteFilter = new IntentFilter();
			           deleteFilter.addAction("refreshmywallaftermessagedelete");
			           context.registerReceiver(deleteReceiver, deleteFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
			        
			        IntentFilter filter = new IntentFilter();
			           filter.addAction("NOTIFYDATASETCHANGEANSWER");
			            context.registerReceiver(dataSetChangeReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);
			            
			            IntentFilter postFilter = new IntentFilter();
				         postFilter.addAction("com.tibco.tibbr.android.sharePostMessageModel");
				          context.registerReceiver(sharePostReceiver, postFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
				          
				          IntentFilter addfilter = new IntentFilter();
					         addfilter.addAction("com.tibco.tibbr.android.addPostMessageModel");
					          context.registerReceiver(addPostReceiver, addfilter, AppConstants.APP_BROADCAST_PERMISSION, null);
					          
					          
			        	IntentFilter replyFilter  = new IntentFilter();
			        	  replyFilter.addAction("NOTIFYREPLYEDITDATASETCHANGE");
			        	  context.registerReceiver(editReplyReceiver, replyFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
				          
				          IntentFilter editPostFilter = new IntentFilter(); 
					         editPostFilter.addAction("NOTIFYEDITDATASETCHANGE"); 
					          context.registerReceiver(editMessageReceiver, editPostFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
					          
			     
					           IntentFilter videoSelectedIntentFilter = new IntentFilter("lNc_videoSelectedAction");
	          	              // Registered on getActivity(), which is the same object as context,
	          	              // so the unregister calls on context in onDestroy remove them.
	          	              getActivity().registerReceiver(videoSelectedReceiver, videoSelectedIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
	          	              
	          	            IntentFilter imageSelectedIntentFilter = new IntentFilter("lNc_imageSelectedAction");
	          	              getActivity().registerReceiver(imageSelectedReceiver, imageSelectedIntentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);
					        		
					        	// Opens the composer: the post bar is shown and the add bar
					        	// hidden, replyEditText takes focus (it is assigned at the end of
					        	// this method, before any click can arrive), the reply target is
					        	// cleared, and each of the question's subjects is added as a
					        	// recipient.
					        	addCommentButton.setOnClickListener(new View.OnClickListener() {

					        		@Override
					        		public void onClick(View v) {
					        			linkContainer.setVisibility(View.GONE);
					        			postBarLayout.setVisibility(View.VISIBLE);
					        			addCommentBar.setVisibility(View.GONE);
					        			((UIQueryMessageDetailScreen)context).hideReplyButtons();
					        			if(replyButton != null)
					        				replyButton.setVisibility(View.VISIBLE);
					        			composeButton.setVisibility(View.VISIBLE);
					        			if(cancelImage != null)
					        				cancelImage.setVisibility(View.GONE);
					        			showActionContainer.setVisibility(View.VISIBLE);
					        			replyEditText.requestFocus();
					        			messagePostComponent.isReply = false;
					        			messagePostComponent.setReplyTo(null);
					        			
					        			// Subjects are added in list order, using each Subject2's
					        			// displayName after getDisplayOrName has been called on
					        			// it.
					        			for(int counter =0;counter < selectedMessage.subjects.size();counter++){
					        				Subject2 s = selectedMessage.subjects.get(counter);
					        				s.getDisplayOrName();
					        				messagePostComponent.addRecipient(s.displayName);
					        			}
					        		}
					        	});

					        	// Closes the composer, undoing addCommentButton's changes: the
					        	// keyboard is hidden, the add bar comes back, the reply drawer
					        	// closes if open, and the post component is reset.
					        	composeButton.setOnClickListener(new View.OnClickListener() {

					        		@Override
					        		public void onClick(View v) {
					        			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
					        					Context.INPUT_METHOD_SERVICE);
					        			imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);

					        			postBarLayout.setVisibility(View.GONE);
					        			linkContainer.setVisibility(View.GONE);
					        			addCommentBar.setVisibility(View.VISIBLE);

					        			if(replyButton != null)
					        				replyButton.setVisibility(View.GONE);

					        			composeButton.setVisibility(View.GONE);

					        			if(cancelImage != null)
					        				cancelImage.setVisibility(View.VISIBLE);

					        			showActionContainer.setVisibility(View.GONE);


					        			if(bottomDrawer.isOpened()){
					        				bottomDrawer.animateClose();
					        			}
					        			bottomDrawer.clearAnimation();

					        			messagePostComponent.reset();

					        		}
					        	});
					        	
					           listView.setOnScrollListener(new AbsListView.OnScrollListener() {

					               @Override
					               public void onScrollStateChanged(AbsListView view, int scrollState) {
					            	   
					               }

					               @Override
					               public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					                   // Paging only starts once the list holds more than 15 rows.
					                   if (totalItemCount > 15 && messageAdapter != null) {
					                       //Reach the bottom
					                       if (messageAdapter.lastSortId == totalItemCount - 2) {
					                           seeMoreButton.setVisibility(View.VISIBLE);
					                           // The announcement text is chosen only when listType
					                           // equals TIBBR_GLOBAL_ANNOUNCEMENT, ignoring case;
					                           // listType is set to TIBBR_MESSAGES above.
					                           if (messageAdapter.listType.equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
					                               seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_annaouncements_text));
					                           } else {
					                               seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_more_messages_text));
					                           }
					                           if (footerSwitcher.getCurrentView() == loadingView) {
					                               footerSwitcher.showPrevious();
					                           }
					                         //If not reach the bottom
					                       } else if (listView.getLastVisiblePosition() + 1 == totalItemCount
					                               && listView.getLastVisiblePosition() + 2 != messageAdapter.lastSortId
					                               && footerSwitcher.getCurrentView() != loadingView) {
					                           //Set the network is not available
					                           isNetworkReady = false;
					                           messageAdapter.loadMessages(true);
					                       }
					                   }

					               }
					           });
			       
			          // The fragment passes itself as the INetChecker, so the check's outcome
			          // arrives in onNetworkChecked, which attaches the adapter and loads the
			          // first page.
			          contentLoadTask = new NetworkCheckTask(this, context);
			        
			          contentLoadTask.execute(new Object[]{});

			      // dataHelper is set before initialize, which receives the adapter and the
			      // question author's full name and login.
			      messagePostComponent.dataHelper = selectedMessage;
			       messagePostComponent.initialize(messageAdapter,-1, selectedMessage.user.fullName, selectedMessage.user.login, "u", "public",getActivity());
			       replyEditText = (EditText) postBar.findViewById(com.tibco.tibbr.android.R.id.reply_tibMsg);
			       // The reply post bar becomes the last row of the list; taps on it reach
			       // openReplyScreen with a null item and are ignored there.
			       listView.addFooterView(replyPostBar);
	         }
	    };
	    

	    @Override
	    public final void onDestroy() {
	        super.onDestroy();
	       
	        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
	        // registered, which is the case for every receiver when no question was found; the
	        // catch prints it.
	        try {
				context.unregisterReceiver(refreshReceiver);
				context.unregisterReceiver(deleteReceiver);
				context.unregisterReceiver(dataSetChangeReceiver);
				context.unregisterReceiver(sharePostReceiver);
				context.unregisterReceiver(addPostReceiver);
				context.unregisterReceiver(editMessageReceiver);
				context.unregisterReceiver(editReplyReceiver);
				
				 context.unregisterReceiver(imageSelectedReceiver);
				    context.unregisterReceiver(videoSelectedReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        
	    }
    /* Handling Edited Messages */
   private BroadcastReceiver editMessageReceiver =new BroadcastReceiver() {
     @Override
     public final void onReceive(Context arg0, Intent arg1) {
        Message msg = new Message();
          msg.what =editMessageWhat;
         // The Intent is forwarded only when it has extras, because the handler reads
         // "oldMessageModelId" from them.
         if(arg1.getExtras() != null){
        	  msg.obj = arg1;
        	  uiHandler.sendMessage(msg);
         }
         }};

        private BroadcastReceiver editReplyReceiver =new BroadcastReceiver() {
          @Override
          public final void onReceive(Context arg0, Intent arg1) {
             Message msg = new Message();
               msg.what =editReplyWhat;
              // Same guard as editMessageReceiver, for reply edits dispatched under editReplyWhat.
              if(arg1.getExtras() != null){
             	  msg.obj = arg1;
             	  uiHandler.sendMessage(msg);
              }
          }};


    /**
     * Broadcast receiver for the refresh my wall
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context arg0, Intent arg1) {
            Message msg = new Message();
            // Any "refreshmywall" broadcast triggers a full reload through uiHandler, with
            // isNetworkReady set first.
            msg.what = refreshWhat;
             uiHandler.sendMessage(msg);
        }
    };
    
    
    /**
     * Broadcast receiver for the refresh my wall after messge delete
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context arg0, Intent arg1) {
            
            // Removes selectedMessage, which is the question unless openReplyScreen has since
            // replaced it with a tapped row. When the adapter is left empty, the footer shows the
            // no-messages text and the list stays visible.
            messageAdapter.remove(selectedMessage);
          
            listView.invalidate();
            if (messageAdapter != null
                    && messageAdapter.self.isEmpty()) {
                seeMoreButton.setVisibility(View.VISIBLE);
                seeMoreButton.setText(getString(com.tibco.tibbr.android.R.string.no_messages_text));
               seeMoreButton.setVisibility(View.VISIBLE);
                seeMoreButton.setText(arg0.getString(com.tibco.tibbr.android.R.string.no_messages_text));

                customMessageContainer.setVisibility(View.GONE);
                getListView().setVisibility(View.VISIBLE);
            }
           
        }
    };
    /**
     * Shared with onRequestFinished's code 5 in uiHandler; both trigger the same redraw.
     */
    public final int dataSetChangedWhat = 34;
    /**
     * Broadcast receiver for the notify data set change
     */
    private BroadcastReceiver dataSetChangeReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context arg0, Intent arg1) {
            Message msg = new Message();
            msg.what = dataSetChangedWhat;
            uiHandler.sendMessage(msg);
        }
    };
    
    /**
     * Broadcast receiver for the add post event
     */
    private BroadcastReceiver addPostReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            
            Message msg = new Message();
            msg.what = addMessageWhat;
            // The model travels inside the broadcast's extras; a missing one becomes a null obj
            // that uiHandler ignores.
            msg.obj = (Message2) intent.getExtras().get("messageModel"); 
            uiHandler.sendMessage(msg);
        }
    };

    /**
     * Broadcast receiver for the share post event
     */
    private BroadcastReceiver sharePostReceiver = new BroadcastReceiver() {
        // Holds the model from the most recent share broadcast; it is overwritten on every
        // receive.
        private Message2 messageModel;
        @Override
        public final void onReceive(Context arg0, Intent arg1) {
            Message msg = new Message();
            msg.what = sharePostWhat;
           // A missing extra gives id 0. When MessagePostTask.messageCache has no entry for the
           // id, obj is null and uiHandler drops the message.
           int messageId = arg1.getIntExtra("messageId", 0);
           messageModel = (Message2) MessagePostTask.messageCache.get(messageId);
           msg.obj = messageModel;
           uiHandler.sendMessage(msg);
        }
    };
    private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context arg0, Intent arg1) {
            // Each path is rotated if needed and written back into the list, then attached one
            // after another. File names keep their leading slash, so "/sdcard/a.png" attaches as
            // "/a.png".
            ArrayList<String> list = arg1.getStringArrayListExtra("list");
            for(int i= 0;i<list.size();i++){ 
            	  if(messagePostComponent != null){
                      list.set(i, rotateImageIfNeeded(list.get(i)));
                      messagePostComponent.setFileName(list.get(i).substring(list.get(i).lastIndexOf("/")));
                      messagePostComponent.setMessageNote(list.get(i));
                      messagePostComponent.offlineMode = false;
                      messagePostComponent.attachFile(false);
                  }   
            }
          
        }
    };
    private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context arg0, Intent arg1) {
            // Same attach loop as for images but without rotation; paths are attached as received.
            ArrayList<String> list = arg1.getStringArrayListExtra("list");
            for(int i= 0;i<list.size();i++){
            	 if(messagePostComponent != null){
                      messagePostComponent.setFileName(list.get(i).substring(list.get(i).lastIndexOf("/")));
                      messagePostComponent.setMessageNote(list.get(i));
                      messagePostComponent.offlineMode = false;
                      messagePostComponent.attachFile(false);
                  }
            	   
            }
           
        }
    };
   
	 /**
     *  Marks the list as not ready when the see more button is clicked
     */
	 private View.OnClickListener seeMoreClickListener = new View.OnClickListener() {
	        
	        @Override
	        public final void onClick(View v) {
	        	// Only clears the flag that isRefreshing reports; the load itself comes from
	        	// onScroll.
	        	isNetworkReady = false;
	        }
	    };
	    
    /**
     * Listen to item click event and open the reply screen
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        //If click on the list item
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        	// A row tap opens the reply screen with the reply container closed.
        	openReplyScreen(position,false);
        }
    };
    
	@Override
	public ListView getListView(){
		return listView;
	}
    
	@Override
	public final void onResume() {
		super.onResume();
		
	}
	
	@Override
    public final void onPause() {
        super.onPause();
    }

	@Override
	public final Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public final ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}
	
	/**
	 * Returns is network ready or not
	 * @return whether the network is ready
	 */
	@Override
	public final boolean isRefreshing() {
		return isNetworkReady;
	}

	/**
	 * Set the network status
	 */
	@Override
	public final void clearRefreshing() {
		// Clears the same flag that onNetworkChecked and the refresh branch of uiHandler set.
		isNetworkReady = false;
	}

	@Override
	public final RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}

	@Override
	public void onRequestFailed(Object _response, IURLRequest _request) {
		
	}

	@Override
	public void onRequestFinished(IURLRequest _request) {
		 // Code 5 is handled by uiHandler exactly like the data-change broadcast and redraws the
		 // list after each finished request.
		 Message msg = new Message();
         msg.what = 5;
          uiHandler.sendMessage(msg);
		
	}
	
	public final void updateAnswerTabTitle(){
		// Uses the host activity's answerCount, not this fragment's field; a count of 3 is
		// formatted into answer_Tab_Title. answerTabButton must already be set, which
		// onActivityCreated does just before its first call.
		answerTabTitle = getResources().getString(com.tibco.tibbr.android.R.string.answer_Tab_Title,
				Integer.valueOf(((UIQueryMessageDetailScreen) context).answerCount));
		answerTabButton.setText(answerTabTitle);
	}



}
