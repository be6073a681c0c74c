/*
 * Reacts to a tap on a subject icon layout by finding the other icons it overlaps on screen. The
 * indices of overlapping icons are stored in the shared nearbyView.nearbyIndices list. When two or
 * more icons share the area, that list backs a dialog whose item listener maps a row back to a
 * subject id. A single hit opens the tapped subject's wall instead.
 */
package com.tibco.tibbr.nearby;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

/*click handler for a subject icon: lists overlapping subjects or opens the tapped one*/
public final class NearbySubjectsViewIconLayoutClickListener implements View.OnClickListener
{	
	final NearbySubjectsView nearbyView;

	public NearbySubjectsViewIconLayoutClickListener(NearbySubjectsView nearbyView)
	{
		this.nearbyView = nearbyView;
	}

	@Override
	public final void onClick(View view)
	{
		if (view.getId() != -1)
		{
			// The view id must be a valid subject index, or this lookup and the subjectIds lookup
			// below fail.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nearbyView.iconLayouts[view.getId()].getLayoutParams();
			Rect iconRect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
			Rect tRect = new Rect();
			int tInt = 0;
			
			nearbyView.nearbyIndices.clear();
			for(RelativeLayout.LayoutParams rp : nearbyView.iconParams)
			{
			    // tRect is reused, and intersect changes it to the overlap, so each loop pass sets
			    // it again from that icon's margins and size.
			    tRect.set(rp.leftMargin, rp.topMargin, rp.leftMargin + rp.width, rp.topMargin + rp.height);
				if(tRect.intersect(iconRect))
				{
				    nearbyView.nearbyIndices.add(Integer.valueOf(tInt));
				}
				// tInt counts through iconParams in order, matching subject indices.
				tInt += 1;
			}
			
			//open dialog?
			if(nearbyView.nearbyIndices.size() > 1)
			{
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(nearbyView.context);
				builder.setTitle("Subjects Near you");
				ListView modeList = new ListView(nearbyView.context);
				// The adapter keeps this same list, so rows line up with nearbyIndices positions.
				modeList.setAdapter(nearbyView.new NearbySubjectAdapter(nearbyView.nearbyIndices, nearbyView.context));
				modeList.setOnItemClickListener(nearbyView.itemClickListener);
				builder.setView(modeList);

				//open the list view
				builder.create().show();
			}
			else
			{
				//open the specific subject wall
				nearbyView.openSubjectWall(nearbyView.subjectIds.get(view.getId()));
			}
				
			// Brings the tapped layout to the top of the stack of overlapping icons.
			nearbyView.iconLayouts[view.getId()].bringToFront();
		}
	}
}
