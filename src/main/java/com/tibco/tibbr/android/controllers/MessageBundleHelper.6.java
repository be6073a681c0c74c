package com.tibco.tibbr.android.controllers;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.VideoPlayerInlineActivity;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.Message;
import com.tibco.tibbr.android.model.Question;
import com.tibco.tibbr.android.model.QuestionOption;
import com.tibco.tibbr.android.requests.ApiRequest;
import com.tibco.tibbr.android.utilities.ApiPaths;
import com.tibco.tibbr.android.utilities.AppUtils;
import com.tibco.tibbr.android.utilities.RequestConstants;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

@TargetApi(11)
public final class MessageBundleHelper implements IRequestDelegate {
    /**
     * This map is static, so one map is shared by every instance for the life of the process.
     */
    public static HashMap cache = new HashMap();
    final MessageBundleHelper owner;
    private final int layoutResId;
    final Context context;
    private boolean pollEnded;
    Message message = null;
    /**
     * These maps hold the selected single-select option's vote count view and progress bar, keyed
     * by option id.
     */
    ConcurrentHashMap voteCountViews = new ConcurrentHashMap();
    ConcurrentHashMap<Integer, View> progressBarViews;
    RelativeLayout container;
    private IRequestDelegate requestDelegate;
    Message currentMessage;
    private int count;
    private String baseText = "";
    private String body = "";
    private AppUtils dateFormatter;
    private String statusMessage = null;
    
    Question pageData;
    double latitude;
    private String fileName;          
    private String contentType;
    private String errorMessage;
    boolean isRefreshing;
    private String description;
    private String downloadUrl;        
    private ArrayList<Attachment> attachments;
    		
    // Attendance info
    private TextView rsvpStatusView;
    private TextView attendingCountView;
    private TextView notAttendingCountView;
    private TextView mayBeAttendingCountView;
    
    // Views relevant to the comment layout component
    private ImageView commentIcon;              
    private TextView commentCountView;      
    private TextView commentLabelView;   
    TextView statusText;
    
    // Views relevant to the poll layout component
    private RelativeLayout pollPanel;
    private TextView pollEndedView;
    View selectedProgressBar;
    private LinearLayout checkBoxContainer;
    private LinearLayout radioButtonContainer;
    private RelativeLayout addPollContainer;
    private int maxProgress;
    private Button addOptionButton;
    EditText addOptionEditText;
    
    // Data specific to polling actions
    private View selectedVoteCountView = null;
    private QuestionOption selectedOption = null;
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    
    // Request data
    String pollRequestUrl;
    String pollAction;
    int actionCode;

    /**
     * Rebuilds the poll area from message.question. Multi-select polls use check boxes in
     * checkBoxContainer, single-select polls use rows in radioButtonContainer, and each tap sends
     * an answer or unanswer request for one option.
     */
    private void updatePollView() {

        // Initialise default values
        pollPanel.setVisibility(View.GONE);
        checkBoxContainer.setVisibility(View.GONE);
        radioButtonContainer.setVisibility(View.GONE);
        // The poll views are hidden first, so a message without a question returns with no poll UI
        // showing.
        if (message.question == null) return;

        pollPanel.setVisibility(View.VISIBLE);
        checkBoxContainer = ((LinearLayout) pollPanel.findViewById(R.id.checkBoxesContainer));
        radioButtonContainer = ((LinearLayout) pollPanel.findViewById(R.id.radioButtonContainer));
        addPollContainer = ((RelativeLayout) pollPanel.findViewById(R.id.addPollContainer));
        addOptionButton = ((Button) pollPanel.findViewById(R.id.addPollOptionButton));
        final Button cancelPoll = (Button) pollPanel.findViewById(R.id.cancelPollButton);
        maxProgress = 0;

        pageData = message.question;
        final String expiry = pageData.expiresAt;
        
        // With a null or empty expiresAt, pollEnded keeps whatever value it already had.
        if (expiry != null && expiry.length() > 0) {
            pollEnded = AppUtils.isPastDate(expiry);
        }

        // Show when the poll ended
        if (pollEnded) {
            pollEndedView.setVisibility(View.VISIBLE);
            pollEndedView.setText(context.getResources().getString(R.string.ended_text) + " " + dateFormatter.formatDate(expiry));
        } else
            pollEndedView.setVisibility(View.GONE);

        if (checkBoxContainer.getChildCount() > 0)
            checkBoxContainer.removeAllViews();
        else if (radioButtonContainer.getChildCount() > 0)
            radioButtonContainer.removeAllViews();

        // Total number of votes over all options
        for (int i = 0; i < pageData.options.size(); i++) 
            maxProgress += pageData.options.get(i).optionUsersCount;

        // Render as check boxes (multi select)
        if (pageData.multiSelect) {
            
            // Update visibility
            checkBoxContainer.setVisibility(View.VISIBLE);
            radioButtonContainer.setVisibility(View.GONE);

            // Foreach option
            for (int i = 0; i < pageData.options.size(); i++) {

                // Localise values
                final Question questionRef = pageData;
                // The total is captured in a final local so the listeners and the bar use the
                // value computed for this render.
                final int max = maxProgress;
                final int index = i;
                final QuestionOption optionRef = questionRef.options.get(index);

                // Inflate the view
                final LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.view_poll_multiselect_container, null);
                final CheckBox optionsButton = (CheckBox) view.findViewById(R.id.optionsButton);
                final TextView voteCount = (TextView) view.findViewById(R.id.pollVoteCount);
                final EditText optionTitle = (EditText) view.findViewById(R.id.pollQuestionTitleValue);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

                // Prepare the views
                optionTitle.setSingleLine(false);
                // The singular string is used only for exactly one vote. Zero and counts above one
                // use the plural form.
                if (optionRef.optionUsersCount == 1) 
                    voteCount.setText(context.getResources().getString(R.string.vote_text, optionRef.optionUsersCount));
                else 
                    voteCount.setText(context.getResources().getString(R.string.votes_text, optionRef.optionUsersCount));
                optionTitle.setText(optionRef.optionLabel);

                optionRef.actions.contains("unselect");
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
                // Tapping the vote count toggles the vote. An option whose actions contain
                // "unselect" already holds the user's vote, so the tap unanswers it; any other
                // option is answered.
                voteCount.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (optionRef.actions.contains("unselect")) {
                            isRefreshing = true;

                            pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.unanswerPoll(questionRef.id, optionRef.id));
                            pollAction = "unanswerPoll";
                            MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                            for (int i = 0; i < checkBoxes.size(); i++) 
                                checkBoxes.get(i).setChecked(false);
                            
                        } else {
                            isRefreshing = true;

                            pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.answerPoll(questionRef.id, optionRef.id));
                            pollAction = "answerPoll";
                            MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                            for (int i = 0; i < checkBoxes.size(); i++)
                                checkBoxes.get(i).setChecked(false);
                        }
                    }
                });
                progressBar.setMax(max);
                progressBar.setProgress(optionRef.optionUsersCount);
                progressBar.setTag(optionRef.optionLabel);
                checkBoxContainer.addView(view);

                // Set checked state 
                if (optionRef.actions.contains("unselect"))
                    optionsButton.setChecked(true);

                // Check if the poll has ended
                if (questionRef.expiresAt != null && questionRef.expiresAt.length() > 0)
                    pollEnded = (AppUtils.isPastDate(questionRef.expiresAt));

                if (pollEnded)
                    optionsButton.setEnabled(false);
                else
                    optionsButton.setEnabled(true);

                optionsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only real touches send a request. Calls to setChecked from code, such as
                        // clearing the boxes after a vote, also fire this listener, and isPressed
                        // filters them out.
                        if (buttonView.isPressed()) {
                            if (isChecked) {
                                isRefreshing = true;

                                pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.answerPoll(questionRef.id, optionRef.id));
                                pollAction = "answerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);

                            } else {
                                isRefreshing = true;

                                pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.unanswerPoll(questionRef.id, optionRef.id));
                                pollAction = "unanswerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                            }
                        }
                    }
                });
            }
        }

        else {

            // Update visibility
            radioButtonContainer.setVisibility(View.GONE);
            checkBoxContainer.setVisibility(View.GONE);

            // Foreach poll option
            for (int i = 0; i < pageData.options.size(); i++) {

                // Localise values
                final Question questionRef = pageData;
                final int max = maxProgress;
                final int index = i;
                final QuestionOption optionRef = questionRef.options.get(index);

                // Inflate the view
                final LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.view_poll_single_select_container, null);
                final CheckBox optionsButton = (CheckBox) view.findViewById(R.id.optionsButton);
                // The view id is the option's index, 0 to n-1. The click handler uses it both to
                // look up the option in pageData.options and to find its box in checkBoxes.
                optionsButton.setId(i);
                final TextView voteCount = (TextView) view.findViewById(R.id.pollVoteCount);
                final EditText optionTitle = (EditText) view.findViewById(R.id.pollQuestionTitleValue);
                final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                if (optionRef.optionUsersCount == 1) 
                    voteCount.setText(context.getResources().getString(R.string.vote_text, optionRef.optionUsersCount));
                else
                    voteCount.setText(context.getResources().getString(R.string.votes_text, optionRef.optionUsersCount));
                optionTitle.setSingleLine(false);
                optionTitle.setText(optionRef.optionLabel);
                optionRef.actions.contains("unselect");

                // Should be green
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));
                progressBar.setMax(max);
                progressBar.setProgress(optionRef.optionUsersCount);
                voteCount.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (optionRef.actions.contains("unselect")) {
                            isRefreshing = true;

                            pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.unanswerPoll(questionRef.id, optionRef.id));
                            pollAction = "unanswerPoll";
                            MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                            for (int i = 0; i < checkBoxes.size(); i++)
                                checkBoxes.get(i).setChecked(false);

                        } else {
                            isRefreshing = true;

                            pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.answerPoll(questionRef.id, optionRef.id));
                            pollAction = "answerPoll";
                            MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                            for (int i = 0; i < checkBoxes.size(); i++)
                                checkBoxes.get(i).setChecked(false);
                        }
                    }
                });
                // Only single-select boxes are collected here. These are the boxes the vote
                // handlers clear and re-check.
                checkBoxes.add(optionsButton);

                // Remember the option the user already voted for
                if (optionRef.actions.contains("unselect")) {
                    optionsButton.setChecked(true);
                    progressBar.setTag(optionRef.optionLabel);
                    selectedVoteCountView = voteCount;
                    selectedOption = optionRef;
                    selectedProgressBar = progressBar;
                }

                radioButtonContainer.setVisibility(View.VISIBLE);
                radioButtonContainer.addView(view);
            }

            for (final CheckBox button : checkBoxes) {

                if (pageData.expiresAt != null && pageData.expiresAt.length() > 0)
                    pollEnded = (AppUtils.isPastDate(pageData.expiresAt));
                if (pollEnded) button.setEnabled(false);
                else button.setEnabled(true);

                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        
                        // Take the vote away from the previously selected option
                        if (selectedOption != null && selectedVoteCountView != null) {
                            QuestionOption lastOptionRef = selectedOption;
                            int lastOptionKey = lastOptionRef.id;

                            // This is a local update made before the server answers. The previous
                            // option loses one vote, and the > 0 guard keeps the count from going
                            // below zero.
                            if (lastOptionRef.optionUsersCount > 0) {
                                lastOptionRef.optionUsersCount--;
                                MessageBundleHelper.refreshPollOption(MessageBundleHelper.this, lastOptionRef);
                                ((TextView) selectedVoteCountView).setText(context.getResources().getString(R.string.votes_text, lastOptionRef.optionUsersCount));
                                ProgressBar lastProgressBar = (ProgressBar) selectedProgressBar;
                                // The old drawable's bounds are copied onto the replacement so
                                // that the swapped drawable draws at the same size.
                                Rect bounds = lastProgressBar.getProgressDrawable().getBounds();
                                lastProgressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_states));
                                lastProgressBar.getProgressDrawable().setBounds(bounds);
                                // maxProgress++ passes the current total to setMax and only then
                                // raises the field by one. With a total of 4, this bar gets max 4
                                // and later rows see 5.
                                lastProgressBar.setMax(maxProgress++);
                                lastProgressBar.setProgress(selectedOption.optionUsersCount);
                                // Both view maps are keyed by option id, so the previous option's
                                // entries are removed under its id.
                                progressBarViews.remove(Integer.valueOf(lastOptionKey));
                                voteCountViews.remove(Integer.valueOf(lastOptionKey));
                            }
                        }
                        final int index = v.getId();
                        final QuestionOption optionRef = pageData.options.get(index);
                        RelativeLayout buttonView = (RelativeLayout) radioButtonContainer.findViewById(R.id.pollContainer);
                        voteCountViews.put(optionRef.id, buttonView.findViewById(R.id.pollVoteCount));
                        progressBarViews.put(optionRef.id, buttonView.findViewById(R.id.progressBar));
                        selectedVoteCountView = buttonView.findViewById(R.id.pollVoteCount);
                        selectedOption = optionRef;
                        selectedProgressBar = buttonView.findViewById(R.id.progressBar);

                        // The isPressed check keeps the programmatic setChecked calls below from
                        // sending a second answer or unanswer request.
                        if (v.isPressed()) {
                            if (optionRef.actions.contains("unselect")) {
                                isRefreshing = true;
                                pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.unanswerPoll(pageData.id, optionRef.id));
                                pollAction = "unanswerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                                for (int i = 0; i < checkBoxes.size(); i++)
                                    checkBoxes.get(i).setChecked(false);
                            } else {
                                isRefreshing = true;
                                pollRequestUrl = AppUtils.toAbsoluteUrl(ApiPaths.answerPoll(pageData.id, optionRef.id));
                                pollAction = "answerPoll";
                                MessageBundleHelper.sendPollRequest(MessageBundleHelper.this, false, pollAction);
                                for (int i = 0; i < checkBoxes.size(); i++)
                                    checkBoxes.get(i).setChecked(false);
                                // After every box is cleared, only the tapped option is checked
                                // again, so a single-select poll shows one choice.
                                checkBoxes.get(v.getId()).setChecked(true);
                            }
                        }
                    }
                });
            }   
        }

        // Let others add options while the poll is open
        if (pageData.allowOthersToAddOptions && !pollEnded) {
            addOptionButton.setVisibility(View.VISIBLE);

            addOptionEditText = ((EditText) addPollContainer.findViewById(R.id.addAnOptionTextView));
            addOptionEditText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addOptionEditText.setFocusable(true);
                }
            });

            final Button button = (Button) addPollContainer.findViewById(R.id.addPollButton);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    MessageBundleHelper.toggleAddPoll(MessageBundleHelper.this, false);
                }
            });
            // Opening the entry area hides the add button until the user cancels.
            addOptionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addOptionEditText.setFocusable(true);
                    addOptionButton.setVisibility(View.GONE);
                    addOptionEditText.requestFocus();
                    addPollContainer.setVisibility(View.VISIBLE);
                }
            });
            cancelPoll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    addPollContainer.setVisibility(View.GONE);
                    addOptionEditText.setText("");
                    addOptionButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            addOptionButton.setVisibility(View.GONE);
            addPollContainer.setVisibility(View.GONE);
        }
    }

    // Opens the downloaded attachment, videos and audio in the inline player
    static void openAttachment(MessageBundleHelper helper, boolean refresh) {
        // When no local file path is returned, nothing is opened.
        String localPath = helper.getLocalFile(refresh, helper.downloadUrl);
        if (localPath != null) {
            Intent intent = new Intent("android.intent.action.VIEW");
            // These are substring matches against the content type and are case-sensitive. For
            // example, "video/quicktime" and "audio/mp3" both go to the inline player.
            if (!helper.owner.contentType.contains("video") && !helper.owner.contentType.contains("mp4")
                    && !helper.owner.contentType.contains("avi") && !helper.owner.contentType.contains("mpg")
                    && !helper.owner.contentType.contains("mov") && !helper.owner.contentType.contains("mp3")
                    && !helper.owner.contentType.contains("wav") && !helper.owner.contentType.contains("3gp")) {
                if (!helper.contentType.contains("png") && !helper.contentType.contains("PNG")) {
                    // Without an explicit type, the system resolves a handler from the file URI
                    // alone.
                    intent.setData(Uri.parse("file://" + localPath));
                } else {
                    intent.setDataAndType(Uri.parse("file://" + localPath), "image/png");
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    helper.owner.context.startActivity(intent);
                    try {
                        new ExifInterface(localPath).setAttribute("Orientation", "90");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (ActivityNotFoundException e) {
                    // The extension runs from the last "." to the end of the name, so "report.pdf"
                    // gives ".pdf". A name without a dot makes substring receive -1 and throw.
                    helper.errorMessage = helper.context.getResources()
                            .getString(R.string.no_application_available_to_view_text) + " "
                            + helper.owner.fileName.substring(helper.owner.fileName.lastIndexOf("."), helper.owner.fileName.length()) + " "
                            + helper.context.getResources().getString(R.string.file_text);
                }
            } else {
                Intent playerIntent = new Intent(helper.context, VideoPlayerInlineActivity.class);
                playerIntent.putExtra("fileName", "file://" + localPath);
                playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                helper.owner.context.startActivity(playerIntent);
            }
        }
    }

    /**
     * A null count view means the layout has no comment component, and nothing is updated.
     */
    private void updateCommentCount() {
        if (commentCountView != null) {
            // With zero replies, the count and label are hidden and the plain icon is shown. Any
            // other count shows the number with the selected icon.
            if (message.repliesCount == 0) {
                commentLabelView.setVisibility(View.GONE);
                commentIcon.setImageResource(R.drawable.ic_tib_comments);
                commentCountView.setVisibility(TextView.GONE);
            } else {
                commentIcon.setImageResource(R.drawable.ic_tib_comments_selected);
                commentCountView.setVisibility(TextView.VISIBLE);
                commentCountView.setText("" + message.repliesCount);
            }
        }
    }

    // Shows the wait overlay and sends a PUT request for the current message
    static void sendMessagePut(MessageBundleHelper helper, boolean refresh) {
        // The wait overlay is shown only when a container exists. bringToFront keeps it above the
        // sibling views while the request runs.
        if (helper.container != null) {
            helper.statusText.setText(helper.context.getResources().getString(R.string.please_wait_text));
            helper.container.bringToFront();
            helper.container.setVisibility(View.VISIBLE);
        }
        // The PUT is sent without a body to the current message's path. The response returns to
        // this helper as the request delegate.
        String url = AppUtils.toAbsoluteUrl(ApiPaths.messagePath(helper.currentMessage.id));
        ApiRequest request = new ApiRequest(helper.context);
        request.refresh = refresh;
        request.method = "PUT";
        request.delegate = helper;
        request.execute(url, null, RequestConstants.DEFAULT_OPTIONS);
    }

    // Handle RSVP counts
    private void updateRsvpCounts() {

        // A null status means the user has not responded. Matching ignores case, and an
        // unrecognised status leaves the previous text in place.
        String rsvpState = message.calendar.rsvpStatus;
        if (rsvpState == null) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_not_responded_yet_text));
        else if (rsvpState.equalsIgnoreCase("attending")) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_responded_as_attending_text));
        else if (rsvpState.equalsIgnoreCase("may_be_attending")) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_responded_as_may_be_attending_text));
        else if (rsvpState.equalsIgnoreCase("not_attending")) rsvpStatusView.setText(context.getResources().getString(R.string.rsvp_responded_as_not_attending_text));

        // Set the count text values, preferring the explicit counts when present
        attendingCountView.setText(message.calendar.attendingUsers.size() + " ");
        mayBeAttendingCountView.setText(message.calendar.mayBeAttendingUsers.size() + " ");
        notAttendingCountView.setText(message.calendar.notAttendingUsers.size() + " ");
        if (message.calendar.attendingCount >= 0) attendingCountView.setText(message.calendar.attendingCount + " ");
        if (message.calendar.mayBeAttendingCount >= 0) mayBeAttendingCountView.setText(message.calendar.mayBeAttendingCount + " ");
        if (message.calendar.notAttendingCount >= 0) notAttendingCountView.setText(message.calendar.notAttendingCount + " ");
    }
}
