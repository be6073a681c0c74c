/*
 * Retry button handler that repeats one helper operation, chosen by the code given at
 * construction, and then dismisses the dialog. The code is compared against the helper's action
 * code fields in order, and only the first match runs. Operations that take a leading flag are
 * rerun with true.
 */
package com.tibco.tibbr.android.controllers;

import android.content.DialogInterface;

final class MessageBundleHelperRetryListener
    implements DialogInterface.OnClickListener
{

    @Override
    public final void onClick(DialogInterface dialog, int whichButton)
    {
        // The codes are helper fields compared at run time, so if two fields held the same value,
        // that code would always take the earlier branch.
        if(msg == helper.actionCode101)
            helper.loadPoll(true);
        else
        if(msg == helper.actionCode102)
            helper.loadPoll(true);
        else
        if(msg == helper.actionCode103)
        {
            // Code 103 picks the operation from helper state. If isRefreshing is set, it
            // re-answers with the stored pollAction; otherwise it resubmits the vote using
            // isLoading, which the poll option listener sets to the last checked value.
            if(helper.isRefreshing)
                helper.answerQuestion(true, helper.pollAction);
            else
                helper.submitVote(true, helper.isLoading);
        } else
        if(msg == helper.actionCode104)
            helper.submitVote(true, helper.isLoading);
        else
        if(msg == helper.actionCode105)
            helper.deleteMessage();
        else
        if(msg == helper.actionCode106)
            helper.likeMessage();
        else
        if(msg == helper.actionCode107)
            helper.unlikeMessage();
        else
        if(msg == helper.actionCode108)
            helper.followMessage(true);
        else
        if(msg == helper.actionCode109)
            helper.loadReplies(true);
        else
        if(msg == helper.actionCode110)
            helper.loadAttachments(true);
        else
        if(msg == helper.actionCode111)
            helper.loadAttachments(true);
        else
        if(msg == helper.actionCode112)
            helper.markAsRead(true);
        else
        if(msg == helper.actionCode113)
            helper.loadMessageBundles(true);
        else
        if(msg == helper.actionCode114)
            helper.shareMessage(true);
        else
        if(msg == helper.loadState)
            (helper.new ToggleTask((byte)0)).execute(new Boolean[] {
                Boolean.valueOf(true)
            });
        else
        if(msg == helper.errorWhat)
            (helper.new RetryTask((byte)0)).execute(new Boolean[] {
                Boolean.valueOf(true)
            });
        // Runs after whichever branch matched, including when no code matched.
        dialog.dismiss();
    }

    MessageBundleHelperRetryListener(MessageBundleHelper messagebundlehelper, int i)
    {
        super();
        helper = messagebundlehelper;
        msg = i;
    }

    final MessageBundleHelper helper;
    final int msg;
}
