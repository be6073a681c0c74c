package com.tibco.tibbr.android.views;

import android.content.ClipData;
import android.content.Intent;
import android.view.View;

import com.tibco.tibbr.android.model.MenuModel;

/**
 * Starts a drag on long press, packing the row's MenuModel into an intent inside a ClipData so
 * that handleDrop can read it back.
 */
public final class MenuRowLongClickListener implements View.OnLongClickListener {

    final DraggableMenuStrip strip;

    public MenuRowLongClickListener(DraggableMenuStrip draggableMenuStrip) {
        strip = draggableMenuStrip;
    }

    @Override
    public final boolean onLongClick(View view) {
        // layout drag row start
        // shadow built from the pressed view
        View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);

        // create an intent that will carry the menuModel
        Intent newRowIntent = new Intent(
                "my Action");

        // get menuModel from the view's tag
        MenuModel menuModel = (MenuModel) view.getTag();

        // The extra key must match the one handleDrop reads.
        newRowIntent.putExtra("com.tibco.tibbr.android.menuModel", menuModel);

        ClipData.Item item = new ClipData.Item(newRowIntent);
        String[] cp = {"mime"};
        ClipData newRow = new ClipData(
                "clipData", cp, item);

        // drag and drop
        view.startDrag(newRow, shadowBuilder,
                view, 0);

        // Returning true consumes the long press.
        return true;
    }
}
