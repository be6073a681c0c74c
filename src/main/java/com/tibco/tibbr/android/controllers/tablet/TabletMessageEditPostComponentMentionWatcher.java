/*
 * Watches the editor text for '@' and '#'. Once two characters follow the trigger, it opens the
 * search list with those two characters as the query. It writes mentionStartIndex, mentionActive
 * and searchText on the component, and addMention later uses them to replace the typed query with
 * the chosen name. Nothing happens unless mentions are enabled in AppSettings.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.tibco.tibbr.android.controllers.UIListWithSearch;
import com.tibco.tibbr.android.utilities.AppSettings;

/**
 * EditText listener: to handle '@' and '#'
 */
final class TabletMessageEditPostComponentMentionWatcher implements TextWatcher {
	private final TabletMessageEditPostComponent component;
	
	TabletMessageEditPostComponentMentionWatcher(TabletMessageEditPostComponent paramTabletMessageEditPostComponent) {
		this.component = paramTabletMessageEditPostComponent;
	}



	/**
	 * Offset two past the trigger. The search opens when the selection start is one past this
	 * offset.
	 */
	private int mentionEndIndex;

	@Override
	public final void afterTextChanged(Editable s) {


	}



	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {


	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {

		boolean hasMention = AppSettings.isMentions();

		try {
		
			
			if (hasMention) {

				// Check if a mention or hashtag is started
				if (s.charAt(start) == '@' || s.charAt(start) == '#') {
					// start is the offset of the inserted text, so a trigger is seen only when it
					// is the first character of the change.
					component.mentionStartIndex = start;
					this.mentionEndIndex = component.mentionStartIndex +1 +1;

					component.mentionActive = true;
				}

				// Fill the searchtext
				if (component.mentionActive
						&& s.length() == component.mentionStartIndex + 1) {
					// When the trigger is the last character, the whole text is stored; for
					// example "hi @" with the trigger at 3. The two-character query replaces it
					// later.
					component.searchText = String.valueOf(s);
				}

				// Example: '@' at offset 3 gives mentionEndIndex 5. When the selection start
				// reaches 6, offsets 4 to 6 ("jo" in "hi @jo") become the query. The trigger
				// character is checked again here.
				if (component.mentionActive
						&& this.mentionEndIndex == component.messageEditText
						.getSelectionStart() - 1
						&& (s.charAt(component.mentionStartIndex) == '@'  || s.charAt(component.mentionStartIndex) == '#')) {

					component.searchText = s.toString().substring(component.mentionStartIndex +1, component.mentionStartIndex +3);

					// Deactivate the mention now
					component.mentionActive = false;

					// The result comes back to the screen with request code 64. The context must
					// be a UITabletMessageEditPost; otherwise the cast fails and the exception is
					// only printed.
					Intent intent = new Intent(component.context, UIListWithSearch.class);

					if (s.charAt(component.mentionStartIndex) == '@') {

						intent.putExtra("type", "mention");
					} else {

						intent.putExtra("type", "hashtag");

					}
					intent.putExtra("charSearch", component.searchText);
					((UITabletMessageEditPost) component.context)
					.startActivityForResult(intent, 64);

				}
			}
		} catch (Exception e) {
			// Index errors end up here and are only printed, for example charAt(start) after a
			// deletion at the end of the text.
			e.printStackTrace();
		}
	}

}
