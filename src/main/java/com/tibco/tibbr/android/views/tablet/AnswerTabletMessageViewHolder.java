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
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.request.MessageRequest;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Row holder for one answer in the tablet message list. It implements IRequestDelegate, and
 * request results come back to responseHandler as message codes that update this row's views and
 * its message.
 */
public class AnswerTabletMessageViewHolder implements IRequestDelegate
{
    /**
     * Static, so it is shared by every holder. The action listener and code 10 act on this one,
     * not on the instance field message, and the last value assigned wins for all rows.
     */
    static Message2 currentMessage;
    
    public static HashMap likedMessages = new HashMap();
    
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
    public TextView eventStartText;
    public TextView eventEndText;
    public TextView fileSizeView;
    public TextView fileNameView;
    public RelativeLayout metaLayout;
    public RelativeLayout contentLayout;
    public TextView countText;
    public TextView headerView;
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
    Message2 message;
    public Gallery imageGallery;
    public LinearLayout implicitPollContainer;
    public ImageView[] dotImages;
    public ViewGroup dotsLayout;
    com.tibco.tibbr.android.controllers.helpers.ViewHelper viewHelper;
    public ImageView likeButton;
    public ImageView likedIcon;
    public RelativeLayout votingLayout;
    public TextView ownerText;
    public LinearLayout checkBoxesContainer;
    public ImageView bookmarkIcon;
    public RelativeLayout likeLayout;
    public RelativeLayout groupLayout;
    public RelativeLayout replyLayout;
    public RelativeLayout priorityLayout;
    public ImageView starredIcon;
    private ArrayList<User> participants;
    RelativeLayout progressOverlay;
    private boolean endedFlag;
    private String[] choiceArray;
    private SlidingDrawer actionDrawer;
    private ImageView closeIcon;
    TextView progressText;
    private String replyDraft;
    private float osVersion;
    private TextView actionTitleText;
    private GridView actionsGrid;
    private ImageView overlayIcon;
    private TextView emptyText;
    private ImageView moreActionIcon;
    private com.loader.ImageLoader imageLoader;
    private RelativeLayout actionTitleContainer;
    private RelativeLayout gridContainer;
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
    private String draftTag;
    private com.tibco.tibbr.android.utilities.TibbrUtils certificateHelper;
    private boolean broadcastFlag;
    private int imageCounter;
    private MessageRequest messageRequest;
    private MessageListAdapter dataSource;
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
    
    private final String logTag = AnswerTabletMessageViewHolder.class.getSimpleName();
    
    // Handler message codes
    final int whatRemove = 0;
    final int whatLike = 1;
    final int whatUnlike = 2;
    final int whatAccept = 3;
    final int whatUnaccept = 4;
    final int whatStar = 5;
    final int whatUnstar = 6;
    final int whatHideProgress = 8;
    final int whatHide = 9;
    final int whatUnhide = 10;
    final int whatVoteUp = 11;
    final int whatVoteDown = 12;
    final int whatVoteRevoke = 13;
    
    public boolean hasRating = true;
    
    AppSettings appUtils = AppSettings.getInstance();
    ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    public ArrayList<Bitmap> attachmentBitmaps =  null;    
    String[] imageUrls = null;
    private ArrayList<String> imageUrlList =  new ArrayList<String>();
    private ArrayList<String> imageNames =  new ArrayList<String>();
    private ArrayList<String> imageTypes =  new ArrayList<String>();
    private ArrayList<String> imageExtras = new ArrayList<String>();
    HashMap<Integer, Object> indexedItems = new HashMap<Integer, Object>();   
    public ArrayList<Attachment> assetModels = new ArrayList<Attachment>();
    public ArrayList<FileResource> itemRecords = new ArrayList<FileResource>();
    public String messageSource = null;
    private String unlikeToken = "unlike";
    private String acceptToken = "accept";
    private String unacceptToken = "unaccept";
    private String voteUpAction = "vote_up";
    private String voteDownAction = "vote_down";
    private String voteRevokeToken = "vote_revoke";
    public boolean clickedFlag = true;
    
    private View.OnClickListener actionClickListener = new View.OnClickListener()
    {           
        @Override
        public void onClick(View v)
        {      
            // This runs on every click, before the switch, so gridContainer and context must
            // already be set when any action view is tapped.
            gridContainer.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            
            switch (v.getId())
            {               
            case R.id.copyLinkButton:
                ClipboardManager clipboard =  (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                // The link is the app's scheme and domain followed by the message path and the
                // shared currentMessage id. The same string is copied to the clipboard and shown
                // in the dialog.
                String link = AppSettings.getUrlScheme()+AppSettings.getDomainName()+"/tibbr/#!/messages/"+currentMessage.id;
                clipboard.setText(link);
                final Dialog dialog = new Dialog(context, R.style.MyThemeDialogCustom);
                dialog.setContentView(R.layout.dialog_box_copied_link);
                // Touching outside does not close the dialog; the OK button dismisses it.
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
                // The map is cleared first so it holds exactly this one message when the add or
                // announce screen starts with "fromview" set to MESSAGEVIEWHOLDER.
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
                sendPutRequest(false);
                break;
            case R.id.hideButton:
                // Hiding asks for confirmation first. Cancel only dismisses the dialog and sends
                // nothing.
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
            
            // The drawer is closed after every click, including ids that match no case, and only
            // when it is open.
            if(actionDrawer != null){
                if(actionDrawer.isOpened())
                    actionDrawer.animateClose();
            }            
        }
    };
    
    private int errorCodeFirst = 101;
    private int errorCodeSecond = 102;
    private int errorCodeThird = 103;
    private int errorCodeFourth = 104;
    private int errorCodeFifth = 105;
    private int errorCodeSixth = 106;
    private int errorCodeSeventh = 107;
    
    // Applies the result of a finished request to the row's views and its message
    private Handler responseHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The overlay is hidden first for every code, including errors, so a failed request
            // never leaves it showing.
            if(progressOverlay != null){
                progressOverlay.setVisibility(View.GONE);
            }
            
            // Built from the stored settings on every message, but it is used only by the like
            // branch to add the current user to likedUsers.
            User loggedInUser = new User(); 
            loggedInUser.id = AppSettings.getLoggedInUserId();
            loggedInUser.firstName = AppSettings.getUserFirstName();
            loggedInUser.lastName = AppSettings.getUserLastName();
            loggedInUser.login = AppSettings.getUserName();
            loggedInUser.profileImageUrl = AppSettings.getLoggedInUserProfileImage();
            
            // The codes here are literals that match the what constants above: 11 to 13 are vote
            // up, down and revoke, 0 is remove, 1 and 2 are like and unlike, 5 and 6 are star and
            // unstar, 8 hides progress and 10 is unhide. For the vote codes, the new tally is read
            // from messageRequest.votes at the moment the message is handled.
            if(msg.what == 11 || msg.what == 12 || msg.what == 13){
                message.votes = messageRequest.votes;
                dataSource.notifyDataSetChanged();
            }else if(msg.what == 0){
                dataSource.remove(message);
                dataSource.notifyDataSetChanged();
                ((UIQueryMessageDetailScreen)context).updateAnswerCount(((UIQueryMessageDetailScreen)context).answerCount - 1);
            }else if(msg.what == 1){
                likeButton.setVisibility(View.GONE);
                likedIcon.setVisibility(View.VISIBLE);
                message.likedUsers.add(loggedInUser);
                // Swapping "like" for "unlike" in actions makes later menus offer the opposite
                // action. Codes 2, 5 and 6 keep the same pairing for unlike and star.
                message.actions.remove("like");
                message.actions.add("unlike");
                likeCountText.setVisibility(View.VISIBLE);
                likeCountLabel.setVisibility(View.VISIBLE);
                message.likeCount = message.likeCount + 1;
                // On 4.1 and later, the number shown comes from message.likeCount. Below that, it
                // comes from the size of likedUsers. For example, with osVersion 4.0 and three
                // liked users, liking makes the list four long and the text reads 4. The list
                // view's summary is refreshed only when the context is not the detail screen.
                if(osVersion >= Float.valueOf("4.1")){
                    if(!(context instanceof UIQueryMessageDetailScreen)){
                        refreshLikeSummaryByCount();
                    }
                    if(message.likeCount > 0){
                        likeCountText.setText(""+message.likeCount);
                    }
                }else{
                    refreshLikeSummary();
                    if(message.likedUsers.size() > 0){
                        likeCountText.setText(""+message.likedUsers.size());
                    }
                }
            }else if(msg.what == 2){
                likeButton.setVisibility(View.VISIBLE);
                likedIcon.setVisibility(View.GONE);
                for(int index = 0; index < message.likedUsers.size(); index++){
                    if(message.likedUsers.get(index).id == AppSettings.getLoggedInUserId()){
                        message.likedUsers.remove(index);
                    }
                }
                message.actions.remove("unlike");
                message.actions.add("like");
                message.likeCount = message.likeCount - 1;
                if(osVersion >= Float.valueOf("4.1")){
                    if(!(context instanceof UIQueryMessageDetailScreen)){
                        refreshLikeSummaryByCount();
                    }
                    // When the count reaches zero, the number and its label are hidden instead of
                    // showing 0.
                    if(message.likeCount == 0){
                        likeCountText.setVisibility(View.GONE);
                        likeCountLabel.setVisibility(View.GONE);
                    }else{
                        likeCountText.setVisibility(View.VISIBLE);
                        likeCountLabel.setVisibility(View.VISIBLE);
                        if(message.likeCount > 0){
                            likeCountText.setText(""+message.likeCount);
                        }
                    }
                }else{
                    refreshLikeSummary();
                    if(message.likedUsers.size() == 0){
                        likeCountText.setVisibility(View.GONE);
                        likeCountLabel.setVisibility(View.GONE);
                    }else{
                        likeCountText.setVisibility(View.VISIBLE);
                        likeCountLabel.setVisibility(View.VISIBLE);
                        if(message.likedUsers.size() > 0){
                            likeCountText.setText(""+message.likedUsers.size());
                        }
                    }
                }
            }else if(msg.what == 8){
                if(progressOverlay != null){
                    progressOverlay.setVisibility(View.GONE);
                }
            }else if(msg.what == 5){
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
                    // Unhide swaps the actions on currentMessage rather than message, so later
                    // menus offer mute again.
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
    
    /**
     * The pending counter starts at zero. The view fields stay null until a list adapter assigns
     * them.
     */
    public AnswerTabletMessageViewHolder()
    {
        super();
        this.pendingCounter = new AtomicInteger();
    }
}
