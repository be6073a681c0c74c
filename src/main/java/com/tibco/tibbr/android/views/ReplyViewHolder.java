/*
 * Binds one reply message to its row views and carries out what the user does with it. bind fills
 * the row from a Message2: author anchors, body HTML with hashtag, URL and mention links, likes,
 * location, link previews, an image gallery, file rows and the action drawer whose choices go to
 * handleMenuAction. Actions start RequestTask3 or FormSubmitTask requests with this holder as
 * delegate, and onRequestFinished and onRequestFailed turn each request tag into a numeric code
 * for handler, which updates the model, the adapter and the host screen. Previews and downloads
 * run in FileViewTask and DownloadTask through downloadToTemp and downloadFile. They read the
 * assetId, mimeType and fileName that the last attachment or gallery click stored, and a "No peer
 * certificate" failure posts a code that opens showCertificateDialog to retry.
 */
package com.tibco.tibbr.android.views;

import com.androidquery.callback.ImageOptions;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import com.androidquery.AQuery;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.request.ReverseGeocodeTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.AppConstants;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.database.Cursor;
import android.os.Message;
import android.text.ClipboardManager;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.helpers.showDownlodedFile;
import com.tibco.tibbr.android.utilities.NotificationHelper;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.utilities.TlsSocketFactory;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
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
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import com.tibco.tibbr.android.controllers.AudioPlayerActivity;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.utilities.RequestConstants;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.UIMessageEditHistoryActivity;
import com.tibco.tibbr.android.controllers.UIMessageEditPost;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import android.view.View.OnClickListener;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.utilities.ApiUrls;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.request.FormSubmitTask;

/**
 * Row holder for one reply. bind reads the public view fields without assigning them, so whoever
 * creates the holder must fill them first. The constructor takes the host screen's loading overlay
 * so requests can show progress on it.
 */
@TargetApi(11)
public class ReplyViewHolder implements IRequestDelegate {
	/**
	 * Static and shared by every holder: the image preview is handed the clicked message through
	 * this map, which is cleared first so it holds just that one entry, keyed by message id.
	 */
	public static HashMap imageCache = new HashMap<>();
	public static HashMap bitmapCache = new HashMap<>();
	/**
	 * Static map through which the edit action hands over the message being edited;
	 * handleMenuAction clears it before putting the single entry.
	 */
	public static HashMap editedMessages = new HashMap<>();
	static int instanceCount = 0;
	public TextView titleView;
	public LinearLayout headerLayout;
	public ImageView avatar;
	public TextView nameText;
	public ImageView likeIcon;
	public ImageView imageView;
	public Gallery imageGallery;
	public ViewGroup container;
	public LinearLayout attachmentContainer;
	public View divider;
	public RelativeLayout contentLayout2;
	public TextView descriptionText;
	public LinearLayout attachmentsLayout;
	public LinearLayout actionsLayout;
	public RelativeLayout actionsLayout2;
	public RequestTask3 requestTask;
	public TextView counterText;
	public RelativeLayout progressLayout;
	public RelativeLayout progressLayout2;
	public LinkEnabledTextView firstLikerView;
	public LinkEnabledTextView secondLikerView;
	public LinkEnabledTextView likerMoreView;
	public TextView likeCountText;
	public ImageView avatarView;
	/**
	 * Absolute inline URLs of the message's images, one per gallery item in gallery order; the
	 * gallery click loop also uses its length as its bound.
	 */
	private String[] imageUrls;
	private int imageCount;
	/**
	 * One page-indicator dot per gallery image; index i belongs to gallery position i, so the
	 * selection listener can mark dotViews[position].
	 */
	private ImageView[] dotViews;
	private MessageDataSource adapter;
	/**
	 * Holds the model's imageTitles. With downloadUrls (imageTypes) and pendingIds (imageFiles) it
	 * forms three parallel lists read at the clicked gallery position, giving the asset id, mime
	 * type and file name that a later preview or download uses.
	 */
	private ArrayList<String> imagePaths;
	/**
	 * Likers of the bound message. Both like summaries read names from it, and handler codes 3 and
	 * 4 add or remove the current user in place.
	 */
	private ArrayList<User> attachmentList;
	private ActionMode.Callback actionModeCallback;
	/**
	 * DownloadManager id that the completion receiver queries and that the progress dialog's
	 * cancel removes.
	 */
	private long downloadId;
	/**
	 * Keeps bind from registering downloadReceiver a second time when the same holder is bound
	 * again.
	 */
	private boolean receiverRegistered;
	/**
	 * Picks the downloadReceiver path: false opens the finished file at once, true posts a
	 * notification and scans it into the media store.
	 */
	private boolean expanded;
	/**
	 * Handler code posted by downloadToTemp when a request fails with "No peer certificate"; the
	 * certificate dialog's yes button answers it by starting a DownloadTask.
	 */
	private final int maxRetries = 89977;
	private SlidingDrawer actionDrawer;
	private GridView actionsGrid;
	private ImageView closeButton;
	private TextView actionTitle;
	private ImageView arrowIcon;
	private RelativeLayout actionTitleContainer;
	public RelativeLayout footerLayout2;
	/**
	 * Message the action drawer was last opened for. The drawer handlers and handleMenuAction act
	 * on this one, and copy it into message before like or accept requests.
	 */
	Message2 currentMessage;
	private AQuery imageLoader;
	public TextView countLabel;
	public TextView dotView;
	public RelativeLayout footerLayout;
	public ProgressDialog progressDialog;
	public RelativeLayout bottomLayout;
	public HorizontalScrollView attachmentScroll;
	public ImageView btnReload;
	private String locationName;
	/**
	 * Coordinates of the last geo location in the bound message. The location label geocodes them,
	 * and handler code 1 compares latitude with the geocoder's result to pick the map query.
	 */
	private double latitude;
	private double longitude;
	private ReverseGeocodeTask geocodeTask;
	private ArrayList<String> pendingIds;
	private ArrayList<String> downloadUrlList;
	public LinkEnabledTextView authorLinkView;
	private int scrollPosition;
	/**
	 * Current download's request, entity and stream are kept in fields so that the catch and
	 * finally blocks of downloadFile and downloadToTemp can abort the request and release the
	 * stream wherever the failure happened.
	 */
	private HttpGet request;
	private HttpEntity responseEntity;
	private InputStream inputStream;
	private String downloadPath;
	/**
	 * Set when a download failed with "No peer certificate"; the tasks then skip their result
	 * toasts because the certificate dialog has taken over.
	 */
	private boolean cancelled;
	/**
	 * File that downloadReceiver opens with the stored mime type or scans into the media store
	 * when the system download completes.
	 */
	private File downloadFile;
	public TextView nameView;
	public TextView subtitleView;
	/**
	 * Id of the bound message, copied in bind; the likers list screen is opened with it.
	 */
	int messageId;
	Message2 message;
	public TextView dateView;
	public ImageView iconView;
	public TextView bodyView;
	public TextView descriptionView;
	public ImageView photoView;
	public TextView timestampView;
	/**
	 * Text set by FileViewTask.openFile when no app can view the file; openFile returns it and
	 * onPostExecute shows it as a toast.
	 */
	String errorText = null;
	
	/**
	 * Server "error" text from a failed downloadToTemp response; FileViewTask's onPostExecute
	 * toasts it when it is not blank.
	 */
	private String errorMessage = null;
	
	/**
	 * Absolute URL of the file FileViewTask previews: set in onPreExecute on the UI thread, read
	 * by openFile in the background and cleared in onPostExecute.
	 */
	String defaultText = "";
	public ImageView likeButton;
	public String text;
	public RelativeLayout contentLayout;
	private final String logTag = ReplyViewHolder.class.getSimpleName();
	
	/* operation codes */
	final int itemWidth = 1;
	final int itemHeight = 2;
	/**
	 * Handler code for a finished unlike. onRequestFinished posts the literal 4, so this value and
	 * that literal must stay equal or the branch is never reached.
	 */
	final int msgUnlike = 4;
	/**
	 * Handler code for an unlike that failed with "No peer certificate"; the dialog's retry
	 * resends through sendLikeRequest(true), which unlikes again because the actions did not
	 * change.
	 */
	private int msgSendEmail = 102;
	/**
	 * Handler code for a finished convert-to-answer. onRequestFinished posts the literal 6, so the
	 * two must match.
	 */
	final int msgRemove = 6;
	final int msgDeleteFailed = 103;
	
	/* defaults */
	AppSettings defaultImages = AppSettings.getInstance();
	/**
	 * File resources of the bound message, used on 4.1 and later to size the gallery and passed to
	 * the image preview; assetModels below plays the same part on earlier versions with Attachment
	 * items.
	 */
	public ArrayList<FileResource> recipients = new ArrayList<FileResource>();
	
	/* assets */
	public ArrayList<Attachment> assetModels = new ArrayList<Attachment>();
	
	/*** download manager */			 
	private DownloadManager downloadManager = null;
	
	/**
	 * An actions list that contains "unlike" means the current user already likes the message. The
	 * like and unlike buttons, the drawer menu, both like summaries and the like requests all
	 * branch on this key.
	 */
	private String currentUserLikeKey = "unlike";
	
	/**
	 * Actions on the message's answer: the answer's actions holding acceptKey offer accept, and
	 * holding unacceptKey offer unaccept.
	 */
	private String acceptKey = "accept";
	
	/* tag filter for message view holder */
	public String filterTag = null;
	private String unacceptKey = "unaccept";
	private String mimeType;
	String assetId;
	String contentType;
	
	final int mediaRequestCode = 3;
	
	/**
	 * Handler code for a like that failed with "No peer certificate"; the dialog's yes button
	 * resends through sendLikeRequest(true).
	 */
	private int bytesRead = 101;
	/**
	 * Maps each attachment row's key from counter to the FileResource or Attachment that row was
	 * built from, so a click reads back its own item even after more rows are added.
	 */
	HashMap<Integer, Object> attachmentMap = new HashMap<Integer, Object>();
	
	/**
	 * Handler code posted by downloadFile on a "No peer certificate" failure; the dialog's yes
	 * button answers it by starting a FileViewTask.
	 */
	private int downloadCode = 99899555;
	private int retryCount;
	private int pageIndex;
	
	/**
	 * Receives request results and runs them on the looper of the thread that built the holder.
	 * Every message first hides the loading overlay, so code 2, which has no branch of its own,
	 * does only that. The code numbers come from onRequestFinished and onRequestFailed.
	 */
	@SuppressWarnings("rawtypes")
	public Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public final void handleMessage(Message msg) {
			if (progressLayout2!= null){
				progressLayout2.setVisibility(View.GONE);
			}
    		// Copy of the logged-in user built from AppSettings; the like branch appends it to the
    		// likers so the row shows the user's like without fetching the list again.
    		User user = new User();
    		user.id = AppSettings.getLoggedInUserId();
    		user.firstName = AppSettings.getUserFirstName();
    		user.lastName = AppSettings.getUserLastName();
    		user.login = AppSettings.getLoggedInUserLoginName();

    		// Code 1 is what onRequestFinished sends for any tag it does not list; this branch
    		// reads conversation, the reverse geocode started from the location label. When the
    		// geocoder has an address and its latitude equals the stored one, the map searches
    		// that address at zoom 14; otherwise it opens the raw point, such as "geo:51.5,-0.12".
    		// Any failure, a null conversation included, is only printed.
    		if (msg.what == 1) {
    			try{ 	
     	       		if (conversation.address!=null){
     	       			if (conversation.latitude==latitude){
     	       				String geoURIString = "geo:0,0?q=" + Uri.encode(conversation.address) + "&z=14"; 
     	       				Uri lct = Uri.parse(geoURIString); 							
     	       				context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, lct));
     	       			}else{
     	       				String geoURIString = "geo:" + latitude+ "," + longitude;							
     	       				context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoURIString)));
     	       			}
     	       		}else{
     	       			String geoURIString = "geo:" + latitude+ "," + longitude;							
     	       			context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoURIString)));
     	       		}
				}catch(Exception e){
					e.printStackTrace();
				}
    		
    		} else if (msg.what == msgRemove) {
    			
    			// Code 6, a finished convert-to-answer. The branch casts the host to
    			// UIQueryMessageDetailScreen, so it assumes that host. The reply leaves both
    			// adapter lists, the question's reply counters drop by one, and the matching entry
    			// leaves the question's cached replies.
    			HashMap<String, String> c = new HashMap<String, String>();
    			c.put("parent_id", String.valueOf(message.parentId));
    			AppSettings.getInstance();
    			
				((UIQueryMessageDetailScreen)context).questionFragment.replyCount = ((UIQueryMessageDetailScreen)context).questionFragment.replyCount -1; 
				// The message is removed from the adapter's main list and from its extraMessages
				// list, with a refresh after each removal.
				adapter.remove(message);
				adapter.lastSortId = adapter.lastSortId;
				adapter.notifyDataSetChanged();
				
				adapter.extraMessages.remove(message);
				adapter.lastSortId = adapter.lastSortId;
				adapter.notifyDataSetChanged();
				
				((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount = ((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount -1;
				// Removes the cached reply whose id equals the converted message's id.
				for (int i = 0;i<((UIQueryMessageDetailScreen)context).questionFragment.message.replies.size();i++){
    				if (((UIQueryMessageDetailScreen)context).questionFragment.message.replies.get(i).id == message.id){
    					((UIQueryMessageDetailScreen)context).questionFragment.message.replies.remove(i);
    				}
    			}
				
				// Once two or fewer replies remain, the question shows all of them.
				if (((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount <=2){
					((UIQueryMessageDetailScreen)context).questionFragment.showAllReplies();
				}
				
				// Broadcasts the new reply count under the notifyReplyCount action, so any
				// receiver registered for it sees the updated number.
				Intent intent = new Intent();
                intent.putExtra("replycount",((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount);
				intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
                context.sendBroadcast(intent);
                
                // The conversion request was given the message and adapter in handleMenuAction;
                // the answer fragment selects that message.
                Message2 answerMessage = requestTask.message;
                ((UIQueryMessageDetailScreen)context).answerFragment.selectedMessage = answerMessage;

    		} else if (msg.what == 3) {
    			
    			// Code 3, a finished like. Model and buttons switch to the liked state in place:
    			// the like button hides, unlike shows, the current user joins the likers, "like"
    			// is swapped for "unlike" and likesCount rises by one.
    			HashMap<String, String> c = new HashMap<String, String>();
    			c.put("parent_id", String.valueOf(message.parentId));
    			AppSettings.getInstance();
    			
    			likeButton.setVisibility(View.GONE);
    			unlikeButton.setVisibility(View.VISIBLE);
    			message.likers.add(user);  		
    			        			
    			message.actions.remove("like");
    			message.actions.add("unlike");
    			
    			likeCountText.setVisibility(View.VISIBLE);
    			likesLabel.setVisibility(View.VISIBLE);
    			
    			message.likesCount = message.likesCount+ 1;
				
				// On 4.1 and later the count shown is the server total likesCount; earlier
				// versions count the likers list. Example: likesCount 4 with 3 likers listed shows
				// 5 on 4.1 and later after this like, and 4 before it.
				if(osVersion>=Float.valueOf("4.1")){
					updateLikeViews();
					if (message.likesCount>0){
						likeCountText.setText(message.likesCount +"");
					}
    			}else{
    				updateLikeSummary();
    				if (message.likers.size()>0){
						likeCountText.setText(message.likers.size() +"");
					}
    			}

    		} else if (msg.what == msgUnlike) {
    			
    			// Code 4, a finished unlike, mirrors code 3. Likers whose id is the logged-in user
    			// are removed, "unlike" goes back to "like" and likesCount drops by one.
    			HashMap<String, String> c = new HashMap<String, String>();
    			c.put("parent_id", String.valueOf(message.parentId));
    			AppSettings.getInstance();
    			
    			likeButton.setVisibility(View.VISIBLE);
    			unlikeButton.setVisibility(View.GONE);

    			for(int i=0;i<message.likers.size();i++){
	        		if(message.likers.get(i).id == AppSettings.getLoggedInUserId()){
	        			message.likers.remove(i);
	        		}
	        	}
    			
    			message.actions.remove("unlike");
    			message.actions.add("like");

    			message.likesCount = message.likesCount- 1;

    			// A count that reaches zero hides both the count and its label; otherwise both
    			// show the new number. Example: likesCount 1 becomes 0 and both views hide.
    			if(osVersion>=Float.valueOf("4.1")){
    				updateLikeViews();
    				if (message.likesCount==0){
    					likeCountText.setVisibility(View.GONE);
    					likesLabel.setVisibility(View.GONE);
    				}else{
    					likesLabel.setVisibility(View.VISIBLE);
    					likeCountText.setVisibility(View.VISIBLE);
    					if (message.likesCount>0){
    						likeCountText.setText(message.likesCount +"");
    					}
    				}
    			}else{
    				updateLikeSummary();
    				if (message.likers.size()==0){
    					likeCountText.setVisibility(View.GONE);
    					likesLabel.setVisibility(View.GONE);
    				}else{
    					likesLabel.setVisibility(View.VISIBLE);
    					likeCountText.setVisibility(View.VISIBLE);
    					if (message.likers.size()>0){
    						likeCountText.setText(message.likers.size() +"");
    					}
    				}
    			}

    		}else if (msg.what == bottomInset) {
    			
    			// Code 5, a finished delete. This UIReplyScreen block is separate from the if/else
    			// chain below it. Each host block lowers the host's reply counters, removes the
    			// row from both adapter lists and the host's cached replies, shows all replies
    			// when two or fewer are left, and broadcasts the new count.
    			if (context instanceof UIReplyScreen){ 
    				HashMap<String, String> c = new HashMap<String, String>();
    				c.put("parent_id", String.valueOf(message.parentId));
    				AppSettings.getInstance();	    		
		    		
		    		((UIReplyScreen)context).replyCount = ((UIReplyScreen)context).replyCount -1;
		    		adapter.remove(message);
					adapter.lastSortId = adapter.lastSortId;
					adapter.notifyDataSetChanged();
					
					adapter.extraMessages.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    					
    				((UIReplyScreen)context).message.repliesCount = ((UIReplyScreen)context).message.repliesCount -1;
    				for (int i = 0;i<((UIReplyScreen)context).message.replies.size();i++){
	    				if (((UIReplyScreen)context).message.replies.get(i).id == message.id){
	    					((UIReplyScreen)context).message.replies.remove(i);
	    				}
	    			}
    					
    				if (((UIReplyScreen)context).message.repliesCount <= 2){			
    					((UIReplyScreen)context).showAllReplies();
	    			}
    					
	    			Intent intent = new Intent();
	                intent.putExtra("replycount",((UIReplyScreen)context).message.repliesCount);
					intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
	                context.sendBroadcast(intent);
    			}
    			
    			// The event and query detail screens repeat the same steps on their own fields;
    			// the event screen calls showAllComments in place of showAllReplies.
    			if (context instanceof EventDetailActivity){
    				HashMap<String, String> c = new HashMap<String, String>();
    				c.put("parent_id", String.valueOf(message.parentId));
    				AppSettings.getInstance();
    				
    				((EventDetailActivity)context).replyCount = ((EventDetailActivity)context).replyCount -1; 
    				adapter.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
    				adapter.extraMessages.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
    				((EventDetailActivity)context).message.repliesCount = ((EventDetailActivity)context).message.repliesCount -1;
    				for (int i = 0;i<((EventDetailActivity)context).message.replies.size();i++){
	    				if (((EventDetailActivity)context).message.replies.get(i).id == message.id){
	    					((EventDetailActivity)context).message.replies.remove(i);
	    				}
	    			}
    				if (((EventDetailActivity)context).message.repliesCount <= 2){			
    					((EventDetailActivity)context).showAllComments();
	    			}
    				
    				Intent intent = new Intent();
                    intent.putExtra("replycount",((EventDetailActivity)context).message.repliesCount);
   					intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
   	                context.sendBroadcast(intent);
   	               
    			}else if (context instanceof UIQueryMessageDetailScreen){
    				HashMap<String, String> c = new HashMap<String, String>();
    				c.put("parent_id", String.valueOf(message.parentId));
    				AppSettings.getInstance();
    				
    				((UIQueryMessageDetailScreen)context).questionFragment.replyCount = ((UIQueryMessageDetailScreen)context).questionFragment.replyCount -1; 
    				adapter.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
    				adapter.extraMessages.remove(message);
    				adapter.lastSortId = adapter.lastSortId;
    				adapter.notifyDataSetChanged();
    				
					((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount = ((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount -1;
					for (int i = 0;i<((UIQueryMessageDetailScreen)context).questionFragment.message.replies.size();i++){
	    				if (((UIQueryMessageDetailScreen)context).questionFragment.message.replies.get(i).id == message.id){
	    					((UIQueryMessageDetailScreen)context).questionFragment.message.replies.remove(i);
	    				}
	    			}
					
					if (((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount <=2){
    					((UIQueryMessageDetailScreen)context).questionFragment.showAllReplies();
    				}
    				
    				Intent intent = new Intent();
                    intent.putExtra("replycount",((UIQueryMessageDetailScreen)context).questionFragment.message.repliesCount);
   					intent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
   	                context.sendBroadcast(intent);
    			}else if(context instanceof UIScreenSingleReply){
    				
    				// The single-reply screen has no counters, so the row is removed and the
    				// screen then closes.
    				adapter.remove(message);
    				adapter.notifyDataSetChanged();
    				
    				//close the activity
    				((UIScreenSingleReply)context).finish();
    			}
    		}else if (msg.what == bytesRead) {
    			// Each certificate-failure code opens the same dialog with its own code, and the
    			// dialog's yes button uses that code to choose which request to retry.
    			showCertificateDialog(bytesRead);
    		}else if (msg.what == maxRetries) {
    			showCertificateDialog(maxRetries);
    		}else if (msg.what == msgSendEmail) {
    			showCertificateDialog(msgSendEmail);
    		}else if (msg.what == deleteFailedWhat) {
    			showCertificateDialog(deleteFailedWhat);
    		}else if (msg.what == downloadCode) {
    			showCertificateDialog(downloadCode);
    		}
		}
	};
	
	/**
	 * When the download completes, the {@link BroadcastReceiver} either opens the
	 * downloaded file or shows a notification for it.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Look up the stored download
			DownloadManager.Query query = new DownloadManager.Query();
			// Queries the status of this holder's download id. With no matching row, found is
			// false, status stays 0 and nothing happens. The cursor is closed before any UI work.
			query.setFilterById(downloadId);
			Cursor c = downloadManager.query(query);
			boolean found = c.moveToFirst();
			int status = found ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : 0;
			c.close();
			if (found) {
				if (DownloadManager.STATUS_SUCCESSFUL == status) {

					// When not expanded, the progress dialog is dismissed and the file opens with
					// the stored mime type; if no app can view it, the intent is dropped without a
					// message.
					if(!expanded){
						 if(progressDialog!=null){
		            			progressDialog.dismiss();
		            		}
					    Intent newIntent = new Intent(Intent.ACTION_VIEW);
		                newIntent.setDataAndType(Uri.parse("file://" + downloadFile),owner.mimeType);
		                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		                try {
		          			owner.context.startActivity(newIntent);
		          		} catch (ActivityNotFoundException e) {
		         		}
					}else{
						// Notification ids run from 1 to 100 and then wrap: at 100 the counter is
						// reset to 0 and incremented, so the next id is 1. The id is also the
						// PendingIntent request code, which keeps up to 100 pending file intents
						// apart.
						if (notificationId == 100){
							notificationId = 0;
						}
				        notificationId++;
				         
				        Intent fileIntent = new Intent(ReplyViewHolder.this.context, showDownlodedFile.class);
				        fileIntent.putExtra("filetype",mimeType );
				        // The notification opens the file at <external storage>/tibbr/<fileName>,
				        // the folder downloadFile writes to.
				        fileIntent.putExtra("filepath",Environment.getExternalStorageDirectory().getPath() + "/tibbr/"+fileName );
				   
				        PendingIntent pIntent = PendingIntent.getActivity(ReplyViewHolder.this.context, notificationId, fileIntent, 0);
				 
				        NotificationManager notificationManager = (NotificationManager) ReplyViewHolder.this.context.getSystemService(Context.NOTIFICATION_SERVICE);
				        Notification notification  = NotificationHelper.buildDownloadNotification(ReplyViewHolder.this.context, fileName, pIntent);
				        notificationManager.notify(notificationId, notification);
				       
				        // A media scan broadcast for the new file lets media apps list it.
				        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				        Uri contentUri = Uri.fromFile(downloadFile);
				        mediaScanIntent.setData(contentUri);
				        owner.context.sendBroadcast(mediaScanIntent);
					}					
				}
			}
		}

	};
	
	/**
	 * Listener for the action drawer's buttons. It clears the drawer's background first and closes
	 * the drawer last. bind attaches it to the cancel and close buttons, whose ids match no case,
	 * so for those two it only clears the background and closes the drawer.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@SuppressWarnings({ "unused", "unchecked" })
		@Override
		public final void onClick(View v) {
						
			bottomLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
			
			switch (v.getId()) {
			
				case R.id.announcementButton: {
						
					// The announce and add screens are handed the message through the static
					// messageMap, cleared first so it holds only this message, with its id also in
					// the intent.
					Intent intent = new Intent(context, UIAnnounceScreen.class);
					messageMap.clear();
					messageMap.put(currentMessage.id, currentMessage);
					intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
				    intent.putExtra("messageId", currentMessage.id);
					context.startActivity(intent);
					
					break;
				}
				
				case R.id.hideButton: {
					
					// Hiding asks for confirmation first; OK calls toggleHidden and Cancel only
					// dismisses.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getResources().getString(R.string.alert_hide_message_text));
					builder.setPositiveButton(context.getResources().getString(R.string.ok_text_capital_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									toggleHidden();
								}
							});
					builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.show();	
					
					break;
				}
				
				case R.id.addButton: {
						
					Intent intent = new Intent(context, UIAddToMessageSubject.class);
					messageMap.clear();
					messageMap.put(currentMessage.id, currentMessage);
					intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
				    intent.putExtra("messageId", currentMessage.id);
					context.startActivity(intent);		
					
					break;
				}
				
				case R.id.emailButtom: {
					Intent intent = new Intent(context, UIPostEmail.class);
					intent.putExtra("messageId", currentMessage.id);
					context.startActivity(intent);
					break;
					
				}
				
				case R.id.copyLinkButton: {
						
					// Permalink built as scheme + domain + "/tibbr/#!/messages/" + id, so id 42
					// ends in "/tibbr/#!/messages/42".
					String linkURL = AppSettings.getUrlScheme()+ AppSettings.getDomainName()+"/tibbr/#!/messages" 
							+ "/"+ currentMessage.id;
					
					// The link is copied through the text clipboard service, and a dialog then
					// shows the copied link until OK is pressed; touching outside does not close
					// it.
					ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText(linkURL);
					
					final Dialog dialog = new Dialog(context, R.style.MyThemeDialogCustom);
					dialog.setContentView(R.layout.dialog_box_copied_link);
					dialog.setCanceledOnTouchOutside(false);
					TextView headerText = (TextView) dialog.findViewById(R.id.dialogHeaderTextView);
					headerText.setText(context.getResources().getString(R.string.you_have_copied_this_link_text));
					TextView linkText = (TextView) dialog.findViewById(R.id.messagelinkText);
					linkText.setText(linkURL);
					Button okey = (Button) dialog.findViewById(R.id.okeyButton);
					okey.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					
					break;
				}
				
				case R.id.showButton: {	
					convertToAnswer();
					break;
					
				}
			}

			// Whatever the button, an open drawer is closed after its action.
			if (actionDrawer!=null && actionDrawer.isOpened()) {
				actionDrawer.animateClose();
			}
		}
	};
	/**
	 * Host screen the holder was built with. The code casts it to Activity and to specific screen
	 * classes, so it must be an activity.
	 */
	public Context context;
	ReplyViewHolder holder;
	private TibbrUtils helper;
	public RelativeLayout container2;
	TextView progressText;
	/**
	 * Source of unique attachment row keys; incrementAndGet makes the first key 1 and never reuses
	 * one within this holder.
	 */
	AtomicInteger counter;
	/**
	 * Set in the constructor from the first three characters of the version string. Comparisons
	 * with 4.1 pick the FileResource and likesCount code paths over the older Attachment and
	 * likers-list ones.
	 */
	private float osVersion; // Android OS version, used for memory management


	/**
	 * Last reverse geocode started from the location label; handler code 1 reads its address and
	 * latitude.
	 */
	private ReverseGeocodeTask conversation;
	public TextView descriptionViewTwo;
	/**
	 * Name of the file chosen by the latest attachment or gallery click. downloadFile and
	 * startDownload2 use it for the local file, and the no-viewer messages take its extension.
	 */
	String fileName;
	/**
	 * Handler code for a finished delete. onRequestFinished posts the literal 5, so the two must
	 * stay equal.
	 */
	final int bottomInset = 5;
	final int itemMargin = 0;
	/**
	 * Always this holder, set in the constructor; the inner tasks and listeners reach holder
	 * fields through it.
	 */
	ReplyViewHolder owner;

	/**
	 * Text-selection menu for the body, rebuilt on every bind.
	 */
	private ActionMode.Callback actionCallback;
	/**
	 * Adapter position from bind; handleMenuAction adds a host-specific offset to it when it opens
	 * the reply.
	 */
	private int position;
	private ArrayList<String> downloadUrls;
	public LinkEnabledTextView linkTextView;
	public LinkEnabledTextView secondLinkTextView;
	public ImageView unlikeButton;
	public TextView likesLabel;
	public ImageView badgeView;
	public ImageView moreActionIcon;

	/**
	 * Escapes a name before it goes inside an anchor, so markup in a name stays text;
	 * String.valueOf turns null into "null" instead of throwing.
	 */
	private static String htmlEncodeText(Object value) {
		return TextUtils.htmlEncode(String.valueOf(value));
	}

	/**
	 * Saves the chosen attachment into <external storage>/tibbr and opens it. The boolean argument
	 * chooses the https socket factory inside downloadFile. The closing toast shows
	 * downloadMessage, which downloadFile fills with the success or error text, and is skipped
	 * when a certificate failure set cancelled.
	 */
	final class DownloadTask extends AsyncTask {

		private DownloadTask() {
		}
		
		@Override
		protected void onPostExecute(Object result) {
			if(!cancelled)
			Toast.makeText(
					context,
					downloadMessage,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(context, context.getResources().getString(R.string.downloading_text), Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// owner.assetId is the path stored by the last attachment or gallery click, made
			// absolute with buildFullUrl; the file is written under the external storage root.
			downloadFile(((Boolean) params[0]).booleanValue(), TibbrUtils.buildFullUrl(owner.assetId), Environment.getExternalStorageDirectory().getPath(), true);
			return null;
		}
		

	}
	

	
	/**
	 * Fills this holder's views from messageModel and wires every click, storing the adapter and
	 * position it belongs to. A null model leaves the row untouched. Any exception inside is
	 * printed, reported and logged, and then the host activity is finished, so a bind failure
	 * closes the screen.
	 */
	public final void bind(final Message2 messageModel, MessageDataSource adapter,
			int position, final AQuery imageLoader2, View view) {
		try {
			if (messageModel != null) {
				this.adapter = adapter;
				this.position = position;
		
				this.message = messageModel;
				final Message2 model = message;
				// The file rows and the gallery start hidden; later steps show them again only
				// when this message has files or images.
				attachmentContainer.setVisibility(View.GONE);
				imageGallery.setVisibility(View.GONE);
				final ArrayList<Link> links = messageModel.links;
				final ArrayList<Attachment> assets = messageModel.assets;
				final ArrayList<GeoLocation> geoLocations = messageModel.geoLocations;
				
				attachmentList = messageModel.likers;
				
				final User user = messageModel.user;
				// recycle(view) ties the AQuery to this row's view before any image is loaded into
				// it.
				imageLoader = imageLoader2.recycle(view);
				if (this.avatar != null) {
					try {
		
						AQuery loader = imageLoader2.recycle(view);
						
						// The preset shown while loading is the cached avatar or, failing that,
						// the missing-person drawable; memory caching is on and file caching off.
						ImageOptions options = new ImageOptions();
						Bitmap bitmap = loader.getCachedImage(TibbrUtils.extractUrlField(user.profileImageUrl, 3));
						
						if(bitmap == null){
							bitmap = BitmapFactory.decodeResource(context.getResources(),
									R.drawable.ic_missing_people_image_medium);
						}
						
						options.memCache = true;
						options.fileCache = false;
						
						options.preset = bitmap;
						
						AQuery localImageLoader = loader.id(avatar);
						localImageLoader.image(TibbrUtils.extractUrlField(user.profileImageUrl, 3), options);
		
							
							// For the logged-in user's own reply, a changed profile image or full
							// name is saved to AppSettings and announced with a
							// TIBBR_PROFILE_CHANGE broadcast, one broadcast per changed field.
							if(AppSettings.getLoggedInUserId() == user.id){
								if (!user.profileImageUrl.equalsIgnoreCase(AppSettings.getLoggedInUserProfileImage())) {
									AppSettings.setLoggedInUserProfileImage(user.profileImageUrl);
									Intent broadCast = new Intent("TIBBR_PROFILE_CHANGE");
									context.sendBroadcast(broadCast);
								}
								
								if (!user.fullName.equalsIgnoreCase(AppSettings.getUserFullName())) {
									AppSettings.setUserFullName(user.fullName);
									Intent broadCast = new Intent("TIBBR_PROFILE_CHANGE");
									context.sendBroadcast(broadCast);
								}
							}
						
					} catch (Exception e) {

					}
					
					
					// The wall screen receives a new User holding only the id, login and first and
					// last names.
					avatar.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							User user2 = new User();
							user2.id = user.id;
							user2.login = user.login;
							user2.firstName = user.firstName;
							user2.lastName = user.lastName;
							Intent intent = new Intent (context, UIUserWallScreenPager.class);
							intent.putExtra("userModel", user2);
							context.startActivity(intent);
						}
					});
				}
				
				// Registered once per holder no matter how often it is bound, listening for
				// DownloadManager completions.
				if (!receiverRegistered) {
					context.registerReceiver(downloadReceiver, new IntentFilter(
					        DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					receiverRegistered = true;
				}
			
				
				// A new progress dialog on each bind. Cancelling it also removes the
				// DownloadManager entry for downloadId; downloadManager is looked up below and
				// read only when cancel happens.
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage(context.getResources().getString(
						R.string.loading_text));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setProgress(0);
				progressDialog.setIndeterminate(true);
			
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		
					@Override
					public void onCancel(DialogInterface dialog) {
		
						dialog.dismiss();
						downloadManager.remove(downloadId);
					}
				});
				downloadManager = (DownloadManager) context
						.getSystemService(Context.DOWNLOAD_SERVICE);
		
				
				// Author line: one anchor per user in the app's own scheme,
				// <scheme>://tibbr/User/<id>/<name>, with the person being answered after " > "
				// when the message is a reply to someone.
				if (authorLinkView != null) {
					
					String autherName = "";
					String userName = htmlEncodeText(user.fullName);
					if (messageModel.replyUser != null) {
						String targetUserName = htmlEncodeText(messageModel.replyUser.fullName);
						autherName = "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "User"
								+ "/" + user.id + "/" + userName + "\'> "
								+ userName + " </a> > " + "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "User" + "/" + messageModel.replyUser.id
								+ "/" + targetUserName + "\'> "
								+ targetUserName + " </a>";
					} else {
						autherName = "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "User"
								+ "/" + user.id + "/" + userName + "\'> "
								+ userName + " </a>";
					}
			
					authorLinkView.setText(Html.fromHtml((autherName)));
					authorLinkView.setMovementMethod(LinkMovementMethod
							.getInstance());
					// false draws the anchors black and without underline. LinkMovementMethod is
					// set before this call, which makes the TextView keep Spannable text for
					// setLinkUnderline to change.
					setLinkUnderline(authorLinkView, false);
				}
				// With mentions enabled the body passes through three rewrites, hashtags, then
				// URLs, then @[Type:id|name] mentions, before it is rendered as HTML.
				if (AppSettings.isMentions()) {
					String updateMessage = "";
					
					// Rich content is used when present and different from the plain content,
					// compared trimmed and ignoring case; a space is inserted before each
					// "@[User:" token. When the two match, the plain content is used, with "&nbsp"
					// or "&nbsp;" turned into spaces if it holds an http or https link.
					if (messageModel.richContent == null || !messageModel.content.trim().equalsIgnoreCase(messageModel.richContent.trim().toLowerCase())) {
				         if (messageModel.richContent != null && !"".equals(messageModel.richContent)) {
							updateMessage = messageModel.richContent;
							
							if (updateMessage.contains("@[User:")) {
								
								updateMessage = updateMessage.replace("@[User:", " @[User:");
								
							}
				         } else {
				        	 updateMessage = messageModel.content;
				         }
					} else {
						if(messageModel.content.contains("http://") || messageModel.content.contains("https://")){
							updateMessage = messageModel.content.replaceAll("&nbsp;?", " ");
						}else{
							updateMessage = messageModel.content;
						}
					}
		
					
					updateMessage = TibbrUtils.stripHtmlParagraphs(updateMessage);
					// Length before any anchors are added; the copy action strips the "(continue)"
					// link only when this exceeds 1500.
					scrollPosition = updateMessage.length();
					// A hashtag matches at the very start or after whitespace, and the whitespace
					// belongs to the match. Example: "hi #news" becomes "hi<a
					// href='<scheme>://tibbr/messages/ #news'> #news</a>", so both the href and
					// the text keep the space. "a#b" does not match.
					Pattern MY_PATTERN = Pattern
							.compile("^#\\w+|\\s#\\w+");
					Matcher mat = MY_PATTERN.matcher(updateMessage);
					StringBuffer sb = new StringBuffer(
							updateMessage.length());
					while (mat.find()) {
		
						mat.appendReplacement(sb, "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "messages/"
								+ mat.group() + "'>" + mat.group() + "</a>");
		
					}
					mat.appendTail(sb);
					
					String url = sb.toString();

					MY_PATTERN = Pattern
							.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					mat  = MY_PATTERN.matcher(url);
					sb = new StringBuffer(url.length());
					while (mat.find()) {
		
						mat.appendReplacement(sb, "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "url/"
								+ mat.group() + "'>" + mat.group() + "</a>");
		
					}
					mat.appendTail(sb);

					final StringBuffer sb2 = new StringBuffer(
							sb.toString().length());
		
					// Mentions: "@[User:42|Name]" yields group 1 "User", group 2 "42" and group 3
					// "Name" and becomes an anchor to <scheme>://tibbr/User/42/Name. Any type
					// other than User, Subject, Message or Group becomes the name in bold.
					// quoteReplacement keeps a $ or \ in the name literal.
					MY_PATTERN = Pattern
							.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]");
					mat = MY_PATTERN.matcher(sb.toString());
		
					while (mat.find()) {
		
						if (mat.group(1).equalsIgnoreCase("User")
								|| mat.group(1).equalsIgnoreCase("Subject")
								|| mat.group(1).equalsIgnoreCase("Message")
								|| mat.group(1).equalsIgnoreCase("Group")) {
		
							mat.appendReplacement(sb2, Matcher.quoteReplacement(
									"<a href=\'" + "com.tibco.tibbr.android://tibbr/"
											+ mat.group(1) + "/"
											+ mat.group(2) + "/"
											+ mat.group(3) + "'> "
											+ mat.group(3) + " </a>"));
						} else {
		
							mat.appendReplacement(sb2, Matcher.quoteReplacement("<b>" + mat.group(3)
									+ "</b>"));
		
						}
		
					}
		
					mat.appendTail(sb2);
		
					
					try {
						
						// Bodies over 1500 characters, anchor markup included, are cut at 1500 and
						// then back to the last space, and a "(continue)" anchor to
						// messageDetail/<id>/true is appended. Example: 1600 characters whose last
						// space in the first 1500 is at index 1490 keep characters 0 to 1489; with
						// no space all 1500 are kept.
						if(sb2.toString().length()>1500){
							
							String updateMessageShort = sb2.toString().substring(0, 1500);
							updateMessageShort = updateMessageShort.lastIndexOf(" ") < 0 ? updateMessageShort : updateMessageShort.substring(0, updateMessageShort.lastIndexOf(" "));
							
							bodyView.setText(Html.fromHtml(updateMessageShort,null, new ListItemTagHandler()));
							bodyView.append(Html.fromHtml("<a href=\'" + "com.tibco.tibbr.android://tibbr/"
									+ "messageDetail" + "/"+ messageModel.id + "/true" + "'> (" 
									+ context.getResources().getString(
											R.string.continue_text) + ")</a>"));
							bodyView.setMovementMethod(LinkMovementMethod.getInstance());
							setLinkUnderline(bodyView, true);
							
						}else{
							bodyView.setText(Html.fromHtml(sb2.toString(),null, new ListItemTagHandler()));
							bodyView.setMovementMethod(LinkMovementMethod.getInstance());
							setLinkUnderline(bodyView, true);
							
						}
					} catch (Exception e) {
						// If rendering throws, the raw content is shown without any links.
						bodyView.setText(messageModel.content);
					}
				}else {
					// Without mentions only URLs are linked, on the raw content, and the same
					// 1500-character cut and "(continue)" link apply.
					String url = "";
					
					Pattern MY_PATTERN = Pattern
							.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					url = messageModel.content;
					scrollPosition = url.length();
					Matcher mat  = MY_PATTERN.matcher(url);
					StringBuffer sb = new StringBuffer(url.length());
					
					while (mat.find()) {
		
						mat.appendReplacement(sb, "<a href=\'"
								+ "com.tibco.tibbr.android://tibbr/" + "url/"
								+ mat.group() + "'>" + mat.group() + "</a>");
		
					}
					mat.appendTail(sb);
		
					if (bodyView != null) {
						try {
							if(sb.toString().length()>1500){
								
								String updateMessageShort = sb.toString().substring(0, 1500);
								updateMessageShort = updateMessageShort.lastIndexOf(" ") < 0 ? updateMessageShort : updateMessageShort.substring(0, updateMessageShort.lastIndexOf(" "));
								
								bodyView.setText(Html.fromHtml(updateMessageShort,null, new ListItemTagHandler()));
								bodyView.append(Html.fromHtml("<a href=\'" + "com.tibco.tibbr.android://tibbr/"
										+ "messageDetail" + "/"+ messageModel.id + "/true" + "'> (" 
										+ context.getResources().getString(
												R.string.continue_text) + ")</a>"));
								bodyView.setMovementMethod(LinkMovementMethod.getInstance());
								setLinkUnderline(bodyView, true);
								
							}else{
								bodyView.setText(Html.fromHtml(sb.toString(),null, new ListItemTagHandler()));
								bodyView.setMovementMethod(LinkMovementMethod.getInstance());
								setLinkUnderline(bodyView, true);
								
							}
						} catch (Exception e) {
		
							bodyView.setText(messageModel.content);
						}
					}
				}

				// Selection action mode with a single handled item, copy; any other item returns
				// false.
				actionCallback = new ActionMode.Callback() {

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// false tells the framework the menu was not changed after creation.
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						MenuInflater inflater = mode.getMenuInflater();
						
						mode.setTitle(context.getResources().getString(R.string.text_selection_title));
						
						inflater.inflate(R.menu.activity_main, menu);
						return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						switch (item.getItemId()) {
						case R.id.menu_copy:
							android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							
							String copiedText = bodyView.getText().toString();
							
							// Leave the "(continue)" link of a shortened message out of the copied text
							if(copiedText.contains("(" + context.getResources()
								.getString(R.string.continue_text) + ")") &&  scrollPosition > 1500){
								int indexOf = copiedText.lastIndexOf("(" + context.getResources()
										.getString(R.string.continue_text) + ")");
								if (indexOf != -1) {
									copiedText = copiedText.substring(0,  copiedText.lastIndexOf("(" + context.getResources()
											.getString(R.string.continue_text) + ")"));
								}
							}
							
				            // getText().toString() drops the spans, so links are copied as their
				            // visible text rather than as HTML.
				            clipboard.setText(copiedText);
				            mode.finish();
				            return true;
						default:
							break;
						}
						
						return false;
					}
				};
				
				// Long-press starts the copy action mode on the host activity; returning false
				// leaves the long-press unconsumed, so the view's own handling still runs.
				bodyView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						bodyView = (TextView) v;
						((Activity)context).startActionMode(actionCallback);
						return false;
					}
				});
				
				
		
				if (timestampView != null) {
					// The timestamp is shown as a relative date formatted by TibbrUtils.
					timestampView.setText(helper.formatRelativeDateTime(messageModel.createdAt));
				}
				
				messageId = messageModel.id;
				
				// 4.1 and later show likesCount; earlier versions show the size of the likers
				// list. Either way the count and its label hide at zero.
				if (osVersion >= Float.valueOf("4.1")) {
					updateLikeViews();
					
					if (messageModel.likesCount > 0) {
						likeCountText.setVisibility(View.VISIBLE);
						likesLabel.setVisibility(View.VISIBLE);
						likeCountText.setText("" + messageModel.likesCount);
					} else {
		
						likeCountText.setVisibility(View.GONE);
						likesLabel.setVisibility(View.GONE);
						likeCountText.setText("");
					}
				} else {
					updateLikeSummary();
					
					if (attachmentList.size() > 0) {
						likeCountText.setVisibility(View.VISIBLE);
						likesLabel.setVisibility(View.VISIBLE);
						likeCountText.setText("" + attachmentList.size());
					} else {
		
						likeCountText.setVisibility(View.GONE);
						likesLabel.setVisibility(View.GONE);
						likeCountText.setText("");
					}
				}
				
				// An "unlike" action means the user already likes the message, so the unlike
				// button shows and the like button hides.
				if (messageModel.actions.contains(currentUserLikeKey)) {
					unlikeButton.setVisibility(View.VISIBLE);
					likeButton.setVisibility(View.GONE);
					
				} else {
					unlikeButton.setVisibility(View.GONE);
					likeButton.setVisibility(View.VISIBLE);
				}
				
				// A footer tap sends a like or an unlike, whichever the current actions call for,
				// with useCache false.
				footerLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						sendLikeRequest(false);
					}
				});
				
				// The reply control is shown only on 4.1 and later.
				if (osVersion >= Float.valueOf("4.1")) {
					container2.setVisibility(View.VISIBLE);
				} else {
					container2.setVisibility(View.GONE);
				}
				
				// Reply opens the host's reply box on the reply, event and query screens, after
				// telling each which message is answered and that a reply is pending. The
				// single-reply screen instead opens the loading screen for the parent with a
				// reply-to-reply screen name and then finishes.
				container2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if (context instanceof UIReplyScreen) {
							((UIReplyScreen) context).setSelectedMessage(model);
							((UIReplyScreen) context).pendingReplyOpen = true;
							
							((UIReplyScreen) context).showReplyBox(true);
						} else if (context instanceof EventDetailActivity) {
							((EventDetailActivity) context).setReplyInfo(model);
							((EventDetailActivity) context).isReplyPending = true;
							((EventDetailActivity) context).openReplyContainer(true);
						} else if (context instanceof UIQueryMessageDetailScreen) {
							((UIQueryMessageDetailScreen) context).questionFragment.setSelectedMessage(model);
							((UIQueryMessageDetailScreen) context).questionFragment.openReplyOnLoad = true;
							((UIQueryMessageDetailScreen) context).questionFragment.showReplyBar(true);
						} else if (context instanceof UIScreenSingleReply) {
							Intent intent = new Intent(
									context,
									UINotificationPostLoadingScreen.class);
							intent.putExtra("Id", ((UIScreenSingleReply) context).parentId);
							intent.putExtra("screen", "com.tibco.tibbr.android.TABLETREPLYTOREPLYSCREEN");
							intent.putExtra("isReply", true);
							
							context.startActivity(intent);
							((UIScreenSingleReply) context).finish();
						}
					}
				});
					
				if (geoLocations != null) {
					// Only the last geo location survives, because each pass overwrites latitude,
					// longitude and place.
					for (int i = 0; i < geoLocations.size(); i++) {
						GeoLocation geoLocationModel = geoLocations
								.get(i);
						latitude = geoLocationModel.latitude;
						longitude = geoLocationModel.longitude;
		
						text = geoLocationModel.place;
		
					}
				
					
					// The location label needs at least one location and both coordinates
					// non-zero; otherwise badge and label hide and the label's text is cleared.
					if (geoLocations.size() > 0
							&& (latitude != 0.0 && longitude != 0.0 && latitude != 0.0 && longitude != 0.0)) {
						
						badgeView.setVisibility(View.VISIBLE);
						countLabel.setVisibility(View.VISIBLE);
						countLabel.setText(" "+ text);
						countLabel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (progressLayout2 != null) {
									progressText.setText(context.getResources().getString(R.string.please_wait_text));
									
									progressLayout2.bringToFront();
									progressLayout2.setVisibility(View.VISIBLE);
								}
								// Each tap starts a fresh geocode with owner as delegate and shows
								// the please-wait overlay; handler code 1 later opens the map.
								conversation = new ReverseGeocodeTask(context, null);
								conversation.delegate = owner;
								
								conversation.execute(Double.valueOf(owner.latitude), Double.valueOf(owner.longitude));
								
							}
						});
						
					
					} else {
						badgeView.setVisibility(View.GONE);
						countLabel.setVisibility(View.GONE);
						countLabel.setText("");
					}
				
				}
				
				
				// The delete control shows only when the server lists a "delete" action; INVISIBLE
				// keeps its space in the layout so the footer does not shift.
				if (this.message.actions.contains("delete")) {
					footerLayout2.setVisibility(View.VISIBLE);
					footerLayout2.setClickable(true);
				} else {
					
					footerLayout2.setVisibility(View.INVISIBLE);
					footerLayout2.setClickable(false);
				}
				
				footerLayout2.setOnClickListener(new View.OnClickListener() {
		
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setTitle(context.getResources().getString(
								R.string.are_you_sure_to_delete_reply_message));
						builder.setNeutralButton(context.getResources()
								.getString(R.string.ok_button),
								new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// false sends a normal delete; the certificate retry calls
										// the same method with true.
										deleteMessage(ReplyViewHolder.this, false);
									}
		
								});
						builder.setNegativeButton(context.getResources()
								.getString(R.string.cancel_text_capital_button),
								new DialogInterface.OnClickListener() {
		
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					}
				});
				
				// Link previews are rebuilt from scratch on each bind, one inflated view per link.
				if (headerLayout.getChildCount() > 0) {
					headerLayout.removeAllViews();
				}
				
				View linkView;
				TextView linkTitle;
				TextView linkDescription;
				TextView linkUrl;
				ImageView linkImage;
				ImageView linkIconPlay;
				for (Link link : links) {
					headerLayout.setVisibility(View.VISIBLE);
					linkView = LayoutInflater.from(context).inflate(
							R.layout.view_asset_link_container,
							null);
					linkImage = (ImageView) linkView
							.findViewById(R.id.linkIcon);
					linkIconPlay = (ImageView) linkView
							.findViewById(R.id.linkIconPlay);
					linkTitle = (TextView) linkView
							.findViewById(R.id.linkTitle);
					linkUrl = (TextView) linkView
							.findViewById(R.id.tv_link);
					linkDescription = (TextView) linkView
							.findViewById(R.id.linkDescription);
					linkTitle.setVisibility(View.VISIBLE);
					linkUrl.setVisibility(View.VISIBLE);
					
					final String linkVal = link.url;
					
					linkUrl.setText(link.url);
					linkUrl.setBackgroundColor(Color.parseColor("#00000000"));
					linkTitle.setText(link.title);
					
					// Any URL containing vimeo or youtube gets the play badge, a thumbnail and its
					// description.
					if (linkVal.contains("vimeo")
							|| linkVal.contains("youtube")) {
						
						linkIconPlay.setVisibility(View.VISIBLE);
						linkImage.setVisibility(View.VISIBLE);
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.description);
					
						if (linkVal.contains("vimeo")) {
							String vimeoUrl;
							try {
								// The video id is the last path segment together with its slash. A
								// link ending in "/12345" gives uid "/12345" and the metadata URL
								// <scheme>vimeo.com/api/v2/video/12345.json, which ImageLoadTask
								// loads into linkImage after the default bitmap has been set.
								int index = linkVal.lastIndexOf("/");
								String uid = linkVal.substring(
										index,
										linkVal.length());
								vimeoUrl = AppSettings.getUrlScheme()
										+ "vimeo.com/api/v2/video" + uid
										+ ".json";
								linkImage.setVisibility(View.VISIBLE);
								
								Bitmap imageBitmap;
								
								try {
									imageBitmap = defaultImages.firstBitmap;
									linkImage.setImageBitmap(imageBitmap);
								} catch (OutOfMemoryError e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (uid != null) {
									new ImageLoadTask(
											context).execute(vimeoUrl,
											linkImage);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (linkVal.contains("youtube")) {

							try {
								
								// YouTube thumbnails load from link.previewImage through AQuery,
								// with the missing-video drawable as fallback.
								AQuery localImageLoader = imageLoader2.recycle(view);
								
								Bitmap bitmap2 = localImageLoader.getCachedImage(R.drawable.ic_missing_video);
								
								localImageLoader = localImageLoader.id(linkImage);
								
								localImageLoader.image(link.previewImage, false, true, 0, R.drawable.ic_missing_video, bitmap2, 0);
								
							} catch (Exception e) {
							}
							
							
							try {
								// For URLs containing "v=", the default bitmap is also set on
								// linkImage directly.
								if (linkVal.contains("v=")) {
										linkVal.split("v=");
										linkImage.setVisibility(View.VISIBLE);
			
										Bitmap imageBitmap;
										
										try {
											imageBitmap = defaultImages.firstBitmap;
											linkImage.setImageBitmap(imageBitmap);
										} catch (OutOfMemoryError e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
								}
			
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
						linkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));
						linkUrl.setBackgroundResource(R.drawable.selector_background_asset);
						linkUrl.setFocusable(false);
						linkUrl.setFocusableInTouchMode(false);
						// Linkify installs a movement method, which makes the TextView focusable
						// again, so focus is switched off once more after it.
						Linkify.addLinks(linkUrl,
								Linkify.WEB_URLS);
						linkUrl.setFocusable(false);
						linkUrl.setFocusableInTouchMode(false);
					} else {
						linkIconPlay.setVisibility(View.GONE);
						linkImage.setVisibility(View.GONE);
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.description);
						
						linkUrl.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						linkUrl.setBackgroundResource(R.drawable.selector_background_asset);
						linkUrl.setFocusable(false);
						linkUrl.setFocusableInTouchMode(false);
						
						// Links to this tibbr server's messages, subjects, users or groups open inside the app
						boolean isMatch = false;
						
						// Both web forms count as this server's links, /tibbr/#!/… and /m/#/…, for
						// messages (message-id in the mobile form), subjects, users and groups.
						if(link.url.trim().contains(AppSettings.getDomainName()+"/tibbr/#!/messages/")|| link.url.trim().contains(AppSettings.getDomainName()+"/m/#/message-id/"))
						{
							isMatch = true;
						}
						else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/subjects/") || link.url.contains(AppSettings.getDomainName()+"/m/#/subjects/"))
						{
							isMatch = true;
						}
						else if(link.url.contains(AppSettings.getDomainName()+"/m/#/users/") || link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/users/"))
						{
							isMatch = true;
						}
						else if(link.url.contains(AppSettings.getDomainName()+"/m/#/groups/") || link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/groups/"))

						{
							isMatch = true;
						}
						
						// Links to other sites are made tappable by Linkify and open outside the
						// app.
						if (!isMatch) {
							
							linkUrl.setLinkTextColor(context.getResources().getColor(R.color.link_blue_color));
							Linkify.addLinks(linkUrl,
									Linkify.WEB_URLS);
							linkUrl.setFocusable(false);
							linkUrl.setFocusableInTouchMode(false);
						} else {

							
							// Server links are underlined by hand, and a tap opens the matching
							// screen with the id taken from the path.
							linkUrl.setText(TibbrUtils.underlineText(linkVal));
							
							linkUrl.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									try {
									if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/messages/") || link.url.contains(AppSettings.getDomainName()+"/m/#/message-id/") )

									{
										// Message ids stay strings: a link ending in
										// "/messages/987" passes "987" to the loading screen.
										String messageId = link.url.trim()
												.substring(
														link.url
																.lastIndexOf("/") + 1,
														link.url
																.trim()
																.length());
										Intent intent = new Intent(
												context,
												UINotificationPostLoadingScreen.class);
										intent.putExtra("Id", messageId);
										intent.putExtra("isReply", false);
										context.startActivity(intent);
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/subjects/"))
									{
										
										String subjectId = link.url.trim()
												.substring(
														link.url
																.trim()
																.lastIndexOf("/") + 1,
														link.url
																.trim()
																.length());
										Intent intent = new Intent(
												context,
												UISubjectWallScreen.class);
										// Subject, user and group ids are parsed to int; a
										// non-numeric id ends in the NumberFormatException catch
										// and nothing opens.
										intent.putExtra("subjectId", Integer.parseInt(subjectId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/m/#/subjects/"))
									{
										String subjectId = link.url.trim()
												.substring(
														link.url
																.trim()
																.lastIndexOf("/") + 1,
														link.url
																.trim()
																.length());
										Intent intent = new Intent(
												context,
												UISubjectWallScreen.class);
										intent.putExtra("subjectId", Integer.parseInt(subjectId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/m/#/users/"))
									{
										
										// With "/profile" the id is the segment after "/users/":
										// "…/m/#/users/42/profile" starts just past "/users/" and
										// ends at the last slash, giving "42". Without it the id
										// is the last segment.
										int index = link.url.contains("/profile") ? link.url
												.indexOf("/users/") + 7
												: link.url.lastIndexOf("/") + 1;
										int lastIndex = link.url.contains("/profile") ? link.url
												.lastIndexOf("/")
												: link.url.length();
										String profileId = link.url.substring(
												index, lastIndex);
										Intent intent = new Intent(
												context,
												UIUserWallScreenPager.class);
										intent.putExtra("userId", Integer.parseInt(profileId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/users/"))
									{
										
										int index = link.url.contains("/profile") ? link.url
												.indexOf("/users/") + 7
												: link.url.lastIndexOf("/") + 1;
										int lastIndex = link.url.contains("/profile") ? link.url
												.lastIndexOf("/")
												: link.url.length();
										String profileId = link.url.substring(
												index, lastIndex);
										Intent intent = new Intent(
												context,
												UIUserWallScreenPager.class);
										intent.putExtra("userId", Integer.parseInt(profileId));
										context.startActivity(intent);
										
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/m/#/groups/"))

									{
										int index = link.url.lastIndexOf("/") + 1;
										String groupId = link.url.substring(index,
												link.url.length());
										Intent intent = new Intent(
												context, UIGroupScreen.class);
										intent.putExtra("groupId", Integer.parseInt(groupId));
										context.startActivity(intent);
									}
									
									else if(link.url.contains(AppSettings.getDomainName()+"/tibbr/#!/groups/"))
										
									{
										int index = link.url.lastIndexOf("/") + 1;
										String groupId = link.url.substring(index,
												link.url.length());
										Intent intent = new Intent(
												context, UIGroupScreen.class);
										intent.putExtra("groupId", Integer.parseInt(groupId));
										context.startActivity(intent);
									}
									} catch (NumberFormatException e) {
										// A link whose id is not numeric is ignored.
									}
								}
							});
						}
					}
					
					headerLayout.addView(linkView);
				}
				
				// Gallery, dots and file rows are reset before being rebuilt for this message.
				imageGallery.setVisibility(View.GONE);
				container.setVisibility(View.GONE);
				attachmentContainer.setVisibility(View.GONE);
		
				if (attachmentContainer.getChildCount() > 0) {
					attachmentContainer.removeAllViews();
				}
					
				// Images: the preview size starts at 600 high by 800 wide and is replaced by the
				// first file resource's preview size on 4.1 and later, or by the first asset's
				// size before.
				if(messageModel.imageTitles.size() > 0) {
					
					int recipientHeight = 600;
					int recipientWidth = 800;
					
					try {
						
						if (osVersion >= Float.valueOf("4.1")) {
							recipients = messageModel.fileResources;
							
							if (recipients != null && recipients.size() > 0) {
								
								recipientHeight = recipients.get(0).previewHeight;
								recipientWidth = recipients.get(0).previewWidth;
							}
						} else {
							assetModels = messageModel.assets;
							if(assetModels != null && assetModels.size() > 0){
								recipientHeight = assetModels.get(0).height;
								recipientWidth = assetModels.get(0).width;
							}
						}
						
						ArrayList<String> imageUrls2 = messageModel.imageUrls;
						
						imagePaths = messageModel.imageTitles;
						
						downloadUrls = messageModel.imageTypes;
						pendingIds = messageModel.imageFiles;
						
						imageUrls = new String[imageUrls2.size()];
						
						for (int i = 0; i < imageUrls2.size(); i++) {
							
							// Each image URL is made absolute with "?disposition=inline" appended.
							imageUrls[i] = TibbrUtils.buildFullUrl(imageUrls2.get(i) + "?disposition=inline");
							
						}
						
						final ImageGalleryAdapter galleryAdapter = new ImageGalleryAdapter(context, imageLoader2,
								imageUrls, recipientHeight, recipientWidth);
						imageGallery.setSpacing(helper.dpToPx(5));
						imageGallery.setAdapter(galleryAdapter);
						
						imageGallery.setVisibility(View.VISIBLE);
						imageCount = imageGallery.getAdapter().getCount();
						// One dot per image with 7-pixel side margins; the selection listener
						// below marks the current one.
						dotViews = new ImageView[imageCount];
						
						if (container.getChildCount() > 0) {
							container.removeAllViews();
						}
						
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						params.setMargins(7, 0, 7, 0);
						container.setVisibility(View.VISIBLE);
						for (int i = 0; i < imageCount; i++) {
							
							dotViews[i] = new ImageView(context);
							dotViews[i].setLayoutParams(params);
							dotViews[i]
									.setImageResource(R.drawable.ic_image_nav_dot);
							container.addView(dotViews[i]);
						}
						
						imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								// Every dot is reset to the plain drawable, then the dot at the
								// selected position gets the selected one.
								for (int i = 0; i < imageCount; i++) {
									dotViews[i]
											.setImageResource(R.drawable.ic_image_nav_dot);
								}

								dotViews[position]
										.setImageResource(R.drawable.ic_image_nav_dot_sel);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								
							}
						});
						
						// With more than one image, the reply screen's gesture overlay is switched
						// off on touch down and back on at touch up, so swiping between images
						// reaches the gallery; returning false lets the gallery still handle the
						// touch.
						if(imageUrls2.size()>1){
							imageGallery.setOnTouchListener(new View.OnTouchListener() {
								
								@Override
								public boolean onTouch(View view, MotionEvent event) {
									if(event.getAction() == MotionEvent.ACTION_DOWN){

										if(context instanceof UIReplyScreen){

											((UIReplyScreen)context).gestureOverlay.setEnabled(false);
										}

									} else if(event.getAction() == MotionEvent.ACTION_UP){

										if(context instanceof UIReplyScreen){

											((UIReplyScreen)context).gestureOverlay.setEnabled(true);
										}
									}

									
									return false;
								}
							});
						}
						
						imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
								
								// The gallery is disabled for a while, using
								// AppConstants.maxTimeout and pollInterval, before the preview
								// opens.
								helper.disableViewTemporarily(imageGallery,
										AppConstants.maxTimeout,
										AppConstants.pollInterval);
								
								// The clicked position selects the asset id, mime type and file
								// name from the three parallel lists, so a later preview or
								// download acts on this image.
								for(int i = 0; i < imageUrls.length ;i++){
									if(position==i){
										
										owner.assetId = imagePaths.get(i);
										owner.mimeType = downloadUrls.get(i);
										owner.fileName = pendingIds.get(i);
									}
								}
								
								// The preview URLs come from imagePaths (the model's imageTitles),
								// made inline in the same way as the gallery's.
								String[] strArray = new String[imagePaths.size()];
								
								for (int i = 0; i < imagePaths.size(); i++) {
									strArray[i] = TibbrUtils.buildFullUrl(imagePaths
											.get(i) + "?disposition=inline");
								}
								
								Intent intent = new Intent(context,
										UIImagePreview.class);
								
								intent.putExtra("currentPosition", position);
								
								if (osVersion >= Float.valueOf("4.1")) {
									intent.putExtra("resourceModel", recipients);
								} else {
									intent.putExtra("assetModel", assetModels);
								}
								intent.putExtra("path", strArray);
								// The preview is handed the message through the static imageCache,
								// cleared so it holds just this message under its id, which the
								// intent also carries.
								imageCache.clear();
								
								imageCache.put(messageModel.id, messageModel);
								
								intent.putExtra("messageId", messageModel.id);
								intent.putExtra("from", "REPLYVIEWHOLDER");
								context.startActivity(intent);
								
							}
						});
						
		
						// After the gallery is set up the adapter is refreshed; any exception in
						// this image block is swallowed and leaves the gallery as far as it got.
						adapter.notifyDataSetChanged();
						
					} catch (Exception e) {}
					
				}
				// Non-image files become file rows. On 4.1 and later only file resources with guid
				// "tibbr_native_files" and a content type without "image" qualify; before that,
				// any asset whose content type lacks "image".
				if (osVersion >= Float.valueOf("4.1")) {
					for (final FileResource resource : messageModel.fileResources) {
							if (resource.guid != null && resource.guid.equalsIgnoreCase("tibbr_native_files")) {
							
								
								if (resource.fileContentType != null && !resource.fileContentType.contains("image")) {
									showAttachment(context, resource);
								}
								
							}
					}
					
				} else {
					for (final Attachment asset : assets) {
						if (asset.contentType != null && !asset.contentType.contains("image")) {
							
							showAttachment(context, asset);
							
						}
						
					}
				}
				
				// More-actions icon: private for private messages; on the reply screen, the event
				// icon when the host's message has a calendar, left as it was otherwise; public on
				// every other screen.
				if (moreActionIcon != null) {
					if (message.privateMessage) {
						moreActionIcon.setImageResource(R.drawable.ic_more_action_private);
					} else {
						
						if (context instanceof UIReplyScreen) {
							if (((UIReplyScreen) context).message != null && ((UIReplyScreen) context).message.calendar != null){
								moreActionIcon.setImageResource(R.drawable.ic_more_action_event);
							}
						} else {
							moreActionIcon.setImageResource(R.drawable.ic_more_action_public);
						}
						
					}
					
				}
				
				// Only these hosts have an action drawer; the holder takes the host's drawer and
				// finds the grid, header and buttons inside it.
				if (context instanceof MainActivity || context instanceof UIUserWallScreenPager
						|| context instanceof UISubjectWallScreen
						|| context instanceof UIGroupScreen
						|| context instanceof UIAnnouncementScreen
						|| context instanceof UIMessageSearch || context instanceof UIQueryMessageDetailScreen
						| context instanceof UIReplyScreen) {
					
					if (context instanceof MainActivity) {
						actionDrawer = ((MainActivity) context).messageActionDrawer;
					} else if (context instanceof UIReplyScreen) {
						actionDrawer = ((UIReplyScreen) context).messageActionDrawer;
					} else if (context instanceof UIUserWallScreenPager) {
						actionDrawer = ((UIUserWallScreenPager) context).drawer;
					} else if (context instanceof UISubjectWallScreen) {
						// On the subject wall the drawer comes from the post list when it exists,
						// else from the announcement list.
						if (((UISubjectWallScreen) context).wallController.postListFragment !=null) {
							actionDrawer = ((UISubjectWallScreen) context).getPostListDrawer();
						} else if (((UISubjectWallScreen) context).wallController.announcementFragment != null){
							actionDrawer = ((UISubjectWallScreen) context).getAnnouncementDrawer();
						}
					} else if (context instanceof UIGroupScreen) {
						actionDrawer = ((UIGroupScreen) context).actionDrawer;
					} else if (context instanceof UIAnnouncementScreen) {
						actionDrawer = ((UIAnnouncementScreen) context).actionDrawer;
					} else if (context instanceof UIMessageSearch) {
						actionDrawer = ((UIMessageSearch) context).messageDrawer;
					} else if (context instanceof UIQueryMessageDetailScreen) {
						actionDrawer = ((UIQueryMessageDetailScreen) context).messageActionDrawer;
					}
					
					actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
				
					arrowIcon = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
				
					actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
					
					bottomLayout = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
					
					ImageView cancelButton = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
					
					 closeButton = (ImageView) actionDrawer.findViewById(R.id.closeImageView);
					
					 actionTitle = (TextView) actionDrawer.findViewById(R.id.actionTitleTextView);
					
					// Cancel and close reuse clickListener, which for their ids only clears the
					// background and closes the drawer.
					cancelButton.setOnClickListener(clickListener);
					closeButton.setOnClickListener(clickListener);
					
					// Opening the menu records currentMessage, styles the title bar for a private,
					// event or public message, and builds the action labels in display order
					// before sliding the drawer open.
					moreActionIcon.setOnClickListener(new View.OnClickListener() {
						private MessageActionAdapter actionAdapter;
						
						@Override
						public void onClick(View v) {
							currentMessage = message;
							
							bottomLayout.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
							
							String currentTab = "";
							
							if(currentMessage.privateMessage){
								actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
								closeButton.setImageResource(R.drawable.close_white);
								actionTitle.setTextColor(context.getResources().getColor(R.color.white));
								currentTab = "private";
							}else if(currentMessage.calendar != null){
								actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
								closeButton.setImageResource(R.drawable.close_blue);
								actionTitle.setTextColor(context.getResources().getColor(R.color.green_event));
								currentTab ="event";
							}else{
								actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
								closeButton.setImageResource(R.drawable.close_blue);
								actionTitle.setTextColor(context.getResources().getColor(R.color.blue_public));
								currentTab ="public";
							}
							
							ArrayList<KeyValue> actions = new ArrayList<KeyValue>();
							
							final AQuery loader = imageLoader.id(arrowIcon);
							
							loader.image(TibbrUtils.extractUrlField(user.profileImageUrl, 3), false, true);
							
							// Share is offered for non-private messages on 4.1 and later only.
							if ((!currentMessage.privateMessage) && !(osVersion < Float.valueOf("4.1"))) {
								actions.add(new KeyValue(
										context.getResources().getString(
												R.string.share_post_tib_message_button),
										currentTab));
							}
							
							actions.add(new KeyValue(
									context.getResources().getString(
											R.string.copy_link_button),
									currentTab));
							
							actions.add(new KeyValue(
									context.getResources().getString(
											R.string.email_link_button),
									currentTab));
								
							
							// Show takes the place of hide when the message is hidden ("unmute"
							// offered); hide appears only on my wall (filterTag MYWALLMESSAGES),
							// and chat messages get neither.
							if (currentMessage.actions != null && currentMessage.actions.contains("unmute") && !currentMessage.messageKind.equalsIgnoreCase("chat")) {
								actions.add(new KeyValue(context.getResources().getString(R.string.show_button), currentTab));
								
							} else if (currentMessage.actions != null && currentMessage.actions.contains("mute") 
									&& !currentMessage.messageKind.equalsIgnoreCase("chat") 
									&& filterTag != null && filterTag.equalsIgnoreCase("MYWALLMESSAGES")) {
								
								actions.add(new KeyValue(context.getResources().getString(R.string.hide_button), currentTab));
								
							}
							
							
							if(currentMessage.actions != null && currentMessage.actions.contains("global_announcement")){
								
								actions.add(new KeyValue(
										context.getResources().getString(
												R.string.announce_text_button),
												currentTab));
							}
							
							
							// The like entry reads unlike when the user already likes the message.
							if(currentMessage.actions.contains(currentUserLikeKey))
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text), currentTab));
							}
							else {
								actions.add(new KeyValue(context.getResources().getString(R.string.like_message_text), currentTab));
							}
							
							int brdCstFlag=-1;
							for(int i=0;i<currentMessage.subjects.size();i++)
							{
								if(currentMessage.subjects.get(i).stype.equalsIgnoreCase("broadcast"))
								{
									brdCstFlag=i;
									break;
								}
							}
							
							
							
							if(currentMessage.actions.contains("convert_to_query"))
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.convert_toQuery_action),currentTab));
							}
			
							if(currentMessage.actions.contains("edit"))
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.edit_content_text),currentTab));
							}
			
							if(currentMessage.edited)
							{
								actions.add(new KeyValue(context.getResources().getString(R.string.edit_history_text),currentTab));
							}
							
							// Accept or unaccept and convert-to-answer appear only on the query
							// detail screen.
							if (context instanceof UIQueryMessageDetailScreen) {
								if (currentMessage.answer != null) {
									if (currentMessage.answer.actions.contains(acceptKey)) {
										actions.add(new KeyValue(context.getResources().getString(R.string.answer_accept_action),currentTab));
									} else if (currentMessage.answer.actions.contains(unacceptKey)) {
										actions.add(new KeyValue(context.getResources().getString(R.string.answer_unaccept_action),currentTab));
									}
								}
								
								if(currentMessage.actions.contains("convert_to_answer"))
								{
									actions.add(new KeyValue(context.getResources().getString(R.string.convert_toAnswer_action),currentTab));
								}
							}
							// Each KeyValue holds the visible label and the tab kind.
							// handleMenuAction matches on that label, so the menu and the matcher
							// must use the same string resources.
							actionAdapter = new MessageActionAdapter(context,actions);
							
							actionsGrid.setAdapter(actionAdapter);
							
							actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
									bottomLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
									
									if(actionDrawer!= null && actionDrawer.isOpened())
										actionDrawer.animateClose();
			
									// The clicked item's key, which is its label, goes to
									// handleMenuAction after the drawer closes.
									KeyValue kv = (KeyValue) parent.getAdapter().getItem(position);
									if(kv != null)
										handleMenuAction(ReplyViewHolder.this, kv.key);
									
								}
							});
							actionDrawer.animateOpen();
						}
					});
					
					// Outside the subject wall the drawer is made clickable while open and not
					// while closed.
					if (!(context instanceof UISubjectWallScreen)) {
						actionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

							@Override
							public void onDrawerOpened() {
								actionDrawer.setClickable(true);
							}
						});

						actionDrawer
								.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

									@Override
									public void onDrawerClosed() {
										actionDrawer.setClickable(false);
									}
								});
					}
				}
					
					// Open-graph resources fill a horizontal strip. Each card is as wide as the
					// screen, and only entries of type og:file are added.
					if(message.resources != null && message.resources.size() > 0){
							
							if (attachmentScroll.getChildCount() > 0) {
								attachmentScroll.removeAllViews();
							}
							
							final LinearLayout attachmentLinearLayout = new LinearLayout(context);
							
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							params.rightMargin = 2;
					 		
							attachmentLinearLayout.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
							attachmentLinearLayout.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2), TibbrUtils.dipToPixels(context.getResources(), 2));
					 		attachmentLinearLayout.setLayoutParams(params);
							
							final int llCount = message.resources.size();
							
							attachmentScroll.setVisibility(View.VISIBLE);

							if (attachmentLinearLayout.getChildCount() > 0) {
								attachmentLinearLayout.removeAllViews();
							}
							
							View resourcesView;
							ImageView resourceImageIcon;
							ImageView resourceTypeImageIcon;
							TextView resourcesDescription;
							FlowLayout resourcesActionContainer;
							
							for (int i = 0; i < llCount; i++) {
								
								attachmentScroll.setVisibility(View.VISIBLE);
								float cellWidth = TibbrUtils.getScreenWidth(context);
								
								
								resourcesView = LayoutInflater.from(context)
										.inflate(R.layout.view_tibbr_resources, null);
								
								RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)cellWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.rightMargin = 2;
								
								resourcesView.setLayoutParams(layoutParams);
								resourceImageIcon = (ImageView) resourcesView
										.findViewById(R.id.resourceImage);
								resourceTypeImageIcon = (ImageView) resourcesView
										.findViewById(R.id.resourceTypeImage);
								resourcesDescription = (TextView) resourcesView
										.findViewById(R.id.resourceDescription);
								resourcesActionContainer = (FlowLayout) resourcesView
										.findViewById(R.id.resourcesActionContainer);
								
								resourcesActionContainer.setVisibility(View.GONE);
								
								// Each action link becomes a button whose label is padded with two
								// spaces on each side.
								if (message.resources.get(i).actionLinks.size() > 0) {
									resourcesActionContainer.setVisibility(View.VISIBLE);
									
									if (resourcesActionContainer.getChildCount() > 0) {
										resourcesActionContainer.removeAllViews();
									}
									
									for (int j = 0; j < message.resources.get(i).actionLinks.size(); j++) {
										
										
										View subView = LayoutInflater.from(context)
												.inflate(R.layout.view_button, null);
										final Button button = (Button) subView.findViewById(R.id.res);
										button.setVisibility(View.VISIBLE);
										
										button.setText("  " + message.resources.get(i).actionLinks.get(j).label + "  ");
										final int tempi = i;
										final int tempj = j;
										
										button.setOnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												
												
												// Authorized links with a non-negative id open in
												// the app's web view; all others open in the
												// browser. Both make the URL absolute first.
												if (message.resources.get(tempi).actionLinks.get(tempj).authorize && message.resources.get(tempi).actionLinks.get(tempj).id >= 0) {
													TibbrUtils.openWebView(TibbrUtils.buildFullUrl(message.resources.get(tempi).actionLinks.get(tempj).url), context);
												} else {
													Intent browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
													browserIntent.setData(Uri.parse(TibbrUtils.buildFullUrl(message.resources.get(tempi).actionLinks.get(tempj).url)));
													context.startActivity(browserIntent);
												}
											}
										});
										
										resourcesActionContainer.addView(subView);
										
									}
								}
								
								
								// A file card shows the app icon, a type icon chosen by
								// setFileIcon from fileName (or title when the name is blank, the
								// unknown icon when both are), and the same name as its
								// description.
								if (message.resources.get(i).type.equalsIgnoreCase("og:file")) {
									if (message.resources.get(i).appIconUrl != null) {
										imageLoader2.id(resourceImageIcon).image(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(message.resources.get(i).appIconUrl,1)));
									}
									
									
									if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
										setFileIcon(resourceTypeImageIcon, message.resources.get(i).fileName, message.resources.get(i).fileContentType);
									} else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) { 
										setFileIcon(resourceTypeImageIcon, message.resources.get(i).title, message.resources.get(i).fileContentType);
									} else {
										imageLoader2.id(resourceTypeImageIcon).image(R.drawable.ic_icon_unknown);
									}
									
									if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
										resourcesDescription.setText(message.resources.get(i).fileName);
									} else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) {
										resourcesDescription.setText(message.resources.get(i).title);
									}
									
									attachmentLinearLayout.addView(resourcesView);
								}
							}
							
							attachmentScroll.setFocusable(false);
							attachmentScroll.setFocusableInTouchMode(false);
							
							// The strip is added to the scroll view only when at least one file
							// card was built.
							if (attachmentLinearLayout.getChildCount() > 0) {
								attachmentScroll.addView(attachmentLinearLayout);
							}
							
							
							  // Touching the strip switches off the reply screen's gesture
							  // overlay; this listener never switches it back on.
							  attachmentScroll.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View view, MotionEvent event) {
									if (context instanceof UIReplyScreen) {
										((UIReplyScreen)context).gestureOverlay.setEnabled(false);
									}
									
									return false;
								}
							});
					} else {
						attachmentScroll.setVisibility(View.GONE);
					}
			}
		} catch (Exception e) {
			// Any failure during bind is reported and then ends the host activity.
			e.printStackTrace();
			helper.logExceptionReport(logTag, e);
			Log.e(logTag, e.toString());
			((Activity)context).finish();
		}

	}


	/**
	 * Static map through which clickListener hands the chosen message to the announce and add
	 * screens; it is cleared before each put.
	 */
	public static HashMap messageMap = new HashMap();
	/**
	 * Static, so all holders share one notification id sequence, which wraps after 100.
	 */
	static int notificationId = 0;

	public TextView bodyView2;
	public TextView subjectView;
	String fileUrl;
	
	HashMap<Integer, Object> requestMap = new HashMap<Integer, Object>();
	/**
	 * Handler code for a delete that failed with "No peer certificate"; the dialog's retry calls
	 * deleteMessage with silent true.
	 */
	private int deleteFailedWhat = 103;	
	
	/**
	 * Takes the loading overlay and its text from the reply, event, query detail or single-reply
	 * screen. On other hosts progressLayout2 stays null, and every progress step checks for that.
	 */
	public ReplyViewHolder(Context context) {
	
    	//initialize the context
    	this.context = context;
    	
    	owner = this;
    	
		helper = new TibbrUtils(context);

		if (context instanceof UIReplyScreen){ 
			
			progressLayout2 = ((UIReplyScreen)context).loadingContainer;
			progressText = ((UIReplyScreen)context).loadingText;
			
		}else if (context instanceof EventDetailActivity){ 
			
			progressLayout2 = ((EventDetailActivity)context).loadingContainer;
			progressText = ((EventDetailActivity)context).loadingText;
		}else if (context instanceof UIQueryMessageDetailScreen){ 

			progressLayout2 = ((UIQueryMessageDetailScreen)context).questionFragment.loadingContainer;
			progressText = ((UIQueryMessageDetailScreen)context).questionFragment.loadingText;
			
		}else if (context instanceof UIScreenSingleReply){
			
			progressLayout2 = ((UIScreenSingleReply)context).loadingContainer;
			progressText = ((UIScreenSingleReply)context).loadingText;
		} 
		
		counter = new AtomicInteger();
       	
		String sbuild = AppSettings.getOsVersion();
		// At most three characters are parsed: "4.4.2" gives 4.4, "10" gives 10.0 and "12.1" gives
		// "12." and so 12.0. The value is compared with 4.1 and 5.2 elsewhere.
		osVersion = Float.valueOf(sbuild.length()>3?sbuild.substring(0,3):sbuild);
				
	}


    /**
     * This is the method to download the file
     */
    final String downloadFile(boolean validateCert, String url, String storageDirectory, boolean showErrorMessage)
    {
        // Resets cancelled, then fetches url into <storageDirectory>/tibbr/<fileName> and opens
        // it. Outcomes are reported through downloadMessage, not the return value; the returned
        // path is set as soon as the file is created.
        cancelled = false;
        String path = null;
        try
        {
            File directory = new File(storageDirectory, "tibbr");
            if (!directory.exists())
            {
                directory.mkdir();
            }
            HttpClient client = new DefaultHttpClient();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // true registers TlsSocketFactory for https; false registers the library default with
            // browser-compatible hostname checks. startDownload2 passes true when
            // AppSettings.isValidateSslCert() is false, and the certificate retry always passes
            // true.
            if (validateCert)
            {
                schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));
            }
            else
            {
                SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
                sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                schemeRegistry.register(new Scheme("https", sslFactory, 443));
            }

            HttpParams client_params = new BasicHttpParams();
            // One connection in total and per route, no Expect: 100-continue, HTTP/1.1 and UTF-8
            // content.
            client_params.setParameter("http.conn-manager.max-total", 1);
            client_params.setParameter("http.conn-manager.max-per-route", new ConnPerRouteBean(1));
            client_params.setParameter("http.protocol.expect-continue", false);
            HttpProtocolParams.setVersion(client_params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(client_params, "utf8");
            
            //TO-DO://Implement your own username and password for basic auth below 
            final CredentialsProvider credsProvider = new BasicCredentialsProvider();
            credsProvider.setCredentials(new AuthScope("yourServerHere.com", AuthScope.ANY_PORT), new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));
            
            ClientConnectionManager cm = new ThreadSafeClientConnManager(client_params, schemeRegistry);

            HttpContext localContext = new BasicHttpContext();
            localContext.setAttribute(ClientContext.CREDS_PROVIDER, credsProvider);

            client = new DefaultHttpClient(cm, client_params);

            request = new HttpGet(url);
            try
            {
                // The app's auth headers; if they cannot be built, the request goes out without
                // them.
                Header[] headers = TibbrUtils.getAuthHeaders();
                request.setHeaders(headers);
            }
            catch (Exception e)
            {

            }

            HttpResponse httpResponse = client.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            responseEntity = httpResponse.getEntity();
            if (responseEntity != null)
            {
                inputStream = null;
                File downloadedFil;
                try
                {
                    // getting contents from the stream
                    inputStream = responseEntity.getContent();

                    if (statusCode == HttpStatus.SC_OK)
                    {
                        File downloadDirectory = new File(storageDirectory + "/tibbr");
                        downloadedFil = new File(downloadDirectory, fileName);
                        // The canonical path must lie inside the tibbr folder. A fileName like
                        // "../x" resolves outside it, and the IOException is reported by the outer
                        // catch as a failed download.
                        if (!downloadedFil.getCanonicalPath().startsWith(downloadDirectory.getCanonicalPath() + File.separator))
                        {
                            throw new IOException("Invalid file name: " + fileName);
                        }
                        downloadedFil.createNewFile();
                        path = downloadedFil.getAbsolutePath();
                        FileOutputStream fileOuputStream = new FileOutputStream(downloadedFil);
                        try
                        {
                        // Copies in 1 KB chunks until read returns -1; the output stream is closed
                        // even if the copy throws.
                        byte[] bufferArray = new byte[1024];

                        for (;;)
                        {
                            int bufferLength = inputStream.read(bufferArray);
                            if (bufferLength == -1)
                                break;

                            fileOuputStream.write(bufferArray, 0, bufferLength);
                        }
                        }
                        finally
                        {
                            fileOuputStream.close();
                        }

                        downloadMessage = context.getResources().getString(R.string.file_has_been_downloaded_sucessfully_text);
                        // Mime types containing video, mp4, avi, mpg, mov, mp3, wav or 3gp open in
                        // the inline player; anything else goes to ACTION_VIEW with the file URI
                        // only, and a missing viewer replaces downloadMessage with a message
                        // naming the extension.
                        if (owner.mimeType.contains("video") || owner.mimeType.contains("mp4") || owner.mimeType.contains("avi") || owner.mimeType.contains("mpg") || owner.mimeType.contains("mov")
                                || owner.mimeType.contains("mp3") || owner.mimeType.contains("wav") || owner.mimeType.contains("3gp"))
                        {
                            Intent myIntent = new Intent(context, VideoPlayerInlineActivity.class);
                            myIntent.putExtra("fileName", "file://" + downloadedFil);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            owner.context.startActivity(myIntent);
                        }
                        else
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("file://" + downloadedFil));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try
                            {
                                owner.context.startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // The extension runs from the last dot: "a.tar.gz" gives ".gz",
                                // and with no dot Math.max makes it the whole name.
                                downloadMessage = context.getResources().getString(R.string.no_application_available_to_view_text) + " "
                                        + owner.fileName.substring(Math.max(owner.fileName.lastIndexOf("."), 0), owner.fileName.length()) + " "
                                        + context.getResources().getString(R.string.file_text);
                            }
                        }
                    }
                    else
                    {
                        // A non-200 reply is read as JSON. Its "error" text becomes
                        // downloadMessage, otherwise the generic failure text does, and the method
                        // returns without saving anything.
                        String errorMsg = null;

                        try
                        {
                            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder total = new StringBuilder();
                            String line;
                            while ((line = r.readLine()) != null)
                            {
                                total.append(line);
                            }

                            JSONObject jArray = new JSONObject(total.toString());

                            if (!jArray.isNull("error"))
                            {
                                errorMsg = jArray.getString("error");
                                downloadMessage = errorMsg;
                                // keep the server's error text even if closing the stream fails
                                showErrorMessage = false;
                                return path;
                            }
                            else
                            {
                                downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
                            }
                        }
                        catch (Exception e)
                        {
                            downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
                        }

                        Log.w("ImageDownloader", "Error " + statusCode + " while retriving bitmap from " + url);
                        return path;
                    }
                }
                finally
                {
                    // Closed here and again in the outer finally; the outer calls are each
                    // wrapped, so a second close or consume only prints a trace.
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    responseEntity.consumeContent();
                }
                // A media scan broadcast for the saved file follows a successful save.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(downloadedFil));
                context.sendBroadcast(intent);
            }
        }
        catch (Exception e)
        {
            // Any failure aborts the request; the generic error text is set only while
            // showErrorMessage is still true.
            if (request != null)
            {
                request.abort();
            }
            if (showErrorMessage)
            {
                downloadMessage = context.getResources().getString(R.string.file_has_not_been_downloaded_error_text);
            }
            e.printStackTrace();
            if (e.getMessage() != null)
            {
                // the server certificate was not accepted: let the handler ask the user
                if (e.getMessage().contains("No peer certificate"))
                {
                    cancelled = true;
                    // downloadCode's dialog retries with a FileViewTask.
                    handler.sendEmptyMessage(downloadCode);
                }
            }
        }
        finally
        {
            if (inputStream != null)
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
                responseEntity.consumeContent();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Starts the file task in the background
     */
    public final void startDownload()
    {
        // Starts a preview; FileViewTask's flag is the negation of isValidateSslCert, the same
        // rule startDownload2 uses.
        if (AppSettings.isValidateSslCert())
        {
            new FileViewTask().execute(false);
        }
        else
        {
            new FileViewTask().execute(true);
        }
    }
    /**
     * Shows the server certificate error dialog; yes retries the request that matches the given code, no calls TibbrUtils.logout
     */
    public final void showCertificateDialog(final int requestCode)
    {

        // The dialog cannot be cancelled, so one of the two buttons must be chosen. Yes maps the
        // code to a retry: 101 and 102 resend the like request with useCache true, 103 deletes
        // with silent true, downloadCode starts a FileViewTask and 89977 a DownloadTask; any other
        // code only dismisses.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setCancelable(false);
        dialog.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        dialog.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        dialog.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick(DialogInterface arg0, int arg1)
            {

                if (requestCode == bytesRead)
                {
                    sendLikeRequest(true);
                }
                else if (requestCode == msgSendEmail)
                {
                    sendLikeRequest(true);
                }
                else if (requestCode == deleteFailedWhat)
                {
                    deleteMessage(ReplyViewHolder.this, true);
                }
                else if (requestCode == downloadCode)
                {

                    new FileViewTask().execute(true);
                }
                // request code of DownloadTask
                else if (requestCode == 89977)
                {
                    new DownloadTask().execute(true);
                }
                arg0.dismiss();
            }
        });

        dialog.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener()
        {

            @Override
            public final void onClick(DialogInterface arg0, int arg1)
            {
                TibbrUtils.logout(context);
                arg0.dismiss();
            }
        });

        dialog.show();

    }
    private String downloadMessage;


    /**
     * Starts the preview once the storage permission is granted, otherwise asks for it.
     */
    static void previewWithPermission(ReplyViewHolder holder) {
        // The preview runs only once write-storage permission is held; without it the permission
        // is requested with code 135 and nothing more happens here.
        if (PermissionHelper.isGranted(holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            holder.startDownload();
        } else {
            PermissionHelper.requestPermission((Activity) holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 135, R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Starts the download once the storage permission is granted, otherwise asks for it.
     */
    static void downloadWithPermission(ReplyViewHolder holder) {
        // Same check for saving; the permission request uses code 136.
        if (PermissionHelper.isGranted(holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            holder.startDownload2();
        } else {
            PermissionHelper.requestPermission((Activity) holder.context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 136, R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Shows the wait indicator and sends a PUT request for the message; the holder gets the result.
     */
    static void sendPutRequest(ReplyViewHolder holder) {
        if (holder.progressLayout2 != null) {
            holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
            holder.progressLayout2.bringToFront();
            holder.progressLayout2.setVisibility(View.VISIBLE);
        }
        // PUT to the message's edit URL. The tag is RequestConstants.DEFAULT_TYPE, which
        // onRequestFinished compares with its listed labels to pick a handler code.
        String url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageEditUrl(holder.message.id));
        holder.requestTask = new RequestTask3(holder.context);
        holder.requestTask.delegate = holder;
        holder.requestTask.execute(url, "PUT", RequestConstants.DEFAULT_TYPE);
    }

    /**
     * Adds a row for the given attachment to the attachment container.
     */
    private void showAttachment(final Context context, Object item){
        // Builds one tappable file row. The icon comes from the first test that matches, in order:
        // "report.docx" hits ".doc" and "plan.xlsx" hits ".xls". The item is stored under a new
        // counter key so the click reads back the item this row was made for.
        this.attachmentContainer.setVisibility(View.VISIBLE);
        LayoutInflater inflator = LayoutInflater.from(context);
        View fileView = inflator.inflate(R.layout.view_asset_file_attachment_container, null);
        final RelativeLayout attachmentContainer2 = (RelativeLayout)fileView.findViewById(R.id.attachmentContainer);
        this.iconView = new ImageView(context);
        this.bodyView2 = new TextView(context);
        this.iconView = (ImageView)fileView.findViewById(R.id.tv_file_icon);
        this.bodyView2 = (TextView)fileView.findViewById(R.id.tv_aFile);
        this.bodyView2.setTextColor(context.getResources().getColor(R.color.link_blue_color));
        this.bodyView2.setTextSize(10);
        TextView fileSize = (TextView)fileView.findViewById(R.id.fileSize);
        fileSize.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
        fileSize.setTextSize(8);
        this.iconView.setVisibility(View.VISIBLE);
        // On 4.1 and later the item must be a FileResource and before that an Attachment, matching
        // what bind passes; the cast fails otherwise.
        if(this.osVersion>=Float.valueOf("4.1")){
            final FileResource fileResource = (FileResource)item;
            this.bodyView2.setText(fileResource.fileName);
            fileSize.setText("( "+fileResource.fileSize+" "+context.getResources().getString(R.string.bytes_text)+" )");
            if(fileResource.fileName.contains(".pptx")||fileResource.fileContentType.contains(".ppt")||fileResource.fileName.contains(".ppt")){
                this.iconView.setImageResource(R.drawable.ic_plain_ppt_file);
            }else if(fileResource.fileName.contains(".doc")||fileResource.fileContentType.contains(".docx")){
                this.iconView.setImageResource(R.drawable.ic_plain_doc_file);
            }else if(fileResource.fileName.contains(".txt")){
                this.iconView.setImageResource(R.drawable.ic_plain_txt_file);
            }else if(fileResource.fileName.contains(".pdf")){
                this.iconView.setImageResource(R.drawable.ic_plain_pdf_file);
            }else if(fileResource.fileName.contains(".xls")||fileResource.fileName.contains(".xlsx")){
                this.iconView.setImageResource(R.drawable.ic_plain_xls_file);
            }else if(fileResource.fileName.contains(".mp3")||fileResource.fileName.contains(".mp3")){
                this.iconView.setImageResource(R.drawable.ic_plain_audio_file);
            }else if(fileResource.fileName.contains(".bmp")||fileResource.fileName.contains(".bmp")){
                this.iconView.setImageResource(R.drawable.ic_plain_bmp_file);
            }else if(fileResource.fileName.contains(".dtb")||fileResource.fileName.contains(".dtb")){
                this.iconView.setImageResource(R.drawable.ic_plain_dtb_file);
            }else if(fileResource.fileName.contains(".dxp")||fileResource.fileName.contains(".dxp")){
                this.iconView.setImageResource(R.drawable.ic_plain_dxp_file);
            }else if(fileResource.fileName.contains(".gif")||fileResource.fileName.contains(".gif")){
                this.iconView.setImageResource(R.drawable.ic_plain_gif_file);
            }else if(fileResource.fileName.contains(".ics")||fileResource.fileName.contains(".ics")){
                this.iconView.setImageResource(R.drawable.ic_plain_ics_file);
            }else if(fileResource.fileName.contains(".jpg")||fileResource.fileName.contains(".jpg")){
                this.iconView.setImageResource(R.drawable.ic_plain_jpg_file);
            }else if(fileResource.fileName.contains(".mpp")||fileResource.fileName.contains(".mpp")){
                this.iconView.setImageResource(R.drawable.ic_plain_mpp_file);
            }else if(fileResource.fileName.contains(".msg")||fileResource.fileName.contains(".msg")){
                this.iconView.setImageResource(R.drawable.ic_plain_msg_file);
            }else if(fileResource.fileName.contains(".png")||fileResource.fileName.contains(".png")){
                this.iconView.setImageResource(R.drawable.ic_plain_png_file);
            }else if(fileResource.fileContentType.contains("video")||fileResource.fileName.contains(".m4a")||fileResource.fileName.contains(".mp4")||fileResource.fileName.contains(".3gp")||fileResource.fileContentType.contains("vid")){
                this.iconView.setImageResource(R.drawable.ic_plain_video_file);
            }else if(fileResource.fileName.contains(".vsd")||fileResource.fileName.contains(".vsd")){
                this.iconView.setImageResource(R.drawable.ic_plain_vsd_file);
            }else if(fileResource.fileName.contains(".zip")||fileResource.fileName.contains(".zip")){
                this.iconView.setImageResource(R.drawable.ic_plain_zip_file);
            }
            else{
                this.iconView.setImageResource(R.drawable.ic_plain_unknown_file);

            }
            // The key also becomes the container's tag, which each new row overwrites.
            final int attachmentKey = counter.incrementAndGet();
            attachmentContainer.setTag(attachmentKey);
            this.attachmentMap.put(attachmentKey, fileResource);
            attachmentContainer2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click copies url, content type and name into assetId, mimeType and
                    // fileName. Preview and download read these shared fields, so they act on the
                    // last row tapped.
                    FileResource tag = (FileResource)attachmentMap.get(attachmentKey);
                    assetId = tag.url;
                    mimeType = tag.fileContentType;
                    fileName = tag.fileName;
                    // ".mp3" in the name or type opens the audio player; anything else offers a
                    // dialog to preview or download.
                    if (fileName.contains(".mp3") || mimeType.contains(".mp3")) {
                        Intent i = new Intent(context, AudioPlayerActivity.class);
                        i.putExtra("resourcesModel", tag);
                        context.startActivity(i);
                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle("Select a action");
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);
                        Button preview = (Button)dialog.findViewById(R.id.preview);
                        Button download = (Button)dialog.findViewById(R.id.download);
                        dialog.show();
                        preview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                previewWithPermission(ReplyViewHolder.this);
                            }
                        });

                        download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadWithPermission(ReplyViewHolder.this);
                            }
                        });
                    }

                }
            });
        }else{
            final Attachment tag = (Attachment)item;
            this.bodyView2.setText(tag.fileName);
            fileSize.setText("( "+tag.fileSize+" "+context.getResources().getString(R.string.bytes_text)+" )");
            if(tag.fileName.contains(".pptx")||tag.contentType.contains(".ppt")||tag.fileName.contains(".ppt")){
                this.iconView.setImageResource(R.drawable.ic_plain_ppt_file);
            }else if(tag.fileName.contains(".doc")||tag.contentType.contains(".docx")){
                this.iconView.setImageResource(R.drawable.ic_plain_doc_file);
            }else if(tag.fileName.contains(".txt")){
                this.iconView.setImageResource(R.drawable.ic_plain_txt_file);
            }else if(tag.fileName.contains(".pdf")){
                this.iconView.setImageResource(R.drawable.ic_plain_pdf_file);
            }else if(tag.fileName.contains(".xls")||tag.fileName.contains(".xlsx")){
                this.iconView.setImageResource(R.drawable.ic_plain_xls_file);
            }else if(tag.fileName.contains(".mp3")||tag.fileName.contains(".mp3")){
                this.iconView.setImageResource(R.drawable.ic_plain_audio_file);
            }else if(tag.fileName.contains(".bmp")||tag.fileName.contains(".bmp")){
                this.iconView.setImageResource(R.drawable.ic_plain_bmp_file);
            }else if(tag.fileName.contains(".dtb")||tag.fileName.contains(".dtb")){
                this.iconView.setImageResource(R.drawable.ic_plain_dtb_file);
            }else if(tag.fileName.contains(".dxp")||tag.fileName.contains(".dxp")){
                this.iconView.setImageResource(R.drawable.ic_plain_dxp_file);
            }else if(tag.fileName.contains(".gif")||tag.fileName.contains(".gif")){
                this.iconView.setImageResource(R.drawable.ic_plain_gif_file);
            }else if(tag.fileName.contains(".ics")||tag.fileName.contains(".ics")){
                this.iconView.setImageResource(R.drawable.ic_plain_ics_file);
            }else if(tag.fileName.contains(".jpg")||tag.fileName.contains(".jpg")){
                this.iconView.setImageResource(R.drawable.ic_plain_jpg_file);
            }else if(tag.fileName.contains(".mpp")||tag.fileName.contains(".mpp")){
                this.iconView.setImageResource(R.drawable.ic_plain_mpp_file);
            }else if(tag.fileName.contains(".msg")||tag.fileName.contains(".msg")){
                this.iconView.setImageResource(R.drawable.ic_plain_msg_file);
            }else if(tag.fileName.contains(".png")||tag.fileName.contains(".png")){
                this.iconView.setImageResource(R.drawable.ic_plain_png_file);
            }else if(tag.contentType.contains("video")){
                this.iconView.setImageResource(R.drawable.ic_plain_video_file);
            }
            else if(tag.fileName.contains(".vsd")||tag.fileName.contains(".vsd")){
                this.iconView.setImageResource(R.drawable.ic_plain_vsd_file);
            }else if(tag.fileName.contains(".zip")||tag.fileName.contains(".zip")){
                this.iconView.setImageResource(R.drawable.ic_plain_zip_file);
            }else{
                this.iconView.setImageResource(R.drawable.ic_plain_unknown_file);
            }
            final int attachmentKey = counter.incrementAndGet();
            this.attachmentContainer.setTag(attachmentKey);
            this.attachmentMap.put(attachmentKey, tag);
            attachmentContainer2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Attachment tag = (Attachment) attachmentMap.get(attachmentKey);
                    // Older assets use originalLocation as the download path.
                    assetId = tag.originalLocation;
                    mimeType = tag.contentType;
                    fileName = tag.fileName;
                    if (fileName.contains(".mp3") || mimeType.contains(".mp3")) {
                        Intent i = new Intent(context, AudioPlayerActivity.class);
                        i.putExtra("assetModel", tag);
                        context.startActivity(i);
                    } else {
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle("Select a action");
                        dialog.setContentView(R.layout.dialog_box_preview_download_asset);
                        Button preview = (Button) dialog.findViewById(R.id.preview);
                        Button download = (Button) dialog.findViewById(R.id.download);
                        dialog.show();
                        preview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                previewWithPermission(ReplyViewHolder.this);
                            }
                        });

                        download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                downloadWithPermission(ReplyViewHolder.this);
                            }
                        });
                    }
                }
            });
        }
        this.attachmentContainer.addView(fileView);
    }

    /**
     * This method used to display Corresponding Icon Image for Each Supported Assets
     */
    private static void setFileIcon(ImageView view,String fileName,String mimeType){

        // Case-insensitive icon choice for the resource cards. A null name gives the unknown icon,
        // and a video mime type is checked only after the .png test, with a drawable of its own.
        if(fileName !=null)
        {
            if(fileName.toLowerCase().contains(".pptx")||fileName.toLowerCase().contains(".ppt")){
                view.setImageResource(R.drawable.ic_plain_ppt_file);
            }else if(fileName.toLowerCase().contains(".doc")){
                view.setImageResource(R.drawable.ic_plain_doc_file);
            }else if(fileName.toLowerCase().contains(".txt")){
                view.setImageResource(R.drawable.ic_plain_txt_file);
            }else if(fileName.toLowerCase().contains(".pdf")){
                view.setImageResource(R.drawable.ic_plain_pdf_file);
            }else if(fileName.toLowerCase().contains(".xls")||fileName.toLowerCase().contains(".xlsx")){
                view.setImageResource(R.drawable.ic_plain_xls_file);
            }else if(fileName.toLowerCase().contains(".mp3")){
                view.setImageResource(R.drawable.ic_plain_audio_file);
            }else if(fileName.toLowerCase().contains(".bmp")){
                view.setImageResource(R.drawable.ic_plain_bmp_file);
            }else if(fileName.toLowerCase().contains(".dtb")){
                view.setImageResource(R.drawable.ic_plain_dtb_file);
            }else if(fileName.toLowerCase().contains(".dxp")){
                view.setImageResource(R.drawable.ic_plain_dxp_file);
            }else if(fileName.toLowerCase().contains(".gif")){
                view.setImageResource(R.drawable.ic_plain_gif_file);
            }else if(fileName.toLowerCase().contains(".ics")){
                view.setImageResource(R.drawable.ic_plain_ics_file);
            }else if(fileName.toLowerCase().contains(".jpg")){
                view.setImageResource(R.drawable.ic_plain_jpg_file);
            }else if(fileName.toLowerCase().contains(".mpp")){
                view.setImageResource(R.drawable.ic_plain_mpp_file);
            }else if(fileName.toLowerCase().contains(".msg")){
                view.setImageResource(R.drawable.ic_plain_msg_file);
            }else if(fileName.toLowerCase().contains(".png")){
                view.setImageResource(R.drawable.ic_plain_png_file);
            }else if(mimeType!=null && mimeType.toLowerCase().contains("video")){
                view.setImageResource(R.drawable.ic_vid_file_2x);
            }else if(fileName.toLowerCase().contains(".vsd")){
                view.setImageResource(R.drawable.ic_plain_vsd_file);
            }else if(fileName.toLowerCase().contains(".zip")){
                view.setImageResource(R.drawable.ic_plain_zip_file);
            }
            else{
                view.setImageResource(R.drawable.ic_plain_unknown_file);
            }
        }else{
            view.setImageResource(R.drawable.ic_plain_unknown_file);
        }
    }

    //----- Like Summary View-------
    public TextView  countView;
    public TextView  connectorView;
    public ImageView actionButton;

    /**
     * Messages handed over to the screens opened from the action menu
     */
    public static HashMap selectedMessages = new HashMap();

	/**
	 * URL span drawn without underline: in the mention colour when mentioned is true, otherwise in
	 * black text.
	 */
	public class URLSpanNoUnderline extends URLSpan {
	    
		private boolean mentioned;

		public URLSpanNoUnderline(String url, boolean mentioned) {
	        super(url);
	        this.mentioned = mentioned;
	    }
	    @Override public void updateDrawState(TextPaint ds) {
	        super.updateDrawState(ds);
	        ds.setUnderlineText(false);
	        
	        if (mentioned) {
	        	ds.setColor(ReplyViewHolder.this.context.getResources().getColor(R.color.mentionColor));	
	        }            
	        else {
		        ds.setColor(ReplyViewHolder.this.context.getResources().getColor(R.color.black_text));	
	        }
	        
	    }
	}	
	
	/**
	 * Replaces each URLSpan with a URLSpanNoUnderline over the same range. The cast needs the
	 * TextView to hold Spannable text, which the callers get by setting LinkMovementMethod first.
	 */
	private void setLinkUnderline(TextView textView, boolean mentioned) {
		Spannable spanText = (Spannable) textView.getText();
	    URLSpan[] spans = spanText.getSpans(0, spanText.length(), URLSpan.class);
	    for (URLSpan span: spans) {
	        int start = spanText.getSpanStart(span);
	        int end = spanText.getSpanEnd(span);
	        spanText.removeSpan(span);
	        // Same URL, start and end as the span it replaces, with flags 0.
	        span = new URLSpanNoUnderline(span.getURL(), mentioned);
	        spanText.setSpan(span, start, end, 0);
	    }    
	    textView.setText(spanText);            
	}	
	
	/**
	 * Hides the message (mute), or shows it again when it is hidden ("unmute" offered). The
	 * result comes back to this holder's IRequestDelegate methods.
	 */
	final void toggleHidden()
	{
		// The actions are swapped before the request is sent, so the next menu offers the opposite
		// choice at once. The show or hide label is the tag, so onRequestFinished answers with
		// code 2, which only hides the overlay.
		boolean hidden = message.actions.contains("unmute");
		requestTask = new RequestTask3(context);
		requestTask.delegate = this;
		if (hidden)
		{
			message.actions.remove("unmute");
			message.actions.add("mute");
			requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildShowMessageUrl(message.id)), "PUT",
					context.getResources().getString(R.string.show_button));
		}
		else
		{
			message.actions.remove("mute");
			message.actions.add("unmute");
			requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildHideMessageUrl(message.id)), "PUT",
					context.getResources().getString(R.string.hide_button));
		}
	}

	/**
	 * Shows the deleting text on the host overlay and PUTs to the delete URL. silent sets
	 * useCache: the confirm dialog passes false and the certificate retry true. The delete label
	 * as tag brings code 5 on success and 103 on a certificate failure.
	 */
	static void deleteMessage(ReplyViewHolder holder, boolean silent)
	{
		if (holder.progressLayout2 != null)
		{
			holder.progressText.setText(holder.context.getResources().getString(R.string.deleting_message));
			holder.progressLayout2.bringToFront();
			holder.progressLayout2.setVisibility(View.VISIBLE);
		}
		holder.requestTask = new RequestTask3(holder.context);
		holder.requestTask.useCache = silent;
		holder.requestTask.delegate = holder;
		holder.requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildDeleteMessageUrl(holder.message.id)), "PUT",
				holder.context.getResources().getString(R.string.delete_message_button));
	}
	
	/**
	 * Summary for versions before 4.1, built only from the likers list. Liked by the user: 3
	 * likers show "you" and "2 more", 2 show "you" and the other liker found by full name, 1 shows
	 * "you" alone. Not liked: 3 show the first name and "2 more", 2 show both names, 1 the first
	 * name. Exceptions are printed.
	 */
	private void updateLikeSummary()
	{
		try
		{
			firstLikerView.setVisibility(View.GONE);
			countView.setVisibility(View.GONE);
			likerMoreView.setVisibility(View.GONE);
			secondLikerView.setVisibility(View.GONE);
			connectorView.setVisibility(View.GONE);
			if(attachmentList.size() >0)
			{
				int numberOfLikes=attachmentList.size();							
							
				//check if there are likes
				likeCountText.setVisibility(View.VISIBLE);
				likesLabel.setVisibility(View.VISIBLE);
				
				if(attachmentList.size() > 0)
				{
					likeCountText.setText(String.valueOf(numberOfLikes));
				}
				else
				{
					likeCountText.setText("");
				}
				firstLikerView.setVisibility(View.VISIBLE);
				connectorView.setVisibility(View.VISIBLE);
				likerMoreView.setVisibility(View.VISIBLE);
				countView.setVisibility(View.VISIBLE);
				
				if (message.actions.contains(currentUserLikeKey))
				{
					likeCountText.setTextColor(context.getResources().getColor(R.color.gray_comment));
					likesLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
					
					firstLikerView.setText(context.getResources().getString(R.string.you_text));
					firstLikerView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					connectorView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));					
					countView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likerMoreView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					countView.setVisibility(View.VISIBLE);
					if(attachmentList.size() >= 3)
					{
						connectorView.setVisibility(View.VISIBLE);										
						likerMoreView.setText((attachmentList.size()-1)+" "+context.getResources().getString(R.string.more_small_text));	
						
					}
					else if(attachmentList.size() >= 2)
					{
						connectorView.setVisibility(View.VISIBLE);	
						if(!AppSettings.getUserFullName().equalsIgnoreCase(attachmentList.get(0).fullName))
						{
							likerMoreView.setText(attachmentList.get(0).fullName);
						}
						else
						{
							likerMoreView.setText(attachmentList.get(1).fullName);
						}
					}
					else if(attachmentList.size() > 0)
					{
						connectorView.setVisibility(View.GONE);
						likerMoreView.setVisibility(View.GONE);
						
					}
					
				}
				else
				{
					likeCountText.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					likesLabel.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					firstLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					likerMoreView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					if(attachmentList.size() >= 3)
					{
						firstLikerView.setText(attachmentList.get(0).fullName);
						connectorView.setVisibility(View.VISIBLE);
						likerMoreView.setText((attachmentList.size()-1)+" "+context.getResources().getString(R.string.more_small_text));
						countView.setVisibility(View.VISIBLE);
						
					}
					else if(attachmentList.size() >= 2)
					{
						firstLikerView.setText(attachmentList.get(0).fullName);
						connectorView.setVisibility(View.VISIBLE);
						likerMoreView .setText(attachmentList.get(1).fullName);
						countView.setVisibility(View.VISIBLE);
					}
					else if(attachmentList.size() > 0)
					{
						firstLikerView.setText(attachmentList.get(0).fullName);
						connectorView.setVisibility(View.GONE);
						likerMoreView.setVisibility(View.GONE);
						countView.setVisibility(View.VISIBLE);
					}
				}
				firstLikerView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						if(firstLikerView.getVisibility() == View.VISIBLE)
						{
							// Compares with the literal "you" rather than the string resource; on
							// a match nothing opens.
							if(!firstLikerView.getText().toString().equalsIgnoreCase("you"))
							{
						    int itemId=attachmentList.get(0).id;
							String login=attachmentList.get(0).login;
							String firstName=attachmentList.get(0).firstName;
							String lastName=attachmentList.get(0).lastName;
							User user=new User();
							user.id=itemId;
							user.login=login;
							user.firstName=firstName;
							user.lastName=lastName;
							Intent intent2 = new Intent(context, UIUserWallScreenPager.class);
							intent2.putExtra("userModel", user);
							context.startActivity(intent2);
							}	
						}
					}
					
				});
				likerMoreView.setOnClickListener(new View.OnClickListener(){
		            
					private ArrayList<User> likers;
					@Override
					public void onClick(View arg0) {
						
						
						// Three or more likers open a list screen with a copy of all of them;
						// exactly two open the liker whose full name differs from the user's.
						if(likerMoreView.getVisibility() == View.VISIBLE && attachmentList.size() >=3)
						{
							
							likers=new ArrayList<User>();
							for(int i=0;attachmentList.size()>i;i++)
							{
								User liker = attachmentList.get(i);
								likers.add(liker);
							}								
							Intent intent = new Intent(context, UIShowCustomList.class);
							intent.putExtra("likelist", likers);
							context.startActivity(intent);
						}
						else if(likerMoreView.getVisibility() == View.VISIBLE && attachmentList.size() == 2)
						{
							int itemId;
							String login;
							String firstName;
							String lastName;
							User user;
							// skip the current user, who is shown as "you"
							if(AppSettings.getUserFullName().equalsIgnoreCase(attachmentList.get(0).fullName))
							{
								 itemId=attachmentList.get(1).id;
							     login=attachmentList.get(1).login;
								 firstName=attachmentList.get(1).firstName;
								 lastName=attachmentList.get(1).lastName;
							}
							else
							{
								 itemId=attachmentList.get(0).id;
							     login=attachmentList.get(0).login;
								 firstName=attachmentList.get(0).firstName;
								 lastName=attachmentList.get(0).lastName;
							}
							 user=new User();
							user.id=itemId;
							user.login=login;
							user.firstName=firstName;
							user.lastName=lastName;
							Intent intent2 = new Intent(context, UIUserWallScreenPager.class);
							intent2.putExtra("userModel", user);
							context.startActivity(intent2);
							
							
						}
						
					}
					
				});
				
			
			}
			else
			{
				likeCountText.setVisibility(View.GONE);
				likesLabel.setVisibility(View.GONE);
				
			}
		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the action chosen from the message's action menu.
	 */
	static void handleMenuAction(final ReplyViewHolder holder, String action)
	{
		// Matches the chosen label, ignoring case, against the same string resources the drawer
		// used, and runs the first branch that matches; a null or unknown label does nothing.
		if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.copy_link_button)))
		{
			String link = AppSettings.getUrlScheme() + AppSettings.getDomainName()
					+ "/tibbr/#!/messages/" + holder.currentMessage.id;
			((ClipboardManager) holder.context.getSystemService("clipboard")).setText(link);
			final Dialog dialog = new Dialog(holder.context, R.style.MyThemeDialogCustom);
			dialog.setContentView(R.layout.dialog_box_copied_link);
			dialog.setCanceledOnTouchOutside(false);
			((TextView) dialog.findViewById(R.id.dialogHeaderTextView))
					.setText(holder.context.getResources().getString(R.string.you_have_copied_this_link_text));
			((TextView) dialog.findViewById(R.id.messagelinkText)).setText(link);
			((Button) dialog.findViewById(R.id.okeyButton)).setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
				
			});
			dialog.show();
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.email_link_button)))
		{
			Intent intent = new Intent(holder.context, UIPostEmail.class);
			intent.putExtra("messageId", holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.add_people_button)))
		{
			// Add and remove people hand the message over through selectedMessages, cleared first,
			// with the same from-view marker as clickListener.
			Intent intent = new Intent(holder.context, UIAddToMessageSubject.class);
			selectedMessages.clear();
			selectedMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.remove_people_button)))
		{
			Intent intent = new Intent(holder.context, UIRemoveMessageSubject.class);
			selectedMessages.clear();
			selectedMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.hide_button)))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
			builder.setMessage(holder.context.getResources().getString(R.string.alert_hide_message_text));
			builder.setPositiveButton(holder.context.getResources().getString(R.string.ok_text_capital_button),
					new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					holder.toggleHidden();
				}
				
			});
			builder.setNegativeButton(holder.context.getResources().getString(R.string.cancel_text_capital_button),
					new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
				
			});
			builder.show();
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.show_button)))
		{
			// Show runs toggleHidden directly, without the confirm step that hide has.
			holder.toggleHidden();
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.announce_text_button)))
		{
			Intent intent = new Intent(holder.context, UIAnnounceScreen.class);
			selectedMessages.clear();
			selectedMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.share_post_tib_message_button)))
		{
			// Share opens the embedded message screen and records the id as the last message in
			// AppSettings.
			Intent intent = new Intent(holder.context, EmbeddedMessageScreen.class);
			selectedMessages.clear();
			selectedMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromview", "REPLYVIEWHOLDER");
			intent.putExtra("messageId", holder.currentMessage.id);
			AppSettings.setLastMessageId(holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.unlike_message_text)))
		{
			// Like and unlike copy currentMessage into message, because toggleLike works on
			// message.
			if(holder.currentMessage != null)
			{
				holder.message = holder.currentMessage;
				holder.toggleLike();
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.like_message_text)))
		{
			if(holder.currentMessage != null)
			{
				holder.message = holder.currentMessage;
				holder.toggleLike();
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.message_reply_text)))
		{
			// Reply opens the message in its host at an offset from position: +2 on the user wall
			// and group screens, +1 on the subject wall, announcement and search screens, +0 on
			// the query screen, and on the main screen +1 only when osVersion is at least 5.2 and
			// my wall is selected. Example: position 3 on a group screen opens item 5.
			if(holder.context instanceof UIUserWallScreenPager)
			{
				((UIUserWallScreenPager) holder.context).setWallVisible(holder.position + 2, true);
			}
			else if(holder.context instanceof UISubjectWallScreen)
			{
				// The subject wall prefers its post list. The announcement list is used only when
				// the post list is null, and nothing opens when both are null.
				if(((UISubjectWallScreen) holder.context).wallController.postListFragment != null)
				{
					((UISubjectWallScreen) holder.context).wallController.postListFragment.openMessage(holder.position + 1, false);
				}
				else if(((UISubjectWallScreen) holder.context).wallController.announcementFragment != null)
				{
					((UISubjectWallScreen) holder.context).wallController.announcementFragment.openMessage(holder.position + 1, false);
				}
			}
			else if(holder.context instanceof MainActivity)
			{
				if(holder.osVersion >= 5.2F && AppSettings.getSelectedScreenName()
						.equalsIgnoreCase(holder.context.getResources().getString(R.string.filter_my_wall_menu_title)))
				{
					((MainActivity) holder.context).openReply(holder.position + 1, holder.filterTag, true);
				}
				else
				{
					((MainActivity) holder.context).openReply(holder.position, holder.filterTag, true);
				}
			}
			else if(holder.context instanceof UIGroupScreen)
			{
				((UIGroupScreen) holder.context).openMessage(holder.position + 2, true);
			}
			else if(holder.context instanceof UIAnnouncementScreen)
			{
				((UIAnnouncementScreen) holder.context).openMessage(holder.position + 1, true);
			}
			else if(holder.context instanceof UIMessageSearch)
			{
				((UIMessageSearch) holder.context).openMessage(holder.position + 1, true);
			}
			else if(holder.context instanceof UIQueryMessageDetailScreen)
			{
				((UIQueryMessageDetailScreen) holder.context).answerFragment.openReplyScreen(holder.position, true);
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.edit_content_text)))
		{
			// Edit hands the message over through editedMessages, holding only this one, and
			// records its id as the last message.
			Intent intent = new Intent(holder.context, UIMessageEditPost.class);
			editedMessages.clear();
			editedMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromView", "reply");
			intent.putExtra("type", "u");
			intent.putExtra("messageId", holder.currentMessage.id);
			AppSettings.setLastMessageId(holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.edit_history_text)))
		{
			Intent intent = new Intent(holder.context, UIMessageEditHistoryActivity.class);
			intent.putExtra("messageId", holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.answer_accept_action)))
		{
			if(holder.currentMessage != null)
			{
				holder.message = holder.currentMessage;
				holder.toggleAnswerAccept();
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.answer_unaccept_action)))
		{
			if(holder.currentMessage != null)
			{
				holder.message = holder.currentMessage;
				holder.toggleAnswerAccept();
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.convert_toAnswer_action)))
		{
			if(holder.currentMessage != null)
			{
				// The task carries the message and adapter; handler code 6 reads
				// requestTask.message back. The action button stays disabled from here on in the
				// code shown.
				holder.message = holder.currentMessage;
				if(holder.progressLayout2 != null)
				{
					holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
					holder.progressLayout2.bringToFront();
					holder.progressLayout2.setVisibility(View.VISIBLE);
				}
				holder.requestTask = new RequestTask3(holder.context);
				holder.actionButton.setEnabled(false);
				holder.requestTask.useCache = false;
				holder.requestTask.delegate = holder;
				holder.requestTask.message = holder.message;
				holder.requestTask.dataSource = holder.adapter;
				holder.requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildConvertToAnswerUrl(holder.message.id)), "PUT",
						holder.context.getResources().getString(R.string.convert_toAnswer_action));
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.convert_toQuery_action))
				&& holder.currentMessage != null)
		{
			// Needs an Activity context for the cast. The message goes through
			// UIQueryMessagePost.pendingMessages, not selectedMessages. The result arrives in the host
			// activity's onActivityResult with request code 5663.
			Intent intent = new Intent(holder.context, UIQueryMessagePost.class);
			selectedMessages.clear();
			UIQueryMessagePost.pendingMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromView", "compose");
			intent.putExtra("actionId", 4);
			intent.putExtra("loginName", AppSettings.getUserName());
			intent.putExtra("fullName", AppSettings.getUserFullName());
			intent.putExtra("scope", "public");
			intent.putExtra("type", "u");
			intent.putExtra("isPrivate", false);
			intent.putExtra("convertToQuery", true);
			intent.putExtra("messageId", holder.currentMessage.id);
			((Activity) holder.context).startActivityForResult(intent, 5663);
		}
	}



	/** this method is used for updating the like view. */
	private void updateLikeViews()
	{
		// Summary for 4.1 and later: branches on likesCount and takes names from the likers list.
		// Liked by the user: 5 show "you,", one other name and "3 more"; 2 show "you" and the
		// other name; 1 shows "you". Not liked: 5 show the first name with a comma, the second and
		// "3 more". The other name skips an entry whose display name equals the user's full name.
		// Exceptions are swallowed.
		try{
			firstLikerView.setVisibility(View.GONE);
			secondLikerView.setVisibility(View.GONE);
			connectorView.setVisibility(View.GONE);
			likerMoreView.setVisibility(View.GONE);
			secondLikerView.setVisibility(View.GONE);
			countView.setVisibility(View.GONE);
			if(attachmentList.size()>0)
			{
				int likeCount = 0;
				likeCount = message.likesCount;
					// The number shown is likesCount, the server total, not the size of the likers
					// list.
					likeCountText.setVisibility(View.VISIBLE);
					likesLabel.setVisibility(View.VISIBLE);
					if(attachmentList.size()>0)
						likeCountText.setText(String.valueOf(likeCount));
					else
						likeCountText.setText("");
					
					firstLikerView.setVisibility(View.VISIBLE);
					secondLikerView.setVisibility(View.VISIBLE);
					connectorView.setVisibility(View.VISIBLE);
					likerMoreView.setVisibility(View.VISIBLE);
					countView.setVisibility(View.VISIBLE);
					
					if(message.actions.contains(currentUserLikeKey))
					{
						likeCountText.setTextColor(context.getResources().getColor(R.color.gray_comment));
						likesLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
						firstLikerView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
						connectorView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
						countView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
						secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						likerMoreView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						countView.setVisibility(View.VISIBLE);
						
						if(message.likesCount>=3)
						{
							secondLikerView.setVisibility(View.VISIBLE);
							connectorView.setVisibility(View.VISIBLE);
							firstLikerView.setText(context.getResources().getString(R.string.you_text)+",");
							if(!AppSettings.getUserFullName().equalsIgnoreCase(attachmentList.get(0).displayName))
								secondLikerView.setText(attachmentList.get(0).displayName);
							else
								secondLikerView.setText(attachmentList.get(1).displayName);
							likerMoreView.setText((message.likesCount-2)+" "+context.getResources().getString(R.string.more_small_text));
						}
						else if(message.likesCount==2)
						{
							connectorView.setVisibility(View.VISIBLE);
							secondLikerView.setVisibility(View.GONE);
							firstLikerView.setText(context.getResources().getString(R.string.you_text));
							if(!AppSettings.getUserFullName().equalsIgnoreCase(attachmentList.get(0).displayName))
								likerMoreView.setText(attachmentList.get(0).displayName);
							else
								likerMoreView.setText(attachmentList.get(1).displayName);
						}
						else if(message.likesCount==1)
						{
							
							firstLikerView.setText(context.getResources().getString(R.string.you_text));
							connectorView.setVisibility(View.GONE);
							likerMoreView.setVisibility(View.GONE);
							secondLikerView.setVisibility(View.GONE);
						}
					}
					else 
					{
						likeCountText.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
						likesLabel.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
						firstLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						likerMoreView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
						if(message.likesCount>=3)
						{
							secondLikerView.setVisibility(View.VISIBLE);
							firstLikerView.setText(""+attachmentList.get(0).displayName+",");
							connectorView.setVisibility(View.VISIBLE);
							secondLikerView.setText(attachmentList.get(1).displayName);
							likerMoreView.setText((message.likesCount-2)+" "+context.getResources().getString(R.string.more_small_text));
							countView.setVisibility(View.VISIBLE);
						}
						else if(message.likesCount==2)
						{
							secondLikerView.setVisibility(View.GONE);
							firstLikerView.setText(attachmentList.get(0).displayName);
							connectorView.setVisibility(View.VISIBLE);
							likerMoreView.setText(attachmentList.get(1).displayName);
							countView.setVisibility(View.VISIBLE);
						}
						else if(message.likesCount==1)
						{
							
							firstLikerView.setText(attachmentList.get(0).displayName);
							connectorView.setVisibility(View.GONE);
							likerMoreView.setVisibility(View.GONE);
							secondLikerView.setVisibility(View.GONE);
							countView.setVisibility(View.VISIBLE);
						}
					}
					firstLikerView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The first view opens liker 0 unless it reads the you-text, with or
							// without a trailing comma.
							if(firstLikerView.getVisibility()==View.VISIBLE && !firstLikerView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)))
							{
								if(firstLikerView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)+","))
								{
									
								}
								else
								{
									int userId = attachmentList.get(0).id;
									String userLogin = attachmentList.get(0).login;
									String firstName = attachmentList.get(0).firstName;
									String lastName = attachmentList.get(0).lastName;
									User userModel=new User();
									userModel.id = userId;
									userModel.login = userLogin;
									userModel.firstName = firstName;
									userModel.lastName = lastName;
									Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
									userIntent.putExtra("userModel", userModel);
									context.startActivity(userIntent);
								}
								
							}
						}
					});
					// This checks the literal text "you,", not the string resource. When the first
					// view reads exactly that, the liker it shows opens (entry 1 when entry 0 is the
					// user, else entry 0). Otherwise entry 1 opens, which matches the layout for
					// three or more likes when the user has not liked.
					secondLikerView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(secondLikerView.getVisibility()==View.VISIBLE && !firstLikerView.getText().toString().equalsIgnoreCase("you,"))
							{
								int userId = attachmentList.get(1).id;
								String userLogin = attachmentList.get(1).login;
								String firstName = attachmentList.get(1).firstName;
								String lastName = attachmentList.get(1).lastName;
								User userModel=new User();
								userModel.id = userId;
								userModel.login = userLogin;
								userModel.firstName = firstName;
								userModel.lastName = lastName;
								
								Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
								userIntent.putExtra("userModel", userModel);
								context.startActivity(userIntent);
							}
							else
							{
								int likerIndex = AppSettings.getUserFullName().equalsIgnoreCase(attachmentList.get(0).displayName) ? 1 : 0;
								int userId = attachmentList.get(likerIndex).id;
								String userLogin = attachmentList.get(likerIndex).login;
								String firstName = attachmentList.get(likerIndex).firstName;
								String lastName = attachmentList.get(likerIndex).lastName;
								User userModel=new User();
								userModel.id = userId;
								userModel.login = userLogin;
								userModel.firstName = firstName;
								userModel.lastName = lastName;
								
								Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
								userIntent.putExtra("userModel", userModel);
								context.startActivity(userIntent);
								
							}
						}
					});
					
					likerMoreView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Three or more likes open the people list for this message id; two
							// open the liker who is not the user when liked, or liker 1 when not.
							if(likerMoreView.getVisibility()==View.VISIBLE && message.likesCount>=3)
							{
								Intent userListIntent=new Intent(context,UIShowPeopleList.class);
								userListIntent.putExtra("controller", "LIKE_USERS");
								userListIntent.putExtra("id", messageId);
								context.startActivity(userListIntent);
							}
							else if(message.likesCount==2)
							{
								
								if(message.actions.contains(currentUserLikeKey))
								{
									int userId = 0;
									String userLogin = "";
									String firstName = "";
									String lastName = "";
									User userModel=new User();
									if(AppSettings.getUserFullName().equalsIgnoreCase(attachmentList.get(0).displayName))
									{
										userId = attachmentList.get(1).id;
										userLogin = attachmentList.get(1).login;
										firstName = attachmentList.get(1).firstName;
										lastName = attachmentList.get(1).lastName;
										userModel.id = userId;
										userModel.login = userLogin;
										userModel.firstName = firstName;
										userModel.lastName = lastName;
										userModel.displayName = attachmentList.get(1).displayName;
									}
									else
									{
										userId = attachmentList.get(0).id;
										userLogin = attachmentList.get(0).login;
										firstName = attachmentList.get(0).firstName;
										lastName = attachmentList.get(0).lastName;
										userModel.id = userId;
										userModel.login = userLogin;
										userModel.firstName = firstName;
										userModel.lastName = lastName;
										userModel.displayName = attachmentList.get(0).displayName;
									}
									Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
									userIntent.putExtra("userModel", userModel);
									context.startActivity(userIntent);
										
							}
							else
							{
								int userId = attachmentList.get(1).id;
								String userLogin = attachmentList.get(1).login;
								String firstName = attachmentList.get(1).firstName;
								String lastName = attachmentList.get(1).lastName;
								User userModel=new User();
								userModel.id = userId;
								userModel.login = userLogin;
								userModel.firstName = firstName;
								userModel.lastName = lastName;
								userModel.displayName = attachmentList.get(1).displayName;
								
								Intent userIntent=new Intent(context,UIUserWallScreenPager.class);
								userIntent.putExtra("userModel", userModel);
								context.startActivity(userIntent);
							}
						}
							
						}
					});
			
				
			}
			else
			{
				likeCountText.setVisibility(View.GONE);
				likesLabel.setVisibility(View.GONE);
			}
			
		  }catch(Exception ex)
		  {
			  
		  }
	}
	
	/**
	 * This method is used for toggling like.
	 */
	private void toggleLike(){
		// Likes or unlikes according to the current actions: DELETE to the unlike URL or PUT to
		// the like URL, disabling the matching button. The tags send results to handler codes 3 or
		// 4. Unlike sendLikeRequest, it does not set useCache.
		if(progressLayout2!=null)
		{
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressLayout2.bringToFront();
			progressLayout2.setVisibility(View.VISIBLE);
		}
		if (message.actions.contains(currentUserLikeKey)) {
		
			requestTask = new RequestTask3(context);
			unlikeButton.setEnabled(false);
			requestTask.delegate=this;
			 requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(message.id)), "DELETE", context.getResources().getString(R.string.unlike_message_text));
		
		} else {
			
			requestTask = new RequestTask3(context);
			likeButton.setEnabled(false);
			requestTask.delegate=this;
			 requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(message.id)), "PUT", context.getResources().getString(R.string.like_message_text));
			
		}

	}
	
	/**
	 * This method is used for toggling Answer Accept and UnAccept.
	 */
	private void toggleAnswerAccept(){
		// Acts on message.answer: POST to accept or unaccept, whichever key its actions hold,
		// using the answer's id; when neither key is present no request is sent.
		if(progressLayout2!=null)
		{
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressLayout2.bringToFront();
			progressLayout2.setVisibility(View.VISIBLE);
		}
			if (message.answer.actions.contains(acceptKey)) {
			
				requestTask = new RequestTask3(context);
				unlikeButton.setEnabled(false);
				requestTask.delegate=this;
				 requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.acceptAnswerUrl(message.answer.id)), "POST", context.getResources().getString(R.string.answer_accept_action));
			
			} else if(message.answer.actions.contains(unacceptKey)){
				
				requestTask = new RequestTask3(context);
				likeButton.setEnabled(false);
				requestTask.delegate=this;
				 requestTask.execute(TibbrUtils.buildFullUrl(ApiUrls.unacceptAnswerUrl(message.answer.id)), "POST", context.getResources().getString(R.string.answer_unaccept_action));
				
			}
		
	}
	
	/**
	 * This method is used to download file from the server.
	 * 
	 * @param isSecure - whether https uses the secure socket factory
	 * @param urlString - url of the file resource
	 * @return - path of the temporary file in the external storage, or null
	 */
	final String downloadToTemp(boolean isSecure , String urlString){
		// Same client setup as downloadFile, but the file goes to a temp file under <external
		// storage>/tibbrTemp and is not opened here. Returns its path, or null on a non-200 reply
		// (its "error" text goes to errorMessage) or on any failure.
		String filePath = null;
		cancelled = false;
		try {

			File tempDir = new File(Environment.getExternalStorageDirectory().getPath(),"tibbrTemp");
			
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}

			HttpClient client = new DefaultHttpClient();
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));

			if (isSecure) {
				registry.register(new Scheme("https", new TlsSocketFactory(), 443));
			} else {
				// Use the default socket factory with standard hostname verification for https
				X509HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
				org.apache.http.conn.ssl.SSLSocketFactory socketFactory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
				socketFactory.setHostnameVerifier(hostnameVerifier);
				registry.register(new Scheme("https", socketFactory, 443));
			}

			BasicHttpParams params = new BasicHttpParams();
			params.setParameter("http.conn-manager.max-total", 1);
			params.setParameter("http.conn-manager.max-per-route",
					new ConnPerRouteBean(1));
			params.setParameter("http.protocol.expect-continue", false);

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf8");

			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope("yourServerHere.com", -1), new UsernamePasswordCredentials("YourUserNameHere", "UserPasswordHere"));



			ClientConnectionManager cm = new ThreadSafeClientConnManager(params,
					registry);




			HttpContext localcontext = new BasicHttpContext();
			localcontext.setAttribute(ClientContext.CREDS_PROVIDER,credentialsProvider);            

			DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);


			request = new HttpGet(urlString);
			
			try{
				Header[] headers = TibbrUtils.getAuthHeaders();
				request.setHeaders(headers);
			}catch(Exception ex)
			{

			}
			// Execute the GET call and obtain the response
			HttpResponse response = httpClient.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			responseEntity = response.getEntity();
			if (responseEntity != null) {
				inputStream = null;
				inputStream = responseEntity.getContent();
				
				// A failed request carries a JSON body that may hold an error message
				if(responseCode!=HttpURLConnection.HTTP_OK)
				{
					BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
					StringBuilder total = new StringBuilder();
					String line;
					while ((line = r.readLine()) != null) {
					    total.append(line);
					}
					JSONObject obj = new JSONObject(total.toString());
					if(!obj.isNull("error")){
						errorMessage = obj.getString("error");
					}
					
					else {
						Log.w("ImageDownloader", "Error " + responseCode
								+ " while retriving bitmap from " + urlString);
					}
					// Nothing is written for a failed reply.
					return null;
				}
				
				// The suffix is the extension of fileName, including the dot. For example,
				// "report.pdf" becomes a file named like "TempFile123.pdf"; a fileName with no dot
				// gets the default suffix.
				File tempFile = File.createTempFile("TempFile", fileName.lastIndexOf(".") >= 0 ? fileName.substring(fileName.lastIndexOf("."),fileName.length()) : null, tempDir);
				// The path is assigned after copying, so an exception during the copy
				// returns null.
				OutputStream out = new FileOutputStream(tempFile);
				try {
				byte[] buf = new byte[1024];
				int len;

				while((len=inputStream.read(buf))!=-1){
					out.write(buf, 0, len);
				}
				} finally {
					out.close();
				}
				filePath = tempFile.getAbsolutePath();
			}

		} catch (Exception e) {

			if (request != null) {
				request.abort();
			}
			e.printStackTrace();
			// Tell the UI that the server sent no certificate
			if(e.getMessage()!=null && e.getMessage().contains("No peer certificate")){
				cancelled = true;
				// 89977 is maxRetries; its dialog retry starts a DownloadTask.
				handler.sendEmptyMessage(89977);
			}


		}
		finally {
			// The stream and entity are released on every path; each step is wrapped so a null
			// entity only prints a trace.
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					responseEntity.consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}

			
		}

		return filePath;

	}


     private File localFile;

     /**
      * Task of the last like or unlike sent by sendLikeRequest.
      */
     public RequestTask3 likeRequest;
	
	/**
	 * useCache is false from the footer tap and true from the certificate retry; the overlay shows
	 * until the handler hides it.
	 */
	protected final void sendLikeRequest(boolean useCache)
	{
		if (progressLayout2 != null)
		{
		  progressText.setText(context.getResources().getString(R.string.please_wait_text));
		  progressLayout2.bringToFront();
			progressLayout2.setVisibility(View.VISIBLE);
		}
		
	    // A like key among the actions means this tap unlikes, sent as DELETE; otherwise it
	    // likes, sent as PUT.
	    if (message.actions.contains(currentUserLikeKey)) {
	        likeRequest = new com.tibco.tibbr.android.request.RequestTask3(context);
	        likeRequest.useCache = useCache;
	        unlikeButton.setEnabled(false);
	        likeRequest.delegate = this;
	        likeRequest.execute(helper.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(message.id)), "DELETE", context.getResources().getString(R.string.unlike_message_text));

	    } else {

	        likeRequest = new com.tibco.tibbr.android.request.RequestTask3(context);
	        likeRequest.useCache = useCache;
	        likeButton.setEnabled(false);
	        likeRequest.delegate = this;
	        likeRequest.execute(helper.buildFullUrl(ApiUrls.buildLikeMessageUrl(message.id)), "PUT", context.getResources().getString(R.string.like_message_text));

	    }
	}
	
	public final void startDownload2() 
	{
	    // Resolves <external storage>/tibbr/<fileName> and returns quietly if the name points
	    // outside that folder. An existing file asks before downloading again, and cancel leaves
	    // it alone. The task flag is the negation of isValidateSslCert, as in startDownload.
	    String path = Environment.getExternalStorageDirectory().getPath();
	    try
	    {
	      localFile = new File(path+"/tibbr/", fileName);
	      if (!isInsideFolder(new File(path+"/tibbr/"), localFile))
	      {
	        localFile = null;
	        return;
	      }
	    }
	    catch(Exception e)
	    {
	      
	    }
	      
	    if (localFile != null && localFile.exists())
	    {
	      AlertDialog.Builder builder =new AlertDialog.Builder(context);
	      builder.setMessage(context.getResources().getString(R.string.file_exists_download_text));
	      builder.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
              // proceed with download
              if (com.tibco.tibbr.android.utilities.AppSettings.isValidateSslCert())
              {
                new DownloadTask().execute(false);
              }
              else
              {
                new DownloadTask().execute(true);
              }
          }
	      });
	      builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),new DialogInterface.OnClickListener() 
	      {
          @Override
          public void onClick(DialogInterface dialog, int which) 
          {
          }
	      });
	      builder.show();
	    }
	    else
	    {
	      if (com.tibco.tibbr.android.utilities.AppSettings.isValidateSslCert())
	      {
	        new DownloadTask().execute(false);
	      }
	      else
	      {
	        new DownloadTask().execute(true);
	      }
	    }
	}
	
	/**
	 * True only when file's canonical path starts with base's canonical path plus a separator.
	 * With base /sdcard/tibbr, "a.pdf" passes, "../a.pdf" fails, /sdcard/tibbr2/a.pdf fails
	 * because of the separator, and the base itself fails. An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
	  try
	  {
	    String basePath = base.getCanonicalPath();
	    String filePath = file.getCanonicalPath();
	    return filePath.startsWith(basePath + File.separator);
	  }
	  catch (IOException e)
	  {
	    return false;
	  }
	}
	
	/**
	 * Sends the request that converts the current message to an answer.
	 */
	protected final void convertToAnswer()
	{
	  // PUT through a FormSubmitTask with no cache and no body. Its tag
	  // AppConstants.showMessageAction makes onRequestFinished send code 2, which only hides the
	  // overlay.
	  String path = TibbrUtils.buildFullUrl(ApiUrls.buildConvertToAnswerUrl(currentMessage.id));
    FormSubmitTask task = new FormSubmitTask(context);
    task.cacheable = false;
    task.httpMethod = "PUT";
    task.delegate = this;
    task.execute(path, null, com.tibco.tibbr.android.utilities.AppConstants.showMessageAction);
	}
	
	/**
	 * Turns the request tag into a handler code: like 3, unlike 4, delete 5, convert to answer 6,
	 * hide, show or showMessageAction 2, anything else 1. The literals must match the handler's
	 * fields: 4 is msgUnlike, 5 bottomInset, 6 msgRemove.
	 */
	@Override
  public void onRequestFinished(IURLRequest request)
  {
    Message msg = new Message();
    if (request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))) 
    {
      msg.what = 3;
      handler.sendMessage(msg);
    }
    else if (request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))
    {
      msg.what = 4;
      handler.sendMessage(msg);
    }
    else if (request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) 
    {
      msg.what = 5;
      handler.sendMessage(msg);
    }
    else if (request.getRequestTag().equals(context.getResources().getString(R.string.convert_toAnswer_action))) 
    {
      msg.what = 6;
      handler.sendMessage(msg);
    }
    else if (request.getRequestTag().equals(context.getResources().getString(R.string.hide_button))
        || request.getRequestTag().equals(context.getResources().getString(R.string.show_button))
        || request.getRequestTag().equals(AppConstants.showMessageAction))
    {
      msg.what = 2;
      handler.sendMessage(msg);
    }
    else
    {
      msg.what = 1;
      handler.sendMessage(msg);
    }
  }
	
	/**
	 * Code 2 is sent first to hide the overlay. Then a "No peer certificate" failure of a like,
	 * unlike or delete posts 101, 102 or 103 for the retry dialog. response is cast to Exception
	 * for these checks, so it must be one whenever response and tag are both present.
	 */
	@Override
	public void onRequestFailed(Object response, IURLRequest request) 
	{
		Message msg = new Message();
		msg.what = 2;
		handler.sendMessage(msg);
		// A certificate failure is reported with its own code for each request kind.
		if (response != null && request != null && request.getRequestTag() != null)
		{
		  if (((Exception)response).getMessage() != null && ((Exception)response).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text)))
		  {
		    handler.sendEmptyMessage(bytesRead);
		  }
		  else if (((Exception)response).getMessage() != null && ((Exception)response).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text)))
		  {
		    handler.sendEmptyMessage(msgSendEmail);
		  }
		  else if (((Exception)response).getMessage() != null && ((Exception)response).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button)))
      {
        handler.sendEmptyMessage(deleteFailedWhat);
      }
		}
	}
	
	/**
	 * Previews the chosen file. onPreExecute turns owner.assetId into the URL in defaultText and
	 * shows the overlay; the background step downloads to a temp file and opens it; onPostExecute
	 * toasts any errors, hides the overlay and clears defaultText.
	 */
	private final class FileViewTask extends AsyncTask<Object, Object, Object> 
  {
      @Override
      protected final Object doInBackground(Object[] args) 
      {
          return openFile(args);
      }
  
      @Override
      protected final void onPostExecute(Object result) 
      {
        String error = (String)result;
        // Both toasts are skipped after a certificate failure, which opens its own dialog instead.
        if (error != null && !cancelled)
          Toast.makeText(owner.context, error, Toast.LENGTH_SHORT).show();
        if (errorMessage != null && errorMessage.trim().length() > 0 && !cancelled)
          Toast.makeText(owner.context, errorMessage, Toast.LENGTH_SHORT).show();
        if (progressLayout2 != null)
        {
          progressLayout2.setVisibility(View.GONE);
        }
        defaultText = "";
      }
      
      @Override
      protected final void onPreExecute() 
      {
        defaultText = helper.buildFullUrl(owner.assetId);
        errorText = null;
        
        if (progressLayout2 != null)
        {
          progressText.setText(context.getResources().getString(R.string.please_wait_text));
          progressLayout2.bringToFront();
          progressLayout2.setVisibility(View.VISIBLE);
        }
      }
      
      private String openFile(Object... args) 
      {
          // Needs a mime type; without one nothing is downloaded and errorText, cleared in
          // onPreExecute, stays null.
          if (owner.mimeType != null)
          {
            Boolean useCache = (Boolean)args[0];
            final ReplyViewHolder holder = ReplyViewHolder.this;
            // args[0] selects the https socket factory in downloadToTemp; the URL is the one
            // onPreExecute stored.
            String filePath = holder.downloadToTemp(useCache, holder.defaultText);
            if (filePath != null)
            {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              // The same media types as downloadFile open in the inline player with a file URI.
              if (holder.owner.mimeType.contains("video") || holder.owner.mimeType.contains("mp4") || holder.owner.mimeType.contains("avi") ||
                  holder.owner.mimeType.contains("mpg") || holder.owner.mimeType.contains("mov") || holder.owner.mimeType.contains("mp3") ||
                  holder.owner.mimeType.contains("wav") || holder.owner.mimeType.contains("3gp"))
              {
                intent = new Intent(holder.context, VideoPlayerInlineActivity.class);
                intent.putExtra("fileName", "file://"+filePath);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                holder.owner.context.startActivity(intent);
              }
              else
              {
                // PNG files get an explicit image/png type; all others are sent with the file URI
                // only.
                if (holder.mimeType.contains("png") || holder.mimeType.contains("PNG"))
                {
                	intent.setDataAndType(Uri.parse("file://" + filePath), "image/png");
                }
                else
                {
                	intent.setData(Uri.parse("file://" + filePath));
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try
                {
                  holder.owner.context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                  // The extension runs from the last dot; a fileName without one is shown whole.
                  holder.errorText=holder.context.getResources().getString(R.string.no_application_available_to_view_text)+" "+holder.owner.fileName.substring(Math.max(holder.owner.fileName.lastIndexOf("."), 0), holder.owner.fileName.length())+ " " +holder.context.getResources().getString(R.string.file_text);
                }
              }
            } 
          }
          // Null unless no app could view the file; onPostExecute shows it.
          return errorText;
      }
  }
}
