/*
 * Reacts to a poll option's checkbox being toggled by preparing shared helper state and then
 * submitting the vote. First it registers the option's vote count view and progress bar with the
 * helper under the option id and clears the refreshing flag. It then stores the answer URL or the
 * unanswer URL, depending on the new checked state.
 */
package com.tibco.tibbr.android.controllers;

import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

final class MessageBundleHelperPollOptionCheckListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    @Override
    public final void onCheckedChanged(CompoundButton v, boolean checked)
    {
        helper.voteCountViews.put(option.id, voteCountView);
        helper.progressBarViews.put(option.id, progressBar);
        helper.isRefreshing = false;
        if(checked)
        {
            helper.isLoading = true;
            // Checking sets baseUrl while unchecking sets endpoint, so each path leaves the other
            // field as it was.
            helper.baseUrl = TibbrUtils.buildFullUrl(ApiUrls.buildAnswerQuestionUrl(poll.id, option.id));
        } else
        {
            helper.isLoading = false;
            helper.endpoint = TibbrUtils.buildFullUrl(ApiUrls.buildUnanswerQuestionUrl(poll.id, option.id));
        }
        // isLoading now equals checked, and the retry listener passes that same value back into
        // submitVote.
        helper.submitVote(false, checked);
    }

    MessageBundleHelperPollOptionCheckListener(MessageBundleHelper messagebundlehelper, PollOption polloption, TextView textview, ProgressBar progressbar, Poll poll1)
    {
        super();
        helper = messagebundlehelper;
        option = polloption;
        voteCountView = textview;
        progressBar = progressbar;
        poll = poll1;
    }

    final MessageBundleHelper helper;
    final PollOption option;
    final TextView voteCountView;
    final ProgressBar progressBar;
    final Poll poll;
}
