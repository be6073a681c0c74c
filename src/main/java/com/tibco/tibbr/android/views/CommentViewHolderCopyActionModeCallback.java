package com.tibco.tibbr.android.views;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tibco.tibbr.android.R;

/**
 * Custom implementation of the ActionMode callback
 * It adds custom 'copy' action for the text selection on the message.
 *
 */
public final class CommentViewHolderCopyActionModeCallback implements ActionMode.Callback {

    /**
     * The outer view holder
     */
    final CommentViewHolder holder;

    /**
     * Used for binding this class
     * @param holder the outer view holder
     */
    public CommentViewHolderCopyActionModeCallback(CommentViewHolder holder) {
        this.holder = holder;
    }

    /**
     * Copies the selected text to the clipboard, without the trailing "continue" label.
     */
    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_copy:
                ClipboardManager clipboard = (ClipboardManager) holder.context.getSystemService(Context.CLIPBOARD_SERVICE);
                String clipBoardContent = holder.dateText.getText().toString();

                // The "(continue)" label is cut only when scrollPosition is above 1500; below that
                // the text is copied exactly as shown.
                if (clipBoardContent.contains("("+holder.context.getResources().getString(R.string.continue_text)+")") && holder.scrollPosition > 1500) {
                    // The last occurrence is used, so a matching label earlier in the body stays.
                    // With "abc (L)", where L is continue_text, the copy is "abc " and keeps the
                    // trailing space.
                    int firstIndex = clipBoardContent.lastIndexOf("("+holder.context.getResources().getString(R.string.continue_text)+")");
                    if( firstIndex != -1) {
                        clipBoardContent = clipBoardContent.substring(0, firstIndex);
                    }
                }

                clipboard.setText(clipBoardContent);
                mode.finish();
                return true;
        }
        // Items other than copy are not handled here and fall through to the system.
        return false;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {

        final MenuInflater menuInflater = mode.getMenuInflater();
        mode.setTitle(holder.context.getResources().getString(R.string.text_selection_title));
        menuInflater.inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {

    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {

        // Returning false tells the framework the menu was not changed.
        return false;
    }
}
