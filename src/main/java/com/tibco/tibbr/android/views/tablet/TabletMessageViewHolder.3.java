package com.tibco.tibbr.android.views.tablet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.TextCallback;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Poll;
import com.tibco.tibbr.android.model.PollOption;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.FormSubmitTask;
import com.tibco.tibbr.android.ui.LinkEnabledTextView;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import java.util.ArrayList;

public class TabletMessageViewHolder implements IRequestDelegate, TextCallback
{
	public transient Context context;
	public RelativeLayout actionBar;
	public String authorName;
	public TextView authorText, authorText2;
	public ImageView pictureImage;
	public TextView contentText;
	public TextView likersSeparatorText, bodyText2;
	public TextView dateText, shareText, moreAnswersText;
	public TibbrUtils imageLoader;
	private String currentUserId;
	public Message2 message;
	public TextView answerText;
	public LinkEnabledTextView firstLikerView, moreLikesView, secondLikerView;
	private ArrayList<User> likeEntries;
	public ImageView answerIcon;
	public LinearLayout checkBoxesContainer, pollSingleContainer, pollContainer;
	public TextView companyTextView;
	public TextView commentButton;
	public TextView avatarsLabel;
	public float osVersion;
	public String filterKey;
	ForegroundColorSpan highlightSpan;
	
	private void showAnswers(Message2 message, final int position)
	{
		actionBar.setVisibility(View.VISIBLE);
		actionBar.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (context instanceof TabletMainActivity)
				{
					// From osVersion 5.2 on, the activity receives position + 1 rather than
					// position, so the index the activity expects differs by one between the two
					// ranges.
					if (osVersion < 5.2F)
					{
						((TabletMainActivity) context).onListItemClick(position, filterKey);
					}
					else
					{
						((TabletMainActivity) context).onListItemClick(position + 1, filterKey);
					}
				}
			}
		});

		// A zero answerCount invites a first answer even if the answers list is non-null.
		if (message.query.answerCount == 0)
		{
			answerText.setText("");
			answerText.setText(context.getResources().getString(R.string.be_first_toanswer_Text));
			moreAnswersText.setVisibility(View.GONE);
		}
		else if(message.query.answers != null && message.query.answers.size()>0)
		{
			// Only the first entry of the answers list is read; the wording assumes it is the
			// accepted, top-voted or newest answer.
			Message2 mostRecentAnswer = message.query.answers.get(0);
			if (!mostRecentAnswer.answer.accepted)
			{
				// most recent answers, if none of them has been accepted as
				// correct answer;
				if (mostRecentAnswer.answer.voteCount > 0)
				{
					// display the highest voted one;
					answerText.setText("");
					answerText.setText(context.getResources().getString(R.string.most_voted_answer_Text, mostRecentAnswer.user.fullName));
				}
				else
				{
					// if not the most voted one, display most recent
					answerText.setText("");
					answerText.setText(context.getResources().getString(R.string.most_recent_answer_Text, mostRecentAnswer.user.fullName));
				}
			}
			else
			{
				// accepted answers in first position!
				answerText.setText("");
				answerText.setText(context.getResources().getString(R.string.answer_accepted_Text, mostRecentAnswer.user.fullName));
			}

			// more answers button;
			if (message.query.answerCount > 1)
			{
				moreAnswersText.setVisibility(View.VISIBLE);
				// The first answer is already summarised, so the rest are counted: answerCount 4
				// shows "3 more".
				int remainingAnswers = message.query.answerCount - 1;
				String queryText = context.getResources().getString(R.string.more_answer_Text, remainingAnswers);
				moreAnswersText.setText(queryText);
			}
			else
			{
				moreAnswersText.setVisibility(View.GONE);
			}
		}
		else
		{
			answerText.setVisibility(View.GONE);
			moreAnswersText.setVisibility(View.GONE);
		}
		
	}

	/*
	 * URL span drawn without underline, in the mention colour.
	 */
	public class URLSpanNoUnderlineClickable extends URLSpan
	{
		/**
		 * This is an inner class because updateDrawState reads the holder's context, so the
		 * holder's context must be set before the span is drawn.
		 */
		public URLSpanNoUnderlineClickable(String url)
		{
			super(url);
		}

		@Override
		public void onClick(View view)
		{
			super.onClick(view);
		}

		@Override
		public void updateDrawState(TextPaint ds)
		{
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
			ds.setColor(context.getResources().getColor(R.color.mentionColor));
		}
	}

	private void addMultiSelectPoll(Poll poll, int i, int maxVotes)
	{
		PollOption pollOption = poll.options.get(i);
		// Inflated with no parent and added to checkBoxesContainer further down.
		View multiSelectPollView = LayoutInflater.from(context).inflate(R.layout.view_poll_multiselect_container, null);
		CheckBox optionsButton = (CheckBox) multiSelectPollView.findViewById(R.id.optionsButton);
		TextView pollVoteCount = (TextView) multiSelectPollView.findViewById(R.id.pollVoteCount);
		EditText pollQuestionTitleValue = (EditText) multiSelectPollView.findViewById(R.id.pollQuestionTitleValue);
		ProgressBar progressBar = (ProgressBar) multiSelectPollView.findViewById(R.id.progressBar);
		
		// A count of exactly 1 uses the singular string; 0 and every other count use the plural.
		if(pollOption.optionUsersCount == 1)
		{
			pollVoteCount.setText(context.getResources().getString(R.string.vote_text, pollOption.optionUsersCount));
		}
		else
		{
			pollVoteCount.setText(context.getResources().getString(R.string.votes_text, pollOption.optionUsersCount));
		}
	
		
		pollQuestionTitleValue.setSingleLine(true);
		pollQuestionTitleValue.setEllipsize(TextUtils.TruncateAt.END);
		
		pollQuestionTitleValue.setText(pollOption.optionLabel);
		// An option whose actions offer "unselect" is one the current user has already chosen, so
		// its box is shown checked.
		if (pollOption.actions.contains("unselect"))
		{
            progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));			
			optionsButton.setChecked(true);
		}
		else
		{
			progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));			
			optionsButton.setChecked(false);
		}
		// The bar is scaled to maxVotes: with maxVotes 10 and 3 votes it is 30% full. A maxVotes
		// of 0 leaves the bar empty.
		progressBar.setMax(maxVotes);
		progressBar.setProgress(pollOption.optionUsersCount);
		progressBar.setTag(pollOption.optionLabel);
		
		checkBoxesContainer.addView(multiSelectPollView);
		// The checkboxes only display the choice; they take no input here.
		optionsButton.setClickable(false);
		optionsButton.setEnabled(false);
	}

	static void showCommunityRedirectDialog(TabletMessageViewHolder holder, String communityName, String redirectTarget)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
		// The dialog cannot be dismissed by back or outside touch; one of the two buttons must be
		// chosen.
		builder.setCancelable(false);
		// Message is the localised prompt, a space, the community name and a question mark.
		builder.setMessage(holder.context.getString(R.string.community_redirect_text) + " " + communityName + "?");
		builder.setPositiveButton(holder.context.getString(R.string.yes_button),
				new CommunityRedirectConfirmListener(holder, redirectTarget, communityName));
		builder.setNegativeButton(holder.context.getString(R.string.no_text_button),
				new CommunityRedirectCancelListener(holder));
		builder.show();
	}

	private void updateLikes()
	{
		// Float.valueOf("4.1") is 4.1F. From that version on the count comes from likesCount;
		// below it, from the size of the likers list.
		if (osVersion >= Float.valueOf("4.1"))
		{
			if (message.likesCount > 0)
			{
				// The selected icon and colour are used when actions contain the current user's
				// id.
				if (message.actions.contains(currentUserId))
				{
					commentButton.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel, 0, 0, 0);

				}
				else
				{
					commentButton.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0, 0, 0);
				}
				if (message.likesCount > 0)
					commentButton.setText(message.likesCount + "");
				else
					commentButton.setText("");
			}
			else
			{
				commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0, 0, 0);
				commentButton.setText("");
			}
		}
		else
		{
			if (message.likers.size() > 0)
			{
				if (message.actions.contains(currentUserId))
				{
					commentButton.setTextColor(context.getResources().getColor(R.color.gray_comment));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel, 0, 0, 0);

				}
				else
				{
					commentButton.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0, 0, 0);
				}

				commentButton.setText(message.likers.size() + "");
			}
			else
			{
				commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0, 0, 0);
				commentButton.setText("");
			}
		}
	}

	private synchronized void showLatestAnswersDelayed(final LinearLayout imagesLayout, 
			final  ArrayList<Message2> messages)
	{
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, normally the UI thread.
		final Handler mhandler = new Handler();
		// synchronized covers only the scheduling; run() executes 2000 ms later without the lock,
		// reading the messages list as it is then.
		mhandler.postDelayed(new Runnable()
		{  
			@Override
			public void run() 
			{
				String[] result = buildAnswerSummary(messages);

				if(messages!=null  && messages.size()>0)
				{
					// result[0] must contain ':'; if it does not, indexOf returns -1 and setSpan
					// throws.
					int index = result[0].indexOf(":");
					SpannableStringBuilder sb = new SpannableStringBuilder(result[0]);
					sb.setSpan(highlightSpan, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					avatarsLabel.setText(Html.fromHtml(sb.toString()));
				}
				addDelayedSummary(imagesLayout, result);	
			}
		}, 2000);
	}

	// replaces the view's URL spans with non-underlined ones
	private void linkifyUrls(TextView view) 
	{
		URLSpan[] spans;
		// The view's text must already be a Spannable, or this cast throws ClassCastException.
		Spannable spannable = (Spannable) view.getText();
		spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		// getSpans returns an array, so removing and adding spans inside the loop does not disturb
		// the iteration.
		for (URLSpan span : spans) 
		{
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			span = new URLSpanNoUnderlineClickable(span.getURL());
			// The replacement covers the same start and end as the removed span, so the link text
			// is unchanged.
			spannable.setSpan(span, start, end, 0);
		}
		view.setText(spannable);
	}

	private void addSingleSelectPoll(Poll poll, final int i, int maxVotes)
	{
		PollOption pollOption = poll.options.get(i);
		final View singleSelectPollView = LayoutInflater.from(context).inflate(R.layout.view_poll_single_select_container, null);
        CheckBox optionsButton = (CheckBox) singleSelectPollView.findViewById(R.id.optionsButton);
		// The checkbox id is set to the option index so each option in the container has a
		// distinct id.
		optionsButton.setId(i);			
		TextView pollVoteCount = (TextView) singleSelectPollView.findViewById(R.id.pollVoteCount);
		EditText pollQuestionTitleValue = (EditText) singleSelectPollView.findViewById(R.id.pollQuestionTitleValue);
		ProgressBar progressBar = (ProgressBar) singleSelectPollView.findViewById(R.id.progressBar);
		
		pollQuestionTitleValue.setSingleLine(true);
		pollQuestionTitleValue.setEllipsize(TextUtils.TruncateAt.END);
		
		if(pollOption.optionUsersCount == 1)
		{
			pollVoteCount.setText(context.getResources().getString(R.string.vote_text, pollOption.optionUsersCount));
		}
		else
		{
			pollVoteCount.setText(context.getResources().getString(R.string.votes_text, pollOption.optionUsersCount));
		}		
		pollQuestionTitleValue.setText(pollOption.optionLabel);
		if (pollOption.actions.contains("unselect"))
		{
            progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));			
			
		}
		else
		{
			progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_bar_status_green));						
		}
		
		progressBar.setMax(maxVotes);
		progressBar.setProgress(pollOption.optionUsersCount);
		// Only the option the user chose is checked and tagged with its label; the others keep no
		// tag.
		if(pollOption.actions.contains("unselect"))
    	{
    		optionsButton.setChecked(true);
    		progressBar.setTag(pollOption.optionLabel);
    	}
        
		optionsButton.setClickable(false);
		optionsButton.setEnabled(false);
				
		// The container is made visible as soon as any option is added.
		pollSingleContainer.setVisibility(View.VISIBLE);
		pollSingleContainer.addView(singleSelectPollView);
	}
	
	private synchronized void updateAnswerSummary(final ArrayList<Message2> messages)
	{
		String[] result = buildAnswerSummary(messages);
		// With no replies the answer icon is hidden and the summary label is left as it was.
		if (message.replies.size() > 0)
		{
			if(messages!=null  && messages.size()>0)
			{
				// Same rule as the delayed path: result[0] must contain ':'.
				int index = result[0].indexOf(":");
				SpannableStringBuilder sb = new SpannableStringBuilder(result[0]);
				sb.setSpan(highlightSpan, 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				avatarsLabel.setText(Html.fromHtml(sb.toString()));
			}
		}
		else
		{
			answerIcon.setVisibility(View.GONE);
		}
	}

	private void updateStarIcon()
	{
		if (message.actions.contains("unstar"))
		{
			pictureImage.setImageResource(R.drawable.ic_tib_star_selected);
		}
		else
		{
			pictureImage.setImageResource(R.drawable.ic_tib_star);
		}
	}
	
	private void loadInfluenceData(boolean cacheable)
	{
		String urlStr = TibbrUtils.buildFullUrl(ApiUrls.buildInfluenceDataUrl(message.messageSettings.messageId));
		FormSubmitTask task = new FormSubmitTask(this.context);
		// A retry from the certificate dialog passes true here.
		task.cacheable = cacheable;
		task.httpMethod = "GET";
		task.delegate = this;
		// The tag lets the delegate callback tell this response from other requests.
		task.submit(urlStr,null,"GET_INFLUENCE_DATA");
	}
	

	public final void updateLikersView()
	{

		// Any exception, including an index error on likeEntries, is only printed, leaving the
		// views partly updated.
		try
		{
			// Everything is hidden first so a reused holder keeps nothing from the previous
			// message; the branches below show only what the count needs.
			firstLikerView.setVisibility(View.GONE);

			likersSeparatorText.setVisibility(View.GONE);

			moreLikesView.setVisibility(View.GONE);

			secondLikerView.setVisibility(View.GONE);
			authorText.setVisibility(View.GONE);

			if (message.likesCount > 0)
			{
				firstLikerView.setVisibility(View.VISIBLE);

				likersSeparatorText.setVisibility(View.VISIBLE);

				moreLikesView.setVisibility(View.VISIBLE);
				authorText.setVisibility(View.VISIBLE);

				// When the current user's id is among the actions, the current user is listed
				// first as "You".
				if (message.actions.contains(currentUserId))
				{
					commentButton.setTextColor(context.getResources().getColor(R.color.gray_comment));
					firstLikerView.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					likersSeparatorText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					authorText.setTextColor(context.getResources().getColor(android.R.color.darker_gray));
					secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					moreLikesView.setTextColor(context.getResources().getColor(R.color.link_blue_color));

					authorText.setVisibility(View.VISIBLE);
					// With three or more likes two names are shown and the rest counted: 5 likes
					// shows "You," a second name and "3 more".
					if (message.likesCount >= 3)
					{
						// if message has more than 2 like entries;
						secondLikerView.setVisibility(View.VISIBLE);
						likersSeparatorText.setVisibility(View.VISIBLE);
						// set first entry as current one!!!
						firstLikerView.setText(context.getResources().getString(R.string.you_text) + ",");

						// display the second entry;
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likeEntries.get(0).fullName))
						{
							secondLikerView.setText(likeEntries.get(0).fullName);
						}
						else
						{
							secondLikerView.setText(likeEntries.get(1).fullName);
						}
						moreLikesView.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));

					}
					else if (message.likesCount == 2)
					{ // only two likes!
						likersSeparatorText.setVisibility(View.VISIBLE);
						secondLikerView.setVisibility(View.GONE);

						// display the first entry first!
						firstLikerView.setText(context.getResources().getString(R.string.you_text));

						// display the scond name;
						if (!AppSettings.getUserFullName().equalsIgnoreCase(likeEntries.get(0).fullName))
						{
							moreLikesView.setText(likeEntries.get(0).fullName);
						}
						else
						{
							moreLikesView.setText(likeEntries.get(1).fullName);
						}

					}
					else if (message.likesCount == 1)
					{
						//if only you liked it, you should set first name you; 
						firstLikerView.setText(context.getResources().getString(R.string.you_text));
						likersSeparatorText.setVisibility(View.GONE);
						moreLikesView.setVisibility(View.GONE);
						secondLikerView.setVisibility(View.GONE);

					}
				}
				else
				{
					commentButton.setTextColor(Resources.getSystem().getColor(android.R.color.darker_gray));

					firstLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));

					moreLikesView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					secondLikerView.setTextColor(context.getResources().getColor(R.color.link_blue_color));
					// Without the current user, the first two entries of likeEntries are shown in
					// order, so the list must hold at least min(likesCount, 2) entries.
					if (message.likesCount >= 3)
					{
						secondLikerView.setVisibility(View.VISIBLE);

						// display the first entry;
						firstLikerView.setText(likeEntries.get(0).fullName + ",");
						likersSeparatorText.setVisibility(View.VISIBLE);
						
						// display the second entry;
						secondLikerView.setText(likeEntries.get(1).fullName);
						// display the count of the remaining likes;
						moreLikesView.setText(message.likesCount - 2 + " "
								+ context.getResources().getString(R.string.more_small_text));

						authorText.setVisibility(View.VISIBLE);
					}
					else if (message.likesCount == 2)
					{
						secondLikerView.setVisibility(View.GONE);
						// display the first entry;
						firstLikerView.setText(likeEntries.get(0).fullName);
						likersSeparatorText.setVisibility(View.VISIBLE);
						// display the second entry;
						moreLikesView.setText(likeEntries.get(1).fullName);

						authorText.setVisibility(View.VISIBLE);
						
					}
					else if (message.likesCount == 1)
					{
						// display the first entry;
						firstLikerView.setText(likeEntries.get(0).fullName);
						likersSeparatorText.setVisibility(View.GONE);
						moreLikesView.setVisibility(View.GONE);
						secondLikerView.setVisibility(View.GONE);

						authorText.setVisibility(View.VISIBLE);

					}

				}

			}

			// The like button is updated after the names, using the same rules as updateLikes.
			if (message.likesCount > 0)
			{
				if (message.actions.contains(currentUserId))
				{
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like_sel, 0, 0, 0);

				}
				else
				{
					commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_multiple_like, 0, 0, 0);
				}
				commentButton.setText(message.likesCount + "");
			}
			else
			{
				commentButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tib_like1x, 0, 0, 0);
				commentButton.setText("");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * show server certificate trust error dialog;
	 */
	public final void showCertificateErrorDialog(final int errorCode)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		// Not cancelable: the user must either retry or log out.
		builder.setCancelable(false);
		builder.setTitle(this.context.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(this.context.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(this.context.getString(R.string.yes_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Codes 101 and 102 retry the profile picture upload, 103 and 104 retry the
				// request, and 106 reloads influence data, each passing true. Any other code only
				// dismisses the dialog.
				if(errorCode == 101)
				{
					uploadProfilePicture(true);
				}	
				else if(errorCode == 102)
				{
					uploadProfilePicture(true);
				}
				else if(errorCode == 103)
				{
					retryRequest(true);
				}
				else if(errorCode == 104)
				{
					retryRequest(true);
				}
				else if(errorCode == 106)
				{
					loadInfluenceData(true);
				}
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(this.context.getString(R.string.no_text_button), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Declining the certificate logs the user out.
				imageLoader.logout(context);

				dialog.dismiss();

			}
		});
		builder.show();
	}
}
