package com.tibco.tibbr.android.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tibco.tibbr.android.controllers.tablet.UISharePostingTabletScreen;
import com.tibco.tibbr.android.utilities.TibbrUtils;

/**
 * Class to decide whether to load tablet version of message share screen.
 */
public class UIDecideShareScreen extends Activity {
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forwards this intent's extras to the tablet or phone share screen, then finishes so this
		// routing screen leaves no back-stack entry.
		if(TibbrUtils.isTablet(UIDecideShareScreen.this)){
			Intent intent = new Intent(this, UISharePostingTabletScreen.class);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
		}else{
			Intent intent = new Intent(this, UISharePostingScreen.class);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);	
		}
		finish();
	}
	
}
