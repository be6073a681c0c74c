package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.agilsun.editor.customview.CustomEditText;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.views.MessageViewHolder;

import java.util.ArrayList;

/**
 * Edits a posted message or reply (extras: messageId, fromView "header" or "reply"). The message
 * comes from MessageViewHolder.messageMap; the PUT is sent by MessageEditPostClickListener and
 * MessageEditPostComponent calls onEditFinished when it is done.
 */
public class UIMessageEditPost extends Activity {

	private MessageEditPostComponent component;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_message_edit_post);
		int messageId = getIntent().getIntExtra("messageId", 0);
		String fromView = getIntent().getStringExtra("fromView");
		Message2 message = MessageViewHolder.messageMap.get(messageId);
		if (message == null) {
			finish();
			return;
		}
		component = new MessageEditPostComponent(this, fromView == null ? "header" : fromView);
		component.editText = (CustomEditText) findViewById(R.id.editPostEditText);
		component.optionsLayout = (LinearLayout) findViewById(R.id.editPostOptions);
		component.sendButton = (Button) findViewById(R.id.editPostSendButton);
		component.progressOverlay = (RelativeLayout) findViewById(R.id.editPostProgressOverlay);
		component.progressText = (TextView) findViewById(R.id.editPostProgressText);
		component.ArrayListOfMentionIDs = new ArrayList<Integer>();
		component.ArrayListOfMentionType = new ArrayList<String>();
		component.ArrayListOfMentionNames = new ArrayList<String>();
		component.postAreaNames = new ArrayList<String>();
		component.oldMessageModelId = message.id;
		for (Subject2 subject : message.subjects) {
			component.postAreaNames.add(subject.name);
		}
		if (component.postAreaNames.isEmpty() && message.user != null && message.user.login != null) {
			component.postAreaNames.add(message.user.login);
		}
		// Collects the mentions of the stored text; the editor then shows each one as "@name".
		String stored = message.richContent != null ? message.richContent : message.content;
		if (stored == null) {
			stored = "";
		}
		component.mentionStart = 0;
		component.parseMentions(stored);
		component.editText.setText(stored.replaceAll("@\\[[^:\\]]*:\\d+\\|([^\\]]*)\\]", "@$1"));
		component.editText.addTextChangedListener(new MentionTextWatcher(component));
		component.editText.setOnFocusChangeListener(new MessageEditFocusChangeListener(component));
		component.sendButton.setOnClickListener(new MessageEditPostClickListener(component, message));
		component.focusEditor();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 64: a person, subject or group picked in UIListWithSearch for the "@" just typed.
		if (requestCode == 64 && resultCode == RESULT_OK && intent != null) {
			component.addMention(intent.getIntExtra("id", 0), intent.getStringExtra("username"),
					intent.getStringExtra("type"));
		}
	}

	/** Called by MessageEditPostComponent once the edit is saved. */
	public void onEditFinished() {
		component.hideKeyboard();
		setResult(RESULT_OK);
		finish();
	}
}
