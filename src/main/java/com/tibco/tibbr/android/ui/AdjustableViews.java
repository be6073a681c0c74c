/*
 * Builds and runs a panel of actions for one message, such as share, copy link, email, add or
 * remove people, delete, convert to query, edit, edit history, hide or show, announce, like or
 * unlike and reply. initView themes the title bar and chooses which labelled actions to offer from
 * the message's flags, its allowed-action list, the API version and the screen name, then shows
 * them in a grid. A tap is routed by comparing the tapped label with localized strings. It then
 * starts a screen, copies a link, asks for confirmation, or passes the label to the TextCallback.
 * Delete, hide and show run as background requests with this view as delegate. Their results
 * become Handler codes that update the list adapter, send broadcasts, close detail screens, or
 * open a certificate dialog that can repeat the failed request.
 */
package com.tibco.tibbr.android.ui;

import android.app.Activity;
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.MessageActionAdapter;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.UIMessageEditHistoryActivity;
import com.tibco.tibbr.android.controllers.UIPostEmail;
import com.tibco.tibbr.android.controllers.tablet.UIAddToMessageTabletSubject;
import com.tibco.tibbr.android.controllers.tablet.UIAnnounceTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIEmbeddedMessageScreen;
import com.tibco.tibbr.android.controllers.tablet.UIMessageDetailScreen;
import com.tibco.tibbr.android.controllers.tablet.UIQueryMessageDetailTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIRemoveMessageTabletSubject;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageEditPost;
import com.tibco.tibbr.android.controllers.tablet.UITabletQueryMessagePost;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Only the six-argument constructor sets the message and calls initView. The other three store
 * only the context, so the grid stays null and no actions are built.
 */
public class AdjustableViews extends RelativeLayout implements IRequestDelegate {

    /**
     * Set to the adapter position of the message when Edit is chosen. It is static, so it holds
     * the last value written by any instance.
     */
    public static int selectedPosition;
    /**
     * Raw map with mixed keys: message ids map to messages, and the String key
     * "tabletMessageDataSource" maps to the list adapter (Share only). It is cleared before each
     * use, so it holds at most the current message and that adapter.
     */
    public static HashMap messagesById = new HashMap();
    /**
     * Cleared and given exactly one entry, the current message under its id, each time Edit is
     * chosen.
     */
    public static HashMap<Integer, Message2> editMessagesById = new HashMap<Integer, Message2>();
    /** Height in pixels of the last actions panel laid out. */
    public static int itemHeight;
    /**
     * Handler codes posted by onRequestFinished for delete (0), hide (9) and show (10).
     * handleMessage tells messages apart only by value, so these must stay distinct from each
     * other and from the certificate codes 101 to 103.
     */
    final int deleteSelectedCode = 0;
    final int deleteBroadcastCode = 9;
    final int unhideCode = 10;
    /**
     * Also used by the handler for instanceof checks, and cast to Activity for Convert to query,
     * so it must be an Activity when that action runs.
     */
    Context context;
    /**
     * Set only by the full constructor and read by every action and result handler. A successful
     * show edits its actions list in place.
     */
    Message2 message;
    /**
     * Looked up only when Copy link is tapped.
     */
    ClipboardManager clipboardManager;
    private AQuery imageLoader;
    private TextCallback messageActions;
    private TibbrUtils urlUtils;
    private GridView actionsGrid;
    private ItemClickHandler actionCallback;
    private MessageListAdapter messageDataSource;
    private String screenName;
    /**
     * On ACTION_DOWN, asks the parent not to intercept, so a scrolling parent does not take the
     * grid's gestures. On ACTION_UP it allows interception again. Other actions, ACTION_CANCEL
     * included, leave the flag as it is.
     */
    private OnTouchListener gridTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow the parent to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                default:
                    break;
            }
            // Passes the event to the grid itself, so it still scrolls and reports item clicks
            // while this listener returns true to consume the event.
            v.onTouchEvent(event);
            return true;
        }
    };
    private AlertDialog.Builder dialogBuilder;
    /**
     * Identifies which request failed with a certificate error: 101 is hide, 102 is show, 103 is
     * delete. The same value travels through the handler into showCertificateErrorDialog, which
     * uses it to pick the request to repeat.
     */
    private int certRetryOne = 101;
    private int certRetryTwo = 102;
    private int certRetryThree = 103;
    // Handles request results and certificate retries on the UI thread.
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            // Delete success. With an adapter, the message is removed and the list refreshed. When
            // the host is one of the two detail screens, a delete broadcast is also sent and that
            // screen is closed.
            if (msg.what == deleteSelectedCode) {
                if (messageDataSource != null) {
                    messageDataSource.remove(message);
                    messageDataSource.notifyDataSetChanged();

                    // Each detail screen type is checked on its own. Both send the same broadcast
                    // action, and only one of the two can match a given context.
                    if (context instanceof UIMessageDetailScreen) {
                        Intent broadcast = new Intent(
                                "com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
                        context.sendBroadcast(broadcast);
                        ((UIMessageDetailScreen) context).finish();
                        messageDataSource.notifyDataSetChanged();
                    }

                    if (context instanceof UIQueryMessageDetailTabletScreen) {
                        Intent broadcast = new Intent(
                                "com.tibco.tibbr.android.controllers.UIReplyScreen.DELETESELECTEDMESSAGE");
                        context.sendBroadcast(broadcast);
                        ((UIQueryMessageDetailTabletScreen) context).finish();
                        messageDataSource.notifyDataSetChanged();
                    }

                }

                // Sent after every successful delete, even when no adapter was given, so a wall
                // view listening for this action can refresh.
                Intent broadcast = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
                context.sendBroadcast(broadcast);

            } else if (msg.what == deleteBroadcastCode) {

                // Hide success. Same list removal as delete, but the detail-screen broadcast uses
                // AppConstants.hideMessageKey, and only UIMessageDetailScreen is closed.
                if (messageDataSource != null) {
                    messageDataSource.remove(message);
                    messageDataSource.notifyDataSetChanged();
                    if (context instanceof UIMessageDetailScreen) {
                        Intent broadcast = new Intent(AppConstants.hideMessageKey);
                        context.sendBroadcast(broadcast);
                        ((UIMessageDetailScreen) context).finish();
                        messageDataSource.notifyDataSetChanged();
                    }
                }

                Intent broadcast = new Intent("com.tibco.tibbr.android.controllers.natives.four.MyWallFragment");
                context.sendBroadcast(broadcast);


            } else if (msg.what == unhideCode) {
                // Show success. A toast is shown, then "unmute" is swapped for "mute" in the
                // message's actions. A panel built later for this message then offers Hide rather
                // than Show, where the screen name allows Hide.
                Toast.makeText(context, context.getResources().getString(R.string.message_unhide_alert_text),
                        Toast.LENGTH_SHORT).show();
                message.actions.remove("unmute");
                message.actions.add("mute");

            } else if (msg.what == certRetryOne) {
                // Each certificate code reopens the dialog with that same code, so its Yes button
                // repeats the matching request.
                showCertificateErrorDialog(certRetryOne);

            } else if (msg.what == certRetryTwo) {
                showCertificateErrorDialog(certRetryTwo);

            } else if (msg.what == certRetryThree) {
                showCertificateErrorDialog(certRetryThree);
            }

        }
    };

    public AdjustableViews(Context context) {
        super(context);
        this.context = context;
    }

    public AdjustableViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AdjustableViews(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * All collaborators are stored before initView, because initView and its click handlers read
     * message, actionCallback, imageLoader and screenName. messageDataSource may be null; the
     * result handler then skips list removal.
     */
    public AdjustableViews(Context context, Message2 message, MessageListAdapter messageDataSource,
            TextCallback messageActions, ItemClickHandler actionCallback, String screenName) {
        super(context);
        this.context = context;
        this.message = message;
        this.messageActions = messageActions;
        this.urlUtils = new TibbrUtils(context);
        this.actionCallback = actionCallback;
        this.messageDataSource = messageDataSource;
        this.screenName = screenName;
        this.imageLoader = new AQuery(context);
        initView(context);
    }

    /**
     * Inflates the layout into this view, themes the title bar by message kind, builds the ordered
     * list of actions and attaches the grid's adapter and click listener. Grid order matches the
     * order in which actions are added below.
     */
    private void initView(Context context) {

        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.adjust_layout_217_new, this);
        ImageView tibUserImageView = (ImageView) v.findViewById(R.id.tibUserImageView);
        ImageView closeImageView = (ImageView) v.findViewById(R.id.closeImageView);
        ImageView cancelButton = (ImageView) v.findViewById(R.id.cancelButton);
        actionsGrid = (GridView) v.findViewById(R.id.actionsGridView);

        RelativeLayout actionTitleContainer = (RelativeLayout) v.findViewById(R.id.actionTitleContainer);
        TextView actionTitleTextView = (TextView) v.findViewById(R.id.actionTitleTextView);


        // Prevent the parent view enabled to intercept this view Ontouch event.
        actionsGrid.setOnTouchListener(gridTouchListener);
        // Two columns by default. setSetNumColumnsForMessageDetail can switch to four after
        // construction.
        actionsGrid.setNumColumns(2);

        // Both the close icon and the cancel button only call onDismiss. Removing the panel is
        // left to the callback.
        closeImageView.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                actionCallback.onDismiss();
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                actionCallback.onDismiss();
            }
        });

        ArrayList<KeyValue> actions = new ArrayList<KeyValue>();

        // Becomes "private", "event" or "public" and is stored as the value of every KeyValue,
        // with the visible label as the key. The private check comes first, so a private message
        // with a calendar is themed private.
        String actionTitle = "";

        // Check if the message is private or public or an event
        if (message.privateMessage) {

            actionTitleContainer.setBackgroundResource(R.drawable.private_action_bar_new);
            closeImageView.setImageResource(R.drawable.close_white);
            actionTitleTextView.setTextColor(context.getResources().getColor(R.color.white));

            actionTitle = "private";
        } else if (message.calendar != null) {

            actionTitleContainer.setBackgroundResource(R.drawable.event_action_bar_new);
            closeImageView.setImageResource(R.drawable.close_green);
            actionTitleTextView.setTextColor(context.getResources().getColor(R.color.green_event));

            actionTitle = "event";
        } else {

            actionTitleContainer.setBackgroundResource(R.drawable.public_action_bar_new);
            closeImageView.setImageResource(R.drawable.close_blue);
            actionTitleTextView.setTextColor(context.getResources().getColor(R.color.blue_public));

            actionTitle = "public";
        }

        // Keeps the first three characters before parsing. For example, "4.1.2" becomes "4.1", or
        // 4.1f, and "4.0.5" becomes 4.0f. Strings of three characters or fewer are parsed as they
        // are.
        String versionStr = AppSettings.getApiVersion();
        if (versionStr.length() > 3) {
            versionStr = versionStr.substring(0, 3);
        }

        float versionNumber = Float.valueOf(versionStr);

        // AQuery's image(url, memCache, fileCache) loads the poster's picture with memory caching
        // off and file caching on.
        imageLoader.id(tibUserImageView).image(
                TibbrUtils.extractUrlField(message.user.profileImageUrl, 3), false, true);

        // Share post action needs a public message and API version 4.1 or later
        if (!message.privateMessage && !(versionNumber < Float.valueOf("4.1"))) {
            actions.add(new KeyValue(context.getResources().getString(R.string.share_post_tib_message_button),
                    actionTitle));
        }

        // Copy link action
        actions.add(new KeyValue(context.getResources().getString(R.string.copy_link_button), actionTitle));

        actions.add(new KeyValue(context.getResources().getString(R.string.email_link_button), actionTitle));

        // Add people is offered for every kind except "chat", compared case-insensitively.
        if (!message.messageKind.equalsIgnoreCase("chat")) {
            actions
                    .add(new KeyValue(context.getResources().getString(R.string.add_people_button), actionTitle));
        }

        // Remove people needs the server action "remove_subject", a non-chat message, and a
        // subject list that is null or does not have exactly one entry. A message addressed to a
        // single subject gets no Remove.
        if (message.actions.contains("remove_subject") && (!message.messageKind.equalsIgnoreCase("chat"))
                && (message.subjects == null || message.subjects.size() != 1)) {
            actions
                    .add(new KeyValue(context.getResources().getString(R.string.remove_people_button), actionTitle));
        }


        if (message.actions.contains("delete")) {
            actions.add(new KeyValue(context.getResources().getString(R.string.delete_message_button), actionTitle));
        }

        if (message.actions.contains("convert_to_query")) {
            actions.add(new KeyValue(context.getResources().getString(R.string.convert_toQuery_action), actionTitle));
        }

        // Edit post action
        if (message.actions.contains("edit")) {
            actions.add(new KeyValue(context.getResources().getString(R.string.edit_content_text), actionTitle));
        }

        // Edit history depends only on the edited flag, not on whether "edit" is allowed.
        if (message.edited) {
            actions.add(new KeyValue(context.getResources().getString(R.string.edit_history_text), actionTitle));
        }

        // Show and Hide never appear together, and neither appears for chat. "unmute" takes
        // priority and gives Show. "mute" gives Hide only when screenName equals
        // "UIMYWALLMESSAGES", ignoring case.
        if (message.actions != null && message.actions.contains("unmute") && !(message.messageKind.equalsIgnoreCase("chat"))) {
            actions.add(new KeyValue(context.getResources().getString(R.string.show_button), actionTitle));
        } else if (message.actions != null && message.actions.contains("mute") && !(message.messageKind.equalsIgnoreCase("chat"))
                && screenName != null && screenName.equalsIgnoreCase("UIMYWALLMESSAGES")) {
            actions.add(new KeyValue(context.getResources().getString(R.string.hide_button), actionTitle));
        }

        if (message.actions != null && message.actions.contains("global_announcement")) {
            actions.add(new KeyValue(context.getResources().getString(R.string.announce_text_button), actionTitle));
        }

        // The allowed-actions list is searched for the localized unlike_action_text string, not a
        // fixed key. Exactly one of Unlike or Like is always added.
        if (message.actions.contains(context.getResources().getString(R.string.unlike_action_text))) {
            actions.add(new KeyValue(context.getResources().getString(R.string.unlike_message_text), actionTitle));
        } else {
            actions.add(new KeyValue(context.getResources().getString(R.string.like_message_text), actionTitle));
        }

        // Reply is not offered for broadcast messages
        boolean isBroadcastMessage = false;
        // Any subject whose stype is "broadcast", ignoring case, marks the message as a broadcast.
        // The loop stops at the first match.
        for (int i = 0; i < message.subjects.size(); i++) {
            if (message.subjects.get(i).stype.equalsIgnoreCase("broadcast")) {
                isBroadcastMessage = true;
                break;
            }
        }

        if (!isBroadcastMessage) {
            actions.add(new KeyValue(context.getResources().getString(R.string.message_reply_text), actionTitle));
        }

        final MessageActionAdapter actionAdapter = new MessageActionAdapter(context, actions);
        actionsGrid.setAdapter(actionAdapter);

        // The panel is dismissed first. The tapped label is then matched against localized strings
        // with equalsIgnoreCase, branch by branch. A label that matches nothing does nothing, and
        // two resources with the same text would both go to the earlier branch.
        actionsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                actionCallback.onDismiss();
                KeyValue msgAction = (KeyValue) parent.getAdapter().getItem(position);

                if (null != msgAction) {
                    final String selectedItem = msgAction.key;

                    if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(
                            R.string.share_post_tib_message_button))) {

                        // The shared map is cleared, then given both the message and the adapter
                        // before the embedded-message screen starts.
                        Intent intent = new Intent(context, UIEmbeddedMessageScreen.class);
                        messagesById.clear();
                        messagesById.put(message.id, message);
                        messagesById.put("tabletMessageDataSource", messageDataSource);
                        intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
                        intent.putExtra("messageId", message.id);
                        intent.putExtra("embedded_message_id", message.embeddedMessageId);
                        context.startActivity(intent);

                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(
                            R.string.email_link_button))) {

                        Intent intent = new Intent(context, UIPostEmail.class);
                        intent.putExtra("messageId", message.id);
                        context.startActivity(intent);
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(
                            R.string.copy_link_button))) {
                        // Copy the message URL of the currently selected message
                        String messageURL = AppSettings.getUrlScheme() + AppSettings.getDomainName()
                                + "/tibbr/#!/messages/" + message.id;
                        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboardManager.setText(messageURL);

                        // The text has been copied and the alert should be shown.
                        final Dialog dg = new Dialog(context, R.style.MyThemeDialogCustom);
                        dg.setContentView(R.layout.dialog_box_copied_link);

                        TextView headerText = (TextView) dg.findViewById(R.id.dialogHeaderTextView);
                        headerText.setText(context.getResources().getString(R.string.you_have_copied_this_link_text));

                        TextView messageURLTextView = (TextView) dg.findViewById(R.id.messagelinkText);
                        messageURLTextView.setText(messageURL);

                        Button okeyButton = (Button) dg.findViewById(R.id.okeyButton);
                        okeyButton.setOnClickListener(new OnClickListener() {
                            public void onClick(View view) {
                                dg.dismiss();
                            }
                        });
                        dg.show();

                    } else if (selectedItem != null
                            && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.add_people_button))) {


                        // Add people and Remove people both clear messagesById and store just this
                        // message before starting their screen.
                        Intent intent = new Intent(context, UIAddToMessageTabletSubject.class);
                        messagesById.clear();
                        messagesById.put(message.id, message);
                        intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
                        intent.putExtra("messageId", message.id);
                        context.startActivity(intent);
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources()
                            .getString(R.string.remove_people_button))) {


                        Intent intent = new Intent(context, UIRemoveMessageTabletSubject.class);
                        messagesById.clear();
                        messagesById.put(message.id, message);
                        intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
                        intent.putExtra("messageId", message.id);
                        context.startActivity(intent);
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources()
                            .getString(R.string.convert_toQuery_action))) {

                        // messagesById is cleared, but the message is stored in
                        // UITabletQueryMessagePost.messageModels instead. The screen is started
                        // for a result, so context must be an Activity here.
                        Intent intent = new Intent(context, UITabletQueryMessagePost.class);
                        messagesById.clear();
                        UITabletQueryMessagePost.messageModels.put(message.id, message);
                        intent.putExtra("fromView", "compose");
                        intent.putExtra("actionId", 4);
                        intent.putExtra("loginName", AppSettings.getLoggedInUserLoginName());
                        intent.putExtra("fullName", AppSettings.getUserFullName());
                        intent.putExtra("scope", "public");
                        intent.putExtra("type", "u");
                        intent.putExtra("isPrivate", false);
                        intent.putExtra("convertToQuery", true);
                        intent.putExtra("messageId", message.id);
                        ((Activity) context).startActivityForResult(intent, 5663);

                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.edit_content_text))) {

                        // Before the edit screen starts, the message's adapter position is
                        // recorded in selectedPosition and its id is saved through
                        // AppSettings.setLastMessageId. This reads messageDataSource directly.
                        Intent intent = new Intent(context, UITabletMessageEditPost.class);
                        editMessagesById.clear();
                        editMessagesById.put(message.id, message);
                        intent.putExtra("fromView", "header");
                        intent.putExtra("type", "u");
                        selectedPosition = messageDataSource.getPosition(message);
                        intent.putExtra("messageId", message.id);
                        AppSettings.setLastMessageId(message.id);
                        context.startActivity(intent);

                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.edit_history_text))) {

                        Intent intent = new Intent(context, UIMessageEditHistoryActivity.class);
                        intent.putExtra("messageId", message.id);
                        context.startActivity(intent);

                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.hide_button))) {

                        //To show hide confirm message dialog
                        dialogBuilder = new AlertDialog.Builder(context);
                        // Hide needs confirmation. OK sends the hide request with the
                        // certificate-retry flag false; Cancel just closes the dialog.
                        dialogBuilder.setMessage(context.getResources().getString(R.string.alert_hide_message_text));
                        dialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok_text_capital_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendSettingRequest(false);


                                    }
                                });

                        dialogBuilder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialogBuilder.show();
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.show_button))) {

                        // Show runs at once, with no confirmation, and with the retry flag false.
                        sendMuteRequest(false);

                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.announce_text_button))) {

                        Intent intent = new Intent(context, UIAnnounceTabletScreen.class);
                        messagesById.clear();
                        messagesById.put(message.id, message);
                        intent.putExtra("fromview", "MESSAGEVIEWHOLDER");
                        intent.putExtra("messageId", message.id);
                        context.startActivity(intent);
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.delete_message_button))) {

                        // On OK, a PUT is sent to the delete URL with caching off. The third
                        // argument is the delete button's label, which is the string
                        // onRequestFinished and onRequestFailed compare the request tag with.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.are_you_sure_to_delete_message));

                        builder.setPositiveButton(context.getResources().getString(R.string.ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        int msgId = message.id;
                                        String urlString = ApiUrls.buildDeleteMessageUrl(msgId);
                                        String fullUrl = TibbrUtils.buildFullUrl(urlString);

                                        RequestTask3 requestTask = new RequestTask3(context);
                                        requestTask.useCache = false;
                                        requestTask.delegate = AdjustableViews.this;
                                        requestTask.execute(fullUrl, "PUT", context.getResources().getString(
                                                R.string.delete_message_button));

                                    }
                                });

                        builder.setNegativeButton(context.getResources().getString(R.string.cancel_text_capital_button),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.unlike_message_text))) {
                        // Unlike, Like and Reply are not handled here. The label is passed to
                        // messageActions.onText, and the receiver decides what to do.
                        messageActions.onText(context.getResources().getString(R.string.unlike_message_text));
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.like_message_text))) {
                        messageActions.onText(context.getResources().getString(R.string.like_message_text));
                    } else if (selectedItem != null && selectedItem.equalsIgnoreCase(context.getResources().getString(R.string.message_reply_text))) {
                        messageActions.onText(context.getResources().getString(R.string.message_reply_text));
                    }
                }
            }
        });

    }


    /**
     * The dialog cannot be cancelled, so the user must choose. Yes repeats the request chosen by
     * errorCode, with its caching or cacheable flag set to true. No logs the user out through
     * urlUtils, which only the full constructor creates.
     */
    public void showCertificateErrorDialog(final int errorCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
        builder.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));

        builder.setPositiveButton(context.getResources().getString(R.string.yes_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        if (errorCode == certRetryOne) {

                            sendSettingRequest(true);

                        } else if (errorCode == certRetryTwo) {

                            sendMuteRequest(true);

                        } else if (errorCode == certRetryThree) {

                            int msgId = message.id;
                            String urlString = ApiUrls.buildDeleteMessageUrl(msgId);
                            String fullUrl = TibbrUtils.buildFullUrl(urlString);

                            RequestTask3 requestTask = new RequestTask3(context);
                            // The repeated delete sets useCache to true, where the first attempt
                            // set false. This matches the true passed to sendSettingRequest and
                            // sendMuteRequest on their retries.
                            requestTask.useCache = true;
                            requestTask.delegate = AdjustableViews.this;
                            requestTask.execute(fullUrl, "PUT", context.getResources().getString(
                                    R.string.delete_message_button));
                        }

                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(context.getString(R.string.no_text_button), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                urlUtils.logout(context);
                dialog.dismiss();
            }
        });

        builder.show();

    }

    /**
     * Send hide message request to the server
     */
    protected void sendSettingRequest(boolean isCertErrorOccurred) {

        // Sends a PUT with no form body to the hide URL for this message, tagged
        // AppConstants.hideMessageAction. cacheable copies the flag: false from the Hide dialog,
        // true from a certificate retry.
        String unmuteActionLink = ApiUrls.buildHideMessageUrl(message.id);
        String url = TibbrUtils.buildFullUrl(unmuteActionLink);


        FormSubmitTask task = new FormSubmitTask(context);
        task.cacheable = isCertErrorOccurred;
        task.httpMethod = "PUT";

        task.delegate = this;
        task.execute(url, null, AppConstants.hideMessageAction);
    }

    /**
     * Send show message request to the server
     */
    private void sendMuteRequest(boolean isCertErrorOccurred) {

        // Same as the hide request, but uses the show URL and the AppConstants.showMessageAction
        // tag. Success leads the handler to code 10.
        String unmuteActionLink = ApiUrls.buildShowMessageUrl(message.id);
        String url = TibbrUtils.buildFullUrl(unmuteActionLink);

        FormSubmitTask task = new FormSubmitTask(context);
        task.cacheable = isCertErrorOccurred;
        task.httpMethod = "PUT";

        task.delegate = this;
        task.execute(url, null, AppConstants.showMessageAction);
    }

    public void onRequestFailed(Object result, IURLRequest request) {

        // Acts only when result is an Exception whose message contains "No peer certificate" and
        // the tag is hide, show or the delete label. Every other failure is ignored. Rather than
        // opening the dialog here, it posts a code to messageHandler, which shows it.
        if (result != null && request != null && request.getRequestTag() != null) {
            Exception response = (Exception) result;


            if (response.getMessage() != null && response.getMessage().contains("No peer certificate") && request.getRequestTag().equals(AppConstants.hideMessageAction)) {

                messageHandler.sendEmptyMessage(certRetryOne);

            } else if (response.getMessage() != null && response.getMessage().contains("No peer certificate") && request.getRequestTag().equals(AppConstants.showMessageAction)) {

                messageHandler.sendEmptyMessage(certRetryTwo);

            } else if (response.getMessage() != null && response.getMessage().contains("No peer certificate") && request.getRequestTag().equals(context.getResources().getString(
                    R.string.delete_message_button))) {

                messageHandler.sendEmptyMessage(certRetryThree);
            }

        }
    }

    public void onRequestFinished(IURLRequest request) {

        // Notify messageHandler of the finished request.
        Message m = new Message();

        // Maps the request tag to a handler code: delete label to 0, hide to 9, show to 10. Any
        // other tag posts nothing. Unlike onRequestFailed, the tag is read without a null check.
        if (request.getRequestTag().equals(context.getResources().getString(R.string.delete_message_button))) {
            m.what = deleteSelectedCode;
            messageHandler.sendMessage(m);

        } else if (request.getRequestTag().equals(AppConstants.hideMessageAction)) {

            m.what = deleteBroadcastCode;
            messageHandler.sendMessage(m);
        } else if (request.getRequestTag().equals(AppConstants.showMessageAction)) {

            m.what = unhideCode;
            messageHandler.sendMessage(m);
        }


    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every instance writes its new height to the shared static field, so it holds the size
        // from the latest layout of any panel.
        itemHeight = h;
    }

    public void setSetNumColumnsForMessageDetail() {

        // Widens the grid to four columns. It has no effect when initView never ran and the grid
        // is null.
        if (actionsGrid != null) {
            actionsGrid.setNumColumns(4);
        }
    }
}
