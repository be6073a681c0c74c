/*
 * Binds one event reply to its row views and runs the row's actions: like or unlike, delete,
 * showing the tagged place in a maps app, and previewing or saving file attachments. bindMessage
 * fills the views from a Message2 and installs listeners that start RequestTask3 calls, a
 * ReverseGeocodeTask or one of the two AsyncTasks. Results come back through the IRequestDelegate
 * callbacks, which post numbered messages to handler so model and view updates run on the holder's
 * thread. An attachment click stores the file's URL, type and name in fields that the open and
 * download tasks read later. Certificate failures post their own codes, and the resulting dialog
 * either retries the action or logs out.
 */
package com.tibco.tibbr.android.apps.event;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.androidquery.AQuery;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONObject;

/**
 * TargetApi(11) only tells lint that uses of API level 11 types such as ActionMode are intended;
 * it adds no runtime version check.
 */
@TargetApi(11)
public class EventReplyViewHolder implements IRequestDelegate {
    public static HashMap<Integer, Boolean> sharedCache = new HashMap<Integer, Boolean>();
    /**
     * Static, so every holder shares it; the saved-file notification path keeps it in the range 1
     * to 100.
     */
    static int notificationCounter = 0;
    public TextView titleView;
    public LinearLayout commentContainer;
    public ImageView avatarView;
    public TextView likeCountLabel;
    public ImageView unlikeButton;
    public ImageView likeButton;
    public Gallery attachmentGallery;
    public ViewGroup attachmentGroup;
    public LinearLayout attachmentLayout;
    ArrayList<String> fileNames;
    ArrayList<String> fileUrls;
    ArrayList<String> fileTypes;
    String[] fileLabels;
    ImageGalleryAdapter uiHelper;
    int pageType;
    ImageView[] fileIcons;
    public View attachmentRow;
    public RelativeLayout headerLayout;
    public TextView nameLabel;
    public LinearLayout locationDetailLayout;
    public LinearLayout actionLayout;
    private String locationName;
    ReverseGeocodeTask locationModel;
    long downloadId;
    private boolean saveToStorage;
    /**
     * File written by the latest successful downloadToStorage call; the viewer intents and the
     * media-scan broadcast read it after the copy loop.
     */
    private File downloadedFile;
    private HttpGet httpGet;
    private HttpEntity responseEntity;
    private InputStream responseStream;
    /**
     * Text that FileDownloadTask toasts when it ends; downloadToStorage sets it to the success
     * text, a no-viewer notice, the server's error text or the generic failure text.
     */
    private String downloadStatusText;
    /**
     * Reset to false at the start of each download and set when an exception message contains "No
     * peer certificate"; both tasks check it in onPostExecute and skip their toast, because the
     * certificate dialog is shown instead.
     */
    private boolean certificateError;
    private TextView fileSizeView;
    public RelativeLayout replyLayoutA;
    public RelativeLayout replyLayoutB;
    public RelativeLayout replyLayoutC;
    /**
     * Holds the most recent request; toggleLike and deleteMessage each create a new RequestTask3
     * instead of reusing this one.
     */
    public RequestTask3 requestSender;
    EventMessageAdapter replyAdapter;
    ArrayList<String> attachmentNames;
    public TextView likeLabel;
    public LinkEnabledTextView firstLikerLink;
    public LinkEnabledTextView secondLikerLink;
    public LinkEnabledTextView moreLikersLink;
    public TextView likesThisLabel;
    public TextView andLabel;
    /**
     * Same list object as replyModel.likers, assigned in bindMessage, so likers that the handler
     * adds or removes are exactly what the like-summary methods read.
     */
    ArrayList<User> likeUsers;
    public RelativeLayout locationContainer;
    ActionMode.Callback actionModeCallback;
    public ProgressDialog progressDialog;
    public RelativeLayout attachmentContainer;
    public HorizontalScrollView attachmentScroll;
    int selectedIndex;
    String messageData;
    public ImageView thumbView;
    private File storageFile;
    public LinkEnabledTextView messageLink;
    public TextView dateLabel;
    public TextView subtitleLabel;
    /**
     * Id of the bound reply; the like-list screen receives it as the "id" extra.
     */
    int messageId;
    /**
     * Reply currently bound; the handler branches change its likers, actions and likesCount in
     * place, and the delete branch removes this object from the adapter.
     */
    Message2 replyModel;
    public TextView commentText;
    public ImageView overflowIcon;
    public TextView timeLabel;
    public TextView previousMessages;
    public ImageView fileIconView;
    public TextView fileNameLabel;
    String contentText;
    /**
     * fileName, fileType and fileUrlPath describe the attachment tapped last; the click listener
     * in addAttachmentView sets all three before openAttachment or downloadAttachment runs, and
     * the tasks read them later from their background thread.
     */
    String fileName;
    String fileType;
    String fileUrlPath;
    public ImageView menuIcon;
    /**
     * Coordinates of the reply's first geo location, stored at bind time; the place-label click
     * passes them to ReverseGeocodeTask, and the handler compares the lookup's latitude against
     * this value.
     */
    double latitude;
    double longitude;
    public String action;
    public RelativeLayout progressLayout;
    final String simpleName = EventReplyViewHolder.class.getSimpleName();
    /**
     * Codes for handler messages: pendingWhat after a request with an unrecognised tag such as the
     * place lookup, failedWhat on every failure, cancelWhat after a like succeeds, retryWhat after
     * an unlike succeeds and deleteWhat after a delete succeeds.
     */
    final int pendingWhat = 1;
    final int failedWhat = 2;
    final int cancelWhat = 3;
    final int retryWhat = 4;
    private int deleteWhat = 5;
    AppSettings userUtils = AppSettings.getInstance();
    public ArrayList<Attachment> likeUserList = new ArrayList<Attachment>();
    public ArrayList<FileResource> attachmentList = new ArrayList<FileResource>();
    DownloadManager downloadManager = null;
    private String errorMessage = null;
    /**
     * If the reply's actions list contains "unlike", the current user has already liked it. This
     * decides which button shows, whether toggleLike sends an unlike or a like, and how the like
     * summary is worded.
     */
    String unlikeKey = "unlike";
    private String previewUrl = "";
    String downloadUrl = "";
    String viewErrorMessage = null;
    /**
     * likeWhat, certificateWhat and the three codes below mark certificate failures. likeWhat
     * comes from the temporary-file download, certificateWhat from the saved-file download, and
     * 101 to 103 from the like, unlike and delete requests. All message codes must differ, because
     * handleMessage and the dialog's retry switch compare against each of them.
     */
    private final int likeWhat = 89977;
    private int certificateWhat = 99899555;
    /**
     * Maps an id from nextId to the attachment model captured for that row; each row's click
     * listener looks up its model by the id it closed over.
     */
    HashMap<Integer, Object> attachmentMap = new HashMap<Integer, Object>();
    private int likeErrorWhat = 101;
    private int unlikeErrorWhat = 102;
    private int deleteErrorWhat = 103;
    Context context;
    /**
     * Reference to this holder for the inner classes and tasks, which read context and the file
     * fields through it.
     */
    EventReplyViewHolder self;
    TibbrUtils tibbrUtils;
    public RelativeLayout loadingOverlay;
    TextView loadingLabel;
    /**
     * Per-holder counter for attachment ids; incrementAndGet makes the first id 1.
     */
    AtomicInteger nextId;
    private String osVersion;
    /**
     * The first three characters of the API version from AppSettings, parsed as a float. Values of
     * 4.1 and above select the FileResource list and the likesCount-based summary; lower values
     * select the older assets list and the summary based on the likers list size.
     */
    float osVersionFloat;
    public TextView locationText, linkText, linkTitleText, linkDescriptionText, expirePollText;
    public ImageView linkIcon, showMapButton, linkIconPlay;
    public RelativeLayout replyLayout, calendarContainer, questionsContainer, checkBoxContainer;
    public RelativeLayout likeContainer, deleteContainer, addCommentBar, replyContainer;
    public ViewGroup pagingContainer;
    public LinearLayout checkBoxesContainer, radioButtonContainer, assetLayout;

    /**
     * Built without a Looper argument, so it binds to the thread that constructs the holder. The
     * request callbacks and the background downloads post here, which means every branch changes
     * views and the model on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Each message first hides the loading overlay that toggleLike, deleteMessage or
            // FileOpenTask showed, whatever the outcome.
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }

            // A User built from the logged-in account's settings; only the like-success branch
            // uses it, appending it to the likers list.
            User lu = new User();
            lu.id = AppSettings.getLoggedInUserId();
            lu.firstName = AppSettings.getUserFirstName();
            lu.lastName = AppSettings.getUserLastName();
            lu.login = AppSettings.getUserName();
            if (message.what == pendingWhat) {
                // show the message location in a maps application
                try {
                    // The address is used only when one came back and the lookup's latitude equals
                    // the one stored at bind time; otherwise the raw coordinates are shown. For
                    // the address "1 Main St" the URI becomes geo:0,0?q=1%20Main%20St&z=14, a
                    // search at zoom 14. The fallback looks like geo:12.5,77.6.
                    locationName = locationModel.address;
                    if (locationName != null && locationModel.latitude == latitude) {
                        String uri = "geo:0,0?q=" + Uri.encode(locationName) + "&z=14";
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                    } else {
                        String uri = "geo:" + latitude + "," + longitude;
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                    }
                } catch (Exception e) {
                    // Failures here, such as no installed app handling geo URIs, are printed and
                    // otherwise ignored.
                    e.printStackTrace();
                }
            } else if (message.what == failedWhat) {
                // only the loading overlay has to be hidden
            } else if (message.what == cancelWhat) {
                HashMap<String, String> metaData = new HashMap<String, String>();
                metaData.put("parent_id", String.valueOf(replyModel.parentId));
                AppSettings.getInstance();
                // Applies a successful like locally instead of reloading. It swaps the buttons,
                // appends the current user to likers, replaces the "like" action with "unlike" and
                // adds one to likesCount. For example, 2 likes before the request give likesCount
                // 3, and the 4.1+ path shows "3".
                likeButton.setVisibility(View.GONE);
                unlikeButton.setVisibility(View.VISIBLE);

                replyModel.likers.add(lu);
                replyModel.actions.remove("like");
                replyModel.actions.add("unlike");
                likeCountLabel.setVisibility(View.VISIBLE);
                likeLabel.setVisibility(View.VISIBLE);
                replyModel.likesCount = replyModel.likesCount + 1;
                // Both summary methods read replyModel, so the model must be updated before they
                // run. The newer method counts from likesCount and the older one from the size of
                // the likers list.
                if (osVersionFloat >= Float.valueOf("4.1")) {
                    updateLikeSummaryNew();
                    if (replyModel.likesCount > 0) {
                        likeCountLabel.setText("" + replyModel.likesCount);
                    }
                } else {
                    updateLikeSummary();
                    if (replyModel.likers.size() > 0) {
                        likeCountLabel.setText("" + replyModel.likers.size());
                    }
                }
            } else if (message.what == retryWhat) {
                HashMap<String, String> metaData = new HashMap<String, String>();
                metaData.put("parent_id", String.valueOf(replyModel.parentId));
                AppSettings.getInstance();
                // Applies a successful unlike: it shows the like button, drops the logged-in
                // user's entries from likers by id, turns "unlike" back into "like" and subtracts
                // one from likesCount.
                likeButton.setVisibility(View.VISIBLE);
                unlikeButton.setVisibility(View.GONE);
                for (int i = 0; i < replyModel.likers.size(); i++) {
                    int id = replyModel.likers.get(i).id;

                    if (id == AppSettings.getLoggedInUserId()) {
                        replyModel.likers.remove(i);
                    }
                }

                replyModel.actions.remove("unlike");
                replyModel.actions.add("like");
                replyModel.likesCount = replyModel.likesCount - 1;
                if (osVersionFloat >= Float.valueOf("4.1")) {
                    updateLikeSummaryNew();
                    // With no likes left, the count and its label are hidden; otherwise the count
                    // is refreshed, so 3 likes before the unlike show "2".
                    if (replyModel.likesCount == 0) {
                        likeCountLabel.setVisibility(View.GONE);
                        likeLabel.setVisibility(View.GONE);
                    } else {
                        likeLabel.setVisibility(View.VISIBLE);
                        likeCountLabel.setVisibility(View.VISIBLE);
                        if (replyModel.likesCount > 0) {
                            likeCountLabel.setText("" + replyModel.likesCount);
                        }
                    }

                } else {
                    updateLikeSummary();
                    if (replyModel.likers.size() == 0) {
                        likeCountLabel.setVisibility(View.GONE);
                        likeLabel.setVisibility(View.GONE);
                    } else {
                        likeLabel.setVisibility(View.VISIBLE);
                        likeCountLabel.setVisibility(View.VISIBLE);
                        if (replyModel.likers.size() > 0) {
                            likeCountLabel.setText("" + replyModel.likers.size());
                        }
                    }

                }

            } else if (message.what == deleteWhat) {
                // Delete success in the full reply screen. The reply leaves both adapter lists and
                // the screen's own message copy, the counts drop by one, and a broadcast carries
                // the new reply count in the "replycount" extra.
                if (context instanceof UIReplyScreen) {
                    HashMap<String, String> metaData = new HashMap<String, String>();
                    metaData.put("parent_id", String.valueOf(replyModel.parentId));
                    AppSettings.getInstance();

                    if (context instanceof UIReplyScreen) {
                        ((UIReplyScreen) context).replyCount = ((UIReplyScreen) context).replyCount - 1;
                    }
                    // The adapter holds the reply both in its main list and in previousMessages,
                    // so it is removed from both and the list is redrawn after each removal.
                    replyAdapter.remove(replyModel);
                    replyAdapter.sortId = replyAdapter.sortId;
                    replyAdapter.notifyDataSetChanged();
                    replyAdapter.previousMessages.remove(replyModel);
                    replyAdapter.sortId = replyAdapter.sortId;
                    replyAdapter.notifyDataSetChanged();
                    ((UIReplyScreen) context).message.repliesCount = ((UIReplyScreen) context).message.repliesCount - 1;
                    // Removes the reply with a matching id from the parent message's replies list.
                    for (int i = 0; i < ((UIReplyScreen) context).message.replies.size(); i++) {

                        int id = ((UIReplyScreen) context).message.replies.get(i).id;
                        if (id == replyModel.id) {
                            ((UIReplyScreen) context).message.replies.remove(i);
                        }
                    }
                    // With two replies or fewer left, the screen is asked to show all of them.
                    if (((UIReplyScreen) context).message.repliesCount <= 2) {
                        ((UIReplyScreen) context).showAllReplies();
                    }
                    Intent intent = new Intent();
                    intent.putExtra("replycount", ((UIReplyScreen) context).message.repliesCount);
                    intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
                    context.sendBroadcast(intent);
                } else if (context instanceof UIScreenSingleReply) {
                    // In the single-reply screen the deleted reply was the screen's subject, so
                    // the activity closes after removing it.
                    replyAdapter.remove(replyModel);
                    replyAdapter.notifyDataSetChanged();
                    ((UIScreenSingleReply) context).finish();
                }
            } else if (message.what == likeErrorWhat) {
                // All certificate-failure codes open the same dialog; the code passed in tells its
                // Yes button which action to retry.
                showCertificateErrorDialog(likeErrorWhat);

            } else if (message.what == unlikeErrorWhat) {
                showCertificateErrorDialog(unlikeErrorWhat);

            } else if (message.what == deleteErrorWhat) {
                showCertificateErrorDialog(deleteErrorWhat);

            } else if (message.what == certificateWhat) {
                showCertificateErrorDialog(certificateWhat);
            } else if (message.what == likeWhat) {
                showCertificateErrorDialog(likeWhat);
            }
        }
    };

    BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst() && DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(
                    cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                // When not saving to storage, the dialog is dismissed and the file goes to a
                // viewer for its MIME type; if no viewer is installed, nothing is shown.
                if (!saveToStorage) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.parse("file://" + String.valueOf(storageFile)), self.fileType);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    try {
                        self.context.startActivity(viewIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                } else {
                    // Wraps from 100 back to 1, so each saved-file notification gets its own id
                    // and PendingIntent request code, and a newer notification does not replace an
                    // earlier one's extras.
                    if (notificationCounter == 100) {
                        notificationCounter = 0;
                    }
                    notificationCounter++;
                    Intent openIntent = new Intent(context, showDownlodedFile.class);
                    openIntent.putExtra("filetype", fileType);
                    openIntent.putExtra("filepath",
                            Environment.getExternalStorageDirectory().getPath() + "/tibbr/" + fileName);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationCounter, openIntent, 0);
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = NotificationHelper.buildDownloadNotification(context, fileName,
                            pendingIntent);
                    notificationManager.notify(notificationCounter, notification);
                    // Asks the media scanner to index the saved file so that other apps can list
                    // it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(storageFile));
                    self.context.sendBroadcast(mediaScanIntent);
                }
            }
        }
    };

    /**
     * Link span drawn without an underline. Mention links use the mention colour and all others
     * the black text colour, both looked up through the holder's context at draw time.
     */
    public class URLSpanNoUnderline extends URLSpan {
        private boolean mentionHighlight;

        public URLSpanNoUnderline(String url, boolean highlight) {
            super(url);
            mentionHighlight = highlight;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            if (mentionHighlight) {
                ds.setColor(context.getResources().getColor(R.color.mentionColor));
            } else {
                // set the color of the link.
                ds.setColor(context.getResources().getColor(R.color.black_text));
            }
        }
    }

    /**
     * Takes the loading overlay and its label from whichever of the two reply screens is the
     * context. Under any other context both stay null, which is why every use checks
     * loadingOverlay first.
     */
    public EventReplyViewHolder(Context context) {
        this.context = context;
        this.self = this;
        this.tibbrUtils = new TibbrUtils(context);
        if (context instanceof UIReplyScreen) {
            this.loadingOverlay = ((UIReplyScreen) context).loadingContainer;
            this.loadingLabel = ((UIReplyScreen) context).loadingText;
        } else if (context instanceof UIScreenSingleReply) {
            this.loadingOverlay = ((UIScreenSingleReply) context).loadingContainer;
            this.loadingLabel = ((UIScreenSingleReply) context).loadingText;
        }

        nextId = new AtomicInteger();

        // Only the first three characters are parsed, so a value "4.4.2" becomes "4.4" and then
        // 4.4f, and "4.12" becomes "4.1". If those characters are not a number, Float.valueOf
        // throws NumberFormatException here.
        osVersion = AppSettings.getApiVersion();
        if (osVersion.length() > 3)
            osVersion = osVersion.substring(0, 3);
        osVersionFloat = Float.valueOf(osVersion);
    }

    /**
     * Shows one reply row of the event detail list: author, text, time, likes, place and file
     * attachments, and wires the like, delete and place actions to this holder.
     */
    public final void bindMessage(EventMessageAdapter adapter, AQuery imageLoader, View view, final Message2 message) {
        // The reply and its likers are kept in fields because the listeners, the handler and the
        // summary methods act on whichever reply was bound last.
        replyAdapter = adapter;
        replyModel = message;
        messageId = message.id;
        likeUsers = message.likers;
        final User user = message.user;
        // recycle(view) scopes the AQuery loader to this row before it loads the avatar into
        // avatarView.
        imageLoader.recycle(view).id(avatarView).image(TibbrUtils.extractUrlField(user.profileImageUrl, 3), false, true);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only the id, login, first name and last name into a new User for the
                // profile screen.
                User profile = new User();
                profile.id = user.id;
                profile.login = user.login;
                profile.firstName = user.firstName;
                profile.lastName = user.lastName;
                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                intent.putExtra("userModel", profile);
                context.startActivity(intent);
            }
        });
        // The name is HTML-escaped before it goes into the anchor, so a name like "A&B" becomes
        // "A&amp;B" and cannot break the markup that Html.fromHtml parses.
        String name = TextUtils.htmlEncode(user.fullName);
        messageLink.setText(Html.fromHtml("<a href='com.tibco.tibbr.android://tibbr/User/" + user.id + "/" + name
                + "'> " + name + " </a>"));
        // The movement method makes the link tappable. setLinkUnderline then replaces its URLSpan
        // with one that has no underline and uses black text.
        messageLink.setMovementMethod(LinkMovementMethod.getInstance());
        setLinkUnderline(messageLink, false);
        commentText.setText(Html.fromHtml(TibbrUtils.stripHtmlParagraphs(message.content)));
        dateLabel.setText(tibbrUtils.formatRelativeDateTime(message.createdAt));

        // Button state follows the server's action list: if "unlike" is present, the reply is
        // already liked and the unlike image shows.
        if (message.actions.contains(unlikeKey)) {
            unlikeButton.setVisibility(View.VISIBLE);
            likeButton.setVisibility(View.GONE);
        } else {
            unlikeButton.setVisibility(View.GONE);
            likeButton.setVisibility(View.VISIBLE);
        }
        // The whole like area toggles. toggleLike reads replyModel at tap time to choose between
        // like and unlike; false is the normal first attempt, and the certificate dialog retries
        // with true.
        likeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLike(false);
            }
        });
        if (osVersionFloat >= Float.valueOf("4.1")) {
            updateLikeSummaryNew();
        } else {
            updateLikeSummary();
        }

        // Hidden first so a recycled row never keeps an earlier reply's place; only the first geo
        // location is shown.
        locationText.setVisibility(View.GONE);
        if (!message.geoLocations.isEmpty()) {
            GeoLocation place = message.geoLocations.get(0);
            latitude = place.latitude;
            longitude = place.longitude;
            locationText.setText(" " + place.place);
            locationText.setVisibility(View.VISIBLE);
            locationText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap starts a new lookup with this holder as delegate. Its completion
                    // reaches onRequestFinished, falls through to the pendingWhat branch and opens
                    // the map.
                    locationModel = new ReverseGeocodeTask(context, null);
                    locationModel.delegate = self;
                    locationModel.execute(Double.valueOf(latitude), Double.valueOf(longitude));
                }
            });
        }

        // Rows are reused, so old attachment views are cleared, and the section stays hidden
        // unless addAttachmentView adds a row. Images are left out here. Entries with a null
        // content type are skipped, which also keeps addAttachmentView's content-type checks from
        // meeting null.
        attachmentLayout.removeAllViews();
        attachmentLayout.setVisibility(View.GONE);
        if (osVersionFloat >= Float.valueOf("4.1")) {
            for (FileResource resource : message.fileResources) {
                if (resource.fileContentType != null && !resource.fileContentType.contains("image")) {
                    addAttachmentView(context, resource);
                }
            }
        } else {
            for (Attachment asset : message.assets) {
                if (asset.contentType != null && !asset.contentType.contains("image")) {
                    addAttachmentView(context, asset);
                }
            }
        }

        // INVISIBLE keeps the delete slot's space, unlike GONE, so the row layout is the same
        // whether or not the user may delete. The delete itself runs only after OK in the
        // confirmation dialog.
        deleteContainer.setVisibility(message.actions.contains("delete") ? View.VISIBLE : View.INVISIBLE);
        deleteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.are_you_sure_to_delete_reply_message))
                        .setNeutralButton(context.getResources().getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteMessage(false);
                                    }
                                })
                        .setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), null)
                        .show();
            }
        });
    }

    /**
     * Picks an icon by the first matching substring of the lower-cased file name, in the order
     * written. Because contains is used, "notes.docx" matches ".doc" and "data.xlsx" matches
     * ".xls". The video content-type test comes after the image extensions, so "clip.png" typed
     * video/mp4 still gets the PNG icon. A null name or no match gives the unknown-file icon, and
     * the content type may be null.
     */
    public static void setFileTypeIcon(ImageView fileIconView, String fileName, String fileContentType) {
        if (fileName != null) {
            if (fileName.toLowerCase().contains(".pptx") || fileName.toLowerCase().contains(".ppt"))
                fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);
            else if (fileName.toLowerCase().contains(".doc"))
                fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
            else if (fileName.toLowerCase().contains(".txt"))
                fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
            else if (fileName.toLowerCase().contains(".pdf"))
                fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
            else if (fileName.toLowerCase().contains(".xls") || fileName.toLowerCase().contains(".xlsx"))
                fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
            else if (fileName.toLowerCase().contains(".mp3"))
                fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
            else if (fileName.toLowerCase().contains(".bmp"))
                fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
            else if (fileName.toLowerCase().contains(".dtb"))
                fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
            else if (fileName.toLowerCase().contains(".dxp"))
                fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
            else if (fileName.toLowerCase().contains(".gif"))
                fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
            else if (fileName.toLowerCase().contains(".ics"))
                fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
            else if (fileName.toLowerCase().contains(".jpg"))
                fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
            else if (fileName.toLowerCase().contains(".mpp"))
                fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
            else if (fileName.toLowerCase().contains(".msg"))
                fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
            else if (fileName.toLowerCase().contains(".png"))
                fileIconView.setImageResource(R.drawable.ic_plain_png_file);
            else if (fileContentType != null && fileContentType.toLowerCase().contains("video"))
                fileIconView.setImageResource(R.drawable.ic_vid_file_2x);
            else if (fileName.toLowerCase().contains(".vsd"))
                fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
            else if (fileName.toLowerCase().contains(".zip"))
                fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
            else
                fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
        } else {
            fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
        }
    }

    /**
     * Shows the deleting overlay, then sends a PUT to the delete URL of the bound reply. The tag
     * string is what onRequestFinished and onRequestFailed compare to route the result to
     * deleteWhat or deleteErrorWhat. isUseCache is passed straight to the request; the certificate
     * dialog's retry passes true.
     */
    private void deleteMessage(boolean isUseCache) {
        if (loadingOverlay != null) {
            loadingLabel.setText(context.getResources().getString(R.string.deleting_message));
            loadingOverlay.bringToFront();
            loadingOverlay.setVisibility(View.VISIBLE);
        }
        requestSender = new RequestTask3(context);
        requestSender.useCache = isUseCache;
        requestSender.delegate = this;
        String url = TibbrUtils.buildFullUrl(ApiUrls.buildDeleteMessageUrl(replyModel.id));
        requestSender.execute(url, "PUT", context.getResources().getString(R.string.delete_message_button));
    }

    /**
     * Needs write permission to external storage, because the preview is first copied into a temp
     * folder there. The SSL setting maps inversely onto the task argument: validating certificates
     * passes false, which selects the library socket factory, and not validating passes true,
     * which selects TlsSocketFactory. Without the permission it requests it with code 133 and
     * starts nothing.
     */
    private void openAttachment() {
        if (PermissionHelper.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (AppSettings.isValidateSslCert()) {
                new FileOpenTask().execute(false);
            } else {
                new FileOpenTask().execute(true);
            }
        } else {
            PermissionHelper.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 133,
                    R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Saves to the same folder and file name that downloadToStorage writes to, and asks before
     * overwriting a file that already exists; Cancel starts nothing. The permission request here
     * uses code 134, distinct from the preview's 133.
     */
    private void downloadAttachment() {
        if (PermissionHelper.isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String path = Environment.getExternalStorageDirectory().getPath();
            try {
                storageFile = new File(path + "/tibbr/", fileName);
            } catch (Exception e) {
            }
            if (storageFile != null && storageFile.exists()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setMessage(context.getResources().getString(R.string.file_exists_download_text));
                alertDialog.setPositiveButton(context.getResources().getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (AppSettings.isValidateSslCert()) {
                                    new FileDownloadTask().execute(false);
                                } else {
                                    new FileDownloadTask().execute(true);
                                }
                            }
                        });
                alertDialog.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            } else if (AppSettings.isValidateSslCert()) {
                new FileDownloadTask().execute(false);
            } else {
                new FileDownloadTask().execute(true);
            }
        } else {
            PermissionHelper.requestPermission((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE, 134,
                    R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Downloads a URL into a new temporary file under a temp folder in external storage and
     * returns its absolute path. It returns null on a non-200 status, a missing body or any
     * exception. toggle picks the HTTPS socket factory. On a non-200 reply, the JSON "error"
     * field, if present, goes to errorMessage for FileOpenTask to toast. Runs on FileOpenTask's
     * background thread and shares the httpGet, responseEntity and responseStream fields with
     * downloadToStorage.
     */
    final String downloadToTempFile(boolean toggle, String fileUrlPath) {
        String mFilePath = null;
        certificateError = false;
        FileOutputStream fos2 = null;
        ThreadSafeClientConnManager ccm = null;
        try {
            // mkdir creates one folder level only; if it fails, createTempFile below throws and
            // the method returns null.
            File dir = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
            if (!dir.exists()) {
                dir.mkdir();
            }
            DefaultHttpClient dhc = new DefaultHttpClient();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // Plain HTTP on port 80 is always registered. HTTPS on 443 uses TlsSocketFactory when
            // toggle is true, and otherwise the library's default SSL factory with
            // browser-compatible hostname checking.
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            if (toggle == true) {
                Scheme sch = new Scheme("https", new TlsSocketFactory(), 443);
                schemeRegistry.register(sch);
            } else {
                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                socketFactory.setHostnameVerifier(hostnameVerifier);
                Scheme sch = new Scheme("https", socketFactory, 443);
                schemeRegistry.register(sch);
            }

            // One connection in total and per route is enough for a single GET. expect-continue is
            // off, so the request is sent in one step, using HTTP/1.1 and a UTF-8 content charset.
            BasicHttpParams params = new BasicHttpParams();
            params.setParameter("http.conn-manager.max-total", 1);
            params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf8");

            // the credentials provider is only attached to a context that the client never uses
            CredentialsProvider cp = new BasicCredentialsProvider();
            cp.setCredentials(new AuthScope("yourServerHere.com", -1),
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            // The client is rebuilt over this connection manager so that the scheme registry and
            // limits apply; the manager is shut down in finally, which closes its connection.
            ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            BasicHttpContext localcontext = new BasicHttpContext();
            localcontext.setAttribute("http.auth.credentials-provider", cp);
            dhc = new DefaultHttpClient(ccm, params);

            httpGet = new HttpGet(fileUrlPath);

            // Auth headers come from TibbrUtils; if getting them throws, the request still goes
            // out without them and the server's reply decides the outcome.
            try {
                Header[] headers = TibbrUtils.getAuthHeaders();
                httpGet.setHeaders(headers);
            } catch (Exception e) {
            }

            HttpResponse response = dhc.execute(httpGet);

            int response_code = response.getStatusLine().getStatusCode();
            responseEntity = response.getEntity();
            if (responseEntity != null) {
                responseStream = null;
                responseStream = responseEntity.getContent();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // The suffix keeps the extension so that viewers can match the type.
                    // "report.pdf" gives lastIndexOf 6 and suffix ".pdf", producing a name such as
                    // TempFile1234.pdf. A name without a dot passes null, and createTempFile then
                    // uses ".tmp".
                    File nf = File.createTempFile("TempFile", fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."), fileName.length()) : null, dir);

                    mFilePath = nf.getAbsolutePath();
                    fos2 = new FileOutputStream(nf);

                    // Copies the body in 1 KB chunks until read returns -1 at the end of the
                    // stream.
                    byte[] buffer = new byte[1024];
                    int size = 0;
                    while ((size = responseStream.read(buffer)) != -1) {
                        fos2.write(buffer, 0, size);
                    }
                    fos2.close();
                } else {
                    // An error reply is read whole and parsed as JSON. A body that is not JSON
                    // throws into the catch below, so the method returns null without setting
                    // errorMessage.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    JSONObject content = new JSONObject(sb.toString());
                    if (!content.isNull("error")) {
                        errorMessage = content.getString("error");
                    } else {
                        Log.w("ImageDownloader", "Error " + response_code + " while retriving bitmap from " + fileUrlPath);
                    }
                }
            } else {
                mFilePath = null;
            }
        } catch (Exception e) {
            // Any failure aborts the GET to release the connection. Only a message containing "No
            // peer certificate" sets certificateError and posts likeWhat, whose dialog retry runs
            // the preview again.
            mFilePath = null;
            if (httpGet != null) {
                httpGet.abort();
            }
            e.printStackTrace();
            if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
                certificateError = true;
                handler.sendEmptyMessage(likeWhat);
            }
        } finally {
            // Each cleanup step has its own try, so one failing close does not skip the rest; the
            // connection manager shuts down last.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                responseEntity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos2 != null) {
                    fos2.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (ccm != null) {
                ccm.shutdown();
            }
        }
        return mFilePath;
    }

    /**
     * Saves a URL as fileName inside a subfolder of filePath, opens it in a viewer, asks the media
     * scanner to index it and returns its path. The outcome text goes to downloadStatusText for
     * FileDownloadTask to toast. Returns null on a non-200 status, a missing body or an exception.
     * showError controls whether an exception replaces the status text with the generic failure
     * message. The viewer is launched here on the background thread, before the method returns.
     */
    final String downloadToStorage(boolean toggle, String fileUrlPath, String filePath,
            boolean showError) {
        String mFilePath = null;
        certificateError = false;
        FileOutputStream fos2 = null;
        ThreadSafeClientConnManager ccm = null;
        try {
            File dir = new File(filePath, "tibbr");
            if (!dir.exists()) {
                dir.mkdir();
            }
            DefaultHttpClient dhc = new DefaultHttpClient();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            if (toggle == true) {
                Scheme sch = new Scheme("https", new TlsSocketFactory(), 443);
                schemeRegistry.register(sch);
            } else {
                X509HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
                SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
                socketFactory.setHostnameVerifier(hostnameVerifier);
                Scheme sch = new Scheme("https", socketFactory, 443);
                schemeRegistry.register(sch);
            }

            BasicHttpParams params = new BasicHttpParams();
            params.setParameter("http.conn-manager.max-total", 1);
            params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "utf8");

            // the credentials provider is only attached to a context that the client never uses
            CredentialsProvider cp = new BasicCredentialsProvider();
            cp.setCredentials(new AuthScope("yourServerHere.com", -1),
                    new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

            BasicHttpContext localcontext = new BasicHttpContext();
            localcontext.setAttribute("http.auth.credentials-provider", cp);
            dhc = new DefaultHttpClient(ccm, params);

            httpGet = new HttpGet(fileUrlPath);

            try {
                Header[] headers = TibbrUtils.getAuthHeaders();
                httpGet.setHeaders(headers);
            } catch (Exception e) {
            }

            HttpResponse response = dhc.execute(httpGet);

            int response_code = response.getStatusLine().getStatusCode();
            responseEntity = response.getEntity();
            if (responseEntity != null) {
                responseStream = null;
                try {
                    responseStream = responseEntity.getContent();
                    if (response_code == HttpURLConnection.HTTP_OK) {

                        // resolveInDirectory throws IOException for a name that resolves outside
                        // the folder, which ends in the catch below with the generic failure text.
                        // createNewFile leaves an existing file in place, and the FileOutputStream
                        // then truncates it, so a confirmed overwrite replaces the old content.
                        downloadedFile = resolveInDirectory(dir, fileName);
                        downloadedFile.createNewFile();
                        mFilePath = downloadedFile.getAbsolutePath();
                        fos2 = new FileOutputStream(downloadedFile);

                        byte[] buffer = new byte[1024];
                        int size = 0;
                        while ((size = responseStream.read(buffer)) != -1) {
                            fos2.write(buffer, 0, size);
                        }
                        fos2.close();
                        downloadStatusText = context.getResources().getString(
                                R.string.file_has_been_downloaded_sucessfully_text);
                        // Media is recognised by a substring of the content type, such as
                        // "video/mp4" or "audio/mp3", and goes to the in-app player. Any other
                        // type gets a generic view intent with no MIME type.
                        if (self.fileType.contains("video") || self.fileType.contains("mp4")
                                || self.fileType.contains("avi") || self.fileType.contains("mpg")
                                || self.fileType.contains("mov") || self.fileType.contains("mp3")
                                || self.fileType.contains("wav") || self.fileType.contains("3gp")) {
                            Intent intent = new Intent(context, VideoPlayerInlineActivity.class);
                            intent.putExtra("fileName", "file://" + downloadedFile);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            self.context.startActivity(intent);
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse("file://" + downloadedFile));
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                self.context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // The notice names the extension. In "plan.pdf" the last dot is at
                                // index 4, giving ".pdf". A name with no dot gives lastIndexOf -1,
                                // Math.max turns that into 0, and the whole name is used.
                                downloadStatusText = context.getResources().getString(
                                        R.string.no_application_available_to_view_text)
                                        + " "
                                        + self.fileName.substring(Math.max(self.fileName.lastIndexOf("."), 0),
                                                self.fileName.length())
                                        + " " + context.getResources().getString(R.string.file_text);
                            }
                        }

                    } else {
                        // A JSON "error" field from the server becomes the status text. An
                        // unreadable or non-JSON body is ignored, and the generic failure text is
                        // used instead.
                        String serverError = null;
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                            JSONObject content = new JSONObject(sb.toString());
                            if (!content.isNull("error")) {
                                serverError = content.getString("error");
                            }
                        } catch (Exception e) {
                        }

                        if (serverError != null) {
                            downloadStatusText = serverError;
                        } else {
                            downloadStatusText = context.getResources().getString(
                                    R.string.file_has_not_been_downloaded_error_text);
                            Log.w("ImageDownloader", "Error " + response_code + " while retriving bitmap from " + fileUrlPath);
                        }
                    }
                } finally {
                    // The stream is closed and the entity consumed here, before the media scan;
                    // the outer finally repeats both steps and catches their exceptions.
                    if (responseStream != null) {
                        responseStream.close();
                    }
                    responseEntity.consumeContent();
                }
                // The media scanner is asked to index the new file only after a 200 reply.
                if (response_code == HttpURLConnection.HTTP_OK) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(Uri.fromFile(downloadedFile));
                    context.sendBroadcast(mediaScanIntent);
                }
            } else {
                mFilePath = null;
            }
        } catch (Exception e) {
            // With showError set, any exception replaces the status with the generic failure text.
            // A "No peer certificate" message also sets certificateError and posts
            // certificateWhat, whose dialog retries the download.
            if (httpGet != null) {
                httpGet.abort();
            }
            if (showError)
                downloadStatusText = context.getResources().getString(
                        R.string.file_has_not_been_downloaded_error_text);
            e.printStackTrace();

            if (e.getMessage() != null && e.getMessage().contains("No peer certificate")) {
                certificateError = true;
                handler.sendEmptyMessage(certificateWhat);
            }

        } finally {
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                responseEntity.consumeContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos2 != null) {
                    fos2.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (ccm != null) {
                ccm.shutdown();
            }
        }
        return mFilePath;
    }

    /**
     * Rejects a name whose canonical path falls outside dir. The base gets a trailing separator so
     * that a sibling folder sharing the prefix also fails: with dir /s/data, "../dataX/a" resolves
     * to /s/dataX/a, which does not start with "/s/data/". "../a.txt" is rejected the same way.
     * getCanonicalPath can also throw IOException.
     */
    private static File resolveInDirectory(File dir, String name) throws IOException {
        File file = new File(dir, name);
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Like summary for API versions below 4.1, counted from the size of the likers list. When the
     * user has liked the reply, the first link shows the you text. The more link then shows the
     * other liker's name for two likers, or size-1 plus the more text for three or more; with one
     * liker it is hidden. When the user has not liked it, the two links show the first two names,
     * or the first name and size-1 more. Exceptions are printed, leaving the views as far as they
     * were set.
     */
    final void updateLikeSummary() {
        try {
            // All parts start hidden so a recycled row drops the previous reply's summary; the
            // branches below show again only what applies.
            firstLikerLink.setVisibility(View.GONE);
            andLabel.setVisibility(View.GONE);
            moreLikersLink.setVisibility(View.GONE);
            secondLikerLink.setVisibility(View.GONE);
            likesThisLabel.setVisibility(View.GONE);
            if (likeUsers.size() > 0) {

                int likes = likeUsers.size();
                likeCountLabel.setVisibility(View.VISIBLE);
                likeLabel.setVisibility(View.VISIBLE);
                if (likeUsers.size() > 0) {
                    likeCountLabel.setText(String.valueOf(likes));
                } else {
                    likeCountLabel.setText("");
                }
                firstLikerLink.setVisibility(View.VISIBLE);
                andLabel.setVisibility(View.VISIBLE);
                moreLikersLink.setVisibility(View.VISIBLE);
                likesThisLabel.setVisibility(View.VISIBLE);

                if (replyModel.actions.contains(unlikeKey)) {
                    likeCountLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    likeLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    firstLikerLink.setText(context.getResources().getString(R.string.you_text));
                    firstLikerLink.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andLabel.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likesThisLabel.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    moreLikersLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likesThisLabel.setVisibility(View.VISIBLE);

                    if (likeUsers.size() >= 3) {
                        andLabel.setVisibility(View.VISIBLE);
                        // Everyone except the user is counted, so 4 likers give "3 more".
                        moreLikersLink.setText(((likeUsers.size() - 1) + " " + context.getResources().getString(
                                R.string.more_small_text)));
                    } else if (likeUsers.size() >= 2) {
                        andLabel.setVisibility(View.VISIBLE);

                        // With two likers, the other person is found by comparing full names with
                        // the logged-in user's, ignoring case; if likers[0] is the user, likers[1]
                        // is shown.
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            moreLikersLink.setText(likeUsers.get(0).fullName);
                        } else {
                            moreLikersLink.setText(likeUsers.get(1).fullName);
                        }

                    } else if (likeUsers.size() > 0) {
                        andLabel.setVisibility(View.GONE);
                        moreLikersLink.setVisibility(View.GONE);
                    }
                } else {
                    likeCountLabel.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    likeLabel.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    firstLikerLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    moreLikersLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));

                    // Not liked with 3 likers shows the first name and "2 more" (size-1).
                    if (likeUsers.size() >= 3) {
                        firstLikerLink.setText(likeUsers.get(0).fullName);
                        andLabel.setVisibility(View.VISIBLE);
                        moreLikersLink.setText(((likeUsers.size() - 1) + " " + context.getResources().getString(
                                R.string.more_small_text)));
                        likesThisLabel.setVisibility(View.VISIBLE);
                    } else if (likeUsers.size() >= 2) {
                        firstLikerLink.setText(likeUsers.get(0).fullName);
                        andLabel.setVisibility(View.VISIBLE);
                        moreLikersLink.setText(likeUsers.get(1).fullName);
                        likesThisLabel.setVisibility(View.VISIBLE);
                    } else if (likeUsers.size() > 0) {
                        firstLikerLink.setText(likeUsers.get(0).fullName);
                        andLabel.setVisibility(View.GONE);
                        moreLikersLink.setVisibility(View.GONE);
                        likesThisLabel.setVisibility(View.VISIBLE);
                    }
                }
                // Opens the first liker's profile unless the link's text equals "you", ignoring
                // case.
                firstLikerLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (firstLikerLink.getVisibility() == View.VISIBLE
                                && !firstLikerLink.getText().toString().equalsIgnoreCase("you")) {
                            int id = likeUsers.get(0).id;
                            String loginName = likeUsers.get(0).login;
                            String firstName = likeUsers.get(0).firstName;
                            String lastName = likeUsers.get(0).lastName;
                            User userModel = new User();
                            userModel.id = id;
                            userModel.login = loginName;
                            userModel.firstName = firstName;
                            userModel.lastName = lastName;
                            Intent profileIntent = new Intent(context, UIUserWallScreenPager.class);
                            profileIntent.putExtra("userModel", userModel);

                            context.startActivity(profileIntent);
                        }
                    }
                });

                // For three or more likers, a copy of the list goes to the custom list screen. For
                // two, it opens the profile of whichever liker's full name differs from the
                // current user's.
                moreLikersLink.setOnClickListener(new View.OnClickListener() {
                    private ArrayList<User> likerSnapshot;

                    @Override
                    public void onClick(View v) {
                        if (moreLikersLink.getVisibility() == View.VISIBLE && likeUsers.size() >= 3) {
                            likerSnapshot = new ArrayList<User>();
                            for (int i = 0; likeUsers.size() > i; i++) {
                                likerSnapshot.add(likeUsers.get(i));
                            }
                            Intent likerListIntent = new Intent(context, UIShowCustomList.class);
                            likerListIntent.putExtra("likelist", likerSnapshot);
                            context.startActivity(likerListIntent);
                        } else if (moreLikersLink.getVisibility() == View.VISIBLE && likeUsers.size() == 2) {
                            int pos;
                            if (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                                pos = 1;
                            } else {
                                pos = 0;
                            }
                            int id = likeUsers.get(pos).id;
                            String loginName = likeUsers.get(pos).login;
                            String firstName = likeUsers.get(pos).firstName;
                            String lastName = likeUsers.get(pos).lastName;
                            User userModel = new User();
                            userModel.id = id;
                            userModel.login = loginName;
                            userModel.firstName = firstName;
                            userModel.lastName = lastName;
                            Intent profileIntent = new Intent(context, UIUserWallScreenPager.class);
                            profileIntent.putExtra("userModel", userModel);
                            context.startActivity(profileIntent);
                        }
                    }
                });

            } else {

                // With no likers, the count and its label are hidden.
                likeCountLabel.setVisibility(View.GONE);
                likeLabel.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks whether to continue after a server-certificate error; back presses and outside taps
     * cannot dismiss it. Yes runs the failed action again in its second mode: like and unlike
     * through toggleLike(true), delete through deleteMessage(true), and the saved-file download
     * and the preview with true, which registers TlsSocketFactory. No logs the user out.
     */
    public void showCertificateErrorDialog(final int resourceId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        dialog.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        dialog.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                // toggleLike reads the reply's actions again, so the same retry call serves both
                // like and unlike failures.
                if (resourceId == likeErrorWhat) {
                    toggleLike(true);
                } else if (resourceId == unlikeErrorWhat) {
                    toggleLike(true);
                } else if (resourceId == deleteErrorWhat) {
                    deleteMessage(true);
                } else if (resourceId == certificateWhat) {
                    new FileDownloadTask().execute(true);
                } else if (resourceId == likeWhat) {
                    new FileOpenTask().execute(true);
                }
                dialog.dismiss();
            }
        });

        dialog.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                TibbrUtils.logout(context);
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Inflates one attachment row with an icon, the name and a size such as "( 2048 <bytes text>
     * )", appends it to attachmentLayout and makes the section visible. model must be a
     * FileResource on API version 4.1 or later and an Attachment below it, matching the list that
     * bindMessage iterates; any other type fails the cast. The icon, name and size fields end up
     * pointing at the last row added.
     */
    final void addAttachmentView(final Context context, Object model) {

        attachmentLayout.setVisibility(View.VISIBLE);
        LayoutInflater inflator = LayoutInflater.from(context);
        View attachmentView = inflator.inflate(R.layout.view_asset_file_attachment_container, null);
        RelativeLayout eventContainer = (RelativeLayout) attachmentView.findViewById(R.id.attachmentContainer);

        fileIconView = new ImageView(context);
        fileIconView = (ImageView) attachmentView.findViewById(R.id.tv_file_icon);

        fileNameLabel = new TextView(context);
        fileNameLabel = (TextView) attachmentView.findViewById(R.id.tv_aFile);
        fileNameLabel.setTextColor(context.getResources().getColor(R.color.link_blue_color));
        fileNameLabel.setTextSize(10);

        fileSizeView = new TextView(context);
        fileSizeView = (TextView) attachmentView.findViewById(R.id.fileSize);
        fileSizeView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        fileSizeView.setTextSize(8);

        fileIconView.setVisibility(View.VISIBLE);
        if (osVersionFloat >= Float.valueOf("4.1")) {
            final FileResource fileResources = (FileResource) model;
            fileNameLabel.setText(fileResources.fileName);
            fileSizeView.setText("( " + fileResources.fileSize + " " + context.getResources().getString(R.string.bytes_text)
                    + " )");
            // The first match wins, and the content type is tested for ".ppt" and ".docx" as well
            // as the name. Unlike setFileTypeIcon, these checks are case-sensitive, so
            // "SLIDES.PPT" falls through to the unknown icon unless its type contains video text.
            // Video is recognised by content type or by .m4a, .mp4 or .3gp in the name.
            if (fileResources.fileName.contains(".pptx") || fileResources.fileContentType.contains(".ppt")
                    || fileResources.fileName.contains(".ppt")) {
                fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);

            } else if (fileResources.fileName.contains(".doc") || fileResources.fileContentType.contains(".docx")) {
                fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
            } else if (fileResources.fileName.contains(".txt")) {
                fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
            } else if (fileResources.fileName.contains(".pdf")) {
                fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
            } else if (fileResources.fileName.contains(".xls") || fileResources.fileName.contains(".xlsx")) {
                fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
            } else if (fileResources.fileName.contains(".mp3") || fileResources.fileName.contains(".mp3")) {
                fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
            } else if (fileResources.fileName.contains(".bmp") || fileResources.fileName.contains(".bmp")) {
                fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
            } else if (fileResources.fileName.contains(".dtb") || fileResources.fileName.contains(".dtb")) {
                fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
            } else if (fileResources.fileName.contains(".dxp") || fileResources.fileName.contains(".dxp")) {
                fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
            } else if (fileResources.fileName.contains(".gif") || fileResources.fileName.contains(".gif")) {
                fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
            } else if (fileResources.fileName.contains(".ics") || fileResources.fileName.contains(".ics")) {
                fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
            } else if (fileResources.fileName.contains(".jpg") || fileResources.fileName.contains(".jpg")) {
                fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
            } else if (fileResources.fileName.contains(".mpp") || fileResources.fileName.contains(".mpp")) {
                fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
            } else if (fileResources.fileName.contains(".msg") || fileResources.fileName.contains(".msg")) {
                fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
            } else if (fileResources.fileName.contains(".png") || fileResources.fileName.contains(".png")) {
                fileIconView.setImageResource(R.drawable.ic_plain_png_file);
            }

            else if ((fileResources.fileContentType.contains("video") || fileResources.fileName.contains(".m4a")
                    || fileResources.fileName.contains(".mp4") || fileResources.fileName.contains(".3gp") || fileResources.fileContentType
                        .contains("vid"))) {
                fileIconView.setImageResource(R.drawable.ic_plain_video_file);
            } else if (fileResources.fileName.contains(".vsd") || fileResources.fileName.contains(".vsd")) {
                fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
            } else if (fileResources.fileName.contains(".zip") || fileResources.fileName.contains(".zip")) {
                fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
            } else {
                fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
            }
            // The listener captures this id and the model is stored under it, so each row opens
            // its own attachment even though the file fields are shared. attachmentLayout's tag
            // ends up holding the last id.
            final int id = nextId.incrementAndGet();
            attachmentLayout.setTag(id);
            attachmentMap.put(id, fileResources);

            eventContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Copies the tapped attachment's URL, type and name into the holder fields
                    // before any task starts; openAttachment and downloadAttachment read only
                    // those fields.
                    FileResource obj = (FileResource) attachmentMap.get(id);
                    fileUrlPath = obj.url;
                    fileType = obj.fileContentType;
                    fileName = obj.fileName;
                    // MP3 files, matched by name or type, go straight to the audio player with the
                    // model as an extra. Every other file offers a choice between preview and
                    // download.
                    if (fileName.contains(".mp3") || fileType.contains(".mp3")) {
                        Intent i = new Intent(context, AudioPlayerActivity.class);
                        i.putExtra("resourcesModel", obj);
                        context.startActivity(i);
                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle("Select a action");
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);
                        Button previewBtn = (Button) dialog.findViewById(R.id.preview);
                        Button downloadBtn = (Button) dialog.findViewById(R.id.download);
                        dialog.show();
                        // Open
                        previewBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                openAttachment();
                            }
                        });

                        // Download
                        downloadBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadAttachment();
                            }
                        });
                    }
                }

            });
        } else {
            // Mirrors the branch above for the older Attachment model: the URL comes from
            // originalLocation, the type from contentType, and the audio player receives the model
            // under "assetModel" instead of "resourcesModel".
            final Attachment attachedFiles = (Attachment) model;
            fileNameLabel.setText(attachedFiles.fileName);
            fileSizeView.setText("( " + attachedFiles.fileSize + " "
                    + context.getResources().getString(R.string.bytes_text) + " )");
            if (attachedFiles.fileName.contains(".pptx") || attachedFiles.contentType.contains(".ppt")
                    || attachedFiles.fileName.contains(".ppt")) {
                fileIconView.setImageResource(R.drawable.ic_plain_ppt_file);

            } else if (attachedFiles.fileName.contains(".doc") || attachedFiles.contentType.contains(".docx")) {
                fileIconView.setImageResource(R.drawable.ic_plain_doc_file);
            } else if (attachedFiles.fileName.contains(".txt")) {
                fileIconView.setImageResource(R.drawable.ic_plain_txt_file);
            } else if (attachedFiles.fileName.contains(".pdf")) {
                fileIconView.setImageResource(R.drawable.ic_plain_pdf_file);
            } else if (attachedFiles.fileName.contains(".xls") || attachedFiles.fileName.contains(".xlsx")) {
                fileIconView.setImageResource(R.drawable.ic_plain_xls_file);
            } else if (attachedFiles.fileName.contains(".mp3") || attachedFiles.fileName.contains(".mp3")) {
                fileIconView.setImageResource(R.drawable.ic_plain_audio_file);
            } else if (attachedFiles.fileName.contains(".bmp") || attachedFiles.fileName.contains(".bmp")) {
                fileIconView.setImageResource(R.drawable.ic_plain_bmp_file);
            } else if (attachedFiles.fileName.contains(".dtb") || attachedFiles.fileName.contains(".dtb")) {
                fileIconView.setImageResource(R.drawable.ic_plain_dtb_file);
            } else if (attachedFiles.fileName.contains(".dxp") || attachedFiles.fileName.contains(".dxp")) {
                fileIconView.setImageResource(R.drawable.ic_plain_dxp_file);
            } else if (attachedFiles.fileName.contains(".gif") || attachedFiles.fileName.contains(".gif")) {
                fileIconView.setImageResource(R.drawable.ic_plain_gif_file);
            } else if (attachedFiles.fileName.contains(".ics") || attachedFiles.fileName.contains(".ics")) {
                fileIconView.setImageResource(R.drawable.ic_plain_ics_file);
            } else if (attachedFiles.fileName.contains(".jpg") || attachedFiles.fileName.contains(".jpg")) {
                fileIconView.setImageResource(R.drawable.ic_plain_jpg_file);
            } else if (attachedFiles.fileName.contains(".mpp") || attachedFiles.fileName.contains(".mpp")) {
                fileIconView.setImageResource(R.drawable.ic_plain_mpp_file);
            } else if (attachedFiles.fileName.contains(".msg") || attachedFiles.fileName.contains(".msg")) {
                fileIconView.setImageResource(R.drawable.ic_plain_msg_file);
            } else if (attachedFiles.fileName.contains(".png") || attachedFiles.fileName.contains(".png")) {
                fileIconView.setImageResource(R.drawable.ic_plain_png_file);
            } else if (attachedFiles.contentType.contains("video")) {
                fileIconView.setImageResource(R.drawable.ic_plain_video_file);
            } else if (attachedFiles.fileName.contains(".vsd") || attachedFiles.fileName.contains(".vsd")) {
                fileIconView.setImageResource(R.drawable.ic_plain_vsd_file);
            } else if (attachedFiles.fileName.contains(".zip") || attachedFiles.fileName.contains(".zip")) {
                fileIconView.setImageResource(R.drawable.ic_plain_zip_file);
            } else {
                fileIconView.setImageResource(R.drawable.ic_plain_unknown_file);
            }
            final int id = nextId.incrementAndGet();
            attachmentLayout.setTag(id);
            attachmentMap.put(id, attachedFiles);

            eventContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Attachment obj = (Attachment) attachmentMap.get(id);
                    fileUrlPath = obj.originalLocation;
                    fileType = obj.contentType;
                    fileName = obj.fileName;
                    if (fileName.contains(".mp3") || fileType.contains(".mp3")) {
                        Intent i = new Intent(context, AudioPlayerActivity.class);
                        i.putExtra("assetModel", obj);
                        context.startActivity(i);
                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle("Select a action");
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);
                        Button previewBtn = (Button) dialog.findViewById(R.id.preview);
                        Button downloadBtn = (Button) dialog.findViewById(R.id.download);
                        dialog.show();
                        // Open
                        previewBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                openAttachment();
                            }
                        });

                        // Download
                        downloadBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadAttachment();
                            }
                        });
                    }
                }

            });
        }
        // The row is appended after its listener is set; bindMessage clears the container on each
        // bind before rows are added.
        attachmentLayout.addView(attachmentView);
    }

    /**
     * Replaces each URLSpan in the text with a URLSpanNoUnderline over the same range and URL. The
     * text must already be Spannable for the cast; bindMessage sets a movement method first, which
     * makes the TextView keep its text as a Spannable. Start and end are read before removeSpan,
     * because a removed span no longer has a range. mentionFlag chooses the mention colour over
     * black.
     */
    final void setLinkUnderline(TextView tv, boolean mentionFlag) {
        Spannable spannable = (Spannable) tv.getText();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL(), mentionFlag);
            spannable.setSpan(span, start, end, 0);
        }
        tv.setText(spannable);
    }

    /**
     * Shows the wait overlay and sends either a DELETE to the unlike URL or a PUT to the like URL,
     * depending on whether the actions list holds "unlike". The third argument is the tag that the
     * delegate callbacks match, so it must stay the same string resource used there. The button
     * being toggled is disabled when the request is sent.
     */
    protected final void toggleLike(boolean isUseCache) {

        if (loadingOverlay != null) {
            loadingLabel.setText(context.getResources().getString(R.string.please_wait_text));
            loadingOverlay.bringToFront();
            loadingOverlay.setVisibility(View.VISIBLE);
        }

        if (replyModel.actions.contains(unlikeKey)) {
            requestSender = new RequestTask3(context);
            requestSender.useCache = isUseCache;
            unlikeButton.setEnabled(false);
            requestSender.delegate = this;
            String url = TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(replyModel.id));
            requestSender.execute(url, "DELETE",
                    context.getResources().getString(R.string.unlike_message_text));
        } else {
            requestSender = new RequestTask3(context);
            requestSender.useCache = isUseCache;
            likeButton.setEnabled(false);
            requestSender.delegate = this;
            String url = TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(replyModel.id));
            requestSender.execute(url, "PUT",
                    context.getResources().getString(R.string.like_message_text));
        }

    }

    /**
     * Like summary for API version 4.1 and above. It appears only when the likers list is
     * non-empty, but the count and the branch come from likesCount, and the names from the first
     * two list entries. Liked by the user with likesCount 5, it shows the you text with a comma,
     * the other liker, and "3 more" (5-2). With 2 it shows you and the other name, and with 1 you
     * alone. Not liked with 4, it shows the first two names and "2 more". Exceptions are
     * swallowed.
     */
    final void updateLikeSummaryNew() {
        try {
            // Everything starts hidden so a recycled row does not keep another reply's summary.
            firstLikerLink.setVisibility(View.GONE);
            secondLikerLink.setVisibility(View.GONE);
            andLabel.setVisibility(View.GONE);
            moreLikersLink.setVisibility(View.GONE);
            secondLikerLink.setVisibility(View.GONE);
            likesThisLabel.setVisibility(View.GONE);
            if (likeUsers.size() > 0) {

                // The displayed number comes from likesCount, not from the size of the likers
                // list.
                int likes = replyModel.likesCount;
                likeCountLabel.setVisibility(View.VISIBLE);
                likeLabel.setVisibility(View.VISIBLE);

                if (likeUsers.size() > 0) {
                    likeCountLabel.setText(String.valueOf(likes));
                } else {
                    likeCountLabel.setText("");
                }
                firstLikerLink.setVisibility(View.VISIBLE);
                secondLikerLink.setVisibility(View.VISIBLE);
                andLabel.setVisibility(View.VISIBLE);
                moreLikersLink.setVisibility(View.VISIBLE);
                likesThisLabel.setVisibility(View.VISIBLE);

                if (replyModel.actions.contains(unlikeKey)) {
                    likeCountLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    likeLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    firstLikerLink.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andLabel.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likesThisLabel.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    secondLikerLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    moreLikersLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likesThisLabel.setVisibility(View.VISIBLE);

                    if (replyModel.likesCount >= 3) {
                        secondLikerLink.setVisibility(View.VISIBLE);
                        andLabel.setVisibility(View.VISIBLE);

                        firstLikerLink.setText(context.getResources().getString(R.string.you_text) + ",");
                        // The second name is whichever of the first two likers has a full name
                        // different from the current user's.
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            secondLikerLink.setText(likeUsers.get(0).fullName);
                        } else {
                            secondLikerLink.setText(likeUsers.get(1).fullName);
                        }

                        // Two people are named, so the remainder is likesCount-2; for example, 7
                        // likes give "5 more".
                        moreLikersLink.setText((replyModel.likesCount - 2) + " "
                                + context.getResources().getString(R.string.more_small_text));
                    } else if (replyModel.likesCount == 2) {
                        andLabel.setVisibility(View.VISIBLE);
                        secondLikerLink.setVisibility(View.GONE);
                        firstLikerLink.setText(context.getResources().getString(R.string.you_text));
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            moreLikersLink.setText(likeUsers.get(0).fullName);
                        } else {
                            moreLikersLink.setText(likeUsers.get(1).fullName);
                        }
                    } else if (replyModel.likesCount == 1) {
                        firstLikerLink.setText(context.getResources().getString(R.string.you_text));
                        andLabel.setVisibility(View.GONE);
                        moreLikersLink.setVisibility(View.GONE);
                        secondLikerLink.setVisibility(View.GONE);
                    }

                } else {
                    likeCountLabel.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    likeLabel.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    firstLikerLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    moreLikersLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    secondLikerLink.setTextColor(context.getResources().getColor(R.color.link_blue_color));

                    if (replyModel.likesCount >= 3) {
                        secondLikerLink.setVisibility(View.VISIBLE);
                        firstLikerLink.setText(likeUsers.get(0).fullName + ",");
                        andLabel.setVisibility(View.VISIBLE);
                        secondLikerLink.setText(likeUsers.get(1).fullName);
                        moreLikersLink.setText((replyModel.likesCount - 2) + " "
                                + context.getResources().getString(R.string.more_small_text));
                        likesThisLabel.setVisibility(View.VISIBLE);
                    } else if (replyModel.likesCount == 2) {
                        secondLikerLink.setVisibility(View.GONE);
                        firstLikerLink.setText(likeUsers.get(0).fullName);
                        andLabel.setVisibility(View.VISIBLE);
                        moreLikersLink.setText(likeUsers.get(1).fullName);
                        likesThisLabel.setVisibility(View.VISIBLE);
                    } else if (replyModel.likesCount == 1) {
                        firstLikerLink.setText(likeUsers.get(0).fullName);
                        andLabel.setVisibility(View.GONE);
                        moreLikersLink.setVisibility(View.GONE);
                        secondLikerLink.setVisibility(View.GONE);
                        likesThisLabel.setVisibility(View.VISIBLE);
                    }
                }
                // Opens likers[0]'s profile only when the first link is not the you text, with or
                // without the trailing comma.
                firstLikerLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (firstLikerLink.getVisibility() == View.VISIBLE
                                && !firstLikerLink.getText().toString().equalsIgnoreCase(
                                        context.getResources().getString(R.string.you_text))
                                && !firstLikerLink.getText().toString()
                                        .equalsIgnoreCase(context.getResources().getString(R.string.you_text) + ",")) {

                            int id = likeUsers.get(0).id;
                            String loginName = likeUsers.get(0).login;
                            String firstName = likeUsers.get(0).firstName;
                            String lastName = likeUsers.get(0).lastName;
                            User userModel = new User();
                            userModel.id = id;
                            userModel.login = loginName;
                            userModel.firstName = firstName;
                            userModel.lastName = lastName;
                            Intent profileIntent = new Intent(context, UIUserWallScreenPager.class);
                            profileIntent.putExtra("userModel", userModel);
                            context.startActivity(profileIntent);
                        }

                    }
                });

                // If the first link does not read the literal "you," (ignoring case), the second
                // link opens likers[1]'s profile; otherwise it opens likers[0].
                secondLikerLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (secondLikerLink.getVisibility() == View.VISIBLE
                                && !firstLikerLink.getText().toString().equalsIgnoreCase("you,")) {
                            int id = likeUsers.get(1).id;
                            String loginName = likeUsers.get(1).login;
                            String firstName = likeUsers.get(1).firstName;
                            String lastName = likeUsers.get(1).lastName;
                            User userModel = new User();
                            userModel.id = id;
                            userModel.login = loginName;
                            userModel.firstName = firstName;
                            userModel.lastName = lastName;
                            Intent profileIntent = new Intent(context, UIUserWallScreenPager.class);
                            profileIntent.putExtra("userModel", userModel);
                            context.startActivity(profileIntent);
                        } else {
                            int id = likeUsers.get(0).id;
                            String loginName = likeUsers.get(0).login;
                            String firstName = likeUsers.get(0).firstName;
                            String lastName = likeUsers.get(0).lastName;
                            User userModel = new User();
                            userModel.id = id;
                            userModel.login = loginName;
                            userModel.firstName = firstName;
                            userModel.lastName = lastName;
                            Intent profileIntent = new Intent(context, UIUserWallScreenPager.class);
                            profileIntent.putExtra("userModel", userModel);
                            context.startActivity(profileIntent);
                        }
                    }
                });

                // Three or more likes open the people-list screen for this reply's id under
                // "LIKE_USERS". Exactly two open a profile: when the user has liked the reply, the
                // liker who is not the user; otherwise likers[1], the name shown in the more link.
                moreLikersLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (moreLikersLink.getVisibility() == View.VISIBLE && replyModel.likesCount >= 3) {
                            Intent likerListIntent = new Intent(context, UIShowPeopleList.class);
                            likerListIntent.putExtra("controller", "LIKE_USERS");
                            likerListIntent.putExtra("id", messageId);
                            context.startActivity(likerListIntent);
                        }

                        else if (replyModel.likesCount == 2) {
                            if (replyModel.actions.contains(unlikeKey)) {
                                int pos;
                                if (AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                                    pos = 1;
                                } else {
                                    pos = 0;
                                }
                                int id = likeUsers.get(pos).id;
                                String loginName = likeUsers.get(pos).login;
                                String firstName = likeUsers.get(pos).firstName;
                                String lastName = likeUsers.get(pos).lastName;
                                User userModel = new User();
                                userModel.id = id;
                                userModel.login = loginName;
                                userModel.firstName = firstName;
                                userModel.lastName = lastName;
                                userModel.fullName = likeUsers.get(pos).fullName;
                                Intent profileIntent = new Intent(context, UIUserWallScreenPager.class);
                                profileIntent.putExtra("userModel", userModel);
                                context.startActivity(profileIntent);
                            } else {
                                int id = likeUsers.get(1).id;
                                String loginName = likeUsers.get(1).login;
                                String firstName = likeUsers.get(1).firstName;
                                String lastName = likeUsers.get(1).lastName;
                                User userModel = new User();
                                userModel.id = id;
                                userModel.login = loginName;
                                userModel.firstName = firstName;
                                userModel.lastName = lastName;
                                userModel.fullName = likeUsers.get(1).fullName;
                                Intent profileIntent = new Intent(context, UIUserWallScreenPager.class);
                                profileIntent.putExtra("userModel", userModel);
                                context.startActivity(profileIntent);
                            }
                        }
                    }
                });

            } else {

                likeCountLabel.setVisibility(View.GONE);
                likeLabel.setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Posts failedWhat first, so the overlay is hidden on any failure. When the error message
     * contains "No peer certificate", the request's tag chooses which certificate code to post;
     * any other failure ends once the overlay is hidden.
     */
    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

        Message msg = new Message();
        msg.what = failedWhat;
        handler.sendMessage(msg);

        if (error != null && request != null && request.getRequestTag() != null) {
            Exception e = (Exception) error;
            if (e != null && e.getMessage() != null
                    && e.getMessage().contains("No peer certificate")
                    && request.getRequestTag().equals(
                    context.getResources().getString(R.string.like_message_text))) {
                handler.sendEmptyMessage(likeErrorWhat);
            } else if (e != null && e.getMessage() != null
                    && e.getMessage().contains("No peer certificate")
                    && request.getRequestTag().equals(
                        context.getResources().getString(R.string.unlike_message_text))) {
                handler.sendEmptyMessage(unlikeErrorWhat);
            } else if (e != null && e.getMessage() != null
                    && e.getMessage().contains("No peer certificate")
                    && request.getRequestTag().equals(
                            context.getResources().getString(R.string.delete_message_button))) {
                handler.sendEmptyMessage(deleteErrorWhat);
            }
        }
    }

    /**
     * Routes a finished request by its tag, the localized string passed when it was sent: like
     * goes to cancelWhat, unlike to retryWhat and delete to deleteWhat. Any other tag, such as the
     * place lookup, becomes pendingWhat and opens the map. The handler does the model and view
     * work.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
        Message msg = new Message();
        if (request.getRequestTag().equals(
                context.getResources().getString(R.string.like_message_text))) {
            msg.what = cancelWhat;
            handler.sendMessage(msg);
        } else if (request.getRequestTag().equals(
                context.getResources().getString(R.string.unlike_message_text))) {
            msg.what = retryWhat;
            handler.sendMessage(msg);
        } else if (request.getRequestTag().equals(
                context.getResources().getString(R.string.delete_message_button))) {
            msg.what = deleteWhat;
            handler.sendMessage(msg);
        } else {
            msg.what = pendingWhat;
            handler.sendMessage(msg);
        }

    }

    /**
     * Previews the tapped attachment: it shows the wait overlay, downloads the file to a temp file
     * in the background, opens it, and toasts any viewer or server error. It reads the holder's
     * file fields, so it must start after an attachment click has set them.
     */
    private final class FileOpenTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected void onPreExecute() {
            viewErrorMessage = null;
            errorMessage = null;
            // downloadUrl, the full URL of the tapped file, is what downloadAndOpen fetches; both
            // URLs are cleared in onPostExecute.
            previewUrl = TibbrUtils.buildFullUrl(self.fileUrlPath + "?disposition=inline");
            downloadUrl = TibbrUtils.buildFullUrl(self.fileUrlPath);
            if (loadingOverlay != null) {
                loadingLabel.setText(context.getResources().getString(R.string.please_wait_text));
                loadingOverlay.bringToFront();
                loadingOverlay.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returns null when the file opened, or else the no-viewer message. A null fileType skips
         * everything and returns null, as does a failed download, whose server error is carried in
         * errorMessage instead.
         */
        private String downloadAndOpen(Object... pName) {
            if (self.fileType != null) {
                // pName[0] is the Boolean passed to execute; true selects TlsSocketFactory for
                // HTTPS.
                Boolean toggle = (Boolean) pName[0];
                String tempFile = downloadToTempFile(toggle, downloadUrl);
                if (tempFile != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    if ((self.fileType.contains("video") || self.fileType.contains("mp4")
                            || self.fileType.contains("avi") || self.fileType.contains("mpg")
                            || self.fileType.contains("mov") || self.fileType.contains("mp3")
                            || self.fileType.contains("wav") || self.fileType.contains("3gp"))) {
                        Intent intent = new Intent(context, VideoPlayerInlineActivity.class);
                        intent.putExtra("fileName", "file://" + tempFile);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        self.context.startActivity(intent);
                    } else {
                        // PNG files get an explicit image/png type; other files are sent with only
                        // a file URI, and the system matches a viewer for them.
                        if ((fileType.contains("png")) || (fileType.contains("PNG"))) {
                            i.setDataAndType(Uri.parse("file://" + tempFile), "image/png");
                        } else {
                            i.setData(Uri.parse("file://" + tempFile));
                        }
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        try {
                            self.context.startActivity(i);

                        } catch (ActivityNotFoundException e) {
                            viewErrorMessage = context.getResources().getString(
                                    R.string.no_application_available_to_view_text)
                                    + " "
                                    + self.fileName.substring(Math.max(self.fileName.lastIndexOf("."), 0),
                                            self.fileName.length())
                                    + " " + context.getResources().getString(R.string.file_text);
                        }
                    }
                }
            }

            return viewErrorMessage;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return downloadAndOpen(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Both messages are toasted only when no certificate error occurred, because otherwise
            // the certificate dialog is already on its way through the handler.
            String resultObj = (String) result;
            if (resultObj != null) {
                if (!certificateError) {
                    Toast.makeText(self.context, resultObj, Toast.LENGTH_SHORT).show();
                }
            }
            if (errorMessage != null && errorMessage.toString().trim().length() > 0) {
                if (!certificateError) {
                    Toast.makeText(self.context, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
            if (loadingOverlay != null) {
                loadingOverlay.setVisibility(View.GONE);
            }
            previewUrl = "";
            downloadUrl = "";
        }
    }

    /**
     * Saves the tapped attachment to external storage in the background and toasts
     * downloadStatusText when done. The execute argument is the toggle for downloadToStorage, and
     * showError is always true in this call, so exceptions report the generic failure text.
     */
    final class FileDownloadTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected void onPreExecute() {
            Toast.makeText(context, context.getResources().getString(R.string.downloading_text),
                    Toast.LENGTH_SHORT).show();

        }

        @Override
        protected Object doInBackground(Object... params) {
            Boolean download = (Boolean) (params[0]);

            // Builds the full URL from the tapped file's path and saves under the external storage
            // root.
            downloadToStorage(download, TibbrUtils.buildFullUrl(self.fileUrlPath), Environment
                    .getExternalStorageDirectory().getPath(), true);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skipped on certificate errors, because the dialog opened through certificateWhat
            // takes over.
            if (!certificateError) {
                Toast.makeText(context, downloadStatusText, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
