package com.tibco.tibbr.android.controllers;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * This TextWatcher is used to watch if "@" or "#" is pressed on SoftKeyboard.
 * Once Pressed it extracts the next two characters and launches the
 * autoComplete activity.
 */
final class MentionTextWatcher implements TextWatcher {

	final MessageEditPostComponent owner;

	/*
	 * Position two characters after the mention start; the search is
	 * launched once the cursor has moved past it.
	 */
	private int checkPosition;

	/**
	 * To init the MentionTextWatcher class.
	 * 
	 * @param desc
	 *            Holds a reference to MessageEditPostComponent Class
	 */
	MentionTextWatcher(MessageEditPostComponent desc) {
		owner = desc;
	}

	/**
	 * Text change starts.
	 * 
	 * @param s
	 *            The CharSequence variable
	 * @param start
	 *            The start position of textchange
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		boolean enabled = AppSettings.isMentions();

		try {
			if (enabled == true) {
				// When text is deleted at the end, start equals the length and charAt throws; the
				// catch below absorbs it.
				if (s.charAt(start) == '@' || s.charAt(start) == '#') {
					owner.mentionStart = start;
					// Example: "@" typed at 5 gives checkPosition 7; after two more characters the
					// cursor is at 8 and the search opens with the text from 6 to 8.
					checkPosition = owner.mentionStart + 2;
					owner.mentionActive = true;
				}
				if (owner.mentionActive && s.length() == owner.mentionStart + 1) {
					owner.mentionQuery = String.valueOf(s);
				}
			}

			if (enabled == true) {
				if (owner.mentionActive
						&& checkPosition == owner.editText.getSelectionStart() - 1
						&& (s.charAt(owner.mentionStart) == '@' || s
								.charAt(owner.mentionStart) == '#')) {
					owner.mentionQuery = s.toString().substring(
							owner.mentionStart + 1, owner.mentionStart + 3);
					// Cleared so each trigger opens the search once. The result returns to
					// the editing or posting screen with request code 64.
					owner.mentionActive = false;
					Intent i = new Intent(owner.context,
							UIListWithSearch.class);
					if (s.charAt(owner.mentionStart) == '@') {
						i.putExtra("type", "mention");
					} else {
						i.putExtra("type", "hashtag");
					}
					i.putExtra("charSearch", owner.mentionQuery);
					((android.app.Activity) owner.context)
							.startActivityForResult(i, 64);
				}
			}

		} catch (Exception exc) {
			exc.printStackTrace();
		}

	}

	/**
	 * This method is overridden from TextWatcher. It is not used.
	 * 
	 * @param s
	 *            The CharSequence variable
	 * @param start
	 *            The start position of textchange
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * This method is overridden from TextWatcher. It is not used.
	 * 
	 * @param s
	 *            The CharSequence variable
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}
}
