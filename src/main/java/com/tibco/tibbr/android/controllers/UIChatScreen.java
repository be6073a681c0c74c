/*
 * Shows one conversation with a roster contact, sends new messages through the bound
 * ConnectionService, and keeps the contact's presence icon current. onCreate reads the contact
 * from the intent extras and makes sure a roster row exists for it. It then cancels that contact's
 * notification, loads the messages and sets the presence icon. onResume registers the broadcast
 * receivers and binds the service, and onPause undoes both. Receivers call loadMessages or
 * updatePresenceIcon, which share the database adapter and the cursor fields. ChatListAdapter
 * binds each message row and makes links to posts, subjects, users and groups on the configured
 * domain open the matching screen.
 */
package com.tibco.tibbr.android.controllers;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GestureOverlayView.OnGesturePerformedListener;
import android.gesture.Prediction;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.chat.IConnectionService;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * The gesture listener lets a recognised swipe on the overlay that wraps the layout close the
 * screen.
 */
public class UIChatScreen extends ListActivity implements
		OnGesturePerformedListener {
	ChatDatabaseAdapter database;
	TextView userNameView;
	public EditText messageInput;
	private Button sendButton;
	public static String currentChatId = "";
	String currentChatLogin = null;
	private TibbrUtils deviceHelper = new TibbrUtils(this);
	private AQuery imageLoader;
	/**
	 * Backs the current list adapter. loadMessages replaces it and closes the previous cursor, and
	 * onDestroy closes the last one.
	 */
	private Cursor messageCursor;
	String rosterName = null;
	String rosterLoginName = null;
	String rosterPType = null;
	private String presenceType;
	private String presenceMode;
	private ImageView presenceImage;
	/**
	 * Only holds a cursor while getAvatarUrl runs; its finally block closes it and sets it back to
	 * null.
	 */
	private Cursor avatarCursor;
	/**
	 * Stays open between calls: each updatePresenceIcon closes the previous cursor before querying
	 * again, and onDestroy closes the last one.
	 */
	private Cursor presenceCursor;
	Context context = this;
	/**
	 * Row count from the last loadMessages, handed back to the caller in the result intent built
	 * by onBackPressed.
	 */
	private int messageCount;
	private Cursor rosterCursor;
	private String rosterImage;
	private String pMode;
	private GestureLibrary gestureLibrary;
	private GestureOverlayView gestureOverlay;
	private Intent connectionIntent;
	/**
	 * Created on the first onResume and reused for every later bind; onPause unbinds it.
	 */
	private ServiceConnection serviceConnection = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it stays null until the
	 * first bind completes. If sendMessage runs while it is null, the resulting exception lands in
	 * its outer catch, which returns false.
	 */
	IConnectionService connectionService;
	Boolean notifyFlag = false;
	/**
	 * Read from the "actions" extra. On tablets it makes onDestroy delete unknown roster entries.
	 */
	private boolean actionsEnabled = false;

	// Broadcast receiver to update the screen if currently related chat
	// arrive.
	private BroadcastReceiver chatListReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context arg0, Intent intent) {

			// Reloads only when the broadcast's contact matches the active conversation, ignoring
			// case. onPause sets the active conversation to null, so nothing reloads while it is
			// null.
			String chatWith = intent.getStringExtra("chatWith");
			if (AppSettings.getActiveConversation() != null) {
				if (AppSettings.getActiveConversation().equalsIgnoreCase(
						chatWith)) {
					loadMessages(chatWith);
				}
			}
		}
	};
	// Broadcast receiver to update the screen when new coming chat arrive.
	private BroadcastReceiver fillChatListReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context arg0, Intent intent) {

			String chatWith = intent.getStringExtra("chatWith");

			// Reloads with the broadcast's contact unconditionally, whichever conversation this
			// screen currently shows.
			loadMessages(chatWith);

		}
	};

	BroadcastReceiver connectionFailedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Does nothing until the service is bound. Otherwise it passes the chat port from
			// AppSettings to setStatus.
			if (connectionService != null) {
				try {
					connectionService.setStatus(AppSettings.getChatPort());
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		}
	};
	private BroadcastReceiver activeConversationReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context arg0, Intent intent) {
			try {
				// Refreshes the icon for the contact on screen; any exception is printed so that
				// it does not propagate out of onReceive.
				updatePresenceIcon(currentChatLogin);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private BroadcastReceiver presenceAddedReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context arg0, Intent intent) {
			try {
				// Same refresh as the active-conversation receiver, triggered when a roster
				// presence is added.
				updatePresenceIcon(currentChatLogin);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	BroadcastReceiver connectionEstablishedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Makes the same setStatus call as the failure receiver, this time on a successful
			// connection.
			if (connectionService != null) {
				try {
					connectionService.setStatus(AppSettings.getChatPort());
				} catch (RemoteException e) {
					e.printStackTrace();
				}

			}
		}
	};

	/**
	 * This class stores the views for a particular view resource, so that its
	 * operations needn't perform a lookup every time the view is used.
	 * 
	 */
	public final class ChatRowViews {
		/**
		 * Each row holds two view sets: the other party's (messageText, chatterImage,
		 * othersBubble, othersTimeLine) and the user's own (the self fields). bindView shows one
		 * set and hides the other.
		 */
		public TextView messageText;
		public ImageView chatterImage;
		public TextView selfMessageText;
		public ImageView othersBubble;
		public ImageView selfBubble;
		public TextView othersTimeLine;
		public TextView selfTimeLine;
		public boolean linkified = false;
	}

	/**
	 * This class provides a cursor adapter for populating messages and related
	 * information in the chat list
	 */
	public final class ChatListAdapter extends CursorAdapter {
		private final LayoutInflater inflater;
		/**
		 * Shared across rows; every bind of another party's row overwrites it.
		 */
		private String avatarUrl;

		public ChatListAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public final void bindView(View postView, Context context, Cursor cursor) {
			// Holder stored by newView, so no findViewById lookups happen here.
			ChatRowViews views = (ChatRowViews) postView.getTag();
			// Points the shared AQuery at this recycled row, so image loads go to the views of
			// this row.
			AQuery loaderForView = imageLoader.recycle(postView);
			// Cached missing-person bitmap, passed below as the preset shown while the avatar
			// downloads.
			Bitmap placeholder = loaderForView
					.getCachedImage(R.drawable.ic_missing_people_image_medium);
			
			

					final String message = cursor.getString(cursor
							.getColumnIndex("message"));
					final String timeLine = cursor.getString(cursor
							.getColumnIndex("date"));

					String[] timeStampAndApart;
					// Stays empty when the stored date has no comma, so the row then shows no
					// time; "Mon,10:42" gives "10:42".
					String timeStamp = "";
					if (timeLine.contains(",")) {
						/*
						 * The stored date holds the day and the time separated
						 * by a comma; only the time part is shown.
						 */
						timeStampAndApart = timeLine.split(",");
						timeStamp = timeStampAndApart[1];
					}
					// A row counts as the user's own when msgFrom equals the localised "me"
					// string, ignoring case.
					if (cursor.getString(cursor.getColumnIndex("msgFrom"))
							.equalsIgnoreCase(
									context.getResources().getString(
											R.string.me_chat_text))) {
						views.chatterImage.setVisibility(View.GONE);
						views.messageText.setVisibility(View.GONE);
						views.othersBubble.setVisibility(View.GONE);
						views.othersTimeLine.setVisibility(View.GONE);
						// Recycled rows may have the own side hidden
						views.selfMessageText.setVisibility(View.VISIBLE);
						views.selfBubble.setVisibility(View.VISIBLE);
						views.selfTimeLine.setVisibility(View.VISIBLE);

						views.selfTimeLine.setText(timeStamp);
						views.selfMessageText.setTextColor(UIChatScreen.this.context
								.getResources().getColor(R.color.white));
						views.selfMessageText.setText(Html
								.fromHtml(message));
					} else {

						// Runs a roster query for each bound row of another party, through
						// getAvatarUrl.
						avatarUrl = getAvatarUrl(cursor.getString(cursor
								.getColumnIndex("chatWith")));

						if ((avatarUrl != null)) {

							// Builds the full URL, takes field 5 through extractUrlField, and
							// requests the "_medium" variant of the same path. The AQuery call
							// skips the memory cache, uses the file cache, does not downsample,
							// falls back to the missing-person drawable, shows the placeholder
							// first, uses no animation and sets an aspect ratio of 1.0.
							String newString = TibbrUtils
									.extractUrlField(TibbrUtils
											.buildFullUrl(avatarUrl), 5);
							newString = newString.replace("_small", "_medium");
							loaderForView
									.id(views.chatterImage).image(
									newString, false, true, 0,
									R.drawable.ic_missing_people_image_medium,
									placeholder, 0, 1.0f);
						}
						views.selfMessageText.setVisibility(View.GONE);
						views.selfBubble.setVisibility(View.GONE);
						views.selfTimeLine.setVisibility(View.GONE);
						// Recycled rows may have the other side hidden
						views.chatterImage.setVisibility(View.VISIBLE);
						views.messageText.setVisibility(View.VISIBLE);
						views.othersBubble.setVisibility(View.VISIBLE);
						views.othersTimeLine.setVisibility(View.VISIBLE);
						views.othersTimeLine.setText(timeStamp);
						views.messageText.setTextColor(UIChatScreen.this.context
								.getResources().getColor(R.color.GlassBlack));
						views.messageText.setText(Html
								.fromHtml(message));

					}
					// A message is treated as a link when it contains the scheme plus domain
					// followed by one of eight paths. Each of posts, subjects, users and groups
					// has a web "/tibbr/#!/" form and a mobile "/m/#/" form. The styling and
					// listener always go on messageText.
					if ((message.trim().contains(
							AppSettings.getUrlScheme() + AppSettings.getDomainName()
									+ "/tibbr/#!/messages/"))
							|| (message.trim().contains(
									AppSettings.getUrlScheme( ) + AppSettings
											.getDomainName()
											+ "/m/#/message-id/"))
							|| (message.contains(AppSettings.getUrlScheme( )
									+ AppSettings.getDomainName()
									+ "/tibbr/#!/subjects/"))
							|| (message.contains(AppSettings.getUrlScheme( )
									+ AppSettings.getDomainName()
									+ "/m/#/subjects/"))
							|| (message.contains(AppSettings.getUrlScheme( )
										+ AppSettings.getDomainName()
										+ "/m/#/users/"))
							|| (message.contains(AppSettings.getUrlScheme( )
											+ AppSettings.getDomainName()
											+ "/tibbr/#!/users/"))
							|| (message.contains(AppSettings.getUrlScheme( )
											+ AppSettings.getDomainName()
											+ "/m/#/groups/"))
							|| (message.contains(AppSettings.getUrlScheme( )
											+ AppSettings.getDomainName()
											+ "/tibbr/#!/groups/"))) {

						// Blue text on the selector background marks the text as tappable, and the
						// listener routes by the first path that matches.
						views.messageText.setTextColor(UIChatScreen.this.context
								.getResources().getColor(R.color.link_blue_color));
						views.messageText
								.setBackgroundResource(R.drawable.selector_background_asset);
						views.messageText.setFocusable(false);
						views.messageText.setFocusableInTouchMode(false);
						views.messageText
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										// if the message contains a message URL.
										if (message.contains(AppSettings.getUrlScheme( )
												+ AppSettings.getDomainName()
												+ "/tibbr/#!/messages/")
												|| message
														.contains(AppSettings.getUrlScheme( )
																+ AppSettings
																		.getDomainName()
																+ "/m/#/message-id/")) {

											// Takes everything after the last slash, up to the
											// trimmed length; ".../messages/123" gives "123".
											// Unlike the branches below, any words after the id
											// stay in postId.
											String postId = message
													.substring(
															message.lastIndexOf("/") + 1,
															message.trim()
																	.length());
											Intent intent = new Intent(
													UIChatScreen.this.context,
													UINotificationPostLoadingScreen.class);
											intent.putExtra("Id", postId);
											intent.putExtra("isReply", false);
											startActivity(intent);
										} else if (message.contains(AppSettings.getUrlScheme( )
												+ AppSettings.getDomainName()
												+ "/tibbr/#!/subjects/")) {
											// ".../subjects/42 thanks" gives "42 thanks", then
											// "42" after the split. A non-numeric first word makes
											// parseInt throw NumberFormatException, and onClick
											// does not catch it.
											int subjectIdValue;
											// The id is the first word after the last slash, so
											// trailing words or whitespace are not parsed.
											subjectIdValue = Integer
													.parseInt((message
															.toString()
															.substring(
																	message.toString()
																			.lastIndexOf("/") + 1,
																	message.toString()
																			.length()).trim().split("\\s+")[0]));
											Intent intent = new Intent(
													UIChatScreen.this.context,
													UISubjectWallScreen.class);
											intent.putExtra("subjectId",
													subjectIdValue);
											startActivity(intent);
											
										} else if (message.toString().contains(AppSettings.getUrlScheme( )
												+ AppSettings.getDomainName()
												+ "/m/#/subjects/")) {
											// Same parsing as the web subject form, for the mobile
											// path.
											int subjectIdValue;
											subjectIdValue = Integer
													.parseInt((message
															.toString()
															.substring(
																	message.toString()
																			.lastIndexOf("/") + 1,
																	message.toString()
																			.length()).trim().split("\\s+")[0]));
											Intent intent = new Intent(
													UIChatScreen.this.context,
													UISubjectWallScreen.class);
											intent.putExtra("subjectId",
													subjectIdValue);
											startActivity(intent);
										} else if (message.toString().contains(AppSettings.getUrlScheme( )
												+ AppSettings.getDomainName()
												+ "/m/#/users/")) {
											String userUrl = null;

											// With "/profile", the id lies between "/users/" (7
											// characters) and the last slash:
											// ".../users/17/profile" gives "17". Otherwise the
											// first word after the last slash is used.
											if (message.toString().contains(
													("/profile"))) {
												userUrl = message
														.toString()
														.substring(
																(message
																		.toString()
																		.indexOf("/users/") + 7),
																message.toString()
																		.lastIndexOf("/"));
											} else {
												userUrl = message
														.toString()
														.substring(
																message.toString()
																		.lastIndexOf("/") + 1,
																message.toString()
																		.length()).trim().split("\\s+")[0];
											}
											int userId;
											// The user screen receives the id as an int, so the
											// text extracted above must be numeric.
											userId = Integer
													.parseInt(userUrl);
											Intent intent = new Intent(
													UIChatScreen.this.context,
													UIUserWallScreenPager.class);
											intent.putExtra("userId", userId);
											startActivity(intent);
										} else if (message.toString()
												.contains(AppSettings.getUrlScheme( )
														+ AppSettings.getDomainName()
														+ "/tibbr/#!/users/")) {
											String userUrl = null;

											// Same split as the mobile users branch: a profile
											// link uses the text between "/users/" and the last
											// slash.
											if (message.toString().contains(
													("/profile"))) {
												userUrl = message
														.toString()
														.substring(
																(message
																		.toString()
																		.indexOf("/users/") + 7),
																message.toString()
																		.lastIndexOf("/"));
											} else {
												userUrl = message
														.toString()
														.substring(
																message.toString()
																		.lastIndexOf("/") + 1,
																message.toString()
																		.length()).trim().split("\\s+")[0];
											}
											int userId;
											userId = Integer
													.parseInt(userUrl);
											Intent intent = new Intent(
													UIChatScreen.this.context,
													UIUserWallScreenPager.class);
											intent.putExtra("userId", userId);
											startActivity(intent);
										} else if (message.toString().contains(AppSettings.getUrlScheme( )
												+ AppSettings.getDomainName()
												+ "/m/#/groups/")) {
											int groupIdValue;
											// ".../groups/9" gives 9, taken as the first word
											// after the last slash, as for subjects.
											groupIdValue = Integer
													.parseInt((message
															.toString()
															.substring(
																	message.toString()
																			.lastIndexOf("/") + 1,
																	message.toString()
																			.length()).trim().split("\\s+")[0]));
											Intent intent = new Intent(
													UIChatScreen.this.context,
													UIGroupScreen.class);
											intent.putExtra("groupId",
													groupIdValue);
											startActivity(intent);
										} else if (message.toString()
												.contains(AppSettings.getUrlScheme( )
														+ AppSettings.getDomainName()
														+ "/tibbr/#!/groups/")) {
											int groupIdValue;
											groupIdValue = Integer
													.parseInt((message
															.toString()
															.substring(
																	message.toString()
																			.lastIndexOf("/") + 1,
																	message.toString()
																			.length()).trim().split("\\s+")[0]));
											Intent intent = new Intent(
													UIChatScreen.this.context,
													UIGroupScreen.class);
											intent.putExtra("groupId",
													groupIdValue);
											startActivity(intent);
										}
									}
								});

					} else {
						// Clears any listener left on a recycled link row, then lets Linkify make
						// plain web URLs tappable.
						views.messageText.setOnClickListener(null);
						views.messageText.setClickable(false);
						Linkify.addLinks(views.messageText,
								Linkify.WEB_URLS);
					}
				

		}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup group) {

			// Inflates with attachToRoot set to false because the ListView attaches the row
			// itself.
			View view = this.inflater.inflate(R.layout.list_row_chat_window,
					group, false);
			ChatRowViews rowViews = new ChatRowViews();
			rowViews.messageText = (TextView) view
					.findViewById(R.id.chatterMessage);
			rowViews.chatterImage = (ImageView) view
					.findViewById(R.id.chatterImage);
			rowViews.selfMessageText = (TextView) view
					.findViewById(R.id.chatterMessageSelf);
			rowViews.othersBubble = (ImageView) view
					.findViewById(R.id.triangleBubbleOthers);

			rowViews.selfBubble = (ImageView) view
					.findViewById(R.id.triangleBubbleSelf);
			rowViews.othersTimeLine = (TextView) view
					.findViewById(R.id.timeLineTextOthers);

			rowViews.selfTimeLine = (TextView) view
					.findViewById(R.id.timeLineTextSelf);

			// The tag caches the holder so bindView can reuse these lookups.
			view.setTag(rowViews);
			return view;
		}

	}

	/**
	 * This method fetches the messages for a particular roster from the database
	 * and populates the list.
	 */
	public final void loadMessages(String rosterId) {

		// The new cursor and adapter are installed before the old cursor closes, so no attached
		// adapter ever reads a closed cursor.
		Cursor oldMessageCursor = messageCursor;
		messageCursor = database.fetchAllChatMessages(rosterId);
		messageCount = messageCursor.getCount();
				// A new adapter is built for each reload; transcript mode then scrolls to the
				// newest row.
				setListAdapter(new ChatListAdapter(context, messageCursor));
		if (oldMessageCursor != null) {
			oldMessageCursor.close();
		}

	}
	/**
	 * This method sends the user's chat message to the connection service to be sent to the tibbr server
	 */
	public final boolean sendMessage() {

		// Returns false with a toast when there is no active network. With a network it also
		// returns true for empty input (after a toast) and after a RemoteException. It returns
		// false only when another exception reaches the outer catch.
		final ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conMan.getActiveNetworkInfo() != null) {
			boolean returnStatus = false;

			try {

				if (messageInput.getText().toString().trim()
						.equalsIgnoreCase("")) {
					Toast.makeText(
							context,
							context.getResources().getString(
									R.string.please_enter_text_error_text),
							Toast.LENGTH_SHORT).show();
				} else {
					try {

						String chatWithId = rosterLoginName;

						try {
							// Marks an existing roster row as an active conversation, or inserts
							// one. The insert uses the values 1, 1 with no mode or image, where
							// onCreate uses 2, 1 with both.
							Cursor rosterCursor = database
									.fetchARosterEntry(chatWithId);
							if (rosterCursor.moveToNext()) {

								database
										.updateActiveConversation(
												rosterLoginName, 1);
							} else {
								database.insertRosterEntries(rosterName, rosterLoginName,
										rosterPType, null, 1, 1, null);

							}
							rosterCursor.close();

						} catch (Exception e) {
							Log.e("UIChatScreen", e.toString());
						}

						// Sends the trimmed text. The last argument is field 5 of the comma-split
						// profile image string; with fewer than six fields the index throws, and
						// the outer catch returns false.
						connectionService
								.sendChatMessage(
										rosterLoginName,
										messageInput.getText().toString().trim(),
										rosterName,
										AppSettings.getUserFullName(),
										AppSettings.getLoggedInUserProfileImage()
												.toString().split(",")[5]);

						// The input is cleared only when the send call returns without a
						// RemoteException.
						messageInput.setText("");

					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Reloads from the database after every send attempt, including one that
					// raised a RemoteException.
					loadMessages(rosterLoginName);
				}

				returnStatus = true;
			} catch (Exception e) {

				e.printStackTrace();
				returnStatus = false;

			}
			return returnStatus;
		} else {

			Toast.makeText(context, getString(R.string.no_internet_connection_error_text),
					Toast.LENGTH_SHORT).show();
	
		}
		return false;
	}

	/**
	 * This method extracts an avatar tibbr URL string value from roster database
	 * content and returns it. This string value can be used when a avatar Url
	 * is needed.
	 */
	public final String getAvatarUrl(String name) {
		String urlString = null;
		try {
			// Reopens the adapter if it has been closed, because bindView can call this
			// repeatedly.
			if (!database.isOpen()) {
				database.open(false);
			}
			avatarCursor = database.fetchRosterAvatarURL(name);
			// With several matching rows the last one wins. On an empty cursor getString throws,
			// the exception is logged, and null is returned.
			avatarCursor.moveToLast();
			urlString = avatarCursor.getString(avatarCursor
					.getColumnIndex("roster_avatar_url"));

		} catch (Exception e) {

			Log.e("uichatScreen", e.toString());
		} finally {
			// Close cursor
			avatarCursor.close();
			avatarCursor = null;
		}
		return urlString;
	}
	/**
	 * This method updates the presence icon shown for the current roster
	 *  from the database
	 */
	public final void updatePresenceIcon(String chatWithId) {
		if (!database.isOpen()) {
			database.open(false);
		}
		// Closes the cursor from the previous call before the field is replaced.
		if (presenceCursor != null) {
			presenceCursor.close();
		}
		presenceCursor = database.fetchRosterPresence(chatWithId);

		// With no roster row for the contact, the screen navigates to the main activity (tablet or
		// phone) with CLEAR_TOP instead of setting an icon.
		if (presenceCursor.getCount() > 0) {
			if (presenceCursor.moveToFirst()) {
				presenceType = presenceCursor
						.getString(presenceCursor
								.getColumnIndex("roster_ptype"));
				presenceMode = presenceCursor
						.getString(presenceCursor
								.getColumnIndex("roster_pmode"));
			}

			// Type "available" with mode offline or online shows available, "dnd" shows busy and
			// "away" shows away. Any other mode leaves the icon unchanged, and any type other than
			// "available" shows offline.
			if (presenceType.equalsIgnoreCase("available")) {
				if ((presenceMode.equalsIgnoreCase("offline") || presenceMode
						.equalsIgnoreCase("online"))) {
					presenceImage.setImageResource(R.drawable.ic_available);
				} else if (presenceMode.equalsIgnoreCase("dnd")) {
					presenceImage.setImageResource(R.drawable.ic_busy);
				} else if (presenceMode.equalsIgnoreCase("away")) {
					presenceImage.setImageResource(R.drawable.ic_away);
				}
			} else {
				presenceImage.setImageResource(R.drawable.ic_offline);
			}

		} else {

			if (TibbrUtils.isTablet(context)) {
				Intent i = new Intent(UIChatScreen.this, TabletMainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else {
				Intent i = new Intent(UIChatScreen.this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		}

	}

	/**
	 * This method handles the pressing of the screens back button. It exits the
	 * chat screen or goes back to the app.
	 */
	@Override
	public void onBackPressed() {
		try {

			// When the roster screen's static flag is set, the screen finishes with RESULT_OK and
			// the message count. Otherwise it starts the main activity first. Any exception falls
			// back to that second path.
			if (UIChatRosterScreen.chatScreenActive) {

				Intent resultIntent = new Intent();
				resultIntent.putExtra("messageCount", messageCount);
				setResult(RESULT_OK, resultIntent);
				finish();
				overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
			}

			else {

				if (TibbrUtils.isTablet(context)) {
					Intent i = new Intent(UIChatScreen.this,
							TabletMainActivity.class);
					startActivity(i);
				} else {
					Intent i = new Intent(UIChatScreen.this, MainActivity.class);
					startActivity(i);
				}
				finish();
			}

		} catch (Exception e) {

			if (TibbrUtils.isTablet(context)) {
				Intent i = new Intent(UIChatScreen.this, TabletMainActivity.class);
				startActivity(i);
			} else {
				Intent i = new Intent(UIChatScreen.this, MainActivity.class);
				startActivity(i);
			}
			finish();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * This method is called when the corresponding screen is opened for the first
	 * time. It performs all initialization of variables, variables declaration
	 * and all other initial operations.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Slides in from the right while the previous screen holds.
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

		// Initialize the gesture overlay view and add the default view inside
		// this.
		gestureOverlay = new GestureOverlayView(this);
		View inflate = getLayoutInflater().inflate(R.layout.chat_window_view,
				null);
		gestureOverlay.addView(inflate);
		gestureOverlay.setGestureColor(Color.TRANSPARENT);
		gestureOverlay.setUncertainGestureColor(Color.TRANSPARENT);
		this.gestureOverlay.addOnGesturePerformedListener(this);
		gestureLibrary = GestureLibraries.fromRawResource(this, R.raw.gestures);
		// finish() only schedules closing, so the rest of onCreate still runs after a failed load.
		if (!gestureLibrary.load()) {

			finish();

		}
		setContentView(gestureOverlay);

		ImageView imgBackButton = (ImageView) findViewById(R.id.menuBackActionBar);
		imgBackButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

		// Initialize the database
		database = new ChatDatabaseAdapter(this);
		database.open(false);

		imageLoader = new AQuery(this);

		connectionIntent = new Intent(this, ConnectionService.class);

		// Always scrolls to the bottom when the list data changes.
		this.getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

		rosterName = getIntent().getStringExtra("rosterName");
		rosterLoginName = getIntent().getStringExtra("rosterLoginName");
		rosterPType = getIntent().getStringExtra("rosterPType");
		actionsEnabled = getIntent().getBooleanExtra("actions", false);
		rosterImage = getIntent().getStringExtra("rosterImage");
		pMode = getIntent().getStringExtra("pMode");

		// Inserts a roster row (2, 1, with mode and image) when none exists, so updatePresenceIcon
		// below finds one and does not navigate away.
		rosterCursor = database.fetchARosterEntry(rosterLoginName);
		if (rosterCursor.getCount() <= 0) {
			database.insertRosterEntries(rosterName, rosterLoginName,
					rosterPType, pMode, 2, 1, rosterImage);
		}
		rosterCursor.close();

		// Queries again to read the row _id, which doubles as this contact's notification id. This
		// local variable hides the field of the same name.
		Cursor rosterCursor = database.fetchARosterEntry(rosterLoginName);
		if (rosterCursor.moveToNext()) {
			int userId = rosterCursor.getInt(rosterCursor
					.getColumnIndex("_id"));

			NotificationManager notificationMgr = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationMgr.cancel(userId);
		}
		rosterCursor.close();
		userNameView = (TextView) findViewById(R.id.userNameOnChatWindow);
		messageInput = (EditText) findViewById(R.id.sendingTextEditView);
		presenceImage = (ImageView) findViewById(R.id.userPresenceImageOnChatWindow);
		messageInput.setImeActionLabel("Send", EditorInfo.IME_ACTION_SEND);
		messageInput.requestFocus();

		sendButton = (Button) findViewById(R.id.sendingTextButton);
		sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});

		userNameView.setText(rosterName);

		// Runs updateUnreadMessages for this contact as the screen opens.
		database.updateUnreadMessages(rosterLoginName);

		messageInput.setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Send sends the message; in landscape it then hides the keyboard. The listener
				// returns true for every action, consuming it.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
					Display display = getWindowManager().getDefaultDisplay();

					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);

					// Uses 1 for portrait and 2 for landscape, matching the Configuration
					// constants; ROTATION_90 gives 2, so the keyboard is hidden.
					int orientation = 0;

					// Rotation 0 or 180 counts as portrait, 90 or 270 as
					// landscape
					switch (display.getRotation()) {
					case Surface.ROTATION_0:
					case Surface.ROTATION_180:
						orientation = 1;
						break;
					case Surface.ROTATION_90:
					case Surface.ROTATION_270:
						orientation = 2;
						break;

					}

					if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
						messageInput.requestFocus();
						TibbrUtils.hideKeyboard(context, messageInput);
					}

				}
				return true;
			}
		});

		// Order matters: the roster row must exist before updatePresenceIcon, and the active
		// conversation set here is what chatListReceiver compares against.
		loadMessages(rosterLoginName);

		// Set the currentChatLogin variable.
		currentChatLogin = rosterLoginName;
		AppSettings.setActiveConversation(currentChatLogin);
		updatePresenceIcon(rosterLoginName);

		// set the list to the bottom of page
		try {
			// An empty list selects -1; any exception is swallowed and the list keeps its
			// position.
			getListView().setSelection(getListAdapter().getCount() - 1);
		} catch (Exception e) {
		}

	}

	/**
	 * This method initializes the content of the activity's options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflates the close-chat menu; onOptionsItemSelected handles its item.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.close_chat_menu, menu);
		return true;

	}

	/**
	 * This method is used to perform final cleanup before an activity is
	 * destroyed
	 */
	@Override
	protected void onDestroy() {

		try {

			// On tablets, remove the unknown rosters from the roster db.
			if(TibbrUtils.isTablet(this) && actionsEnabled) {
				// Removes unknown roster entries, only on tablets and only when the "actions"
				// extra was set.
				database.deleteUnkownRosters();				
			}

			// Closes every cursor field before the database, then sets each to null.
			if (messageCursor != null) {
				messageCursor.close();
				messageCursor = null;
			}

			if (avatarCursor != null) {
				avatarCursor.close();
				avatarCursor = null;
			}

			if (presenceCursor != null) {
				presenceCursor.close();
				presenceCursor = null;
			}
			database.close();

			// Refresh the roster list
			Intent intent = new Intent();
			// Tells listening screens to refresh their unread counts after this screen closes.
			intent.setAction("com.raweng.chat.notifychatlist.NOTIFYCHATLISTUNREADCOUNT");
			sendBroadcast(intent);

		} catch (Exception e) {
			e.printStackTrace();
		}


		// Clears the AQuery cache only when this activity is the task root.
		if (isTaskRoot()) {
			com.androidquery.util.AQUtility.cleanCacheAsync(this);
		}

		super.onDestroy();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// Evaluates the give gesture against the preloaded library
		for (Prediction prediction : gestureLibrary.recognize(gesture)) {
			// Any prediction named "swipe" with a score above 1.0 finishes the screen.
			if (prediction.score > 1.0 && prediction.name.toString().equalsIgnoreCase("swipe")) {
				finish();
			}
		}
	}

	/**
	 * This method clears the image cache in memory
	 */
	@Override
	public void onLowMemory() {
		// Clears AQuery's in-memory bitmap cache before the default handling.
		com.androidquery.callback.BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	/**
	 * This method is called when an Item in the options menu was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.closeChat:
			// Closing a chat cancels all notifications, deletes this contact's messages, marks the
			// roster row inactive (0), and finishes with RESULT_OK. Without a contact a toast is
			// shown instead.
			if (currentChatLogin != null) {

				try {
					NotificationManager nm = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancelAll();

					// Delete the chat database content
					database.deleteChatContents(currentChatLogin);
					// Update the roster, making the userwith current chat
					// login inactive
					database.updateActiveConversation(currentChatLogin, 0);

					setResult(RESULT_OK);

					this.finish();
				} catch (Exception e) {
					Log.e("uichatScreen", e.toString());
				}

			} else {
				Toast.makeText(
						context,
						context.getResources().getString(
								R.string.error_message_error_text),
						Toast.LENGTH_SHORT).show();
			}

			return true;
		default:
			// Returns true for every item, so no item selection reaches the default handling.
			return true;
		}
	}

	/**
	 * This method is called when this activity is no longer in focus, but not killed yet
	 */
	@Override
	protected void onPause() {
		// Unregisters exactly the six receivers that onResume registers, so each pause and resume
		// stays paired.
		overridePendingTransition(R.anim.hold, R.anim.push_out_to_right);
		// Unregister receiver
		unregisterReceiver(chatListReceiver);
		unregisterReceiver(fillChatListReceiver);
		unregisterReceiver(connectionFailedReceiver);
		unregisterReceiver(connectionEstablishedReceiver);
		unregisterReceiver(activeConversationReceiver);
		unregisterReceiver(presenceAddedReceiver);
		// Clears the active conversation while the screen is hidden, so no incoming chat counts as
		// being viewed.
		AppSettings.setActiveConversation(null);
		if (serviceConnection != null) {
			// onServiceDisconnected is not called on a normal unbind, so connectionService keeps
			// its last value after this.
			unbindService(serviceConnection);
		}
		super.onPause();
	}

	/**
	 * This method is called when the chat screen activity comes into
	 * focus
	 */
	@Override
	protected void onResume() {

		super.onResume();

		// Restores the active conversation that onPause cleared.
		AppSettings.setActiveConversation(currentChatLogin);
		// Register receiver
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.raweng.chat.notifychatlist");
		// Registered with the app permission, so only senders holding it can deliver these
		// actions.
		registerReceiver(chatListReceiver, intentFilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter intentFilterChatList = new IntentFilter();
		intentFilterChatList.addAction("com.raweng.chat.FILLCHATLIST");

		registerReceiver(fillChatListReceiver, intentFilterChatList, AppConstants.APP_BROADCAST_PERMISSION, null);

		final IntentFilter intentFilterFailed = new IntentFilter();
		intentFilterFailed
				.addAction("com.raweng.chat.CONNECTION_FAILED");
		registerReceiver(connectionFailedReceiver, intentFilterFailed, AppConstants.APP_BROADCAST_PERMISSION, null);
		final IntentFilter intentFilterConnectionEstablished1 = new IntentFilter();
		intentFilterConnectionEstablished1
				.addAction("com.tibco.tibbr.android.chat.CONNECTION_ESTABLISHED");
		registerReceiver(connectionEstablishedReceiver,
				intentFilterConnectionEstablished1, AppConstants.APP_BROADCAST_PERMISSION, null);
		IntentFilter notifyActiveConversationfilter = new IntentFilter();
		notifyActiveConversationfilter
				.addAction("com.raweng.uichatscreen.notifyactiveconversation");
		registerReceiver(activeConversationReceiver,
				notifyActiveConversationfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		IntentFilter presenceAddedfilter = new IntentFilter();
		presenceAddedfilter
				.addAction("com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED");
		registerReceiver(presenceAddedReceiver, presenceAddedfilter, AppConstants.APP_BROADCAST_PERMISSION, null);

		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					connectionService = IConnectionService.Stub
							.asInterface(service);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					connectionService = null;
				}
			};
		}

		// BIND_AUTO_CREATE starts the service if needed. connectionService is set asynchronously
		// in onServiceConnected, so a send right after resuming can find it null.
		bindService(connectionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
}
