/*
 * Handles an incoming chat message broadcast: it stores the message through ChatDatabaseAdapter,
 * then sends broadcasts so chat lists refresh their content and unread counts. When the sender is
 * not the active conversation, it looks up the sender's roster entry and posts a notification that
 * opens UIChatScreen for that contact. When the sender is the active conversation, it updates that
 * conversation's unread messages instead. Any exception is logged and ends the handling.
 */
package com.tibco.tibbr.android.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.util.Log;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.UIChatScreen;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NotificationHelper;

public class ChatManager extends BroadcastReceiver{
	private Intent chatIntent;
	NotificationManager notificationManager;

    private String dateField = "date";

    @Override
	public void onReceive(final Context context, Intent intent) {
		try {
			//read the incoming message details
			final String message = intent.getStringExtra("messageBody");
			final String chatWith = intent.getStringExtra("chatMsgFrom");
			final String msgFrom = intent.getStringExtra("rosterName");
			final String threadID = intent.getStringExtra("rosterThread");
			final ChatDatabaseAdapter mDatabaseAdapter = new ChatDatabaseAdapter(context);
			// The adapter is closed right after the insert, so each later block opens it again
			// before use and closes it afterwards.
			mDatabaseAdapter.open(false);
			long status = mDatabaseAdapter.insertChatMessagesToDB(dateField, chatWith, msgFrom, context.getString(R.string.me_chat_text), message, 1, threadID);
			mDatabaseAdapter.close();
			Intent updateIntent = new Intent();
			updateIntent.putExtra("chatWith", chatWith);
			// send broadcast
			updateIntent.setAction("com.raweng.chat.notifychatlist");
			context.sendBroadcast(updateIntent);

			Intent cIntent = new Intent();
			// send broadcast
			cIntent.setAction("com.raweng.chat.notifychatlist.NOTIFYCHATLISTUNREADCOUNT");
			context.sendBroadcast(cIntent);


			// Without a sender there is nothing to match against the active conversation, so only
			// the store and the broadcasts happen.
			if(chatWith!=null)
			{

				//display notification when the chat is not the active conversation
				if(AppSettings.getActiveConversation()==null ||(
						AppSettings.getActiveConversation()!=null &&
						!AppSettings.getActiveConversation().equalsIgnoreCase(chatWith))){
					mDatabaseAdapter.open(false);
					mDatabaseAdapter.updateActiveConversation(chatWith, 1);
					// These defaults stay in place when no roster row matches. A sender with no
					// row then uses 0 as both notification id and request code, sharing them with
					// any other such sender.
					int rosterId = 0;
					String rosterLoginName = null;
					String rosterPType = null;
					String rosterUserName = null;

					Cursor cursor = mDatabaseAdapter.fetchARosterEntry(chatWith);
					if(cursor!=null && cursor.moveToFirst()){

						rosterUserName=cursor.getString(cursor.getColumnIndex(ChatDatabaseAdapter.TABLE_ROSTER_FIELD_ROSTER_NAME));
						rosterLoginName = cursor.getString(cursor.getColumnIndex(ChatDatabaseAdapter.TABLE_ROSTER_FIELD_ROSTER_LOGIN_NAME));
						rosterPType=cursor.getString(cursor.getColumnIndex(ChatDatabaseAdapter.TABLE_ROSTER_FIELD_ROSTER_PRESENCE_TYPE));
						rosterId = cursor.getInt(cursor.getColumnIndex(ChatDatabaseAdapter.TABLE_ROSTER_FIELD_ID));
					}
					cursor.close();
					mDatabaseAdapter.close();
					notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

					//get time of notification
					long when = System.currentTimeMillis();

					//get intent for notification handling when it is selected 
					chatIntent = new Intent(context, UIChatScreen.class);
					chatIntent.putExtra("chatWith", chatWith);
					chatIntent.putExtra("rosterName", rosterUserName);
					chatIntent.putExtra("rosterLoginName", rosterLoginName);
					chatIntent.putExtra("rosterPType", rosterPType);
					// Request code rosterId with FLAG_UPDATE_CURRENT gives each contact its own
					// PendingIntent. The newest extras for that contact replace earlier ones.
					final PendingIntent pendingIntent = PendingIntent.getActivity(context, rosterId, chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					//build the notification
					final Notification notificationObj = NotificationHelper.buildNotification(context, msgFrom,msgFrom + " says: " + message, message, pendingIntent);

					//issue notification
					notificationObj.flags = Notification.FLAG_AUTO_CANCEL;
					// OR-ing keeps any defaults the helper already set and adds vibration to them.
					notificationObj.defaults |= Notification.DEFAULT_VIBRATE;
					notificationObj.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


					// Using rosterId as the id makes a new message from the same contact replace
					// that contact's earlier notification rather than add another.
					notificationManager.notify(rosterId, notificationObj);

				}
				// Matches when the sender is the conversation currently open, which is the case
				// the notification branch skips.
				if(AppSettings.getActiveConversation()!=null && AppSettings.getActiveConversation().equalsIgnoreCase(chatWith)){
					mDatabaseAdapter.open(false);

					mDatabaseAdapter.updateUnreadMessages(chatWith);
					mDatabaseAdapter.close();	
				}
			}

		} catch (Exception e) {
			// A failure while reading extras, doing database work or notifying ends the handling
			// here and is not rethrown to the caller.
			Log.e("ChatManager", e.toString());
		}
	}
}
