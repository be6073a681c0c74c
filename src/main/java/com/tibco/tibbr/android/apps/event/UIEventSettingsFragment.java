/*
 * Inflates the addevent_external_account_layout as this fragment's view and keeps the hosting
 * activity as its context. Apart from calling the superclass, it does nothing more once the
 * activity is created.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tibco.tibbr.android.R;

public class UIEventSettingsFragment extends Fragment{
	
	Context context;
	
	private View view = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =inflater.inflate(R.layout.addevent_external_account_layout, container, false);
        context = this.getActivity();
        return view;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

}
