package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.imageloader.ImageLoader;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.feed.SharedItem;
import com.tibco.tibbr.android.controllers.UIChatScreen;
import com.tibco.tibbr.android.controllers.UIEditProfile;
import com.tibco.tibbr.android.controllers.UISharedConnectionList;
import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.controllers.helpers.tablet.TabletFollowHelper;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallEditSpecialities;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.request.PutRequestTask2;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.ui.CircularImageView;
import com.tibco.tibbr.android.ui.FlowLayout;
import com.tibco.tibbr.android.ui.MediaPicker;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the views and data for one tablet message or profile row. It is passed as the delegate of
 * the VIP requests it sends, so their replies come back to this object.
 */
public class TabletMessageViewHolder implements IRequestDelegate, TextCallback
{

    // Layout elements.
    public RelativeLayout calendarContainer;

    public RelativeLayout actionBar;
    public TextView answerText;
    public TextView moreAnswersText;
    public RelativeLayout contentLayout;
    public TextView aboutTextView;
    public LinearLayout checkBoxesContainer;
    public LinearLayout extraLayout;

    public Message2 message;
    public int position;

    public transient Context context;

    PutRequestTask2 detailsHolder;
    public ViewFlipper viewFlipper;
    public TextView editText;

    public float osVersion;

    public boolean isVisible = true;
    boolean expanded;
    private int influenceScore;

    public TextView companyTextView;
    public TextView authorText2;
    public RelativeLayout headerLayout;
    public TextView authorView;
    public TextView avatarsLabel;
    public TextView headerText;
    public TextView subtitleText;
    public TextView detailText;

    public LinearLayout avatarContainer;

    public ImageView iconImage;

    public TextView commentButton;
    public TextView contentText;
    public ImageView pictureImage;

    public LinearLayout companyContainer;


    public HorizontalScrollView actionScroll;
    public RelativeLayout contentLayout2;

    public String filterKey;

    public TibbrUtils imageLoader;

    public ArrayList<Attachment> assets;
    public ArrayList<FileResource> comments;

    Drawable background;

    private FlowLayout socialContainer;
    
    private TextView rankText, socialTextView, influenceScoreLastWeekTextView, influenceScoreValueTextView;
    private LinearLayout influenceLayout;

    /**
     * The non-empty specialities from the last bind, passed to the specialities edit screen.
     */
    private ArrayList<String> selectedTags;
    
    
    /**
     * Binds the profile in message.messageSettings into view. message, messageSettings and the
     * context field must be set before the call. On the user's own profile, firstName, lastName
     * and profileImageUrl are dereferenced without null checks.
     */
    public final void bindPeopleProfile(final Context context,
            final View view, final ImageLoader loader) {
        
        // Find and bind profile image.
        final ImageView imageView = (ImageView) view.findViewById(R.id.peopleProfileImage);
        // The profile URL's "_small" suffix is swapped for "_original" to load the larger image.
        // The cancel button reuses this same URL to restore the picture.
        final String imageUrl = TibbrUtils.extractUrlField(message.messageSettings.profileImageUrl, 5).replace("_small", "_original");
        loader.with(imageView).load(imageUrl, false, 0, R.drawable.ic_missing_people_image_medium);

        // Find and bind display name.
        if (message.messageSettings.displayName != null
                && message.messageSettings.displayName.trim().length() > 0) {
            ((TextView) view.findViewById(R.id.peopleProfileName))
                    .setText(message.messageSettings.displayName);
        } else {
            ((TextView) view.findViewById(R.id.peopleProfileName))
                    .setText(message.messageSettings.firstName + " "
                            + message.messageSettings.lastName);
        }

        // Find and bind title.
        final TextView titleView = (TextView) view.findViewById(R.id.peopleTitle);
        // Title, location, department and company are treated as missing when they are null,
        // empty, or the literal text "null" in any case. About is only checked for null and empty.
        if (message.messageSettings.title != null
                && message.messageSettings.title.length() > 0
                && !message.messageSettings.title.equalsIgnoreCase("null")) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(message.messageSettings.title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        /* VIP Support Code */

        if (this.osVersion > 5.0)
        {
            // Only other users can be added as or removed from VIP, so none of this is wired on
            // the user's own profile.
            if (message.messageSettings.userId != AppSettings.getLoggedInUserId()) {
                final Button vipSelectUnselectButton = (Button) view
                        .findViewById(R.id.vipSelectUnselectButton);
                final SlidingDrawer vipSlidingDrawer = (SlidingDrawer) view
                        .findViewById(R.id.vipSlidingDrawer);
                final Button addToVipButton = (Button) vipSlidingDrawer
                        .findViewById(R.id.addToVipButton);
                final Button cancelButton = (Button) vipSlidingDrawer
                        .findViewById(R.id.cancelButton);

                vipSelectUnselectButton.setVisibility(View.VISIBLE);

                // The initial state comes from the server's action list: "remove_vip" means the
                // user is already a VIP.
                if (message.messageSettings.actions != null
                        && message.messageSettings.actions
                                .contains("remove_vip")) {
                    vipSelectUnselectButton
                            .setBackgroundResource(R.drawable.btn_vip_selected);
                    addToVipButton.setText(this.context.getResources().getString(
                            R.string.remove_vip));
                } else {
                    addToVipButton.setText(this.context.getResources().getString(
                            R.string.add_vip));
                }

                vipSelectUnselectButton.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View arg0) {
                        if (vipSlidingDrawer.isOpened()) {
                            vipSlidingDrawer.animateClose();
                        } else {
                            vipSlidingDrawer.animateOpen();
                        }
                    }
                });

                addToVipButton.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View arg0) {

                        // Whether this tap adds or removes is read from the drawer button's
                        // current label, so the label is the VIP state. Each branch below must
                        // relabel the button after sending, or the next tap repeats the same
                        // request.
                        if (addToVipButton
                                .getText()
                                .toString()
                                .contains(
                                        TabletMessageViewHolder.this.context.getResources().getString(
                                                R.string.add_vip))) {
                            // For logged-in user 7 viewing user 42, the path is
                            // /a/users/7/add_vips.json?user_ids=42 on the configured domain. The
                            // remove branch differs only in remove_vips.json and the label passed
                            // to send.
                            String url = "https://" + AppSettings.getDomainName() + "/a/users/"
                                    + AppSettings.getLoggedInUserId()
                                    + "/add_vips.json?user_ids="
                                    + message.messageSettings.userId;

                            detailsHolder = new PutRequestTask2(TabletMessageViewHolder.this.context, TabletMessageViewHolder.this);
                            detailsHolder.useCache = false;
                            detailsHolder.delegate = TabletMessageViewHolder.this;
                            detailsHolder.send(url, "AddVip");

                            // The button and label flip as soon as the request is sent, without
                            // waiting for the reply. The drawer always shows the state that was
                            // last requested.
                            vipSelectUnselectButton
                                    .setBackgroundResource(R.drawable.btn_vip_selected);
                            addToVipButton.setText(TabletMessageViewHolder.this.context.getResources()
                                    .getString(R.string.remove_vip));

                        } else {
                            String url = "https://" + AppSettings.getDomainName()
                                    + "/a/users/" + AppSettings.getLoggedInUserId()
                                    + "/remove_vips.json?user_ids="
                                    + message.messageSettings.userId;

                            detailsHolder = new PutRequestTask2(TabletMessageViewHolder.this.context, TabletMessageViewHolder.this);
                            detailsHolder.useCache = false;
                            detailsHolder.delegate = TabletMessageViewHolder.this;
                            detailsHolder.send(url, "RemoveVip");

                            vipSelectUnselectButton
                                    .setBackgroundResource(R.drawable.btn_vip_unselected);

                            addToVipButton.setText(TabletMessageViewHolder.this.context.getResources()
                                    .getString(R.string.add_vip));

                        }
                        // The drawer closes after either request, the same as after cancel.
                        vipSlidingDrawer.animateClose();
                    }
                });

                cancelButton.setOnClickListener(new OnClickListener()
                {

                    public void onClick(View arg0) {
                        vipSlidingDrawer.animateClose();

                    }
                });
            }
        }

        /* VIP Support Code End */

        final LinearLayout departmentLayout = (LinearLayout) view.findViewById(R.id.department_container);
        final LinearLayout companyLayout = (LinearLayout) view.findViewById(R.id.company_container);

        final TextView aboutTextView = (TextView) view.findViewById(R.id.peopleAboutValue);
        final TextView aboutTitleText = (TextView) view.findViewById(R.id.peopleAboutMeLabel);

        final TextView company = (TextView) companyLayout.findViewById(R.id.companyValue);

        final TextView department = (TextView) departmentLayout.findViewById(R.id.departmentValue);

        final TextView locationTextView = (TextView) view.findViewById(R.id.peopleLocation);

        if (message.messageSettings.location != null
                && message.messageSettings.location.length() > 0
                && !message.messageSettings.location.equalsIgnoreCase("null")) {
            locationTextView.setVisibility(View.VISIBLE);
            locationTextView.setText(message.messageSettings.location);
        } else {
            locationTextView.setVisibility(View.GONE);
        }

        influenceScoreValueTextView = (TextView) view.findViewById(R.id.influenceScoreValueTextView);
        influenceScoreLastWeekTextView = (TextView) view.findViewById(R.id.influenceScoreLastWeekTextView);

        if (message.messageSettings.department != null
                && message.messageSettings.department.length() > 0
                && !message.messageSettings.department.equalsIgnoreCase("null")) 
        {
            departmentLayout.setVisibility(View.VISIBLE);
            department.setText(message.messageSettings.department);
        } else {
            departmentLayout.setVisibility(View.GONE);
        }

        if (message.messageSettings.company != null
                && message.messageSettings.company.length() > 0
                && !message.messageSettings.company.equalsIgnoreCase("null")) {
            companyLayout.setVisibility(View.VISIBLE);
            company.setText(message.messageSettings.company);
        } else {
            companyLayout.setVisibility(View.GONE);
        }

        if (message.messageSettings.about != null
                && message.messageSettings.about.length() > 0) {
            aboutTextView.setVisibility(View.VISIBLE);
            aboutTitleText.setVisibility(View.VISIBLE);

            aboutTextView.setText(message.messageSettings.about);

        } else {
            aboutTextView.setVisibility(View.GONE);
            aboutTitleText.setVisibility(View.GONE);
        }

        // Details of Specialities.
        FlowLayout specialTags = (FlowLayout) view.findViewById(R.id.specialitiesContainer);
        TextView specialitiesText = (TextView) view.findViewById(R.id.peopleSpecialitiesLabel);

        // selectedTags is rebuilt only when specialities is non-null. Otherwise it keeps whatever
        // an earlier bind left, which may be null, and that value goes to the edit screen.
        if (message.messageSettings.specialities != null) {
            int specialitiesLength = message.messageSettings.specialities.size();

            selectedTags = new ArrayList<String>();
            if (specialitiesLength > 0) {
                specialitiesText.setVisibility(View.VISIBLE);
                specialTags.setVisibility(View.VISIBLE);

                for (int i = 0; i < specialitiesLength; i++) {
                    // Only non-empty entries are kept for the edit screen, but every entry, empty
                    // or not, still gets a button below.
                    if (message.messageSettings.specialities.get(i).toString()
                            .length() > 0) {
                        selectedTags.add(message.messageSettings.specialities.get(i).toString());
                    }

                    String tag = message.messageSettings.specialities.get(i).toString();

                    // These buttons use the context parameter, while the rest of this method uses
                    // the holder's context field.
                    Button textViewTag = new Button(context);

                    FlowLayout.FlowLayoutParams textViewLayoutParams = new FlowLayout.FlowLayoutParams(10,10);
                    textViewTag.setText(tag);

                    textViewTag.setTypeface(Typeface.DEFAULT);
                    textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textViewTag.setBackgroundDrawable(context.getResources()
                            .getDrawable(R.drawable.specialities_button_rounded));
                    textViewTag.setTextColor(context.getResources().getColor(R.color.grey_black));
                    specialTags.addView(textViewTag, textViewLayoutParams);
                }
            } else {
                specialitiesText.setVisibility(View.GONE);
                specialTags.setVisibility(View.GONE);
            }

        }

        influenceLayout = (LinearLayout) view.findViewById(R.id.reportingStructureContainer);
        rankText = (TextView) view.findViewById(R.id.reportingStructureTextView);

        String urlHTML = null;

        if(message.messageSettings.reportingChain != null)
        {
            influenceLayout.setVisibility(View.VISIBLE);
            boolean firstParse = true;

            for(int i=0; i<message.messageSettings.reportingChain.size(); i++)
            {
                // Names go into HTML, so they are escaped first.
                String chainName = TextUtils.htmlEncode(String.valueOf(message.messageSettings.reportingChain.get(i).name));
                if(firstParse == true)
                {
                    urlHTML = "<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.reportingChain.get(i).userId+"/"+chainName+"'> "+chainName+" </a>";
                    firstParse = false;
                }
                else
                {
                    urlHTML = urlHTML + " > "+"<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.reportingChain.get(i).userId+"/"+chainName+"'> "+chainName+" </a>";
                }
            }

            // String.valueOf turns a null displayName into the text "null". That text is then
            // shown and used in the link.
            String ownName = TextUtils.htmlEncode(String.valueOf(message.messageSettings.displayName));
            // The viewed user's own link is always appended last. With an empty chain it is the
            // only link, so urlHTML is never null once this branch has run.
            if(firstParse == true)
            {
                urlHTML = "<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.userId+"/"+ownName+"'> "+ownName+" </a>";

            }
            else
            {
                urlHTML = urlHTML + " > "+"<a href='com.tibco.tibbr.android://tibbrtablet/User/"+message.messageSettings.userId+"/"+ownName+"'> "+ownName+" </a>";
            }

            if(urlHTML != null)
            {
                        rankText.setText(Html.fromHtml(urlHTML));

                        rankText.setMovementMethod(LinkMovementMethod.getInstance());
                        linkifyUrls(rankText);
            }
        }
        else
        {
            influenceLayout.setVisibility(View.GONE);
        }

        updateInfluence(0,0);

        if(message.messageSettings != null)
        {
            loadInfluenceData(false);
        }

        socialContainer = (FlowLayout) view.findViewById(R.id.socialContainer);
        socialTextView = (TextView) view.findViewById(R.id.socialTextView);

        if(message.messageSettings.linkedinUrl != null && message.messageSettings.linkedinUrl.trim().length() > 0)
        {
            socialTextView.setVisibility(View.VISIBLE);
            // Cleared first so rebinding does not add a second LinkedIn button.
            socialContainer.removeAllViews();

            final String stringName = message.messageSettings.linkedinUrl;
            // Copied into final locals because the anonymous listener can only capture final
            // values. The click uses the context and URL from bind time, even if the field later
            // changes.
            final Context holderContext = this.context;
            FlowLayout layout = socialContainer;
            Button textViewTag = new Button(holderContext);
            FlowLayout.FlowLayoutParams textViewLayoutParams = new FlowLayout.FlowLayoutParams(10,10);
            textViewTag.setText("Linkedin");
            textViewTag.setTypeface(Typeface.DEFAULT);
            textViewTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textViewTag.setBackgroundDrawable(holderContext.getResources().getDrawable(R.drawable.specialities_button_rounded));
            textViewTag.setTextColor(holderContext.getResources().getColor(R.color.grey_black));
            textViewTag.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The stored URL is handed to ACTION_VIEW as is, so whichever installed app
                    // handles it opens it.
                    Intent startBrowserActivity = new Intent(Intent.ACTION_VIEW, Uri.parse(stringName));
                    holderContext.startActivity(startBrowserActivity);
                }
            });
            layout.addView(textViewTag, textViewLayoutParams);
        }
        else
        {
            socialTextView.setVisibility(View.GONE);
        }

        // Save button for a newly picked profile picture.
        final Button saveButton =(Button) view.findViewById(R.id.saveProfilePic);
        // Save and cancel start hidden. They are shown only when a picked picture is pending for
        // the logged-in user.
        saveButton.setVisibility(View.GONE);

        saveButton.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                // The upload goes to whichever of the two host activities this holder sits in. In
                // any other context, the tap does nothing.
                if(TabletMessageViewHolder.this.context instanceof UIPeopleWallScreen)
                {
                    ((UIPeopleWallScreen)TabletMessageViewHolder.this.context).uploadProfilePicture(false);
                }
                else if(TabletMessageViewHolder.this.context instanceof TabletMainActivity)
                {
                    ((TabletMainActivity)TabletMessageViewHolder.this.context).uploadProfilePicture(false);
                }
            }
        });

        // Keep the stored profile image and name of the logged-in user up to date.
        if(AppSettings.getLoggedInUserId() == message.messageSettings.userId)
        {
            // The stored image URL is compared case-insensitively, so a change only in letter case
            // is not saved.
            if(!message.messageSettings.profileImageUrl.toString().equalsIgnoreCase(AppSettings.getLoggedInUserProfileImage()))
            {
                AppSettings.setLoggedInUserProfileImage(message.messageSettings.profileImageUrl);
                // Broadcast the fact that the profile pic has changed.
                Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                this.context.sendBroadcast(intent);
            }

            // Change is detected on first and last name, but the stored full name prefers
            // displayName. A changed displayName with unchanged first and last names is therefore
            // not written back.
            if(!message.messageSettings.firstName.equalsIgnoreCase(AppSettings.getUserFirstName()) || !message.messageSettings.lastName.equalsIgnoreCase(AppSettings.getUserLastName()))
            {
                if (message.messageSettings.displayName != null
                        && message.messageSettings.displayName.trim().length() > 0)
                {
                    AppSettings.setUserFullName(message.messageSettings.displayName);
                }
                else
                {
                    AppSettings.setUserFullName(message.messageSettings.firstName + " " + message.messageSettings.lastName);
                }

                // Broadcast the fact that the user name has changed.
                Intent intent = new Intent("TIBBR_PROFILE_CHANGE");
                this.context.sendBroadcast(intent);
            }
        }

        // Cancel button for a newly picked profile picture.
        final Button cancelButton = (Button) view.findViewById(R.id.cancelProfilePic);
        final Button profileImageTakePic = (Button) view.findViewById(R.id.peopleProfileTakePic);

        cancelButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                //Reset imageView and any changes done previously.
                final ImageView imageView = (ImageView) view.findViewById(R.id.peopleProfileImage);
                // Reloads the server image from the URL computed at the top, dropping the picked
                // picture from view, and hides save and cancel again.
                loader.with(imageView).load(imageUrl, false, 400, 0);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            }
        });

        profileImageTakePic.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                if(TabletMessageViewHolder.this.context instanceof UIPeopleWallScreen)
                {
                    UIPeopleWallScreen wallScreen = (UIPeopleWallScreen) TabletMessageViewHolder.this.context;
                    // Each tap creates a new picker and stores it on the host activity, replacing
                    // any earlier one.
                    wallScreen.cameraHelper = new MediaPicker(wallScreen.appContext, wallScreen);
                    wallScreen.cameraHelper.showOptions();
                }
                else if(TabletMessageViewHolder.this.context instanceof TabletMainActivity)
                {
                    TabletMainActivity mainActivity = (TabletMainActivity) TabletMessageViewHolder.this.context;
                    mainActivity.permissionHelper = new MediaPicker(mainActivity.context, mainActivity);
                    mainActivity.permissionHelper.showOptions();
                }
            }
        });


        TextView peopleAboutProfileEdit = (TextView) view.findViewById(R.id.peopleProfileAboutEdit);
        peopleAboutProfileEdit.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent startEditProfile = new Intent(TabletMessageViewHolder.this.context, UIEditProfile.class);
                TabletMessageViewHolder.this.context.startActivity(startEditProfile);
            }
        });

        //Speciality profile edit.
        TextView peopleSpecialityEdit = (TextView) view.findViewById(R.id.peopleProfileSpecialityEdit);
        peopleSpecialityEdit.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v1)
            {

                Intent startCampaignActivity = new Intent(TabletMessageViewHolder.this.context, UIPeopleWallEditSpecialities.class);

                // Carries the non-empty specialities collected above, so the edit screen starts
                // from the current list.
                startCampaignActivity.putStringArrayListExtra("peopleSpecialitiesList",
                                selectedTags);
                
                TabletMessageViewHolder.this.context.startActivity(startCampaignActivity);
            }
        });
        
        TextView phoneTextView = (TextView) view.findViewById(R.id.peoplePhone);
        if (message.messageSettings.phone != null
                && message.messageSettings.phone.length() > 0) {
            phoneTextView.setVisibility(View.VISIBLE);
            phoneTextView.setText(message.messageSettings.phone);            

            // Only phone numbers are made tappable here; the email field below uses
            // EMAIL_ADDRESSES.
            Linkify.addLinks(phoneTextView, Linkify.PHONE_NUMBERS);
            phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linkifyUrls(phoneTextView);
        } else {
            phoneTextView.setVisibility(View.GONE);
        }

        TextView workPhoneTextView = (TextView) view.findViewById(R.id.peopleWorkNumber);
        if (message.messageSettings.workPhone != null
                && message.messageSettings.workPhone.length() > 0) {
            workPhoneTextView.setVisibility(View.VISIBLE);
            workPhoneTextView.setText(message.messageSettings.workPhone);

            Linkify.addLinks(workPhoneTextView, Linkify.PHONE_NUMBERS);
            workPhoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linkifyUrls(workPhoneTextView);
        } else {
            workPhoneTextView.setVisibility(View.GONE);
        }

        TextView emailTextView = (TextView) view.findViewById(R.id.peopleEmail);
        emailTextView.setText(message.messageSettings.email);

        Linkify.addLinks(emailTextView, Linkify.EMAIL_ADDRESSES);
        phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());
        linkifyUrls(emailTextView);

        // Followers :
        TextView followers = (TextView) view.findViewById(R.id.peopleFollowersTextView);
        if (message.messageSettings.followersCount != null
                && message.messageSettings.followersCount.length() > 0) {
            // The raw count string is shown as is, for example "(12)" after the localized title.
            followers.setText(this.context.getResources().getString(R.string.followers_people_title)+" ("+ message.messageSettings.followersCount+")");
            followers.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // The list opens only when the count is non-blank and not exactly "0". With a
                    // zero count, the label stays tappable but does nothing.
                    if (message.messageSettings.followersCount.toString().trim().length() > 0
                            && !message.messageSettings.followersCount.equalsIgnoreCase("0")) 
                    {                        
                        Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                        startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWERS");
                        startShowPeopleListActivity.putExtra("id", message.messageSettings.userId);

                        TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                    }
                }
            });
        }

        // Followings :
        TextView followings = (TextView) view
                .findViewById(R.id.peopleFollowingsTextView);
        if (message.messageSettings.followingCount != null
                && message.messageSettings.followingCount.length() > 0) {
            followings.setText(this.context.getResources().getString(R.string.following_people_title)+" ("+ message.messageSettings.followingCount+")");
            followings.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    if (message.messageSettings.followingCount.toString().trim().length() > 0
                            && !message.messageSettings.followingCount.equalsIgnoreCase("0")) 
                    {
                        Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                        startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWING");
                        startShowPeopleListActivity.putExtra("id", message.messageSettings.userId);
                        
                        TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                    }
                }
            });
        }

        // Shared Connections
        final TextView sharedConnectionsText = (TextView) view.findViewById(R.id.subjectSharedConnectionsTextview);
        final Button seeAllShareConnectionButton = (Button) view.findViewById(R.id.seeAllShareConnectionButton);
        if (message.messageSettings.userId==AppSettings.getLoggedInUserId()) {

            sharedConnectionsText.setVisibility(View.GONE);
            seeAllShareConnectionButton.setVisibility(View.GONE);

        } else {

            sharedConnectionsText.setVisibility(View.VISIBLE);

            if (message.messageSettings.sharedConnections != null) {

                // If total shared connection > 10, Show See All Button.
                if (message.messageSettings.sharedConnections.totalCount > 10) {

                    seeAllShareConnectionButton.setVisibility(View.VISIBLE);
                    seeAllShareConnectionButton
                            .setOnClickListener(new OnClickListener()
                            {

                                public void onClick(View arg0)
                                {

                                    Intent startShowPeopleListActivity = new Intent( TabletMessageViewHolder.this.context, UISharedConnectionList.class);
                                    startShowPeopleListActivity.putExtra("controller", "SHARED_CONNECTION");
                                    startShowPeopleListActivity.putExtra( "id",message.messageSettings.userId);
                                    TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);

                                }
                            });
                }

                final ArrayList<SharedItem> connectionList = message.messageSettings.sharedConnections.connections;
                final int connectionListSize = connectionList.size();

                if (connectionList != null && connectionListSize > 0)
                {

                    sharedConnectionsText.setVisibility(View.VISIBLE);
                    sharedConnectionsText.setText(this.context.getString(
                            R.string.shared_connection_people_info_text) + " ("
                            + message.messageSettings.sharedConnections.totalCount + ")");

                    final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.sharedConnectionsScrollContainer);
                    scrollView.setVisibility(View.VISIBLE);

                    final LinearLayout linearLayout = new LinearLayout(this.context);

                    for (int i = 0; i < connectionListSize; i++) {

                        final SharedItem item = connectionList.get(i);

                        final LayoutInflater inflater = LayoutInflater.from(this.context);
                        final View viewTemp = inflater.inflate(R.layout.circular_image_container, null);

                        final CircularImageView circularImageViewList = (CircularImageView) viewTemp.findViewById(R.id.profileImage);

                        // Each shared-connection avatar is a 50 dp square.
                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( imageLoader.dpToPx(50), imageLoader.dpToPx(50));
                        final String imageUrl2 = TibbrUtils.extractUrlField(item.imageUrl, 5);
                        loader.with(circularImageViewList).load(imageUrl2,true);

                        //Click listener for individual items.
                        circularImageViewList.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v1)
                            {
                                // The connection's own URL scheme decides which screen opens.
                                Intent startTibbrPeopleWall = new Intent(Intent.ACTION_VIEW, Uri.parse(item.urlScheme));
                                TabletMessageViewHolder.this.context.startActivity(startTibbrPeopleWall);
                            }
                        });

                        linearLayout.addView(circularImageViewList, layoutParams);
                    }

                    scrollView.addView(linearLayout);

                    // Keep the wall's gesture overlay from taking the horizontal scroll.
                    scrollView.setOnTouchListener(new View.OnTouchListener()
                    {
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if (TabletMessageViewHolder.this.context instanceof UIPeopleWallScreen) {
                                ((UIPeopleWallScreen) TabletMessageViewHolder.this.context).gestureOverlay.setEnabled(false);
                            }
                            return false;
                        }
                    });
                }

            }

        }

        // Followers
        final Button seeAllFollowersButton = (Button) view.findViewById(R.id.seeAllFollowersButton);

        if (message.messageSettings.followers != null&&message.messageSettings.followers.size()>0) {

            final ArrayList<User> followersList = message.messageSettings.followers;
            final int followerListSize = followersList.size();

            if (followersList != null && followerListSize > 0)
            {
                final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.peopleFollowersScrollContainer);
                scrollView.setVisibility(View.VISIBLE);

                final LinearLayout linearLayout = new LinearLayout(this.context);

                for (int i = 0; i < followerListSize; i++) {
                    // Each follower avatar is added through addProfileImage, using the same loader
                    // as the profile picture.
                    this.addProfileImage(linearLayout, followersList.get(i),loader);
                }

                scrollView.addView(linearLayout);

            }

            // The count is checked before parsing, so a blank or "0" count never shows the See All
            // button.
            if(message.messageSettings.followersCount.toString().trim().length() > 0 && !message.messageSettings.followersCount.equalsIgnoreCase("0"))
            {
                try
                {
                    // Counts are strings. "11" shows See All, "10" does not, and a value such as
                    // "1,024" fails to parse, so the exception is caught and the button is not
                    // shown.
                    if( Integer.parseInt(message.messageSettings.followersCount.toString().trim()) > 10)
                    {
                        //Show See All Button.
                        seeAllFollowersButton.setVisibility(View.VISIBLE);
                        //Set listener for that button.
                        seeAllFollowersButton.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v1)
                            {
                                Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                                startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWERS");
                                startShowPeopleListActivity.putExtra("id", message.messageSettings.userId);
                                TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                            }
                        });
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

        }

        // Following
        final Button seeAllFollowingButton = (Button)view.findViewById(R.id.seeAllFollowingButton);

        if (message.messageSettings.following != null && message.messageSettings.following.size() > 0)
        {
            final ArrayList<User> followingList = message.messageSettings.following;
            final int followingListSize = followingList.size();

            if (followingList != null && followingListSize > 0)
            {
                final HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.peopleFollowingScrollContainer);
                scrollView.setVisibility(View.VISIBLE);

                final LinearLayout linearLayout = new LinearLayout(this.context);

                for (int i = 0; i < followingListSize; i++)
                {
                    this.addProfileImage(linearLayout, followingList.get(i),loader);
                }

                scrollView.addView(linearLayout);

            }

            // Only a non-empty count other than "0" is parsed.
            if (message.messageSettings.followingCount.toString().trim().length() > 0 && !message.messageSettings.followingCount.equalsIgnoreCase("0"))
            {
                try
                {
                    if(Integer.parseInt(message.messageSettings.followingCount.toString().trim()) > 10)
                    {
                        //Show See All Button.
                        seeAllFollowingButton.setVisibility(View.VISIBLE);

                        //Set listener for that button.
                        seeAllFollowingButton.setOnClickListener(new OnClickListener()
                        {
                            public void onClick(View v1)
                            {

                                Intent startShowPeopleListActivity = new Intent(TabletMessageViewHolder.this.context, UIShowPeopleList.class);
                                startShowPeopleListActivity.putExtra("controller", "TIBBR_USER_FOLLOWING");
                                startShowPeopleListActivity.putExtra("id", message.messageSettings.userId);

                                TabletMessageViewHolder.this.context.startActivity(startShowPeopleListActivity);
                            }
                        });
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        final Button chatButton = (Button) view.findViewById(R.id.peopleChatButton);

        // A case-insensitive "online" shows the available icon, and any other non-empty value
        // shows offline. A null or empty presence leaves the button as the layout defines it.
        if (message.messageSettings.presence != null && message.messageSettings.presence.length() > 0)
        {
            if (message.messageSettings.presence.equalsIgnoreCase("online"))
            {
                chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null,null, this.context.getResources().getDrawable(R.drawable.ic_available));
                chatButton.setText(this.context.getResources().getString(R.string.online_text));
            }
            else
            {
                chatButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null,this.context.getResources().getDrawable(R.drawable.ic_offline));
                chatButton.setText(this.context.getResources().getString(R.string.offline_text));
            }
        }

        chatButton.setOnClickListener(new OnClickListener()
        {

            public void onClick(View v)
            {
                Intent chatScreenIntent = new Intent(TabletMessageViewHolder.this.context, UIChatScreen.class);
                // Open the chat screen without a transition animation.
                chatScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                chatScreenIntent.putExtra("rosterName", message.messageSettings.displayName);
                chatScreenIntent.putExtra("rosterLoginName", message.messageSettings.loginName);
                chatScreenIntent.putExtra("rosterPType", "");

                chatScreenIntent.putExtra("rosterImage", message.messageSettings.profileImageUrl);

                // Add pMode tag.
                if (message.messageSettings.presence != null
                        && message.messageSettings.presence.equalsIgnoreCase("online")) {
                    // An online user's presence string is passed in its original case; any other
                    // presence is sent as "offline".
                    chatScreenIntent.putExtra("pMode",
                            message.messageSettings.presence);
                } else {
                    chatScreenIntent.putExtra("pMode", "offline");
                }

                // The actions extra is false when the action list contains "unfollow", and true
                // otherwise, including when the list is null.
                if (message.messageSettings.actions != null
                        && message.messageSettings.actions.contains("unfollow")) {
                    chatScreenIntent.putExtra("actions", false);
                } else {
                    chatScreenIntent.putExtra("actions", true);
                }

                TabletMessageViewHolder.this.context.startActivity(chatScreenIntent);

            }
        });

        FrameLayout temp = null;
        boolean forCheckedState = false;

        // Only the people wall screen supplies an arc menu container and the pending-approval
        // flag. For any other context, the follow helper receives null and false.
        if(this.context instanceof UIPeopleWallScreen)
        {
            try
            {
                temp = ((UIPeopleWallScreen)this.context).arcMenuContainer;
                forCheckedState = message.messageSettings.pendingApproval;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        //Update the subscription status of the user
        TabletFollowHelper followHelper = new TabletFollowHelper(this.context);
        // The follow controls are bound from the same action list used for the VIP and chat
        // decisions.
        followHelper.bindPeopleWall(message.messageSettings.actions, view, temp, message.messageSettings.userId, forCheckedState);


        // Present no of posts heading.
        TextView postHeading = (TextView) view.findViewById(R.id.peoplePostsLabel);

        // The posts heading is formatted with the user's first name, not the display name.
        postHeading.setText(this.context.getString(R.string.info_peoples_name_post_text,message.messageSettings.firstName));

        Button unfollowTibbrButton = (Button) view.findViewById(R.id.peopleUnfollowButton);

        // Check is tablePeopleWall screen.
        if (this.context instanceof UIPeopleWallScreen)
        {
            // Set the value for the TibbrPeopleWall screen.
            ((UIPeopleWallScreen) this.context).wallOwnerName = message.messageSettings.loginName;
            ((UIPeopleWallScreen) this.context).wallOwnerId = message.messageSettings.firstName+" "+message.messageSettings.lastName;
        }

        // Own profile: hide chat and unfollow, show about, specialities and the edit controls.
        if (message.messageSettings.userId == AppSettings.getLoggedInUserId())
        {
            chatButton.setVisibility(View.GONE);
            unfollowTibbrButton.setVisibility(View.GONE);
            peopleAboutProfileEdit.setVisibility(View.VISIBLE);
            aboutTextView.setVisibility(View.VISIBLE);
            specialitiesText.setVisibility(View.VISIBLE);
            aboutTitleText.setVisibility(View.VISIBLE);
            peopleSpecialityEdit.setVisibility(View.VISIBLE);
        }
        // Another user's profile.
        else {
            if(AppSettings.isChatFeature()){
                chatButton.setVisibility(View.VISIBLE);
            }
            else
                chatButton.setVisibility(View.GONE);

            peopleSpecialityEdit.setVisibility(View.GONE);
            peopleAboutProfileEdit.setVisibility(View.GONE);
            profileImageTakePic.setVisibility(View.GONE);

            // If message.messageSettings.specialities is missing, remove label.
            if (message.messageSettings.specialities == null) {
                specialitiesText.setVisibility(View.GONE);
                specialTags.setVisibility(View.GONE);
            }
        }

        // Show a picked but not yet saved profile picture of the logged-in user.
        if (message.messageSettings.userId == AppSettings.getLoggedInUserId())
        {
            if(this.context instanceof UIPeopleWallScreen)
            {
                if(((UIPeopleWallScreen)this.context).hasPendingFile)
                {
                    HashMap<String, Object> fileInfoTemp = ((UIPeopleWallScreen)this.context).getPendingFileInfo();
                    // The map's "filePath" entry is cast to String. The picked file is shown in
                    // place of the server image until save or cancel is pressed.
                    loader.with(imageView).load(new File((String) fileInfoTemp.get("filePath")));
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    profileImageTakePic.setVisibility(View.GONE);
                }

            }
            else if(this.context instanceof TabletMainActivity)
            {
                if(((TabletMainActivity)this.context).pendingFileFlag)
                {
                    HashMap<String, Object> fileInfoTemp = ((TabletMainActivity)this.context).consumePendingFile();
                    loader.with(imageView).load(new File((String) fileInfoTemp.get("filePath")));
                    saveButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    profileImageTakePic.setVisibility(View.GONE);
                }
            }

        }

        if(this.context instanceof UIPeopleWallScreen)
        {
            // actions is read only when pendingApproval is true, because && short-circuits. The
            // arc menu is hidden only for a pending approval with a "pending" or "follow" action;
            // in every other case it is shown.
            if( (message.messageSettings.pendingApproval == true) && (message.messageSettings.actions.contains("pending") || message.messageSettings.actions.contains("follow")))
            {
                ((UIPeopleWallScreen)this.context).arcMenuContainer.setVisibility(View.GONE);
            }
            else
            {
                ((UIPeopleWallScreen)this.context).arcMenuContainer.setVisibility(View.VISIBLE);
            }
        }
    }

}
