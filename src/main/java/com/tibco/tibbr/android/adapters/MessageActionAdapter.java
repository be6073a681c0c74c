package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.KeyValue;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.TitledMenuViewHolder;

import java.util.ArrayList;

/**
 * ArrayAdapter for the post message menu. This subclass is responsible for
 * displaying the message type options.
 */
public final class MessageActionAdapter extends ArrayAdapter 
{
	private LayoutInflater inflater;
    private ArrayList<KeyValue> messageActions;
    private String lastText = null;
    
    Context context;

    /**
     * Adapter constructor
     * 
     * @param context
     *        - The hosting activity
     * @param messageActions
     *        - The message type options to display
     */
    public MessageActionAdapter(Context context, ArrayList<KeyValue> messageActions)
    {
        // No list is handed to the superclass, so getCount and getItem below read messageActions
        // directly rather than ArrayAdapter's own storage.
        super(context, messageActions.size());
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.messageActions = messageActions;
    }

    @Override
    public final int getCount()
    {
        // A null list reports zero rows instead of throwing.
        return (this.messageActions != null) ? this.messageActions.size() : 0;
    }

    /**
     * Retrieve the object at the given position
     * 
     * @see android.widget.Adapter#getItem(int)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public final Object getItem(int position)
    {
    	Object retval = null;

        if(this.messageActions != null)
        {
            // Positions outside 0..count-1, including negative ones, return null rather than
            // throwing.
            if(0 <= position && position < this.getCount())
            {
            	retval = this.messageActions.get(position);
            }
        }

        return retval;
    }

    /**
     * Builds a row for the given position, reusing row views through the
     * ViewHolder pattern.
     * 
     * @see android.widget.Adapter#getView(int, android.view.View,
     *      android.view.ViewGroup)
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        TitledMenuViewHolder holder;

        // Create a new holder object if a view does not already exist in place
        if(v == null)
        {
            // Inflating against the parent with attachToRoot false gives the row the parent's
            // layout params without adding it; the list adds the row itself.
            v = inflater.inflate(R.layout.grid_row_message_action_small, parent, false);
            holder = new TitledMenuViewHolder();
            holder.titleView           = (TextView) v.findViewById(R.id.messageActionTextView);
            holder.container           = (RelativeLayout) v.findViewById(R.id.messageActionContainer);            
            v.setTag(holder);
        }
        else
        {
            holder = (TitledMenuViewHolder) v.getTag();
        }

        // load our message type object model
        KeyValue o = this.messageActions.get(position);
        
        Context context = this.context;

        try
        {
	        // Assigned first inside the try so the catch block can log through it.
	        holder.store = new TibbrUtils(context);
	
	        // message type name display
	        holder.titleView.setText(o.key);
	        
	        // Matching ignores case, and any value other than "private" or "event" gets the
	        // default selector. A null value throws here and goes to the catch, which finishes the
	        // hosting activity.
	        if(o.value.equalsIgnoreCase("private"))
	        {
	        	holder.container.setBackgroundResource(R.drawable.background_post_menu_private_msg);
	        }
	        else if(o.value.equalsIgnoreCase("event"))
	        {
	        	holder.container.setBackgroundResource(R.drawable.background_post_menu_event);
	        }
	        else
	        {
	        	holder.container.setBackgroundResource(R.drawable.background_post_menu_selector);
	        }
	        
        }
        catch(Exception ex)
        {
        	// The context must be an Activity for the finish below.
        	holder.store.logExceptionReport(holder.logTag, ex);
			Log.e(holder.logTag, ex.toString());
			((Activity) context).finish();
        }
        
        return v;
    }

    @Override
    public final void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }
}
