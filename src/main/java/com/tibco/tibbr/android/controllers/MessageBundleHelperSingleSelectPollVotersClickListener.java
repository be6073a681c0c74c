/*
 * Click handler that, when the option has at least one voter, opens the people list screen in
 * vote-list mode for that poll and option. The poll id and option id are passed as extras.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.Poll;

final class MessageBundleHelperSingleSelectPollVotersClickListener
    implements android.view.View.OnClickListener
{

    @Override
    public final void onClick(View v)
    {
        // A count of zero, for example, makes the click a no-op.
        if(option.optionUsersCount > 0)
        {
            Intent intent = new Intent(helper.context, UIShowPeopleList.class);
            intent.putExtra("controller", "TIBBR_VOTE_LIST");
            intent.putExtra("id", poll.id);
            intent.putExtra("optionId", option.id);
            helper.context.startActivity(intent);
        }
    }

    MessageBundleHelperSingleSelectPollVotersClickListener(MessageBundleHelper messagebundlehelper, PollOption polloption, Poll poll1)
    {
        super();
        helper = messagebundlehelper;
        option = polloption;
        poll = poll1;
    }

    final MessageBundleHelper helper;
    final PollOption option;
    final Poll poll;
}
