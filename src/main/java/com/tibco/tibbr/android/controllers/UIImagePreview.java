/*
 * Shows a message's or file list's images in a swipeable full-screen pager, with a like/unlike
 * button, a like/comment dialog and a download drawer. onCreate picks the image list and the
 * message model from intent extras and static caches. onResume builds the navigation dots and the
 * pager, and each page change calls loadItemDetails to set the fileName, mimeType and downloadUrl
 * that the download path reads. Like and unlike go through RequestTask3, whose callbacks post
 * codes to the main-thread handler, which updates the shared message model and rebuilds the
 * dialog. Downloads run in DownloadTask, which calls downloadFile off the UI thread and reports
 * statusMessage in a toast.
 */
package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDetailAdapter;
import com.tibco.tibbr.android.apps.files.UIFileActivityNew;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.PhotoView;
import com.tibco.tibbr.android.ui.PhotoViewAttacher;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import com.tibco.tibbr.android.views.CommentViewHolder;
import com.tibco.tibbr.android.views.MessageViewHolder;
import com.tibco.tibbr.android.views.ReplyViewHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class UIImagePreview extends Activity implements IRequestDelegate
{
    
    private TibbrUtils helper = new TibbrUtils(this);
    private HackyViewPager imagePager;
    private LinearLayout pagingContainer;
    private ImagePagerAdapter imageAdapter;
    private ImageView[] navDots;
    private String[] imageUrls;
    boolean initialized;
    /**
     * ImagePagerAdapter's constructor fills either assetItems or resourceItems, depending on the
     * element type of the list it is given. resourceModel is the raw extra, and loadItemDetails
     * also reads it when there is no message model.
     */
    private ArrayList<Attachment> assetItems;
    private ArrayList<FileResource> resourceItems;  
    private ArrayList<FileResource> resourceModel;
    /**
     * downloadUrl, mimeType and fileName describe the selected page. loadItemDetails sets them on
     * each page change, and the download code and the download-complete receiver read them.
     */
    private String downloadUrl;
    private String mimeType;
    private com.androidquery.AQuery imageLoader;
    /**
     * Taken from one of several static caches in onCreate. While it is null, the like/comment
     * updates in the handler, showLikeCommentDialog, refreshLikeSection and loadItemDetails are
     * skipped.
     */
    Message2 messageModel;
    int messageId;
    private String fromSource;
    String fileName;    
    private Button doneButton;
    private Button cancelButton;
    private Button downloadButton;
    SlidingDrawer downloadSlidingDrawer;
    /**
     * Message codes for the handler. likeCode and unlikeCode follow a finished request,
     * refreshCode follows a refresh broadcast, and the three certErr codes ask for the certificate
     * dialog together with the action to retry. Code 0, sent by the failure and accept paths,
     * matches none of them, so it only hides the loading view and re-enables the like button.
     */
    private final int likeCode = 1;
    private final int unlikeCode = 2;
    private final int refreshCode = 3;
    private final int certErrorLikeCode = 101;
    private final int certErrorUnlikeCode = 1001;
    private final int certErrorCode = 878776;
    
    /** string value for ###comments or ###comment title **/
    private String commentLabel="";
    /** string value for ###Likes or ###Like title**/
    private String likeLabel="";
    private TextView likeCountView; 
    RelativeLayout likeCommentContainer;
    private TextView commentTextView;
    ArrayList<User> likeUsers; 
    ImageView likeUnlikeButton; 
    RelativeLayout loadingView;
    private TextView likeThisView;
    private TextView andView;
    TextView likeFirstNameView;
    TextView likeSecondNameView;
    TextView likeSecondUserNameView;
    private ArrayList<UserItem> likeUserItems;

    /** String for displaying status message **/
    private String statusMessage;
    
    ViewPager likeCommentPager;
    private LikeCommentPagerAdapter likeCommentAdapter;
    
    Dialog likeCommentDialog;
    private View dialogView;
    /**
     * The first three characters of the API version, parsed as a float. It is compared with 4.1 to
     * choose between the count-driven and list-driven like displays and to decide which image list
     * to use.
     */
    private float platformVersion;
    
    private RelativeLayout likeContainer;

    public RelativeLayout noCommentsContainer;
    public RelativeLayout progressBarContainer;
    public RelativeLayout loadingContainer;

    /**
     * httpGet, httpEntity and inputStream hold the current download's request and response, so the
     * catch and finally blocks in downloadFile can abort and close them.
     */
    private HttpGet httpGet;

    private HttpEntity httpEntity;

    private InputStream inputStream;
    private final String unlikeTag = "unlike";
    
    /**
     * Created while the activity is being built, so it binds to that thread's looper and
     * handleMessage runs on the main thread. Background callbacks post here so they can touch
     * views and the message model.
     */
    private Handler handler= new Handler()
    {
        public void handleMessage(Message msg) 
        {
            // Every message first undoes the busy state that likeOrUnlike set: it hides the
            // loading view and re-enables the like button.
            if(loadingView != null)
            {
                loadingView.setVisibility(View.GONE);  
            }
            
            likeUnlikeButton.setEnabled(true);
            
            // Entry for the logged-in user, built from AppSettings and added to likers when a like
            // succeeds.
            User newUser=new User();
            newUser.id=AppSettings.getLoggedInUserId();
            newUser.firstName=AppSettings.getUserFirstName();
            newUser.lastName=AppSettings.getUserLastName();
            newUser.login=AppSettings.getUserName();
            newUser.profileImageUrl=AppSettings.getLoggedInUserProfileImage();
            
            if(messageModel!=null)
            {
                // A finished like appends the user, swaps the like action for unlike and raises
                // likesCount (for example 4 becomes 5). It then rebuilds the dialog so the summary
                // reads from the updated list.
                if(msg.what==likeCode)
                {
                    messageModel.likers.add(newUser);
                    messageModel.actions.remove("like");
                    messageModel.actions.add(unlikeTag);
                    messageModel.likesCount=messageModel.likesCount+1;
                    showLikeCommentDialog();
                }
                else if(msg.what==unlikeCode)
                {
                    // Drops the liker whose id matches the logged-in user's id, then swaps unlike
                    // back to like and lowers the count by one.
                    for(int i=0; i<messageModel.likers.size(); i++)
                    {
                        if(messageModel.likers.get(i).id== AppSettings.getLoggedInUserId())
                        {
                            messageModel.likers.remove(i);
                        }
                    }
                    messageModel.actions.remove(unlikeTag);
                    messageModel.actions.add("like");
                    messageModel.likesCount=messageModel.likesCount-1;
                    showLikeCommentDialog();
                }
                else if(msg.what == refreshCode)
                {
                    // The refresh broadcast carries no data, so lowering repliesCount by one is
                    // the only model change before the counts are redrawn.
                    messageModel.repliesCount=messageModel.repliesCount-1 ;
                    refreshLikeSection();
                }
            }
            
            // Certificate codes are handled outside the messageModel check because the download
            // path, which needs no message, also sends one.
            if(msg.what==certErrorLikeCode)
            {
                showCertificateErrorDialog(certErrorLikeCode);
            }
            else if(msg.what==certErrorUnlikeCode)
            {
                showCertificateErrorDialog(certErrorUnlikeCode);
            }
            else if(msg.what==certErrorCode)
            {
                showCertificateErrorDialog(certErrorCode);
            }
        }
        
        
    };

    private boolean certificateError;
    Context context = this;
    
    public static HashMap cache = new HashMap();

    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.screen_original_image_preview_container);

        this.initialized = true;        
        this.imagePager = (HackyViewPager) this.findViewById(R.id.viewPagerImagePreview);
        this.pagingContainer = (LinearLayout) this.findViewById(R.id.paggingContainerForImagePreview);
        this.doneButton = (Button) this.findViewById(R.id.doneImagePreviewButton);
        this.likeUnlikeButton=(ImageView)this.findViewById(R.id.likeUnlikeButton);
        this.likeCountView=(TextView)this.findViewById(R.id.likeTextView);
        this.likeCommentContainer=(RelativeLayout)this.findViewById(R.id.likeCommentContainer);
        this.commentTextView=(TextView)this.findViewById(R.id.CommentTextView);
        this.loadingView=(RelativeLayout)this.findViewById(R.id.loadingContainer);
        this.loadingView.setVisibility(View.GONE);
        this.downloadSlidingDrawer = (SlidingDrawer) findViewById(R.id.downloadSlidingDrawer);
        this.cancelButton=(Button)findViewById(R.id.cancelButton);
        this.downloadButton=(Button)findViewById(R.id.downloadButton);

        // Truncates the version to three characters before parsing, so "4.1.2" becomes "4.1" and
        // parses to 4.1. A string of three or fewer characters is parsed whole. Float.valueOf
        // throws if the result is not numeric.
        String platformVersionStr=AppSettings.getApiVersion();
        if(platformVersionStr.length() >3)
        {
            platformVersionStr=platformVersionStr.substring(0, 3);
        }
        
        platformVersion= Float.valueOf(platformVersionStr);
        
        // From 4.1 the file-resource list is preferred and the attachment list is the fallback;
        // below 4.1 only attachments are read. If neither extra is present, imageAdapter stays
        // null. In every case the "path" extra supplies the image URLs.
        if(platformVersion >= Float.valueOf("4.1"))
        {
            
            resourceModel=(ArrayList<FileResource>)getIntent().getExtras().get("resourceModel");
            if(resourceModel!=null)
            {
                this.imageAdapter = new ImagePagerAdapter(getIntent().getStringArrayExtra("path"), resourceModel);
            }
            if(resourceModel==null)
            {
                ArrayList<Attachment> assetModel=(ArrayList<Attachment>)getIntent().getExtras().get("assetModel");
                if(assetModel!=null)
                {
                    this.imageAdapter = new ImagePagerAdapter(getIntent().getStringArrayExtra("path"), assetModel);
                }
            }
        }
        else
        {
            ArrayList<Attachment> assetModel=(ArrayList<Attachment>)getIntent().getExtras().get("assetModel");
            if(assetModel!=null)
            {
                this.imageAdapter = new ImagePagerAdapter(getIntent().getStringArrayExtra("path"), assetModel);
            } 
        }
        

        
        // A single AQuery instance serves the image pages and the likers list; BubbleAdapter
        // recycles it per row.
        if (imageLoader == null) 
        {
                imageLoader = new com.androidquery.AQuery(this);
        }
        
        
        // Any exception here is printed and leaves messageId and fromSource at their defaults, 0
        // and null.
        try
        {            
            messageId=getIntent().getExtras().getInt("messageId");
            fromSource=getIntent().getExtras().getString("from");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        // The "from" extra names the screen that opened the preview. The message is looked up by
        // messageId in that screen's static cache, and the source name is compared
        // case-insensitively. An empty or unknown source leaves messageModel null.
        if(fromSource!=null && fromSource.trim().length()>0)
        {
            
                if(fromSource.equalsIgnoreCase("MESSAGEVIEWHOLDER"))
                {
                    messageModel=MessageViewHolder.messageCache.get(messageId);
                }
                else if(fromSource.equalsIgnoreCase("REPLYVIEWHOLDER"))
                {
                    messageModel=(Message2)ReplyViewHolder.imageCache.get(messageId);
                }
                else if(fromSource.equalsIgnoreCase("MESSAGEBUNDLEHELPER"))
                {
                    messageModel=(Message2)MessageBundleHelper.cache.get(messageId);
                }
                else if(fromSource.equalsIgnoreCase("COMMENTVIEWHOLDER"))
                {
                    messageModel=(Message2)CommentViewHolder.imageCache.get(messageId);
                }
                else if(fromSource.equalsIgnoreCase("UIFilesApp"))
                {
                    messageModel=UIFileActivityNew.messageCache.get(messageId);
                }
        }      
        
        // Builds the count bar and the like/comment dialog without showing the dialog. It does
        // nothing when messageModel is null.
        showLikeCommentDialog();
        
        // The download-complete and logout receivers are registered here and unregistered in
        // onDestroy, so they live as long as the activity. The refresh receiver is paired with
        // onResume and onPause instead.
        this.context.registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.context.getSystemService(DOWNLOAD_SERVICE);
        
        // The drawer is clickable only while it is open: the open listener turns clicks on and the
        // close listener turns them off.
        downloadSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
        {
            public void onDrawerOpened()
            {
                downloadSlidingDrawer.setClickable(true);
            }
        });

        downloadSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            
            public void onDrawerClosed() {
                downloadSlidingDrawer.setClickable(false);                
            }
        });
        
        IntentFilter iflogout = new IntentFilter();
        iflogout.addAction("com.tibco.tibbr.android.LOGOUTACTION");
        // Registering with the app broadcast permission limits the logout receiver to senders that
        // hold that permission.
        registerReceiver(logoutReceiver, iflogout, AppConstants.APP_BROADCAST_PERMISSION, null);
    }
    
    /**
     * Static, so it is shared by every preview instance. It counts from 1 to 100 and then wraps:
     * at 100 it resets to 0 and is raised to 1. It is used as the PendingIntent request code, so
     * consecutive notifications get separate pending intents.
     */
    private static int notificationCounter=0;
    private BroadcastReceiver downloadCompleteReceiver= new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
           if(notificationCounter==100)
           {
               notificationCounter=0;
           }
           notificationCounter=notificationCounter+1;
           
            // The pending intent opens showDownlodedFile with the current mime type and a path in
            // external storage's tibbr folder, the same folder that downloadFile writes to.
            Intent downloadIntent = new Intent(UIImagePreview.this.context, showDownlodedFile.class);
            downloadIntent.putExtra("filetype", mimeType);
            downloadIntent.putExtra("filepath", Environment.getExternalStorageDirectory().getPath() + "/tibbr/" + fileName);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(UIImagePreview.this.context, notificationCounter, downloadIntent, 0);
            
            NotificationManager notificationManager = (NotificationManager) UIImagePreview.this.context
            .getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id is fixed at 2, so each new notification replaces the previous
            // one.
            notificationManager.notify(2, NotificationHelper.buildDownloadNotification(UIImagePreview.this.context, fileName, pendingIntent));
            
            // The media scan is sent only after checkAndDownloadFile has set downloadedFile.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            if(downloadedFile != null)
            {
                Uri contentUri = Uri.fromFile(downloadedFile);
                mediaScanIntent.setData(contentUri);
                UIImagePreview.this.context.sendBroadcast(mediaScanIntent);
            }
            
        }
    };

    /** Lists the likers in the like/comment dialog, driven by the likes count. **/
    private void showLikersSummary()
    {
        // Count-driven summary used from 4.1: the names come from likeUsers, but which case
        // applies comes from likesCount. Every view is hidden first, then the views the case needs
        // are shown. Any exception, such as a missing second liker, is printed and leaves the
        // views as they were set so far.
        try
        {
            likeFirstNameView.setVisibility(View.GONE);
            andView.setVisibility(View.GONE);
            likeSecondNameView.setVisibility(View.GONE);
            likeSecondUserNameView.setVisibility(View.GONE);
            likeThisView.setVisibility(View.GONE);
            if(likeUsers.size() > 0)
            {
                likeContainer.setVisibility(View.VISIBLE);
                likeFirstNameView.setVisibility(View.VISIBLE);
                andView.setVisibility(View.VISIBLE);
                likeSecondNameView.setVisibility(View.VISIBLE);
                likeThisView.setVisibility(View.VISIBLE);
                // When actions holds unlike, the user has liked the message. The first slot then
                // reads the localized "you" in gray, and the other names are shown as links.
                if(messageModel.actions.contains(unlikeTag))
                {
                    likeFirstNameView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeThisView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeSecondUserNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisView.setVisibility(View.VISIBLE);
                    // Three or more likes show "You,", one other name and a remainder; with
                    // likesCount 5 the remainder is 5 - 2 = 3 more. The other name is
                    // likeUsers[0], unless that entry's full name equals the user's, in which case
                    // likeUsers[1] is used.
                    if(messageModel.likesCount >= 3)
                    {
                        likeSecondUserNameView.setVisibility(View.VISIBLE);
                        andView.setVisibility(View.VISIBLE);
                        likeFirstNameView.setText(context.getResources().getString(R.string.you_text)+",");
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))
                        {
                            likeSecondUserNameView.setText(likeUsers.get(0).fullName);
                        }
                        else
                        {
                            likeSecondUserNameView.setText(likeUsers.get(1).fullName);
                        }
                        likeSecondNameView.setText(messageModel.likesCount-2+" "+context.getResources().getString(R.string.more_small_text));
                    }
                    else if(messageModel.likesCount == 2)
                    {
                        // Two likes show "You" and the other liker, chosen the same way; the
                        // middle name view stays hidden.
                        andView.setVisibility(View.VISIBLE);
                        likeSecondUserNameView.setVisibility(View.GONE);
                        likeFirstNameView.setText(context.getResources().getString(R.string.you_text));
                        if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))
                        {
                            likeSecondNameView.setText(likeUsers.get(0).fullName);
                        }
                        else
                        {
                            likeSecondNameView.setText(likeUsers.get(1).fullName);
                        }
                    }
                    else if(messageModel.likesCount == 1)
                    {
                        // A single like can only be the user's, so only the first slot is shown.
                        likeFirstNameView.setText(context.getResources().getString(R.string.you_text));
                        andView.setVisibility(View.GONE);
                        likeSecondNameView.setVisibility(View.GONE);
                        likeSecondUserNameView.setVisibility(View.GONE);
                    }
                }
                else
                {
                    // The user hasn't liked, so every name is a link and the likers are listed in
                    // order. With 5 likes the line shows likers 0 and 1 and then 3 more.
                    likeFirstNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeSecondUserNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    if(messageModel.likesCount >= 3)
                    {
                        likeSecondUserNameView.setVisibility(View.VISIBLE);
                        likeFirstNameView.setText(likeUsers.get(0).fullName+",");
                        andView.setVisibility(View.VISIBLE);
                        likeSecondUserNameView.setText(likeUsers.get(1).fullName);
                        likeSecondNameView.setText(messageModel.likesCount-2+" "+context.getResources().getString(R.string.more_small_text));
                        likeThisView.setVisibility(View.VISIBLE);
                    }
                    else if(messageModel.likesCount == 2)
                    {
                        likeSecondUserNameView.setVisibility(View.GONE);
                        likeFirstNameView.setText(likeUsers.get(0).fullName);
                        andView.setVisibility(View.VISIBLE);
                        likeSecondNameView.setText(likeUsers.get(1).fullName);
                        likeThisView.setVisibility(View.VISIBLE);
                    }
                    else if(messageModel.likesCount == 1)
                    {
                        likeFirstNameView.setText(likeUsers.get(0).fullName);
                        andView.setVisibility(View.GONE);
                        likeSecondNameView.setVisibility(View.GONE);
                        likeSecondUserNameView.setVisibility(View.GONE);
                        likeThisView.setVisibility(View.VISIBLE);
                    }
                }
                // Each visible name opens the likers list through ShowLikersClickListener.
                likeFirstNameView.setOnClickListener(new ShowLikersClickListener());
                likeSecondUserNameView.setOnClickListener(new ShowLikersClickListener());
                likeSecondNameView.setOnClickListener(new ShowLikersClickListener());
            }
            else
            {
                // With no likers the whole like row is hidden.
                likeContainer.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Lists the likers in the like/comment dialog, driven by the likers list. **/
    private void showLikersSummaryLegacy()
    {
        // List-driven summary used below 4.1: the counts come from likeUsers.size(), and
        // likesCount is not read. It names at most two slots, so three or more likers show a
        // single name plus size - 1 more.
        likeFirstNameView.setVisibility(View.GONE);
        andView.setVisibility(View.GONE);
        likeSecondUserNameView.setVisibility(View.GONE);
        likeSecondNameView.setVisibility(View.GONE);
        likeThisView.setVisibility(View.GONE);
        if(likeUsers.size() > 0)
        {
            likeContainer.setVisibility(View.VISIBLE);
            likeFirstNameView.setVisibility(View.VISIBLE);
            andView.setVisibility(View.VISIBLE);
            likeSecondNameView.setVisibility(View.VISIBLE);
            likeThisView.setVisibility(View.VISIBLE);
            if(messageModel.actions.contains(unlikeTag))
            {
                // If the user has liked, "You" is shown in gray, followed by the other liker or a
                // remainder. Four likers read "You and 3 more", because only the user is named.
                likeFirstNameView.setText("You");
                likeFirstNameView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                andView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                likeThisView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                likeThisView.setVisibility(View.VISIBLE);
                if(likeUsers.size() >= 3)
                {
                    andView.setVisibility(View.VISIBLE);
                    likeSecondNameView.setText(likeUsers.size()-1+" "+context.getResources().getString(R.string.more_small_text));
                }
                else if(likeUsers.size() >= 2)
                {
                    andView.setVisibility(View.VISIBLE);
                    if(!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName))
                    {
                        likeSecondNameView.setText(likeUsers.get(0).fullName);
                    }
                    else
                    {
                        likeSecondNameView.setText(likeUsers.get(1).fullName);
                    }
                }
                else if(likeUsers.size() > 0)
                {
                    andView.setVisibility(View.GONE);
                    likeSecondNameView.setVisibility(View.GONE);
                }
            }
            else
            {
                // If the user hasn't liked, the first liker's name is shown, then the second name
                // or, from three likers up, size - 1 more; three likers give 2 more.
                likeFirstNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                likeSecondNameView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                if(likeUsers.size() >= 3)
                {
                    likeFirstNameView.setText(likeUsers.get(0).fullName);
                    andView.setVisibility(View.VISIBLE);
                    likeSecondNameView.setText(likeUsers.size()-1+" "+context.getResources().getString(R.string.more_small_text));
                    likeThisView.setVisibility(View.VISIBLE);
                }
                else if(likeUsers.size() >= 2)
                {
                    likeFirstNameView.setText(likeUsers.get(0).fullName);
                    andView.setVisibility(View.VISIBLE);
                    likeSecondNameView.setText(likeUsers.get(1).fullName);
                    likeThisView.setVisibility(View.VISIBLE);
                }
                else if(likeUsers.size() > 0)
                {
                    likeFirstNameView.setText(likeUsers.get(0).fullName);
                    andView.setVisibility(View.GONE);
                    likeSecondNameView.setVisibility(View.GONE);
                    likeThisView.setVisibility(View.VISIBLE);
                }
            }
            likeFirstNameView.setOnClickListener(new ShowLikersClickListener());
            likeSecondNameView.setOnClickListener(new ShowLikersClickListener());
        }
        else
        {
            likeContainer.setVisibility(View.GONE);
        }
    }

    /** Opens the list of people who liked the message. **/
    private final class ShowLikersClickListener implements View.OnClickListener
    {
        /**
         * If the like action is still offered, the user hasn't liked and the list opens in LIKE
         * mode without an id. Otherwise it opens in LIKE_USERS mode with the message id.
         */
        public void onClick(View v) 
        {
            Intent intent = new Intent(context, UIShowPeopleList.class);
            if(messageModel.actions.contains("like"))
            {
                intent.putExtra("controller", "LIKE");  
            }
            else
            {
                intent.putExtra("controller", "LIKE_USERS");
                intent.putExtra("id", messageModel.id);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Set by checkAndDownloadFile to the target path; the download-complete receiver uses it for
     * the media scan.
     */
    File downloadedFile;
    
    /**
     * Runs on the DownloadTask background thread. On HTTP 200 it writes the body to
     * extractedStoragePath/tibbr/fileName and returns that file's absolute path; any other status
     * or an exception returns null. It leaves its outcome in statusMessage and certificateError
     * for onPostExecute to read, and displayMessage lets the catch block set the generic failure
     * text.
     */
    private String downloadFile(boolean isSecuredConnection, String downloadUrlLocal, String extractedStoragePath,
        boolean displayMessage)
    {
        // Reset on every call so that a flag left over from an earlier attempt doesn't suppress
        // this attempt's toast.
        this.certificateError = false;

        File storageFolder = null;

        String extractedFilePath = null;

        ClientConnectionManager ccm = null;

        try
        {
           File folder = new File(extractedStoragePath, "tibbr");

           // mkdir creates only the last level, so extractedStoragePath must already exist.
           if(!folder.exists())
           {
               folder.mkdir();
           }

           DefaultHttpClient client1 = new DefaultHttpClient();

           SchemeRegistry registry = new SchemeRegistry();
           Scheme httpScheme = new Scheme("http", PlainSocketFactory.getSocketFactory(), 80);
           registry.register(httpScheme);

           // true registers the app's TlsSocketFactory for https; false uses the default SSL
           // factory with the browser-compatible hostname verifier. Plain http uses port 80 in
           // both cases.
           if(isSecuredConnection)
           {
               Scheme httpsScheme = new Scheme("https", new TlsSocketFactory(), 443);

               registry.register(httpsScheme);
           }
           else
           {
               SSLSocketFactory httpsSocketFactory = SSLSocketFactory.getSocketFactory();
               httpsSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                              
               Scheme httpsScheme = new Scheme("https", httpsSocketFactory, 443);

               registry.register(httpsScheme);
           }

           // Allows one connection in total and per route, turns off expect-continue, and uses
           // HTTP/1.1 with UTF-8 content.
           BasicHttpParams params = new BasicHttpParams();
           params.setParameter("http.conn-manager.max-total", 1);
           params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
           params.setParameter("http.protocol.expect-continue", false);

           HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
           HttpProtocolParams.setContentCharset(params, "utf8");

           /* Also add credentials for the host */
           CredentialsProvider cp = new BasicCredentialsProvider();
           cp.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT),
                             new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
           HttpContext httpcontext = new BasicHttpContext();
           httpcontext.setAttribute(ClientContext.CREDS_PROVIDER, cp);
           

           // The thread-safe connection manager is shut down in the outer finally, which releases
           // its connection.
           ccm = new ThreadSafeClientConnManager(params, registry);

           HttpClient client = new DefaultHttpClient(ccm, params);

           this.httpGet = new HttpGet(downloadUrlLocal);

           // Auth headers come from TibbrUtils. If building them fails, the failure is ignored and
           // the request is sent without them.
           try
           {
               this.httpGet.setHeaders(TibbrUtils.getAuthHeaders());
           }
           catch (Exception e)
           {
           }
           
           HttpResponse response=client.execute(httpGet);
           
           final int statusCode = response.getStatusLine().getStatusCode();

           this.httpEntity = response.getEntity();

           if(this.httpEntity != null)
           {
               this.inputStream = null;

               try
               {
                   this.inputStream = this.httpEntity.getContent();

                   // Only status 200 counts as success. The file is created, then the body is
                   // streamed into it in 1024-byte chunks, and the output is closed in a finally
                   // even if a read fails.
                   if(statusCode == 200 /* Ok */)
                   {
                       storageFolder = new File(extractedStoragePath + "/tibbr", this.fileName);

                       storageFolder.createNewFile();

                       extractedFilePath = storageFolder.getAbsolutePath();

                       FileOutputStream output = new FileOutputStream(storageFolder);

                       try
                       {
                           byte[] b = new byte[1024];
                           int c;
                           while ((c = this.inputStream.read(b)) != -1)
                           {
                               output.write(b, 0, c);
                           }
                       }
                       finally
                       {
                           output.close();
                       }

                       // After writing, an ACTION_VIEW intent carrying the stored mime type is
                       // started so the file opens straight away.
                       this.statusMessage = this.context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);

                       // Open the downloaded file
                       Intent intent = new Intent(Intent.ACTION_VIEW);

                       intent.setDataAndType(Uri.parse("file://" + storageFolder), this.mimeType);
                       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                       try
                       {
                           this.context.startActivity(intent);
                       }
                       catch (ActivityNotFoundException e)
                       {
                           // When no app can open the type, the message names the extension taken
                           // from the last dot: "report.pdf" gives ".pdf". With no dot,
                           // lastIndexOf returns -1, Math.max turns it into 0, and the whole name
                           // is used.
                           this.statusMessage = this.context.getResources().getString(R.string.no_application_available_to_view_text) + " " + this.fileName.substring(Math.max(0, this.fileName.lastIndexOf(".")), this.fileName.length()) + " " + this.context.getResources().getString(R.string.file_text);
                       }
                   }
                   else
                   {

                       // A non-200 body is parsed as JSON, and its "error" field, when present,
                       // becomes statusMessage. A parse failure falls through to the generic text
                       // and a warning log that includes the status code.
                       String errorMessage = null;

                       try
                       {
                           BufferedReader reader = new BufferedReader(new InputStreamReader(this.inputStream));

                           StringBuilder builder = new StringBuilder();
                           String line = null;
                           while ((line = reader.readLine()) != null){
                               builder.append(line);
                           }


                           JSONObject json = new JSONObject(builder.toString());

                           if(!json.isNull("error"))
                           {
                               errorMessage = json.getString("error");
                           }
                       }
                       catch (Exception e)
                       {

                       }

                       if(errorMessage != null)
                       {
                           this.statusMessage = errorMessage;

                           // Keep the server's message even if closing the response fails
                           displayMessage = false;
                       }
                       else
                       {
                           this.statusMessage = this.context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);

                           Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + downloadUrlLocal);
                       }
                   }
               }
               finally
               {
                   // Whatever the status, the stream is closed and the entity consumed here,
                   // before the media scan.
                   if(this.inputStream != null)
                   {
                       this.inputStream.close();
                   }

                   this.httpEntity.consumeContent();
               }

               // Only a successful download is announced to the media scanner.
               if(statusCode == 200)
               {
                   Intent intent1 = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                   intent1.setData(Uri.fromFile(storageFolder));
                   this.context.sendBroadcast(intent1);
               }
           }
       }
       catch (Exception e)
       {
           // On any exception the request is aborted. The generic failure text is set only while
           // displayMessage is still true, so an error message taken from the server above is
           // kept.
           if(this.httpGet != null)
           {
               this.httpGet.abort();
           }

           if(displayMessage)
           {
               this.statusMessage = this.context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
           }

           e.printStackTrace();

           // Catch certificate errors
           String message = e.getMessage();

           // A "No peer certificate" message marks a certificate problem. The flag suppresses the
           // result toast, and certErrorCode makes the handler show the dialog whose accept button
           // retries through checkAndDownloadFile.
           if(message != null && message.contains("No peer certificate"))
           {
               // when catch exception than set flag to true
               this.certificateError = true;

               this.handler.sendEmptyMessage(certErrorCode);
           }
       }
       finally
       {
           // The second close and the second consume each sit in their own try, so a repeated call
           // or a null entity only produces a printed trace.
           if(inputStream != null)
           {
               try
               {
                   inputStream.close();
               }
               catch (Exception e)
               {
                   e.printStackTrace();
               }
           }

           try
           {
               httpEntity.consumeContent();
           }
           catch (Exception e)
           {
               e.printStackTrace();
           }

           if(ccm != null)
           {
               ccm.shutdown();
           }
       }

       // Null unless the 200 branch set the path.
       return extractedFilePath;
    }

    /** Asks before overwriting an already downloaded file, otherwise starts the download. **/
    private void checkAndDownloadFile(String storagePath)
    {
        // Points downloadedFile at storagePath/tibbr/fileName. If that file exists, the user is
        // asked before it is overwritten; otherwise the download starts at once.
        try
        {
            this.downloadedFile = new File(storagePath + "/tibbr/", this.fileName);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        if(this.downloadedFile != null && this.downloadedFile.exists())
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setMessage(this.context.getResources().getString(R.string.file_exists_download_text));
            builder.setPositiveButton(this.context.getResources().getString(R.string.ok_button),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // DownloadTask is passed false while certificate validation is on and no
                        // certificate exception has been accepted, and true otherwise.
                        // downloadFile registers the TlsSocketFactory when it gets true.
                        if(AppSettings.isValidateSslCert() && !AppSettings.isExceptionRaised())
                        {
                            new DownloadTask().execute(Boolean.valueOf(false));
                        }
                        else
                        {
                            new DownloadTask().execute(Boolean.valueOf(true));
                        }
                    }
                });
            builder.setNegativeButton(this.context.getResources().getString(R.string.cancel_text_capital_button),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                    }
                });
            builder.show();
        }
        else if(AppSettings.isValidateSslCert() && !AppSettings.isExceptionRaised())
        {
            new DownloadTask().execute(Boolean.valueOf(false));
        }
        else
        {
            new DownloadTask().execute(Boolean.valueOf(true));
        }
    }

    /**
     * The unlike action means the message is already liked, so a DELETE goes to the unlike URL;
     * otherwise a PUT goes to the like URL. The third argument is the request tag, which
     * onRequestFinished and onRequestFailed compare against the same resource strings, so tag and
     * callback must stay in sync. The button stays disabled and the loading view visible until the
     * handler runs.
     */
    private void likeOrUnlike(boolean useCache)
    {
        if(loadingView != null)
        {
            loadingView.bringToFront();
            loadingView.setVisibility(View.VISIBLE);  
        }
        
        if(messageModel.actions.contains(unlikeTag))
        {
            RequestTask3 requestTask=new RequestTask3(this.context);
            requestTask.useCache=useCache;
            
            this.likeUnlikeButton.setEnabled(false);
            
            requestTask.delegate = this;

            requestTask.execute(
                TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(messageModel.id)),
                "DELETE",
                this.context.getResources().getString(R.string.unlike_message_text)
            );
        }
        else
        {
            RequestTask3 requestTask=new RequestTask3(this.context);
            requestTask.useCache=useCache;
            
            this.likeUnlikeButton.setEnabled(false);
            
            requestTask.delegate = this;

            requestTask.execute(
                TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(messageModel.id)),
                "PUT",
                this.context.getResources().getString(R.string.like_message_text)
            );
        }
    }

    /** Shows a dialog which asks the user to accept the certificate anyway. **/
    private void showCertificateErrorDialog(int messageCode)
    {
        // Not cancelable, so the user must pick an answer. messageCode is passed to the accept
        // listener to say which action to retry.
        AlertDialog.Builder builder = new AlertDialog.Builder(UIImagePreview.this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.server_certificate_error_dialog_title));
        builder.setMessage(getString(R.string.server_certificate_error_dialog_message));

        builder.setPositiveButton(
            getString(R.string.yes_button),
            new AcceptCertificateClickListener(messageCode)
        );

        builder.setNegativeButton(
            getString(R.string.no_text_button),
            new DeclineCertificateClickListener()
        );

        builder.show();
    }

    /** Returns 1 when the display is taller than wide, 2 when wider and 3 when square. **/
    private int getScreenOrientation()
    {
        // Used by LikeCommentContainerClickListener to size the dialog; equal width and height
        // return 3, and that case leaves the size unchanged.
        Display dd = getWindowManager().getDefaultDisplay();
        if(dd.getWidth() == dd.getHeight())
        {
            return 3;
        }
        else if(dd.getWidth() < dd.getHeight())
        {
            return 1;
        }
        return 2;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
            super.onConfigurationChanged(newConfig);
            
            try
            {
                // Resizes the like/comment dialog to the new display. Portrait takes 85% of the
                // height and 90% of the width; landscape takes 75% and 80%. A 1080 x 1920 portrait
                // display gives 972 x 1632. Before the dialog exists dialogView is null, and the
                // resulting exception is caught and printed.
                Display ddd = getWindowManager().getDefaultDisplay();
                
                int widht=ddd.getWidth();
                int height=ddd.getHeight();
                
                
                ViewGroup.LayoutParams params = this.dialogView.getLayoutParams();

                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                     params.height = (int) (height * 0.85);
                     params.width = (int) (widht * 0.90);
                     this.dialogView.setLayoutParams(params);
                 }
                 else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                 {
                     params.height = (int) (height * (0.75));
                     params.width = (int) (widht * 0.80);
                     this.dialogView.setLayoutParams(params);                
                 }
                
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
    }
    
    /**
     * The two pages inside the like/comment dialog: page 0 shows the likers summary above the
     * comment list, and page 1 shows the full likers list.
     */
    private final class LikeCommentPagerAdapter extends android.support.v4.view.PagerAdapter
    {
        public int getCount()
        {
            return 2;
        }
        
        public boolean isViewFromObject(View v, Object obj)
        {
            return v == obj;
        }
        
        public Object instantiateItem(ViewGroup container, int position)
        {           
            LayoutInflater li = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            View layout = new View(UIImagePreview.this.getApplicationContext());
            
            switch(position)
            {
                case 0:
                {
                    // Page 0 stores its views in the activity's fields. The summary methods read
                    // those fields, so they must run after these lookups.
                    layout = li.inflate(R.layout.dialog_like_comment_box, null);
                    
                    UIImagePreview.this.likeContainer=(RelativeLayout)layout.findViewById(R.id.likeContainer);
                    UIImagePreview.this.likeFirstNameView=(TextView)layout.findViewById(R.id.likeFirstNameTextView);
                    UIImagePreview.this.likeThisView=(TextView)layout.findViewById(R.id.likeThisTextView);
                    UIImagePreview.this.likeSecondNameView=(TextView)layout.findViewById(R.id.likeSecondNameTextView);
                    UIImagePreview.this.likeSecondUserNameView=(TextView)layout.findViewById(R.id.likeSecondUserNameTextView);
                    UIImagePreview.this.andView=(TextView)layout.findViewById(R.id.andTextView);
                    RelativeLayout loading_view_container = (RelativeLayout) layout.findViewById(R.id.loading_view_container);
                    loadingContainer=(RelativeLayout) layout.findViewById(R.id.loadingContainer);
                    progressBarContainer=(RelativeLayout)layout.findViewById(R.id.progressBarContainer);
                    Button doneButton = (Button) layout.findViewById(R.id.donelikeCommentButton);
                    
                    // Uses the same version split as updateLikeSection: count-driven from 4.1,
                    // list-driven below.
                    if(platformVersion >= Float.valueOf("4.1")) 
                    {
                        showLikersSummary();
                    }
                    else
                    {
                        showLikersSummaryLegacy();
                    }
                    
                    ListView commentListView = (ListView) layout.findViewById(R.id.commentListView);
                    noCommentsContainer = (RelativeLayout) layout.findViewById(R.id.noCommentsContainer);
                    noCommentsContainer.setVisibility(View.GONE);
                    noCommentsContainer.bringToFront();
                    // The comment list starts empty, and MessageDetailAdapter loads the replies
                    // for the message id on its own. The loading container serves as the empty
                    // view until rows arrive.
                    ArrayList<Message2> replyModel = new ArrayList<Message2>();
                    MessageDetailAdapter replyAdapter = new MessageDetailAdapter(UIImagePreview.this.context, replyModel, messageModel.id);
                    replyAdapter.delegate = UIImagePreview.this;
                    replyAdapter.setNotifyOnChange(true);
                    replyAdapter.loadMessages(true);
                    commentListView.setAdapter(replyAdapter);
                    commentListView.setEmptyView(loading_view_container);
            
                    doneButton.setOnClickListener(new View.OnClickListener() 
                    {
                        public void onClick(View v) 
                        {
                            likeCommentDialog.dismiss();
                        }
                    });
                    
                    break;
                }
                   
                case 1:
                {
                    layout = li.inflate(R.layout.list_custom_likecomments_like, null);
                    
                    ListView showPeopleList = (ListView)layout.findViewById(R.id.showPeopleList);
                    showPeopleList.setVisibility(View.VISIBLE);
                    
                    TextView noResultView = (TextView)layout.findViewById(R.id.noResultView);
                    Button doneLikeButton=(Button)layout.findViewById(R.id.donelikeButton);
                    noResultView.setVisibility(View.GONE);
                    noResultView.setText(UIImagePreview.this.context.getResources().getString(R.string.no_result_found_error_text));
                    
                    
                    TextView screenTitle=(TextView)layout.findViewById(R.id.screenTitle);
                    Button showCommentButton=(Button)layout.findViewById(R.id.showCommentButton);
                    showCommentButton.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            likeCommentPager.setCurrentItem(0);
                        }
                    });
                    
                    // With no replies there is no comment page to go back to, so the Done button
                    // replaces the show-comments button.
                    if(messageModel.repliesCount==0)
                    {
                        showCommentButton.setVisibility(View.GONE);
                        doneLikeButton.setVisibility(View.VISIBLE);                 
                    }
                    else
                    {
                        doneLikeButton.setVisibility(View.GONE);  
                        showCommentButton.setVisibility(View.VISIBLE);  
                    }
                    UIImagePreview.this.likeUserItems = new ArrayList<UserItem>();
            
                    // The title reads "1 like" for a single liker and "N likes" otherwise, 0
                    // included. Each liker becomes a UserItem; an empty list shows the no-result
                    // text in place of the list.
                    if(messageModel.likers != null)
                    {
                        if(messageModel.likers.size()==1)
                        {
                            screenTitle.setText(" 1 "+ UIImagePreview.this.context.getResources().getString(R.string.like_text));
                        }
                        else
                        {
                            screenTitle.setText(messageModel.likers.size()+" "+UIImagePreview.this.context.getResources().getString(R.string.likes_title));
                        }
                        if(messageModel.likers.size() > 0)
                        {
                            for(int i = 0; i < messageModel.likers.size(); i++)
                            {
                                UserItem userItem = new UserItem(
                                    messageModel.likers.get(i).fullName,
                                    messageModel.likers.get(i).profileImageUrl,
                                    messageModel.likers.get(i).id,
                                    messageModel.likers.get(i).login,
                                    messageModel.likers.get(i).firstName,
                                    messageModel.likers.get(i).lastName
                                );
                                    
                                likeUserItems.add(userItem);
                            }
                        }
                        else
                        {
                            noResultView.setVisibility(View.VISIBLE);
                            showPeopleList.setVisibility(View.GONE);
                        }
                    }
                    
                    BubbleAdapter userbubbleAdapter = new BubbleAdapter(UIImagePreview.this.context, likeUserItems);
                    showPeopleList.setAdapter(userbubbleAdapter);
                    userbubbleAdapter.notifyDataSetChanged();
                    
                    showPeopleList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
                    {
                        // A tapped liker is turned back into a User, taking first and last name
                        // from the item's label and subtitle. That user's wall opens and the
                        // dialog closes.
                        public void onItemClick(AdapterView<?> parent, View aview, int position, long id) 
                        {
                            UserItem selectedItem = (UserItem) parent.getAdapter().getItem(position);
                            int usrId = selectedItem.userId;
                            String usrKey = selectedItem.userKey;
                            String usrLabel = selectedItem.userLabel;
                            String usrSubtitle = selectedItem.userSubtitle;            
                            
                            User user = new User();
                            user.id = usrId;
                            user.login = usrKey;
                            user.firstName = usrLabel;
                            user.lastName = usrSubtitle;
                            user.fullName = selectedItem.displayName;
            
                            
                            Intent userDetailIntent = new Intent(UIImagePreview.this.context, UIUserWallScreenPager.class);
                            userDetailIntent.putExtra("userModel", user);
                            UIImagePreview.this.context.startActivity(userDetailIntent);
                            UIImagePreview.this.likeCommentDialog.dismiss();
                        }
                    });
                    
                    doneLikeButton.setOnClickListener(new View.OnClickListener() 
                    {
                        public void onClick(View v) 
                        {
                            UIImagePreview.this.likeCommentDialog.dismiss();
                        }
                    });
                    break;
                }

                default:
                    break;
            }
            
            // The page view is added at index 0 and returned as the page key, so isViewFromObject
            // matches it by identity and destroyItem can remove it.
            container.addView(layout,0);            
            return layout;
        }
        
        /**
         * No pager state is saved or restored; the pages are rebuilt from messageModel.
         */
        public void restoreState(Parcelable parcelable, ClassLoader loader)
        {
            
        }
        
        public Parcelable saveState()
        {
            return null;            
        }
        
        public void a()
        {
        
        } 
        
        public void destroyItem(ViewGroup container, int position,Object object)
        {
            container.removeView((View)object);   
        }
        
    }

    /**
     * Rows of the likers list. Each inflated row keeps a BubbleHolder in its tag, so its view
     * lookups happen once.
     */
    public final class BubbleAdapter extends ArrayAdapter<UserItem> 
    {
        public ArrayList<UserItem> items;
    
        public BubbleAdapter(Context context, ArrayList<UserItem> items) 
        {
            super(context, R.layout.list_row_custom, items);
            this.items=items;
        }
    
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            
            if (v == null) 
            {
                LayoutInflater vi = (LayoutInflater) UIImagePreview.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_row_custom, null);
                
                BubbleHolder holder = new BubbleHolder();
                holder.nameView = (TextView) v.findViewById(R.id.bubbleName);            
                holder.imageView = (ImageView) v.findViewById(R.id.bubbleImage);
                v.setTag(holder);
            }
    
            UserItem p = items.get(position);
    
            if(p!=null) 
            {
                BubbleHolder holder = (BubbleHolder) v.getTag();
                
                if(holder.nameView!=null) 
                {
                    // Falls back to first and last name when no display name is set.
                    if(p.displayName!=null)
                    {
                        holder.nameView.setText(p.displayName);
                    }
                    else
                    {
                        holder.nameView.setText(p.userLabel+" "+p.userSubtitle);
                    }                
                }
                
                // recycle returns an AQuery bound to the reused row view. The placeholder bitmap
                // is decoded on each call and passed as the fallback image.
                com.androidquery.AQuery bubbleImageLoader=UIImagePreview.this.imageLoader.recycle(convertView);

                Bitmap defaultBitmap = BitmapFactory.decodeResource(UIImagePreview.this.getResources(),R.drawable.ic_missing_people_image_medium);

                
                if(holder.imageView != null)
                {
                    if(p.imageUrl != null)
                    {
                        // Absolute http or https URLs are loaded as given. For a comma-separated
                        // value, TibbrUtils extracts field 3. Any other value is treated as a
                        // server-relative path and expanded with buildFullUrl. A null URL shows
                        // the placeholder drawable.
                        if(p.imageUrl.startsWith("http://") || p.imageUrl.startsWith("https://"))
                        {
                            bubbleImageLoader.id(holder.imageView).image(p.imageUrl,true,true,0,
                                R.drawable.ic_missing_people_image_medium,defaultBitmap, 0);
                        }
                        else
                        {
                            String imageUrl = null;
                            if(p.imageUrl.contains(","))
                            {
                                imageUrl = TibbrUtils.extractUrlField(p.imageUrl, 3);
                                bubbleImageLoader.id(holder.imageView).image(imageUrl,true,true,0,
                                    R.drawable.ic_missing_people_image_medium,defaultBitmap, 0);
                            }
                            else
                            {
                                bubbleImageLoader.id(holder.imageView).image(TibbrUtils.buildFullUrl(p.imageUrl),true,true,0,
                                    R.drawable.ic_missing_people_image_medium,defaultBitmap, 0);
                            }
                        }
                    }
                    else
                    {
                        holder.imageView.setImageResource(R.drawable.ic_missing_people_image_medium);
                    }
                }
                               
            }
    
            return v;
        }
    }
    public final class BubbleHolder 
    {
        TextView nameView;
        ImageView imageView;  
    }
    
    /**
     * Flat copy of a liker for the list: userKey holds the login, userLabel the first name and
     * userSubtitle the last name.
     */
    public final class UserItem
    {
        public String imageUrl;
        public String displayName;
        int userId;
        String userKey;
    
        String userLabel;
        String userSubtitle;
        
        private boolean hidden;
    
        public UserItem(String display,String url,int id,String loginName,String first,String last)
        {
            this.displayName = display;
            this.imageUrl = url;
            this.userId=id;
            this.userKey=loginName;
            this.userLabel=first;
            this.userSubtitle=last;
            this.hidden = false;
        }
    }

    /**
     * Accepting sets the exception flag in AppSettings, which later downloads read when they
     * choose true for DownloadTask. It then posts code 0 to clear the busy state and retries the
     * action the dialog was raised for. Like and unlike are sent again with the cache turned off.
     */
    class AcceptCertificateClickListener implements DialogInterface.OnClickListener
    {
        int messageCode;
        
        public AcceptCertificateClickListener(int messageCode)
        {
            this.messageCode=messageCode;
        }
        public void onClick(DialogInterface dialogInterface, int i)
        {
            AppSettings.setExceptionRaised(true);
            
            Message msg = new Message();
            msg.what=0;
            handler.sendMessage(msg);
            
            if(messageCode==certErrorLikeCode)// perform like action
            {
                RequestTask3 requestTask=new RequestTask3(context);
                requestTask.useCache=false;
                
                requestTask.delegate = UIImagePreview.this;

                requestTask.execute(
                    TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(messageModel.id)),
                    "PUT",
                    context.getResources().getString(R.string.like_message_text)
                );
            }
            else if(messageCode==certErrorUnlikeCode)// perform unlike action
            {
                RequestTask3 requestTask=new RequestTask3(context);
                requestTask.useCache=false;
                
                requestTask.delegate = UIImagePreview.this;

                requestTask.execute(
                    TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(messageModel.id)),
                    "DELETE",
                    context.getResources().getString(R.string.unlike_message_text)
                );
            }
            else if(messageCode==certErrorCode)// retry the download
            {
                // The retried download goes through checkAndDownloadFile, so an existing file
                // still triggers the overwrite prompt first.
                checkAndDownloadFile(Environment.getExternalStorageDirectory().getPath());
            }
            
        }
    }

    class DeclineCertificateClickListener implements DialogInterface.OnClickListener
    {
        /**
         * Declining clears the flag and retries nothing.
         */
        public void onClick(DialogInterface dialogInterface, int i)
        {
            AppSettings.setExceptionRaised(false);
        }
    }
    
    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker.
     * After a certificate error the result toast is skipped, because the certificate dialog takes
     * its place.
     */
    final class DownloadTask extends AsyncTask 
    {
        protected void onPreExecute() 
        {
            Toast.makeText(UIImagePreview.this.context, UIImagePreview.this.context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
        }
    
        protected void onPostExecute(Object result)
        {
            if(!UIImagePreview.this.certificateError)
            {
                Toast.makeText(UIImagePreview.this.context, UIImagePreview.this.statusMessage, Toast.LENGTH_SHORT).show();
            }     
        }
    
        protected Object doInBackground(Object[] params) 
        {
            
            Boolean isSecuredConnection = (Boolean)params[0];

            // Downloads to external storage with displayMessage set to true, after expanding the
            // relative downloadUrl with buildFullUrl. The returned path is not used.
            UIImagePreview.this.downloadFile(isSecuredConnection, TibbrUtils.buildFullUrl(UIImagePreview.this.downloadUrl), Environment.getExternalStorageDirectory().getPath(), true);
           
            return null;      
        }
    }


    /**
    * Pages through the preview images and loads each one with the
    * account's auth token and client key.
    */
    final class ImagePagerAdapter extends android.support.v4.view.PagerAdapter
    {
        /**
         * Stores the URLs in the activity and decides the list kind from the class of the first
         * element. A null or empty list leaves both assetItems and resourceItems untouched.
         * getCount returns the URL array's length, so it needs the "path" extra.
         */
        public ImagePagerAdapter(String[] imageUrls, ArrayList<?> items)
        {
            UIImagePreview.this.imageUrls = imageUrls;
            if(items != null && items.size() > 0)
            {
                if(items.get(0) instanceof FileResource)
                {
                    UIImagePreview.this.resourceItems = (ArrayList<FileResource>)items;
                }
                else if(items.get(0) instanceof Attachment)
                {
                    UIImagePreview.this.assetItems = (ArrayList<Attachment>)items;
                }
            }
        }

        public int getCount()
        {
            return UIImagePreview.this.imageUrls.length;
        }

        public boolean isViewFromObject(View v, Object obj)
        {
            return v == obj;
        }

        public Object instantiateItem(ViewGroup container, int position)
        {
            
            LayoutInflater li = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            View layout = li.inflate(R.layout.screen_original_image_preview, null);
            
            PhotoView imageView = (PhotoView) layout.findViewById(R.id.previewImageView);
            imageView.setImageUrl(UIImagePreview.this.imageUrls[position]);
            
            ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);
            
            // Attachments take precedence over file resources. Each branch compares the item's
            // size with twice the screen size, so on a 1080 x 1920 screen an item must be at least
            // 2160 x 3840. Every branch's request carries the auth_token and client_key headers,
            // skips the memory cache, uses the file cache and targets half the screen width.
            if(UIImagePreview.this.assetItems != null && UIImagePreview.this.assetItems.size() > 0)
            {
                DisplayMetrics metrics = UIImagePreview.this.context.getResources().getDisplayMetrics();
                
                int screenWidth = metrics.widthPixels;        
                int screenHeight = metrics.heightPixels;

                // assetItems.get(position) needs an entry for each URL index.
                if(UIImagePreview.this.assetItems.get(position).width >= screenWidth * 2 && UIImagePreview.this.assetItems.get(position).height >= screenHeight * 2)
                {
                    com.androidquery.callback.BitmapAjaxCallback request1 = new com.androidquery.callback.BitmapAjaxCallback();
                    request1.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key", AppSettings.getClientKey());
                    request1.url(UIImagePreview.this.imageUrls[position]);
                    request1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
            
                    UIImagePreview.this.imageLoader.id(imageView).progress((Object) progress).image(request1);
                }
                else
                {
                    com.androidquery.callback.BitmapAjaxCallback request2 = new com.androidquery.callback.BitmapAjaxCallback();
                    request2.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key", AppSettings.getClientKey());
                    request2.url(UIImagePreview.this.imageUrls[position]);
                    request2.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
            
                    UIImagePreview.this.imageLoader.id(imageView).progress((Object) progress).image(request2);    
                }            
            }
            else if(UIImagePreview.this.resourceItems != null && UIImagePreview.this.resourceItems.size() > 0)
            {
                DisplayMetrics metrics = UIImagePreview.this.context.getResources().getDisplayMetrics();
                
                int screenWidth = metrics.widthPixels;        
                int screenHeight = metrics.heightPixels;
    
                if(UIImagePreview.this.resourceItems.get(position).originalWidth >= screenWidth * 2 && UIImagePreview.this.resourceItems.get(position).originalHeight >= screenHeight * 2)
                {
                    com.androidquery.callback.BitmapAjaxCallback request1 = new com.androidquery.callback.BitmapAjaxCallback();
                    request1.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key", AppSettings.getClientKey());
                    request1.url(UIImagePreview.this.imageUrls[position]);
                    request1.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
            
                    UIImagePreview.this.imageLoader.id(imageView).progress((Object) progress).image(request1);
                }
                else
                {
                    if (UIImagePreview.this.imageLoader == null)
                    {
                        UIImagePreview.this.imageLoader = new com.androidquery.AQuery(UIImagePreview.this.context);
                    }
                    
                    com.androidquery.callback.BitmapAjaxCallback request2 = new com.androidquery.callback.BitmapAjaxCallback();
                    request2.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key", AppSettings.getClientKey());
                    request2.url(UIImagePreview.this.imageUrls[position]);
                    request2.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
                    
                    UIImagePreview.this.imageLoader.id(imageView).progress((Object) progress).image(request2);
    
                }            
            }
            else
            {
                com.androidquery.callback.BitmapAjaxCallback request = new com.androidquery.callback.BitmapAjaxCallback();
                request.header("auth_token", AppSettings.getActiveAccessToken()).header("client_key", AppSettings.getClientKey());
                request.url(UIImagePreview.this.imageUrls[position]);
                request.memCache(false).fileCache(true).targetWidth(TibbrUtils.getScreenWidth(container.getContext()) / 2);
                
                UIImagePreview.this.imageLoader.id(imageView).progress((Object) progress).image(request);
            }       

            imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

                // A tap closes the drawer and toggles the overlay. The done button's current
                // visibility decides the direction, so all three views change together.
                public void onPhotoTap(View view, float x, float y)
                {
                    if(downloadSlidingDrawer.isOpened())
                    {
                        downloadSlidingDrawer.animateClose();
                    }
                    
                    try
                    {
                        if(doneButton.getVisibility() == View.VISIBLE)
                        {
                            doneButton.setVisibility(View.INVISIBLE);
                            likeCommentContainer.setVisibility(View.INVISIBLE);
                            likeUnlikeButton.setVisibility(View.INVISIBLE);
                        }
                        else
                        {
                            doneButton.setVisibility(View.VISIBLE);
                            likeCommentContainer.setVisibility(View.VISIBLE);
                            likeUnlikeButton.setVisibility(View.VISIBLE);
                        }
                        
                    }
                    catch(Exception e)
                    {
                    }

                }

            });
            
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                
                // A long press toggles the drawer; returning false leaves the event unconsumed.
                public boolean onLongClick(View v) {
                    if(!downloadSlidingDrawer.isOpened())
                    {
                        downloadSlidingDrawer.animateOpen();
                    }
                    else
                    {
                        downloadSlidingDrawer.animateClose();
                    }
                    return false;
                }
            });
            
            // Set again each time a page is built. The listener reads fileName and downloadUrl
            // when clicked, and loadItemDetails keeps those values on the selected page.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    checkAndDownloadFile(Environment.getExternalStorageDirectory().getPath());
                }
            });
                        
            container.addView(layout,0);            
            return layout;

        }

            public void destroyItem(ViewGroup container, int position, Object object)
            {
                container.removeView((View) object);
            }

    }

    public void onBackPressed()
    {
        this.exitPreview();
        
        super.onBackPressed();
    }
    
    /**
     * Restores the 999 marker so the next preview reads its start page from its own intent, then
     * broadcasts the wall's action string before finishing.
     */
    private void exitPreview()
    {
        if(downloadSlidingDrawer.isOpened())
        {
            downloadSlidingDrawer.animateClose();
        }
        AppConstants.maxRetryLimit=999;
        Intent intent = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
        sendBroadcast(intent);
        
        finish();
    }
    
    private void loadItemDetails(int position)
    {
        // A message model takes precedence over the resource list. For a message, the three values
        // come from parallel lists, and the URL is taken from imageTitles. An out-of-range
        // position is caught and printed, leaving the previous values in place.
        try
        {
            if(messageModel != null)
            {
                this.fileName = messageModel.imageFiles.get(position);
                this.mimeType = messageModel.imageTypes.get(position);
                this.downloadUrl = messageModel.imageTitles.get(position);
            }
            else if(resourceModel != null)
            {
                this.fileName = resourceModel.get(position).fileName;
                this.mimeType = resourceModel.get(position).fileContentType;
                this.downloadUrl = resourceModel.get(position).fileDownloadUrl;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes the external tibbrTemp folder, resets the page marker to 999 and unregisters the two
     * receivers registered in onCreate.
     */
    protected void onDestroy() 
    {
        try
        {
            File tempFile = new File(Environment.getExternalStorageDirectory().getPath(), "tibbrTemp");
            if(tempFile.exists())
            {
                deleteRecursively(tempFile);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        AppConstants.maxRetryLimit=999;
        this.unregisterReceiver(logoutReceiver);
        
        this.unregisterReceiver(downloadCompleteReceiver);
        
        super.onDestroy();
    }
    
    // Deletes a directory together with its contents
    private static boolean deleteRecursively(File dir) 
    {
        // Walks the tree depth first, deleting files and then their folder. The result reports
        // only whether dir itself was deleted: it is false when dir didn't exist or a child
        // couldn't be removed. When listFiles returns null, it returns true without deleting dir.
        if (dir.exists()) 
        {
            File [] files = dir.listFiles();
            if (files == null) 
            {
                return true;
            }
            for(File file : files)
            {
                if (file.isDirectory())
                {
                    deleteRecursively(file);
                } 
                else 
                {
                    file.delete();
                }
            }
        }
        return dir.delete();
    }

    @Override
    protected void onPause()
    {
        // Unregisters the refresh receiver registered in onResume and clears the dots, which
        // onResume rebuilds. The two calls must stay paired, since unregistering a receiver that
        // isn't registered throws.
        super.onPause();
        
        this.context.unregisterReceiver(refreshReceiver);
        
        this.pagingContainer.removeAllViews();
    }

    protected void onResume() 
    {
        super.onResume();
        
        // 999 means no page is stored, so the start page comes from the currentPosition extra.
        // Otherwise the page left in maxRetryLimit is reused, for example after returning from
        // another screen.
        if(AppConstants.maxRetryLimit == 999)
        {
            AppConstants.maxRetryLimit =(Integer)getIntent().getExtras().get("currentPosition");
        }
        loadItemDetails(AppConstants.maxRetryLimit);

        // One 10 x 10 pixel dot per URL, with 7 pixel margins on each side.
        this.navDots = new ImageView[getIntent().getStringArrayExtra("path").length];
        final LinearLayout.LayoutParams paginglayoutParams = new LinearLayout.LayoutParams(10, 10);
        paginglayoutParams.setMargins(7, 0, 7, 0);
        
        this.pagingContainer.setVisibility(View.VISIBLE);
        
        for(int i = 0; 
            i < getIntent().getStringArrayExtra("path").length; 
            i++)
        {                       
            this.navDots[i] = new ImageView(this);
            this.navDots[i].setLayoutParams(paginglayoutParams);
            this.navDots[i].setImageResource(R.drawable.ic_image_nav_dot);

            this.pagingContainer.addView(this.navDots[i]);            
        }

        // The adapter is set on every resume, and then the stored page is selected.
        this.imagePager.setAdapter(this.imageAdapter);
        
        this.imagePager.setCurrentItem(AppConstants.maxRetryLimit);

        this.imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Any scroll hides the like bar and the like button and closes the drawer; a photo tap
            // or a like-section refresh shows them again.
            public void onPageScrolled(int position, float positionOffsetPixels, int arg2)
            {   
                likeCommentContainer.setVisibility(View.GONE);
                likeUnlikeButton.setVisibility(View.GONE);
                if(downloadSlidingDrawer.isOpened())
                {
                    downloadSlidingDrawer.animateClose();
                }
            }
        
            public void onPageSelected(int position)
            {
                // Resets every dot, highlights the selected one, stores the page and reloads its
                // file details.
                for(int i = 0; i < UIImagePreview.this.imageUrls.length; i++)
                {
                    UIImagePreview.this.navDots[i].setImageResource(R.drawable.ic_image_nav_dot);
                }
                
                UIImagePreview.this.navDots[position].setImageResource(R.drawable.ic_image_nav_dot_sel);

                AppConstants.maxRetryLimit = position;
                loadItemDetails(position);
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
        });
       
        this.doneButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Done exits only while it is visible, because a photo tap can hide it.
                if(v.getVisibility() == View.VISIBLE)
                {
                    exitPreview();
                }
            }
        });
        
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v)
            {
                downloadSlidingDrawer.animateClose();
            }
        });
        
        /* Register Broadcast to refresh the Mywall*/
        IntentFilter refreshfilter = new IntentFilter();
        refreshfilter.addAction("refreshmywall");
        // Paired with the unregister call in onPause.
        this.context.registerReceiver(refreshReceiver, refreshfilter, AppConstants.APP_BROADCAST_PERMISSION, null);
        
    }  
    
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() 
    {
        // A "refreshmywall" broadcast becomes refreshCode on the handler, which lowers
        // repliesCount and redraws the counts.
        public void onReceive(Context context, Intent intent)
        {
            Message msg = new Message();
            msg.what=refreshCode;
            handler.sendMessage(msg);
        }
        
    };
    
    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() 
    {
        // A logout broadcast closes the preview.
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
        
    };
    
    /**
     * Fills the bar under the image with the comment count, the like count and the like button.
     * The comment text is hidden at 0 replies and uses the plural label above 1. From 4.1 the like
     * count is likesCount, below it likers.size(); either way the text is the count plus a label,
     * so 1 gives "1 " and the singular like label. The whole bar hides only when replies and
     * likers are both empty.
     */
    private void updateLikeSection()
    {
        this.likeCountView.setVisibility(View.VISIBLE);
        this.commentTextView.setVisibility(View.VISIBLE);                           
        
        if(messageModel.repliesCount==0)
        {
            this.commentTextView.setVisibility(View.GONE);
        }

        // comment or comments based on count
        if(messageModel.repliesCount > 1)
        {
            commentLabel = this.context.getResources().getString(R.string.comments_text);  
        }
        else
        {
            commentLabel = this.context.getResources().getString(R.string.comment_text); 
        }
        
        if(platformVersion >= Float.valueOf("4.1")) 
        {
            if(messageModel.likesCount==0)
            {
                this.likeCountView.setVisibility(View.GONE);
            }  
            else if(messageModel.likesCount > 1)
            {
                likeLabel=this.context.getResources().getString(R.string.likes_text); 
            }
            else
            {
                likeLabel = this.context.getResources().getString(R.string.like_action_text);
            }
            this.likeCountView.setText(messageModel.likesCount+" "+likeLabel+" ");
        }
        else
        {
            if(messageModel.likers.size() == 0)
            {
                this.likeCountView.setVisibility(View.GONE);
            }
            else if(messageModel.likers.size() > 1)
            {
                likeLabel=this.context.getResources().getString(R.string.likes_text); 
            }
            else
            {
                likeLabel = this.context.getResources().getString(R.string.like_action_text);
            }
            this.likeCountView.setText(messageModel.likers.size()+" "+likeLabel+" ");
        }
        
        
        this.likeCommentContainer.setVisibility(View.VISIBLE);
        if(messageModel.repliesCount==0 && messageModel.likers.size() == 0)
        {
            this.likeCommentContainer.setVisibility(View.GONE);
        }
        
        this.commentTextView.setText(messageModel.repliesCount+" "+commentLabel+" ");
        
        // likeUsers refers to the same list as messageModel.likers, so the handler's additions and
        // removals show up in the summaries.
        likeUsers=messageModel.likers;
        this.likeUnlikeButton.setVisibility(View.VISIBLE);
        // The selected icon marks a message the user has liked.
        if(messageModel.actions.contains(unlikeTag))
        {
            this.likeUnlikeButton.setImageResource(R.drawable.ic_tib_like_selected);
        }
        else
        {
            this.likeUnlikeButton.setImageResource(R.drawable.ic_tib_like);
        }
        
        this.likeUnlikeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                likeOrUnlike(false);
            }
        });
    }
    
    /**
     * Rebuilds the count bar and a fresh dialog with a new pager on every call. It doesn't show
     * the dialog; LikeCommentContainerClickListener does. A ColorDrawable of 0 makes the window
     * background transparent.
     */
    private void showLikeCommentDialog()
    {
        if(messageModel !=null)
        {
            updateLikeSection();
            likeCommentDialog = new Dialog(this);
            likeCommentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);                    
            likeCommentDialog.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
            likeCommentDialog.setCanceledOnTouchOutside(true);    
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            dialogView = li.inflate(R.layout.viewpager_for_likecomment_box, null);                       
            likeCommentDialog.setContentView(dialogView);
            likeCommentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                          
            this.likeCommentPager = (ViewPager) likeCommentDialog.findViewById(R.id.viewPagerLikeComment);
            this.likeCommentPager.bringToFront();
            this.likeCommentAdapter = new LikeCommentPagerAdapter();
            this.likeCommentPager.setAdapter(likeCommentAdapter);
            likeCommentContainer.setOnClickListener(new LikeCommentContainerClickListener());
        }
    }

    /**
     * Redraws the counts and sets the existing adapter again so its pages are rebuilt. It relies
     * on showLikeCommentDialog having created likeCommentPager.
     */
    private void refreshLikeSection()
    {
        if(messageModel!=null)
        {
            updateLikeSection();
            likeCommentPager.setAdapter(likeCommentAdapter);
            likeCommentContainer.setOnClickListener(new LikeCommentContainerClickListener());
        }
    }

    /** Sizes the like/comment dialog to the screen and opens it, or the likers list. **/
    private final class LikeCommentContainerClickListener implements View.OnClickListener
    {
        public void onClick(View v) 
        {
            // Applies the same 85/90 and 75/80 percent sizing as onConfigurationChanged; a square
            // display keeps the current size.
            int screenLayout = getScreenOrientation();
            Display ddd = getWindowManager().getDefaultDisplay();
            
            int width=ddd.getWidth();
            int height=ddd.getHeight();
            
            
            ViewGroup.LayoutParams params = dialogView.getLayoutParams();

            if (screenLayout == 1)
            {
                 params.height = (int) (height * 0.85);
                 params.width = (int) (width * 0.90);
                 dialogView.setLayoutParams(params);
             }
             else if (screenLayout == 2)
             {
                 params.height = (int) (height * (0.75));
                 params.width = (int) (width * 0.80);
                 dialogView.setLayoutParams(params);                
             }
            // With no comments, version 4.1 and later open the likers screen by messageId instead
            // of the dialog, while older versions open the dialog on the likers page. With
            // comments, the dialog opens on page 0.
            if(messageModel.repliesCount==0)
            {
                if(platformVersion >= Float.valueOf("4.1"))
                {
                    Intent intent = new Intent(UIImagePreview.this.context, UIShowPeopleList.class);
                    intent.putExtra("controller", "LIKE_USERS");
                    intent.putExtra("id", messageId);   
                    UIImagePreview.this.context.startActivity(intent);
                }
                else
                {
                    likeCommentPager.setCurrentItem(1);
                    likeCommentDialog.show();
                }                              
            }
            else
            {
                likeCommentPager.setCurrentItem(0);
                likeCommentDialog.show();
            }
        }
    }
    
    public void onRequestFailed(Object failureDelegate, IURLRequest request)
    {
        // Code 0 clears the busy state first. A null request or tag is tolerated. Only a "No peer
        // certificate" failure on a like or unlike request, matched by its tag, raises the
        // certificate dialog.
        handler.sendEmptyMessage(0);
        if(failureDelegate != null && request != null)
        {
            if(request.getRequestTag() != null)
            {
                Exception e=(Exception)failureDelegate;
                // Catch certificate errors
                if(e.getMessage()!=null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text)))
                {
                    handler.sendEmptyMessage(certErrorLikeCode);
                }
                else if(e.getMessage()!=null && e.getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))
                {
                    handler.sendEmptyMessage(certErrorUnlikeCode);
                }
            }        
        }
    }
    
    public void onRequestFinished(IURLRequest request)
    {       
        // Maps the request tag to likeCode or unlikeCode for the handler; other tags post nothing.
        Message msg = new Message();
        if( request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text)))
        {
            msg.what=likeCode;
            handler.sendMessage(msg);
        }
        else if(request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))
        {
            msg.what=unlikeCode;
            handler.sendMessage(msg);
        }
    }
    
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false leaves touches that reach the activity unconsumed.
        return false;
    }
}
