/*
 * Lists the page names from the "Pages" argument and opens the tapped page's url through an
 * ACTION_VIEW intent. The urls come from the serialized "PagesListModel" list and are matched to
 * the names by row position.
 */
package com.tibco.tibbr.android.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.SubjectPage;

import java.util.ArrayList;
import java.util.Arrays;

public class UIShowPagesListNew extends ListFragment {
	
	private String[] pageNames;
	private ArrayAdapter<String> pagesAdapter;
	private ArrayList<SubjectPage> pageModels = new ArrayList<SubjectPage>();
	private Context activityContext = null;
	View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		  
	
		Bundle arguments = getArguments();
		pageNames = arguments.getStringArray("Pages");
		// The click handler indexes this list by row position, so it must hold the pages in the
		// same order as pageNames.
		pageModels = (ArrayList<SubjectPage>) arguments.getSerializable("PagesListModel");
		rootView=inflater.inflate(R.layout.list_subject_pages, container, false);
		activityContext = getActivity();
		return rootView;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);

	    // open the page's web link in a viewer activity
		Intent webLinkIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(pageModels.get(position).url));
	    // Started through the activity's context; the url string is parsed as given.
	    activityContext.startActivity(webLinkIntent);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		/**
		 *  Create the list of page names passed in the fragment arguments
		 */
		ArrayList<String> linkList = new ArrayList<String>();
		linkList
				.addAll(Arrays.asList(pageNames));

		/**
		 *  Create the Adapter and add the created list to it
		 */
		pagesAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.list_subject_pages_row, linkList);
		setListAdapter(pagesAdapter);	
	}

	
}
