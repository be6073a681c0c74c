package com.tibco.tibbr.android.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;

import com.tibco.tibbr.android.controllers.MainActivity;

import java.util.List;

/**
 * Resume activity brings the main screen back when a task with this activity
 * as its base is running, and finishes otherwise.
 * 
 * 
 */
public class ResumeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	      boolean activityRunning = false;
	      
	      ActivityManager activityManager = (ActivityManager) getSystemService (ACTIVITY_SERVICE);
	      List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE); 

	      for (ActivityManager.RunningTaskInfo task : tasks) {
	        // Matches only a task whose base activity is this exact class in this package.
	        if (task.baseActivity.getPackageName().equals(getPackageName()) && task.baseActivity.getClassName().equals(getClass().getName())) {
	          activityRunning = true;
	          break;
	        }
	      }

	      if (activityRunning) { // bring the task to foreground if it is running
	        Intent launcherIntent = new Intent(this, MainActivity.class);
	        // CLEAR_TOP reuses an existing MainActivity in the task and closes the activities
	        // above it.
	        launcherIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(launcherIntent);
	      } 
	      else {
	        // With no such task, the activity closes without showing anything.
	        finish();
	      }
	}
}
