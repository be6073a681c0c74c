/*
 * Adapts a list of NearbyPlace objects into check-in rows, inflating a fresh row view on every
 * getView call. The row at selectedPosition gets a different check-in image from the others. Every
 * row shows the place vicinity, but the first two rows replace the place name with fixed captions.
 */
package com.tibco.tibbr.android.adapters2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.tablet.NearbyPlace;

import java.util.ArrayList;

public final class LocationListAdapter extends ArrayAdapter<NearbyPlace> {

    /**
     * This is the same list handed to the superclass, so getView reads from the list that the
     * adapter's own add and insert calls change.
     */
    ArrayList<NearbyPlace> items;
    private Context context;
    /**
     * Index of the row drawn with the selected check-in image. As an int field it starts at 0, so
     * the first row counts as selected until a caller sets another index.
     */
    public int selectedPosition;
   

    public LocationListAdapter(Context context, ArrayList<NearbyPlace> items) {
        super(context,R.layout.rawlayoutforuimessagepost, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.rawlayoutforuimessagepost, null);

        LocationViewHolder holder = new LocationViewHolder();
        holder.textView = (TextView)row.findViewById(R.id.mytextview);
        holder.positionView = (TextView)row.findViewById(R.id.mytextviewithPosition);
        holder.imageView = (ImageView)row.findViewById(R.id.imageViewwithholder);
        
        row.setTag(holder);
        
        
        NearbyPlace myObject = items.get(position);
        // To track which checkin is selected by the user
        if(position == selectedPosition)
        {
            holder.imageView.setImageResource(R.drawable.checkinewforplace);
            
        }
        else
        {
        
        	holder.imageView.setImageResource(R.drawable.newcheckin);
            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(myObject.name);
        }
        holder.textView.setVisibility(View.VISIBLE);
        holder.textView.setText(myObject.name);
        holder.positionView.setText(myObject.vicinity);
         
        // Position 0 replaces the name with a caption followed by placeId on a second line, and
        // position 1 with the city caption. Rows from position 2 onward keep the name set above.
        switch(position)
        {
            case 0:
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText("Your Location is\n"+myObject.placeId);
            break;
            case 1:
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText("Your Curent City is");
                break;
        }
        
        return row;
    }

    public final class LocationViewHolder {
    	TextView textView;
    	TextView positionView;
        ImageView imageView;
    }
}
