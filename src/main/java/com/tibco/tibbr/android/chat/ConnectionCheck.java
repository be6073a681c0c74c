/*
 * Broadcast receiver that only records the intent's "error" extra in a field, so each broadcast
 * overwrites the previous value.
 */
package com.tibco.tibbr.android.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class ConnectionCheck extends BroadcastReceiver{
String errorMessage;
ServiceConnection serviceConnection = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		errorMessage = intent.getStringExtra("error");
		
		
		
	}	

}
