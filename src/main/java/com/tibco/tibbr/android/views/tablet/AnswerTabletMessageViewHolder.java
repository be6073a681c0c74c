/*
 * Binds one message or answer into a row of a tablet message list and turns the row's buttons into
 * server requests whose results come back into the same row. bindMessage fills the views from a
 * Message2, wires the click listeners, and takes the progress overlay and action drawer from the
 * hosting screen. Each request starter shows that overlay and passes the holder itself as the
 * request delegate. onRequestFinished and onRequestFailed turn the request tag into a numeric
 * code, and handler applies that code to the views, to the message's actions list and to the list
 * adapter. The static currentMessage, selectedMessages and messageMap are shared by every holder
 * and by the screens they launch, so drawer actions target whichever message last opened the
 * drawer.
 */
package com.tibco.tibbr.android.views.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;
import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQueryMessageDetailTabletScreen;
import com.tibco.tibbr.android.request.MessageActionTask;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ProgressBar;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import android.app.Activity;
import android.text.TextUtils.TruncateAt;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIMessageEditHistoryActivity;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.List;
import org.apache.http.message.BasicNameValuePair;
import android.content.res.Resources;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.utilities.AppConstants;
import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.AdapterView;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.apps.event.EventDetailActivity;
import com.tibco.tibbr.android.controllers.UIImagePreview;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.controllers.UIScreenSingleReply;
import com.tibco.tibbr.android.controllers.UIUserWallScreen;
import com.tibco.tibbr.android.controllers.helpers.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.NetworkState;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.tibco.tibbr.android.contracts.IURLRequest;

/**
 * Row holder for one answer in the tablet message list. It implements IRequestDelegate, and
 * request results come back to handler as message codes that update this row's views and
 * its message.
 */
public class AnswerTabletMessageViewHolder implements IRequestDelegate
{
    /**
     * The message the action drawer was last opened for. The moreActionIcon listener sets it, and
     * handleMenuAction, sendHideMessageRequest, sendPutRequest and handler's unhide branch read
     * it. Because it is static, opening the drawer from one row changes the target of those
     * actions for every holder.
     */
    static Message2 currentMessage;
    
    public static HashMap likedMessages = new HashMap();
    
    /**
     * Cleared and then given one entry, keyed by message id, just before the add-people,
     * remove-people, announce and share screens are started. Each of those screens therefore
     * starts with exactly the chosen message in the map.
     */
    public static HashMap selectedMessages = new HashMap();
    
    public static HashMap messageIndex = new HashMap();
    
    public TextView titleText;
    public TextView subjectText;
    public ImageView starButton;
    public TextView dateText;
    public TextView authorText;
    public TextView bodyText;
    public TextView footerText;
    public ImageView pinIcon;
    public ImageView avatarImage;
    public ImageView flagIcon;
    public TextView likeCountText;
    public ImageView attachmentIcon;
    public RelativeLayout headerLayout;
    public TextView categoryText;
    public TextView eventTitleText;
    public TextView eventDateText;
    public TextView eventLocationText;
    public TextView eventDurationText;
    public LinkEnabledTextView messageLinkText;
    public TextView eventStartText;
    public TextView eventEndText;
    public TextView fileSizeView;
    public TextView fileNameView;
    public RelativeLayout metaLayout;
    public RelativeLayout contentLayout;
    public TextView countText;
    public TextView headerView;
    /**
     * draftTitle, draftSubject and draftBody are filled when a gallery image is clicked. They take
     * the values at the clicked index of imageNames, imageTypes and imageExtras.
     */
    public String draftTitle;
    public String draftSubject;
    public String draftBody;
    public TextView likeCountLabel;
    public TextView moreOptionsText;
    public LinkEnabledTextView linkBodyText;
    public LinkEnabledTextView linkFooterView;
    public LinkEnabledTextView linkHeaderView;
    public TextView firstNameView;
    public TextView separatorView;
    public RelativeLayout actionContainer;
    public RelativeLayout hideLayout;
    public ImageView commentIcon;
    public LinearLayout attachmentContainer;
    public HorizontalScrollView attachmentScroll;
    public RelativeLayout muteLayout;
    public TextView dateLabelText;
    public TextView labelText;
    public ImageView eventIcon;
    public RelativeLayout shareLayout;
    public RelativeLayout actionLayout;
    public LinearLayout actionsLayout;
    public LinearLayout commentContainer;
    public TextView andLabel;
    /**
     * The message bound by bindMessage. Request starters and handler read it. handleMenuAction
     * replaces it with currentMessage before a like, unlike, accept or unaccept, so the request
     * and its result land on the drawer's message.
     */
    Message2 message;
    public Gallery imageGallery;
    public LinearLayout implicitPollContainer;
    /**
     * One dot per gallery image, rebuilt on each bind. The gallery's selection listener resets
     * every dot and then marks the one at the selected position.
     */
    public ImageView[] dotImages;
    public ViewGroup dotsLayout;
    public ImageView likeButton;
    public ImageView likedIcon;
    public RelativeLayout voteLayout;
    public TextView ownerText;
    public LinearLayout checkBoxesContainer;
    public ImageView bookmarkIcon;
    public RelativeLayout likeLayout;
    public RelativeLayout groupLayout;
    public RelativeLayout replyLayout;
    public RelativeLayout priorityLayout;
    public ImageView starredIcon;
    /**
     * The likers list taken from message.getLikers() in bindMessage. Both like-summary methods
     * read it: refreshLikeSummary for counts and names, refreshLikeSummaryByCount only for names.
     */
    private ArrayList<User> participants;
    /**
     * The hosting screen's loading container, picked in bindMessage by the type of context. It
     * stays null, or keeps an earlier value, for screens that are not listed there, so every
     * request starter and handler check it for null before use.
     */
    RelativeLayout progressOverlay;
    /**
     * True when the poll's expiry date lies in the past. It is recomputed on each bind and decides
     * whether endedText is shown.
     */
    private boolean endedFlag;
    /**
     * Full inline URLs of every image, rebuilt on each gallery click and passed to the preview
     * screen as "path".
     */
    private String[] choiceArray;
    /**
     * The hosting screen's sliding drawer for message actions. bindMessage takes it from the
     * screen, and the moreActionIcon listener fills and opens it.
     */
    private SlidingDrawer actionDrawer;
    private ImageView closeIcon;
    TextView progressText;
    /**
     * Holds the value of the v= parameter of the last YouTube link bound, cut at the first
     * ampersand.
     */
    private String replyDraft;
    /**
     * A number parsed from the first three characters of AppSettings.getApiVersion() in
     * bindMessage. It selects the 4.1 and 5.2 branches throughout the class. For example, "4.10"
     * becomes "4.1" and then 4.1f.
     */
    private float osVersion;
    private TextView actionTitleText;
    private GridView actionsGrid;
    private ImageView overlayIcon;
    private TextView emptyText;
    public ImageView moreActionIcon;
    /**
     * The AQuery instance recycled for this row's convertView. It loads the avatar, the meeting
     * icons, the shared-post image and the drawer overlay image.
     */
    private AQuery imageLoader;
    private RelativeLayout actionTitleContainer;
    private RelativeLayout gridContainer;
    /**
     * The number of gallery items. It sizes dotImages and bounds the dot-reset loop in the
     * selection listener.
     */
    private int imageCount;
    public TextView groupText;
    public TextView sharedPersonNameText;
    public TextView roomText;
    public TextView priorityText;
    public TextView dueText;
    public RelativeLayout deleteButtonLayout;
    public HorizontalScrollView resourcesScroll;
    public TextView expiryText;
    public TextView highlightText;
    public ImageView moreIcon;
    public ImageView downvoteIcon;
    public ImageView upvoteIcon;
    public ImageView acceptIcon;
    public ImageView shareIcon;
    public TextView commentsLabel;
    public RelativeLayout moreLayout;
    /**
     * A working copy of the API version, cut to at most three characters before it is parsed into
     * osVersion.
     */
    private String draftTag;
    /**
     * A TibbrUtils built per bind. It formats dates and durations, converts dp to pixels, disables
     * the gallery after a click, logs exception reports and logs the user out from the certificate
     * dialog.
     */
    private com.tibco.tibbr.android.utilities.TibbrUtils certificateHelper;
    /**
     * Set during binding when any subject of the message has broadcast scope. It hides replyLayout
     * and leaves the Reply entry out of the drawer menu.
     */
    private boolean broadcastFlag;
    private int imageCounter;
    /**
     * The request used by sendVote and toggleAcceptAnswer. handler reads acceptResult from it for
     * codes 11 to 13, so only the latest vote or accept request on this holder is read.
     */
    private MessageActionTask messageRequest;
    /**
     * The adapter that owns this row. handler removes the message from it on delete and refreshes
     * it after votes and accept changes.
     */
    private MessageListAdapter listAdapter;
	/**
	 * The request used for like, unlike and delete. Each call creates a new instance, so only the
	 * latest one is referenced.
	 */
	private RequestTask3 dataSource;
    /**
     * Set at the start of bindMessage. Every resource lookup, dialog and intent in the class uses
     * it, and several paths cast it to Activity or to a specific screen.
     */
    transient Context context;
    public TextView acceptedAnswerText;
    public TextView commentCountText;
    public LinkEnabledTextView answerBodyText;
    public ImageView ownerAvatar;
    public ImageView answerIcon;
    public LinkEnabledTextView answerFooterText;
    public TextView otherUserNameText;
    public TextView shareCountText;
    public TextView pollExpiryText;
    public TextView pollOwnerText;
    public ImageView pinnedIcon;
    public ImageView mutedIcon;
    
    /**
     * The tag used for Log.e and for the exception report when bindMessage fails.
     */
    private final String logTag = AnswerTabletMessageViewHolder.class.getSimpleName();
    
    // Handler message codes
    final int whatRemove = 0;
    final int whatLike = 1;
    final int whatUnlike = 2;
    final int whatAccept = 3;
    final int whatUnaccept = 4;
    final int whatStar = 5;
    final int whatUnstar = 6;
    /**
     * Code 8 carries no result. onRequestFailed sends it first for every failure, and handler does
     * only its shared reset for it: hide the overlay and re-enable both like controls.
     */
    final int whatHideProgress = 8;
    final int whatHide = 9;
    final int whatUnhide = 10;
    final int whatVoteUp = 11;
    final int whatVoteDown = 12;
    final int whatVoteRevoke = 13;
    
    /**
     * Set false during binding when any geo location of the message is at latitude 0 and longitude
     * 0. The pin icon is then hidden.
     */
    public boolean hasRating = true;
    
    /**
     * The shared settings object. Its getFirstBitmap() supplies the placeholder image for Vimeo
     * and YouTube link previews.
     */
    AppSettings appUtils = AppSettings.getInstance();
    ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    public ArrayList<Bitmap> attachmentBitmaps =  null;    
    /**
     * One full URL per message image, built from imageUrlList with "?disposition=inline" appended.
     * The gallery adapter displays these, and imageUrls.length bounds the index lookup on click.
     */
    String[] imageUrls = null;
    /**
     * imageUrlList, imageNames, imageTypes and imageExtras are parallel lists taken from the
     * message on each bind. The gallery click reads all four at the same index, so they must stay
     * the same length.
     */
    private ArrayList<String> imageUrlList =  new ArrayList<String>();
    private ArrayList<String> imageNames =  new ArrayList<String>();
    private ArrayList<String> imageTypes =  new ArrayList<String>();
    private ArrayList<String> imageExtras = new ArrayList<String>();
    HashMap<Integer, Object> indexedItems = new HashMap<Integer, Object>();   
    /**
     * Attachment models used when osVersion is below 4.1. They are passed to the image preview as
     * "assetModel".
     */
    public ArrayList<Attachment> assetModels = new ArrayList<Attachment>();
    /**
     * File resources used when osVersion is 4.1 or later. The first entry gives the gallery
     * preview size, and the list is passed to the image preview as "resourceModel".
     */
    public ArrayList<FileResource> itemRecords = new ArrayList<FileResource>();
    /**
     * Passed to MainActivity.openReply by every open-message path. The drawer offers Hide only
     * when this equals "MYWALLMESSAGES", ignoring case.
     */
    public String messageSource = null;
    /**
     * unlikeToken, acceptToken, unacceptToken and the vote tokens are the action names looked up
     * in message.actions or message.answer.actions. The server's action lists must use these exact
     * strings for the matching buttons and requests to work.
     */
    private String unlikeToken = "unlike";
    private String acceptToken = "accept";
    private String unacceptToken = "unaccept";
    private String voteUpAction = "vote_up";
    private String voteDownAction = "vote_down";
    private String voteRevokeToken = "vote_revoke";
    /**
     * Set true by a tap on likeButton and false by a tap on likedIcon. sendVote falls back to it
     * to choose up or down when the answer's actions offer neither direction nor a revoke.
     */
    public boolean clickedFlag = true;
    
    /**
     * Set in bindMessage on the drawer's cancel and close views. For those ids the switch reaches
     * default, so the click only clears the grid tint and closes the drawer. The named cases act
     * on currentMessage as the matching entries in handleMenuAction do.
     */
    private View.OnClickListener actionClickListener = new View.OnClickListener()
    {           
        @Override
        public void onClick(View v)
        {      
            // Clears the translucent white set when the drawer was opened, so the grid starts
            // transparent again.
            gridContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            
            switch (v.getId())
            {               
            case R.id.copyLinkButton:
                ClipboardManager clipboard =  (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                String link = AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/tibbr/#!/messages/"+currentMessage.id;
                clipboard.setText(link);
                // Shows the copied link with an OK button. Touching outside does not close the
                // dialog; the OK listener dismisses it.
                final Dialog dialog = new Dialog(context, R.style.MyThemeDialogCustom);
                dialog.setContentView(R.layout.dialog_box_copied_link);
                dialog.setCanceledOnTouchOutside(false);
        
                // set the custom dialog components - text and button
                TextView headerView = (TextView)dialog.findViewById(R.id.dialogHeaderTextView);
                headerView.setText(context.getResources().getString(R.string.you_have_copied_this_link_text));
                TextView moreOptionsText = (TextView)dialog.findViewById(R.id.messagelinkText);
                moreOptionsText.setText(link);
                Button dialogButton = (Button)dialog.findViewById(R.id.okeyButton);
                // if button is clicked, close the custom dialog
                dialogButton.setOnClickListener(new View.OnClickListener() {               
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();               
                    }
                });
                dialog.show();                
                break;
            case R.id.emailButtom:
                Intent postEmail = new Intent(context,com.tibco.tibbr.android.controllers.UIPostEmail.class);
                postEmail.putExtra("messageId", currentMessage.id);
                context.startActivity(postEmail);
                break;
            case R.id.addButton:
                Intent addTo = new Intent(context,com.tibco.tibbr.android.controllers.UIAddToMessageSubject.class);
                // Cleared before the put, so the add screen finds only this message and none left
                // from an earlier selection.
                selectedMessages.clear();
                selectedMessages.put(currentMessage.id, currentMessage);
                addTo.putExtra("fromview", "MESSAGEVIEWHOLDER");
                addTo.putExtra("messageId", currentMessage.id);
                context.startActivity(addTo);
                break;
                
            case R.id.announcementButton:
                Intent announce = new Intent(context,com.tibco.tibbr.android.controllers.UIAnnounceScreen.class);
                selectedMessages.clear();
                selectedMessages.put(currentMessage.id, currentMessage);
                announce.putExtra("fromview", "MESSAGEVIEWHOLDER");
                announce.putExtra("messageId", currentMessage.id);
                context.startActivity(announce);
                break;
                
            case R.id.showButton:
                // Sends the show-message PUT through sendPutRequest for currentMessage. On success
                // handler posts the unhide toast and swaps "unmute" for "mute".
                sendPutRequest(false);
                break;
            case R.id.hideButton:
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getResources().getString(R.string.alert_hide_message_text));
                builder.setPositiveButton(context.getResources().getString(R.string.ok_text_capital_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                toggleLike(false);                                
                            }
                        });
                builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;
            default:                
                break;
            }          
            
            // Any handled click closes the drawer if it is open.
            if(actionDrawer != null){
                if(actionDrawer.isOpened())
                    actionDrawer.animateClose();
            }            
        }
    };
    
    /**
     * The seven codes name the requests that can be resent after a certificate failure. Each code
     * is both the handler message and the pendingAction passed to showCertificateErrorDialog,
     * which maps it back to a request. Values 101 to 107 lie above the result codes 0 to 13, so
     * the two sets do not overlap.
     */
    private int errorCodeFirst = 101;
    private int errorCodeSecond = 102;
    private int errorCodeThird = 103;
    private int errorCodeFourth = 104;
    private int errorCodeFifth = 105;
    private int errorCodeSixth = 106;
    private int errorCodeSeventh = 107;
    
    // Applies the result of a finished request to the row's views and its message
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // This reset runs for every code before the branch for that code. Any finished or
            // failed request ends the wait, so the overlay is hidden and both like controls are
            // enabled again.
            if(progressOverlay != null){
                progressOverlay.setVisibility(View.GONE);
            }
            if(likeButton != null){
                likeButton.setEnabled(true);
            }
            if(likedIcon != null){
                likedIcon.setEnabled(true);
            }
            
            // A User built from the stored login data. The like branch appends it to
            // message.likers so that the local summary includes the current user without
            // reloading.
            User loggedInUser = new User(); 
            loggedInUser.id = AppSettings.getLoggedInUserId();
            loggedInUser.firstName = AppSettings.getUserFirstName();
            loggedInUser.lastName = AppSettings.getUserLastName();
            loggedInUser.login = AppSettings.getUserName();
            loggedInUser.profileImageUrl = AppSettings.getLoggedInUserProfileImage();
            
            // Codes 11, 12 and 13 come from vote, accept and unaccept results. The answer is
            // replaced with acceptResult from messageRequest, the MessageActionTask started by
            // sendVote or toggleAcceptAnswer, and the adapter redraws the row from it.
            if(msg.what == 11 || msg.what == 12 || msg.what == 13){
                message.answer = messageRequest.acceptResult;
                listAdapter.notifyDataSetChanged();
            }else if(msg.what == 0){
                // Delete succeeded, so the message leaves the adapter. On the query detail screen
                // the answer count goes down by one, for example from 5 to 4.
                listAdapter.remove(message);
                listAdapter.notifyDataSetChanged();
                if(context instanceof UIQueryMessageDetailScreen){
                    ((UIQueryMessageDetailScreen)context).updateAnswerCount(((UIQueryMessageDetailScreen)context).answerCount - 1);
                }
            }else if(msg.what == 1){
                // Like succeeded. The liked icon replaces the like button, and "like" is swapped
                // for "unlike" in message.actions, so the next toggleLike on this message sends
                // DELETE. likesCount goes up by one.
                likeButton.setVisibility(View.GONE);
                likedIcon.setVisibility(View.VISIBLE);
                message.likers.add(loggedInUser);
                message.actions.remove("like");
                message.actions.add("unlike");
                likeCountText.setVisibility(View.VISIBLE);
                likeCountLabel.setVisibility(View.VISIBLE);
                message.likesCount = message.likesCount + 1;
                // On 4.1 and later, the number shown comes from message.likesCount. Below that, it
                // comes from the size of likedUsers. For example, with osVersion 4.0 and three
                // liked users, liking makes the list four long and the text reads 4. The list
                // view's summary is refreshed only when the context is not the detail screen.
                if(osVersion >= Float.valueOf("4.1")){
                    if(!(context instanceof UIQueryMessageDetailScreen)){
                        refreshLikeSummaryByCount();
                    }
                    if(message.likesCount > 0){
                        likeCountText.setText(""+message.likesCount);
                    }
                }else{
                    refreshLikeSummary();
                    if(message.likers.size() > 0){
                        likeCountText.setText(""+message.likers.size());
                    }
                }
            }else if(msg.what == 2){
                likeButton.setVisibility(View.VISIBLE);
                likedIcon.setVisibility(View.GONE);
                // Unlike succeeded. Entries whose id equals the logged-in user's id are removed
                // from likers, so refreshLikeSummary and the below-4.1 count no longer include the
                // current user.
                for(int index = 0; index < message.likers.size(); index++){
                    if(message.likers.get(index).id == AppSettings.getLoggedInUserId()){
                        message.likers.remove(index);
                    }
                }
                message.actions.remove("unlike");
                message.actions.add("like");
                // likesCount goes down by one. On 4.1 and later, reaching 0 hides the count and
                // its label; for example 1 becomes 0 and both disappear, while 3 becomes 2 and the
                // text reads 2. Below 4.1 the same rule uses the size of likers.
                message.likesCount = message.likesCount - 1;
                if(osVersion >= Float.valueOf("4.1")){
                    if(!(context instanceof UIQueryMessageDetailScreen)){
                        refreshLikeSummaryByCount();
                    }
                    if(message.likesCount == 0){
                        likeCountText.setVisibility(View.GONE);
                        likeCountLabel.setVisibility(View.GONE);
                    }else{
                        likeCountText.setVisibility(View.VISIBLE);
                        likeCountLabel.setVisibility(View.VISIBLE);
                        if(message.likesCount > 0){
                            likeCountText.setText(""+message.likesCount);
                        }
                    }
                }else{
                    refreshLikeSummary();
                    if(message.likers.size() == 0){
                        likeCountText.setVisibility(View.GONE);
                        likeCountLabel.setVisibility(View.GONE);
                    }else{
                        likeCountText.setVisibility(View.VISIBLE);
                        likeCountLabel.setVisibility(View.VISIBLE);
                        if(message.likers.size() > 0){
                            likeCountText.setText(""+message.likers.size());
                        }
                    }
                }
            }else if(msg.what == 8){
                // Code 8, sent first on every failure. The overlay is already hidden by the reset
                // above, so nothing more happens here.
                if(progressOverlay != null){
                    progressOverlay.setVisibility(View.GONE);
                }
            }else if(msg.what == 5){
                // Star succeeded. The starred icon replaces the star button, and the action swap
                // means the next toggleStar sends unstar.
                starButton.setVisibility(View.GONE);
                starredIcon.setVisibility(View.VISIBLE);
                message.actions.remove("star");
                message.actions.add("unstar");
            }else if(msg.what == 6){
                starButton.setVisibility(View.VISIBLE);
                starredIcon.setVisibility(View.GONE);
                message.actions.remove("unstar");
                message.actions.add("star");
            }else if(msg.what != 9){
                if(msg.what == 10){
                    Toast.makeText(context, context.getResources().getString(R.string.message_unhide_alert_text), Toast.LENGTH_SHORT).show();
                    currentMessage.actions.remove("unmute");
                    currentMessage.actions.add("mute");
                }else if(msg.what == errorCodeFirst){
                    showCertificateErrorDialog(errorCodeFirst);
                }else if(msg.what == errorCodeSecond){
                    showCertificateErrorDialog(errorCodeSecond);
                }else if(msg.what == errorCodeThird){
                    showCertificateErrorDialog(errorCodeThird);
                }else if(msg.what == errorCodeFourth){
                    showCertificateErrorDialog(errorCodeFourth);
                }else if(msg.what == errorCodeFifth){
                    showCertificateErrorDialog(errorCodeFifth);
                }else if(msg.what == errorCodeSixth){
                    showCertificateErrorDialog(errorCodeSixth);
                }else if(msg.what == errorCodeSeventh){
                    showCertificateErrorDialog(errorCodeSeventh);
                }
            }
        }
    };
    
    private AtomicInteger pendingCounter;
    
    public AnswerTabletMessageViewHolder()
    {
        super();
        // pendingCounter supplies the tags that bindFileAttachment puts on
        // fileAttachmentContainer. It starts at 0, so the first tag handed out is 1.
        this.pendingCounter = new AtomicInteger();
    }

	int firstType;
	int secondType;
	int thirdType;
	// Source of the tags that link attachment containers to their data
	private AtomicInteger attachmentTagCounter;
	 /**
	  * Maps each tag from pendingCounter to the FileResource or Attachment it was set for. This
	  * class only adds entries, one per file row bound.
	  */
	 HashMap<Integer, Object> attachmentsByTag = new HashMap<Integer, Object>();
	
	public LinkEnabledTextView messageText;
	public TextView infoText;
	public ImageView primaryImage;
	public TextView detailText;
	
	public ImageView fileIcon;
	public TextView fileNameText;
	public TextView fileSizeText;
	public ImageView secondaryImage;
	public LinearLayout fileAttachmentContainer;
	
	/**
	 * Link span that is drawn without an underline
	 */
	public class URLSpanNoUnderline extends URLSpan
	{
		public URLSpanNoUnderline(String url)
	    {
	        super(url);
	    }

	    @Override
	    public void onClick(View widget)
	    {
		    super.onClick(widget);
	    }
	    
	    @Override
	    public void updateDrawState(TextPaint ds)
	    {
	    	super.updateDrawState(ds);
	        // Called after the superclass has set the link color and underline, so turning the
	        // underline off here keeps the color and drops only the underline.
	        ds.setUnderlineText(false);
	    }
	}

	
	/**
	 * Add a file attachment row showing the file's name, size and type icon
	 * @param context the hosting screen
	 * @param obj a FileResource on newer versions, an Attachment otherwise
	 * @param position the position of the message in its list
	 */
	 private void bindFileAttachment(Context context, Object obj, int position) {

	        // Each call appends one inflated row to fileAttachmentContainer. bindMessage removes
	        // all children before its file loop, so rows from a previous message do not pile up.
	        this.fileAttachmentContainer.setVisibility(View.VISIBLE);
	    	LayoutInflater inflater = LayoutInflater.from(context);
	        View customFileAttachment = inflater.inflate(R.layout.view_asset_file_attachment_container, null);
	        this.fileIcon  = (ImageView)customFileAttachment.findViewById(R.id.tv_file_icon);
	        this.fileNameText = (TextView)customFileAttachment.findViewById(R.id.tv_aFile);
	        this.fileNameText.setClickable(true);

	        // The offsets differ by screen: the user wall pager and the group screen add 2, while
	        // the subject wall, announcements and search add 1. MainActivity adds 1 only on 5.2
	        // and later when the current URL matches the My Wall title. For example, position 3
	        // opens 5 on a group screen and 4 on the search screen.
	        this.fileNameText.setOnClickListener(new View.OnClickListener() {
			@Override
	             public final void onClick(View view) {
				
				// Forward the click to the hosting screen
				if (context instanceof UIUserWallScreenPager) {
					((UIUserWallScreenPager) context).setWallVisible(position + 2, false);
				} else if (context instanceof UISubjectWallScreen) {
					if (((UISubjectWallScreen) context).wallController.postListFragment != null) {
						((UISubjectWallScreen) context).wallController.postListFragment.openMessage(position + 1, false);
					} else if (((UISubjectWallScreen) context).wallController.announcementFragment != null) {
						((UISubjectWallScreen) context).wallController.announcementFragment.openMessage(position + 1, false);
					}
				} else if (context instanceof MainActivity) {
					// On MainActivity the index shifts by one only when both conditions hold. On
					// 5.1, or on 5.2 with another screen selected, position is passed unchanged.
					if (AnswerTabletMessageViewHolder.this.osVersion >= 5.2F && AppSettings.getCurrentUrl().equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {
						((MainActivity) context).openReply(position + 1, AnswerTabletMessageViewHolder.this.messageSource, false);
					} else {
						((MainActivity) context).openReply(position, AnswerTabletMessageViewHolder.this.messageSource, false);
					}
				} else if (context instanceof UIGroupScreen) {
					((UIGroupScreen) context).openMessage(position + 2, false);
				} else if (context instanceof UIAnnouncementScreen) {
					((UIAnnouncementScreen) context).openMessage(position + 1, false);
				} else if (context instanceof UIMessageSearch) {
					((UIMessageSearch) context).openMessage(position + 1, false);
				}
			}
	         });

	        this.fileSizeText = (TextView)customFileAttachment.findViewById(R.id.fileSize);
	        this.fileSizeText.setClickable(true);
	        this.fileIcon.setVisibility(View.VISIBLE);
	        // The branch decides how obj is cast. Callers must pass a FileResource on 4.1 and
	        // later and an Attachment below that, as bindMessage's two loops do; any other type
	        // throws ClassCastException here.
	        if (osVersion >= Float.valueOf("4.1")) {
	        	FileResource innerObj = (FileResource)obj;
	        	
		        // Show the file name and size
		        this.fileNameText.setText(innerObj.fileName);
		        // Shows the raw fileSize followed by the bytes_text string, with no scaling into
		        // larger units; 2048 stays "2048" plus that text.
		        this.fileSizeText.setText(String.valueOf(innerObj.fileSize + " " + context.getResources().getString(R.string.bytes_text)));
		        
		        // Set the file attachment icon
		        if (innerObj.fileName.contains(".pptx") || innerObj.fileContentType.contains(".ppt") || innerObj.fileName.contains(".ppt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);
		        } else if (innerObj.fileName.contains(".doc") || innerObj.fileContentType.contains(".docx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
		        } else if (innerObj.fileName.contains(".txt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
		        } else if (innerObj.fileName.contains(".pdf")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
		        } else if (innerObj.fileName.contains(".xls") || innerObj.fileName.contains(".xlsx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
		        } else if (innerObj.fileName.contains(".mp3") || innerObj.fileContentType.contains(".mp3")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
		        } else if (innerObj.fileName.contains(".bmp") || innerObj.fileContentType.contains(".bmp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
		        } else if (innerObj.fileName.contains(".dtb") || innerObj.fileContentType.contains(".dtb")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
		        } else if (innerObj.fileName.contains(".dxp") || innerObj.fileContentType.contains(".dxp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
		        } else if (innerObj.fileName.contains(".gif") || innerObj.fileContentType.contains(".gif")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
		        } else if (innerObj.fileName.contains(".ics") || innerObj.fileContentType.contains(".ics")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
		        } else if (innerObj.fileName.contains(".jpg") || innerObj.fileContentType.contains(".jpg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
		        } else if (innerObj.fileName.contains(".mpp") || innerObj.fileContentType.contains(".mpp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
		        } else if (innerObj.fileName.contains(".msg") || innerObj.fileContentType.contains(".msg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
		        } else if (innerObj.fileName.contains(".png") || innerObj.fileContentType.contains(".png")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_png_file);
		        } else if (innerObj.fileContentType.contains("video") || innerObj.fileName.contains(".m4a") || innerObj.fileName.contains(".mp4") || innerObj.fileName.contains(".3gp") || innerObj.fileContentType.contains("vid")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_video_file);
		        } else if (innerObj.fileName.contains(".vsd") || innerObj.fileContentType.contains(".vsd")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
		        } else if (innerObj.fileName.contains(".zip") || innerObj.fileContentType.contains(".zip")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
		        } else {
		        	fileIcon.setImageResource(R.drawable.ic_plain_unknown_file);
		        }
	        	
	            // Tags the container with the next counter value and records the model under it.
	            // Because the container holds all file rows, its tag ends up as the value for the
	            // last file bound.
	            int index = pendingCounter.incrementAndGet();
	            fileAttachmentContainer.setTag(index);
	            attachmentsByTag.put(index, innerObj);
	        } else {
	        	// The older model offers contentType instead of fileContentType. An unmatched name
	        	// uses ic_missing_file here rather than the unknown-file icon of the 4.1 branch.
	        	Attachment innerObj = (Attachment)obj;
	        	
		        // Show the file name and size
		        this.fileNameText.setText(innerObj.fileName);
		        this.fileSizeText.setText(String.valueOf(innerObj.fileSize + " " + context.getResources().getString(R.string.bytes_text)));
		        
		        // Acquire file type icon from the file extension
		        if (innerObj.fileName.contains(".pptx") || innerObj.contentType.contains(".ppt") || innerObj.fileName.contains(".ppt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ppt_file);
		        } else if (innerObj.fileName.contains(".doc") || innerObj.contentType.contains(".docx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_doc_file);
		        } else if (innerObj.fileName.contains(".txt")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_txt_file);
		        } else if (innerObj.fileName.contains(".pdf")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_pdf_file);
		        } else if (innerObj.fileName.contains(".xls") || innerObj.fileName.contains(".xlsx")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_xls_file);
		        } else if (innerObj.fileName.contains(".mp3") || innerObj.fileName.contains(".mp3")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_audio_file);
		        } else if (innerObj.fileName.contains(".bmp") || innerObj.fileName.contains(".bmp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_bmp_file);
		        } else if (innerObj.fileName.contains(".dtb") || innerObj.fileName.contains(".dtb")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dtb_file);
		        } else if (innerObj.fileName.contains(".dxp") || innerObj.fileName.contains(".dxp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_dxp_file);
		        } else if (innerObj.fileName.contains(".gif") || innerObj.fileName.contains(".gif")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_gif_file);
		        } else if (innerObj.fileName.contains(".ics") || innerObj.fileName.contains(".ics")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_ics_file);
		        } else if (innerObj.fileName.contains(".jpg") || innerObj.fileName.contains(".jpg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_jpg_file);
		        } else if (innerObj.fileName.contains(".mpp") || innerObj.fileName.contains(".mpp")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_mpp_file);
		        } else if (innerObj.fileName.contains(".msg") || innerObj.fileName.contains(".msg")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_msg_file);
		        } else if (innerObj.fileName.contains(".png") || innerObj.fileName.contains(".png")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_png_file);
				} else if (innerObj.contentType.contains("video")) {
					fileIcon.setImageResource(R.drawable.ic_plain_video_file);
		        } else if (innerObj.fileName.contains(".vsd") || innerObj.fileName.contains(".vsd")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_vsd_file);
		        } else if (innerObj.fileName.contains(".zip") || innerObj.fileName.contains(".zip")) {
		        	fileIcon.setImageResource(R.drawable.ic_plain_zip_file);
		        } else {
		        	fileIcon.setImageResource(R.drawable.ic_missing_file);
		        }
	        	
	            int index = pendingCounter.incrementAndGet();
	            fileAttachmentContainer.setTag(index);
	            attachmentsByTag.put(index, innerObj);
	        }
	        // The row is attached only after its icon and texts are set.
	        fileAttachmentContainer.addView(customFileAttachment);

	    }
	 
	 	
	/**
	 * Set the file type icon from the file name, or from the content type for videos
	 * @param iconView the view that shows the icon
	 * @param fileName the file name, may be null
	 * @param contentType the content type, may be null
	 */
	private static void setFileTypeIcon(ImageView iconView, String fileName, String contentType) {
		
        // Names are lowercased before each test, so "REPORT.PDF" matches ".pdf", unlike in
        // bindFileAttachment. A null name gives the unknown icon without looking at contentType.
        if (fileName != null) {
        	
        	// Acquire file type icon from the file extension
	        if (fileName.toLowerCase().contains(".pptx") || fileName.toLowerCase().contains(".ppt")) {
	        	iconView.setImageResource(R.drawable.ic_plain_ppt_file);
	        } else if (fileName.toLowerCase().contains(".doc")) {
	        	iconView.setImageResource(R.drawable.ic_plain_doc_file);
	        } else if (fileName.toLowerCase().contains(".txt")) {
	        	iconView.setImageResource(R.drawable.ic_plain_txt_file);
	        } else if (fileName.toLowerCase().contains(".pdf")) {
	        	iconView.setImageResource(R.drawable.ic_plain_pdf_file);
	        } else if (fileName.toLowerCase().contains(".xls") || fileName.toLowerCase().contains(".xlsx")) {
	        	iconView.setImageResource(R.drawable.ic_plain_xls_file);
	        } else if (fileName.toLowerCase().contains(".mp3")) {
	        	iconView.setImageResource(R.drawable.ic_plain_audio_file);
	        } else if (fileName.toLowerCase().contains(".bmp")) {
	        	iconView.setImageResource(R.drawable.ic_plain_bmp_file);
	        } else if (fileName.toLowerCase().contains(".dtb")) {
	        	iconView.setImageResource(R.drawable.ic_plain_dtb_file);
	        } else if (fileName.toLowerCase().contains(".dxp")) {
	        	iconView.setImageResource(R.drawable.ic_plain_dxp_file);
	        } else if (fileName.toLowerCase().contains(".gif")) {
	        	iconView.setImageResource(R.drawable.ic_plain_gif_file);
	        } else if (fileName.toLowerCase().contains(".ics")) {
	        	iconView.setImageResource(R.drawable.ic_plain_ics_file);
	        } else if (fileName.toLowerCase().contains(".jpg")) {
	        	iconView.setImageResource(R.drawable.ic_plain_jpg_file);
	        } else if (fileName.toLowerCase().contains(".mpp")) {
	        	iconView.setImageResource(R.drawable.ic_plain_mpp_file);
	        } else if (fileName.toLowerCase().contains(".msg")) {
	        	iconView.setImageResource(R.drawable.ic_plain_msg_file);
	        } else if (fileName.toLowerCase().contains(".png")) {
	        	iconView.setImageResource(R.drawable.ic_plain_png_file);
			} else if (contentType != null && contentType.toLowerCase().contains("video")) {
				iconView.setImageResource(R.drawable.ic_vid_file_2x);
	        } else if (fileName.toLowerCase().contains(".vsd")) {
	        	iconView.setImageResource(R.drawable.ic_plain_vsd_file);
	        } else if (fileName.toLowerCase().contains(".zip")) {
	        	iconView.setImageResource(R.drawable.ic_plain_zip_file);
	        } else {
	        	iconView.setImageResource(R.drawable.ic_plain_unknown_file);
	        }
        } else {
        	iconView.setImageResource(R.drawable.ic_plain_unknown_file);
        }
    }
	
	
	/**
	 * Replace the links of the text with the mention color and make the view unfocusable
	 * @param view the text view whose links are recolored
	 */
	private void highlightLinks(TextView view) {
        // The cast requires Spannable text. bindMessage calls setMovementMethod before this
        // method, and TextView then stores its text as Spannable, so the cast holds on that path.
        Spannable s = (Spannable)view.getText();
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

        for (URLSpan span: spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            // A link span without underline and a color span are added back over the same range,
            // so the former links stay clickable and colored.
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
            // The color span covers the same start and end as the new link span, so the whole
            // clickable range uses mentionColor.
            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mentionColor)), start, end, 0);
        }
        
        // Setting the edited Spannable again makes the view show the replaced spans.
        view.setText(s);
        view.setFocusable(false);
    }
	
	/**
	 * Add a read-only row for one poll option with its vote count and progress
	 * @param poll the poll holding the option
	 * @param position the index of the option
	 * @param size the maximum of the progress bar
	 */
	private void bindPollOption(Poll poll, int position, int size) {
    	
    	// A read-only option row. The checkbox reflects the state but is disabled, so taps do not
    	// change any vote.
    	PollOption option = poll.options.get(position);
    	LayoutInflater inflater = LayoutInflater.from(context);
        View customePollMultiSelect = inflater.inflate(R.layout.view_poll_multiselect_container, null);
        CheckBox checkBox= (CheckBox) customePollMultiSelect.findViewById(R.id.optionsButton);
        TextView optionPolledUsersCount = (TextView) customePollMultiSelect.findViewById(R.id.pollVoteCount);
        EditText optionName = (EditText)customePollMultiSelect.findViewById(R.id.pollQuestionTitleValue);
        ProgressBar progress  = (ProgressBar)customePollMultiSelect.findViewById(R.id.progressBar);

        // Set users text count data
        if (option.optionUsersCount == 1) {
        	// Exactly one vote uses the singular string; any other count, zero included, uses the
        	// plural.
        	optionPolledUsersCount.setText(context.getResources().getString(R.string.vote_text, option.optionUsersCount));
        } else {
        	optionPolledUsersCount.setText(context.getResources().getString(R.string.votes_text, option.optionUsersCount));
        }

        // Set option name data
        optionName.setSingleLine(true);
        optionName.setEllipsize(TextUtils.TruncateAt.END);
        optionName.setText(option.optionLabel);

        // Set checkbox state
        if (option.actions.contains("unselect")) {
        	progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
            checkBox.setChecked(true);
        } else {
        	progress.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
            checkBox.setChecked(false);
        }

        // The bar's maximum is the poll's total vote count, so each bar shows this option's share.
        // For example, 3 votes out of a total of 12 fill a quarter; with a total of 0 both values
        // are 0.
        progress.setMax(size);
        progress.setProgress(option.optionUsersCount);
        // The option label is stored as the progress bar's tag.
        progress.setTag(option.optionLabel);

        checkBoxesContainer.addView(customePollMultiSelect);

        checkBox.setClickable(false);
        checkBox.setEnabled(false);
      }
	private int messagePosition;
	public TextView bodyText2;
	public ImageView attachmentImage;
	public ImageView attachmentIcon2;
	public ImageView iconView;
	//***********************************************************************************************
	
	public LinearLayout buttonContainer;
	
	
	//***********************Constants*************************************
	int itemId;
	int layoutId;
	int groupIndex;
	int itemIndex;
	int fifthAction;
	int firstAction;
	//********************************************************************
	
	static void sendVote(AnswerTabletMessageViewHolder holder, int direction) {
		
		// progressText is used whenever progressOverlay is non-null, so the hosting screen is
		// expected to supply both.
		if (holder.progressOverlay != null){
			holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		
		List params = new ArrayList();
		String url;
		// The branches are tried in order. An up or down vote is sent only when the answer's
		// actions still offer that direction. Otherwise an offered voteRevokeToken means the
		// vote is withdrawn. Only when none of these match does clickedFlag pick the direction,
		// regardless of the direction argument.
		if (direction == 1 && holder.message.answer.actions.contains(holder.voteUpAction)) {
			// For example, direction 1 with answer actions containing "vote_down" and
			// "vote_revoke" but not "vote_up" skips the first two branches and takes the revoke
			// branch, so unvoteUrl is posted.
			url = TibbrUtils.buildFullUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_up"));
		} else if (direction == -1 && holder.message.answer.actions.contains(holder.voteDownAction)) {
			url = TibbrUtils.buildFullUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_down"));
		} else if (holder.message.answer.actions.contains(holder.voteRevokeToken)) {
			// an existing vote is withdrawn, so no vote parameter is sent
			url = TibbrUtils.buildFullUrl(ApiUrls.unvoteUrl(holder.message.answer.id));
		} else if (holder.clickedFlag) {
			url = TibbrUtils.buildFullUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_up"));
		} else {
			url = TibbrUtils.buildFullUrl(ApiUrls.voteUrl(holder.message.answer.id));
			params.add(new BasicNameValuePair("vote", "vote_down"));
		}
		
		// Stored on the holder, not held locally, because handler reads acceptResult from this
		// same task when code 11 arrives.
		holder.messageRequest = new MessageActionTask(holder.context);
		holder.messageRequest.useCache = false;
		holder.messageRequest.delegate = holder;
		// Every vote kind (up, down or revoke) is tagged with voteup_action_text, so
		// onRequestFinished reports each one as code 11.
		holder.messageRequest.execute(url, "POST", holder.context.getResources().getString(R.string.voteup_action_text), params);
	}
	
	static void handleMenuAction(final AnswerTabletMessageViewHolder holder, String action) {
		
		// action is a drawer label compared, ignoring case, against localized string resources.
		// The labels built in the moreActionIcon listener must come from the same resources to
		// match. A null action matches no branch, and each branch acts on the static
		// currentMessage.
		if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.copy_link_button)))
		{
			// The link copied from the drawer menu is built from the server URL, the REST prefix,
			// the message hash path and the id.
			String link = AppSettings.getServerUrl() + AppSettings.getRestPrefix() + "/tibbr/#!/messages/" + currentMessage.id;
			((ClipboardManager) holder.context.getSystemService("clipboard")).setText(link);
			final Dialog dialog = new Dialog(holder.context, R.style.MyThemeDialogCustom);
			dialog.setContentView(R.layout.dialog_box_copied_link);
			dialog.setCanceledOnTouchOutside(false);
			((TextView) dialog.findViewById(R.id.dialogHeaderTextView)).setText(holder.context.getResources().getString(R.string.you_have_copied_this_link_text));
			((TextView) dialog.findViewById(R.id.messagelinkText)).setText(link);
			((Button) dialog.findViewById(R.id.okeyButton)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.email_link_button)))
		{
			Intent intent = new Intent(holder.context, UIPostEmail.class);
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.add_people_button)))
		{
			Intent intent = new Intent(holder.context, UIAddToMessageSubject.class);
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.remove_people_button)))
		{
			Intent intent = new Intent(holder.context, UIRemoveMessageSubject.class);
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.hide_button)))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
			builder.setMessage(holder.context.getResources().getString(R.string.alert_hide_message_text));
			builder.setPositiveButton(holder.context.getResources().getString(R.string.ok_text_capital_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After confirmation the hide request goes out for currentMessage. Success
					// returns code 9, and a certificate failure returns code 106.
					sendHideMessageRequest(holder, false);
				}
			});
			builder.setNegativeButton(holder.context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.show_button)))
		{
			// Show runs the PUT in sendPutRequest. Success returns code 10, which posts the unhide
			// toast.
			holder.sendPutRequest(false);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.announce_text_button)))
		{
			Intent intent = new Intent(holder.context, UIAnnounceScreen.class);
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.share_post_tib_message_button)))
		{
			Intent intent = new Intent(holder.context, EmbeddedMessageScreen.class);
			selectedMessages.clear();
			selectedMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
			intent.putExtra("messageId", currentMessage.id);
			// The id is also stored in AppSettings before the share screen starts, in addition to
			// the intent extra and the selectedMessages entry.
			AppSettings.setLastMessageId(currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.unlike_message_text)))
		{
			// Like and unlike both call toggleLike, which chooses PUT or DELETE from
			// message.actions. holder.message is pointed at currentMessage first so that the
			// request and the handler update use the drawer's message.
			if (currentMessage != null) {
				holder.message = currentMessage;
				holder.toggleLike(false);
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.like_message_text)))
		{
			if (currentMessage != null) {
				holder.message = currentMessage;
				holder.toggleLike(false);
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.message_reply_text)))
		{
			// The same screen-specific offsets as the body tap, but with true as the last
			// argument. On MainActivity the 5.2 check compares the selected screen name, not the
			// current URL, and the query detail screen opens the answer reply screen at the
			// unshifted position.
			if (holder.context instanceof UIUserWallScreenPager) {
				((UIUserWallScreenPager) holder.context).setWallVisible(holder.messagePosition + 2, true);
			} else if (holder.context instanceof UISubjectWallScreen) {
				if (((UISubjectWallScreen) holder.context).wallController.postListFragment != null) {
					((UISubjectWallScreen) holder.context).wallController.postListFragment.openMessage(holder.messagePosition + 1, false);
				} else if (((UISubjectWallScreen) holder.context).wallController.announcementFragment != null) {
					((UISubjectWallScreen) holder.context).wallController.announcementFragment.openMessage(holder.messagePosition + 1, false);
				}
			} else if (holder.context instanceof MainActivity) {
				if (holder.osVersion >= 5.2F && AppSettings.getSelectedScreenName().equalsIgnoreCase(holder.context.getResources().getString(R.string.filter_my_wall_menu_title))) {
					((MainActivity) holder.context).openReply(holder.messagePosition + 1, holder.messageSource, true);
				} else {
					((MainActivity) holder.context).openReply(holder.messagePosition, holder.messageSource, true);
				}
			} else if (holder.context instanceof UIGroupScreen) {
				((UIGroupScreen) holder.context).openMessage(holder.messagePosition + 2, true);
			} else if (holder.context instanceof UIAnnouncementScreen) {
				((UIAnnouncementScreen) holder.context).openMessage(holder.messagePosition + 1, true);
			} else if (holder.context instanceof UIMessageSearch) {
				((UIMessageSearch) holder.context).openMessage(holder.messagePosition + 1, true);
			} else if (holder.context instanceof UIQueryMessageDetailScreen) {
				((UIQueryMessageDetailScreen) holder.context).answerFragment.openReplyScreen(holder.messagePosition, true);
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.convert_toQuery_action)))
		{
			Intent intent = new Intent(holder.context, UIQueryMessagePost.class);
			selectedMessages.clear();
			// selectedMessages is emptied, but the message goes into UIQueryMessagePost.pendingMessages
			// instead.
			UIQueryMessagePost.pendingMessages.put(currentMessage.id, currentMessage);
			intent.putExtra("fromView", "compose");
			// The conversion screen receives the message through
			// UIQueryMessagePost.pendingMessages plus the compose extras listed here, with
			// convertToQuery set to true.
			intent.putExtra("actionId", 4);
			intent.putExtra("loginName", AppSettings.getLoggedInUserLoginName());
			intent.putExtra("fullName", AppSettings.getUserFullName());
			intent.putExtra("scope", "public");
			intent.putExtra("type", "u");
			intent.putExtra("isPrivate", false);
			intent.putExtra("convertToQuery", true);
			intent.putExtra("messageId", currentMessage.id);
			((Activity) holder.context).startActivityForResult(intent, 5663);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.edit_history_text)))
		{
			Intent intent = new Intent(holder.context, UIMessageEditHistoryActivity.class);
			intent.putExtra("messageId", currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.answer_accept_action)))
		{
			// Accept and unaccept both call toggleAcceptAnswer, which chooses the URL from the
			// answer's own actions. The menu label only decides that a request is sent.
			if (currentMessage != null) {
				holder.message = currentMessage;
				holder.toggleAcceptAnswer();
			}
		}
		else if (action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.answer_unaccept_action)) && currentMessage != null)
		{
			holder.message = currentMessage;
			holder.toggleAcceptAnswer();
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must press Yes or No, and both buttons only
	 * dismiss it. bindMessage passes an empty name, so the question ends with a space before the
	 * question mark.
	 */
	static void showCommunityRedirectDialog(AnswerTabletMessageViewHolder holder, String communityName, String communityUrl) {
		AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
		builder.setCancelable(false);
		builder.setMessage(holder.context.getString(R.string.community_redirect_text) + " " + communityName + "?");
		builder.setPositiveButton(holder.context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(holder.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}
	
	/**
	 * The message actions decide the request: "unstar" wins if present, otherwise "star" sends
	 * star, and if neither is present no request is made. The tags "star" and "unstar" become
	 * codes 5 and 6 on success, and 101 and 102 on certificate failure.
	 */
	static void toggleStar(AnswerTabletMessageViewHolder holder, boolean useCache) {
		
		if (holder.progressOverlay != null){
			holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		
		RequestTask3 task = new RequestTask3(holder.context);
		// The certificate retry passes true; the first attempt from the UI passes the caller's
		// value.
		task.useCache = useCache;
		task.delegate = holder;
		if (holder.message.actions.contains("unstar")) {
			task.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnstarMessageUrl(holder.message.id)), "PUT", "unstar");
		} else if (holder.message.actions.contains("star")) {
			task.execute(TibbrUtils.buildFullUrl(ApiUrls.buildStarMessageUrl(holder.message.id)), "PUT", "star");
		}
	}
	
	/**
	 * Uses the answer's actions, not the message's. Accept is tried first, and nothing is sent
	 * when the answer offers neither token. The tags answer_accept_action and
	 * answer_unaccept_action come back as codes 12 and 13.
	 */
	private void toggleAcceptAnswer(){
		
		if (progressOverlay != null){
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressOverlay.bringToFront();
			progressOverlay.setVisibility(View.VISIBLE);
		}
		
		
		if (message.answer.actions.contains(acceptToken))
		{
			messageRequest = new MessageActionTask(context);

				// The control is disabled until handler runs, which re-enables both like controls
				// for every code.
				likedIcon.setEnabled(false);
			messageRequest.useCache = false;
			messageRequest.delegate = this;
			messageRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.acceptAnswerUrl(message.answer.id)), "POST", context.getResources().getString(R.string.answer_accept_action));
		} 
		else
			if (message.answer.actions.contains(unacceptToken))
			{
				messageRequest = new MessageActionTask(context);

					likeButton.setEnabled(false);
				messageRequest.useCache = false;
				messageRequest.delegate = this;
				messageRequest.execute(TibbrUtils.buildFullUrl(ApiUrls.unacceptAnswerUrl(message.answer.id)), "POST", context.getResources().getString(R.string.answer_unaccept_action));
			}
	}
	
	/**
	 * The single-select counterpart of bindPollOption. It puts rows into buttonContainer and makes
	 * that container visible, sets the checkbox id to the option index, and stores the label as
	 * the bar's tag only for a selected option.
	 */
	private void addPollOption(Poll poll, int optionIndex, int quetionCount)
	{
			PollOption option = poll.options.get(optionIndex);
			View view = LayoutInflater.from(context).inflate(R.layout.view_poll_single_select_container, null);
			CheckBox checkbox = (CheckBox) (view.findViewById(R.id.optionsButton));
			checkbox.setId(optionIndex);
			TextView pollVoteCount = (TextView) (view.findViewById(R.id.pollVoteCount));

			EditText pollQuestionTitle = (EditText) (view.findViewById(R.id.pollQuestionTitleValue));	
			ProgressBar pb = (ProgressBar) view.findViewById(R.id.progressBar);		
		
			pollQuestionTitle.setSingleLine(true);
			pollQuestionTitle.setEllipsize(TruncateAt.END);
			if (option.optionUsersCount == 1)
				pollVoteCount.setText(context.getResources().getString(R.string.vote_text,option.optionUsersCount));
			
			else
				pollVoteCount.setText(context.getResources().getString(R.string.votes_text,option.optionUsersCount));
				
			pollQuestionTitle.setText(option.optionLabel);
			
			boolean selectedColor = false;
			if(option.actions.contains("unselect"))
			{
				selectedColor = true;
			}

			pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
			

			// As in bindPollOption, the bar's maximum is the poll's total vote count, so 2 votes
			// out of 8 fill a quarter.
			pb.setMax(quetionCount);
			pb.setProgress(option.optionUsersCount);
			
			if(option.actions.contains("unselect"))
			{
				checkbox.setChecked(true);
		
				pb.setTag(option.optionLabel);
			}

			checkbox.setClickable(false);
			checkbox.setEnabled(false);
			buttonContainer.setVisibility(View.VISIBLE);
			buttonContainer.addView(view);
		
	}
	
	/**
	 * A PUT to the delete URL tagged delete_message_button. Success becomes code 0, which removes
	 * the message from the adapter; a certificate failure becomes 103, whose retry calls this
	 * method again with useCache true.
	 */
	static void deleteMessage(AnswerTabletMessageViewHolder holder, boolean useCache) {
		
		if (holder.progressOverlay != null){
			holder.progressText.setText(holder.context.getResources().getString(R.string.deleting_message));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		
		holder.dataSource = new RequestTask3(holder.context);
		holder.dataSource.useCache = useCache;
		holder.dataSource.delegate = holder;
		holder.dataSource.execute(TibbrUtils.buildFullUrl(ApiUrls.buildDeleteMessageUrl(holder.message.id)), "PUT", holder.context.getResources().getString(R.string.delete_message_button));
	}
	
	private void toggleLike(boolean useCache) {
		
		if (progressOverlay != null){
			progressText.setText(context.getResources().getString(R.string.please_wait_text));
			progressOverlay.bringToFront();
			progressOverlay.setVisibility(View.VISIBLE);
		}
		
		// An "unlike" action in message.actions marks the message as already liked.
		// Unlike is then sent as DELETE, and like as PUT.
		if (message.actions.contains(unlikeToken)) {
			dataSource = new RequestTask3(context);

				// Only the control that was tapped is disabled, which blocks a repeat tap on it.
				// handler re-enables both controls when any code arrives.
				likedIcon.setEnabled(false);
			dataSource.useCache = useCache;
			dataSource.delegate = this;
			dataSource.execute(TibbrUtils.buildFullUrl(ApiUrls.buildUnlikeMessageUrl(message.id)), "DELETE", context.getResources().getString(R.string.unlike_message_text));
		} else {
			dataSource = new RequestTask3(context);

				likeButton.setEnabled(false);
			dataSource.useCache = useCache;
			dataSource.delegate = this;
			dataSource.execute(TibbrUtils.buildFullUrl(ApiUrls.buildLikeMessageUrl(message.id)), "PUT", context.getResources().getString(R.string.like_message_text));
		}
	}
	int rowIndex;
	int endIndex;
	
	

public TextView commentText;
	public TextView showDetailText;
	public TextView timeText;
	public TextView countView;
	public LinkEnabledTextView linkBodyText2;

	/**
	 * The like summary used below 4.1. Counts and names both come from participants. All parts are
	 * hidden first and shown again by list size, and any exception, such as a null participants
	 * list, is caught and ignored, leaving the views as far as they were set.
	 */
	private void refreshLikeSummary() {
		try {
			firstNameView.setVisibility(View.GONE);
			linkFooterView.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
			linkBodyText2.setVisibility(View.GONE);
			andLabel.setVisibility(View.GONE);
			
			// An empty likers list only hides the count and its label; the name views stay hidden
			// from the reset above.
			if (participants.size() > 0) {

				int onLikeCount = participants.size();
				countView.setVisibility(View.VISIBLE);
				commentsLabel.setVisibility(View.VISIBLE);
				if (participants.size()>0) {
					countView.setText(String.valueOf(onLikeCount));
				} else {
					countView.setText("");
				}
				firstNameView.setVisibility(View.VISIBLE);

				separatorView.setVisibility(View.VISIBLE);
				linkBodyText2.setVisibility(View.VISIBLE);
				andLabel.setVisibility(View.VISIBLE);

				// The current user is among the likers when message.actions offers "unlike"; the
				// summary then leads with the "you" text.
				if (message.actions.contains(unlikeToken)) {
					/* case when current user likes this message */
					countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentsLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstNameView.setText(context.getResources().getString(
							R.string.you_text));
					firstNameView.setTextColor(context.getResources()
							.getColor(android.R.color.darker_gray));
					separatorView.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					andLabel.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));

					andLabel.setVisibility(View.VISIBLE);
					// When the current user has liked the message: with 3 or more likers the
					// second part reads (size - 1) plus the "more" text, so 4 likers give "you"
					// and "3 more". With 2 likers it shows the liker whose full name differs from
					// the user's, and with 1 only "you" is shown.
					if (participants.size() >= 3) {

						separatorView.setVisibility(View.VISIBLE);
						linkBodyText2.setText((participants.size() - 1) + " "
								+ context.getResources().getString(R.string.more_small_text));
					} else if (participants.size() >= 2) {
						separatorView.setVisibility(View.VISIBLE);
						if (!AppSettings.getUserFullName()
								.equalsIgnoreCase(participants.get(0).fullName)) {
							linkBodyText2.setText(participants.get(0).fullName);
						} else {

							linkBodyText2.setText(participants.get(1).fullName);
						}

					} else if (participants.size() > 0) {
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setText("");
						linkBodyText2.setVisibility(View.GONE);
						
					} 
				} else {
					countView.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					commentsLabel.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					firstNameView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					// When the current user has not liked the message: 5 likers show the first
					// name and "4 more", 2 likers show both names, and 1 liker shows only the
					// first name.
					if (participants.size() >= 3) {
						firstNameView.setText(participants.get(0).fullName);

						separatorView.setVisibility(View.VISIBLE);
						linkBodyText2.setText((participants.size() - 1) + " "
								+ context.getResources().getString(R.string.more_small_text));
						andLabel.setVisibility(View.VISIBLE);
					} else if (participants.size() >= 2) {
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.VISIBLE);
						linkBodyText2.setText(participants.get(1).fullName);
						andLabel.setVisibility(View.VISIBLE);
					} else if (participants.size() > 0) {
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setVisibility(View.GONE);
						andLabel.setVisibility(View.VISIBLE);
					} 

				}

			} else {
				countView.setVisibility(View.GONE);
				commentsLabel.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * The like summary used on 4.1 and later. Counts come from message.likesCount, while names
	 * still come from participants, and a non-empty participants list is required before anything
	 * is shown. Exceptions are caught and printed.
	 */
	private void refreshLikeSummaryByCount() {
		try {
			firstNameView.setVisibility(View.GONE);
			linkFooterView.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
			linkBodyText2.setVisibility(View.GONE);
			linkFooterView.setVisibility(View.GONE);
			andLabel.setVisibility(View.GONE);

			if (participants.size() > 0) {

				int onLikeCount = message.likesCount;
				countView.setVisibility(View.VISIBLE);
				commentsLabel.setVisibility(View.VISIBLE);
				// A likesCount of 0 or less leaves the count text empty while the count view stays
				// visible.
				if (onLikeCount>0) 
					countView.setText(String.valueOf(onLikeCount));
				 else 
					 countView.setText("");
				firstNameView.setVisibility(View.VISIBLE);
				linkFooterView.setVisibility(View.VISIBLE);
				separatorView.setVisibility(View.VISIBLE);
				linkBodyText2.setVisibility(View.VISIBLE);
				andLabel.setVisibility(View.VISIBLE);

				if (message.actions.contains(unlikeToken)) {
					/* case when current user likes this message */
					countView.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentsLabel.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstNameView.setTextColor(context.getResources()
							.getColor(android.R.color.darker_gray));
					separatorView.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					andLabel.setTextColor(context.getResources().getColor(
							android.R.color.darker_gray));
					linkFooterView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));

					andLabel.setVisibility(View.VISIBLE);
					// When the current user has liked the message and likesCount is 5: "you," then
					// one other liker's name in linkFooterView, then "3 more" in linkBodyText2 (5
					// minus the two named). The other name is the first liker whose full name
					// differs from the user's.
					if (message.likesCount >= 3) {

						linkFooterView.setVisibility(View.VISIBLE);
						separatorView.setVisibility(View.VISIBLE);
						firstNameView.setText(context.getResources()
								.getString(R.string.you_text)
								+ ",");
						
						if (!AppSettings.getUserFullName()
								.equalsIgnoreCase(participants.get(0).fullName)) {
							linkFooterView.setText(participants.get(0).fullName);
						} else {

							linkFooterView.setText(participants.get(1).fullName);
						}
						
						linkBodyText2.setText((message.likesCount - 2) + " "
								+ context.getResources().getString(R.string.more_small_text));
					} else if (message.likesCount == 2) {
						separatorView.setVisibility(View.VISIBLE);
						linkFooterView.setVisibility(View.GONE);
						firstNameView.setText(context.getResources()
								.getString(R.string.you_text));
						if (!AppSettings.getUserFullName()
								.equalsIgnoreCase(participants.get(0).fullName)) {
							linkBodyText2.setText(participants.get(0).fullName);
						} else {
							linkBodyText2.setText(participants.get(1).fullName);
						}

					} else if (message.likesCount == 1) {

						firstNameView.setText(context.getResources()
								.getString(R.string.you_text));
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setVisibility(View.GONE);
						linkFooterView.setVisibility(View.GONE);

					} 
				} else {
					countView.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					commentsLabel.setTextColor(Resources.getSystem().getColor(
							android.R.color.darker_gray));
					firstNameView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkBodyText2.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					linkFooterView.setTextColor(context.getResources()
							.getColor(R.color.link_blue_color));
					
					// When the current user has not liked the message and likesCount is 5:
					// "first," then the second name, then "3 more". Exactly 2 likes show both
					// names, and exactly 1 like shows the first name only.
					if (message.likesCount >= 3) {
						linkFooterView.setVisibility(View.VISIBLE);
						firstNameView.setText(participants.get(0).fullName + ",");
						separatorView.setVisibility(View.VISIBLE);
						linkFooterView.setText(participants.get(1).fullName);

						linkBodyText2.setText((message.likesCount - 2) + " "
								+ context.getResources().getString(R.string.more_small_text));
						andLabel.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 2) {
						linkFooterView.setVisibility(View.GONE);
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.VISIBLE);
						linkBodyText2.setText(participants.get(1).fullName);
						andLabel.setVisibility(View.VISIBLE);
					} else if (message.likesCount == 1) {
						firstNameView.setText(participants.get(0).fullName);
						separatorView.setVisibility(View.GONE);
						linkBodyText2.setVisibility(View.GONE);
						linkFooterView.setVisibility(View.GONE);
						andLabel.setVisibility(View.VISIBLE);
					} 

				}

			} else {
				countView.setVisibility(View.GONE);
				commentsLabel.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows the progress overlay and sends a PUT request for the current message.
	 * @param holder - the view holder that receives the request callbacks
	 * @param cacheable - passed on to the request task
	 */
	static void sendHideMessageRequest(AnswerTabletMessageViewHolder holder, boolean cacheable) {
		if (holder.progressOverlay!=null) {

			holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
			holder.progressOverlay.bringToFront();
			holder.progressOverlay.setVisibility(View.VISIBLE);
		}
		// The URL is built from the static currentMessage, not from holder.message, so the hide
		// goes to the message the drawer was last opened for.
		String requestUrl =  TibbrUtils.buildFullUrl(ApiUrls.buildMessageEditUrl(currentMessage.id));
		
		FormSubmitTask task = new FormSubmitTask(holder.context);
		task.cacheable = cacheable;
		task.httpMethod = "PUT";
		task.delegate = holder;

		// The tag hideMessageAction becomes code 9 on success, which only clears the overlay, and
		// 106 on a certificate failure.
		task.execute(requestUrl, null, AppConstants.hideMessageAction );
	}

	/**
	 * Shows an alert dialog when a server certificate error occurs and offers to continue or alternative to logout user
	 * @param pendingAction - the request to continue as soon as user gives consent
	 */
	public final void showCertificateErrorDialog(final int pendingAction) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed without a choice, so each certificate failure ends in
        // either a retry or a logout.
        builder.setCancelable(false);                
        builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
        builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
        builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialog, int which) {
            	// Maps the code back to a request. Star and unstar both call toggleStar, and like
            	// and unlike both call toggleLike, because those methods choose the direction
            	// again from the current actions. Every retry passes true as its cache flag.
            	if (pendingAction == errorCodeFirst) {
                toggleStar(AnswerTabletMessageViewHolder.this, true);
            	} else if (pendingAction == errorCodeSecond ) {
            		toggleStar(AnswerTabletMessageViewHolder.this, true);
            	}  else if (pendingAction == errorCodeThird) {
            		deleteMessage(AnswerTabletMessageViewHolder.this, true);
            	} else if (pendingAction == errorCodeFourth) {
            		toggleLike(true);			
					
            	} else if (pendingAction == errorCodeFifth) {
            		toggleLike(true);	
            	} else if (pendingAction == errorCodeSixth) {
            		sendHideMessageRequest(AnswerTabletMessageViewHolder.this, true);
            	}
            	else if (pendingAction == errorCodeSeventh) {
            		sendPutRequest(true);            	}
     
                dialog.dismiss();
            }
        });
        
        builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
            
            @Override
            public final void onClick(DialogInterface dialog, int which) {
        		// Declining logs the user out through the TibbrUtils built in bindMessage.
        		certificateHelper.logout(context);
        		
                dialog.dismiss();
            }
        });

        builder.show();
    }
	static Message2 clickedMessage;
	@SuppressWarnings("rawtypes")
	public static HashMap messageMap = new HashMap();
	public TextView summaryText;
	public TextView statusText;
	public ImageView pinIcon2;
	public RelativeLayout moreOptionsLayout;
	public TextView rsvpTextView;
	public RelativeLayout eventLayout;
	public RelativeLayout queryLayout;
	public TextView likesLabel;
	public LinkEnabledTextView firstLinkedText;
	public LinkEnabledTextView secondLinkedText;
	public LinkEnabledTextView thirdLinkedText;
	public TextView firstFooterText;
	public TextView secondFooterText;
	public RelativeLayout unreadLayout;
	public RelativeLayout bottomLayout;
	public TextView sharedMessageText;
	public ImageView sharedPersonImage;
	public RelativeLayout pollLayout;
	public LinearLayout radioButtonContainer;
	public TextView endedText;
	ImageGalleryAdapter imageAdapter;
	public ImageView likeImage;
	public ImageView unlikeImage;
	public RelativeLayout mediaLayout;
	public TextView locationText;
	public LinearLayout linkContainer;
	public RelativeLayout likeButtonLayout;
	private ImageView cancelButton;
	private TextView sharedMoreRecipientsText;
	public TextView sharedTimeText;
	public TextView sharedLikeCountText;
	public TextView sharedPostedToText;
	public TextView sharedReplyCountText;
	public TextView viewFullPostText;
	public RelativeLayout sharedPostContainer;
	public HorizontalScrollView resourcesScroll2;
	public ImageView eventIcon1;
	public ImageView eventIcon2;
	public TextView answerCountText;
	public TextView creatorText;
	public ImageView authorImage;
	public ImageView vipIcon;
	public LinkEnabledTextView authorNameText;
	public TextView recipientText;
	public TextView ccText;
	public TextView bccText;
	public TextView commentCountView;
	public ImageView typeIcon;
	public ImageView badgeIcon;
	int firstRequestCode;
	int secondRequestCode;
	int thirdRequestCode;
	int fourthRequestCode;
	int fifthRequestCode;
	int sixthRequestCode;
	int seventhRequestCode;
	int eighthRequestCode;
	int ninthRequestCode;
	int tenthRequestCode;
	int eleventhRequestCode;

	/**
	 * Bind data for the message view holder.
	 * 
	 * @param context
	 * @param message2
	 * @param imageLoader2
	 * @param convertView
	 * @param dataSource2
	 * @param position
	 */
	@SuppressLint("NewApi")
	public final void bindMessage(Context context,Message2 message2, AQuery imageLoader2,View convertView, MessageListAdapter dataSource2,final int position) {

		try{
			// Context, message, position and adapter are stored for the listeners and request
			// callbacks, which run after this method has returned.
			this.context = context;
			this.message = message2;
			this.messagePosition = position;
			this.listAdapter = dataSource2;
			certificateHelper = new TibbrUtils(this.context);
			draftTag = AppSettings.getApiVersion();
			// "5.2.1" is cut to "5.2" and parsed as 5.2f, while "4" stays "4" and parses as 4.0f.
			// Text that is not a number throws NumberFormatException, which the outer catch turns
			// into finishing the Activity.
			if(draftTag.length() > 3){
				draftTag = draftTag.substring(0,3);
			}

			osVersion = Float.valueOf(draftTag);
			// A null message leaves every view as it was from the previous bind.
			if (this.message != null) {

				// Each known screen type provides its own overlay and loading text. The query
				// detail screen takes them from its answer fragment.
				if (this.context instanceof MainActivity) {
					progressOverlay = ((MainActivity)this.context).showLoading();
					progressText = ((MainActivity)this.context).loadingText;
				} else if (this.context instanceof UISubjectWallScreen) {
					progressOverlay = ((UISubjectWallScreen)this.context).getLoadingContainer();
					progressText = ((UISubjectWallScreen)this.context).loadingTextView;
				} else if (this.context instanceof EventDetailActivity) {
					progressOverlay = ((EventDetailActivity)this.context).getLoadingContainer();
					progressText = ((EventDetailActivity)this.context).loadingText;
				} else if (this.context instanceof UIGroupScreen) {
					progressOverlay = ((UIGroupScreen)this.context).getLoadingContainer();
					progressText = ((UIGroupScreen)this.context).loadingText;
				} else if (this.context instanceof UIUserWallScreen) {
					progressOverlay = ((UIUserWallScreen)this.context).getLoadingContainer();
					progressText = ((UIUserWallScreen)this.context).loadingText;
				} else if (this.context instanceof UIAnnouncementScreen) {
					progressOverlay = ((UIAnnouncementScreen)this.context).showLoading();
					progressText = ((UIAnnouncementScreen)this.context).loadingText;
				} else if (this.context instanceof UIMessageSearch) {
					progressOverlay = ((UIMessageSearch)this.context).showLoadingContainer();
					progressText = ((UIMessageSearch)this.context).loadingTextView;
				}else if(this.context instanceof UIQueryMessageDetailScreen){
					progressOverlay = ((UIQueryMessageDetailScreen)this.context).getAnswerFragment().getLoadingContainer();
					progressText = ((UIQueryMessageDetailScreen)this.context).getAnswerFragment().loadingText;
				}
				
				// Rows are reused for different messages, so every optional section is hidden and
				// emptied first and shown again only if this message has it.
				pinIcon2.setVisibility(View.GONE);
				bodyText2.setVisibility(View.VISIBLE);
				locationText.setVisibility(View.GONE);
				linkContainer.setVisibility(View.GONE);
				deleteButtonLayout.setVisibility(View.GONE);
				commentsLabel.setVisibility(View.GONE);
				likesLabel.setVisibility(View.GONE);
				unreadLayout.setVisibility(View.GONE);
				pollLayout.setVisibility(View.GONE);
				checkBoxesContainer.setVisibility(View.GONE);
				radioButtonContainer.setVisibility(View.GONE);
				moreOptionsLayout.setVisibility(View.GONE);
				moreOptionsText.setVisibility(View.GONE);
				firstLinkedText.setVisibility(View.GONE);
				thirdLinkedText.setVisibility(View.GONE);
				secondFooterText.setVisibility(View.GONE);
				secondLinkedText.setVisibility(View.GONE);
				firstFooterText.setVisibility(View.GONE);
				eventLayout.setVisibility(View.GONE);
				attachmentScroll.setVisibility(View.GONE);
				resourcesScroll2.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				imageGallery.setVisibility(View.GONE);
				dotsLayout.setVisibility(View.GONE);
				attachmentContainer.setVisibility(View.GONE);

				if(attachmentContainer.getChildCount() > 0){
					attachmentContainer.removeAllViews();
				}
				if(linkContainer.getChildCount() > 0){
					linkContainer.removeAllViews();
				}
								
				User messageAuthor = this.message.getUser();
				ArrayList subjects = this.message.getSubjects();

				ArrayList<Link> assetLinks = this.message.getLinks();
				ArrayList<Attachment> assets = null;
				ArrayList<FileResource> fileResources = null;
				// Only one of the two lists is filled, based on osVersion. The file-attachment
				// loop further down reads the same one under the same version test.
				if(osVersion >= Float.valueOf("4.1")){
					fileResources = this.message.fileResources;
				}else{
					assets = this.message.getAssets();
				}
				participants = this.message.getLikers();
				ArrayList<GeoLocation> geoLocations = this.message.getGeoLocations();
				// Recycling ties image loads to this convertView before any image request is made
				// for the row.
				imageLoader = imageLoader2.recycle(convertView);
										
				if(this.message.getReadState() != null){
					// The unread marker needs an "unread" state, a context other than the
					// add-to-subject screen, and a connected network.
					if(this.message.getReadState().equalsIgnoreCase("unread") && !(this.context instanceof UIAddToMessageSubject) && NetworkState.isConnected){
						unreadLayout.setVisibility(View.VISIBLE);
					}
				}
				
				if (authorNameText != null) {

					authorNameText.setText(messageAuthor.getFullName());
				}
				String profileImage = "";
				if (authorImage != null) {
					
					try {
						ImageOptions options = new ImageOptions();
						options.fileCache = false;
						options.memCache = true;
						// An avatar already in the cache becomes the preset shown while loading;
						// otherwise the default people bitmap is decoded and used.
						Bitmap placeholderBitmap = imageLoader.getCachedImage(TibbrUtils.extractUrlField(messageAuthor.getProfileImageUrl(), 3));
	
						if (placeholderBitmap == null) {
							placeholderBitmap = BitmapFactory.decodeResource(this.context.getResources(),R.drawable.ic_missing_people_image_medium);
						}
						options.preset = placeholderBitmap;
	
	
						authorImage.setVisibility(View.VISIBLE);
						imageLoader.id(authorImage).image(TibbrUtils.extractUrlField(messageAuthor.getProfileImageUrl(), 3),options);
	
						// When the author is the logged-in user, a changed profile image or full
						// name is written to AppSettings, and a TIBBR_PROFILE_CHANGE broadcast is
						// sent once for each value that changed.
						if(AppSettings.getLoggedInUserId() == messageAuthor.getId()){
							if (!messageAuthor.getProfileImageUrl().toString().equalsIgnoreCase(
									AppSettings.getLoggedInUserProfileImage())) {
								
								AppSettings.setLoggedInUserProfileImage(messageAuthor.getProfileImageUrl());
	
								Intent tibbrBroadcastIntent = new Intent("TIBBR_PROFILE_CHANGE");
	
								this.context.sendBroadcast(tibbrBroadcastIntent);
							}
	
							if (!messageAuthor.getFullName().equalsIgnoreCase(
									AppSettings.getUserFullName())) {
	
								AppSettings.setUserFullName(messageAuthor.getFullName());
	
								Intent tibbrBroadcastIntent = new Intent(
										"TIBBR_PROFILE_CHANGE");
	
								this.context.sendBroadcast(tibbrBroadcastIntent);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				// The VIP icon is shown when the author's actions contain "remove_vip".
				if(messageAuthor.getActions() != null && messageAuthor.getActions().contains("remove_vip")){
					vipIcon.setVisibility(View.VISIBLE);
				}else{
					vipIcon.setVisibility(View.GONE);
				}

				// Both -1 and 0 hide the share count with INVISIBLE, which keeps its space. A
				// count of 1 uses share_text, and a count of 3 reads "3 " followed by shares_text.
				if(this.message.embeddingCount != -1 && this.message.embeddingCount != 0){
					shareCountText.setVisibility(View.VISIBLE);

					if(this.message.embeddingCount == 1){

						shareCountText.setText(this.message.embeddingCount + " " + this.context.getResources().getString(R.string.share_text));
					}
					else{
						shareCountText.setText(this.message.embeddingCount + " " + this.context.getResources().getString(R.string.shares_text));
					}					
				}
				else{
					shareCountText.setVisibility(View.INVISIBLE);

				}
				String messageContent = "";
				
				// With mentions on, rich content is used when it differs from the plain content,
				// trimmed and compared ignoring case. A space is added before each "@[User:"
				// token. Plain content containing links gets its &nbsp; entities replaced and its
				// <br> tags padded.
				if(AppSettings.isMentions()){
					
					if(!this.message.getContent().trim().toString().equalsIgnoreCase(this.message.getRichContent().trim().toLowerCase())){

						messageContent = this.message.getRichContent();
						if (messageContent.toString().contains("@[User:")) {
							messageContent = messageContent.replace("@[User:", " @[User:");
						}
					}
					else if (this.message.getContent().contains("http://") || this.message.getContent().contains("https://")){
						messageContent = this.message.getContent().replaceAll("&nbsp;?"," ");
						messageContent = messageContent.replaceAll("<br>", "  <br>  ");
					}else{
						messageContent = this.message.getContent();

						if (messageContent.contains("<br>")) {
							messageContent = this.message.getContent().replaceAll("<br>", "  <br>  ");
						}						
					}

					String letsHash = TibbrUtils.stripHtmlParagraphs(messageContent);
					// The text is capped at 1000 characters before the regular expressions run.
					if (letsHash.length() > 1000) {
						letsHash = letsHash.substring(0, 1000);
					}

					Pattern pattern = Pattern.compile("#([A-Za-z0-9_-\u00e4\u00f6\u00fc\u00c4\u00d6\u00dc\u00df" +
							"\\w]+)");
					Matcher hash = pattern.matcher(letsHash);
					StringBuffer sb1 = new StringBuffer();

					while (hash.find()) {
						hash.appendReplacement(sb1,
								"<a href='com.tibco.tibbr.android://tibbr/messages/"+hash.group()+"'>"+hash.group()+"</a>");
					}
					hash.appendTail(sb1);

					// Runs on the text that already has hashtag links and wraps each web address
					// in an app-scheme "url" link around the address.
					Pattern urlPatterns = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					Matcher matchers = urlPatterns.matcher(sb1.toString());

					StringBuffer sb2 = new StringBuffer();

					while(matchers.find()) {
						matchers.appendReplacement(sb2,
								"<a href='com.tibco.tibbr.android://tibbr/url/"+matchers.group()+"'>"+matchers.group()+"</a>");
					}
					matchers.appendTail(sb2);						

					StringBuffer sb = new StringBuffer();
					String tibbrRegExp = "@\\[(.*?):(\\d+)\\|(.*?)\\]";  
					Pattern tibbrPattern = Pattern.compile(tibbrRegExp);
					Matcher matcher = tibbrPattern.matcher(sb2.toString());

					while (matcher.find()) {  

						if (matcher.group(1).toString().equalsIgnoreCase("User") ||
								matcher.group(1).toString().equalsIgnoreCase("Subject") ||
								matcher.group(1).toString().equalsIgnoreCase("Message") ||								
								matcher.group(1).toString().equalsIgnoreCase("Group")) {

							matcher.appendReplacement(sb, Matcher.quoteReplacement("<a href='com.tibco.tibbr.android://tibbr/" + matcher.group(1) + "/" + matcher.group(2) + "/" + matcher.group(3) +"'> " + matcher.group(3) + " </a>")); 
						} else {
							matcher.appendReplacement(sb, Matcher.quoteReplacement("<b>" + matcher.group(3) + "</b>"));
						}

					}  
					matcher.appendTail(sb);

					try{
						// Text over 400 characters, outside the add-to-subject screen, is cut to
						// 397 characters and then back to the last space before that point; the
						// colored "(continue)" text is appended after it. For example, 500
						// characters whose last space before 397 sits at 390 show the first 390
						// characters.
						if (sb.toString().length() > 400 && !(this.context instanceof UIAddToMessageSubject)) {


							String contentWithFilters = sb.toString().substring(0, 397);
							String contentTemp = contentWithFilters.lastIndexOf(" ") < 0 ? contentWithFilters : contentWithFilters.substring(0, contentWithFilters.lastIndexOf(" "));

							// Query messages put the query title and " -- " in front of the
							// rendered body.
							if(this.message.getMessageType().equalsIgnoreCase("query")){
								bodyText2.setText(TextUtils.concat(this.message.getQuery().getTitle() + "  -- ", Html.fromHtml(contentTemp, null, new ListItemTagHandler())));
							}else{
								bodyText2.setText(Html.fromHtml(contentTemp, null, new ListItemTagHandler()));		
							}


							bodyText2.setMovementMethod(LinkMovementMethod.getInstance());
							highlightLinks(bodyText2);

							bodyText2.append(Html.fromHtml("<font color=\"#00568d\">" + "("
									+ this.context.getResources().getString(
											R.string.continue_text) + ")" + "</font>"));

						} else {
							if(this.message.getMessageType().equalsIgnoreCase("query")){
								bodyText2.setText(TextUtils.concat(this.message.getQuery().getTitle() + " --  ", Html.fromHtml(sb.toString(), null, new ListItemTagHandler())));
							}else{
								bodyText2.setText(Html.fromHtml(sb.toString(), null, new ListItemTagHandler()));

							}

							bodyText2.setMovementMethod(LinkMovementMethod.getInstance());

							highlightLinks(bodyText2);
						}

						// If the rendered body is only "...", or rendering throws, the raw content
						// is shown instead.
						if(bodyText2.getText().toString().trim().equalsIgnoreCase("...")){
							bodyText2.setText(this.message.getContent());
						}
					}catch(Exception e){	
						bodyText2.setText(this.message.getContent());
					}


				} else {
					// With mentions off, only web addresses become links. The same 1000-character
					// cap and 400-character cut apply.
					String content="";

					Pattern urlPatterns = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])");
					String lastLetsHash = this.message.getContent();
					if (lastLetsHash.length() > 1000) {
						lastLetsHash = lastLetsHash.substring(0, 1000);
					}

					Matcher matchers = urlPatterns.matcher(lastLetsHash);
					StringBuffer sb2 = new StringBuffer();

					while(matchers.find()) {
						matchers.appendReplacement(sb2,
								"<a href='com.tibco.tibbr.android://tibbr/url/"+matchers.group()+"'>"+matchers.group()+"</a>");
					}
					matchers.appendTail(sb2);
					if (bodyText2 != null) {
						try{
							if (sb2.toString().length() > 400 && !(this.context instanceof UIAddToMessageSubject)) {
								
								String contentWithFilters = sb2.toString().substring(0, 397);
								content = contentWithFilters.lastIndexOf(" ") < 0 ? contentWithFilters : contentWithFilters.substring(0, contentWithFilters.lastIndexOf(" "));															

								bodyText2.setText(Html.fromHtml(content, null, new ListItemTagHandler()));

								bodyText2.setMovementMethod(LinkMovementMethod.getInstance());
								highlightLinks(bodyText2);

								bodyText2.append(Html.fromHtml("<font color=\"#00568d\">" + "("
										+ this.context.getResources().getString(
												R.string.continue_text) + ")" + "</font>"));

							} else {
								bodyText2.setText(Html.fromHtml(sb2.toString(), null, new ListItemTagHandler()));

								bodyText2.setMovementMethod(LinkMovementMethod.getInstance());

								highlightLinks(bodyText2);
							}
						}catch(Exception ex){
							bodyText2.setText(this.message.getContent());
						}
					}
				}

				// A body tap opens the message with false as the last argument, using the same
				// screen offsets as the file-name tap. The query detail screens have no branch
				// here.
				bodyText2.setOnClickListener( new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
							((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
							if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.postListFragment != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.postListFragment.openMessage(position + 1,false);
							}
							else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment.openMessage(position + 1,false);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

							if(osVersion >= 5.2F){
								if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
									((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position+1, messageSource,false);
								}else{
									((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
								}
							}else{
							    ((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
							((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
							((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
							((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
						}
					}
				});
				
				
				// Only resources of type "og:file" get a card; each card is one screen width wide.
				// linearLayout7 is added to the scroll view only when at least one card was built.
				if(this.message.resources != null && this.message.resources.size() >0){
					
					if(attachmentScroll.getChildCount() > 0){
						attachmentScroll.removeAllViews();
					}
					
					LinearLayout linearLayout7 = new LinearLayout(this.context);
					linearLayout7.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
								((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
								if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.postListFragment != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.postListFragment.openMessage(position + 1,false);
								}
								else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment.openMessage(position + 1,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

								if(osVersion >= 5.2F){
									if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
										((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position+1, messageSource,false);
									}else{
										((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
									}
								}else{
								    ((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
								((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
								((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
								((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}
						}
					});
					
					LinearLayout.LayoutParams llp7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llp7.rightMargin = 2;
					linearLayout7.setBackgroundColor(this.context.getResources().getColor(R.color.lighter_gray));
					linearLayout7.setPadding(TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2));
					linearLayout7.setLayoutParams(llp7); 
					
					int resourceSize = this.message.resources.size();
					attachmentScroll.setVisibility(View.VISIBLE);
			
					if(linearLayout7.getChildCount() > 0){
						linearLayout7.removeAllViews();
					}
				
					
					for(int i = 0 ; i < resourceSize ; i++){
						
						attachmentScroll.setVisibility(View.VISIBLE);
						float screenWidth = TibbrUtils.getScreenWidth(this.context);
						
						View view2 = LayoutInflater.from(this.context).inflate(R.layout.view_tibbr_resources, null);

						RelativeLayout.LayoutParams llp1;
						llp1 = new RelativeLayout.LayoutParams((int)screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						llp1.rightMargin = 2;
						view2.setLayoutParams(llp1);
						
						ImageView resourceImageView = (ImageView) view2.findViewById(R.id.resourceImage);
						ImageView resourceTypeImageView = (ImageView) view2.findViewById(R.id.resourceTypeImage);
						TextView resourceDescription = (TextView) view2.findViewById(R.id.resourceDescription);
						
						FlowLayout actionsContainerLayout = (FlowLayout) view2.findViewById(R.id.resourcesActionContainer);
						actionsContainerLayout.setVisibility(View.GONE);
						
					
						// Each action link becomes a button padded with spaces. A tap on one opens
						// the message in the same way as a body tap.
						if(this.message.resources.get(i).actionLinks.size() >0){
							actionsContainerLayout.setVisibility(View.VISIBLE);
														
							if(actionsContainerLayout.getChildCount() > 0){
								actionsContainerLayout.removeAllViews();
							}

							for(int j = 0 ; j < this.message.resources.get(i).actionLinks.size() ; j++){

								View viewButton = LayoutInflater.from(this.context).inflate(R.layout.view_button, null);
								Button actionButton = (Button) viewButton.findViewById(R.id.res);
								actionButton.setVisibility(View.VISIBLE);
								actionButton.setFocusable(false);
								actionButton.setFocusableInTouchMode(false);
								actionButton.setText("  " + this.message.resources.get(i).actionLinks.get(j).label + "  ");
								actionButton.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0){
										if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
											((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
											if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.postListFragment != null){
												((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.postListFragment.openMessage(position + 1,false);
											}
											else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment != null){
												((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment.openMessage(position + 1,false);
											}
										}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

											if(osVersion >= 5.2F){
												if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
													((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position+1, messageSource,false);
												}else{
													((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
												}
											}else{
											    ((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
											}
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
											((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
											((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
										}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
											((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
										}
									}
								});

								actionsContainerLayout.addView(viewButton);
							}												
						}
						
						if(this.message.resources.get(i).type.equalsIgnoreCase("og:file")){
							if(this.message.resources.get(i).fileThumbnailUrl != null){
								imageLoader2.id(resourceImageView).image(TibbrUtils.buildFullUrl(TibbrUtils.extractUrlField(this.message.resources.get(i).fileThumbnailUrl, 1)), false, true);
							}
							
							// The icon comes from fileName, or from title when the name is blank,
							// or falls back to the generic unknown icon. The description follows
							// the same order and stays unset when both are blank.
							if(this.message.resources.get(i).fileName != null && this.message.resources.get(i).fileName.trim().length() > 0){
								setFileTypeIcon(resourceTypeImageView, this.message.resources.get(i).fileName , this.message.resources.get(i).fileContentType);
							}else if(this.message.resources.get(i).title != null && this.message.resources.get(i).title.trim().length() > 0){
								setFileTypeIcon(resourceTypeImageView, this.message.resources.get(i).title , this.message.resources.get(i).fileContentType);
							}else{
								imageLoader2.id(resourceTypeImageView).image(R.drawable.ic_icon_unknown);
							}

							if(this.message.resources.get(i).fileName != null && this.message.resources.get(i).fileName.trim().length() > 0){
								resourceDescription.setText(this.message.resources.get(i).fileName);
							}else if(this.message.resources.get(i).title != null && this.message.resources.get(i).title.trim().length() > 0){
								resourceDescription.setText(this.message.resources.get(i).title);
							}
							
							linearLayout7.addView(view2);	
						}
					}

					attachmentScroll.setFocusable(false);
					attachmentScroll.setFocusableInTouchMode(false);
					if(linearLayout7.getChildCount() > 0){
						attachmentScroll.addView(linearLayout7);
					}
				
					// Any touch on the strip disables the hosting screen's gestureOverlay; subject
					// wall screens are skipped. Returning false lets the scroll view handle the
					// touch as usual.
					attachmentScroll.setOnTouchListener(new View.OnTouchListener() 
					{
						@Override
						public boolean onTouch(View arg0, MotionEvent arg1) {
							if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
								((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
							}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
								if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
									((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
									((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
									((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){
									((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}
							}
							return false;
						}
					});
				}else{
					attachmentScroll.setVisibility(View.GONE);
				}

				// Only meeting resources, whose type contains "meeting", are added, each with its
				// icon and label. The scroll view is emptied again just before the row is added,
				// so it ends up holding only this row.
				if(this.message.meetingResources != null && this.message.meetingResources.size() >0){
					if(resourcesScroll2.getChildCount() > 0){
						resourcesScroll2.removeAllViews();
					}
					
					LinearLayout linearLayout2 = new LinearLayout(this.context);
					linearLayout2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
								((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
								if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.postListFragment != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.postListFragment.openMessage(position + 1,false);
								}
								else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment != null){
									((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment.openMessage(position + 1,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

								if(osVersion >= 5.2F){
									if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
										((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position+1, messageSource,false);
									}else{
										((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
									}
								}else{
								    ((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,false);
								}
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
								((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
								((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
								((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,false);
							}
						}
					});
					
			
					
					linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					llp2.rightMargin = 2;
					linearLayout2.setBackgroundColor(this.context.getResources().getColor(R.color.lighter_gray));
					linearLayout2.setPadding(TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2), TibbrUtils.dipToPixels(this.context.getResources(), 2));
					linearLayout2.setLayoutParams(llp2); 
					int size = this.message.meetingResources.size();
					for(int i = 0 ; i < size ; i++){
						float screenWidth = TibbrUtils.getScreenWidth(this.context);

						resourcesScroll2.setVisibility(View.VISIBLE);

						View view2 = LayoutInflater.from(this.context).inflate(R.layout.view_tibbr_resources, null);
						TextView joinMeetingTextView = (TextView) view2.findViewById(R.id.joinMeetingTextView);
						TextView resourcesActionView = (TextView) view2.findViewById(R.id.resourcesActionView);
						RelativeLayout.LayoutParams llp1;

						llp1 = new RelativeLayout.LayoutParams((int)screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
						llp1.rightMargin = 2;
						view2.setLayoutParams(llp1);

						ImageView resoureImage = (ImageView) view2.findViewById(R.id.resourceTypeImage);


						if(this.message.meetingResources.get(i).type.contains("meeting")){
							joinMeetingTextView.setVisibility(View.VISIBLE);
							imageLoader.id(resoureImage).image(TibbrUtils.extractUrlField(this.message.meetingResources.get(i).iconUrl, 3));
							resourcesActionView.setText(this.message.meetingResources.get(i).label);
							linearLayout2.addView(view2);	
						}else{
							joinMeetingTextView.setVisibility(View.GONE);
						}
					} 

					resourcesScroll2.setFocusable(false);
					resourcesScroll2.setFocusableInTouchMode(false);
					
					if(resourcesScroll2.getChildCount() > 0){
						resourcesScroll2.removeAllViews();
					}
					if(linearLayout2.getChildCount() > 0){
						resourcesScroll2.addView(linearLayout2);
						resourcesScroll2.setOnTouchListener(new View.OnTouchListener() 
						{
							@Override
							public boolean onTouch(View arg0, MotionEvent arg1) {
								if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
									((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
								}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
									if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
										((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
										((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
										((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){
										((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
									}
								}

								return false;
							}
						});
					}
				}else{
					resourcesScroll2.setVisibility(View.GONE);
				}
				
				
				// The highlight text uses the resource type without its first three characters, so
				// "og:link" gives "link". With no resource the type is "", substring(3) throws,
				// and the argument stays null.
				if (this.message.eogAction != null) {
					highlightText.setVisibility(View.VISIBLE);
					String eventTypeText = this.message.eogAction.actionType;
					String eogFileType = "";
					String eogFileType_ = null;
					
					
					if(this.message.eogAction.eogResource != null){
						eogFileType = this.message.eogAction.eogResource.type;
					}

					try{
						eogFileType_ = eogFileType.substring(3);
					}catch(Exception ex){

					}

					if(eventTypeText.contains("share")){
						highlightText.setText(this.context.getResources().getString(
								R.string.share_a_link_text,eogFileType_) + ".");
					}else if(eventTypeText.contains("comment")){
						highlightText.setText(this.context.getResources().getString(
								R.string.comment_a_link_text,eogFileType_) + ".");
					}


					bottomLayout.setVisibility(View.VISIBLE);

					if(bottomLayout.getChildCount() > 0){
						bottomLayout.removeAllViews();
					}

					View shareAction = LayoutInflater.from(this.context).inflate(
							R.layout.view_eog_action_shared, null);

					ImageView iconImage = (ImageView) shareAction.findViewById(R.id.eogTypeImage);
					ImageView previewImage = (ImageView) shareAction.findViewById(R.id.eogImage);

					BitmapFactory.decodeResource(this.context.getResources(),	R.drawable.ic_link_icon);

					TextView eventTitleTextView = (TextView) shareAction.findViewById(R.id.eogTitle);
					TextView eventDescriptionTextView = (TextView) shareAction.findViewById(R.id.eogDescription);

					eventTitleTextView.setText(this.message.eogAction.title);
					eventDescriptionTextView.setText(this.message.eogAction.url);

					bottomLayout.setFocusable(false);
					bottomLayout.setFocusableInTouchMode(false);
					bottomLayout.addView(shareAction);

					// A file resource gets a type icon from its name and content type, and its app
					// icon loads into the preview. Otherwise a non-empty image URL is loaded into
					// the type icon view.
					if(this.message.eogAction.eogResource != null && this.message.eogAction.eogResource.type != null && this.message.eogAction.eogResource.type.contains("file")){
						setFileTypeIcon(iconImage, this.message.eogAction.eogResource.fileName,this.message.eogAction.eogResource.fileContentType);

						if(this.message.eogAction.eogResource.appIconUrl != null){
							imageLoader.id(previewImage).image(TibbrUtils.extractUrlField(this.message.eogAction.eogResource.appIconUrl, 3), true, true);
						}
					}else if(this.message.eogAction.eogResource != null && this.message.eogAction.eogResource.image != null && this.message.eogAction.eogResource.image.length() > 0){
						imageLoader.id(iconImage).image(TibbrUtils.buildFullUrl(this.message.eogAction.eogResource.image), true, true);
					}
				}else{
					bottomLayout.setVisibility(View.GONE);
					highlightText.setVisibility(View.GONE);
				} 
				// Private takes priority over event, and event over public, when choosing the
				// more-actions icon. The flag is shown only for private messages.
				if(this.message.isPrivate()) {
					moreActionIcon.setImageResource(R.drawable.ic_more_action_private);
					flagIcon.setVisibility(View.VISIBLE);
				}
				else if (this.message.getCalendar() != null) {
					moreActionIcon.setImageResource(R.drawable.ic_more_action_event);
					flagIcon.setVisibility(View.GONE);
				}
				else{
					moreActionIcon.setImageResource(R.drawable.ic_more_action_public);
					flagIcon.setVisibility(View.GONE);
				}

				if (commentCountView != null) {
					// With no replies the plain icon is shown and the count is hidden. With any
					// replies the selected icon is shown with the count, and the branches for 1
					// and for more than 1 do the same thing.
					if (this.message.getRepliesCount() == 0) {
						commentIcon.setImageResource(R.drawable.ic_tib_comments);
						commentsLabel.setVisibility(View.GONE);
						commentCountView.setVisibility(View.GONE);
					}
					else if(this.message.getRepliesCount() == 1){
						commentIcon.setImageResource(R.drawable.ic_tib_comments_selected); 
						commentCountView.setVisibility(View.VISIBLE);
						commentsLabel.setVisibility(View.VISIBLE);

						commentCountView.setText(""+this.message.getRepliesCount());
					}
					else{
						commentIcon.setImageResource(R.drawable.ic_tib_comments_selected); 
						commentCountView.setVisibility(View.VISIBLE);
						commentsLabel.setVisibility(View.VISIBLE);

						commentCountView.setText(""+this.message.getRepliesCount());
					}
				}

				// The add-to-subject screen shows the row without its action bar or more-actions
				// icon.
				if(this.context instanceof UIAddToMessageSubject){
					actionsLayout.setVisibility(View.GONE);	
					moreActionIcon.setVisibility(View.GONE);
				}else{
					actionsLayout.setVisibility(View.VISIBLE);	
					moreActionIcon.setVisibility(View.VISIBLE);
				}
				if(this.message.getActions() != null) {
					if(this.message.getActions().contains("unstar")){
						starButton.setVisibility(View.GONE);
						starredIcon.setVisibility(View.VISIBLE);
					}else{
						starButton.setVisibility(View.VISIBLE);
						starredIcon.setVisibility(View.GONE);
					}
				}

				// The mute area sends the show-message PUT through sendPutRequest, which uses
				// currentMessage, not this row's message.
				muteLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnswerTabletMessageViewHolder.this.sendPutRequest(false);
					}
				});

				// Reply opens with true as the last argument and the same offsets as the body tap.
				// On the query detail screen the answer fragment opens the reply screen at the
				// unshifted position.
				replyLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreenPager){
							((UIUserWallScreenPager)AnswerTabletMessageViewHolder.this.context).setWallVisible(position+2,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen){
							if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.postListFragment != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.postListFragment.openMessage(position + 1,true);
							}
							else if(((UISubjectWallScreen)AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment != null){
								((UISubjectWallScreen) AnswerTabletMessageViewHolder.this.context).wallController.announcementFragment.openMessage(position + 1,true);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

							if(osVersion >= 5.2F){
								if(AppSettings.getCurrentUrl().equalsIgnoreCase(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.filter_my_wall_menu_title))){
									((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position+1, messageSource,true);
								}else{
									((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,true);
								}
							}else{
							    ((MainActivity) AnswerTabletMessageViewHolder.this.context).openReply(position, messageSource,true);
							}
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
							((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 2,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
							((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
							((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).openMessage(position + 1,true);
						}else if(AnswerTabletMessageViewHolder.this.context instanceof UIQueryMessageDetailScreen){
							((UIQueryMessageDetailScreen)AnswerTabletMessageViewHolder.this.context).answerFragment.openReplyScreen(position,true);
						}

					}
				});

				// Delete is shown only when the message actions contain "delete"; it was hidden
				// during the reset above. Confirming runs deleteMessage without the cache.
				if(this.message.getActions() != null && this.message.getActions().contains("delete")){
					deleteButtonLayout.setVisibility(View.VISIBLE);
				}
				
				deleteButtonLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						AlertDialog.Builder builder = new AlertDialog.Builder(AnswerTabletMessageViewHolder.this.context);
						builder.setTitle(AnswerTabletMessageViewHolder.this.context
								.getResources().getString(R.string.are_you_sure_to_delete_message));
						builder.setPositiveButton(AnswerTabletMessageViewHolder.this.context.getResources()
								.getString(R.string.ok_button),new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								deleteMessage(AnswerTabletMessageViewHolder.this, false);
							}
						});
						builder.setNegativeButton(AnswerTabletMessageViewHolder.this.context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
						builder.show();

					}
				});
				
				if (likeButton != null) {

					// Besides toggling the like, this records which control was tapped in
					// clickedFlag, which sendVote reads as its fallback.
					likeButton.setOnClickListener(new View.OnClickListener() { 
						@Override
						public void onClick(View arg0) {
							clickedFlag = true;
							AnswerTabletMessageViewHolder.this.toggleLike(false);
						}
					});
				}

				if (likedIcon != null) {

					likedIcon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							clickedFlag = false;
							AnswerTabletMessageViewHolder.this.toggleLike(false);
						}
					});
				}

				// On 4.1 and later the summary is driven by likesCount and is not drawn on the
				// query detail screen. Below 4.1 it is always drawn from the likers list.
				if(osVersion  >= Float.valueOf("4.1")){
					if(!(this.context instanceof UIQueryMessageDetailScreen)){
						refreshLikeSummaryByCount();
					}
				}else{ 
					refreshLikeSummary();
				}

				if(this.message.getActions().contains(unlikeToken)){
					unlikeImage.setVisibility(View.VISIBLE);
					likeImage.setVisibility(View.GONE);
				}else{
					unlikeImage.setVisibility(View.GONE);
					likeImage.setVisibility(View.VISIBLE);
				} 

				likeButtonLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnswerTabletMessageViewHolder.this.toggleLike(false);
					}
				});

				// One card per link. A URL containing "vimeo" or "youtube" gets a play overlay, a
				// description and a preview; any other URL gets a description and underlined text
				// only.
				for (Link link : assetLinks) {

					linkContainer.setVisibility(View.VISIBLE);

					View linkView = LayoutInflater.from(this.context).inflate(R.layout.view_asset_link_container, null);

					ImageView linkIcon = (ImageView) linkView.findViewById(R.id.linkIcon);
					ImageView linkIconPlay = (ImageView) linkView.findViewById(R.id.linkIconPlay);
					TextView linkTitle = (TextView) linkView.findViewById(R.id.linkTitle);
					TextView linkText = (TextView) linkView.findViewById(R.id.tv_link);
					TextView linkDescription = (TextView) linkView.findViewById(R.id.linkDescription);

					linkTitle.setVisibility(View.VISIBLE);
					linkText.setVisibility(View.VISIBLE);
					String linkUrl =  link.getUrl();
					linkText.setText(link.getUrl());
					linkText.setBackgroundColor(0);
					linkTitle.setText(link.getTitle());
					if (linkUrl.contains("vimeo") || linkUrl.contains("youtube")) {
						linkIcon.setVisibility(View.VISIBLE);
						linkIconPlay.setVisibility(View.VISIBLE); 
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.getDescription());

						if (linkUrl.contains("vimeo")) {
							try { 
								String videoPath = linkUrl.substring(linkUrl.lastIndexOf("/"),linkUrl.length());
								String url = AppSettings.getUrlScheme() + "vimeo.com/api/v2/video" + videoPath + ".json";
								linkIcon.setVisibility(View.VISIBLE);
								try {
									linkIcon.setImageBitmap(appUtils.getFirstBitmap());
								} catch (java.lang.OutOfMemoryError e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (videoPath != null) {
									new ImageLoadTask(this.context).execute(url, linkIcon);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else if (linkUrl.contains("youtube")) {
							try {
								Bitmap placeholderBitmap = imageLoader
										.getCachedImage(R.drawable.ic_missing_video);

								imageLoader.id(linkIcon).image(
										link.getPreviewImage(), false,
										true, 0, R.drawable.ic_missing_video,
										placeholderBitmap, 0);
							} catch (Exception ex) {

							}
							try {
								if (linkUrl
										.contains("v=")) {
									// For a URL ending in "watch?v=abc&t=5", the part after "v="
									// is "abc&t=5", and cutting at the ampersand leaves "abc".
									replyDraft = linkUrl
											.split("v=")[1];
									int ampersandPosition = replyDraft
											.indexOf("&");
									if (ampersandPosition != -1) {
										replyDraft = replyDraft.substring(0, ampersandPosition);
									}
									linkIcon.setVisibility(View.VISIBLE);
									try {
										linkIcon.setImageBitmap(appUtils.getFirstBitmap());
									} catch (java.lang.OutOfMemoryError e) {
										e.printStackTrace();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						linkText.setTextColor(this.context.getResources().getColor(R.color.link_blue_color));
						linkText.setText(TibbrUtils.underlineText(linkUrl));
						linkText.setBackgroundResource(R.drawable.selector_background_asset); 
						linkText.setFocusable(false);
						linkText.setFocusableInTouchMode(false);
						linkText.setFocusable(false);
						linkText.setFocusableInTouchMode(false);
					} else {
						linkIconPlay.setVisibility(View.GONE);
						linkIcon.setVisibility(View.GONE);
						linkDescription.setVisibility(View.VISIBLE);
						linkDescription.setEllipsize(TextUtils.TruncateAt.END);
						linkDescription.setText(link.getDescription());
						linkText.setTextColor(this.context.getResources().getColor(R.color.link_blue_color));
						linkText.setBackgroundResource(R.drawable.selector_background_asset); 
						linkText.setFocusable(false);
						linkText.setFocusableInTouchMode(false);
						// Links to messages, subjects, users or groups on the configured domain
						// and all other links are both shown underlined; only the focus settings
						// differ.
						if (link.getUrl().toString().trim().contains(AppSettings.getDomainName() +"/tibbr/#!/messages/") || link.getUrl().toString().trim().contains(AppSettings.getDomainName() +"/m/#/message-id/") ||
								link.getUrl().toString().contains(AppSettings.getDomainName() +"/tibbr/#!/subjects/") || link.getUrl().toString().contains(AppSettings.getDomainName() +"/m/#/subjects/") ||
								link.getUrl().toString().contains(AppSettings.getDomainName() +"/m/#/users/") || link.getUrl().toString().contains(AppSettings.getDomainName() +"/tibbr/#!/users/") ||
								link.getUrl().toString().contains(AppSettings.getDomainName() +"/m/#/groups/") || link.getUrl().toString().contains(AppSettings.getDomainName() +"/tibbr/#!/groups/")){

							linkText.setText(TibbrUtils.underlineText(linkUrl));

						}else{
							linkText.setText(TibbrUtils.underlineText(linkUrl));

							linkText.setFocusable(false);
							linkText.setFocusableInTouchMode(false);
						}

					} 
					linkContainer.addView(linkView); 
				}
			
				if(geoLocations != null){
					hasRating = true;
					for(int i = 0 ; i <  geoLocations.size() ; i++){
						GeoLocation geo = geoLocations.get(i);

						// Any location at exactly 0,0 clears hasRating. locationText shows the
						// place of the last non-zero location. For example, two locations where
						// the second is 0,0 end with the pin and the text hidden.
						if(geo.getLatitude() == 0.00 && geo.getLongitude() == 0.00 || geo.getLatitude() == 0.0 && geo.getLongitude() == 0.0){
							hasRating = false;
						}else{
							locationText.setVisibility(View.VISIBLE);
							locationText.setText(geo.getPlace());
						}
					}

					if(geoLocations.size() > 0 && hasRating){ 						
						pinIcon2.setVisibility(View.VISIBLE);
					}else{ 
						locationText.setVisibility(View.GONE);
						pinIcon2.setVisibility(View.GONE);
					}
				}

				pinIcon2.setFocusable(false);

				if (this.message.getImageTitles().size() > 0) { 

					// The preview size defaults to 600 by 800 and is replaced by the first
					// record's preview height and width when the matching list is not empty.
					int height = 600;
					int width = 800;
					if(osVersion >= Float.valueOf("4.1") ){
						this.itemRecords = this.message.fileResources;

						if(this.itemRecords != null && this.itemRecords.size() > 0){
							height = this.itemRecords.get(0).previewHeight;
							width = this.itemRecords.get(0).previewWidth;
						}
					}else{
						this.assetModels = this.message.getAssets();

						if(this.assetModels != null && this.assetModels.size() >0){ 
							height = this.assetModels.get(0).getHeight();
							width = this.assetModels.get(0).getWidth();
						}
					}

					try {
						imageUrlList = this.message.getImageUrls();
						imageNames = this.message.getImageTitles();
						imageTypes = this.message.getImageTypes();
						imageExtras = this.message.getImageFiles();

						imageUrls = new String[imageUrlList.size()];
						for(int i=0; i< imageUrlList.size(); i++){
							// "?disposition=inline" is appended before the relative path is made
							// into a full URL.
							imageUrls[i] = TibbrUtils.buildFullUrl(imageUrlList.get(i).toString() + "?disposition=inline");
						}
						imageAdapter = new ImageGalleryAdapter(this.context,imageLoader2, imageUrls, height, width);
						imageGallery.setSpacing(certificateHelper.dpToPx(5));
						imageGallery.setAdapter(imageAdapter);
						imageGallery.setVisibility(View.VISIBLE);
						imageGallery.setFocusable(false);
						imageGallery.setFocusableInTouchMode(false);

						imageCount = imageGallery.getAdapter().getCount();
						dotImages = new ImageView[imageCount];

						if(dotsLayout.getChildCount() > 0){
							dotsLayout.removeAllViews();
						}
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);                
						lp.setMargins(7, 0, 7, 0);
						dotsLayout.setVisibility(View.VISIBLE);

						for (int i=0; i< imageCount; i++) {
							dotImages[i] = new ImageView(this.context);
							dotImages[i].setLayoutParams(lp);
							dotImages[i].setImageResource(R.drawable.ic_image_nav_dot);
							dotsLayout.addView(dotImages[i]);
						}

						imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> adapterView,View arg1, int selectedPosition, long arg3) {
								for (int i=0; i< imageCount; i++) {
									dotImages[i].setImageResource(R.drawable.ic_image_nav_dot);
								}                   
								dotImages[selectedPosition].setImageResource(R.drawable.ic_image_nav_dot_sel);
							}

							@Override
							public void onNothingSelected(AdapterView<?> arg0) {                

							}
						});
						
						// With more than one image, touch down disables the hosting screen's
						// gestureOverlay and touch up enables it again; subject wall screens are
						// skipped.
						if(imageUrlList.size() > 1){
							imageGallery.setOnTouchListener(new View.OnTouchListener() 
							{
								@Override
								public boolean onTouch(View arg0, MotionEvent arg1) {
									if(arg1.getAction() == MotionEvent.ACTION_DOWN){
										if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
											((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
										}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
											if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
												((UIGroupScreen)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
												((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
												((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIScreenSingleReply){
												((UIScreenSingleReply) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){
												((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
											}
										}
									}else if(arg1.getAction() == MotionEvent.ACTION_UP){
										if(AnswerTabletMessageViewHolder.this.context instanceof UIUserWallScreen){
											((UIUserWallScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
										}else if(!(AnswerTabletMessageViewHolder.this.context instanceof UISubjectWallScreen)){
											if(AnswerTabletMessageViewHolder.this.context instanceof UIGroupScreen){
												((UIGroupScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIAnnouncementScreen){
												((UIAnnouncementScreen) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIMessageSearch){
												((UIMessageSearch) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof UIScreenSingleReply){
												((UIScreenSingleReply) AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}else if(AnswerTabletMessageViewHolder.this.context instanceof MainActivity){

												((MainActivity)AnswerTabletMessageViewHolder.this.context).gestureOverlay.setEnabled(true);
											}
										}
									}

									return false;
								}
							});
						}

						imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int clickedPosition, long id) {

								// The gallery is disabled through
								// certificateHelper.disableViewTemporarily, with the app's timeout
								// and poll interval, before the preview starts.
								AnswerTabletMessageViewHolder.this.certificateHelper.disableViewTemporarily(imageGallery,
										AppConstants.maxTimeout, AppConstants.pollInterval);

								// The clicked index selects the matching name, type and file from
								// the parallel lists.
								for (int i = 0; i < imageUrls.length; i++) {
									if(clickedPosition == i){
										draftTitle = imageNames.get(i).toString();
										draftSubject = imageTypes.get(i).toString();
										draftBody = imageExtras.get(i).toString();
									}
								}

								choiceArray =  new String[imageUrlList.size()];
								for(int i = 0 ; i<imageUrlList.size() ; i++){
									choiceArray[i] = TibbrUtils.buildFullUrl(imageUrlList.get(i) + "?disposition=inline");
								}

								Intent intent = new Intent(AnswerTabletMessageViewHolder.this.context, UIImagePreview.class);
								intent.putExtra("currentPosition", clickedPosition);
								intent.putExtra("path", choiceArray);

								if(osVersion >= Float.valueOf("4.1")){
									intent.putExtra("resourceModel", AnswerTabletMessageViewHolder.this.itemRecords);

									// messageMap is cleared and given only this message, keyed by
									// id, for the preview screen. The two branches differ only in
									// passing resource or asset models, matching osVersion.
									AnswerTabletMessageViewHolder.messageMap.clear();
									AnswerTabletMessageViewHolder.messageMap.put(AnswerTabletMessageViewHolder.this.message.id,AnswerTabletMessageViewHolder.this.message);

									intent.putExtra("messageId", AnswerTabletMessageViewHolder.this.message.id);
									intent.putExtra("from", "MESSAGEVIEWHOLDER");
									((Activity)AnswerTabletMessageViewHolder.this.context).startActivityForResult(intent, 4275);
								}else{
									intent.putExtra("assetModel", AnswerTabletMessageViewHolder.this.assetModels);

									AnswerTabletMessageViewHolder.messageMap.clear();
									AnswerTabletMessageViewHolder.messageMap.put(AnswerTabletMessageViewHolder.this.message.id,AnswerTabletMessageViewHolder.this.message);

									intent.putExtra("messageId", AnswerTabletMessageViewHolder.this.message.id);
									intent.putExtra("from", "MESSAGEVIEWHOLDER");
									((Activity)AnswerTabletMessageViewHolder.this.context).startActivityForResult(intent, 4275);
								} 
							}
						});
					} catch (Exception e) {
					}
				}



				// On 4.1 and later, file rows are made for resources whose guid is
				// "tibbr_native_files" and whose content type is set and does not contain "image".
				// Below 4.1, they are made for assets with such a content type.
				if(fileAttachmentContainer != null && fileAttachmentContainer.getChildCount() > 0){
					fileAttachmentContainer.removeAllViews();
				}
				if(osVersion >= Float.valueOf("4.1")){
					for(FileResource model : fileResources){

						if(model.guid != null && model.guid.equalsIgnoreCase("tibbr_native_files") && model.fileContentType != null && !model.fileContentType.contains("image")){
							bindFileAttachment(this.context,model,position);
						}
					}
				}else{
					for (Attachment model : assets) {
						if (model.getContentType() != null && !model.getContentType().contains("image")) {							
							bindFileAttachment(this.context,model,position);
						}
					}					
				}

				for(int i = 0 ; i < subjects.size() ; i++){


					// The flag is reset on each pass and the loop stops at the first subject with
					// broadcast scope, so the result is true when any subject is broadcast.
					broadcastFlag = false;

					if(((Subject2) subjects.get(i)).getScope().equalsIgnoreCase("broadcast")){
						broadcastFlag = true;
						break;
					}
				}

				if(broadcastFlag){
					replyLayout.setVisibility(View.GONE);
				}else{
					replyLayout.setVisibility(View.VISIBLE);
				}

				if(ccText != null){

					// ccText shows the creation time in relative form, and bccText is shown only
					// when the message is edited.
					ccText.setText(this.certificateHelper.formatRelativeDateTime(this.message.getCreatedAt()));
				}

				if(bccText != null){
					if(this.message.isEdited()){
						bccText.setVisibility(View.VISIBLE);
					}else{
						bccText.setVisibility(View.GONE);
					}
				}

				if(recipientText != null){

					iconView.setVisibility(View.VISIBLE);
					recipientText.setVisibility(View.VISIBLE);
					footerText.setVisibility(View.VISIBLE);

					// Set header text for message
					{
						// The first subject sets the header. A "custom" stype shows its name with
						// a subject icon chosen by scope; any other stype shows the name with a
						// group or person icon. With three subjects recipientText reads " . 2"
						// plus the "more" text.
						String recipientFullText = "";

						String firstRecippientsNames = "";
						String recipientsName = "";
						boolean isFirstTime = true;

						for (int i = 0; i < subjects.size(); i++) {
								Subject2 subject = (Subject2) subjects.get(i);

								if(isFirstTime){
									if (subject.getStype().equals("custom")) {
										recipientsName = subject.getDisplayOrName().toString();
										recipientFullText += subject.getDisplayOrName().toString();
									} else {
										firstRecippientsNames = subject.getDisplayOrName().toString();
										recipientFullText += subject.getDisplayOrName().toString();
									}
	
									isFirstTime = false;
								}else{
									recipientFullText += subject.getDisplayOrName().toString();
								}
							
							
							if (recipientsName != null && recipientsName != "") {	
								
								if(subject.getScope().equalsIgnoreCase("private")){
									iconView.setImageResource(R.drawable.ic_private_subject_hover);
								}else if(subject.getScope().equalsIgnoreCase("protected")){
									iconView.setImageResource(R.drawable.ic_protected_subject_hover);
								}else{
									iconView.setImageResource(R.drawable.ic_subject_2x);
								}
								
								footerText.setText(recipientsName);
							} else {

								if (subject.getOwnerType() != null && subject.getOwnerType().trim().equalsIgnoreCase("Group")) {
									iconView.setImageResource(R.drawable.ic_group_hover);
								} else {
									iconView.setImageResource(R.drawable.ic_post_person);
								}
								footerText.setText(firstRecippientsNames);
							}

							if(subjects.size() > 1){
								recipientText.setText(" . " + (subjects.size()-1) + " " + this.context.getResources().getString(R.string.more_small_text));
								recipientText.setTextColor(this.context.getResources()
										.getColor(R.color.link_blue_color));
								recipientText.setClickable(false);
								recipientText.setVisibility(View.VISIBLE);
								recipientText.setVisibility(View.VISIBLE);
							}else{
								recipientText.setText("");
							}
						}


						// Blank recipient or footer text hides that view with INVISIBLE, which
						// keeps the header layout in place.
						if (recipientText.getText().toString().trim().equals("")) {
							recipientText.setVisibility(View.INVISIBLE);
						} else {
							recipientText.setVisibility(View.VISIBLE);
						}

						if (footerText.getText().toString().trim().equals("")) {
							iconView.setVisibility(View.INVISIBLE);
							footerText.setVisibility(View.INVISIBLE);
						} else {
							iconView.setVisibility(View.VISIBLE);
							footerText.setVisibility(View.VISIBLE);
							
							// attachmentIcon is shown when the first subject's actions contain
							// "remove_vip".
							if(subjects.size() > 0 && ((Subject2) subjects.get(0)).getActions() != null && ((Subject2) subjects.get(0)).getActions().contains("remove_vip")){
								attachmentIcon.setVisibility(View.VISIBLE);
								attachmentIcon.bringToFront();
							}else{
								attachmentIcon.setVisibility(View.GONE);
							}
						}

					}
				}

				// A poll's ended state comes from its expiry date. Without an expiry, the poll
				// is not ended.
				if (this.message.question != null) {

					pollLayout.setVisibility(View.VISIBLE);

					// Both containers are looked up again inside pollLayout, so the fields point
					// at this row's poll views.
					checkBoxesContainer = (LinearLayout) pollLayout
							.findViewById(R.id.checkBoxesContainer);
					radioButtonContainer = (LinearLayout) pollLayout
							.findViewById(R.id.radioButtonContainer);

					Poll poll = this.message.question;

					endedFlag = false;
					if(poll.getExpiresAt() != null && poll.getExpiresAt().length() > 0){
						endedFlag = TibbrUtils.isPastDate(poll.getExpiresAt());
					}

					if(endedFlag){
						endedText.setVisibility(View.VISIBLE);
						endedText.setText(this.context.getResources().getString(
								R.string.ended_text) + " " + this.certificateHelper.formatEventDateTime(poll.getExpiresAt()));
					}else{
						endedText.setVisibility(View.GONE);
					}

					if (checkBoxesContainer.getChildCount() > 0) {
						checkBoxesContainer.removeAllViews();
					} else if (radioButtonContainer.getChildCount() > 0) {
						radioButtonContainer.removeAllViews();
					}

					// The total vote count across options sets the bar maximum for every row;
					// options with 2, 5 and 1 votes give 8.
					int pollOptionsCount = 0;
					for (int k = 0; k < poll.getOptions().size(); k++) {
						pollOptionsCount += poll.getOptions().get(k)
								.getOptionUsersCount();
					}

					if (poll.isMultiSelect()) {
						checkBoxesContainer.setVisibility(View.VISIBLE);
						radioButtonContainer.setVisibility(View.GONE);

						// More than two options show the first two and a "more" line; 5 options
						// read "( 3 " followed by more_options_text and ")". Two or fewer options
						// show every option and hide that line.
						if (poll.getOptions().size() > 2) {
							for (int i = 0; i < 2; i++) {
								bindPollOption(poll, i, pollOptionsCount);
							}
							moreOptionsLayout.setVisibility(View.VISIBLE);
							moreOptionsText.setVisibility(View.VISIBLE);
							moreOptionsText.setText("( "
									+ (poll.getOptions().size() - 2)
									+ " "
									+ this.context.getResources().getString(
											R.string.more_options_text) + ")");

						} else {
							moreOptionsLayout.setVisibility(View.GONE);
							moreOptionsText.setVisibility(View.GONE);
							for (int i = 0; i < poll.getOptions().size(); i++) {
								bindPollOption(poll, i, pollOptionsCount);
							}
						}

					} else {

						// Single-select polls hide both containers and put their rows into
						// buttonContainer through addPollOption, after emptying it.
						radioButtonContainer.setVisibility(View.GONE);
						checkBoxesContainer.setVisibility(View.GONE);
						if (buttonContainer.getChildCount() > 0) {
							buttonContainer.removeAllViews();
						}

						if (poll.getOptions().size() > 2) {
							for (int i = 0; i < 2; i++) {
								addPollOption(poll, i, pollOptionsCount);
							}
							moreOptionsLayout.setVisibility(View.VISIBLE);
							moreOptionsText.setVisibility(View.VISIBLE);
							moreOptionsText.setText("( "
									+ (poll.getOptions().size() - 2)
									+ " "
									+ this.context.getResources().getString(
											R.string.more_options_text) + ")");
						} else {
							moreOptionsLayout.setVisibility(View.GONE);
							moreOptionsText.setVisibility(View.GONE);
							for (int i = 0; i < poll.getOptions().size(); i++) {
								addPollOption(poll, i, pollOptionsCount);
							}
						}
					}
				}

				if (this.message.getCalendar() != null) {
					eventLayout.setVisibility(View.VISIBLE);
					bodyText2.setVisibility(View.VISIBLE);

					// The month abbreviation and the day string of the start time go into
					// eventDateText and eventTitleText, and the formatted start goes into
					// eventLocationText.
					eventDateText.setText(TibbrUtils.getMonthAbbrev(this.message
							.getCalendar().getStartDateTime()));
					eventTitleText.setText(TibbrUtils.getDayString(this.message
							.getCalendar().getStartDateTime()));
					eventLocationText.setText(this.certificateHelper
							.formatCalendarDateTime(this.message.getCalendar()
									.getStartDateTime()));

					eventStartText.setVisibility(View.GONE);
					eventIcon1.setVisibility(View.GONE);
					eventEndText.setVisibility(View.GONE);
					eventIcon2.setVisibility(View.GONE);
					categoryText.setVisibility(View.GONE);

					// A non-empty location is shown through formatDuration with the first event
					// icon, and non-empty more-info with the second.
					if (this.message.getCalendar().getLocation().length() > 0) {
						eventStartText.setVisibility(View.VISIBLE);
						eventIcon1.setVisibility(View.VISIBLE);

						eventStartText.setText(this.certificateHelper
								.formatDuration(this.message.getCalendar()
										.getLocation()));
					}

					if (this.message.getCalendar().getMoreInfo().length() > 0) {
						eventEndText.setVisibility(View.VISIBLE);
						eventIcon2.setVisibility(View.VISIBLE);
						eventEndText.setText(this.message.getCalendar()
								.getMoreInfo());
					}

					if (this.message.getCalendar().messageContent.length() > 0) {
						categoryText.setVisibility(View.VISIBLE);
						categoryText.setSingleLine(true);
						categoryText.setEllipsize(TextUtils.TruncateAt.END);
						String replacement = this.message.getCalendar()
								.messageContent;

						// A description over 100 characters is cut to its first 99 before display.
						if (replacement.length() > 100) {
							replacement = replacement.substring(0, 99);
						}
						categoryText.setText(replacement);
					}

					String rsvpStatus = this.message.getCalendar().getCurrentUserStatus();

					// A null status shows "not responded yet"; attending, may be attending and not
					// attending each map to their own string.
					if (rsvpStatus == null) {
						creatorText.setText(this.context.getResources()
								.getString(R.string.rsvp_not_responded_yet_text));
					}else if (rsvpStatus.equalsIgnoreCase("attending")) {
						creatorText.setText(this.context.getResources()
								.getString(R.string.rsvp_responded_as_attending_text));
					} else if (rsvpStatus.equalsIgnoreCase("may_be_attending")) {
						creatorText.setText(this.context.getResources()
								.getString(
										R.string.rsvp_responded_as_may_be_attending_text));
					} else if (rsvpStatus.equalsIgnoreCase("not_attending")) {
						creatorText.setText(this.context.getResources()
								.getString(R.string.rsvp_responded_as_not_attending_text));
					}

					creatorText.setVisibility(View.VISIBLE);
					rsvpTextView.setVisibility(View.VISIBLE);
				}
				if(this.message.getMessageType().equalsIgnoreCase("query")){
					queryLayout.setVisibility(View.VISIBLE);

					// The first answer sets the summary: accepted shows the accepted text, a
					// positive vote count shows most voted, and otherwise most recent is shown.
					// With 4 answers the label reads as 3 more.
					if(this.message.getQuery().answersCount >0){

						if(this.message.getQuery().getAnswers() != null &&  this.message.getQuery().getAnswers().size() > 0){
							Message2 answer = this.message.getQuery().getAnswers().get(0);
							if(answer.getAnswer().getAccepted()){
								acceptedAnswerText.setText(this.context.getResources()
										.getString(R.string.answer_accepted_Text,answer.getUser().getFullName()));
							}else if(answer.getAnswer().getVotesCount() > 0){

								acceptedAnswerText.setText(this.context.getResources()
										.getString(R.string.most_voted_answer_Text,answer.getUser().getFullName()));
							}else{
								acceptedAnswerText.setText(this.context.getResources()
										.getString(R.string.most_recent_answer_Text,answer.getUser().getFullName()));
							}
						}

						if(this.message.getQuery().answersCount >1){
							labelText.setVisibility(View.VISIBLE);

							int num = this.message.getQuery().getAnswersCount()-1;
							String more_answer = this.context.getResources()
									.getString(R.string.more_answer_Text,num);
							labelText.setText(more_answer);
						}
					}
				}else{
					queryLayout.setVisibility(View.GONE);
				}

				// The vote count of this answer is shown only on the query detail screens.
				if((this.context instanceof UIQueryMessageDetailScreen || this.context instanceof UIQueryMessageDetailTabletScreen) && answerCountText != null){
					answerCountText.setText(""+this.message.getAnswer().getVotesCount());
					answerCountText.setVisibility(View.VISIBLE);
				}
				// Up and down send the vote, or take it back, through sendVote.
				if (this.message.getAnswer() != null && upvoteIcon != null && downvoteIcon != null) {
					upvoteIcon.setVisibility(View.VISIBLE);
					downvoteIcon.setVisibility(View.VISIBLE);
					// Both lambdas pass this holder, so sendVote reads this row's answer and
					// clickedFlag.
					upvoteIcon.setOnClickListener(v -> sendVote(this, 1));
					downvoteIcon.setOnClickListener(v -> sendVote(this, -1));
				}

				if(sharedPostContainer.getChildCount() > 0){
					sharedPostContainer.removeAllViews();
				}

				if(this.message.embeddedMessageJson != null){
					// The embedded message is parsed from the message's JSON. View Full Post puts
					// it alone in messageMap and opens the reply screen for its id.
					final Message2 embeddedMessage = new Message2(this.message.embeddedMessageJson,this.context);

					sharedPostContainer.setVisibility(View.VISIBLE);
					View sharedPostLayout = LayoutInflater.from(this.context).inflate(R.layout.view_sharepost_container, null);

					sharedMessageText = (TextView) sharedPostLayout.findViewById(R.id.sharedMessage);
					sharedMessageText.setText(this.message.bodyText);

					sharedPersonNameText = (TextView)sharedPostLayout.findViewById(R.id.sharedPersonName);
					sharedMoreRecipientsText = (TextView)sharedPostLayout.findViewById(R.id.shareMorePostedToPersonName);

					sharedPersonNameText.setSingleLine();
					sharedPersonNameText.setText(this.message.displayName);

					if(this.message.embeddedSubjects != null && this.message.embeddedSubjects.size() > 1){
						sharedMoreRecipientsText.setVisibility(View.VISIBLE);
						sharedMoreRecipientsText.setText(" . " + (this.message.embeddedSubjects.size() - 1) + " " + this.context.getResources().getString(R.string.more_small_text));
					}else{
						sharedMoreRecipientsText.setVisibility(View.GONE);
					}


					sharedPersonImage = (ImageView) sharedPostLayout.findViewById(R.id.sharedPersonProfileImage);

					profileImage = TibbrUtils.extractUrlField(this.message.profileImageUrl, 1);

					profileImage = profileImage.replace("_small", "_original");
					imageLoader.id(sharedPersonImage).image(profileImage, false, true, 0, R.drawable.ic_missing_people_image_medium);

					sharedTimeText  = (TextView) sharedPostLayout.findViewById(R.id.sharedTimeText);
					sharedTimeText.setText(this.certificateHelper.formatRelativeDateTime(this.message.createdAtText));


					sharedLikeCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharelikeCountView);
					sharedLikeCountText.setText(" . " + this.message.likesText);

					sharedPostedToText  = (TextView) sharedPostLayout.findViewById(R.id.sharePostedToPersonName);
					sharedPostedToText.setSingleLine();
					sharedPostedToText.setText(this.message.embeddedUserName);


					sharedReplyCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharereplyCountView);
					sharedReplyCountText.setText(" . " + this.message.repliesText);

					viewFullPostText  = (TextView) sharedPostLayout.findViewById(R.id.shareViewFullPost);
					sharedPostContainer.addView(sharedPostLayout);

					viewFullPostText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if(embeddedMessage != null){
								messageMap.clear();
								messageMap.put(embeddedMessage.id,embeddedMessage);

								Intent replyIntent = new Intent(AnswerTabletMessageViewHolder.this.context,UIReplyScreen.class);

								Bundle bundle = new Bundle();
								bundle.putInt("position", 1);
								bundle.putInt("messageId", embeddedMessage.id);              
								bundle.putBoolean("isReplyClick", false);
								bundle.putString("screen", "MESSAGEVIEWHOLDER");

								replyIntent.putExtras(bundle);		
								((Activity)AnswerTabletMessageViewHolder.this.context).startActivityForResult(replyIntent, 11);

								HashMap postParameters = new HashMap<>();
								postParameters.put("parent_id", String.valueOf(AppSettings.getLoggedInUserId()));
							}
						}
					});

				}
				// A community preview reuses the shared-post card with the recipient lines hidden.
				// View Full Post opens the redirect dialog instead of a screen.
				if(this.message.communityPreviewJson != null){
					sharedPostContainer.setVisibility(View.VISIBLE);
					View sharedPostLayout = LayoutInflater.from(this.context).inflate(R.layout.view_sharepost_container, null);

					sharedMessageText = (TextView) sharedPostLayout.findViewById(R.id.sharedMessage);
					sharedMessageText.setText(this.message.bodyText);

					sharedPersonNameText = (TextView)sharedPostLayout.findViewById(R.id.sharedPersonName);
					sharedPersonNameText.setSingleLine();
					sharedPersonNameText.setText(this.message.displayName);
					sharedMoreRecipientsText = (TextView)sharedPostLayout.findViewById(R.id.sharePostedToTextView);
					sharedMoreRecipientsText.setVisibility(View.GONE);

					sharedMoreRecipientsText = (TextView)sharedPostLayout.findViewById(R.id.sharePostedToPersonName);
					sharedMoreRecipientsText.setVisibility(View.GONE);

					sharedPersonImage = (ImageView) sharedPostLayout.findViewById(R.id.sharedPersonProfileImage);

					profileImage = TibbrUtils.extractUrlField(this.message.profileImageUrl, 1);
					profileImage = profileImage.replace("_small", "_original");
					imageLoader.id(sharedPersonImage).image(profileImage, false, true, 0, R.drawable.ic_missing_people_image_medium);

					sharedTimeText  = (TextView) sharedPostLayout.findViewById(R.id.sharedTimeText);
					sharedTimeText.setText(this.certificateHelper.formatRelativeDateTime(this.message.createdAtText));

					sharedLikeCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharelikeCountView);
					sharedLikeCountText.setText(" . " + this.message.likesText);

					sharedPostedToText  = (TextView) sharedPostLayout.findViewById(R.id.sharePostedToPersonName);
					sharedPostedToText.setSingleLine();
					sharedPostedToText.setText(this.message.embeddedUserName);


					sharedReplyCountText  = (TextView) sharedPostLayout.findViewById(R.id.sharereplyCountView);
					sharedReplyCountText.setText(" . " + this.message.repliesText);

					viewFullPostText  = (TextView) sharedPostLayout.findViewById(R.id.shareViewFullPost);
					sharedPostContainer.addView(sharedPostLayout);

					viewFullPostText.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							showCommunityRedirectDialog(AnswerTabletMessageViewHolder.this, "", AnswerTabletMessageViewHolder.this.message.communityUrl);
						}
					});

				}
				
				// The drawer is set up only on the listed screens. On the subject wall it is the
				// post list drawer if that list exists, otherwise the announcement drawer.
				if (this.context instanceof MainActivity
						|| this.context instanceof UIUserWallScreenPager
						|| this.context instanceof UISubjectWallScreen
						|| this.context instanceof UIGroupScreen 
						|| this.context instanceof UIAnnouncementScreen
						|| this.context instanceof UIMessageSearch
						|| this.context instanceof UIQueryMessageDetailScreen || this.context instanceof UIQueryMessageDetailTabletScreen){


					if(this.context instanceof MainActivity){
						actionDrawer = ((MainActivity) this.context).messageActionDrawer;
					}else if(this.context instanceof UIUserWallScreenPager){
						actionDrawer = ((UIUserWallScreenPager) this.context).drawer;
					}else if(this.context instanceof UISubjectWallScreen){

						if(((UISubjectWallScreen)this.context).getSubjectPostList() != null){
							actionDrawer = ((UISubjectWallScreen) this.context).getPostListDrawer();
						}else if (((UISubjectWallScreen)this.context).getAnnouncementScreen() != null){
							actionDrawer = ((UISubjectWallScreen) this.context).getAnnouncementDrawer();
						}

					}else if(this.context instanceof UIGroupScreen){
						actionDrawer = ((UIGroupScreen) this.context).actionDrawer;

					}else if(this.context instanceof UIAnnouncementScreen){
						actionDrawer = ((UIAnnouncementScreen) this.context).actionDrawer;
					}else if(this.context instanceof UIMessageSearch){
						actionDrawer = ((UIMessageSearch) this.context).messageDrawer;

					}else if(this.context instanceof UIQueryMessageDetailScreen){
						actionDrawer = ((UIQueryMessageDetailScreen) this.context).messageActionDrawer;
					}else if(this.context instanceof UIQueryMessageDetailTabletScreen){
						actionDrawer = ((UIQueryMessageDetailTabletScreen) this.context).messageActionDrawer;
						
					}

					// The drawer's child views are looked up again on each bind, and cancel and
					// close get actionClickListener.
					actionsGrid = (GridView) actionDrawer.findViewById(R.id.actionsGridView);
					overlayIcon = (ImageView) actionDrawer.findViewById(R.id.tibUserImageView);
					actionTitleContainer = (RelativeLayout) actionDrawer.findViewById(R.id.actionTitleContainer);
					gridContainer = (RelativeLayout) actionDrawer.findViewById(R.id.gridContainer);
					cancelButton = (ImageView) actionDrawer.findViewById(R.id.cancelButton);
					closeIcon = (ImageView) actionDrawer.findViewById(R.id.closeImageView);
					actionTitleText = (TextView) actionDrawer.findViewById(R.id.actionTitleTextView);

					cancelButton.setOnClickListener(actionClickListener);
					closeIcon.setOnClickListener(actionClickListener);

					moreActionIcon.setOnClickListener(new View.OnClickListener() {

						private MessageActionAdapter adapter;

						@Override
						public void onClick(View arg0) {
							Context context = AnswerTabletMessageViewHolder.this.context;

							// Both statics point at this row's message, so menu actions from any
							// holder now target it.
							clickedMessage = currentMessage = AnswerTabletMessageViewHolder.this.message;

							gridContainer.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));
							actionTitleContainer.setBackgroundColor(context.getResources().getColor(R.color.white_transparent));

							String scope = "";

							// Private takes priority over event, and event over public, for the
							// scope string and the header styling. Every menu entry carries that
							// scope.
							if(clickedMessage.privateMessage){
								scope = "private";

								actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
								closeIcon.setImageResource(R.drawable.close_white);
								actionTitleText.setTextColor(context.getResources().getColor(R.color.white));
							}else{
								if(clickedMessage.calendar != null){
									scope = "event";

									actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
									closeIcon.setImageResource(R.drawable.close_green);
									actionTitleText.setTextColor(context.getResources().getColor(R.color.green_event));
								}else{
									scope = "public";

									actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
									closeIcon.setImageResource(R.drawable.close_blue);
									actionTitleText.setTextColor(context.getResources().getColor(R.color.blue_public));

								}
							}
							ArrayList<KeyValue> actionList = new ArrayList<KeyValue>();						
							imageLoader.id(overlayIcon).image(TibbrUtils.extractUrlField(messageAuthor.profileImageUrl,3), false, true);

							// Share needs a non-private message on 4.1 or later that is not an
							// answer. Email and copy link are left out for answers, and Reply is
							// left out when broadcastFlag is set.
							if(!(clickedMessage.privateMessage) && (osVersion >= Float.valueOf("4.1")) && !(clickedMessage.messageType.equalsIgnoreCase("answer"))){
								actionList.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button),scope));
							}

							if(!(clickedMessage.messageType.equalsIgnoreCase("answer"))){
								actionList.add(new KeyValue(context.getResources().getString(R.string.email_link_button),scope));
								actionList.add(new KeyValue(context.getResources().getString(R.string.copy_link_button),scope));
							}

							if(!broadcastFlag){
								actionList.add(new KeyValue(context.getResources().getString(R.string.message_reply_text),scope));	
							}

							// Show is offered when "unmute" is present and the kind is not chat.
							// Otherwise Hide is offered only for "mute", a non-chat kind and a
							// messageSource of MYWALLMESSAGES.
							if((clickedMessage.actions != null && clickedMessage.actions.contains("unmute")) && !clickedMessage.messageKind.equalsIgnoreCase("chat")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.show_button),scope));
							}else if((clickedMessage.actions != null && clickedMessage.actions.contains("mute")) && !clickedMessage.messageKind.equalsIgnoreCase("chat") && messageSource != null && 
									messageSource.equalsIgnoreCase("MYWALLMESSAGES")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.hide_button),scope));
							}
							if(clickedMessage.actions != null && clickedMessage.actions.contains("global_announcement")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.announce_text_button),scope));
							}

							// Outside the query detail screen the menu adds add people, remove
							// people when "remove_subject" is present and the subject count is not
							// exactly 1, and like or unlike. On that screen only queries get add
							// people.
							if(!(context instanceof UIQueryMessageDetailScreen)){
								if(!clickedMessage.messageKind.equalsIgnoreCase("chat")){
									actionList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scope));
								}

								if((clickedMessage.actions.contains("remove_subject")) && !clickedMessage.messageKind.equalsIgnoreCase("chat") && (clickedMessage.subjects == null ||   clickedMessage.subjects.size()  != 1)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.remove_people_button),scope));
								}

								if(clickedMessage.actions.contains(unlikeToken)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text),scope));
								}else{ 
									actionList.add(new KeyValue(context.getResources().getString(R.string.like_message_text),scope));
								}
							}else{

								if(clickedMessage.messageType.equalsIgnoreCase("query")){
									actionList.add(new KeyValue(context.getResources().getString(R.string.add_people_button),scope));
								}
							}

							for(int i = 0 ; i < clickedMessage.subjects.size() && !clickedMessage.subjects.get(i).scope.equalsIgnoreCase("broadcast"); i++){
							}
							
							if(clickedMessage.actions.contains("convert_to_query")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.convert_toQuery_action),scope));
							}
							if(clickedMessage.actions.contains("edit")){
								actionList.add(new KeyValue(context.getResources().getString(R.string.edit_content_text),scope));
							}
							if(clickedMessage.edited){
								actionList.add(new KeyValue(context.getResources().getString(R.string.edit_history_text),scope));
							}
							// Accept and unaccept come from the answer's own actions, not from the
							// message actions. Accept takes priority when both tokens are present.
							if(context instanceof UIQueryMessageDetailScreen || context instanceof UIQueryMessageDetailTabletScreen){
								if(clickedMessage.answer.actions.contains(acceptToken)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.answer_accept_action),scope));
								}else if(clickedMessage.answer.actions.contains(unacceptToken)){
									actionList.add(new KeyValue(context.getResources().getString(R.string.answer_unaccept_action),scope));
								}
							}

							adapter = new MessageActionAdapter(context,actionList);	
							actionsGrid.setAdapter(adapter);

							// A tap clears the grid tint, closes the drawer and passes the entry's
							// key, the label, to handleMenuAction.
							actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0,
										View arg1, int arg2, long arg3) {
									gridContainer.setBackgroundColor(AnswerTabletMessageViewHolder.this.context
										.getResources().getColor(android.R.color.transparent));

									if (actionDrawer != null
										&& actionDrawer.isOpened()) {
										actionDrawer.animateClose();
									}

									KeyValue action = (KeyValue)arg0.getAdapter().getItem(arg2);

									if (action != null) {
										handleMenuAction(AnswerTabletMessageViewHolder.this, action.key);
									}
								}
							});
							actionDrawer.animateOpen();
						}
					});

					// On screens other than the subject wall the drawer is clickable only while it
					// is open.
					if(!(this.context instanceof UISubjectWallScreen)){
						actionDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
							@Override
							public void onDrawerOpened() {
								actionDrawer.setClickable(true);
							}
						});

						actionDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
							@Override
							public void onDrawerClosed() {
								actionDrawer.setClickable(false);
							}
						});
					}
				}
			}
		}catch(Exception e ){
			// Any exception while binding is printed, reported and logged, and then the hosting
			// Activity is finished. The context must therefore be an Activity.
			e.printStackTrace();
			certificateHelper.logExceptionReport(logTag, e);
			Log.e(logTag,e.toString());

			((Activity)this.context).finish();
		}
	}

    /**
     * Sends a PUT request for the current message with the show-message action.
     */
    protected final void sendPutRequest(boolean cacheable) {
    	// Uses currentMessage's id, so the show request goes to the message the drawer was last
    	// opened for. The tag showMessageAction becomes code 10 on success and 107 on a
    	// certificate failure.
    	String url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageByIdUrl(currentMessage.id));

        FormSubmitTask task = new FormSubmitTask(context);
        task.cacheable = cacheable;
        task.httpMethod = "PUT";
        task.delegate = this;
        task.execute(url, null, AppConstants.showMessageAction);
    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {
        // Code 8 is sent first, so the overlay is hidden before any certificate dialog opens.
        Message message = new Message();
        message.what = 8;
        handler.sendMessage(message);
        // Only failures whose exception message contains "No peer certificate" also get a
        // per-action code from the errorCodeFirst to errorCodeSeventh fields. Other failures send 8 alone.
        if (error != null && request != null && request.getRequestTag() != null) {
            // For example, a failed like whose exception message contains "No peer certificate"
            // sends 8 and then 104. Choosing Yes in the dialog runs toggleLike(true).
            if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getRequestTag().equals("star")) {
                handler.sendEmptyMessage(errorCodeFirst);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getRequestTag().equals("unstar")) {
                handler.sendEmptyMessage(errorCodeSecond);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) {
                handler.sendEmptyMessage(errorCodeThird);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.like_message_text))) {
                handler.sendEmptyMessage(errorCodeFourth);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.unlike_message_text))) {
                handler.sendEmptyMessage(errorCodeFifth);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getRequestTag().equals(AppConstants.hideMessageAction)) {
                handler.sendEmptyMessage(errorCodeSixth);
            } else if (error != null && ((Exception) error).getMessage() != null && ((Exception) error).getMessage().contains("No peer certificate") && request.getRequestTag().equals(AppConstants.showMessageAction)) {
                handler.sendEmptyMessage(errorCodeSeventh);
            }
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

        // Maps the request tag to a result code. Tags are compared exactly against the same string
        // resources and constants that the request starters used. A tag that matches none of them
        // sends no message.
        Message message = new Message();
        Resources r = context.getResources();
        String action = request.getRequestTag();
        if (action.equals("star")) {
            message.what = 5;
            handler.sendMessage(message);
        } else if (action.equals("unstar")) {
            message.what = 6;
            handler.sendMessage(message);
        } else if (action.equalsIgnoreCase("googlereversegeocoder")) {
            // reverse geocoder results need no handler message
        } else if (request.getRequestTag().equals(
                r.getString(R.string.delete_message_button))) {
            message.what = 0;
            handler.sendMessage(message);
        } else if (request.getRequestTag().equals(
                r.getString(R.string.like_message_text))) {
            message.what = 1;
            handler.sendMessage(message);
        } else if (request.getRequestTag().equals(
                r.getString(R.string.unlike_message_text))) {
            message.what = 2;
            handler.sendMessage(message);
        } else if (request.getRequestTag().equals(AppConstants.hideMessageAction)) {

            message.what = 9;
            handler.sendMessage(message);
        } else if (request.getRequestTag().equals(AppConstants.showMessageAction)) {

            message.what = 10;
            handler.sendMessage(message);
        } else if (request.getRequestTag().equals(
                r.getString(R.string.voteup_action_text))) {

            message.what = 11;
            handler.sendMessage(message);

        } else if (request.getRequestTag().equals(
                r.getString(R.string.voteup_action_text))) {

            message.what = 11;
            handler.sendMessage(message);

        } else if (request.getRequestTag().equals(
                r.getString(R.string.answer_accept_action))) {

            message.what = 12;
            handler.sendMessage(message);

        } else if (request.getRequestTag().equals(
                r.getString(R.string.answer_unaccept_action))) {

            message.what = 13;
            handler.sendMessage(message);

        }
    }
}
