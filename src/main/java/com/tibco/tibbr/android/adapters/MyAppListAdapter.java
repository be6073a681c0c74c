/*
 * Shows a list of apps, one row per SubjectInfo with an icon and a name. Rows come in through
 * addItem or addItems; the paging and request callbacks do nothing, and the count and page size
 * they report are 0. getView prefers a remote icon loaded through imageHelper and falls back to a
 * drawable. imageHelper is public and has to be assigned before rows are drawn.
 */
package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.SubjectInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.BaseViewHolder;
import com.androidquery.AQuery;

import java.util.ArrayList;

/**
 * ListView adapter for displaying my apps
 */
public final class MyAppListAdapter extends ArrayAdapter<SubjectInfo> implements IDataSource,IRequestDelegate 
{
    private ArrayList<SubjectInfo> items; 
    public AQuery imageHelper;  
    private int layoutResId;
    public Context context;
        
	/**
	 * The item must be a SubjectInfo or the cast throws.
	 */
	public final void addItem(Object item) 
	{
		this.add((SubjectInfo)item);
	}

	@Override
	public final void addItems(ArrayList<?> items) 
	{
		for(SubjectInfo result : (ArrayList<SubjectInfo>)items)
		{	
			this.add(result);
		}
	} 
	
	@Override
	public final void clearItems() 
	{
		this.clear();
	}
    
	@Override
	public final void onRequestFinished(IURLRequest request)
	{
		
	}
	
	@Override
	public final void onRequestFailed(Object results, IURLRequest request)
	{
		
	} 
	
	@Override
	public final void setTotalCount(int page) 
	{
		
	}
	
	/**
	 * Reports 0 whatever the list holds; getCount gives the real row count.
	 */
	@Override
	public final int getItemCount()
	{
		return 0;
	}
	
	@Override
	public final int getPageSize()
	{
		return 0;
	}
	
	/**
     * Initialize adapter with context and data items
     * @param context Application context
     * @param items Data items
     */
    public MyAppListAdapter(final Context context, final ArrayList<SubjectInfo> items) 
    {
		super(context, R.layout.list_row_my_app, items);

		this.context = context;
		this.layoutResId = R.layout.list_row_my_app;
		this.items = items; 
    }


    /**
     * get a view that displays the data at the specified position in the data set
     * @param position Position in the data set
     * @param convertView Recycled view
     * @param parent Parent view
     * @return View displaying data for this row
     */
    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) 
    {
		View newView = convertView;
		BaseViewHolder vh;
		
		if (null == convertView) 
		{
			newView = LayoutInflater.from(this.context).inflate(layoutResId, parent, false);
			vh = new BaseViewHolder(context);
			vh.avatar = (ImageView) newView.findViewById(R.id.appImageView);	    
		    vh.title = (TextView) newView.findViewById(R.id.appNameTextView);
			newView.setTag(vh);
		}
		else 
		{
			// Both the title and the avatar are reset so a recycled row never keeps the previous
			// app's icon when neither iconUrl nor icon is set.
			vh = (BaseViewHolder) newView.getTag();  
			vh.title.setText("");
			vh.avatar.setImageDrawable(null);
		}
		
		SubjectInfo appSubject = items.get(position);
		// Points the shared AQuery at this row; it is pointed again at the avatar before loading.
		AQuery imgLoader = imageHelper.id(newView);
		
		try
		{
			// A non-null iconUrl wins over a drawable icon; AQuery loads it with memory and file
			// caching on, no target width and no fallback image.
			if(appSubject.iconUrl != null)   
		    {
				imgLoader.id(vh.avatar).image(TibbrUtils.extractUrlField(appSubject.iconUrl, 3), true, true, 0, 0);
		    }
			else if(appSubject.icon != null)
			{
				vh.avatar.setImageDrawable(appSubject.icon);
			}
			 
	        // A null name leaves the title blank from the reset above.
	        if(vh.title != null && appSubject.name != null)       
	        {    
	        	vh.title.setText(appSubject.name);  
	        }    
		}  
		catch(Exception ex)  
		{
			// A failure while binding is logged and the holder's context, which must be an
			// Activity, is finished.
			vh.utils.logExceptionReport(vh.tag, ex);
			Log.e(vh.tag, ex.toString());
			((Activity)vh.context).finish();
		} 
		
		return newView;
    }


}
