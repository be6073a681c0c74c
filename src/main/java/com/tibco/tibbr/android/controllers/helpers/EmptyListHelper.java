package com.tibco.tibbr.android.controllers.helpers;

import android.content.Context;
import android.view.View;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;

/**
 * A View Helper class from which container provide empty text messages and more to the adapters 
 * to display when the list is empty or when there are no more more items available .
 */
public final class EmptyListHelper{
	
	Context context;

	String emptyText;
	
	public EmptyListHelper(Context context) {

		this.context = context;
		
	}
	
	/**
	 * Sets the text which is shown when the container is empty or
	 * there are not more items available
	 *
	 * @param feedCount
	 * @param responseCount
	 * @param classType
	 * @param listDelegate
	 */
	public void setEmptyText(int feedCount, int responseCount, String classType, IListDelegate listDelegate) {
		
		//If we do not have any items
		if(responseCount == 0) {
			
			if(classType.equals("TIBBR_MESSAGES")) {
				
				emptyText = context.getString(R.string.no_messages_text);
				
			} else if(classType.equals("TIBBR_PEOPLES")) {
				
				emptyText = context.getString(R.string.no_people_text);
					
			} else if(classType.equals("TIBBR_SUBJECTS")) {
				
				emptyText = context.getString(R.string.no_subjects_text);
					
			} 
			// The empty view is hidden and the list kept visible even when there are no items.
			// getEmptyView must not be null here.
			if (listDelegate != null) {
				listDelegate.getListView().getEmptyView().setVisibility(View.GONE);
				listDelegate.getListView().setVisibility(View.VISIBLE);
			}
			
		//If requested limit items have been added
		} else if (responseCount==feedCount){
			
			if(classType.equals("TIBBR_MESSAGES")) {
				
				emptyText = context.getString(R.string.no_more_messages_text);								
				
			} else if(classType.equals("TIBBR_PEOPLES")) {
				
				emptyText = context.getString(R.string.no_more_people_text);								
					
			} else if(classType.equals("TIBBR_SUBJECTS")) {
				
				emptyText = context.getString(R.string.no_more_subjects_text);								
					
			} 
			
		}
		
	}
	
}
