/*
 * Handles taps on a subject label whose view id holds the subject index. It compares the tapped
 * subject's icon rectangle with every icon rectangle and stores the intersecting indices in
 * nearbyView.nearbyIndices. With more than one match, a dialog lists them and a row opens that
 * subject's wall through nearbyView.itemClickListener. Otherwise the tapped subject's wall opens
 * directly.
 */
package com.tibco.tibbr.nearby;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

/*click handler for a subject icon: lists overlapping subjects or opens the tapped one*/
public final class NearbySubjectsViewLabelClickListener implements View.OnClickListener
{	
	final NearbySubjectsView nearbyView;

	public NearbySubjectsViewLabelClickListener(NearbySubjectsView nearbyView)
	{
		this.nearbyView = nearbyView;
	}
	
	@Override
	public final void onClick(View view)
	{
		// Views without an id (-1) are ignored.
		if (view.getId() != -1)
		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nearbyView.iconLayouts[view.getId()].getLayoutParams();
			// The rectangle runs from (leftMargin, topMargin) to the margins plus width and
			// height.
			Rect iconRect = new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
			Rect tRect = new Rect();
			int tInt = 0;
			
			nearbyView.nearbyIndices.clear();
			for(RelativeLayout.LayoutParams rp : nearbyView.iconParams)
			{
			    // The rectangle is reset each pass because intersect leaves the overlap in tRect.
			    tRect.set(rp.leftMargin, rp.topMargin, rp.leftMargin + rp.width, rp.topMargin + rp.height);
				if(tRect.intersect(iconRect))
				{
				    nearbyView.nearbyIndices.add(Integer.valueOf(tInt));
				}
				tInt += 1;
			}
				
			// The list passes by reference, so itemClickListener reads the indices filled above.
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

			// Raises the tapped icon above its neighbours.
			nearbyView.iconLayouts[view.getId()].bringToFront();
		}
	}
}
