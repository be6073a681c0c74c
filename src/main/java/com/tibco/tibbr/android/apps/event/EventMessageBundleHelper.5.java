package com.tibco.tibbr.android.apps.event;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.controllers.UIShowCustomList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.UIUserWallScreenPager;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.permissions.PermissionHelper;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.AppSettings;
import java.io.File;
import java.util.ArrayList;

/**
 * Fills the like, comment and attendance views of an event message, and starts attachment tasks
 * once storage permission is granted.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class EventMessageBundleHelper implements IRequestDelegate {

    TextView attendeeCountView;

    ArrayList<User> likeUsers;


    final Context context;
    public TextView dateView;
    private LinkEnabledTextView footerLinkView;
    private TextView countView;
    private TextView notAttendingCountView;
    private LinkEnabledTextView bodyLinkView;
    private LinkEnabledTextView secondLikerUserName;

    private TextView headerView;
    private TextView andTextView;
    private TextView likeThisTextView;
    private ImageView commentIcon;
    private TextView ccView;
    private TextView bccView;
    final int errorViewId;
    private File downloadFile;
    Message2 message=null;
    String eventStart;
    /**
     * Static, so the value is shared by every helper instance.
     */
    static int defaultIndex = -1;
    ImageView starIcon;
    final int searchViewId;
    private String likeTag;
    final int rowViewId;

    AppSettings appConfig;
    String fileName;
    String attachmentType;
    int attendeeId;
    String bundleTag;
    final EventMessageBundleHelper parentHelper;
    int eventId;
    /**
     * Label is a non-static inner class, so it can only be created through a helper instance.
     */
    public final class Label {
        public String value;
        public Label(String value) {
            this.value = value;
        }
    }


    /**
     * Shows who liked the message, based on the loaded list of likers.
     */
    private void updateLikeSummary() {
        try {


            // Every like view is hidden first, so each case below only has to show its own views.
            // secondLikerUserName stays hidden for the whole method.
            bodyLinkView.setVisibility(View.GONE);
            secondLikerUserName.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            footerLinkView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE);
            if (likeUsers.size() > 0) {
                int likeCount = likeUsers.size();
                dateView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                if (likeUsers.size() > 0) {
                    dateView.setText(String.valueOf(likeCount));
                } else {
                    dateView.setText("");
                }
                bodyLinkView.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);


                footerLinkView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);

                // When message.actions contains likeTag, the body shows you_text in gray, and any
                // other name goes in the footer.
                if (message.actions.contains(likeTag)) {

                    dateView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    headerView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyLinkView.setText(context.getResources().getString(R.string.you_text));
                    bodyLinkView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE);
                    if (likeUsers.size() >= 3) {
                        andTextView.setVisibility(View.VISIBLE);
                        // In this method the number comes from the list size, not from likesCount.
                        // With 5 entries the footer reads "4" followed by more_small_text.
                        footerLinkView.setText((likeUsers.size() - 1) + " " + context.getResources().getString(R.string.more_small_text));
                    } else if (likeUsers.size() >= 2) {
                        andTextView.setVisibility(View.VISIBLE);
                        // With two likers the footer shows the name that differs from
                        // AppSettings.getUserFullName(), ignoring case. If the first entry
                        // matches, the second entry is shown.
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            footerLinkView.setText(likeUsers.get(0).fullName);
                        } else {
                            footerLinkView.setText(likeUsers.get(1).fullName);
                        }
                    } else if (likeUsers.size() > 0) {
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                    }

                } else {

                    dateView.setTextColor(Resources.getSystem().getColor(
                            android.R.color.darker_gray));
                    headerView.setTextColor(Resources.getSystem().getColor(
                            android.R.color.darker_gray));
                    bodyLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));

                    // Without the like tag, the first entry is named in the body, and the footer
                    // counts the rest as size minus 1.
                    if (likeUsers.size() >= 3) {

                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.VISIBLE);
                        footerLinkView.setText((likeUsers.size() - 1) + " " + context.getResources().getString(R.string.more_small_text));
                        likeThisTextView.setVisibility(View.VISIBLE);
                    } else if (likeUsers.size() >= 2) {
                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.VISIBLE);
                        footerLinkView.setText(likeUsers.get(1).fullName);
                        likeThisTextView.setVisibility(View.VISIBLE);
                    } else if (likeUsers.size() > 0) {
                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                }
                //Like cases ends here
                bodyLinkView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Taps are ignored while the body reads you_text, with or without a
                        // trailing comma. Only a shown name opens a wall, and it is always the
                        // wall of likeUsers.get(0).
                        if (bodyLinkView.getVisibility() == View.VISIBLE && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text) + ",")) {
                            int id = likeUsers.get(0).id;
                            String title = likeUsers.get(0).login;
                            String description = likeUsers.get(0).firstName;
                            String image = likeUsers.get(0).lastName;

                            // A new User gets only id, login, firstName, lastName and fullName
                            // copied. It is passed to UIUserWallScreenPager under the "userModel"
                            // key.
                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);
                        }

                    }
                });

                footerLinkView.setOnClickListener(new View.OnClickListener() {
                    private ArrayList<User> selectedUsers;

                    @Override
                    public void onClick(View arg0) {

                        // With three or more likers the whole list is copied and sent to
                        // UIShowCustomList under "likelist". With one liker the footer is hidden,
                        // so neither branch runs.
                        if (footerLinkView.getVisibility() == View.VISIBLE && likeUsers.size() >= 3) {

                            selectedUsers = new ArrayList<User>();
                            for (int i = 0; likeUsers.size() > i; i++) {
                                selectedUsers.add(likeUsers.get(i));
                            }
                            Intent intent = new Intent(context, UIShowCustomList.class);
                            intent.putExtra("likelist", selectedUsers);
                            context.startActivity(intent);

                        } else if (footerLinkView.getVisibility() == View.VISIBLE && likeUsers.size() == 2) {

                            if (message.actions.contains(likeTag)) {


                                // This is the same choice the display made, so the click opens the
                                // user whose name the footer shows.
                                int i = !AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName) ? 0 : 1;
                                int id = likeUsers.get(i).id;
                                String title = likeUsers.get(i).login;
                                String description = likeUsers.get(i).firstName;
                                String image = likeUsers.get(i).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(i).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);

                            } else {

                                // Without the like tag the footer showed likeUsers.get(1), and
                                // this opens that same entry.
                                int id = likeUsers.get(1).id;
                                String title = likeUsers.get(1).login;
                                String description = likeUsers.get(1).firstName;
                                String image = likeUsers.get(1).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);


                            }
                        }
                    }
                });
            } else {

                // With no likers the count and header are hidden as well. Listeners set by an
                // earlier call stay attached.
                dateView.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any exception ends the update midway and leaves the views as far as they got. The
            // stack trace is printed.
            e.printStackTrace();
        }
    }

    /**
     * Shows who liked the message, based on the message's like count.
     */
    private void updateLikersDetail() {
        try {
            // Everything is hidden, then all five views are shown below, and each case hides the
            // ones it does not use.
            bodyLinkView.setVisibility(View.GONE);
            secondLikerUserName.setVisibility(View.GONE);
            andTextView.setVisibility(View.GONE);
            footerLinkView.setVisibility(View.GONE);
            likeThisTextView.setVisibility(View.GONE);
            // Entry depends on likeUsers, but the text depends on message.likesCount. With
            // likesCount of 2 or more the branches read likeUsers.get(1), so the list must then
            // hold two entries. Otherwise the exception is dropped at the end and the views keep
            // whatever state they had reached.
            if (likeUsers.size() > 0) {
                int likeCount = message.likesCount;
                dateView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                // A likesCount of zero or below shows an empty count.
                if (likeCount > 0) {
                    dateView.setText(String.valueOf(likeCount));
                } else {
                    dateView.setText("");
                }
                // When likesCount is 0 or less, none of the branches below match. These five views
                // then stay visible with whatever text they already had.
                bodyLinkView.setVisibility(View.VISIBLE);
                secondLikerUserName.setVisibility(View.VISIBLE);
                andTextView.setVisibility(View.VISIBLE);
                footerLinkView.setVisibility(View.VISIBLE);
                likeThisTextView.setVisibility(View.VISIBLE);

                if (message.actions.contains(likeTag)) {
                    dateView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    headerView.setTextColor(context.getResources().getColor(R.color.gray_comment));
                    bodyLinkView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    andTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    likeThisTextView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
                    secondLikerUserName.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    likeThisTextView.setVisibility(View.VISIBLE);
                    if (message.likesCount >= 3) {
                        secondLikerUserName.setVisibility(View.VISIBLE);
                        andTextView.setVisibility(View.VISIBLE);
                        bodyLinkView.setText(context.getResources().getString(R.string.you_text) + ",");
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            secondLikerUserName.setText(likeUsers.get(0).fullName);
                        } else {
                            secondLikerUserName.setText(likeUsers.get(1).fullName);
                        }
                        // you_text and one other name account for two likes, so the remainder is
                        // likesCount minus 2. With likesCount 5 the footer reads "3" followed by
                        // more_small_text.
                        footerLinkView.setText((message.likesCount - 2) + " " + context.getResources().getString(R.string.more_small_text));
                    } else if (message.likesCount == 2) {
                        andTextView.setVisibility(View.VISIBLE);
                        secondLikerUserName.setVisibility(View.GONE);
                        bodyLinkView.setText(context.getResources().getString(R.string.you_text));
                        if (!AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName)) {
                            footerLinkView.setText(likeUsers.get(0).fullName);
                        } else {
                            footerLinkView.setText(likeUsers.get(1).fullName);
                        }
                    } else if (message.likesCount == 1) {
                        bodyLinkView.setText(context.getResources().getString(R.string.you_text));
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                        secondLikerUserName.setVisibility(View.GONE);
                    }
                } else {
                    dateView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    headerView.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
                    bodyLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    footerLinkView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    secondLikerUserName.setTextColor(context.getResources().getColor(R.color.link_blue_color));
                    if (message.likesCount >= 3) {
                        secondLikerUserName.setVisibility(View.VISIBLE);
                        // The comma belongs to the first name's text because secondLikerUserName
                        // follows it.
                        bodyLinkView.setText(likeUsers.get(0).fullName + ",");
                        andTextView.setVisibility(View.VISIBLE);
                        secondLikerUserName.setText(likeUsers.get(1).fullName);
                        // Two names are shown before the footer, so with likesCount 5 it reads "3"
                        // followed by more_small_text.
                        footerLinkView.setText((message.likesCount - 2) + " " + context.getResources().getString(R.string.more_small_text));
                        likeThisTextView.setVisibility(View.VISIBLE);
                    } else if (message.likesCount == 2) {

                            secondLikerUserName.setVisibility(View.GONE);
                            bodyLinkView.setText(likeUsers.get(0).fullName);
                            andTextView.setVisibility(View.VISIBLE);
                            footerLinkView.setText(likeUsers.get(1).fullName);
                            likeThisTextView.setVisibility(View.VISIBLE);

                    } else if (message.likesCount == 1) {
                        bodyLinkView.setText(likeUsers.get(0).fullName);
                        andTextView.setVisibility(View.GONE);
                        footerLinkView.setVisibility(View.GONE);
                        secondLikerUserName.setVisibility(View.GONE);
                        likeThisTextView.setVisibility(View.VISIBLE);
                    }
                }
                bodyLinkView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Same rule as the summary view: a you_text body, with or without the
                        // comma, opens nothing.
                        if (bodyLinkView.getVisibility() == View.VISIBLE && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text)) && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text) + ",")) {
                            int id = likeUsers.get(0).id;
                            String title = likeUsers.get(0).login;
                            String description = likeUsers.get(0).firstName;
                            String image = likeUsers.get(0).lastName;

                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);
                        }

                    }
                });

                secondLikerUserName.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // While the body reads you_text with a comma, a tap here opens
                        // likeUsers.get(0) instead of likeUsers.get(1).
                        if (secondLikerUserName.getVisibility() == View.VISIBLE && !bodyLinkView.getText().toString().equalsIgnoreCase(context.getResources().getString(R.string.you_text) + ",")) {
                            int id = likeUsers.get(1).id;
                            String title = likeUsers.get(1).login;
                            String description = likeUsers.get(1).firstName;
                            String image = likeUsers.get(1).lastName;

                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(1).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);

                        } else {
                            int id = likeUsers.get(0).id;
                            String title = likeUsers.get(0).login;
                            String description = likeUsers.get(0).firstName;
                            String image = likeUsers.get(0).lastName;

                            User am = new User();
                            am.id = id;
                            am.login = title;
                            am.firstName = description;
                            am.lastName = image;
                            am.fullName = likeUsers.get(0).fullName;
                            Intent intent = new Intent(context, UIUserWallScreenPager.class);
                            intent.putExtra("userModel", am);
                            context.startActivity(intent);
                        }
                    }

                });

                footerLinkView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // With three or more likes, UIShowPeopleList receives eventId and the
                        // "LIKE_USERS" controller instead of likeUsers.
                        if (footerLinkView.getVisibility() == View.VISIBLE && message.likesCount >= 3) {

                            Intent photosActivity = new Intent(context, UIShowPeopleList.class);
                            photosActivity.putExtra("controller", "LIKE_USERS");
                            photosActivity.putExtra("id", eventId);
                            context.startActivity(photosActivity);
                        } else if (message.likesCount == 2) {
                            if (message.actions.contains(likeTag)) {


                                // This matches the choice at the display step, so the tap opens
                                // the name the footer shows.
                                int i = AppSettings.getUserFullName().equalsIgnoreCase(likeUsers.get(0).fullName) ? 1 : 0;
                                int id = likeUsers.get(i).id;
                                String title = likeUsers.get(i).login;
                                String description = likeUsers.get(i).firstName;
                                String image = likeUsers.get(i).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(i).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);

                            } else {

                                int id = likeUsers.get(1).id;
                                String title = likeUsers.get(1).login;
                                String description = likeUsers.get(1).firstName;
                                String image = likeUsers.get(1).lastName;

                                User am = new User();
                                am.id = id;
                                am.login = title;
                                am.firstName = description;
                                am.lastName = image;
                                am.fullName = likeUsers.get(1).fullName;
                                Intent intent = new Intent(context, UIUserWallScreenPager.class);
                                intent.putExtra("userModel", am);
                                context.startActivity(intent);


                            }
                        }
                    }
                });
            } else {

                // With an empty likeUsers the count and header are hidden, whatever likesCount
                // holds.
                dateView.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }


    /**
     * This method used to update comment count
     */
    private void updateCommentCount() {
        // Without ccView the comment views are left untouched.
        if (ccView != null) {
            if (message.repliesCount == 0) {
                // bccView is only ever hidden here, never shown.
                bccView.setVisibility(View.GONE);
                commentIcon.setImageResource(R.drawable.ic_tib_comments);
                ccView.setVisibility(View.GONE);
            } else {
                commentIcon.setImageResource(R.drawable.ic_tib_comments_selected);
                ccView.setVisibility(View.VISIBLE);
                ccView.setText(message.repliesCount + "");
            }
        }
    }

    /**
     * Method to set the button attend counters
     */
    private void updateCounts() {
        // Each count starts as the size of its list and is replaced by the calendar counter only
        // when that counter is 0 or more. With 2 attendees and attendeeCount -1, the view shows "2
        // ". Every value carries a trailing space.
        attendeeCountView.setText(message.calendar.attendees.size() + " ");
        countView.setText(message.calendar.maybeAttendees.size() + " ");
        notAttendingCountView.setText(message.calendar.notAttendees.size() + " ");
        if (message.calendar.attendeeCount >= 0)
            attendeeCountView.setText(message.calendar.attendeeCount + " ");
        if (message.calendar.maybeCount >= 0)
            countView.setText(message.calendar.maybeCount + " ");
        if (message.calendar.notAttendingCount >= 0)
            notAttendingCountView.setText(message.calendar.notAttendingCount + " ");
    }

    /**
     * Starts the attachment task once storage write permission is granted, otherwise asks for it.
     */
    static void startAttachmentTask(EventMessageBundleHelper helper) {
        // The boolean passed to the task is false on tablets and true otherwise.
        if (PermissionHelper.hasPermission(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            if (AppSettings.isTablet()) {
                helper.new AttachmentTask().execute(Boolean.valueOf(false));
            } else {
                helper.new AttachmentTask().execute(Boolean.valueOf(true));
            }
        } else {
            // helper.context must be an Activity, or this cast throws ClassCastException. Request
            // code 133 is shared with downloadAttachment. The task is not started here once
            // permission arrives later.
            PermissionHelper.requestPermission((Activity) helper.context, "android.permission.WRITE_EXTERNAL_STORAGE",
                    133, R.string.activity_main_rational_write_media_permission);
        }
    }

    /**
     * Downloads the attachment, asking first when the file is already on external storage.
     */
    static void downloadAttachment(final EventMessageBundleHelper helper) {
        if (PermissionHelper.hasPermission(helper.context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            String path = Environment.getExternalStorageDirectory().getPath();
            try {
                // File(String, String) throws NullPointerException for a null fileName. That
                // exception is dropped, and downloadFile keeps its earlier value, which may be
                // null; the next check handles null.
                helper.downloadFile = new File(path + "/tibbr/", helper.fileName);
            } catch (Exception e) {
            }
            // When the file already exists, the download starts only after the user taps OK.
            // Cancel just closes the dialog.
            if (helper.downloadFile != null && helper.downloadFile.exists()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(helper.context);
                builder.setMessage(helper.context.getResources().getString(R.string.file_exists_download_text));
                builder.setPositiveButton(helper.context.getResources().getString(R.string.ok_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Same tablet flag as startAttachmentTask: false on tablets, true
                                // otherwise.
                                if (AppSettings.isTablet()) {
                                    helper.new DownloadAttachmentTask().execute(Boolean.valueOf(false));
                                } else {
                                    helper.new DownloadAttachmentTask().execute(Boolean.valueOf(true));
                                }
                            }
                        });
                builder.setNegativeButton(helper.context.getResources().getString(R.string.cancel_text_capital_button),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            } else if (AppSettings.isTablet()) {
                helper.new DownloadAttachmentTask().execute(Boolean.valueOf(false));
            } else {
                helper.new DownloadAttachmentTask().execute(Boolean.valueOf(true));
            }
        } else {
            // As in startAttachmentTask, the context must be an Activity, and the download is not
            // started here after a later grant.
            PermissionHelper.requestPermission((Activity) helper.context, "android.permission.WRITE_EXTERNAL_STORAGE",
                    133, R.string.activity_main_rational_write_media_permission);
        }
    }


}
