/*
 * Provides the text-selection action mode for a reply: it sets the mode's title, inflates its
 * menu, and on the copy item puts holder.timeLabel's text on the clipboard. The long-click
 * listener sets timeLabel before starting this mode, so the text copied is that of the last
 * long-pressed view.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.ClipboardManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tibco.tibbr.android.R;

final class EventReplyViewHolderCopyActionModeCallback implements ActionMode.Callback {
    final EventReplyViewHolder holder;

    EventReplyViewHolderCopyActionModeCallback(EventReplyViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.menu_copy:
                // "clipboard" is the Context.CLIPBOARD_SERVICE name; any item other than menu_copy
                // falls through and is reported as not handled.
                ClipboardManager clipboard = (ClipboardManager) this.holder.context.getSystemService("clipboard");
                String text = this.holder.timeLabel.getText().toString();
                // Long texts end with a "(continue)" marker that is not copied
                if (text.contains("(" + this.holder.context.getResources().getString(R.string.continue_text) + ")")
                        && this.holder.pendingCount > 1500) {
                    // Cutting at the last occurrence drops the marker and everything after it,
                    // e.g. with continue_text "More", "Long post... (More)" becomes "Long post...
                    // "; when pendingCount is 1500 or less the full text is copied, marker
                    // included.
                    int markerIndex = text.lastIndexOf("(" + this.holder.context.getResources().getString(R.string.continue_text)
                            + ")");
                    if (markerIndex != -1) {
                        text = text.substring(0, markerIndex);
                    }
                }
                clipboard.setText(text);
                // Finishing the mode closes the selection bar once the text is on the clipboard.
                actionMode.finish();
                handled = true;
                return handled;
        }
        handled = false;
        return handled;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater menuInflater = actionMode.getMenuInflater();
        actionMode.setTitle(this.holder.context.getResources().getString(R.string.text_selection_title));
        menuInflater.inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework the menu was not changed during prepare.
        return false;
    }
}
