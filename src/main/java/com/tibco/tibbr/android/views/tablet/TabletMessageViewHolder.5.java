package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters2.MessageListAdapter;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.ItemClickHandler;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.UIAddToMessageSubject;
import com.tibco.tibbr.android.controllers.UIOpenWebLink;
import com.tibco.tibbr.android.controllers.helpers.ListItemTagHandler;
import com.tibco.tibbr.android.controllers.helpers.NestedListTagHandler;
import com.tibco.tibbr.android.controllers.helpers.tablet.ImageGalleryAdapter;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletUINotificationPostLoadingScreen;
import com.tibco.tibbr.android.controllers.tablet.UIAddToMessageTabletSubject;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletImagePreview;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageSearch;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.GeoLocation;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.ImageLoadTask;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.utilities.AppConstants;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TabletMessageViewHolder implements IRequestDelegate, TextCallback {

    public static MessageListAdapter apiClient;
    // Shared cache of the message handed to the next screen
    public static HashMap messageCache = new HashMap<>();
    public RelativeLayout calendarContainer;
    public RelativeLayout questionContainer;
    public RelativeLayout pollContainer;
    public TextView pollEndedText;
    public LinearLayout checkBoxesContainer;
    public LinearLayout pollSingleContainer;
    public RelativeLayout moreOptionsLayout;
    public TextView moreOptionsText;
    public Gallery imageGallery;
    public ImageView singleImage;
    public HorizontalScrollView resourcesScroll;
    public RelativeLayout eogContainer;
    public LinearLayout actionsLayout;
    public RelativeLayout moreAttachmentsContainer;
    public LinearLayout imageDotsContainer;
    public ImageView backgroundNavigator;
    public Message2 message;
    public int position;
    public RelativeLayout moreActionLayout;
    public transient Context context;
    public ImageView subjectVipBadge;
    private ArrayList<User> likeEntries;
    private ArrayList<String> imageUrls;
    private String[] fullImageUrls;
    private String[] fullThumbnailUrls;
    private ImageGalleryAdapter galleryAdapter;
    private int imageCount;
    ArrayList<Message2> avatarUsers;
    private Handler handler;
    private boolean pollExpired;
    private RelativeLayout.LayoutParams avatarLayoutParams;
    private ImageView[] dotViews;
    private TextView commentPrompt;
    public ItemClickHandler listener;
    public RelativeLayout commentLayout;
    public TextView extraInfoText;
    public TextView statusText;
    public RelativeLayout overlayLayout;
    public float osVersion;
    public HorizontalScrollView meetingContainer;
    public TextView eogActionText;
    public TextView shareCountText;
    public ImageView privateIcon;
    public ImageView locationIcon;
    public ImageView subjectTypeIcon;
    private RelativeLayout loadingContainer;
    private TextView loadingText;
    private int visiblePollOptions;
    private String thumbnailUrl;
    private boolean hasBroadcast;
    public ImageView profileImage;
    public ImageView vipBadge;
    public TextView userNameText;
    public TextView messageText;
    public RelativeLayout headerContainer;
    public TextView locationText;
    public TextView subjectText;
    public TextView moreSubjectsText;
    public TextView repliesText;
    public TextView timeText;
    public TextView editedText;
    Drawable subjectDrawable;
    public LinearLayout avatarContainer;
    public ImageView moreActionIcon;
    public TextView likeButton;
    public TextView replyButton;
    public ImageView starButton;
    public LinearLayout footerContainer;
    public HorizontalScrollView linksScroll;
    public LinearLayout attachmentLayout;
    public RelativeLayout contentContainer;
    AppSettings appSettings = AppSettings.getInstance();
    public boolean isLocationVisible = true;
    boolean isExpanded;
    public String filterKey;
    public ArrayList<Attachment> assets;
    public ArrayList<FileResource> imageResources;
    private ArrayList<String> thumbnailPaths;
    private View.OnClickListener clickListener;
    public TibbrUtils utils;

    /**
     * Maps the message data to the row's views.
     */
    public final void bindMessageView(View view, com.a.a_2 imageLoader) {
        try {
            if (commentLayout != null) {
                commentLayout.removeAllViews();
                commentLayout.setVisibility(View.GONE);
            }
            headerContainer.setVisibility(View.VISIBLE);
            repliesText.setVisibility(View.GONE);
            if (message.getReplies().size() > 0) {
                backgroundNavigator = (ImageView) view.findViewById(R.id.backgroundNavigator);
                backgroundNavigator.setVisibility(View.VISIBLE);
            } else {
                backgroundNavigator.setVisibility(View.GONE);
            }
            headerContainer.setVisibility(View.VISIBLE);
            calendarContainer.setVisibility(View.GONE);
            imageGallery.setVisibility(View.GONE);
            singleImage.setVisibility(View.GONE);
            attachmentLayout.setVisibility(View.GONE);
            moreAttachmentsContainer.setVisibility(View.GONE);
            linksScroll.setVisibility(View.GONE);
            pollContainer.setVisibility(View.GONE);
            checkBoxesContainer.setVisibility(View.GONE);
            pollSingleContainer.setVisibility(View.GONE);
            moreOptionsLayout.setVisibility(View.GONE);
            moreOptionsText.setVisibility(View.GONE);
            actionsLayout.setVisibility(View.GONE);
            imageDotsContainer.setVisibility(View.GONE);
            locationIcon.setVisibility(View.GONE);

            if (avatarContainer.getChildCount() > 0) {
                avatarContainer.removeAllViews();
                avatarUsers = null;
            }
            if (actionsLayout.getChildCount() > 0) {
                actionsLayout.removeAllViews();
            }
            if (attachmentLayout.getChildCount() > 0) {
                attachmentLayout.removeAllViews();
            }

            utils = new TibbrUtils(context);

            // Required data
            User user = message.getUser();
            ArrayList subjects = message.getSubjects();
            ArrayList<Link> links = message.getLinks();
            ArrayList<Attachment> attachments = message.getAssets();
            likeEntries = message.getLikers();
            ArrayList<GeoLocation> locations = message.getGeoLocations();

            if (context instanceof TabletMainActivity) {
                loadingContainer = ((TabletMainActivity) context).getLoadingContainer();
                loadingText = ((TabletMainActivity) context).loadingText;
            } else if (context instanceof UIPeopleWallScreen) {
                loadingContainer = ((UIPeopleWallScreen) context).getLoadingContainer();
                loadingText = ((UIPeopleWallScreen) context).loadingText;
            } else if (context instanceof SubjectWallActivity) {
                loadingContainer = ((SubjectWallActivity) context).getLoadingContainer();
                loadingText = ((SubjectWallActivity) context).loadingText;
            } else if (context instanceof UITabletMessageSearch) {
                loadingContainer = ((UITabletMessageSearch) context).loadingContainer;
                loadingText = ((UITabletMessageSearch) context).loadingText;
            }

            if (context instanceof UIAddToMessageTabletSubject) {
                moreActionLayout.setVisibility(View.GONE);
                moreActionIcon.setVisibility(View.GONE);
            } else {
                moreActionLayout.setVisibility(View.VISIBLE);
                moreActionIcon.setVisibility(View.VISIBLE);
            }
            privateIcon.setVisibility(View.GONE);
            if (message.isPrivate()) {
                privateIcon.setVisibility(View.VISIBLE);
                moreActionIcon.setImageResource(R.drawable.ic_more_action_private);
            } else if (message.getCalendar() != null) {
                moreActionIcon.setImageResource(R.drawable.ic_more_action_event);
            } else {
                moreActionIcon.setImageResource(R.drawable.ic_more_action_public);
            }

            if (userNameText != null) {
                userNameText.setText("" + user.getFullName());
            }

            if (profileImage != null) {
                try {
                    com.a.b.e options = new com.a.b.e();
                    options.b = false;
                    options.a = true;
                    Bitmap placeholder = imageLoader.b(TibbrUtils.extractUrlField(user.getProfileImageUrl(), 3));
                    options.c = placeholder == null
                            ? BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.ic_missing_people_image_medium) : placeholder;
                    profileImage.setVisibility(View.VISIBLE);
                    imageLoader.b(profileImage).a(TibbrUtils.extractUrlField(user.getProfileImageUrl(), 3), options);

                    // Tell the rest of the app when the logged-in user's profile changed
                    if (AppSettings.getLoggedInUserId() == user.getId()) {
                        if (!user.getProfileImageUrl().toString().equalsIgnoreCase(AppSettings.getLoggedInUserProfileImage())) {
                            AppSettings.setLoggedInUserProfileImage(user.getProfileImageUrl());
                            Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                            context.sendBroadcast(intent);
                        }
                        if (!user.getFullName().equalsIgnoreCase(AppSettings.getUserFullName())) {
                            AppSettings.setUserFullName(user.getFullName());
                            Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                            context.sendBroadcast(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (user.getActions() != null && user.getActions().contains("remove_vip")) {
                vipBadge.setVisibility(View.VISIBLE);
            } else {
                vipBadge.setVisibility(View.GONE);
            }

            view.setOnClickListener(clickListener);
            messageText.setOnClickListener(clickListener);

            // Geolocations
            if (locations != null) {
                for (int i = 0; i < locations.size(); i++) {
                    GeoLocation location = locations.get(i);
                    if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0
                            || location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
                        isLocationVisible = false;
                    } else {
                        locationText.setText(location.getPlace());
                    }
                }
                if (locations.size() > 0 && isLocationVisible) {
                    locationText.setVisibility(View.VISIBLE);
                    locationIcon.setVisibility(View.VISIBLE);
                } else {
                    locationText.setVisibility(View.GONE);
                }
            }

            // Subjects
            if (subjectText != null) {
                moreSubjectsText.setVisibility(View.VISIBLE);
                subjectText.setVisibility(View.VISIBLE);
                boolean isFirst = true;
                String subjectName = "";
                String customSubjectName = "";
                for (int i = 0; i < subjects.size(); i++) {
                    Subject2 subject = (Subject2) subjects.get(i);
                    if (isFirst) {
                        if (subject.getStype().equals("custom")) {
                            customSubjectName = subject.getDisplayOrName().toString();
                        } else {
                            subjectName = subject.getDisplayOrName().toString();
                        }
                        isFirst = false;
                    }
                    if (customSubjectName != null && customSubjectName != "") {
                        if (subject.getScope().equalsIgnoreCase("private")) {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_private_subject_hover);
                        } else if (subject.getScope().equalsIgnoreCase("protected")) {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_protected_subject_hover);
                        } else {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_subject_2x);
                        }
                        subjectText.setText(" " + customSubjectName);
                    } else {
                        if (subject.getOwnerType() != null && subject.getOwnerType().trim().equalsIgnoreCase("Group")) {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_group_hover);
                        } else {
                            subjectDrawable = context.getResources().getDrawable(R.drawable.ic_post_person);
                        }
                        subjectText.setText(" " + subjectName);
                    }
                    if (subjects.size() > 1) {
                        moreSubjectsText.setText(" . " + (subjects.size() - 1) + " "
                                + context.getResources().getString(R.string.more_small_text));
                        moreSubjectsText.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                        moreSubjectsText.setClickable(false);
                        moreSubjectsText.setVisibility(View.VISIBLE);
                        moreSubjectsText.setVisibility(View.VISIBLE);
                    } else {
                        moreSubjectsText.setText("");
                    }
                }
                if (moreSubjectsText.getText().toString().trim().equals("")) {
                    moreSubjectsText.setVisibility(View.GONE);
                } else {
                    moreSubjectsText.setVisibility(View.VISIBLE);
                }
                if (subjectText.getText().toString().trim().equals("")) {
                    subjectText.setVisibility(View.GONE);
                } else {
                    subjectText.setVisibility(View.VISIBLE);
                }
                if (subjectDrawable != null) {
                    subjectTypeIcon.setVisibility(View.VISIBLE);
                    subjectTypeIcon.setImageDrawable(subjectDrawable);
                }
                if (subjects.size() > 0 && ((Subject2) subjects.get(0)).getActions() != null
                        && ((Subject2) subjects.get(0)).getActions().contains("remove_vip")) {
                    subjectVipBadge.setVisibility(View.VISIBLE);
                    subjectVipBadge.bringToFront();
                } else {
                    subjectVipBadge.setVisibility(View.GONE);
                }
            }

            if (AppSettings.isMentions()) {
                // Set message content
                String messageContent;
                if (!message.getContent().trim().toString().equalsIgnoreCase(message.getRichContent().trim())) {
                    messageContent = message.getRichContent();
                    if (messageContent.toString().contains("@[User:")) {
                        messageContent = messageContent.replace("@[User:", " @[User:");
                    }
                } else if (!message.getContent().contains("http://") && !message.getContent().contains("https://")) {
                    messageContent = message.getContent();
                    if (messageContent.contains("<br>")) {
                        messageContent = message.getContent().replaceAll("<br>", "  <br>  ");
                    }
                } else {
                    message.getContent().replaceAll("&nbsp", " ");
                    messageContent = message.getContent().replaceAll("<br>", "  <br>  ");
                }

                String htmlMessageContent = TibbrUtils.stripHtmlParagraphs(messageContent);
                String searchString = htmlMessageContent.length() > 1500
                        ? htmlMessageContent.substring(0, 1500) : htmlMessageContent;

                // Hashtags
                Matcher m = Pattern.compile("#([A-Za-z0-9_-]+)").matcher(searchString);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    m.appendReplacement(sb,
                            "<a href='com.tibco.tibbr.android://tibbrtablet/messages/" + m.group() + "'>"
                            + m.group() + "</a>");
                }
                m.appendTail(sb);

                // Plain URLs
                Matcher normalHttpMatcher = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])")
                        .matcher(sb.toString());
                StringBuffer sb2 = new StringBuffer();
                while (normalHttpMatcher.find()) {
                    normalHttpMatcher.appendReplacement(sb2,
                            "<a href='com.tibco.tibbr.android://tibbr/url/" + normalHttpMatcher.group() + "'>"
                            + normalHttpMatcher.group() + "</a>");
                }
                normalHttpMatcher.appendTail(sb2);

                // Mentions: @[Type:id|name]
                StringBuffer sb1 = new StringBuffer();
                Matcher m1 = Pattern.compile("@\\[(.*?):(\\d+)\\|(.*?)\\]").matcher(sb2.toString());
                while (m1.find()) {
                    if (m1.group(1).toString().equalsIgnoreCase("User")
                            || m1.group(1).toString().equalsIgnoreCase("Subject")
                            || m1.group(1).toString().equalsIgnoreCase("Message")
                            || m1.group(1).toString().equalsIgnoreCase("Group")) {
                        m1.appendReplacement(sb1,
                                "<a href='com.tibco.tibbr.android://tibbrtablet/" + m1.group(1) + "/"
                                + m1.group(2) + "/" + m1.group(3) + "'> " + m1.group(3) + " </a>");
                    } else {
                        m1.appendReplacement(sb1, "<b>" + m1.group(3) + "</b>");
                    }
                }
                m1.appendTail(sb1);

                if (sb1.toString().length() > 1400 && !(context instanceof UIAddToMessageSubject)) {
                    String truncated = sb1.toString().substring(0, 1397);
                    String shortened = truncated.substring(0, truncated.lastIndexOf(" "));
                    messageText.setText(Html.fromHtml(shortened));
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    applyMentionColors(messageText);
                    if (message.getMessageType().equalsIgnoreCase("query")) {
                        messageText.append(message.getQuery().getTitle() + " -- " + Html.fromHtml("<font color=\"#00568d\">("
                                + context.getResources().getString(R.string.continue_text) + ")</font>"));
                    } else {
                        messageText.append(Html.fromHtml("<font color=\"#00568d\">("
                                + context.getResources().getString(R.string.continue_text) + ")</font>"));
                    }
                } else {
                    if (message.getMessageType().equalsIgnoreCase("query")) {
                        messageText.setText(message.getQuery().getTitle() + " -- "
                                + Html.fromHtml(sb1.toString(), null, new NestedListTagHandler()));
                    } else {
                        messageText.setText(Html.fromHtml(sb1.toString(), null, new NestedListTagHandler()));
                    }
                    messageText.setMovementMethod(LinkMovementMethod.getInstance());
                    applyMentionColors(messageText);
                }
            } else {
                // Search for the URLs in text pattern if mention is disabled
                Matcher normalHttpMatcher = Pattern.compile("((?i)\\b((((http|https|HTTPS?|ftp|file):\\/\\/)|www[.])|WWW[.])[-a-zA-Z0-9+&@#\\/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#\\/%=~_|])")
                        .matcher(message.getContent().length() > 1500
                        ? message.getContent().substring(0, 1500) : message.getContent());
                StringBuffer sb = new StringBuffer();
                while (normalHttpMatcher.find()) {
                    normalHttpMatcher.appendReplacement(sb,
                            "<a href='com.tibco.tibbr.android://tibbrtablet/url/" + normalHttpMatcher.group() + "'>"
                            + normalHttpMatcher.group() + "</a>");
                }
                normalHttpMatcher.appendTail(sb);

                if (messageText != null) {
                    if (sb.toString().length() > 1400 && !(context instanceof UIAddToMessageSubject)) {
                        String truncated = sb.toString().substring(0, 1397);
                        String shortened = truncated.substring(0, truncated.lastIndexOf(" "));
                        messageText.setText(Html.fromHtml(shortened));
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        applyMentionColors(messageText);
                        messageText.append(Html.fromHtml("<font color=\"#00568d\">("
                                + context.getResources().getString(R.string.continue_text) + ")</font>"));
                    } else {
                        messageText.setText(Html.fromHtml(sb.toString(), null, new ListItemTagHandler()));
                        messageText.setMovementMethod(LinkMovementMethod.getInstance());
                        applyMentionColors(messageText);
                    }
                }
            }

            // Images
            if (message.getImageUrls().size() > 0) {
                if (osVersion >= Float.valueOf("4.1")) {
                    imageUrls = message.getImageUrls();
                    imageResources = message.fileResources;
                } else {
                    imageUrls = message.getImageUrls();
                    assets = message.getAssets();
                }
                thumbnailPaths = message.getThumbnailUrls();
                if (message.getImageUrls().size() > 1) {
                    try {
                        fullImageUrls = new String[imageUrls.size()];
                        for (int i = 0; i < imageUrls.size(); i++) {
                            fullImageUrls[i] = TibbrUtils.buildFullUrl(imageUrls.get(i) + "?disposition=inline");
                        }
                        fullThumbnailUrls = new String[thumbnailPaths.size()];
                        for (int i = 0; i < thumbnailPaths.size(); i++) {
                            fullThumbnailUrls[i] = TibbrUtils.buildFullUrl(thumbnailPaths.get(i) + "?disposition=inline");
                        }
                        if (osVersion >= Float.valueOf("4.1")) {
                            galleryAdapter = new ImageGalleryAdapter(context, imageLoader, fullImageUrls, fullThumbnailUrls,
                                    message.getImageFileResources(), true);
                        } else {
                            galleryAdapter = new ImageGalleryAdapter(context, imageLoader, fullImageUrls, fullThumbnailUrls,
                                    message.getImageAssets(), true);
                        }
                        imageGallery.setAdapter(galleryAdapter);
                        imageGallery.setSpacing(utils.dpToPx(10));
                        imageGallery.setSelection(1);
                        imageGallery.setVisibility(View.VISIBLE);
                        imageGallery.setFocusable(false);
                        imageGallery.setFocusableInTouchMode(false);
                        imageCount = imageGallery.getAdapter().getCount();
                        dotViews = new ImageView[imageCount];
                        if (imageDotsContainer.getChildCount() > 0) {
                            imageDotsContainer.removeAllViews();
                        }
                        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        dotParams.setMargins(7, 0, 7, 0);
                        imageDotsContainer.setVisibility(View.VISIBLE);
                        for (int i = 0; i < imageCount; i++) {
                            dotViews[i] = new ImageView(context);
                            dotViews[i].setLayoutParams(dotParams);
                            dotViews[i].setImageResource(R.drawable.ic_image_nav_dot);
                            imageDotsContainer.addView(dotViews[i]);
                        }
                        imageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public final void onItemSelected(AdapterView<?> parent, View itemView, int selectedPosition, long itemId) {
                                for (int i = 0; i < fullImageUrls.length; i++) {
                                    dotViews[i].setImageResource(R.drawable.ic_image_nav_dot);
                                }
                                dotViews[selectedPosition].setImageResource(R.drawable.ic_image_nav_dot_sel);
                            }

                            @Override
                            public final void onNothingSelected(AdapterView<?> parent) {}
                        });
                        imageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public final void onItemClick(AdapterView<?> parent, View itemView, int selectedPosition, long itemId) {
                                utils.disableViewTemporarily(imageGallery, AppConstants.maxTimeout, AppConstants.pollInterval);
                                String[] path = new String[imageUrls.size()];
                                for (int i = 0; i < imageUrls.size(); i++) {
                                    path[i] = TibbrUtils.buildFullUrl(imageUrls.get(i) + "?disposition=inline");
                                }
                                Intent imageScreen = new Intent(context, UITabletImagePreview.class);
                                imageScreen.putExtra("currentPosition", selectedPosition);
                                imageScreen.putExtra("path", path);
                                if (osVersion >= Float.valueOf("4.1")) {
                                    imageScreen.putExtra("resourceModel", imageResources);
                                } else {
                                    imageScreen.putExtra("assetModel", assets);
                                }
                                messageCache.clear();
                                messageCache.put(message.id, message);
                                imageScreen.putExtra("messageId", message.id);
                                imageScreen.putExtra("from", "TABLETMESSAGEVIEWHOLDER");
                                context.startActivity(imageScreen);
                            }
                        });
                        imageGallery.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public final boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    if (context instanceof UIPeopleWallScreen) {
                                        ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                                    } else if (context instanceof SubjectWallActivity) {
                                        if (((SubjectWallActivity) context).refreshLayout != null) {
                                            ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                                        }
                                    } else if (context instanceof TabletMainActivity) {}
                                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (context instanceof UIPeopleWallScreen) {
                                        ((UIPeopleWallScreen) context).refreshLayout.setEnabled(true);
                                    } else if (context instanceof SubjectWallActivity) {
                                        if (((SubjectWallActivity) context).refreshLayout != null) {
                                            ((SubjectWallActivity) context).refreshLayout.setEnabled(true);
                                        }
                                    }
                                }
                                return false;
                            }
                        });
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else if (message.getImageUrls().size() == 1) {
                    singleImage.setVisibility(View.VISIBLE);
                    if (osVersion >= Float.valueOf("4.1")) {
                        if (message.fileResources.get(0).width >= 200 && message.fileResources.get(0).height >= 200) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, utils.dpToPx(250));
                            params.setMargins(5, 15, 5, 0);
                            singleImage.setLayoutParams(params);
                            singleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        } else {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            params.setMargins(5, 15, 5, 0);
                            singleImage.setLayoutParams(params);
                            singleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            singleImage.setBackground(context.getResources().getDrawable(R.drawable.background_border_image));
                        }
                    } else if (assets.get(0).getWidth() >= 200 && assets.get(0).getHeight() >= 200) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, utils.dpToPx(250));
                        params.setMargins(5, 15, 5, 0);
                        singleImage.setLayoutParams(params);
                        singleImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(5, 15, 5, 0);
                        singleImage.setLayoutParams(params);
                        singleImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        singleImage.setBackground(context.getResources().getDrawable(R.drawable.background_border_image));
                    }

                    String urlString = TibbrUtils.buildFullUrl(imageUrls.get(0) + "?disposition=inline");
                    thumbnailUrl = TibbrUtils.buildFullUrl(thumbnailPaths.get(0) + "?disposition=inline");

                    // Falls back to the thumbnail when the full image fails
                    com.a.b.d fileRequest = new com.a.b.d() {
                        @Override
                        protected final void a(String url, ImageView imageView, Bitmap bitmap, com.a.b.c result) {
                            super.a(url, imageView, bitmap, result);
                            if (result.o != null && result.o.toString().trim().length() > 0) {
                                if (imageLoader.b(thumbnailUrl) != null) {
                                    Bitmap small = imageLoader.b(thumbnailUrl);
                                    singleImage.setImageBitmap(small);
                                } else {
                                    com.a.b.d imageRequest = new com.a.b.d();
                                    imageRequest.a("auth_token", AppSettings.getActiveAccessToken());
                                    imageRequest.a("client_key", AppSettings.getClientKey());
                                    imageRequest.c_3 = thumbnailUrl;
                                    imageRequest.b(false).a(true);
                                    new com.a.a_2(singleImage).a(imageRequest);
                                }
                            }
                        }
                    };

                    if (imageLoader.b(thumbnailUrl) != null) {
                        Bitmap small = imageLoader.b(thumbnailUrl);
                        singleImage.setImageBitmap(small);
                    } else {
                        com.a.b.d imageRequest = new com.a.b.d();
                        imageRequest.a("auth_token", AppSettings.getActiveAccessToken());
                        imageRequest.a("client_key", AppSettings.getClientKey());
                        imageRequest.b(thumbnailUrl).b(false).a(true);
                        new com.a.a_2(singleImage).a(imageRequest);
                    }

                    if (imageLoader.b(urlString) != null) {
                        Bitmap large = imageLoader.b(urlString);
                        singleImage.setImageBitmap(large);
                    } else {
                        fileRequest.a("auth_token", AppSettings.getActiveAccessToken())
                                .a("client_key", AppSettings.getClientKey());
                        fileRequest.b(urlString).b(false).a(true);
                        new com.a.a_2(singleImage).a(fileRequest);
                    }

                    singleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            utils.disableViewTemporarily(singleImage, AppConstants.maxTimeout, AppConstants.pollInterval);
                            String[] path = new String[imageUrls.size()];
                            for (int i = 0; i < imageUrls.size(); i++) {
                                path[i] = TibbrUtils.buildFullUrl(imageUrls.get(i) + "?disposition=inline");
                            }
                            Intent imageScreen = new Intent(context, UITabletImagePreview.class);
                            imageScreen.putExtra("currentPosition", 0);
                            imageScreen.putExtra("path", path);
                            if (osVersion >= Float.valueOf("4.1")) {
                                imageScreen.putExtra("resourceModel", imageResources);
                            } else {
                                imageScreen.putExtra("assetModel", assets);
                            }
                            messageCache.clear();
                            messageCache.put(message.id, message);
                            imageScreen.putExtra("messageId", message.id);
                            imageScreen.putExtra("from", "TABLETMESSAGEVIEWHOLDER");
                            context.startActivity(imageScreen);
                        }
                    });
                } else {
                    singleImage.setVisibility(View.GONE);
                    imageGallery.setVisibility(View.GONE);
                }
            }

            // File resources
            if (message.resources != null && message.resources.size() > 0) {
                if (resourcesScroll.getChildCount() > 0) {
                    resourcesScroll.removeAllViews();
                }
                LinearLayout attachmentContainer = new LinearLayout(context);
                attachmentContainer.setOnClickListener(clickListener);
                LinearLayout.LayoutParams attachLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                attachLayoutParams.rightMargin = 2;
                attachmentContainer.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2));
                attachmentContainer.setLayoutParams(attachLayoutParams);
                int count = message.resources.size();
                resourcesScroll.setVisibility(View.VISIBLE);
                if (attachmentContainer.getChildCount() > 0) {
                    attachmentContainer.removeAllViews();
                }
                for (int i = 0; i < count; i++) {
                    resourcesScroll.setVisibility(View.VISIBLE);
                    View resourcesTabletView = LayoutInflater.from(context).inflate(R.layout.view_tibbr_resources, null);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            TibbrUtils.getScreenWidth(context) / 2 - 50, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = 2;
                    resourcesTabletView.setLayoutParams(params);
                    ImageView thumbImage = (ImageView) resourcesTabletView.findViewById(R.id.resourceImage);
                    ImageView typeImage = (ImageView) resourcesTabletView.findViewById(R.id.resourceTypeImage);
                    TextView actionView = (TextView) resourcesTabletView.findViewById(R.id.resourceDescription);
                    FlowLayout actionsContainer = (FlowLayout) resourcesTabletView.findViewById(R.id.resourcesActionContainer);
                    actionsContainer.setVisibility(View.GONE);
                    if (message.resources.get(i).actionLinks.size() > 0) {
                        actionsContainer.setVisibility(View.VISIBLE);
                        if (actionsContainer.getChildCount() > 0) {
                            actionsContainer.removeAllViews();
                        }
                        for (int j = 0; j < message.resources.get(i).actionLinks.size(); j++) {
                            View resourcesButton = LayoutInflater.from(context).inflate(R.layout.view_button, null);
                            Button button = (Button) resourcesButton.findViewById(R.id.res);
                            button.setVisibility(View.VISIBLE);
                            button.setText("  " + message.resources.get(i).actionLinks.get(j).label + "  ");
                            button.setOnClickListener(clickListener);
                            actionsContainer.addView(resourcesButton);
                        }
                    }
                    if (message.resources.get(i).type.equalsIgnoreCase("og:file")) {
                        if (message.resources.get(i).appIconUrl != null) {
                            imageLoader.b(thumbImage).a(TibbrUtils.buildFullUrl(
                                    TibbrUtils.extractUrlField(message.resources.get(i).appIconUrl, 1)));
                        }
                        if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
                            setFileIcon(typeImage, message.resources.get(i).fileName, message.resources.get(i).contentType);
                        } else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) {
                            setFileIcon(typeImage, message.resources.get(i).title, message.resources.get(i).contentType);
                        } else {
                            imageLoader.b(typeImage).b(R.drawable.ic_plain_unknown_file);
                        }
                        if (message.resources.get(i).fileName != null && message.resources.get(i).fileName.trim().length() > 0) {
                            actionView.setText(message.resources.get(i).fileName);
                        } else if (message.resources.get(i).title != null && message.resources.get(i).title.trim().length() > 0) {
                            actionView.setText(message.resources.get(i).title);
                        }
                        attachmentContainer.addView(resourcesTabletView);
                    }
                }
                resourcesScroll.setFocusable(false);
                resourcesScroll.setFocusableInTouchMode(false);
                if (attachmentContainer.getChildCount() > 0) {
                    resourcesScroll.addView(attachmentContainer);
                }
                resourcesScroll.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        if (context instanceof SubjectWallActivity) {
                            if (((SubjectWallActivity) context).refreshLayout != null) {
                                ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                            }
                        } else if (context instanceof UIPeopleWallScreen) {
                            ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                        } else if (context instanceof UIGroupTabletScreen) {
                            ((UIGroupTabletScreen) context).refreshLayout.setEnabled(false);
                        }
                        return false;
                    }
                });
            } else {
                resourcesScroll.setVisibility(View.GONE);
            }

            // Meetings
            if (meetingContainer.getChildCount() > 0) {
                meetingContainer.removeAllViews();
            }
            if (message.meetingResources != null && message.meetingResources.size() > 0) {
                LinearLayout meetingLayout = new LinearLayout(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.rightMargin = 2;
                meetingLayout.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
                meetingLayout.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2),
                        TibbrUtils.dipToPixels(context.getResources(), 2));
                meetingLayout.setLayoutParams(layoutParams);
                int meetingCount = message.meetingResources.size();
                meetingContainer.setVisibility(View.VISIBLE);
                meetingLayout.removeAllViews();
                meetingLayout.setOnClickListener(clickListener);
                for (int j = 0; j < meetingCount; j++) {
                    meetingContainer.setVisibility(View.VISIBLE);
                    View meetingTabletView = LayoutInflater.from(context).inflate(R.layout.view_tibbr_resources, null);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            TibbrUtils.getScreenWidth(context) / 2 - 50, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = 2;
                    meetingTabletView.setLayoutParams(params);
                    ImageView typeIcon = (ImageView) meetingTabletView.findViewById(R.id.resourceTypeImage);
                    TextView meetingDescription = (TextView) meetingTabletView.findViewById(R.id.resourcesActionView);
                    TextView joinMeeting = (TextView) meetingTabletView.findViewById(R.id.joinMeetingTextView);
                    joinMeeting.setVisibility(View.GONE);
                    if (message.meetingResources.get(j).type.contains("meeting")) {
                        joinMeeting.setVisibility(View.VISIBLE);
                        if (message.meetingResources.get(j).iconUrl != null) {
                            imageLoader.b(typeIcon).a(TibbrUtils.extractUrlField(message.meetingResources.get(j).iconUrl, 3));
                        }
                        meetingDescription.setText(message.meetingResources.get(j).description);
                        meetingDescription.setMaxLines(1);
                        meetingLayout.addView(meetingTabletView);
                    }
                }
                meetingContainer.setFocusable(false);
                meetingContainer.setFocusableInTouchMode(false);
                if (meetingLayout.getChildCount() > 0) {
                    meetingContainer.addView(meetingLayout);
                }
                meetingContainer.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        if (context instanceof SubjectWallActivity) {
                            if (((SubjectWallActivity) context).refreshLayout != null) {
                                ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                            }
                        } else if (context instanceof UIPeopleWallScreen) {
                            ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                        } else if (context instanceof UIGroupTabletScreen) {
                            ((UIGroupTabletScreen) context).refreshLayout.setEnabled(false);
                        }
                        return false;
                    }
                });
            } else {
                meetingContainer.setVisibility(View.GONE);
            }

            // Eog actions
            if (message.eogAction != null) {
                eogActionText.setVisibility(View.VISIBLE);
                String actionType = message.eogAction.actionType;
                String resourceType = message.eogAction.resource != null ? message.eogAction.resource.type : "";
                String resourceKind;
                try {
                    resourceKind = resourceType.substring(3);
                } catch (Exception e) {
                    e.printStackTrace();
                    resourceKind = null;
                }
                if (actionType.contains("share")) {
                    eogActionText.setText(context.getResources().getString(R.string.share_a_link_text, resourceKind) + ".");
                } else if (actionType.contains("comment")) {
                    eogActionText.setText(context.getResources().getString(R.string.comment_a_link_text, resourceKind) + ".");
                }
                eogContainer.setVisibility(View.VISIBLE);
                if (eogContainer.getChildCount() > 0) {
                    eogContainer.removeAllViews();
                }
                View eogTabletView = LayoutInflater.from(context).inflate(R.layout.view_eog_action_shared, null);
                ImageView eogResourceTypeImage = (ImageView) eogTabletView.findViewById(R.id.eogTypeImage);
                ImageView eogResourceImageView = (ImageView) eogTabletView.findViewById(R.id.eogImage);
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_link_icon);
                ((TextView) eogTabletView.findViewById(R.id.eogTitle)).setText(message.eogAction.title);
                ((TextView) eogTabletView.findViewById(R.id.eogDescription)).setText(message.eogAction.description);
                eogContainer.setFocusable(false);
                eogContainer.setFocusableInTouchMode(false);
                eogContainer.addView(eogTabletView);
                if (message.eogAction.resource != null && message.eogAction.resource.type != null
                        && message.eogAction.resource.type.contains("file")) {
                    setFileIcon(eogResourceTypeImage, message.eogAction.resource.fileName, message.eogAction.resource.contentType);
                    if (message.eogAction.resource.appIconUrl != null) {
                        imageLoader.b(eogResourceImageView).a(TibbrUtils.extractUrlField(message.eogAction.resource.appIconUrl, 1), true);
                    }
                } else if (message.eogAction.resource != null && message.eogAction.resource.imageUrl != null
                        && message.eogAction.resource.imageUrl.length() > 0) {
                    imageLoader.b(eogResourceTypeImage).a(TibbrUtils.buildFullUrl(message.eogAction.resource.imageUrl), true);
                }
            } else {
                eogContainer.removeAllViews();
                eogContainer.setVisibility(View.GONE);
                eogActionText.setVisibility(View.GONE);
            }

            if (calendarContainer.getChildCount() > 0) {
                calendarContainer.removeAllViews();
            }

            if (message.getMessageType().equalsIgnoreCase("query")) {
                showAnswers(message, position);
            } else {
                questionContainer.setVisibility(View.GONE);
            }

            // Calendar event
            if (message.getCalendar() != null) {
                calendarContainer.setVisibility(View.VISIBLE);
                View calendarView = LayoutInflater.from(context).inflate(R.layout.tablet_calenderview, null);
                TextView monthText = (TextView) calendarView.findViewById(R.id.monthTextView);
                TextView dayText = (TextView) calendarView.findViewById(R.id.dayTextView);
                TextView rsvpResponseText = (TextView) calendarView.findViewById(R.id.userRsvpResponseTextView);
                TextView eventCalInfo = (TextView) calendarView.findViewById(R.id.calenderInfo);
                TextView eventDateTimeText = (TextView) calendarView.findViewById(R.id.eventdatetimeText);
                TextView eventVenueText = (TextView) calendarView.findViewById(R.id.eventvenue);
                ImageView eventVenueImageView = (ImageView) calendarView.findViewById(R.id.eventvenueImageView);
                monthText.setText(TibbrUtils.getMonthAbbrev(message.getCalendar().getStartTime()));
                dayText.setText(TibbrUtils.getDayString(message.getCalendar().getStartTime()));
                eventDateTimeText.setVisibility(View.GONE);
                eventVenueText.setVisibility(View.GONE);
                eventVenueImageView.setVisibility(View.GONE);
                eventCalInfo.setVisibility(View.INVISIBLE);
                if (message.getCalendar().getEndTime().length() > 0) {
                    eventDateTimeText.setVisibility(View.VISIBLE);
                    eventDateTimeText.setText(utils.formatCalendarDateTime(message.getCalendar().getStartTime()) + " "
                            + utils.formatDuration(message.getCalendar().getEndTime()));
                }
                if (message.getCalendar().getVenue().length() > 0) {
                    eventVenueText.setVisibility(View.VISIBLE);
                    eventVenueImageView.setVisibility(View.VISIBLE);
                    eventVenueText.setText(message.getCalendar().getVenue());
                }
                if (message.getCalendar().getDescription().length() > 0) {
                    eventCalInfo.setVisibility(View.VISIBLE);
                    eventCalInfo.setSingleLine(true);
                    eventCalInfo.setEllipsize(TextUtils.TruncateAt.END);
                    eventCalInfo.setText(message.getCalendar().getDescription());
                }
                String rsvpResponse = message.getCalendar().getRsvpResponse();
                if (rsvpResponse == null) {
                    rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_not_responded_yet_text));
                } else if (rsvpResponse.equalsIgnoreCase("attending")) {
                    rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_responded_as_attending_text));
                } else if (rsvpResponse.equalsIgnoreCase("may_be_attending")) {
                    rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_responded_as_may_be_attending_text));
                } else if (rsvpResponse.equalsIgnoreCase("not_attending")) {
                    rsvpResponseText.setText(context.getResources().getString(R.string.rsvp_responded_as_not_attending_text));
                }
                rsvpResponseText.setVisibility(View.VISIBLE);
                calendarContainer.addView(calendarView);
            }

            // Poll
            if (message.poll != null) {
                visiblePollOptions = 2;
                pollContainer.setVisibility(View.VISIBLE);
                checkBoxesContainer = (LinearLayout) pollContainer.findViewById(R.id.checkBoxesContainer);
                pollSingleContainer = (LinearLayout) pollContainer.findViewById(R.id.radioButtonContainer);
                Poll poll = message.poll;
                if (poll.getExpiresAt() != null && poll.getExpiresAt().length() > 0) {
                    pollExpired = TibbrUtils.isPastDate(poll.getExpiresAt());
                }
                if (pollExpired) {
                    pollEndedText.setVisibility(View.VISIBLE);
                    pollEndedText.setText(context.getResources().getString(R.string.ended_text) + " "
                            + utils.formatEventDateTime(poll.getExpiresAt()));
                } else {
                    pollEndedText.setVisibility(View.GONE);
                }
                if (checkBoxesContainer.getChildCount() > 0) {
                    checkBoxesContainer.removeAllViews();
                } else if (pollSingleContainer.getChildCount() > 0) {
                    pollSingleContainer.removeAllViews();
                }
                int totalPollVotes = 0;
                for (int i = 0; i < poll.getOptions().size(); i++) {
                    totalPollVotes += ((PollOption) poll.getOptions().get(i)).getOptionUsersCount();
                }
                if (poll.isMultiSelect()) {
                    checkBoxesContainer.setVisibility(View.VISIBLE);
                    pollSingleContainer.setVisibility(View.GONE);
                    if (poll.getOptions().size() > visiblePollOptions) {
                        for (int i = 0; i < visiblePollOptions; i++) {
                            addMultiSelectPoll(poll, i, totalPollVotes);
                        }
                        moreOptionsLayout.setVisibility(View.VISIBLE);
                        moreOptionsText.setVisibility(View.VISIBLE);
                        moreOptionsText.setText("( " + (poll.getOptions().size() - visiblePollOptions) + " "
                                + context.getResources().getString(R.string.more_options_text) + ")");
                    } else {
                        moreOptionsLayout.setVisibility(View.GONE);
                        moreOptionsText.setVisibility(View.GONE);
                        for (int i = 0; i < poll.getOptions().size(); i++) {
                            addMultiSelectPoll(poll, i, totalPollVotes);
                        }
                    }
                } else {
                    pollSingleContainer.setVisibility(View.GONE);
                    checkBoxesContainer.setVisibility(View.GONE);
                    if (poll.getOptions().size() > visiblePollOptions) {
                        for (int i = 0; i < visiblePollOptions; i++) {
                            addSingleSelectPoll(poll, i, totalPollVotes);
                        }
                        moreOptionsLayout.setVisibility(View.VISIBLE);
                        moreOptionsText.setVisibility(View.VISIBLE);
                        moreOptionsText.setText("( " + (poll.getOptions().size() - visiblePollOptions) + " "
                                + context.getResources().getString(R.string.more_options_text) + ")");
                    } else {
                        moreOptionsLayout.setVisibility(View.GONE);
                        moreOptionsText.setVisibility(View.GONE);
                        for (int i = 0; i < poll.getOptions().size(); i++) {
                            addSingleSelectPoll(poll, i, totalPollVotes);
                        }
                    }
                }
            }

            // Non-image file attachments, at most three shown
            int fileCount = 0;
            if (osVersion >= Float.valueOf("4.1")) {
                for (FileResource resource : message.fileResources) {
                    if (resource.source != null && resource.source.equalsIgnoreCase("tibbr_native_files")
                            && resource.contentType != null && !resource.contentType.contains("image")) {
                        if (++fileCount > 3) {
                            moreAttachmentsContainer.setVisibility(View.VISIBLE);
                            break;
                        }
                        addFileAttachment(context, resource);
                    }
                }
            } else {
                for (Attachment attachment : attachments) {
                    if (attachment.getContentType() != null && !attachment.getContentType().contains("image")) {
                        if (++fileCount > 3) {
                            moreAttachmentsContainer.setVisibility(View.VISIBLE);
                            break;
                        }
                        addFileAttachment(context, attachment);
                    }
                }
            }

            // Links
            LinearLayout linksLayout = new LinearLayout(context);
            LinearLayout.LayoutParams linksLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linksLayoutParams.rightMargin = 2;
            linksLayout.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
            linksLayout.setPadding(TibbrUtils.dipToPixels(context.getResources(), 2),
                    TibbrUtils.dipToPixels(context.getResources(), 2), 0,
                    TibbrUtils.dipToPixels(context.getResources(), 2));
            linksLayout.setLayoutParams(linksLayoutParams);
            if (linksLayout.getChildCount() > 0) {
                linksLayout.removeAllViews();
            }
            for (final Link link : links) {
                linksScroll.setVisibility(View.VISIBLE);
                View innerLinkTabletView = LayoutInflater.from(context).inflate(R.layout.tablet_linkview, null);
                innerLinkTabletView.setLayoutParams(new RelativeLayout.LayoutParams(TibbrUtils.getScreenWidth(context) / 2
                        - 50, RelativeLayout.LayoutParams.WRAP_CONTENT));
                ImageView thumbPreviewImage = (ImageView) innerLinkTabletView.findViewById(R.id.linkthunmbnailPreview);
                TextView linkTitle = (TextView) innerLinkTabletView.findViewById(R.id.linkTitle);
                TextView linkUrl = (TextView) innerLinkTabletView.findViewById(R.id.linkUrl);
                TextView linkDescription = (TextView) innerLinkTabletView.findViewById(R.id.linkDescription);
                String url = link.getUrl();
                linkTitle.setText(link.getTitle());
                if (!url.contains("vimeo") && !url.contains("youtube")) {
                    linkDescription.setVisibility(View.VISIBLE);
                    linkDescription.setEllipsize(TextUtils.TruncateAt.END);
                    linkDescription.setText(link.getDescription());
                    if (!link.getUrl().toString().trim().contains(AppSettings.getDomainName() + "/tibbr/#!/messages/")
                            && !link.getUrl().toString().trim().contains(AppSettings.getDomainName() + "/m/#/message-id/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/tibbr/#!/subjects/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/m/#/subjects/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/m/#/users/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/tibbr/#!/users/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/m/#/groups/")
                            && !link.getUrl().toString().contains(AppSettings.getDomainName() + "/tibbr/#!/groups/")) {
                        try {
                            Bitmap linkDefaultImage = imageLoader.c(R.drawable.ic_link_icon);
                            imageLoader.b(thumbPreviewImage)
                                    .a(link.getPreviewImage(), false, true, 0, R.drawable.ic_link_icon, linkDefaultImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        linkUrl.setText(url);
                    } else {
                        linkUrl.setText(TibbrUtils.underlineText(url));
                    }
                } else {
                    thumbPreviewImage.setVisibility(View.VISIBLE);
                    linkDescription.setVisibility(View.VISIBLE);
                    linkDescription.setText(link.getDescription());
                    if (url.contains("vimeo")) {
                        try {
                            String videoLinkId = url.substring(url.lastIndexOf("/"), url.length());
                            String fullImageUrl = AppSettings.getUrlScheme() + "vimeo.com/api/v2/video" + videoLinkId
                                    + ".json";
                            thumbPreviewImage.setVisibility(View.VISIBLE);
                            try {
                                thumbPreviewImage.setImageBitmap(appSettings.getFirstBitmap());
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (videoLinkId != null) {
                                new ImageLoadTask(context).load(fullImageUrl, thumbPreviewImage);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (url.contains("youtube")) {
                        try {
                            Bitmap youtubeDefaultImage = imageLoader.c(R.drawable.ic_missing_video);
                            imageLoader.b(thumbPreviewImage)
                                    .a(link.getPreviewImage(), false, true, 0, R.drawable.ic_missing_video,
                                    youtubeDefaultImage);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    linkUrl.setText(url);
                }
                innerLinkTabletView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        String currentUrl = link.url.toString();
                        if (currentUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/messages/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/m/#/message-id/")) {
                            String id = link.url.trim().toString()
                                    .substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().trim().length());
                            Intent intent = new Intent(context, TabletUINotificationPostLoadingScreen.class);
                            intent.putExtra("Id", id);
                            intent.putExtra("isReply", false);
                            context.startActivity(intent);
                        } else if (currentUrl.contains(AppSettings.getDomainName() + "/tibbr/#!/subjects/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/m/#/subjects/")) {
                            String currentObjectId = link.url.trim().toString()
                                    .substring(link.url.trim().toString().lastIndexOf("/") + 1,
                                    link.url.trim().toString().length());
                            Intent intent = new Intent(context, SubjectWallActivity.class);
                            intent.putExtra("subjectId", Integer.parseInt(currentObjectId));
                            context.startActivity(intent);
                        } else if (currentUrl.contains(AppSettings.getDomainName() + "/m/#/users/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/tibbr/#!/users/")) {
                            String currentObjectId = link.url.toString().contains("/profile")
                                    ? link.url.toString().substring(link.url.toString().indexOf("/users/") + 7,
                                    link.url.toString().lastIndexOf("/"))
                                    : link.url.toString().substring(link.url.toString().lastIndexOf("/") + 1,
                                    link.url.toString().length());
                            Intent intent = new Intent(context, UIPeopleWallScreen.class);
                            intent.putExtra("userId", Integer.parseInt(currentObjectId));
                            context.startActivity(intent);
                        } else if (currentUrl.contains(AppSettings.getDomainName() + "/m/#/groups/")
                                || link.url.toString().contains(AppSettings.getDomainName() + "/tibbr/#!/groups/")) {
                            String currentObjectId = link.url.toString()
                                    .substring(link.url.toString().lastIndexOf("/") + 1, link.url.toString().length());
                            Intent intent = new Intent(context, UIGroupTabletScreen.class);
                            intent.putExtra("groupId", Integer.parseInt(currentObjectId));
                            context.startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, UIOpenWebLink.class);
                            intent.putExtra("url", link.url);
                            context.startActivity(intent);
                        }
                    }
                });
                innerLinkTabletView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public final boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (context instanceof UIPeopleWallScreen) {
                                ((UIPeopleWallScreen) context).refreshLayout.setEnabled(false);
                            } else if (context instanceof SubjectWallActivity) {
                                if (((SubjectWallActivity) context).refreshLayout != null) {
                                    ((SubjectWallActivity) context).refreshLayout.setEnabled(false);
                                }
                            } else if (context instanceof TabletMainActivity) {}
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (context instanceof UIPeopleWallScreen) {
                                ((UIPeopleWallScreen) context).refreshLayout.setEnabled(true);
                            } else if (context instanceof SubjectWallActivity) {
                                if (((SubjectWallActivity) context).refreshLayout != null) {
                                    ((SubjectWallActivity) context).refreshLayout.setEnabled(true);
                                }
                            }
                        }
                        return false;
                    }
                });
                linksLayout.addView(innerLinkTabletView);
            }

            if (linksScroll.getChildCount() > 0) {
                linksScroll.removeAllViews();
            }
            if (linksLayout.getChildCount() > 0) {
                linksScroll.addView(linksLayout);
            }

            if (avatarContainer.getChildCount() > 0) {
                avatarContainer.removeAllViews();
            }

            if (timeText != null) {
                timeText.setText(utils.formatRelativeDateTime(message.getCreatedAt()));
            }
            if (editedText != null) {
                if (message.isEdited()) {
                    editedText.setVisibility(View.VISIBLE);
                } else {
                    editedText.setVisibility(View.GONE);
                }
            }

            if (message.embeddingCount != -1 && message.embeddingCount != 0) {
                shareCountText.setVisibility(View.VISIBLE);
                if (message.embeddingCount == 1) {
                    shareCountText.setText(message.embeddingCount + " " + context.getResources().getString(R.string.share_text));
                } else {
                    shareCountText.setText(message.embeddingCount + " "
                            + context.getResources().getString(R.string.shares_text));
                }
            } else {
                shareCountText.setVisibility(View.GONE);
            }

            // Avatars of the latest replies, at most three
            if (message.getReplies().size() > 0) {
                if (avatarContainer.getChildCount() > 0) {
                    avatarContainer.removeAllViews();
                }
                commentPrompt = null;
                avatarUsers = new ArrayList<>();
                handler = new Handler();
                repliesText.setVisibility(View.VISIBLE);
                avatarLayoutParams = new RelativeLayout.LayoutParams(utils.dpToPx(40), RelativeLayout.LayoutParams.MATCH_PARENT);
                avatarLayoutParams.setMargins(0, 0, utils.dpToPx(5), 0);
                int totalAnswers = message.getReplies().size();
                int maxAnswers = totalAnswers > 3 ? 3 : totalAnswers;
                for (int i = 1; i <= maxAnswers; i++) {
                    avatarUsers.add(message.getReplies().get(message.getReplies().size() - i));
                    View avatarView = LayoutInflater.from(context).inflate(R.layout.circular_image_container, null);
                    imageLoader.b(avatarView)
                            .a(TibbrUtils.extractUrlField(avatarUsers.get(i - 1).getUser().getProfileImageUrl(), 3), false, 0, 0);
                    avatarContainer.addView(avatarView, avatarLayoutParams);
                }
                try {
                    if (avatarContainer.getChildCount() == 1) {
                        updateAnswerSummary(avatarUsers);
                    } else if (avatarContainer.getChildCount() == 2) {
                        addDelayedSummary(avatarContainer, avatarUsers);
                    } else if (avatarContainer.getChildCount() == 3) {
                        showLatestAnswersDelayed(avatarContainer, avatarUsers);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                backgroundNavigator.setVisibility(View.VISIBLE);
            } else {
                backgroundNavigator.setVisibility(View.GONE);
                imageCount = 0;
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParam.gravity = Gravity.CENTER_VERTICAL;
                commentPrompt = new TextView(context);
                commentPrompt.setText(context.getResources().getString(R.string.be_the_first_to_comment_button));
                commentPrompt.setTextColor(context.getResources().getColor(R.color.dark_gray));
                commentPrompt.setTextSize(10.0F);
                commentPrompt.setLayoutParams(layoutParam);
                commentPrompt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        if (context instanceof TabletMainActivity) {
                            if (osVersion >= 5.2F && AppSettings.getCurrentUrl()
                                    .equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {
                                ((TabletMainActivity) context).onMessageItemClick(position + 1, filterKey, true);
                            } else {
                                ((TabletMainActivity) context).onMessageItemClick(position, filterKey, true);
                            }
                        } else if (context instanceof UIPeopleWallScreen) {
                            ((UIPeopleWallScreen) context).openMessageDetail(position, true);
                        } else if (context instanceof SubjectWallActivity) {
                            SubjectWallActivity.openMessageDetail();
                        } else if (context instanceof UIGroupTabletScreen) {
                            ((UIGroupTabletScreen) context).openMessageDetail(position, true);
                        } else if (context instanceof UITabletMessageSearch) {
                            ((UITabletMessageSearch) context).openMessageDetail(position, true);
                        }
                    }
                });
                avatarContainer.addView(commentPrompt);
            }

            updateLikes();

            likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    toggleLikeState(false);
                }
            });

            if (message.getRepliesCount() > 0) {
                replyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_reply, 0, 0, 0);
                replyButton.setText("" + message.getRepliesCount());
            } else {
                replyButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reply, 0, 0, 0);
                replyButton.setText("");
            }
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (context instanceof TabletMainActivity) {
                        if (osVersion >= 5.2F && AppSettings.getCurrentUrl()
                                .equalsIgnoreCase(context.getResources().getString(R.string.filter_my_wall_menu_title))) {
                            ((TabletMainActivity) context).onMessageItemClick(position + 1, filterKey, true);
                        } else {
                            ((TabletMainActivity) context).onMessageItemClick(position, filterKey, true);
                        }
                    } else if (context instanceof UIPeopleWallScreen) {
                        ((UIPeopleWallScreen) context).openMessageDetail(position, true);
                    } else if (context instanceof SubjectWallActivity) {
                        SubjectWallActivity.openMessageDetail();
                    } else if (context instanceof UIGroupTabletScreen) {
                        ((UIGroupTabletScreen) context).openMessageDetail(position, true);
                    } else if (context instanceof UITabletMessageSearch) {
                        ((UITabletMessageSearch) context).openMessageDetail(position, true);
                    }
                }
            });

            // Replies are not allowed on broadcast subjects
            try {
                for (int i = 0; i < subjects.size(); i++) {
                    hasBroadcast = false;
                    if (((Subject2) subjects.get(i)).getScope().equalsIgnoreCase("broadcast")) {
                        hasBroadcast = true;
                        break;
                    }
                }
                if (hasBroadcast) {
                    replyButton.setVisibility(View.GONE);
                } else {
                    replyButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            updateStarIcon();

            starButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    toggleCommentState(false);
                }
            });
            moreActionIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    messageCache.clear();
                    messageCache.put(message.id, message);
                    listener.onItemAction(view, message, apiClient, TabletMessageViewHolder.this);
                }
            });
            actionsLayout.setVisibility(View.GONE);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
