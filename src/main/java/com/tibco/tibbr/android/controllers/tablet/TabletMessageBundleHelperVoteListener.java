/*
 * Opens the list of people who chose a poll option when that option's view is clicked.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.controllers.UIShowPeopleList;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;

final class TabletMessageBundleHelperVoteListener implements
View.OnClickListener {
final TabletMessageBundleHelper helper;
final PollOption option;
final Poll poll;

TabletMessageBundleHelperVoteListener(
		TabletMessageBundleHelper tabletmessagebundlehelper,
		PollOption polloption, Poll poll1) {
	helper = tabletmessagebundlehelper;
	option = polloption;
	poll = poll1;
}

public void onClick(View view) {
	// A count of zero makes the click do nothing. A count of 3, for example, starts
	// UIShowPeopleList with controller TIBBR_VOTE_LIST plus the poll id and option id.
	if (option.optionUsersCount > 0) {
		Intent intent = new Intent(helper.context, UIShowPeopleList.class);
		intent.putExtra("controller", "TIBBR_VOTE_LIST");
		intent.putExtra("id", poll.id);
		intent.putExtra("optionId", option.id);
		helper.context.startActivity(intent);
	}
}
}
