/*
 * Shows a list of labels as rows of the event_posted_to_text_view layout, with each row's text set
 * from the label's value. Rows are inflated only when Android offers no recycled view, and each
 * row keeps a ViewHolder in its tag. Later calls reuse that holder instead of searching the row
 * again.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tibco.tibbr.android.R;

import java.util.ArrayList;

public final class EventAdapter extends ArrayAdapter {
    
    private LayoutInflater inflater;
    
    /**
     * The same list is handed to the superclass, and getCount, getItem and getView read it
     * directly, so it must not be null.
     */
    public ArrayList<EventMessageBundleHelper.Label> items = null;
    
    /**
     * Holds the row's TextView in the row's tag, so a recycled row skips findViewById.
     */
    public final class ViewHolder {
        
        public TextView label;
        
    }
    
    public EventAdapter(Context context, ArrayList<EventMessageBundleHelper.Label> items) {
        super(context, R.layout.event_posted_to_text_view, items);
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        return this.items.size();
        
    }
    
    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an item's id changes when items before it are added or
        // removed.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        ViewHolder holder;
        
        // Only rows inflated here carry a ViewHolder tag, so every recycled view reaching the else
        // branch is expected to come from this adapter.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.event_posted_to_text_view, null);
            holder.label = (TextView) convertView.findViewById(R.id.textViewItem);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        holder.label.setText(this.items.get(position).value);
        
        return convertView;
    }
}
