/*
 * Shows a panel of actions for one reply message on tablet screens and carries them out. The
 * six-argument constructor builds the grid from the message's action list, its private and
 * calendar flags and the API version in AppSettings. A tap on a grid item first calls the host's
 * onRelease(), then matches the item's label. Copy and dialogs run on the spot, while reply and
 * like are passed to the TextCallback and edit, history, email and share start other activities.
 * Delete goes through a confirmation dialog to deleteMessage(), which sends a RequestTask3 with
 * this view as delegate. The request callbacks post result codes to a Handler, which updates the
 * host screen's reply lists and counters, while two static caches hand the message to the edit and
 * embed screens.
 */
package com.tibco.tibbr.android.controllers.helpers.tablet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.ItemActionHandler;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.UIMessageEditHistoryActivity;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.tablet.UIEmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQueryMessageDetailTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageEditPost;
import com.tibco.tibbr.android.controllers.tablet.UITabletScreenSingleReply;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Reply action views to display the reply action items 
 *
 */
public class ReplyActionsViews extends RelativeLayout implements IRequestDelegate {
	/**
	 * Host Context. Besides inflating views and reading resources, its concrete type decides which
	 * screen's reply lists the delete result updates.
	 */
	Context context;
	/**
	 * Receives the result codes below from the request callbacks and runs the matching UI change
	 * on the thread that built the view. A Handler made with no arguments binds to that thread's
	 * Looper.
	 */
	private Handler messageHandler;
	
	/**
	 * Result code posted after a delete request finishes. It sends the handler into the branch
	 * that removes the reply from the host screen's lists.
	 */
	final int deleteMessageWhat = 0;
	/**
	 * Posted after a request tagged with AppConstants.hideMessageAction finishes. The handler then
	 * drops the reply from the adapter.
	 */
	final int refreshWhat = 9;
	/**
	 * Posted after a request tagged with AppConstants.showMessageAction finishes. The handler
	 * shows a toast and swaps unmute for mute in the message's actions.
	 */
	final int unmuteWhat = 10;
	/**
	 * Posted for any failure other than the delete certificate case. Only the handler built by the
	 * six-argument constructor has a branch for it.
	 */
	final int requestFailedWhat = 11;
	
	/**
	 * AQuery instance that loads the author's profile image into the panel header.
	 */
	private AQuery imageLoader;
	/**
	 * Receives the label of the Reply, Like or Unlike action so the host can carry it out.
	 */
	private TextCallback actionListener;
	/**
	 * The reply these actions work on. It is what the handler removes from the lists after a
	 * delete.
	 */
	private Message2 message;
	
	/**
	 * Host callback whose onRelease() runs on close, on cancel and before every grid action, so
	 * the panel is released before the action proceeds.
	 */
	private ItemActionHandler screenCallback;
	/**
	 * Adapter of the host's reply list. The delete and refresh results remove the message from it,
	 * and the share action puts it in embeddedMessageCache.
	 */
	private MessageListAdapter replyAdapter;
	/**
	 * Result code for a delete that failed with a "No peer certificate" error. It is static and
	 * not final, and the certificate dialog's Yes button compares against it again when tapped.
	 */
	static int certificateErrorWhat = 890;
	/**
	 * Loading overlay taken from a UIMessageDetailScreen host. It stays null for other hosts, and
	 * then showing and hiding progress are skipped.
	 */
	RelativeLayout progressLayout;
	/**
	 * Text inside progressLayout. It is assigned together with progressLayout and only used after
	 * that field is checked for null.
	 */
	TextView progressText;
	
	// clipboard manager
	ClipboardManager clipboardManager;
	
	// message cache to embed into content
	public static HashMap embeddedMessageCache = new HashMap();
	// message cache for the edit screen
	public static HashMap<Integer, Message2> editMessageCache = new HashMap<Integer, Message2>();
	/**
	 * TibbrUtils instance created by the six-argument constructor. The rest of the class calls the
	 * static helpers of the same class.
	 */
	TibbrUtils utils;
	
	/**
	 * Inflation-from-XML constructor. It sets only the context and the result handler; the
	 * message, adapter and callbacks are assigned only by the six-argument constructor.
	 */
	public ReplyActionsViews(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		// Turns request results into UI changes. Each branch keys on msg.what, one of the result
		// codes declared above.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				// Hides the loading overlay for every result first, so it never stays visible
				// after a success or a failure.
				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}

				// Delete finished: the host screen's type picks which lists and counters change.
				if (msg.what == deleteMessageWhat) {

					// Detail-screen host: the reply leaves the adapter, the adapter's allMessages
					// list and the screen's model, and both the screen's replyCount and the
					// model's repliesCount drop by one.
					if (context instanceof UIMessageDetailScreen) {

						if (context instanceof UIMessageDetailScreen) {
							((UIMessageDetailScreen) context).replyCount = ((UIMessageDetailScreen) context).replyCount - 1;
						}

						// Removes the reply from the adapter's items and redraws the list.
						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						// Removes the same reply object from the model's replies by equality. The
						// loop further down also removes entries that carry the same id.
						if (((UIMessageDetailScreen) context).messageModel.replies.contains(message)) {
							((UIMessageDetailScreen) context).messageModel.replies.remove(message);
						}

						// The adapter keeps a separate allMessages list, so the reply is removed
						// there as well.
						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIMessageDetailScreen) context).messageModel.repliesCount = ((UIMessageDetailScreen) context).messageModel.repliesCount - 1;
						
						// Scans the model's replies for an entry whose id equals the deleted
						// reply's id. This catches a different object for the same reply that the
						// equality removal above did not match.
						for (int i = 0; i < ((UIMessageDetailScreen) context).messageModel.replies.size(); i++) {
							
							if (((UIMessageDetailScreen) context).messageModel.replies.get(i).id == message.id) {
								((UIMessageDetailScreen) context).messageModel.replies.remove(i);
							}
						}

						// With two or fewer replies left, the screen reloads its replies. For
						// example, a count of 3 drops to 2 here and triggers reloadReplies(),
						// while 5 dropping to 4 does not.
						if (((UIMessageDetailScreen) context).messageModel.repliesCount <= 2) {
							((UIMessageDetailScreen) context).reloadReplies();
						}
						
						// Broadcasts the new count under the notifyReplyCount action, with the
						// extra key "replycount", so receivers of that action can update their
						// counters.
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIMessageDetailScreen) context).messageModel.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyIntent);
					}

					// Question-detail host: the same steps run against questionFragment and its
					// message, with showAllReplies() as the refresh when two or fewer replies
					// remain.
					if (context instanceof UIQueryMessageDetailTabletScreen) {

						if (context instanceof UIQueryMessageDetailTabletScreen) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount - 1;
						}

						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.contains(message)) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(message);
						}

						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount - 1;
						
						for (int i = 0; i < ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.size(); i++) {
							
							if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.get(i).id == message.id) {
								((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(i);
							}
						}

						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount <= 2) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.showAllReplies();
						}
						
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyIntent);
					}
					else if (context instanceof UITabletScreenSingleReply) {

						// refresh list data
						replyAdapter.remove(message);
						// The single-reply screen showed only this reply, so once the reply is
						// removed the activity is finished.
						replyAdapter.notifyDataSetChanged();		
						
						((UITabletScreenSingleReply) context).finish();
					}
				}
				else if (msg.what == refreshWhat) {
					// Hide finished: drops the reply from the list when an adapter is set.
					if (replyAdapter != null) {
						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();
					}
				}
				else if (msg.what == unmuteWhat) {
					// Tells the user the message is shown again.
					Toast popup = Toast.makeText(context, context.getResources().getString(R.string.message_unhide_alert_text), Toast.LENGTH_SHORT);
					popup.show();	
					
					// Swaps unmute for mute in the message's own actions list, so any menu later
					// built from that list offers mute.
					message.actions.remove("unmute");
					message.actions.add("mute");
				}
				else if (msg.what == certificateErrorWhat) {
					
					// Copies the static certificate code so the Yes handler can compare it with
					// the value current at tap time.
					final int certificateWhat = certificateErrorWhat;
					
					// The dialog cannot be cancelled, so the user has to answer the certificate
					// question with Yes or No.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					
					builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
					
					// Yes repeats the delete through deleteMessage(true), which builds a new
					// request.
					builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							if (certificateWhat == certificateErrorWhat) {
								
								deleteMessage(true); // retry with the certificate check disabled
							}
							
							dialog.dismiss();
						}
					});
					
					// No logs the user out through TibbrUtils.logout and closes the dialog.
					builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
					
					builder.show();
				}
			}
		};
	}
	/**
	 * Constructor for views created in code with no attributes. Like the XML one, it sets only the
	 * context and the handler.
	 */
	public ReplyActionsViews(Context context) {
		super(context);
		this.context = context;
		
		// Same result handling as the XML constructor's handler. This one also has no branch for
		// requestFailedWhat, so that code changes nothing but the overlay.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				// The overlay is hidden before any branch runs, even for codes no branch handles.
				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}

				if (msg.what == deleteMessageWhat) {

					if (context instanceof UIMessageDetailScreen) {

						if (context instanceof UIMessageDetailScreen) {
							((UIMessageDetailScreen) context).replyCount = ((UIMessageDetailScreen) context).replyCount - 1;
						}

						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						if (((UIMessageDetailScreen) context).messageModel.replies.contains(message)) {
							((UIMessageDetailScreen) context).messageModel.replies.remove(message);
						}

						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIMessageDetailScreen) context).messageModel.repliesCount = ((UIMessageDetailScreen) context).messageModel.repliesCount - 1;
						
						for (int i = 0; i < ((UIMessageDetailScreen) context).messageModel.replies.size(); i++) {
							
							if (((UIMessageDetailScreen) context).messageModel.replies.get(i).id == message.id) {
								((UIMessageDetailScreen) context).messageModel.replies.remove(i);
							}
						}

						// The reload threshold is two remaining replies, the same as in the other
						// handlers.
						if (((UIMessageDetailScreen) context).messageModel.repliesCount <= 2) {
							((UIMessageDetailScreen) context).reloadReplies();
						}
						
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIMessageDetailScreen) context).messageModel.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						// Sent on the context, so it reaches receivers registered for this action
						// anywhere in the app.
						context.sendBroadcast(replyIntent);
					}

					if (context instanceof UIQueryMessageDetailTabletScreen) {

						if (context instanceof UIQueryMessageDetailTabletScreen) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount - 1;
						}

						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.contains(message)) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(message);
						}

						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount - 1;
						
						for (int i = 0; i < ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.size(); i++) {
							
							if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.get(i).id == message.id) {
								((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(i);
							}
						}

						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount <= 2) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.showAllReplies();
						}
						
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyIntent);
					}
					else if (context instanceof UITabletScreenSingleReply) {

						// refresh list data
						replyAdapter.remove(message);
						// The reply is removed from the adapter before finish(), so the list it
						// shares is already up to date.
						replyAdapter.notifyDataSetChanged();		
						
						((UITabletScreenSingleReply) context).finish();
					}
				}
				else if (msg.what == refreshWhat) {
					if (replyAdapter != null) {
						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();
					}
				}
				else if (msg.what == unmuteWhat) {
					Toast popup = Toast.makeText(context, context.getResources().getString(R.string.message_unhide_alert_text), Toast.LENGTH_SHORT);
					popup.show();	
					
					message.actions.remove("unmute");
					message.actions.add("mute");
				}
				else if (msg.what == certificateErrorWhat) {
					
					// Captured so the Yes button compares against the value of the static code at
					// the time the dialog was built.
					final int certificateWhat = certificateErrorWhat;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					
					builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
					
					builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							if (certificateWhat == certificateErrorWhat) {
								
								deleteMessage(true); // retry with the certificate check disabled
							}
							
							dialog.dismiss();
						}
					});
					
					builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
					
					builder.show();
				}
			}
		};
	}
	
	/**
	 * Main constructor: keeps the message, adapter and callbacks, inflates the panel at
	 * layoutHeight, fills the grid with the actions this reply allows, and wires the close, cancel
	 * and item clicks.
	 */
	public ReplyActionsViews(Context context, int layoutHeight, Message2 message, MessageListAdapter replyAdapter, ItemActionHandler screenCallback, TextCallback actionListener) {
		super(context);

		// Inside the handler, message, replyAdapter and context are the constructor's parameters,
		// which are the same objects stored in the fields below.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);

				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}

				if (msg.what == deleteMessageWhat) {

					if (context instanceof UIMessageDetailScreen) {

						if (context instanceof UIMessageDetailScreen) {
							((UIMessageDetailScreen) context).replyCount = ((UIMessageDetailScreen) context).replyCount - 1;
						}

						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						if (((UIMessageDetailScreen) context).messageModel.replies.contains(message)) {
							((UIMessageDetailScreen) context).messageModel.replies.remove(message);
						}

						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIMessageDetailScreen) context).messageModel.repliesCount = ((UIMessageDetailScreen) context).messageModel.repliesCount - 1;
						
						for (int i = 0; i < ((UIMessageDetailScreen) context).messageModel.replies.size(); i++) {
							
							if (((UIMessageDetailScreen) context).messageModel.replies.get(i).id == message.id) {
								((UIMessageDetailScreen) context).messageModel.replies.remove(i);
							}
						}

						if (((UIMessageDetailScreen) context).messageModel.repliesCount <= 2) {
							((UIMessageDetailScreen) context).reloadReplies();
						}
						
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIMessageDetailScreen) context).messageModel.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyIntent);
					}

					if (context instanceof UIQueryMessageDetailTabletScreen) {

						if (context instanceof UIQueryMessageDetailTabletScreen) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount - 1;
						}

						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.contains(message)) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(message);
						}

						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount - 1;
						
						for (int i = 0; i < ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.size(); i++) {
							
							if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.get(i).id == message.id) {
								((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(i);
							}
						}

						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount <= 2) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.showAllReplies();
						}
						
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyIntent);
					}
					else if (context instanceof UITabletScreenSingleReply) {

						// refresh list data
						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();		
						
						((UITabletScreenSingleReply) context).finish();
					}
				}
				else if (msg.what == refreshWhat) {
					if (replyAdapter != null) {
						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();
					}
				}
				else if (msg.what == requestFailedWhat) {
					// Shows a generic error toast. Among the four handlers, only this one reacts
					// to requestFailedWhat.
					Toast.makeText(context, context.getResources().getString(R.string.error_message_error_text), Toast.LENGTH_SHORT).show();
				}
				else if (msg.what == unmuteWhat) {
					Toast popup = Toast.makeText(context, context.getResources().getString(R.string.message_unhide_alert_text), Toast.LENGTH_SHORT);
					popup.show();	
					
					message.actions.remove("unmute");
					message.actions.add("mute");
				}
				else if (msg.what == certificateErrorWhat) {
					
					final int certificateWhat = certificateErrorWhat;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					
					builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
					
					builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							if (certificateWhat == certificateErrorWhat) {
								
								deleteMessage(true); // retry with the certificate check disabled
							}
							
							dialog.dismiss();
						}
					});
					
					builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
					
					builder.show();
				}
			}
		};
		
		// The fields are assigned after the handler is created. The handler reads its captured
		// values only when a result arrives, which is later.
		this.context = context;
		imageLoader = new AQuery(context);
		this.actionListener = actionListener;
		this.message = message;
		utils = new TibbrUtils(context);

		this.screenCallback = screenCallback;
		this.replyAdapter = replyAdapter;
		
		// Reads the API version string from AppSettings and keeps at most its first three
		// characters so it parses as a float. For example, "4.1.2" becomes "4.1", giving 4.1, and
		// "4.0.3" gives 4.0.
		String api = AppSettings.getApiVersion();
		
		if (api.length() > 3) {
			api = api.substring(0, 3);
		}

		// A string that is not a number makes Float.valueOf throw NumberFormatException, and the
		// constructor does not finish.
		float androidSDK = Float.valueOf(api);
		
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The inflated panel gets full width and the caller's height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight);
		// Inflating with this view as root attaches the layout to it, so the returned view is this
		// layout itself.
		View view = inflater.inflate(R.layout.tablet_reply_action_view, this);
		view.setLayoutParams(params);
		
		RelativeLayout actionTitleContainer = (RelativeLayout) view.findViewById(R.id.actionTitleContainer);
		ImageView cancelButton = (ImageView) view.findViewById(R.id.cancelButton);
		ImageView closeImageView = (ImageView) view.findViewById(R.id.closeImageView);
		ImageView userImageView = (ImageView) view.findViewById(R.id.tibUserImageView);
		GridView actionsGridView = (GridView) view.findViewById(R.id.actionsGridView);
		TextView actionTitleTextView = (TextView) view.findViewById(R.id.actionTitleTextView);
		
		closeImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Close only releases the panel through the host callback.
				screenCallback.onRelease();
			}
		});
		
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Cancel does the same as close.
				screenCallback.onRelease();
			}
		});

		// Loads the author's image from the URL that TibbrUtils.extractUrlField returns for
		// profileImageUrl.
		imageLoader.id(userImageView).image(TibbrUtils.extractUrlField(message.user.profileImageUrl, 3));
		ArrayList<KeyValue> actionsList = new ArrayList<KeyValue>();
		// Theme tag stored as the value of every action entry: "public" by default, "private" for
		// private messages, "event" for messages with a calendar. MessageActionAdapter receives it
		// with each label.
		String color = "public";
				
		// The private check comes first, so a private message that also has a calendar gets the
		// private look and the "private" tag.
		if (this.message.privateMessage) {
			actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
			closeImageView.setImageResource(R.drawable.close_white);
			actionTitleTextView.setTextColor(context.getResources().getColor(R.color.white));
			
			color = "private";
		}
		else {
			if (this.message.calendar != null) {
				actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
				closeImageView.setImageResource(R.drawable.close_green);
				actionTitleTextView.setTextColor(context.getResources().getColor(R.color.green_event));
				
				color = "event";
			}
			else {
				actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
				closeImageView.setImageResource(R.drawable.close_blue);
				actionTitleTextView.setTextColor(context.getResources().getColor(R.color.blue_public));
			}
		}
		
		// Each entry's key is its localized label. The click handler matches those same strings,
		// so the grid labels also drive the dispatch.
		if (this.message.actions.contains("delete")) {
			actionsList.add(new KeyValue(context.getResources().getString(R.string.delete_message_button), color));
		}
		
		// Reply is offered only when the parsed version is at least 4.1. For example, 4.0 hides
		// it, while 4.1 and 4.2 show it.
		if (androidSDK >= Float.valueOf("4.1")) {
			actionsList.add(new KeyValue(context.getResources().getString(R.string.message_reply_text), color));
		}
		
		// The unlike check matches a localized string against the actions list, unlike the literal
		// "delete" and "edit" checks. In every case exactly one of Like or Unlike is added.
		if (this.message.actions.contains(context.getResources().getString(R.string.unlike_action_text))) {
			actionsList.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text), color));
		}
		else {
			actionsList.add(new KeyValue(context.getResources().getString(R.string.like_message_text), color));
		}
		
		// Copy link and email link are added for every message.
		actionsList.add(new KeyValue(context.getResources().getString(R.string.copy_link_button), color));
		
		actionsList.add(new KeyValue(context.getResources().getString(R.string.email_link_button), color));
		
		// Edit appears only when the message's actions include "edit".
		if (this.message.actions.contains("edit")) {
			actionsList.add(new KeyValue(context.getResources().getString(R.string.edit_content_text), color));
		}
		
		// Edit history appears only for messages flagged as edited.
		if (this.message.edited) {
			actionsList.add(new KeyValue(context.getResources().getString(R.string.edit_history_text), color));	
		}
		
		// Share needs a message that is not private and a version of at least 4.1. For example, a
		// public message at version 4.0 gets no Share entry.
		if (this.message.privateMessage == false && !(androidSDK < Float.valueOf("4.1"))) {
			actionsList.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button), color));
		}
		
		// The grid shows the entries in the order they were added: delete, reply, like or unlike,
		// copy, email, edit, history, share.
		MessageActionAdapter actionAdapter = new MessageActionAdapter(context, actionsList);		
		actionsGridView.setAdapter(actionAdapter);
		
		actionsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long row) {
				
				// The clicked entry's key is the label that was added above.
				KeyValue keyValue = (KeyValue) adapter.getAdapter().getItem(position);
				
				if (keyValue != null) {
				
					final String msgId = keyValue.key;
					
					// The panel is released before the chosen action runs, so any dialog or
					// activity it opens appears after the release.
					screenCallback.onRelease();
					
					// Labels are compared ignoring case, and the first matching branch wins.
					if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.copy_link_button))) {
						// Builds the web link to the message from the configured URL scheme, the
						// domain name and the message id, then copies it with the text-only
						// ClipboardManager.
						String linkTag = AppSettings.getUrlScheme() + AppSettings.getDomainName() + "/tibbr/#!/messages/" + message.id;
						
						// get reference to managers  
						clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);   
						
						// copy the text to clip global buffer
						clipboardManager.setText(linkTag);
						
						// Confirmation dialog that shows the copied link; its OK button only
						// dismisses it.
						final Dialog dialog = new Dialog(context, R.style.MyThemeDialogCustom);
						dialog.setContentView(R.layout.dialog_box_copied_link);
						
						((TextView)dialog.findViewById(R.id.dialogHeaderTextView)).setText(context.getResources().getString(R.string.you_have_copied_this_link_text));
						((TextView)dialog.findViewById(R.id.messagelinkText)).setText(linkTag);
						
						((Button) dialog.findViewById(R.id.okeyButton)).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.email_link_button))) {
						// The email screen receives the message's parentId under the extra key
						// "messageId".
						Intent postEmailIntent = new Intent(context, UIPostEmail.class);
						postEmailIntent.putExtra("messageId", message.parentId);
						context.startActivity(postEmailIntent);
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.delete_message_button))) {
						// Delete asks for confirmation first; only the OK button sends the
						// request.
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle(context.getResources().getString(R.string.are_you_sure_to_delete_reply_message));					
						
						alert.setPositiveButton(context.getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {						
							public void onClick(DialogInterface dialog, int whichButton) {
								// The overlay exists only for a detail-screen host. It shows the
								// deleting text until the handler hides it on the result.
								if (progressLayout != null) {
									progressText.setText(context.getResources().getString(R.string.deleting_message));
									progressLayout.bringToFront();
									progressLayout.setVisibility(View.VISIBLE);
								}
								
								// remove the message
								deleteMessage(false);
							}
						});

						alert.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}	
						});

						alert.show();
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.message_reply_text))) {
						// Reply, Unlike and Like are handed to actionListener with the same label,
						// and the host carries them out.
						actionListener.onText(context.getResources().getString(R.string.message_reply_text));
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.unlike_message_text))) {
						actionListener.onText(context.getResources().getString(R.string.unlike_message_text));
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.like_message_text))) {
						actionListener.onText(context.getResources().getString(R.string.like_message_text));
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.edit_content_text))) {
						// Opens the tablet edit screen for this reply.
						Intent editMessageAction = new Intent(context, UITabletMessageEditPost.class);
						
						// The static cache is cleared so it holds only this message, keyed by its
						// id. The same id is passed as "messageId", so the edit screen can look
						// the message up.
						editMessageCache.clear();
						editMessageCache.put(message.id, message);
						
						editMessageAction.putExtra("fromView", "reply");
						editMessageAction.putExtra("type", "u"); 
						editMessageAction.putExtra("messageId", message.id);
						
						// Records this id in AppSettings as the latest message before the edit
						// screen starts.
						AppSettings.setLatestMessageId(message.id);
						
						context.startActivity(editMessageAction);	
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.edit_history_text))) {	
						// The edit-history screen gets only the message id.
						Intent editMessageAction = new Intent(context, UIMessageEditHistoryActivity.class);
						editMessageAction.putExtra("messageId", message.id);					
						context.startActivity(editMessageAction);
					}
					else if (msgId != null && msgId.equalsIgnoreCase(context.getResources().getString(R.string.share_post_tib_message_button))) {
						// Opens the embed screen to share this reply in a new post.
						Intent embedPostAction = new Intent(context, UIEmbeddedMessageScreen.class);
						
						// The raw map is cleared and then holds two kinds of entries: the message
						// under its Integer id and the reply adapter under the String key
						// "tabletMessageDataSource".
						embeddedMessageCache.clear();
						embeddedMessageCache.put(message.id, message);
						embeddedMessageCache.put("tabletMessageDataSource", replyAdapter);
						
						// The extras tell the embed screen which view it came from, which message
						// to embed and that message's embeddedMessageId.
						embedPostAction.putExtra("fromview", "REPLYVIEWHOLDER");
						embedPostAction.putExtra("messageId", message.id);
						embedPostAction.putExtra("embedded_message_id", message.embeddedMessageId);
						context.startActivity(embedPostAction);							
					}	
				}
			}
		});
		
		// Only a detail-screen host lends its loading overlay and text. Every other host leaves
		// both fields null.
		if (this.context instanceof UIMessageDetailScreen) {
			progressLayout = ((UIMessageDetailScreen) context).loadingContainer;
			progressText = ((UIMessageDetailScreen) context).loadingText;
		}
	}
	
	/**
	 * Constructor for XML inflation with a style. Like the other short constructors, it sets only
	 * the context and the result handler.
	 */
	public ReplyActionsViews(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		this.context = context;
		// Same handling as the other short constructors, including the certificate dialog's retry
		// through deleteMessage(true).
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				super.handleMessage(msg);

				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
				}

				if (msg.what == deleteMessageWhat) {

					if (context instanceof UIMessageDetailScreen) {

						if (context instanceof UIMessageDetailScreen) {
							((UIMessageDetailScreen) context).replyCount = ((UIMessageDetailScreen) context).replyCount - 1;
						}

						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						if (((UIMessageDetailScreen) context).messageModel.replies.contains(message)) {
							((UIMessageDetailScreen) context).messageModel.replies.remove(message);
						}

						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIMessageDetailScreen) context).messageModel.repliesCount = ((UIMessageDetailScreen) context).messageModel.repliesCount - 1;
						
						for (int i = 0; i < ((UIMessageDetailScreen) context).messageModel.replies.size(); i++) {
							
							if (((UIMessageDetailScreen) context).messageModel.replies.get(i).id == message.id) {
								((UIMessageDetailScreen) context).messageModel.replies.remove(i);
							}
						}

						// Two or fewer remaining replies trigger reloadReplies(), as in the other
						// handlers.
						if (((UIMessageDetailScreen) context).messageModel.repliesCount <= 2) {
							((UIMessageDetailScreen) context).reloadReplies();
						}
						
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIMessageDetailScreen) context).messageModel.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyIntent);
					}

					if (context instanceof UIQueryMessageDetailTabletScreen) {

						if (context instanceof UIQueryMessageDetailTabletScreen) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.replyCount - 1;
						}

						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();

						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.contains(message)) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(message);
						}

						replyAdapter.allMessages.remove(message);
						replyAdapter.notifyDataSetChanged();
							
						((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount = ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount - 1;
						
						for (int i = 0; i < ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.size(); i++) {
							
							if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.get(i).id == message.id) {
								((UIQueryMessageDetailTabletScreen) context).questionFragment.message.replies.remove(i);
							}
						}

						// Two or fewer remaining replies trigger showAllReplies() on the question
						// fragment.
						if (((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount <= 2) {
							((UIQueryMessageDetailTabletScreen) context).questionFragment.showAllReplies();
						}
						
						Intent replyIntent = new Intent();
						replyIntent.putExtra("replycount", ((UIQueryMessageDetailTabletScreen) context).questionFragment.message.repliesCount);
						replyIntent.setAction("com.tibco.tibbr.android.controllers.natives.4.notifyReplyCount");
						context.sendBroadcast(replyIntent);
					}
					else if (context instanceof UITabletScreenSingleReply) {

						// refresh list data
						replyAdapter.remove(message);
						// The single-reply activity closes right after the adapter is updated.
						replyAdapter.notifyDataSetChanged();		
						
						((UITabletScreenSingleReply) context).finish();
					}
				}
				else if (msg.what == refreshWhat) {
					if (replyAdapter != null) {
						replyAdapter.remove(message);
						replyAdapter.notifyDataSetChanged();
					}
				}
				else if (msg.what == unmuteWhat) {
					Toast popup = Toast.makeText(context, context.getResources().getString(R.string.message_unhide_alert_text), Toast.LENGTH_SHORT);
					popup.show();	
					
					message.actions.remove("unmute");
					message.actions.add("mute");
				}
				else if (msg.what == certificateErrorWhat) {
					
					final int certificateWhat = certificateErrorWhat;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setCancelable(false);
					
					builder.setTitle(context.getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(context.getString(R.string.server_certificate_error_dialog_message));
					
					builder.setPositiveButton(context.getString(R.string.yes_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							if (certificateWhat == certificateErrorWhat) {
								
								deleteMessage(true); // retry with the certificate check disabled
							}
							
							dialog.dismiss();
						}
					});
					
					builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
					
					builder.show();
				}
			}
		};
	}
	
	/**
	 * Sends the delete request for this message. The dialog after a certificate error calls it
	 * with true, and the delete confirmation calls it with false.
	 */
	public final void deleteMessage(boolean disableCertificateCheck) {
		
		// Each call builds a new RequestTask3, so the retry after the certificate dialog does not
		// reuse the failed task.
		RequestTask3 requestTask = new RequestTask3(context);
		// The flag is stored in the task's useCache field: false on the first attempt, true on the
		// retry.
		requestTask.useCache = disableCertificateCheck;
		// This view gets the finish and failure callbacks for the request.
		requestTask.delegate = this;
		
		
		// The delete path comes from ApiUrls for the message id, and TibbrUtils.buildFullUrl makes
		// it a full URL.
		String jdelete_msg_url = ApiUrls.buildDeleteMessageUrl(message.id);
		final String fullDeleteMessageUrl = TibbrUtils.buildFullUrl(jdelete_msg_url);

		// Sent as PUT, tagged with the localized delete label. Both callbacks compare the request
		// tag with this label to recognise a delete.
		requestTask.execute(fullDeleteMessageUrl, "PUT", context.getResources().getString(R.string.delete_message_button));
	}

	/**
	 * Decides between the certificate dialog and the generic failure code.
	 */
	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
			
			// With no result, no request or no tag, the failure falls through to the generic code.
			if(result != null && request != null && request.getRequestTag() != null) {
			
				// The result must be an Exception here, or the cast throws ClassCastException.
				Exception error = (Exception)result;
				
				// Only a delete whose error message contains "No peer certificate" leads to the
				// dialog. For example, a hide request failing with the same error still posts
				// requestFailedWhat.
				if(error.getMessage() != null && error.getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) {
					
					// The return makes sure only one result code is posted.
					messageHandler.sendEmptyMessage(certificateErrorWhat);
					return;
				}
			}
			// Generic failure. Only the six-argument constructor's handler reacts to this code
			// with a toast.
			messageHandler.sendEmptyMessage(requestFailedWhat);
	}

	/**
	 * Maps the finished request's tag to a result code for the handler. A tag matching none of the
	 * three checks posts nothing.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		
		// A fresh Message is built for each callback and sent only when a tag matches.
		Message msg = new Message();
		
		// Matches the tag that deleteMessage sets.
		if (request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) {
			msg.what = deleteMessageWhat;
			messageHandler.sendMessage(msg);
		}
		else if (request.getRequestTag().equals(AppConstants.hideMessageAction)) {
			// A finished hide request leads to the reply being dropped from the list.
			msg.what = refreshWhat;
			messageHandler.sendMessage(msg);
		}
		else if (request.getRequestTag().equals(AppConstants.showMessageAction)) {
			// A finished show request leads to the unhide toast and the mute/unmute swap.
			msg.what = unmuteWhat;
			messageHandler.sendMessage(msg);
		}
	}
}
