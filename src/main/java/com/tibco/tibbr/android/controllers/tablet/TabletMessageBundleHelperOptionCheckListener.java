/*
 * Reacts to a poll option being checked or unchecked by updating shared fields on
 * TabletMessageBundleHelper and then calling its updateVoteOption.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;

final class TabletMessageBundleHelperOptionCheckListener implements
android.widget.CompoundButton.OnCheckedChangeListener {
final TabletMessageBundleHelper helper;
final PollOption option;
final TextView optionAnswersTextView;
final ProgressBar optionProgressBar;
final Poll poll;

TabletMessageBundleHelperOptionCheckListener(
		TabletMessageBundleHelper tabletmessagebundlehelper,
		PollOption polloption, TextView textview, ProgressBar progressbar,
		Poll poll1) {
	helper = tabletmessagebundlehelper;
	option = polloption;
	optionAnswersTextView = textview;
	optionProgressBar = progressbar;
	poll = poll1;
}

public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
	// The option's text view and progress bar are stored under its id in the helper's maps,
	// replacing any earlier entry for the same id, so the vote update can find them.
	helper.optionTextViews.put(option.id, optionAnswersTextView);
	helper.optionProgressBars.put(option.id, optionProgressBar);
	helper.loading = false;
	// Checking builds the answer URL from the poll and option ids and sets answering; unchecking
	// builds the unanswer URL and clears answering, so the flag matches the new state.
	if (flag) {
		helper.answering = true;
		TabletMessageBundleHelper tabletmessagebundlehelper = helper;
        TibbrUtils tibbrutils = helper.tibbrUtils;
		tabletmessagebundlehelper.answerUrl = TibbrUtils
				.buildFullUrl(ApiUrls.buildAnswerQuestionUrl(
						poll.id, option.id));

	} else {
		helper.answering = false;
		TabletMessageBundleHelper tabletmessagebundlehelper1 = helper;
        TibbrUtils tibbrutils1 = helper.tibbrUtils;
		tabletmessagebundlehelper1.unanswerUrl = TibbrUtils
				.buildFullUrl(ApiUrls.buildUnanswerQuestionUrl(
						poll.id, option.id));

	}
	// flag is passed on so the helper learns whether this change was a check or an uncheck.
	TabletMessageBundleHelper.updateVoteOption(helper, false, flag);
}
}
