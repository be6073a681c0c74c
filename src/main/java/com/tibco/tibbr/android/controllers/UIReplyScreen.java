/*
 * Shows one message with its replies in a list and lets the user write a reply, with attachments,
 * from a post bar in the list footer. onCreate takes the message from a static cache that belongs
 * to the launching screen. The cache is chosen by the "screen" extra and keyed by the "messageId"
 * extra. onCreate then builds the header, the MessageDataSource adapter and a
 * MessagePostComponent, which all share that message. Attachments from onActivityResult and from
 * selection broadcasts are rotated where needed, size-checked and handed to the post component.
 * Broadcasts and request callbacks become messages for messageHandler, which updates the list; the
 * receivers registered in onCreate are unregistered in onDestroy.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.SlidingDrawer.OnDrawerCloseListener;
import android.widget.SlidingDrawer.OnDrawerOpenListener;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.EmptyListHelper;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.request.MessagePostTask;
import com.tibco.tibbr.android.request.NotificationReplyTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.MessageViewHolder;
import com.tibco.tibbr.android.views.ReplyViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Activity wrapped in a gesture overlay; it is its own gesture listener and the request delegate
 * of its adapter, whose finished loads arrive in onRequestFinished.
 */
public class UIReplyScreen extends ListActivity implements
        OnGesturePerformedListener, IRequestDelegate {

    /**
     * Image loader built in onCreate; it is handed to the post component and used for the profile
     * image in the RSVP drawer.
     */
    com.androidquery.AQuery imageLoader;
    public RelativeLayout loadingContainer;
    public ImageView menuBackButton;
    public SlidingDrawer messageActionDrawer;
    private Button showAllCommentButton;
    private LinearLayout showActionContainer;
    public TextView showRepliesCountText;
    public View showAllCommentContainer;
    public View replyPostBar;
    private ProgressBar progressBar;
    private ImageView arrowDown;
    public RelativeLayout listRowPostBar;
    private RelativeLayout addCommentBar;
    private Button newMessagePostButton;
    private ImageView cancelButton;
    EditText replyEditText;
    SlidingDrawer replyDrawer;
    SlidingDrawer rsvpSlidingDrawer;
    LinearLayout contentLayout;
    public GestureOverlayView gestureOverlay;
    private GestureLibrary gestureLibrary;
    public ListView listView;
    private View likeUnlikeView;
    /**
     * The message on screen. It comes from a caller's cache in onCreate and may be replaced by an
     * edited copy in messageHandler; when no cache yields it, onCreate finishes before any view
     * wiring.
     */
    public Message2 message;
    /**
     * Set by setSelectedMessage and read by showReplyBox(true) to address a reply to that reply's
     * author.
     */
    private int selectedMessageId;
    private String selectedUsername;
    public TextView loadingText;
    MessageDataSource adapter;
    private View messageRowView;
    private MessagePostComponent postComponent;
    private MessageBundleHelper bundleHelper;
    private String screenName;
    private RelativeLayout slidingContainer;
    private RelativeLayout linkContainer;
    EmptyListHelper helper;
    /**
     * Leading part of the AppSettings API version string as a number, compared with 4.2 to pick
     * layouts, button text and how the show-all header is treated after a load.
     */
    private Float androidVersion;
    /**
     * Backing list given to the adapter; it starts empty and is filled by the adapter's loads.
     */
    private ArrayList<Message2> replies;
    ImageView rsvpImageView;
    /**
     * Reply count returned to the caller on back press; it stays -1 if no message was found,
     * otherwise it starts at the message's repliesCount.
     */
    public int replyCount = -1;
    private int position;
    private boolean isReplyToReply;
    /**
     * Scratch state of rotateAndSaveImage, overwritten on each call.
     */
    private File imageFile;
    private FileOutputStream imageOutputStream;
    private Bitmap sourceBitmap;
    private Bitmap rotatedBitmap;
    private ExifInterface exif;
    private int messageId = -1;
    /**
     * When true, showReplyBox posts a scroll of the list before showing the keyboard; onCreate
     * sets it before a reply-to-reply opening and clears it after an opening requested by the
     * intent.
     */
    public boolean pendingReplyOpen = false;
    /**
     * Handler codes. Code 1 is also used, by onRequestFinished, so these must stay distinct from 1
     * and from each other.
     */
    private final int MSG_REFRESH = 34;
    private final int MSG_REFRESH_ADAPTER = 35;

    private final int MSG_MESSAGE_EDITED = 150;
    private final int MSG_REPLY_EDITED = 151;
    /**
     * Limit in whole megabytes. The checks below compare the integer quotient of the file size by
     * 1048576, so any file under 11 MB passes.
     */
    private final int MAX_ATTACHMENT_MB = 10;

    /**
     * Read from the "isAnswerDeatilscreen" extra, spelled exactly as the sender must spell it; it
     * chooses the layout of the header row.
     */
    private boolean isAnswerDetail = false;

    /**
     * Hands a reply-edit broadcast to messageHandler with the intent attached, so the list changes
     * on the handler's thread; broadcasts without extras are dropped.
     */
    private BroadcastReceiver replyEditReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {

            Message msg = new Message();
            msg.what = MSG_REPLY_EDITED;

            if (intent.getExtras() != null) {
                msg.obj = intent;
                messageHandler.sendMessage(msg);

            }
        }
    };

    /**
     * Same hand-off for an edit of the top message; only intents with extras reach the handler,
     * which reads "messageModel" from them.
     */
    private BroadcastReceiver editReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            Message msg = new Message();
            msg.what = MSG_MESSAGE_EDITED;

            if (intent.getExtras() != null) {
                msg.obj = intent;
                messageHandler.sendMessage(msg);

            }

        }
    };

    /**
     * Listener that does nothing, so a click on any view it is set on is consumed.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
        }
    };

    /**
     * SHOW_IMPLICIT is a request that the input method may ignore; the cancel button and drawer
     * openings hide the keyboard again.
     */
    private void showKeyboard(EditText view) {
        InputMethodManager inputMgr = (InputMethodManager) 
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Returns the path of an upright copy when the EXIF orientation is 3, 6 or 8, otherwise the
     * path unchanged. A missing orientation tag makes parseInt throw NumberFormatException, and an
     * unreadable file throws IOException. Both are logged and fall through to returning the
     * original path, so callers always get a path back.
     */
    private String rotateAndSaveImage(String path) {
        try {
            exif = new ExifInterface(path);

            // 3, 6 and 8 are the ExifInterface values for 180, 90 and 270 degrees, the same
            // constants matched by the switch below.
            if (Integer.parseInt(exif.getAttribute(ExifInterface.TAG_ORIENTATION)) == 3
                    || Integer.parseInt(exif
                            .getAttribute(ExifInterface.TAG_ORIENTATION)) == 8
                    || Integer.parseInt(exif
                            .getAttribute(ExifInterface.TAG_ORIENTATION)) == 6) {
                // Only the three orientations admitted above reach the switch. Example:
                // orientation 6 is ORIENTATION_ROTATE_90, so degree stays 90; 3 gives 180 and 8
                // gives 270.
                int degree = 90;

                switch (Integer.parseInt(exif
                        .getAttribute(ExifInterface.TAG_ORIENTATION))) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at one eighth of each side, so a 4000 by 3000 photo becomes 500 by 375;
                // the copy written below is this smaller image.
                options.inSampleSize = 8;
                options.inScaled = true;
                sourceBitmap = BitmapFactory.decodeFile(path, options);

                Matrix matrix = new Matrix();
                matrix.postRotate(degree);

                rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                        matrix, true);

                // The copy goes into the app cache directory under the source file's name, so a
                // later image with the same name overwrites it.
                imageFile = new File(getCacheDir(), new File(path).getName());
                imageOutputStream = new FileOutputStream(imageFile);
                // PNG is lossless, so the quality argument has no effect; the file keeps the
                // source name whatever its extension.
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                        imageOutputStream);
                imageOutputStream.flush();
                imageOutputStream.close();
                // Also adds the rotated copy to the device media store as a new image, using the
                // file name as both title and description.
                MediaStore.Images.Media.insertImage(getContentResolver(),
                        imageFile.getAbsolutePath(), imageFile.getName(),
                        imageFile.getName());
                return imageFile.getAbsolutePath();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Deletes files and subdirectories depth first, then the directory itself, and returns the
     * result of that last delete. If listFiles returns null, as it does for a plain file or an
     * unreadable directory, it returns true without deleting anything. The results of the inner
     * deletes are not checked.
     */
    private static boolean deleteRecursively(File dir) {
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files == null) {
                return true;
            }
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                } else {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    public final RelativeLayout getLoadingContainer() {
        return loadingContainer;
    }

    /**
     * Keeps the id and author full name of the reply being answered; the model must carry a user,
     * because fullName is read from it.
     */
    public final void setSelectedMessage(final Message2 messageModel) {
        selectedMessageId = messageModel.id;
        selectedUsername = messageModel.user.fullName;
    }

    /**
     * Swaps the footer from the add-comment bar to the editor, hides the back button and shows the
     * action row; the cancel listener in onCreate reverses these same changes. The post component
     * is then reset to a plain reply. When anIsReplyToReply is true, it is pointed at
     * selectedMessageId and selectedUsername, which setSelectedMessage must already have filled.
     */
    public final void showReplyBox(boolean anIsReplyToReply) {
        linkContainer.setVisibility(View.GONE);
        listRowPostBar.setVisibility(View.VISIBLE);
        addCommentBar.setVisibility(View.GONE);
        newMessagePostButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        menuBackButton.setVisibility(View.GONE);
        showActionContainer.setVisibility(View.VISIBLE);
        replyEditText.requestFocus();
        if (!pendingReplyOpen) {
            showKeyboard(replyEditText);
        } else {
            // Posted so the scroll runs after the list has laid out. The index adapter.getCount()
            // + 3 counts past the replies into the header and footer rows, and any exception from
            // setSelection is ignored.
            listView.post(new Runnable() {

                @Override
                public final void run() {
                    try {
                        listView.setSelection(adapter.getCount() + 3);
                    } catch (Exception e) {
                    }

                }
            });
            showKeyboard(replyEditText);
        }

        // Cleared first so a reply-to-reply target from an earlier opening does not carry over to
        // a plain reply.
        postComponent.isReply = false;
        postComponent.setReplyTo(null);

        if (anIsReplyToReply) {
            postComponent.replyMessageId = selectedMessageId;
            postComponent.isReply = true;
            postComponent.setReplyTo(selectedUsername);
        }

        // Each subject of the message is added as a recipient; getDisplayOrName is called before
        // displayName is read, and its return value is not used.
        for (int i = 0; i < message.subjects.size(); i++) {
            Subject2 subject = message.subjects.get(i);
            MessagePostComponent component = postComponent;
            subject.getDisplayOrName();
            component.addRecipient(subject.displayName);
        }
    }

    /**
     * Shows the spinner in the show-all header and has the adapter load with reachedEnd set; the
     * spinner is hidden when the load ends and onRequestFinished posts handler code 1.
     */
    public final void showAllReplies() {
        progressBar.setVisibility(View.VISIBLE);
        arrowDown.setVisibility(View.GONE);
        adapter.reachedEnd = true;
        adapter.loadMessages(true);
        adapter.notifyDataSetChanged();
    }

    public final boolean isAnswerDetailScreen() {
        return isAnswerDetail;
    }

    /**
     * Handles picker, camera, video, mention and speech results by request code. Every attachment
     * path takes the same steps: derive a name, rotate images where needed, and reject files over
     * MAX_ATTACHMENT_MB with a toast. An accepted file has its name and path set on the post
     * component, followed by attachFile(false).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 returns name and path as extras; names that contain jpg, png, jpeg or gif
        // anywhere are treated as images and may be rotated. Only this branch sets offlineMode to
        // true.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            if (data.hasExtra("fileName") && data.hasExtra("filePath")) {
                String name = data.getStringExtra("fileName");
                String filePath = data.getStringExtra("filePath");

                if (name.contains("jpg") || name.contains("png")
                        || name.contains("jpeg") || name.contains("gif")) {
                    filePath = rotateAndSaveImage(filePath);
                }

                // Integer division truncates: a 10.9 MB file gives 10 and is accepted, an 11.2 MB
                // file gives 11 and is rejected.
                if (Integer.parseInt(String.valueOf((new File(filePath)
                        .length() / 1048576L))) > MAX_ATTACHMENT_MB) {
                    Toast.makeText(
                            this,
                            R.string.exception_raised_attaching_file_error_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    postComponent.setFileName(name);
                    postComponent.setMessageNote(filePath);
                    postComponent.offlineMode = true;

                    postComponent.attachFile(false);
                }
            }
        }
        // Request 1 returns a content URI; the file path is read from the media store DATA column
        // of the first row.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Uri uri = data.getData();

            if (uri != null) {
                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                Cursor cursor = managedQuery(uri, filePathColumn, null,
                        null, null);

                if (cursor != null) {
                    int columnIndex = cursor
                            .getColumnIndexOrThrow(filePathColumn[0]);

                    // Moves from before the first row onto the first row.
                    cursor.moveToNext();

                    if (!cursor.isNull(columnIndex)) {
                        String filePath = cursor.getString(columnIndex);

                        // The name keeps its leading slash: "/sdcard/DCIM/a.jpg" gives "/a.jpg".
                        // The same substring is used for names in the branches below.
                        String fileName = filePath.substring(filePath
                                .lastIndexOf("/"), filePath.length());

                        filePath = rotateAndSaveImage(filePath);

                        if (Integer.parseInt(String.valueOf((new File(
                                filePath).length() / 1048576L))) > MAX_ATTACHMENT_MB) {
                            Toast.makeText(
                                    this,
                                    R.string.exception_raised_attaching_file_error_text,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            postComponent.setFileName(fileName);
                            postComponent.setMessageNote(filePath);
                            postComponent.offlineMode = false;

                            postComponent.attachFile(false);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            getString(R.string.an_error_occurred_while_reading_a_file_error_text),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Request 2 ends a capture into MessagePostComponent.attachmentUri, a static field set
        // before the camera was started. On cancel or any other non-OK result, the media store
        // entry at that URI is deleted. finishActivity(2) runs in all three cases.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                try {
                    if (MessagePostComponent.attachmentUri != null) {
                        String filePath = TibbrUtils.getPathFromUri(
                                MessagePostComponent.attachmentUri, this);

                        String fileName = filePath.substring(filePath
                                .lastIndexOf("/"), filePath.length());

                        filePath = rotateAndSaveImage(filePath);

                        if (Integer.parseInt(String.valueOf((new File(
                                filePath).length() / 1048576L))) > MAX_ATTACHMENT_MB) {
                            Toast.makeText(
                                    this,
                                    R.string.exception_raised_attaching_file_error_text,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            postComponent.setFileName(fileName);
                            postComponent.setMessageNote(filePath);
                            postComponent.offlineMode = false;

                            postComponent.attachFile(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(
                            this,
                            getString(R.string.an_error_occurred_while_reading_a_file_error_text),
                            Toast.LENGTH_SHORT).show();
                }

            } else if (resultCode == RESULT_CANCELED) {
                if (MessagePostComponent.attachmentUri != null)
                    getContentResolver().delete(
                        MessagePostComponent.attachmentUri, null, null);

                Toast.makeText(this,
                        getString(R.string.picture_not_taken_error_text),
                        Toast.LENGTH_SHORT).show();
            } else {
                getContentResolver().delete(
                        MessagePostComponent.attachmentUri, null, null);

                Toast.makeText(this,
                        getString(R.string.picture_not_taken_error_text),
                        Toast.LENGTH_SHORT).show();
            }
            finishActivity(2);
        }
        // Request 4 returns a video URI; videos are not rotated and offlineMode is left as it was.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                Uri videoUri = data.getData();

                String filePath = TibbrUtils.getRealPathFromUri(videoUri,
                        this);

                String fileName = filePath.substring(filePath
                        .lastIndexOf("/"), filePath.length());

                if (Integer.parseInt(String.valueOf((new File(filePath)
                        .length() / 1048576L))) > MAX_ATTACHMENT_MB) {
                    Toast.makeText(
                            this,
                            R.string.exception_raised_attaching_file_error_text,
                            Toast.LENGTH_SHORT).show();
                } else {
                    postComponent.setFileName(fileName);
                    postComponent.setMessageNote(filePath);
                    postComponent.attachFile(false);
                }
            } else {
                Toast.makeText(this,
                        getString(R.string.picture_not_taken_error_text),
                        Toast.LENGTH_SHORT).show();
            }

            finishActivity(4);
        }

        // Request 64 returns a chosen subject. With isHashTag true, its name is inserted as a
        // hashtag; otherwise a mention is built from id, name, type and scope. Either way the soft
        // keyboard is toggled forced so typing can go on.
        if (resultCode == Activity.RESULT_OK && requestCode == 64
                && data != null) {
            if (data.getBooleanExtra("isHashTag", false)) {
                String selectedSubjectName = data
                        .getStringExtra("username");

                postComponent.insertHashTag(selectedSubjectName);
                InputMethodManager input = (InputMethodManager) getSystemService("input_method");
                input.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        0);
            } else {
                int selectedSubjectId = data.getIntExtra("id", 0);
                String selectedSubjectName = data
                        .getStringExtra("username");
                String selectedSubjectType = data.getStringExtra("type");
                boolean selectedSubjectScopePrivate = data
                        .getBooleanExtra("isScopePrivate", false);

                postComponent.insertMention(selectedSubjectId,
                        selectedSubjectName, selectedSubjectType,
                        selectedSubjectScopePrivate);

                InputMethodManager input = (InputMethodManager) getSystemService("input_method");
                input.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                        0);
            }
        }
        // Request 5 carries speech recognizer results; the first entry replaces the editor text.
        if (resultCode == Activity.RESULT_OK && requestCode == 5
                && data != null) {
            ArrayList<String> voiceResult = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            postComponent.messageEditor.setText(voiceResult.get(0));
        }
    }

    /**
     * The count is reported only when the list has at most one header, that is, when the show-all
     * header was never added or has been removed; it is also written into the shared message. For
     * the three screens named, the launching screen's cache is cleared before the activity closes.
     */
    @Override
    public void onBackPressed() {
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.VISIBLE);
        } else {
            Intent resultIntent = new Intent();
            if (listView.getHeaderViewsCount() <= 1) {
                resultIntent.putExtra("replyCount", replyCount);
                message.repliesCount = replyCount;
            }
            setResult(RESULT_OK, resultIntent);
            if (screenName.contentEquals("UIUserWallScreenNew")) {
                UIUserWallScreenNew.messageModelMap.clear();
            } else if (screenName.contentEquals("UISubjectWallScreen")) {
                UISubjectWallScreen.sessionValues.clear();
            } else if (screenName.contentEquals("UIMYWALLMESSAGES")) {
                UIMyWallMessagesScreen.selectedMessagesById.clear();
            }
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Copy is reported as handled with no further action here; any other item goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isCombined = false;

        switch (item.getItemId()) {
        case R.id.menu_copy:
            isCombined = true;
            break;
        default:
            isCombined = super.onContextItemSelected(item);
        }
        return isCombined;
    }

    /**
     * Wraps the reply layout in a transparent gesture overlay and resolves the message from the
     * launching screen's cache. Only when a message is found does it build the header, adapter,
     * post component, listeners and receivers; otherwise the activity finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gestureOverlay = new GestureOverlayView(this);
        LayoutInflater inflater = getLayoutInflater();
        View child = inflater.inflate(R.layout.screen_reply_detail, null);
        gestureOverlay.addView(child);
        gestureOverlay.setGestureColor(Color.TRANSPARENT);
        gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
        gestureOverlay.addOnGesturePerformedListener(this);

        // If the gesture library fails to load, finish() is called, and the rest of onCreate still
        // runs.
        gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);

        if (!gestureLibrary.load()) {
            finish();
        }
        setContentView(gestureOverlay);
        String osVersion = AppSettings.getApiVersion();
        // Only the first three characters are parsed, so "4.2.1" gives 4.2 and "4.4" stays 4.4.
        androidVersion = Float
                .valueOf(osVersion.length() > 3 ? osVersion.substring(0, 3)
                        : osVersion);

        imageLoader = new com.androidquery.AQuery(this);

        listView = getListView();
        loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
        loadingText = (TextView) findViewById(R.id.loadingText);
        loadingContainer.setVisibility(View.GONE);
        newMessagePostButton = (Button) findViewById(R.id.newMessagePostButton);
        cancelButton = (ImageView) findViewById(R.id.cancelButton);

        messageActionDrawer = (SlidingDrawer) findViewById(R.id.messageActionSlidingDrawer);
        helper = new EmptyListHelper(this);

        // Any exception while reading extras is logged, and the fields it didn't reach keep their
        // defaults.
        try {
            if (getIntent().getExtras() != null) {
                position = getIntent().getExtras().getInt("position");
                screenName = getIntent().getStringExtra("screen");

                messageId = getIntent().getExtras().getInt("messageId");

                isReplyToReply = getIntent().getExtras().getBoolean(
                        "isReplyToReplyFromSingleReplyScreen");

                // The answer-detail screen's message is looked up here; the chain below has no
                // branch for this name, so the value found here stays.
                if (screenName.contentEquals("UIQUERYANSWERDETAILSCREEN")) {
                    message = (Message2) UIQueryAnswerDetailFragment.selectedMessages
                            .get(messageId);
                }
                isAnswerDetail = getIntent().getExtras().getBoolean(
                        "isAnswerDeatilscreen");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // screenName must be set by now, as every branch calls contentEquals on it. Each name
        // selects a different static map. An id missing from the chosen map, or a name not listed,
        // leaves message null, and onCreate then ends with finish().
        if (screenName.contentEquals("UIUserWallScreenNew")) {
            message = (Message2) UIUserWallScreenNew.messageModelMap.get(messageId);
        } else if (screenName.contentEquals("UISubjectWallScreen")) {
            message = (Message2) UISubjectWallScreen.sessionValues.get(messageId);
        } else if (screenName.contentEquals("TIBBR_SUBJECT_ANNOUNCEMENT")) {
            message = (Message2) UIAnnouncementScreen.selectedMessages.get(messageId);
        } else if (screenName.contentEquals("UIGroupWallScreen")) {
            message = UIGroupScreen.messageCache.get(messageId);
        } else if (screenName.contentEquals("UINotificationScreen")) {
            message = (Message2) NotificationReplyTask.messageCache.get(messageId);
        } else if (screenName.contentEquals("SearchScreen4")) {
            message = (Message2) UIMessagesSearchTab.selectedMessages.get(messageId);
        } else if (screenName.contentEquals("UIMYWALLMESSAGES")) {
            message = (Message2) UIMyWallMessagesScreen.selectedMessagesById
                    .get(messageId);
        } else if (screenName.contentEquals("UIMYPROFILESCREEN")) {
            message = (Message2) UIMyProfileScreen.selectedMessages.get(messageId);
        } else if (screenName.contentEquals("UIPRIVATEMESSAGESSCREEN")) {
            message = (Message2) UIPrivateMessagesScreen.openMessages.get(messageId);
        } else if (screenName.contentEquals("UIANNOUNCEMENTMESSAGESSCREEN")) {
            message = (Message2) UIAnnouncementMessagesScreen.selectedMessages
                    .get(messageId);
        } else if (screenName.contentEquals("UISTARREDMESSAGESSCREEN")) {
            message = (Message2) UIStarredMessagesScreen.selectedMessages.get(messageId);
        } else if (screenName.contentEquals("UIMENTIONMESSAGESCREEN")) {
            message = UIMentionsMessagesScreen.messagesById.get(messageId);
        } else if (screenName.contentEquals("UIFILTERMESSAGESCREEN")) {
            message = (Message2) UIFilterMessagesScreen.selectedMessages.get(messageId);
        } else if (screenName.contentEquals("UIMESSAGENEARMESCREEN")) {
            message = (Message2) UIMessagesNearByMeScreen.selectedMessages.get(messageId);
        } else if (screenName.contentEquals("UIIMAGEPREVIEW")) {
            message = (Message2) com.tibco.tibbr.android.controllers.UIImagePreview.cache
                    .get(messageId);
        } else if (screenName.contentEquals("UICOMPANYSTREAM")) {
            message = (Message2) com.tibco.tibbr.android.controllers.UICompanyStream.messagesById
                    .get(messageId);
        } else if (screenName.contentEquals("UICHATHISTORY")) {
            message = (Message2) com.tibco.tibbr.android.controllers.UIChatHistory.selectedMessages
                    .get(messageId);
        } else if (screenName.contentEquals("SHAREPOSTSCONTAINER")) {
            message = (Message2) MessageBundleHelper.cache.get(messageId);
        } else if (screenName.contentEquals("MESSAGEVIEWHOLDER")) {
            message = MessageViewHolder.messageCache.get(messageId);
        } else if (screenName.contentEquals("TIBBR_MESSAGES_SEARCH")) {
            message = (Message2) UIMessageSearch.selectedMessageMap.get(messageId);
        } else if (screenName.contentEquals("UIVIPMESSAGES")) {
            message = (Message2) UIVIPMessagesScreen.messagesById.get(messageId);
        } else if (screenName.contentEquals("UIPOLLSMESSAGES")) {
            message = (Message2) UIPollsMessagesScreen.selectedMessages.get(messageId);
        } else if (screenName.contentEquals("UIFilesApp")) {
            message = UIFileActivityNew.messageCache.get(messageId);
        }

        menuBackButton = (ImageView) findViewById(R.id.menuBackActionBar);
        menuBackButton.setVisibility(View.VISIBLE);
        // When opened from the notification screen as the task's only activity, the main activity
        // is started before this one finishes.
        menuBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (screenName.contentEquals("UINotificationScreen")) {
                    if (isTaskRoot()) {
                        TibbrUtils
                                .startMainActivity(UIReplyScreen.this);
                    }
                }
                finish();
            }
        });

        TextView menuTitle = (TextView) findViewById(R.id.screen_title_textView_reply);
        menuTitle.setText(getResources().getString(
                R.string.message_detail_header_title));

        // replyCount starts from the message, so onBackPressed has a value even when no reply
        // changes.
        if (message != null) {
            replyCount = message.repliesCount;

            int messageModelId = message.id;

            replies = new ArrayList<Message2>();

            adapter = new MessageDataSource(UIReplyScreen.this,
                    R.layout.list_row_reply_detail_new, replies, messageModelId,
                    -1, -1, null);

            adapter.requestDelegate = this;
            adapter.setNotifyOnChange(true);
            adapter.templateMessage = message;

            replyDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawerReplyScreen);
            showActionContainer = (LinearLayout) findViewById(R.id.showactionContainer);
            RelativeLayout slidingLayout = (RelativeLayout) findViewById(R.id.slidingContainer);
            showActionContainer.setVisibility(View.GONE);

            // From 4.2 on, the other show-all layout and button text are used, and the header is
            // kept after loading.
            if (androidVersion >= Float.valueOf("4.2")) {
                showAllCommentContainer = getLayoutInflater()
                        .inflate(
                                R.layout.view_show_all_comment_container_new_server42,
                                null);
            } else {
                showAllCommentContainer = getLayoutInflater().inflate(
                        R.layout.view_show_all_comment_container_new, null);
            }

            replyPostBar = getLayoutInflater().inflate(
                    R.layout.view_reply_post_bar, null);

            if (isAnswerDetail) {
                messageRowView = getLayoutInflater().inflate(
                        R.layout.query_answer_list_row_messages, null);
            } else {
                messageRowView = getLayoutInflater().inflate(
                        R.layout.list_row_messages_new, null);
            }

            TextView tibMsgSourceTextView = (TextView) messageRowView
                    .findViewById(R.id.replies);

            // The helper receives the message, screen name and header row; its receivers are
            // registered further down and unregistered in onDestroy.
            bundleHelper = new MessageBundleHelper(UIReplyScreen.this, message,
                    screenName, messageRowView, slidingContainer,
                    UIReplyScreen.this, UIReplyScreen.this);

            // The message row is header 0. The show-all container is header 1 and is added only
            // when the message already holds replies. onBackPressed and handler code 1 rely on
            // this header count.
            listView.addHeaderView(messageRowView);

            if (message.replies.size() > 0) {
                listView.addHeaderView(showAllCommentContainer, null, false);
            }

            progressBar = (ProgressBar) showAllCommentContainer
                    .findViewById(R.id.progressbarSearch);
            arrowDown = (ImageView) showAllCommentContainer
                    .findViewById(R.id.arrowDown);
            showAllCommentButton = (Button) showAllCommentContainer
                    .findViewById(R.id.showAllCommentButton);
            showRepliesCountText = (TextView) showAllCommentContainer
                    .findViewById(R.id.showRepliesCountTextView);
            // The first load runs with reachedEnd false; showAllReplies and MSG_REFRESH_ADAPTER
            // load with it true.
            adapter.reachedEnd = false;
            if (androidVersion >= Float.valueOf("4.2")) {
                showAllCommentButton.setText(getResources().getString(
                        R.string.view_previous_text));
            } else {
                showAllCommentButton.setText(getResources().getString(
                        R.string.show_all_text));
            }
            showAllCommentButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    showAllReplies();
                }
            });

            listRowPostBar = (RelativeLayout) replyPostBar
                    .findViewById(R.id.listRowMessageList_post_bar);

            linkContainer = (RelativeLayout) replyPostBar
                    .findViewById(R.id.layoutForLinkContainer);

            addCommentBar = (RelativeLayout) replyPostBar
                    .findViewById(R.id.addCommentBar);
            Button addCommentButton = (Button) replyPostBar
                    .findViewById(R.id.addCommentButton);

            // The post component gets the header's replies text view, the shared message as its
            // data helper and the shared buttons and drawers; initialize then gives it the adapter
            // and the author's name and login.
            postComponent = new MessagePostComponent(UIReplyScreen.this,
                    tibMsgSourceTextView);
            postComponent.dataHelper = message;

            View postBar = postComponent.inflatePostComponentView(replyPostBar,
                    imageLoader, newMessagePostButton, cancelButton,
                    slidingLayout, replyDrawer, showActionContainer,
                    null, "UIReplyScreen4", "");

            postComponent.initialize(adapter, -1, message.user.fullName,
                    message.user.login, "u", "public", UIReplyScreen.this);

            setListAdapter(adapter);

            adapter.reachedEnd = false;

            adapter.loadMessages(false);

            adapter.notifyDataSetChanged();
            replyEditText = (EditText) postBar.findViewById(R.id.messageEditText);
            // The editor sits inside replyPostBar, which is added as the list's footer, so it
            // scrolls below the replies.
            listRowPostBar.addView(postBar, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            listView.addFooterView(replyPostBar);
            replyEditText.clearFocus();
            addCommentButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    showReplyBox(false);
                }
            });
            // Cancel hides the keyboard, restores the add-comment bar and back button, closes the
            // reply drawer and resets the post component, undoing showReplyBox.
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMgr.hideSoftInputFromWindow(
                            replyEditText.getWindowToken(), 0);
                    listRowPostBar.setVisibility(View.GONE);
                    linkContainer.setVisibility(View.GONE);
                    addCommentBar.setVisibility(View.VISIBLE);
                    newMessagePostButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    menuBackButton.setVisibility(View.VISIBLE);
                    showActionContainer.setVisibility(View.GONE);
                    if (replyDrawer.isOpened()) {
                        replyDrawer.animateClose();
                    }

                    replyDrawer.clearAnimation();
                    postComponent.reset();
                }
            });

            rsvpSlidingDrawer = (SlidingDrawer) findViewById(R.id.rsvpSlidingDrawer);
            rsvpImageView = (ImageView) findViewById(R.id.tibUserRsvpImageView);
            contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

            // Evaluated as (extras present and isOpenReplyContainer true) or pendingReplyOpen. The
            // flag is cleared afterwards, so a later showReplyBox shows the keyboard without the
            // posted scroll.
            if ((getIntent().getExtras() != null)
                    && (getIntent().getBooleanExtra("isOpenReplyContainer",
                            false))
                    || pendingReplyOpen) {
                showReplyBox(false);
                pendingReplyOpen = false;
            }

            // Reply-to-reply takes its target from the single-reply screen's static current
            // message; pendingReplyOpen is set first, so showReplyBox takes the posted-scroll
            // path.
            if (isReplyToReply) {
                if (UIScreenSingleReply.currentMessage != null) {
                    setSelectedMessage(UIScreenSingleReply.currentMessage);
                    pendingReplyOpen = true;
                    showReplyBox(true);
                }
            }

            // Each receiver is registered with APP_BROADCAST_PERMISSION, so only senders holding
            // that permission reach it; every receiver registered here is unregistered in
            // onDestroy.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
            UIReplyScreen.this.registerReceiver(replyCountReceiver, filter, AppConstants.APP_BROADCAST_PERMISSION, null);

            IntentFilter videoFilter = new IntentFilter();
            videoFilter.addAction("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
            UIReplyScreen.this.registerReceiver(myWallReceiver, videoFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

            IntentFilter replyFilter = new IntentFilter();
            replyFilter.addAction("com.tibco.tibbr.android.controllers.UIReplyScreen.REFRESHREPLY");
            UIReplyScreen.this.registerReceiver(refreshReplyReceiver,
                    replyFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

            IntentFilter filter3 = new IntentFilter();
            filter3.addAction("com.tibco.tibbr.android.LOGOUTACTION");
            UIReplyScreen.this.registerReceiver(logoutReceiver, filter3, AppConstants.APP_BROADCAST_PERMISSION, null);

            IntentFilter videoSelectedFilter = new IntentFilter(
                    "lNc_videoSelectedAction");
            registerReceiver(videoSelectedReceiver, videoSelectedFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

            IntentFilter imageSelectedFilter = new IntentFilter(
                    "lNc_imageSelectedAction");
            registerReceiver(imageSelectedReceiver, imageSelectedFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

            IntentFilter editMessageFilter = new IntentFilter();
            editMessageFilter.addAction("NOTIFYEDITDATASETCHANGE");
            registerReceiver(editReceiver, editMessageFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

            IntentFilter editReplyFilter = new IntentFilter();
            editReplyFilter
                    .addAction("NOTIFYREPLYEDITDATASETCHANGE");
            registerReceiver(replyEditReceiver, editReplyFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

            bundleHelper.registerReceivers();

            // The three drawers are kept exclusive of each other: opening any one hides the
            // keyboard and closes the other two if they are open.
            replyDrawer
                    .setOnDrawerOpenListener(new OnDrawerOpenListener() {
                        @Override
                        public final void onDrawerOpened() {

                            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.hideSoftInputFromWindow(replyEditText
                                    .getWindowToken(), 0);

                            if (rsvpSlidingDrawer.isOpened()) {
                                rsvpSlidingDrawer.animateClose();
                            }

                            if (messageActionDrawer.isOpened()) {
                                messageActionDrawer.animateClose();
                            }
                        }
                    });

            rsvpSlidingDrawer
                    .setOnDrawerOpenListener(new OnDrawerOpenListener() {
                        @Override
                        public final void onDrawerOpened() {
                            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.hideSoftInputFromWindow(replyEditText
                                    .getWindowToken(), 0);

                            // Loads the author's profile image into the RSVP view, from the URL
                            // that TibbrUtils.extractUrlField returns for field index 3.
                            imageLoader
                                    .id(rsvpImageView)
                                    .image(
                                            TibbrUtils
                                                    .extractUrlField(
                                                            message.user.profileImageUrl,
                                                            3), false, true);

                            contentLayout.setBackgroundColor(getResources()
                                    .getColor(R.color.white_transparent));
                            if (replyDrawer.isOpened()) {
                                replyDrawer.animateClose();
                            }

                            if (messageActionDrawer.isOpened()) {
                                messageActionDrawer.animateClose();
                            }

                        }
                    });

            messageActionDrawer
                    .setOnDrawerOpenListener(new OnDrawerOpenListener() {
                        @Override
                        public final void onDrawerOpened() {

                            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMgr.hideSoftInputFromWindow(replyEditText
                                    .getWindowToken(), 0);
                            // The action drawer is clickable only while open; this listener sets
                            // it and the close listener clears it.
                            messageActionDrawer.setClickable(true);

                            if (replyDrawer != null) {
                                if (replyDrawer.isOpened()) {
                                    replyDrawer.animateClose();
                                }
                            }

                            if (rsvpSlidingDrawer.isOpened()) {
                                rsvpSlidingDrawer.animateClose();
                            }

                        }
                    });
            messageActionDrawer
                    .setOnDrawerCloseListener(new OnDrawerCloseListener() {
                        @Override
                        public final void onDrawerClosed() {
                            messageActionDrawer.setClickable(false);
                        }
                    });

        } else {
            finish();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
    }

    /**
     * Deletes the temporary folder under external storage and unregisters the receivers, including
     * the reply holder's download receiver through that holder's context. It cleans the image
     * cache when this is the task root, then requests finalization and garbage collection before
     * the superclass call. Exceptions in the cleanup blocks are logged.
     */
    @Override
    public void onDestroy() {
        try {
            File extsdcard = new File(Environment.getExternalStorageDirectory()
                    .getPath(), "tibbrTemp");

            if (extsdcard.exists()) {
                deleteRecursively(extsdcard);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(replyCountReceiver);
            unregisterReceiver(myWallReceiver);
            unregisterReceiver(refreshReplyReceiver);
            unregisterReceiver(imageSelectedReceiver);
            unregisterReceiver(videoSelectedReceiver);

            unregisterReceiver(logoutReceiver);
            unregisterReceiver(editReceiver);
            unregisterReceiver(replyEditReceiver);
            ReplyViewHolder replyHolder = adapter.replyHolder;
            replyHolder.context.unregisterReceiver(replyHolder.downloadReceiver);
            bundleHelper.unregisterReceivers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isTaskRoot()) {
            com.androidquery.util.AQUtility.cleanCacheAsync(this);
        }

        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.GONE);
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
        super.onDestroy();
    }

    /**
     * Finishes on any prediction named "swipe", in any case, that scores above 1.0.
     */
    @Override
    public void onGesturePerformed(GestureOverlayView overlay,
            Gesture gesture) {
        ArrayList<Prediction> predictions = gestureLibrary
                .recognize(gesture);
        for (Prediction prediction : predictions) {
            if (prediction.score > 1.0) {
                if (prediction.name.equalsIgnoreCase("swipe")) {
                    finish();
                }
            }
        }
    }

    @Override
    public void onLowMemory() {
        // Drops the image loader's bitmap cache to free memory.
        com.androidquery.callback.BitmapAjaxCallback.clearCache();
        super.onLowMemory();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingContainer.getVisibility() == View.VISIBLE) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
        System.gc();
        // The post component hides the keyboard when the screen is left.
        postComponent.hideKeyboard();

    }

    @Override
    public void onRequestFailed(Object object, IURLRequest request) {

    }

    /**
     * Called when an adapter request completes; the follow-up is posted as code 1, so its view
     * changes run on the handler's thread.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
        Message msg = new Message();
        msg.what = 1;
        messageHandler.sendMessage(msg);
    }

    /**
     * Built while the activity is constructed, so it uses that thread's looper, the main one.
     * Every receiver and onRequestFinished route their view changes through it.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            // After a load, 4.2 and above hide the spinner and arrow but keep the header. Older
            // versions also remove the show-all header, which brings the header count down to one
            // for onBackPressed.
            if (msg.what == 1) {
                if (androidVersion >= Float.valueOf("4.2")) {
                    progressBar.setVisibility(View.GONE);
                    arrowDown.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.GONE);
                    arrowDown.setVisibility(View.GONE);
                    listView.removeHeaderView(showAllCommentContainer);
                    adapter.notifyDataSetChanged();
                }
            } else if (msg.what == MSG_REFRESH) {
                messageRowView.invalidate();
                adapter.notifyDataSetChanged();
                listView.invalidate();
            } else if (msg.what == MSG_REFRESH_ADAPTER) {
                adapter.reachedEnd = true;
                adapter.loadMessages(true);
                messageRowView.invalidate();
                adapter.notifyDataSetChanged();
                listView.invalidate();
            } else if (msg.what == MSG_MESSAGE_EDITED) {
                Intent intent = (Intent) msg.obj;
                Message2 userMessage = (Message2) intent.getExtras().get(
                        "messageModel");

                if (message != null) {
                    if (userMessage != null) {
                        if (message.id == userMessage.id) {
                            message = userMessage;
                        }
                    }
                }
            } else if (msg.what == MSG_REPLY_EDITED) {
                Intent intent = (Intent) msg.obj;
                int oldMessageModelId = (Integer) intent.getExtras().get(
                        "oldMessageModelId");
                int newMessageModelId = (Integer) intent.getExtras()
                        .get("newMessageModelId");

                Message2 newReplyMessage = (Message2) MessagePostTask.messageCache
                        .get(newMessageModelId);

                Message2 oldMessageModel = (Message2) ReplyViewHolder.editedMessages
                        .get(oldMessageModelId);

                int index = adapter.getPosition((Message2) ReplyViewHolder.editedMessages
                        .get(oldMessageModelId));

                adapter.remove((Message2) ReplyViewHolder.editedMessages
                        .get(oldMessageModelId));

                adapter.insertItem(newReplyMessage, index);

                // message.replies now refers to the adapter's own list, so the loop below works on
                // the list the adapter shows.
                message.replies = adapter.messages;

                System.out.println("reply item edited");

                // Swaps, in place, any reply whose id is the old id for the new model.
                for (int i = 0; i < message.replies.size(); i++) {
                    if (message.replies.get(i).id == oldMessageModel.id) {
                        intent = new Intent();
                        intent.putExtra("oldMessageModelId", message.id);
                        intent.putExtra("newMessageModelId",
                                newMessageModelId);

                        message.replies.remove(i); // remove message with
                                                   // oldMessageModelId
                        message.replies.add(i, newReplyMessage);
                        intent
                                .setAction("NOTIFYEDITDATASETCHANGE");
                    }
                }

            }
        }
    };

    /**
     * From 4.2 on, shows loaded against total: 5 loaded of 12 gives "5", the of_text string, then
     * "12". Older versions only reset the button text.
     */
    BroadcastReceiver replyCountReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (androidVersion >= Float.valueOf("4.2")) {
                showAllCommentButton.setText(getResources().getString(
                        R.string.view_previous_text));
                showRepliesCountText.setText(adapter.getCount() + " "
                        + context.getResources().getString(R.string.of_text)
                        + " " + message.repliesCount);
            } else {
                showAllCommentButton.setText(getResources().getString(
                        R.string.show_all_text));
            }

        }
    };

    /**
     * Refreshes the header row and the list through MSG_REFRESH.
     */
    private BroadcastReceiver myWallReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            Message msg = new Message();
            msg.what = MSG_REFRESH;
            messageHandler.sendMessage(msg);
        }
    };

    /**
     * Reloads the replies through MSG_REFRESH_ADAPTER.
     */
    private BroadcastReceiver refreshReplyReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {

            Message msg = new Message();

            msg.what = MSG_REFRESH_ADAPTER;

            messageHandler.sendMessage(msg);

        }
    };

    /**
     * Logout ends this screen.
     */
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Each path in the "list" extra becomes an attachment named from its last slash on; nothing
     * here is rotated or size-checked.
     */
    private BroadcastReceiver videoSelectedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            ArrayList<String> list = intent.getStringArrayListExtra("list");
            for (int i = 0; i < list.size(); i++) {
                if (postComponent != null) {
                    postComponent.setFileName(list.get(i).substring(list.get(i)
                            .lastIndexOf("/")));
                    postComponent.setMessageNote(list.get(i));
                    postComponent.offlineMode = false;
                    postComponent.attachFile(false);
                }
            }
        }
    };

    /**
     * Works like the video receiver, but each image path is first replaced in the list by the
     * result of rotateAndSaveImage. Name and path therefore refer to the rotated copy when one was
     * made.
     */
    private BroadcastReceiver imageSelectedReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            ArrayList<String> imagesList = intent
                    .getStringArrayListExtra("list");
            for (int i = 0; i < imagesList.size(); i++) {
                if (postComponent != null) {
                    imagesList.set(i, rotateAndSaveImage(imagesList.get(i)));
                    postComponent.setFileName(imagesList.get(i).substring(
                            imagesList.get(i).lastIndexOf("/")));
                    postComponent.setMessageNote(imagesList.get(i));
                    postComponent.offlineMode = false;
                    postComponent.attachFile(false);
                }
            }
        }
    };

    /**
     * Deletes the entries directly inside a fixed Temp folder on the sdcard path; File.delete
     * leaves any subfolder that still has contents.
     */
    @Override
    public void onResume() {
        super.onResume();
        File file = new File("/sdcard/Temp");
        if (file.exists()) {
            File[] dirs = file.listFiles();
            if (dirs.length != 0) {
                for (File f : dirs) {
                    f.delete();
                }
            }
        }

    }

    public void setLikeUnlikeView(View view) {
        likeUnlikeView = view;

    }

    /**
     * An empty result array, as when the request was interrupted, is ignored. Cases that check
     * grantResults[0] deal with one permission; 126 and 127 need all of them granted. Each grant
     * resumes the action that asked for it, on the post component, the bundle helper or the
     * adapter's reply holder, and a denial shows the helper's notice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 121:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    postComponent.toggleLocation();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_location_permission_denied, 0);
                }
                break;
            case 126:
                if(PermissionHelper.allGranted(grantResults)){
                    postComponent.capturePhoto();
                } else {
                    PermissionHelper.showDeniedPermissions(this, permissions);
                }
                break;
            case 127:
                if(PermissionHelper.allGranted(grantResults)){
                    postComponent.captureVideo();
                } else {
                    PermissionHelper.showDeniedPermissions(this, permissions);
                }
                break;
            case 129:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    postComponent.attachFiles();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_query_post_write_media_permission_denied, 2);
                }
                break;
            case 130:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    postComponent.chooseMedia();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;
            case 133:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    bundleHelper.fetchBundles();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;
            case 134:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    bundleHelper.downloadBundle();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;
            case 135:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    adapter.replyHolder.startDownload();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;
            case 136:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    adapter.replyHolder.startDownload2();
                } else {
                    PermissionHelper.showDeniedIfNotGranted(this, permissions[0], R.string.activity_message_reply_write_media_permission_denied, 2);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
