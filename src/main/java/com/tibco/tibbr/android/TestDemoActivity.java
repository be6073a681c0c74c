/*
 * Shows the view_current_stats layout and does nothing else.
 */
package com.tibco.tibbr.android;

import android.app.Activity;
import android.os.Bundle;

public class TestDemoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_current_stats);
		
		
	}
}
