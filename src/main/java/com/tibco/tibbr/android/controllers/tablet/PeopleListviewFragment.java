/*
 * A list fragment that, once its activity is created, fills itself with ten fixed strings shown in
 * the platform's simple one-line rows.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * List fragment showing a fixed list of sample entries.
 */
public class PeopleListviewFragment extends ListFragment
{
	/**
	 * Row clicks are only passed on to the default ListFragment handling.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		String[] values = new String[] { "Android1", "iPhone1", "WindowsMobile1",
			      "Blackberry1", "WebOS1", "Ubuntu1", "Windows71", "Max OS X1",
			      "Linux1", "OS/21"};
		
	    // The adapter wraps the array directly, so the list always shows exactly these ten
	    // entries.
	    setListAdapter(new ArrayAdapter<String>(getActivity(), 
	            android.R.layout.simple_list_item_1, values));
		
	}
}
