/*
 * Opens an editor for a message that is already posted, looks it up by id in one of two static
 * caches chosen by the fromView extra, and hands a TabletMessageEditPostComponent the screen's
 * views, the message id and the message's subjects as mentions. All wiring happens in onCreate,
 * and sending goes through a click listener that holds the message. Mentions picked on another
 * screen come back through onActivityResult with request code 64 and are passed to the component.
 * The component is only created when a cached message was found.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.agilsun.editor.customview.CustomEditText;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.helpers.tablet.ReplyActionsViews;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.ui.AdjustableViews;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;

/**
 * Tablet screen that edits a posted message or reply (extras: messageId, fromView "header" for a
 * message from AdjustableViews.editMessagesById, "reply" for a reply from
 * ReplyActionsViews.editMessageCache). The text is sent by {@link TabletMessageEditPostComponent}
 * as a PUT to the message edit URL; the component calls {@link #onEditFinished()} when the server
 * answered.
 */
public class UITabletMessageEditPost extends FragmentActivity {

	public RelativeLayout loadingContainer;

	public TextView loadingText;

	private TabletMessageEditPostComponent component;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_message_edit_post);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		// The overlay starts hidden and is also handed to the component as its progress layout and
		// status text.
		loadingContainer.setVisibility(View.GONE);

		String fromView = getIntent().getStringExtra("fromView");
		// With no extra, the message is looked up in AdjustableViews.editMessagesById.
		if (fromView == null) {
			fromView = "header";
		}
		// A missing extra gives id 0.
		int messageId = getIntent().getIntExtra("messageId", 0);
		// Only "reply", compared ignoring case, picks the reply cache, and any other value picks
		// the header cache.
		Message2 message = ("reply".equalsIgnoreCase(fromView) ? ReplyActionsViews.editMessageCache
				.get(messageId) : AdjustableViews.editMessagesById.get(messageId));
		// When nothing is cached under the id, the screen closes before any view is wired, and the
		// return skips the rest of onCreate.
		if (message == null) {
			finish();
			return;
		}

		component = new TabletMessageEditPostComponent(this, fromView);
		component.utils = new TibbrUtils(this);
		component.messageEditText = (CustomEditText) findViewById(R.id.messageEditText);
		component.sendButton = (Button) findViewById(R.id.sendButton);
		component.mentionLayout = (LinearLayout) findViewById(R.id.mentionLayout);
		component.progressLayout = loadingContainer;
		component.statusText = loadingText;
		component.messageModelId = message.id;
		// The four lists are new for each screen, and the subject loop keeps them aligned by
		// index, one entry per subject in each.
		component.selectedNames = new ArrayList<String>();
		component.mentionIds = new ArrayList<Integer>();
		component.mentionTypes = new ArrayList<String>();
		component.mentionNames = new ArrayList<String>();

		// The message keeps its subjects: they are sent again in front of the text.
		for (Subject2 subject : message.subjects) {
			component.selectedNames.add(subject.name);
			component.mentionIds.add(subject.id);
			component.mentionTypes.add("s");
			component.mentionNames.add(subject.name);
		}
		// The author's login becomes the only selected name when the message has no subjects, and
		// the three mention lists then stay empty.
		if (component.selectedNames.isEmpty() && message.user != null && message.user.login != null) {
			component.selectedNames.add(message.user.login);
		}

		// Plain content wins, and richContent is used only when content is null. HTML is reduced
		// to its text, so "<b>hi</b>" shows as "hi".
		String text = message.content != null ? message.content : message.richContent;
		component.messageEditText.setText(text == null ? "" : Html.fromHtml(text).toString());
		component.messageEditText.setEventBack(component.visibilityListener);
		component.messageEditText.setOnClickListener(component.editorClickListener);
		component.messageEditText.setOnFocusChangeListener(new TabletMessageEditPostComponentMentionFocusListener(component));
		component.messageEditText.addTextChangedListener(new TabletMessageEditPostComponentMentionWatcher(component));
		component.sendButton.setOnClickListener(new TabletMessageEditPostComponentSendClickListener(component, message));

		ImageView cancel = (ImageView) findViewById(R.id.menuBackActionBar);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Runs last, after every listener on the edit text is attached.
		component.resetFocus();
	}

	/** The server answered the edit; the component has broadcast the new model. */
	public final void onEditFinished() {
		finish();
	}

	/**
	 * Closes the screen exactly as onEditFinished does.
	 */
	public final void finishPosting() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 64: a person or subject picked for the mention being typed
		if (requestCode == 64 && resultCode == RESULT_OK && data != null && !data.getBooleanExtra("isHashTag", false)) {
			// Hash tag picks are ignored, and a result without "id" passes 0.
			component.addMention(data.getIntExtra("id", 0), data.getStringExtra("username"), data.getStringExtra("type"));
		}
	}
}
