package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.models.Attachment;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.models.Message;
import com.tibco.tibbr.android.models.MessageAsset;
import com.tibco.tibbr.android.models.QueryAnswer;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.utilities.SessionData;
import com.tibco.tibbr.android.views.MessageViewHolder;
import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class MessageBundleHelper implements IRequestDelegate {
    final Context context;
    final MessageBundleHelper parentHelper;

    private String description;
    private String fileName;
    private String toastMessage;
    private ArrayList<Attachment> attachments;
    private ArrayList<MessageAsset> attachments2;
    private LinearLayout radioButtonContainer;
    private TextView replyCountView;
    private String baseText = "";
    private String[] assetUrls;
    /**
     * Both maps are static, so they are shared by every helper in the process.
     */
    public static HashMap cache = new HashMap();
    public static HashMap bundleCache = new HashMap();
    private final int requestCode;
    private int count;
    private String errorMessage2 = null;
    Message message = null;
    Message currentMessage;

    int actionCode102;
    
    /**
     * Inner, not static, so that the mention color can be read through the enclosing helper's
     * context.
     */
    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) { super(url); } 
        @Override 
        public void updateDrawState(TextPaint ds) {
            // The base state is applied first so that only the underline and color are overridden
            // afterwards.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(MessageBundleHelper.this.context.getResources().getColor(R.color.mentionColor));
        }
        
        @Override
        public void onClick(View widget)
        {
        	super.onClick(widget);
        }
    }

    private static void setFileIcon(ImageView messageViewThumbnail, String fileURL, String contentType)
    {
        if(fileURL != null)
        {
            // The first match wins, and each test looks for the extension anywhere in the
            // lowercased URL, so ".docx" takes the ".doc" icon and a path containing ".png" in a
            // folder name takes the png icon.
            if(fileURL.toLowerCase().contains(".pptx") || fileURL.toLowerCase().contains(".ppt"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_ppt_file);
            }
            else if(fileURL.toLowerCase().contains(".doc"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_doc_file);
            }
            else if(fileURL.toLowerCase().contains(".txt"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_txt_file);
            }
            else if(fileURL.toLowerCase().contains(".pdf"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_pdf_file);
            }
            else if(fileURL.toLowerCase().contains(".xls") || fileURL.toLowerCase().contains(".xlsx"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_xls_file);
            }
            else if(fileURL.toLowerCase().contains(".mp3"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_audio_file);
            }
            else if(fileURL.toLowerCase().contains(".bmp"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_bmp_file);
            }
            else if(fileURL.toLowerCase().contains(".dtb"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_dtb_file);
            }
            else if(fileURL.toLowerCase().contains(".dxp"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_dxp_file);
            }
            else if(fileURL.toLowerCase().contains(".gif"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_gif_file);
            }
            else if(fileURL.toLowerCase().contains(".ics"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_ics_file);
            }
            else if(fileURL.toLowerCase().contains(".jpg"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_jpg_file);
            }
            else if(fileURL.toLowerCase().contains(".mpp"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_mpp_file);
            }
            else if(fileURL.toLowerCase().contains(".msg"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_msg_file);
            }
            else if(fileURL.toLowerCase().contains(".png"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_png_file);
            }
            else if(contentType != null && contentType.toLowerCase().contains("video"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_vid_file_2x);
            }
            else if(fileURL.toLowerCase().contains(".vsd"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_vsd_file);
            }
            else if(fileURL.toLowerCase().contains(".zip"))
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_zip_file);
            }
            else
            {
                messageViewThumbnail.setImageResource(R.drawable.ic_plain_unknown_file);
            }
        }
        else
        {
            // A null URL always gets the unknown-file icon; contentType is not consulted.
            messageViewThumbnail.setImageResource(R.drawable.ic_plain_unknown_file);
        }
    }

    private void removeLinkUnderlines(TextView selectableInfo)
    { 
        // The view's text must be a Spannable, for example text set with a Spannable buffer type,
        // or this cast throws ClassCastException.
        Spannable s   = (Spannable) selectableInfo.getText(); 
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span: spans) { 
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            // Each span is replaced over the same start and end, so the link keeps its URL and
            // range and changes only in appearance.
            span = new URLSpanNoUnderline(span.getURL());
            s.setSpan(span, start, end, 0);
        } 
        // The text is set again so the view redraws with the replacement spans.
        selectableInfo.setText(s);
    } 

    // Opens the in-app screen that matches a message, subject, user or group link.
    static void openLink(MessageBundleHelper helper, Link link) {
        // Every pattern is prefixed with the session context path, so a link under another context
        // path matches no branch and nothing opens. Message links in the web ("#!") and mobile
        // ("#") forms fall through to the else branch.
        if (!link.url.contains(SessionData.getContextPath() + "/tibbr/#!/messages/")
                && !link.url.contains(SessionData.getContextPath() + "/m/#/message-id/")) {
            if (link.url.contains(SessionData.getContextPath() + "/tibbr/#!/subjects/")) {
                // Both subject link forms take the text after the last slash as the id, so
                // ".../subjects/15" opens subject 15; a trailing slash leaves an empty id and
                // parseInt throws NumberFormatException.
                String subjectId = link.url.trim().substring(link.url.trim().lastIndexOf("/") + 1, link.url.trim().length());
                Intent intent = new Intent(helper.context, UISubjectWallScreen.class);
                intent.putExtra("subjectId", Integer.parseInt(subjectId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(SessionData.getContextPath() + "/m/#/subjects/")) {
                String subjectId = link.url.trim().substring(link.url.trim().lastIndexOf("/") + 1, link.url.trim().length());
                Intent intent = new Intent(helper.context, UISubjectWallScreen.class);
                intent.putExtra("subjectId", Integer.parseInt(subjectId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(SessionData.getContextPath() + "/m/#/users/")) {
                // With "/profile" the id sits between "/users/" and the last slash:
                // "/m/#/users/42/profile" gives indexOf("/users/") + 7, the length of "/users/",
                // up to the final slash, which is "42".
                String userId = link.url.contains("/profile")
                        ? link.url.substring(link.url.indexOf("/users/") + 7, link.url.lastIndexOf("/"))
                        : link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIUserWallScreenPager.class);
                intent.putExtra("userId", Integer.parseInt(userId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(SessionData.getContextPath() + "/tibbr/#!/users/")) {
                String userId = link.url.contains("/profile")
                        ? link.url.substring(link.url.indexOf("/users/") + 7, link.url.lastIndexOf("/"))
                        : link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIUserWallScreenPager.class);
                intent.putExtra("userId", Integer.parseInt(userId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(SessionData.getContextPath() + "/m/#/groups/")) {
                String groupId = link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIGroupScreen.class);
                intent.putExtra("groupId", Integer.parseInt(groupId));
                helper.context.startActivity(intent);
            } else if (link.url.contains(SessionData.getContextPath() + "/tibbr/#!/groups/")) {
                String groupId = link.url.substring(link.url.lastIndexOf("/") + 1, link.url.length());
                Intent intent = new Intent(helper.context, UIGroupScreen.class);
                intent.putExtra("groupId", Integer.parseInt(groupId));
                helper.context.startActivity(intent);
            }
        } else {
            // The message id is passed on as a string, not parsed, so a non-numeric id does not
            // throw here.
            String messageId = link.url.trim().substring(link.url.lastIndexOf("/") + 1, link.url.trim().length());
            Intent intent = new Intent(helper.context, UINotificationPostLoadingScreen.class);
            intent.putExtra("Id", messageId);
            intent.putExtra("isReply", false);
            helper.context.startActivity(intent);
        }
    }

    // Copies the updated values into the matching answer of the current message's query.
    static void updateQueryAnswer(MessageBundleHelper helper, QueryAnswer answer) {
        // Only the first answer with the same id is updated, and only its vote count and voters.
        // With no match nothing changes. helper.message and its query must be non-null.
        int answerId = answer.id;
        for (QueryAnswer existing : helper.message.query.answers) {
            if (existing.id == answerId) {
                existing.voteCount = answer.voteCount;
                existing.voters = answer.voters;
                break;
            }
        }
    }

    // Runs the message menu action whose label was chosen.
    static void handleAction(final MessageBundleHelper helper, String action) {
        // Actions are matched case-insensitively against localized labels, so a renamed string
        // resource changes which action runs. A null or unmatched action does nothing.
        if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.copy_link_button))) {
            // The link always uses the web "#!/messages/" form, built from the server URL, context
            // path and message id.
            String messageLink = SessionData.getServerUrl() + SessionData.getContextPath()
                    + "/tibbr/#!/messages/" + helper.currentMessage.id;
            ((ClipboardManager) helper.context.getSystemService("clipboard")).setText(messageLink);
            final Dialog dialog = new Dialog(helper.context, R.style.MyThemeDialogCustom);
            dialog.setContentView(R.layout.dialog_box_copied_link);
            // The copied-link dialog closes only through its OK button, not by a tap outside.
            dialog.setCanceledOnTouchOutside(false);
            ((TextView) dialog.findViewById(R.id.dialogHeaderTextView))
                    .setText(helper.context.getResources()
                    .getString(R.string.you_have_copied_this_link_text));
            ((TextView) dialog.findViewById(R.id.messagelinkText)).setText(messageLink);
            ((Button) dialog.findViewById(R.id.okeyButton))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
            dialog.show();
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.email_link_button))) {
            Intent intent = new Intent(helper.context, UIPostEmail.class);
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.add_people_button))) {
            Intent intent = new Intent(helper.context, UIAddToMessageSubject.class);
            // The cache is cleared first so it holds exactly one entry, the current message keyed
            // by its id, for the launched screen to look up.
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.remove_people_button))) {
            Intent intent = new Intent(helper.context, UIRemoveMessageSubject.class);
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.hide_button))) {
            // Hiding asks for confirmation first, while showing again runs at once.
            AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
            builder.setMessage(helper.context.getResources()
                    .getString(R.string.alert_hide_message_text));
            builder.setPositiveButton(helper.context.getResources()
                    .getString(R.string.ok_text_capital_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            helper.setMessageHidden(true);
                        }
                    });
            builder.setNegativeButton(helper.context.getResources()
                    .getString(R.string.cancel_text_capital_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.show_button))) {
            helper.setMessageHidden(false);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.announce_text_button))) {
            Intent intent = new Intent(helper.context, UIAnnounceScreen.class);
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.share_post_tib_message_button))) {
            Intent intent = new Intent(helper.context, EmbeddedMessageScreen.class);
            bundleCache.clear();
            bundleCache.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromview", "MESSAGEBUNDLEHELPER");
            intent.putExtra("messageId", helper.currentMessage.id);
            // The id is also recorded in SessionData before the embedded-message screen starts.
            SessionData.setLastMessageId(helper.currentMessage.id);
            helper.context.startActivity(intent);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.unlike_message_text))) {
            if (helper.currentMessage != null) {
                // toggleLike acts on helper.message, so the menu's message has to be copied there
                // first.
                helper.message = helper.currentMessage;
                helper.toggleLike(false);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.like_message_text))) {
            if (helper.currentMessage != null) {
                helper.message = helper.currentMessage;
                helper.toggleLike(false);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.convert_toQuery_action))) {
            Intent intent = new Intent(helper.context, UIQueryMessagePost.class);
            bundleCache.clear();
            // Unlike the other compose actions, the message goes into
            // UIQueryMessagePost.messageMap; bundleCache is still cleared.
            UIQueryMessagePost.messageMap.put(helper.currentMessage.id, helper.currentMessage);
            intent.putExtra("fromView", "compose");
            intent.putExtra("actionId", 4);
            intent.putExtra("loginName", SessionData.getLoginName());
            intent.putExtra("fullName", SessionData.getFullName());
            intent.putExtra("scope", "public");
            intent.putExtra("type", "u");
            intent.putExtra("isPrivate", false);
            intent.putExtra("convertToQuery", true);
            intent.putExtra("messageId", helper.currentMessage.id);
            ((Activity) helper.context).startActivityForResult(intent, 5663);
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.edit_content_text))) {
            if (helper.currentMessage != null) {
                helper.message = helper.currentMessage;
                Intent intent = new Intent(helper.context, UIMessageEditPost.class);
                // The edit screen reads the message from MessageViewHolder.messageMap, which is
                // cleared so only this message is in it.
                MessageViewHolder.messageMap.clear();
                MessageViewHolder.messageMap.put(helper.currentMessage.id, helper.currentMessage);
                intent.putExtra("fromView", "header");
                intent.putExtra("type", "u");
                intent.putExtra("messageId", helper.currentMessage.id);
                SessionData.setLastMessageId(helper.currentMessage.id);
                helper.context.startActivity(intent);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.edit_history_text))) {
            if (helper.currentMessage != null) {
                helper.message = helper.currentMessage;
                Intent intent = new Intent(helper.context, UIMessageEditHistoryActivity.class);
                intent.putExtra("messageId", helper.currentMessage.id);
                helper.context.startActivity(intent);
            }
        } else if (action != null && action.equalsIgnoreCase(helper.context.getResources()
                .getString(R.string.message_reply_text))) {
            // On any screen other than these two, the reply action does nothing.
            if (helper.context instanceof UIReplyScreen) {
                // 8 is View.GONE: the reply layout is opened only when it is fully hidden, and an
                // already visible layout is left as is.
                if (((UIReplyScreen) helper.context).replyLayout.getVisibility() == 8) {
                    ((UIReplyScreen) helper.context).isReplyMode = true;
                    ((UIReplyScreen) helper.context).showReplyLayout(false);
                }
            } else if (helper.context instanceof UIQueryMessageDetailScreen
                    && ((UIQueryMessageDetailScreen) helper.context).detailHelper.replyLayout.getVisibility() == 8) {
                ((UIQueryMessageDetailScreen) helper.context).detailHelper.isReplyMode = true;
                ((UIQueryMessageDetailScreen) helper.context).detailHelper.showReplyLayout(false);
            }
        }
    }

    // Asks whether to switch to another community before following its link.
    static void showCommunityRedirectDialog(final MessageBundleHelper helper, String communityName,
            final String communityUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
        // The dialog cannot be cancelled, so the user must answer Yes or No.
        builder.setCancelable(false);
        builder.setMessage(helper.context.getString(R.string.community_redirect_text) + " " + communityName
                + "?");
        builder.setPositiveButton(helper.context.getString(R.string.yes_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ACTION_VIEW hands the URL to whatever handler the system resolves for
                        // it.
                        helper.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(communityUrl)));
                    }
                });
        builder.setNegativeButton(helper.context.getString(R.string.no_text_button),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }
}
