package com.tibco.tibbr.android.views.tablet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.tablet.SubjectWallActivity;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.controllers.tablet.UIGroupTabletScreen;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallScreen;
import com.tibco.tibbr.android.controllers.tablet.UITabletMessageSearch;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.request.RequestTask3;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View holder for one tablet message row. Like, star and influence requests report back here, and
 * each outcome is passed on to messageHandler as a numeric what code, so the handler's codes must
 * stay in step with this class.
 */
public class TabletMessageViewHolder implements IRequestDelegate, TextCallback {

    public TextView          authorText2;
    private RequestTask3     currentUser;

    public Message2          message;

    private String           currentUserId;
    public TextView          commentButton;

    public transient Context context;

    private Handler          messageHandler;

    public TextView          companyTextView;

    public float             osVersion;

    private RelativeLayout   headerContainer;
    private TextView         headerTitle;

    public ImageView         iconImage;
    private int              pendingOffsetX;
    private int              pendingOffsetY;

    public LinearLayout      contentContainer;
    ArrayList<Message2>      avatarUsers;
    public String            filterKey;
    public int               position;
    public TextView          avatarsLabel;
    ForegroundColorSpan      highlightSpan;
    AlphaAnimation           fadeIn;
    AlphaAnimation           fadeOut;
    TranslateAnimation       slideAnimation;

    public class URLSpanNoUnderlineClickable extends URLSpan {
        public URLSpanNoUnderlineClickable(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // super.updateDrawState first applies the default link underline and color, so these
            // overrides must come after it.
            ds.setUnderlineText(false);
            // This needs context set on the holder, or drawing the span throws.
            ds.setColor(TabletMessageViewHolder.this.context.getResources()
                    .getColor(R.color.mentionColor));
        }
    }

    public class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // The default link color from URLSpan stays, and only the underline is removed.
            ds.setUnderlineText(false);
        }
    }

    /** Animate the between avatar */
    public final void animateSummaryAvatars(final LinearLayout contentLayout,
            final String[] contentLines) {
        // places to store the current positions
        final float[] startingYPosition = new float[contentLayout.getChildCount()];

        for (int index = 0;
                index < contentLayout.getChildCount(); index++) {

            boolean isChildImage = false;

            if (!(contentLayout.getChildAt(index) instanceof TextView)) {
                isChildImage = true;
            }
            if (isChildImage) {
                // Only ImageView children record a position. TextView slots stay 0, and the value
                // is the horizontal X even though the array name says Y.
                startingYPosition[index] = ((ImageView) contentLayout.getChildAt(index)).getX();
            }
        }
        // With fewer than two children nothing animates. Only iconImage moves, sliding from child
        // 0's X to child 1's X over 2 seconds.
        if (contentLayout.getChildCount() > 1) {
            slideAnimation = new TranslateAnimation(startingYPosition[0],
                    startingYPosition[1], 0, 0);
            slideAnimation.setDuration(2000);
            // make the animation stay in effect in it's final destination
            slideAnimation.setFillAfter(true);
            iconImage.startAnimation(slideAnimation);
            slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    avatarsLabel.startAnimation(fadeIn);
                    if (avatarUsers != null) {
                        if (avatarUsers.size() > 1) {
                            // contentLines[1] belongs to the second avatar, so it is only read
                            // when at least two users are present.
                            String avatarLabelText = contentLines[1];
                            // buildSummaryLines always puts a colon after the name. A line without
                            // one would give -1 here and make setSpan throw.
                            int indexColon = avatarLabelText.indexOf(":");
                            SpannableStringBuilder builder = new SpannableStringBuilder(
                                    avatarLabelText);
                            builder.setSpan(highlightSpan, 0, indexColon,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            avatarsLabel.setText(Html.fromHtml(builder
                                    .toString()));
                        }
                    }
                    avatarsLabel.startAnimation(fadeOut);
                    // With three children the icon goes on from child 1 to child 2. Otherwise it
                    // slides back from child 1 to child 0. Either way the end listener calls this
                    // method again, so the loop never stops and positions are re-read each round.
                    if (contentLayout.getChildCount() == 3) {
                        if (startingYPosition.length == 3) {
                            TranslateAnimation slideAnimation1 = new TranslateAnimation(
                                    startingYPosition[1], startingYPosition[2],
                                    0, 0);
                            slideAnimation1.setDuration(2000);
                            slideAnimation1.setFillAfter(true);
                            // start this after 5 seconds
                            slideAnimation1.setStartOffset(5000);
                            iconImage.startAnimation(slideAnimation1);
                            slideAnimation1
                                    .setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationEnd(
                                                Animation animation) {
                                            avatarsLabel
                                                    .startAnimation(fadeIn);
                                            if (avatarUsers != null) {
                                                // Display only first name on center avatar
                                                if (avatarUsers.size() > 0) {
                                                    // After the move to the third avatar, the label
                                                    // shows the first line again.
                                                    String avatarLabelText = contentLines[0];
                                                    int indexColon = avatarLabelText
                                                            .indexOf(":");
                                                    SpannableStringBuilder builder = new SpannableStringBuilder(
                                                            avatarLabelText);
                                                    builder.setSpan(
                                                            highlightSpan, 0,
                                                            indexColon,
                                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                    avatarsLabel.setText(Html
                                                            .fromHtml(builder
                                                                    .toString()));
                                                }
                                            }
                                            avatarsLabel.startAnimation(fadeOut);
                                            // delay and restart the animation
                                            animateSummaryAvatars(
                                                    contentLayout,
                                                    contentLines);

                                        }

                                        @Override
                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        @Override
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }
                                    });

                        }
                    } else {
                        TranslateAnimation slideAnimation2 = new TranslateAnimation(
                                startingYPosition[1], startingYPosition[0], 0, 0);
                        slideAnimation2.setDuration(2000);
                        slideAnimation2.setFillAfter(true);
                        // start this after 5 seconds
                        slideAnimation2.setStartOffset(5000);
                        iconImage.startAnimation(slideAnimation2);
                        slideAnimation2
                                .setAnimationListener(new Animation.AnimationListener() {

                                    @Override
                                    public void onAnimationEnd(
                                            Animation animation1) {
                                        avatarsLabel.startAnimation(fadeIn);
                                        if (avatarUsers != null) {
                                            // Display only first name on center avatar
                                            if (avatarUsers.size() > 0) {
                                                String avatarLabelText = contentLines[0];
                                                int indexColon = avatarLabelText
                                                        .indexOf(":");
                                                SpannableStringBuilder builder = new SpannableStringBuilder(
                                                        avatarLabelText);
                                                builder.setSpan(highlightSpan,
                                                        0, indexColon,
                                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                avatarsLabel.setText(Html
                                                        .fromHtml(builder
                                                                .toString()));
                                            }
                                        }
                                        avatarsLabel.startAnimation(fadeOut);
                                        // delay and restart the animation
                                        animateSummaryAvatars(contentLayout,
                                                contentLines);
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            Animation animation1) {
                                    }

                                    @Override
                                    public void onAnimationStart(
                                            Animation animation1) {
                                    }
                                });
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }

    }

    @Override
    public final void onText(String text) {
        if (text != null &&
                text.equalsIgnoreCase(context.getResources()
                        .getString(R.string.unlike_message_text))) {
            // User wants to unlike the message.
            toggleLike(false);
        } else if (text != null &&
                text.equalsIgnoreCase(context.getResources()
                        .getString(R.string.like_message_text))) {
            // User wants to like the message.
            toggleLike(false);
        }

        /* Open up message detail to view message original message. */
        if (text != null &&
                text.equalsIgnoreCase(context.getResources()
                        .getString(R.string.message_reply_text))) {
            if (this.context instanceof TabletMainActivity) {
                // On My Wall with osVersion at least 5.2, the index passed is position + 1.
                // Elsewhere it is position unchanged.
                if (osVersion >= 5.2f &&
                        AppSettings.getCurrentUrl().equalsIgnoreCase(
                                this.context.getResources().getString(
                                        R.string.filter_my_wall_menu_title))) {
                    ((TabletMainActivity) this.context).onMessageItemClick(
                            position + 1, this.filterKey, true);
                } else {
                    ((TabletMainActivity) this.context).onMessageItemClick(
                            position, this.filterKey, true);
                }
            } else if (this.context instanceof UIPeopleWallScreen) {
                ((UIPeopleWallScreen) this.context).openMessageDetail(position,
                        true);
            } else if (this.context instanceof SubjectWallActivity) {
                SubjectWallActivity.noOp();
            } else if (this.context instanceof UIGroupTabletScreen) {
                ((UIGroupTabletScreen) this.context).openMessageDetail(
                        position, true);
            } else if (this.context instanceof UITabletMessageSearch) {
                ((UITabletMessageSearch) this.context).openMessageDetail(
                        position, true);
            }
        }
    }

    /** Sends a like or unlike request for the message. */
    public final void toggleLike(boolean shouldUseCache) {

        commentButton
                .setEnabled(false);/* Disable button until request returns. */
        // show loading texts if the header is visible
        if (headerContainer != null) {
            this.headerTitle.setText(this.context.getResources().getString(
                    R.string.please_wait_text));
            this.headerContainer.bringToFront();
            this.headerContainer.setVisibility(View.VISIBLE);
        }

        // check if the message is already liked and toggle this state
        if (this.message.actions
                .contains(this.currentUserId)) {
            currentUser = new RequestTask3(this.context);
            currentUser.useCache = shouldUseCache;
            currentUser.delegate = this;
            currentUser
                    .execute(
                            TibbrUtils.buildFullUrl(ApiUrls
                                    .buildUnlikeMessageUrl(this.message.id)),
                            "DELETE", this.context.getResources()
                                    .getString(R.string.unlike_message_text));

        } else {
            currentUser = new RequestTask3(this.context);
            currentUser.useCache = shouldUseCache;
            currentUser.delegate = this;
            currentUser
                    .execute(TibbrUtils.buildFullUrl(ApiUrls
                            .buildLikeMessageUrl(this.message.id)),
                            "PUT", this.context.getResources()
                                    .getString(R.string.like_message_text));
        }
    }

    public final String[] buildSummaryLines(ArrayList<Message2> contentStrings) {

        // this is the common color for text in summary
        highlightSpan = new ForegroundColorSpan(Color.BLUE);
        // animation for making the popup text dismiss after 3 seconds.

        fadeIn = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setDuration(3000);
        fadeOut = new AlphaAnimation(0.0f, 1.0f);
        fadeOut.setDuration(3000);
        // Fixed at three slots. More than three entries throws ArrayIndexOutOfBoundsException, and
        // with fewer the unused slots stay null.
        String[] summaryLines = new String[3];

        for (int index = 0; index < contentStrings.size(); index++) {
            // Each line has the form "fullName:content". For "Ann Lee:Hi", indexOf(":") is 7, so
            // the highlight covers "Ann Lee".
            summaryLines[index] = contentStrings.get(index).user.fullName
                    + ":" + contentStrings.get(index).content;
        }
        return summaryLines;
    }

    protected final void toggleStar(boolean shouldUseCache) {
        // loading text if the header is visible
        if (headerContainer != null) {
            this.headerTitle.setText(this.context.getResources().getString(
                    R.string.please_wait_text));
            this.headerContainer.bringToFront();
            this.headerContainer.setVisibility(View.VISIBLE);
        }

        RequestTask3 starRequest = new RequestTask3(this.context);
        starRequest.useCache = shouldUseCache;
        starRequest.delegate = this;

        // "unstar" is checked before "star". When actions hold neither, no request is sent.
        if (this.message.actions.contains("unstar")) {
            // Unstar the message
            starRequest
                    .execute(TibbrUtils.buildFullUrl(ApiUrls
                            .buildUnstarMessageUrl(this.message.id)),
                            "PUT", "unstar");
        } else if (this.message.actions.contains("star")) {
            // Star the message
            starRequest.execute(TibbrUtils.buildFullUrl(ApiUrls
                    .buildStarMessageUrl(this.message.id)),
                    "PUT", "star");
        }
    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {
        // Code 0 is sent for every failure. Codes 101 to 106 follow only for errors whose message
        // contains "No peer certificate".
        messageHandler.sendEmptyMessage(0);
        if (error != null && request != null && request.getTag() != null) {
            // error is cast to Exception, so a non-Exception error would throw ClassCastException
            // here.
            if (((Exception) error) != null &&
                    ((Exception) error).getMessage() != null) {
                if (((Exception) error).getMessage().contains(
                        "No peer certificate")
                        && request.getTag().equals("star")) {
                    // Codes by tag: star 101, unstar 102, like 103, unlike 104, GET_INFLUENCE_DATA
                    // 106.
                    messageHandler.sendEmptyMessage(101);
                } else if (((Exception) error).getMessage().contains(
                        "No peer certificate")
                        && request.getTag().equals("unstar")) {
                    messageHandler.sendEmptyMessage(102);
                } else if (((Exception) error)
                        .getMessage()
                        .contains("No peer certificate")
                        && request
                                .getTag()
                                .equals(this.context.getResources()
                                        .getString(R.string.like_message_text))) {
                    messageHandler.sendEmptyMessage(103);
                } else if (((Exception) error)
                        .getMessage()
                        .contains("No peer certificate")
                        && request
                                .getTag()
                                .equals(this.context.getResources()
                                        .getString(R.string.unlike_message_text))) {
                    messageHandler.sendEmptyMessage(104);
                } else if (((Exception) error).getMessage().contains(
                        "No peer certificate")
                        && request.getTag().equals("GET_INFLUENCE_DATA")) {
                    messageHandler
                            .sendEmptyMessage(106);
                }
            }
        }
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        // A new Message is made on every call because the handler's queue owns a Message once it
        // is sent.
        Message message = new Message();
        Resources resources = this.context.getResources();

        // tag.equals runs before any null check, so a request without a tag throws here. The later
        // tag != null test is reached only with a non-null tag.
        String tag = request.getTag();
        // handling response for star / unstar and like / unlike
        if (tag.equals("star")) {
            // Success codes: star 5, unstar 6, like 1, unlike 2. Influence data uses 105 below.
            message.what = 5;
            messageHandler.sendMessage(message);
        } else if (tag.equals("unstar")) {
            message.what = 6;
            messageHandler.sendMessage(message);
        } else if (request.getTag().equals(
                resources.getString(R.string.like_message_text))) {
            message.what = 1;
            messageHandler.sendMessage(message);
        } else if (request.getTag().equals(
                resources.getString(R.string.unlike_message_text))) {
            message.what = 2;
            messageHandler.sendMessage(message);

            // influence score
        } else if (tag != null && tag.equals("GET_INFLUENCE_DATA")) {

            try {
                JSONObject json = (JSONObject) request.getResponse().getContent();

                // A null or absent score is read as 0. pendingOffsetX takes current_score and
                // pendingOffsetY takes last_score.
                this.pendingOffsetX = json.isNull("current_score") ? 0
                        : json.getInt("current_score");
                this.pendingOffsetY = json.isNull("last_score") ? 0
                        : json.getInt("last_score");

                // update the UI
                messageHandler
                        .sendEmptyMessage(105);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
