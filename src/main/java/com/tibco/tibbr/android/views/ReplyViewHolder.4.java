package com.tibco.tibbr.android.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageDataSource;
import com.tibco.tibbr.android.controllers.EmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIAnnounceScreen;
import com.tibco.tibbr.android.controllers.UIAnnouncementScreen;
import com.tibco.tibbr.android.controllers.UIGroupScreen;
import com.tibco.tibbr.android.controllers.UIMessageEditHistoryActivity;
import com.tibco.tibbr.android.controllers.UIMessageEditPost;
import com.tibco.tibbr.android.controllers.UIMessageSearch;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.UIQueryMessageDetailScreen;
import com.tibco.tibbr.android.controllers.UIQueryMessagePost;
import com.tibco.tibbr.android.controllers.UIRemoveMessageSubject;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UISubjectWallScreen;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ServiceUrls;
import com.tibco.tibbr.android.utilities.UrlUtils;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holder/wrapper for a message reply.  
 * <p>
 * This class contains the message and views to be used in the ListView
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ReplyViewHolder implements IRequestDelegate
{
    //----- Like Summary View-------
    public TextView  countView;
    /**
     * The app context
     */
    public Context context;
    public LinkEnabledTextView firstLikerView;
    public TextView  connectorView;
    public LinkEnabledTextView likerMoreView;
    public String filterTag;
    public LinkEnabledTextView secondLikerView;
    public ImageView actionButton;
    public RelativeLayout progressLayout2;
    /**
     * Compared against message.actions to tell whether the current user has liked the message.
     */
    private String currentUserLikeKey;
    TextView progressText;
    //-----End Like Summary View----------

    /**
     * The text as a string (will be used to set whether the textview is hidden or expanded)
     */
    public String text;

    /**
     * The date of the message reply
     */
    public TextView dateView;

    public TextView bodyView2;

    /**
     * The icon view of the message reply
     */
    public ImageView iconView;

    int messageId;

    final int bottomInset;

    final int itemHeight;

    public TextView descriptionView;

    public TextView timestampView;

    /**
     * Messages handed over to the screens opened from the action menu
     */
    public static HashMap selectedMessages = new HashMap();

    /**
     * Messages handed over to the edit screen
     */
    public static HashMap editedMessages = new HashMap();

    private RequestTask3 requestTask;
    /**
     * The message itself
     */
    Message2 message;

    /**
     * The layout containing the reply
     */
    public RelativeLayout contentLayout;
  
    final int msgUnlike;
    
    public ImageView avatar;
    Message2 currentMessage;
    private MessageDataSource adapter;
    public TextView nameView;
    
    /**
     * The likers in display order; entry 0 fills the first slot.
     */
    private ArrayList<User> attachmentList;
   
    public TextView likeCountText;
    public TextView likesLabel;
    public LinkEnabledTextView authorLinkView;
    private int position;
    String assetId;
    private float osVersion;

	/**
	 * This is an inner class, not a static one, because the colours come from the enclosing
	 * holder's context. That context must be set before the span is drawn.
	 */
	public class URLSpanNoUnderline extends URLSpan {
	    
		private boolean mentioned;

		public URLSpanNoUnderline(String url, boolean mentioned) {
	        super(url);
	        this.mentioned = mentioned;
	    }
	    /**
	     * Runs on every draw of the span. The underline is always removed, and the colour is the
	     * mention colour for mentions and black text otherwise.
	     */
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
	 * The text must already be a Spannable, or the cast throws ClassCastException. Every URLSpan
	 * is swapped for a URLSpanNoUnderline over the same start and end, so the link targets stay
	 * and only the drawing changes. The span array is taken before the loop, so the new spans are
	 * not visited again in this pass. Setting the text again makes the view pick up the changed
	 * spans.
	 */
	private void setLinkUnderline(TextView textView, boolean mentioned) {
		Spannable spanText = (Spannable) textView.getText();
	    URLSpan[] spans = spanText.getSpans(0, spanText.length(), URLSpan.class);
	    for (URLSpan span: spans) {
	        int start = spanText.getSpanStart(span);
	        int end = spanText.getSpanEnd(span);
	        spanText.removeSpan(span);
	        span = new URLSpanNoUnderline(span.getURL(), mentioned);
	        spanText.setSpan(span, start, end, 0);
	    }    
	    textView.setText(spanText);            
	}	
	
	/**
	 * Uses message, not currentMessage, so the caller must have set message. The overlay appears
	 * only when progressLayout2 exists, and progressText must exist along with it. The holder is
	 * the delegate, so the result comes back to this holder's IRequestDelegate methods. Only the
	 * latest task is kept in requestTask.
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
		holder.requestTask.silent = silent;
		holder.requestTask.delegate = holder;
		holder.requestTask.sendRequest(UrlUtils.buildUrl(ServiceUrls.deleteMessagePath(holder.message.id)), "PUT",
				holder.context.getResources().getString(R.string.delete_message_button));
	}
	
	/**
	 * All liker views are hidden first, so the later branches only need to show what applies to
	 * this count. Any exception, including one from a null attachmentList or message, is printed
	 * and swallowed, leaving the views as far as they got.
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
				
				// When the current user's like key is in the message's actions, the first slot
				// reads "you". With 3 or more likers the link shows the others as a count, so 5
				// likers give "4 more". With 2 it shows whichever liker's full name differs from
				// the current user's. With 1 only "you" remains.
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
					// Otherwise the first liker's name comes first. With 4 likers the link reads
					// "3 more", with 2 it shows the second name, and with 1 the connector and link
					// are hidden.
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
				// Opens the first liker's wall unless the slot reads "you" in any letter case.
				// Only id, login, first and last name are copied into the User passed on.
				firstLikerView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0) {
						if(firstLikerView.getVisibility() == View.VISIBLE)
						{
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
						
						
						// With 3 or more likers the whole list is copied and passed as the
						// "likelist" extra. The ArrayList goes in as a Serializable, so its
						// elements must serialize too. With exactly 2 likers one liker's wall
						// opens, and with fewer nothing happens.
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
				// With no likers only the count and label need hiding here, since the other views
				// were hidden at the top.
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
		// Actions are matched case-insensitively against the localized button labels, and a null
		// or unmatched action does nothing. Branches without a null check read currentMessage.id
		// and need currentMessage to be set.
		if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.copy_link_button)))
		{
			// "clipboard" is the Context.CLIPBOARD_SERVICE name. The service object can be cast to
			// android.text.ClipboardManager because the android.content version extends it from
			// API 11 on.
			String link = AppSettings.getServerScheme() + AppSettings.getServerHost()
					+ "/tibbr/#!/messages/" + holder.currentMessage.id;
			((ClipboardManager) holder.context.getSystemService("clipboard")).setText(link);
			final Dialog dialog = new Dialog(holder.context, R.style.MyThemeDialogCustom);
			dialog.setContentView(R.layout.dialog_box_copied_link);
			// Touches outside do not close the dialog; the OK button dismisses it.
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
			Intent intent = new Intent(holder.context, UIAddToMessageSubject.class);
			// Messages are handed to the next screen through this static map rather than through
			// the Intent. Clearing first keeps a single entry, and since the map is shared by all
			// holders the last action wins.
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
			// Hiding asks for confirmation first, while showing again toggles at once.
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
			Intent intent = new Intent(holder.context, EmbeddedMessageScreen.class);
			selectedMessages.clear();
			selectedMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromview", "REPLYVIEWHOLDER");
			intent.putExtra("messageId", holder.currentMessage.id);
			AppSettings.setCurrentMessageId(holder.currentMessage.id);
			holder.context.startActivity(intent);
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.unlike_message_text)))
		{
			if(holder.currentMessage != null)
			{
				// Copying currentMessage into message keeps both fields on the same reply before
				// the toggle. Like and unlike lead to the same toggle call.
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
			// The list position passed to openReply gets a different offset per host screen. It is
			// +2 on the user wall and group screen, +1 on the subject wall, announcements and
			// search, and none on the query detail screen. For example, position 3 on a group
			// screen opens reply 5. A host not listed here leaves the action without effect.
			if(holder.context instanceof UIUserWallScreenPager)
			{
				((UIUserWallScreenPager) holder.context).openReply(holder.position + 2, true);
			}
			else if(holder.context instanceof UISubjectWallScreen)
			{
				// The subject wall prefers wallFragment. filteredFragment is used only when
				// wallFragment is null, and nothing opens when both are null.
				if(((UISubjectWallScreen) holder.context).wallPager.wallFragment != null)
				{
					((UISubjectWallScreen) holder.context).wallPager.wallFragment.openReply(holder.position + 1, false);
				}
				else if(((UISubjectWallScreen) holder.context).wallPager.filteredFragment != null)
				{
					((UISubjectWallScreen) holder.context).wallPager.filteredFragment.openReply(holder.position + 1, false);
				}
			}
			else if(holder.context instanceof MainActivity)
			{
				// On the main screen the +1 applies only when osVersion is at least 5.2 and the
				// selected filter equals the "my wall" menu title. Otherwise the raw position is
				// used.
				if(holder.osVersion >= 5.2F && AppSettings.getSelectedFilter()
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
				((UIGroupScreen) holder.context).openReply(holder.position + 2, true);
			}
			else if(holder.context instanceof UIAnnouncementScreen)
			{
				((UIAnnouncementScreen) holder.context).openReply(holder.position + 1, true);
			}
			else if(holder.context instanceof UIMessageSearch)
			{
				((UIMessageSearch) holder.context).openReply(holder.position + 1, true);
			}
			else if(holder.context instanceof UIQueryMessageDetailScreen)
			{
				((UIQueryMessageDetailScreen) holder.context).repliesFragment.openReply(holder.position, true);
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.edit_content_text)))
		{
			Intent intent = new Intent(holder.context, UIMessageEditPost.class);
			// The message for the edit screen goes into editedMessages, kept apart from
			// selectedMessages and holding one entry at a time.
			editedMessages.clear();
			editedMessages.put(holder.currentMessage.id, holder.currentMessage);
			intent.putExtra("fromView", "reply");
			intent.putExtra("type", "u");
			intent.putExtra("messageId", holder.currentMessage.id);
			AppSettings.setCurrentMessageId(holder.currentMessage.id);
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
				holder.toggleAnswerAccepted();
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.answer_unaccept_action)))
		{
			if(holder.currentMessage != null)
			{
				holder.message = holder.currentMessage;
				holder.toggleAnswerAccepted();
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.convert_toAnswer_action)))
		{
			if(holder.currentMessage != null)
			{
				holder.message = holder.currentMessage;
				if(holder.progressLayout2 != null)
				{
					holder.progressText.setText(holder.context.getResources().getString(R.string.please_wait_text));
					holder.progressLayout2.bringToFront();
					holder.progressLayout2.setVisibility(View.VISIBLE);
				}
				holder.requestTask = new RequestTask3(holder.context);
				// The action button is disabled here, and nothing in this method enables it again.
				// It must be non-null even when there is no overlay. The task carries the message
				// and the adapter, and its result comes back to this holder as delegate.
				holder.actionButton.setEnabled(false);
				holder.requestTask.silent = false;
				holder.requestTask.delegate = holder;
				holder.requestTask.message = holder.message;
				holder.requestTask.dataSource = holder.adapter;
				holder.requestTask.sendRequest(UrlUtils.buildUrl(ServiceUrls.convertToAnswerPath(holder.message.id)), "PUT",
						holder.context.getResources().getString(R.string.convert_toAnswer_action));
			}
		}
		else if(action != null && action.equalsIgnoreCase(holder.context.getResources().getString(R.string.convert_toQuery_action))
				&& holder.currentMessage != null)
		{
			// Needs an Activity context for the cast. The message goes through
			// UIQueryMessagePost.messageMap, not selectedMessages. The result arrives in the host
			// activity's onActivityResult with request code 5663.
			Intent intent = new Intent(holder.context, UIQueryMessagePost.class);
			selectedMessages.clear();
			UIQueryMessagePost.messageMap.put(holder.currentMessage.id, holder.currentMessage);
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
	
}
