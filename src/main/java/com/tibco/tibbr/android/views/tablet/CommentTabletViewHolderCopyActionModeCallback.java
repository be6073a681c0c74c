/*
 * Supplies the action bar shown while comment text is selected. onCreateActionMode sets the bar's
 * title and inflates its menu. onActionItemClicked copies the text of holder.dateView to the
 * clipboard and then closes the mode. The long-click listener stores the pressed view in
 * holder.dateView before it starts this mode, so the copy acts on whichever text view was long
 * pressed.
 */
package com.tibco.tibbr.android.views.tablet;

import android.content.ClipboardManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tibco.tibbr.android.R;

/** Implementation to handle various actions on the ActionBar for text selection mode **/
public final class CommentTabletViewHolderCopyActionModeCallback implements ActionMode.Callback
{
    final CommentTabletViewHolder holder;

    public CommentTabletViewHolderCopyActionModeCallback(CommentTabletViewHolder commentTabletViewHolder)
    {
        holder = commentTabletViewHolder;
    }

    public final boolean onActionItemClicked(ActionMode actionmode, MenuItem menuitem)
    {
        switch (menuitem.getItemId())
        {
            case R.id.menu_copy:
                ClipboardManager clipboardmanager = (ClipboardManager)holder.context.getSystemService("clipboard");
                String s = holder.dateView.getText().toString();
                // The marker is "(" + continue_text + ")". It is cut only when the text contains
                // it and holder.attachmentCount is above 1500. Everything from its last occurrence
                // onward is dropped: if continue_text were "More", "Hello (More)" would be copied
                // as "Hello ".
                if (s.contains((new StringBuilder("(")).append(holder.context.getResources().getString(R.string.continue_text)).append(")").toString()) && holder.attachmentCount > 1500)
                {
                    int i = s.lastIndexOf((new StringBuilder("(")).append(holder.context.getResources().getString(R.string.continue_text)).append(")").toString());
                    if (i != -1)
                    {
                        s = s.substring(0, i);
                    }
                }
                clipboardmanager.setText(s);
                // Finishing the mode closes the action bar as soon as the copy is done.
                actionmode.finish();
                return true;
        }
        // Any other menu item is reported as not handled.
        return false;
    }

    public final boolean onCreateActionMode(ActionMode actionmode, Menu menu)
    {
        MenuInflater menuinflater = actionmode.getMenuInflater();
        actionmode.setTitle(holder.context.getResources().getString(R.string.text_selection_title));
        menuinflater.inflate(R.menu.activity_main, menu);
        return true;
    }

    public final void onDestroyActionMode(ActionMode actionmode)
    {
    }

    public final boolean onPrepareActionMode(ActionMode actionmode, Menu menu)
    {
        // Returning false tells the framework the menu was not changed.
        return false;
    }
}
