/*
 * Handles a tap on a view whose id is a subject index. It collects every icon whose rectangle
 * overlaps the tapped icon into nearbyView.nearbyIndices, which the dialog's item listener later
 * reads. If more than one icon overlaps, it shows a dialog listing them; otherwise it opens the
 * tapped subject's wall.
 */
package com.tibco.tibbr.nearby;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

/*click handler for a subject icon: lists overlapping subjects or opens the tapped one*/
public final class NearbySubjectsViewIconClickListener implements View.OnClickListener
{	
	final NearbySubjectsView nearbyView;

	public NearbySubjectsViewIconClickListener(NearbySubjectsView nearbyView)
	{
		this.nearbyView = nearbyView;
	}
	
	@Override
	public final void onClick(View view)
	{
		// -1 is View.NO_ID; any other id is used directly as an index into iconLayouts and
		// subjectIds.
		if (view.getId() != -1)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nearbyView.iconLayouts[view.getId()].getLayoutParams();
			// The rectangle is built from the layout margins, e.g. left 100, top 40, width 300,
			// height 240 gives (100, 40, 400, 280).
			Rect iconRect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
			Rect tRect = new Rect();
			int tInt = 0;
			
			nearbyView.nearbyIndices.clear();
			for(RelativeLayout.LayoutParams rp : nearbyView.iconParams)				
			{
			    // intersect overwrites tRect with the overlap, so it has to be reset on every
			    // pass.
			    tRect.set(rp.leftMargin, rp.topMargin, rp.leftMargin + rp.width, rp.topMargin + rp.height);
				if(tRect.intersect(iconRect))
				{
				    nearbyView.nearbyIndices.add(Integer.valueOf(tInt));
				}
				// tInt is the position in iconParams, which is also the subject index.
				tInt += 1;
			}
				
			if(nearbyView.nearbyIndices.size() > 1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(nearbyView.context);
				builder.setTitle("Subjects Near you");
				ListView modeList = new ListView(nearbyView.context);
				modeList.setAdapter(nearbyView.new NearbySubjectAdapter(nearbyView.nearbyIndices, nearbyView.context));
				modeList.setOnItemClickListener(nearbyView.itemClickListener);
				builder.setView(modeList);
				builder.create().show();
			}
			else
			{
				//open the specific subject wall
				nearbyView.openSubjectWall(nearbyView.subjectIds.get(view.getId()));
			}
			// Raises the tapped icon above the icons that overlap it.
			nearbyView.iconLayouts[view.getId()].bringToFront();
		}
	}
}
