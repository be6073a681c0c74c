/*
 * Shows the chat roster from a local database as a list fragment, lets the user search the server
 * for people who are not yet in the roster, switches chat between online and offline, and keeps
 * each row's presence current. onActivityCreated finds the views and wires the listeners, then
 * calls registerReceivers. When AppSettings reports online, registerReceivers opens the database,
 * registers the broadcast receivers, binds ConnectionService, reloads the list and starts the
 * presence refresh timer. Typing starts a SearchDelayTimer whose finish calls fetchUnknownUsers,
 * and the request's delegate callbacks post codes to uiHandler, which stores the found users and
 * asks for their presence. onPause tears all of this down through releaseResources and onResume
 * registers again, while the receivers, adapter and handler share rosterCursor,
 * searchResultCursor, viewHolder and the static separator flag.
 */
package com.tibco.tibbr.android.controllers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.chat.ChatDatabaseAdapter;
import com.tibco.tibbr.android.chat.ConnectionService;
import com.tibco.tibbr.android.chat.IConnectionService;
import com.tibco.tibbr.android.chat.UserPresenceStatusRequest;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.PeopleListRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import com.tibco.tibbr.android.utilities.AppConstants;

/**
 * Implements IRequestDelegate so the people search started in fetchUnknownUsers reports back
 * through onRequestFinished and onRequestFailed, which only post codes to uiHandler.
 */
public class UIChatRosterScreen extends Fragment implements IRequestDelegate {
	
	private EditText searchEditText;
	private ChatDatabaseAdapter chatDatabaseAdapter;
	private RosterCursorAdapter rosterAdapter;
	private PeopleListRequest unknownUserRequest;
	/**
	 * Login of the last search result inserted into the roster table by uiHandler; it is only
	 * written there.
	 */
	private String rosterLoginName;
	/**
	 * Short-lived cursors used per search result in uiHandler; each is closed right after its
	 * check, and closeCursors closes whichever is still open.
	 */
	private Cursor existingRosterCursor, searchRosterCursor;
	/**
	 * Third field extracted from a search result's profile image URL, passed as the last argument
	 * of insertRosterEntries.
	 */
	private String rosterDisplayKey;
	private Intent connectionServiceIntent;
	/**
	 * Row of the tapped list item; it is closed as soon as its three columns are read.
	 */
	private Cursor itemCursor;
	RelativeLayout customMessageContainer;
	private TextView offlineTitleView, offlineMessageView;
	private com.androidquery.AQuery imageLoaderHelper;
	private RelativeLayout emptyPeopleLoadingView, emptyListLoadingView;
	private ImageView searchIcon;
	ProgressBar progressBar;
	private RelativeLayout searchContainer;
	private SlidingDrawer statusDrawer;
	public Button statusButton;
	Context context;
	/**
	 * Main roster cursor shared by the adapter and most receivers. reloadRosterList,
	 * allRosterReceiver, the search icon and clearing the search text each replace it with a fresh
	 * query, and the other receivers only requery it.
	 */
	private Cursor rosterCursor;
	/**
	 * Set by onActivityResult for request code 150. Nothing in this class resets it, so after the
	 * first return from a chat every onResume requeries rosterCursor.
	 */
	boolean returnedFromChat = false;
	/**
	 * Set by onPause so that onResume registers the receivers again. The first onResume skips this
	 * because onActivityCreated has already registered them.
	 */
	boolean resourcesReleased = false;
	/**
	 * Pending search delay. Each keystroke and each search action cancels it and sets it to null
	 * before anything new is scheduled.
	 */
	SearchDelayTimer searchDelayTimer = null;
	ArrayList<User> rosters = new ArrayList<User>();
	/**
	 * Created anew by every online registerReceivers call and cancelled in releaseResources.
	 */
	private Timer refreshTimer;
	/**
	 * Holder of the row most recently created or bound, since newView and bindView both overwrite
	 * it. uiHandler uses it to hide that row's separator after a search.
	 */
	RosterViewHolder viewHolder;
	TranslateAnimation slideInAnimation;
	private TranslateAnimation slideOutAnimation;
	RelativeLayout connectingInfoContainer;
	TextView connectionInfoView;
	Button cancelButton;
	Button viewStatusButton;
	Button goOfflineButton;
	ListView rosterListView;
	/**
	 * Static flag, set true when a roster row is tapped and false in onPause, so other classes can
	 * read whether this screen leads to an active chat.
	 */
	public static boolean chatScreenActive = true;
	/**
	 * Message codes handled by uiHandler; emptyViewWhat (99) is the sixth.
	 */
	final int rosterLoadedWhat = 1;
	final int requestFailedWhat = 2;
	final int noResultWhat = 3;
	final int certErrorRetryWhat = 4;
	final int certErrorWhat = 5;
	/**
	 * Typing waits 3000 ms after the last keystroke before searching. The 1000 ms tick has no
	 * effect because onTick is empty.
	 */
	long searchDelayMillis = 3*1000;
	long searchTickMillis = 1*1000;
	public IConnectionService connectionService;
	/**
	 * Static copy of the last "online" extra from a presence broadcast, also saved through
	 * AppSettings.setOnlineCount, which bindView uses to place the offline separator.
	 */
	public static int onlineStatus;
	/**
	 * Static switch for the separator rows in bindView: 1 shows them, 0 hides them. uiHandler sets
	 * it to 0 when search results load, and clearing the search text sets it back to 1.
	 */
	private static int showSeparators = 1;
	/**
	 * Created lazily, only once, by bindConnectionService. It is reused for every later bind and
	 * unbind.
	 */
	private ServiceConnection serviceConnection = null;
	TibbrUtils utilsHelper;
	
	
	/**
	 * Turns a tapped row into a chat screen. The id passed in is the row id that CursorAdapter
	 * reports for the item, and it is used to fetch that roster entry. The name, login and
	 * presence type go as extras to UIChatScreen, started for a result.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View arg1, int arg2,
				final long id) {
			
			chatScreenActive = true;
			
			// closeCursors, run on pause or when going offline, closes the database, so it has to
			// be reopened before the query.
			if (!chatDatabaseAdapter.isOpen()) {
				chatDatabaseAdapter.open(false);
			}

			itemCursor = chatDatabaseAdapter.fetchARosterEntry(id);

			String rName = null, rLoginName = null, pType = null;

			// When no row matches the id, the three extras are sent as null.
			if (itemCursor != null && itemCursor.moveToFirst()) {
				rName = itemCursor.getString(itemCursor.getColumnIndex("roster_name"));
				rLoginName = itemCursor.getString(itemCursor.getColumnIndex("roster_loginname"));
				pType = itemCursor.getString(itemCursor.getColumnIndex("roster_ptype"));
			}
			// Closing sits in a try because itemCursor may be null when the fetch returned
			// nothing; the resulting exception is discarded.
			try {
				itemCursor.close();
				itemCursor = null;

			} catch (Exception e) {

			}
			Intent newIntent = new Intent(context, UIChatScreen.class);
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			newIntent.putExtra("rosterName", rName);
			newIntent.putExtra("rosterLoginName", rLoginName);
			newIntent.putExtra("rosterPType", pType);
			// Sends the string form of the context object, not the context itself, since extras
			// cannot carry a Context.
			newIntent.putExtra("context", context + "");

			startActivityForResult(newIntent, 150); // request code checked in onActivityResult
		}
	};

	/**
	 * On a successful connection, removes the offline message, shows the list, and passes the
	 * connected text to showConnectionInfo, which hides the connecting banner. It then requeries
	 * so presence changes appear.
	 */
	BroadcastReceiver connectedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			customMessageContainer.setVisibility(View.GONE);
			rosterListView.setVisibility(View.VISIBLE);
			showConnectionInfo(getResources().getString(R.string.connected_text));
			try {
				rosterCursor.requery();
			} catch (Exception e) {
				e.printStackTrace();
			}
			rosterListView.clearAnimation();
		}
	};

	/**
	 * On a connection failure, shows the error text and binds the service again. The rebind reuses
	 * the same serviceConnection, so onServiceConnected runs its connecting check once more.
	 */
	BroadcastReceiver connectionFailedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			showConnectionInfo(getResources().getString(
					R.string.error_in_connecting_error_text));
			bindConnectionService();
			rosterListView.clearAnimation();
		}
	};

	/**
	 * When the whole roster has arrived, rows added by a search are dropped first, so the list
	 * shows only real roster entries. If rows remain a new adapter is set; otherwise the no-people
	 * view is shown and the loading view is hidden.
	 */
	BroadcastReceiver allRosterReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			try {
				chatDatabaseAdapter.deleteUnkownRosters();

				rosterCursor = chatDatabaseAdapter
						.fetchAllRosterEntriesForTib4();

				if (rosterCursor.getCount() > 0) {
					rosterAdapter = new RosterCursorAdapter(context, rosterCursor);
					rosterListView.setAdapter(rosterAdapter);
					emptyPeopleLoadingView.setVisibility(View.GONE);
				} else {
					emptyPeopleLoadingView.setVisibility(View.VISIBLE);
					emptyListLoadingView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * A roster addition only needs a requery of the cursor that is already bound.
	 */
	private BroadcastReceiver rosterAddedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			try {
				rosterCursor.requery();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * A chat list change only needs a requery, so the unread counts and conversation buttons get
	 * bound again.
	 */
	private BroadcastReceiver chatListReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			try {
				rosterCursor.requery();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Saves the online count carried by the broadcast, defaulting to 0, and then rebinds. With
	 * online = 3, bindView puts the offline separator on the row at position 3 when that row's
	 * presence type is not "available".
	 */
	private BroadcastReceiver presenceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			try {
				onlineStatus = arg1.getIntExtra("online", 0);
				AppSettings.setOnlineCount(onlineStatus);
				if (rosterCursor != null) {

					// With exactly one row, a new adapter is created so the first entry is shown;
					// in every other case only the loading view is hidden.
					if (rosterCursor.getCount() == 1) {
						rosterAdapter = new RosterCursorAdapter(context,
								rosterCursor);
						rosterListView.setAdapter(rosterAdapter);
						emptyPeopleLoadingView.setVisibility(View.GONE);
					} else {

						emptyListLoadingView.setVisibility(View.GONE);

					}

					rosterCursor.requery();
				}
				// The search results are requeried as well, so presence updates also reach a list
				// that is showing search results.
				if (searchResultCursor != null) {
					searchResultCursor.requery();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Refreshes whichever of the two list cursors exist. Each requery has its own try, so a
	 * failure on the roster cursor does not skip the search cursor.
	 */
	private BroadcastReceiver activeConversationReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {

			if (rosterCursor != null) {
				try {
					rosterCursor.requery();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (searchResultCursor != null) {
				try {
					searchResultCursor.requery();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	private Cursor searchResultCursor;
	
	private int emptyViewWhat = 99;

	/**
	 * Runs on the main thread and turns the request callbacks' message codes into UI and database
	 * work. The codes are 1 for loaded, 2 for failed, 99 for empty view, and 4 and 5 for the
	 * certificate dialog.
	 */
	private Handler uiHandler = new Handler() {

		@SuppressLint("DefaultLocale")
		@Override
		public void handleMessage(android.os.Message msg) {

			if (msg.what == rosterLoadedWhat) {
				// Takes the people list from the finished search request and turns separators off,
				// since search results are not grouped into online and offline.
				rosters = unknownUserRequest.people;
				showSeparators = 0;
				searchIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				List<NameValuePair> usersList = new ArrayList<NameValuePair>();

				// With no results, a toast is shown and the full roster is reloaded. The presence
				// request further down is still sent, carrying only the tenant pair.
				if (getRosters().size() <= 0) {

					Toast.makeText(
							context,
							getResources().getString(
									R.string.no_result_found_error_text),
							Toast.LENGTH_SHORT).show();

					reloadRosterList();

				} else {

					// Every result's login goes into the presence request, the logged-in user
					// included. Only the other users are written to the database.
					for (User user : getRosters()) {
						User userDetail = user;

						usersList
								.add(new BasicNameValuePair("users[]",
										userDetail.login));

						if (!userDetail.login.equalsIgnoreCase(AppSettings
								.getLoggedInUserLoginName())) {
							if (!chatDatabaseAdapter.isOpen()) {
								chatDatabaseAdapter.open(true);
							}
							existingRosterCursor = chatDatabaseAdapter
									.fetchARosterEntry(userDetail.login
											.toString());

							// A fresh cursor starts before the first row, so moveToNext returning
							// false means the login has no roster entry yet.
							if (!existingRosterCursor.moveToNext()) {
								rosterDisplayKey = utilsHelper
										.extractUrlField(
												user.profileImageUrl,
												3);

								rosterLoginName = userDetail.login;

								try {
									searchRosterCursor = chatDatabaseAdapter
											.searchRosterEntry(userDetail.login);

									// A second lookup through searchRosterEntry ensures the user
									// is inserted once, with type "unavailable" and mode
									// "offline".
									if (!searchRosterCursor.moveToNext()) {
										chatDatabaseAdapter
												.insertRosterEntries(
														userDetail.fullName,
														rosterLoginName,
														"unavailable",
														"offline", 0,
														1, rosterDisplayKey);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									searchRosterCursor.close();
									searchRosterCursor = null;
								} catch (Exception e) {
								}
							}
							try {
								existingRosterCursor.close();
								existingRosterCursor = null;
							} catch (Exception e) {
							}
							// The search result query runs again after each user is handled, so
							// the final cursor includes every row inserted in this loop.
							// changeCursor closes the previous cursor as it swaps in the new one.
							try {
								searchResultCursor = chatDatabaseAdapter
										.searchRosters(searchEditText.getText()
												.toString().trim());
								if (rosterAdapter != null)
									rosterAdapter.changeCursor(searchResultCursor);

							} catch (Exception e) {
							}
						}
					}

					// On the first search no adapter exists yet, so one is built around
					// searchResultCursor. If every result was the logged-in user, that cursor was
					// never set in this loop.
					if (rosterAdapter == null) {

						rosterAdapter = new RosterCursorAdapter(context,
								searchResultCursor);
						rosterListView.setAdapter(rosterAdapter);

					} else {
						rosterAdapter.notifyDataSetChanged();
					}
				}
				// Asks for presence of all result logins plus the tenant. The answer arrives by
				// broadcast, and presenceReceiver then requeries searchResultCursor.
				UserPresenceStatusRequest presenceStatusHelper = new UserPresenceStatusRequest(context);
				presenceStatusHelper.enabled = true;
				usersList.add(new BasicNameValuePair("tenant", AppSettings.getChatDomainName()));

				presenceStatusHelper.execute(
						TibbrUtils.buildFullUrl(ApiUrls.getChatPresencePath()),
						usersList, "USERPRESENCESTATUSREQUEST");

				// viewHolder is null until a row has been created, so this is guarded.
				try {
					viewHolder.separatorView.setVisibility(View.GONE);
				} catch (Exception e) {

				}

			} else if (msg.what == requestFailedWhat) {

				searchIcon.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);

			} else if (msg.what == emptyViewWhat) {

				// Removes the loading empty view, so an empty list no longer shows the
				// placeholder.
				rosterListView.setEmptyView(null);
			} else if (msg.what == certErrorRetryWhat) {

				showCertificateErrorDialog(certErrorRetryWhat);
			} else if (msg.what == certErrorWhat) {

				showCertificateErrorDialog(certErrorWhat);
			}
		};
	};

	/**
	 * Inflates without a parent and captures the hosting activity as context. Everything in
	 * onActivityCreated depends on that context.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_online_followers, null);
		context = getActivity();
		return v;
	}

	/**
	 * Sets up the screen once the activity exists. The database adapter has to be created before
	 * registerReceivers, which opens it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		connectionServiceIntent = new Intent(context, ConnectionService.class);

		utilsHelper = new TibbrUtils(context);

		imageLoaderHelper = new com.androidquery.AQuery(getActivity());

		AppSettings.setCurrentUrl(context.getResources().getString(
				R.string.chat_roster_menu_title));
		chatDatabaseAdapter = new ChatDatabaseAdapter(context);

		setHasOptionsMenu(true);
		
		View rootView = getView();
		rosterListView = (ListView) rootView.findViewById(android.R.id.list);
		searchEditText = (EditText) rootView.findViewById(R.id.search);
		emptyListLoadingView = (RelativeLayout) rootView.findViewById(R.id.emptyListloading);
		emptyPeopleLoadingView = (RelativeLayout) rootView.findViewById(R.id.emptyPeopleloading);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressbarSearch);
		searchIcon = (ImageView) rootView.findViewById(R.id.searchMagnifyIcon);
		searchContainer = (RelativeLayout) rootView.findViewById(R.id.searchContainer);
		statusDrawer = (SlidingDrawer) rootView.findViewById(R.id.statusSlidingDrawer);
		cancelButton = (Button) statusDrawer.findViewById(R.id.cancelButton);
		viewStatusButton = (Button) statusDrawer.findViewById(R.id.viewStatusButton);
		goOfflineButton = (Button) statusDrawer.findViewById(R.id.goOfflineButton);

		// The host has to be MainActivity or TabletMainActivity: statusButton comes from the
		// host's newMessageButton and is used below without a check. Each branch adjusts that
		// host's own title bar views.
		if (context instanceof MainActivity) {
			statusButton = ((MainActivity) context).newMessageButton;
			((MainActivity) context).arcMenuLayout.setVisibility(View.GONE);
			((MainActivity) context).titleLayout.setVisibility(View.VISIBLE);
			statusButton.setVisibility(View.VISIBLE);
			statusButton.setTypeface(null, Typeface.NORMAL);
			((MainActivity) context).screenTitle.setVisibility(View.VISIBLE);
			((MainActivity) context).screenTitle.setTypeface(null, Typeface.NORMAL);
			((MainActivity) context).screenTitle.setText(context.getResources().getString(R.string.chat_roster_menu_title));
			((MainActivity) context).menuButton.setVisibility(View.GONE);
			((MainActivity) context).menuBackButton.setVisibility(View.GONE);
			((MainActivity) context).menuBarContainer.setVisibility(View.VISIBLE);
			((MainActivity) context).hideNotificationBadge();
		}
		else if (context instanceof TabletMainActivity) {
			statusButton = ((TabletMainActivity) context).newMessageButton;
			((TabletMainActivity) context).arcMenuContainer.setVisibility(View.GONE);
			((TabletMainActivity) context).titleBarLayout.setVisibility(View.VISIBLE);
			statusButton.setVisibility(View.VISIBLE);
			statusButton.setTypeface(null, Typeface.NORMAL);
			((TabletMainActivity) context).screenTitleText.setVisibility(View.VISIBLE);
			((TabletMainActivity) context).screenTitleText.setTypeface(null, Typeface.NORMAL);
			((TabletMainActivity) context).screenTitleText.setText(context.getResources().getString(R.string.chat_roster_menu_title));

			((TabletMainActivity) context).menuBarContainer.setVisibility(View.VISIBLE);
			((TabletMainActivity) context).searchImage.setVisibility(View.GONE);
			((TabletMainActivity) context).menuBackIcon.setVisibility(View.GONE);
			((TabletMainActivity) context).hideNotificationBadge();
		}

		emptyPeopleLoadingView.setVisibility(View.GONE);
		searchIcon.setVisibility(View.VISIBLE);
		searchIcon.setFocusable(true);
		searchIcon.setFocusableInTouchMode(true);
		progressBar.setVisibility(View.GONE);
		// The loading view is shown while the adapter is empty or has not been set.
		rosterListView.setEmptyView(emptyListLoadingView);
		rosterListView.clearAnimation();
		searchContainer.bringToFront();
		rosterListView.setOnItemClickListener(itemClickListener);

		customMessageContainer = (RelativeLayout) rootView.findViewById(R.id.customMessageContainer);
		customMessageContainer.setVisibility(View.GONE);
		customMessageContainer.bringToFront();
		offlineTitleView = (TextView) rootView.findViewById(R.id.customMessageTitleView);
		offlineTitleView.setVisibility(View.VISIBLE);
		offlineMessageView = (TextView) rootView.findViewById(R.id.customMessageTextView);
		((TextView) rootView.findViewById(R.id.customMessageTextView)).setText(getResources().getString(R.string.chat_error_message_error_text));

		// Registration also reloads the list and binds the service, but only when AppSettings says
		// the user is online.
		registerReceivers();

		// The status button toggles the drawer and hides the keyboard first, so the keyboard does
		// not cover the drawer.
		statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TibbrUtils.hideKeyboard(context, searchEditText);
				if (statusDrawer.isOpened())
					statusDrawer.animateClose();
				else
					statusDrawer.animateOpen();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				if (statusDrawer.isOpened()) {
					statusDrawer.animateClose();
				}

			}
		});
		// The button's current label decides the direction: "go offline" tears everything down,
		// and any other label brings chat back online.
		goOfflineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if (goOfflineButton
						         .getText()
						         .toString()
						         .equalsIgnoreCase(
						        		 getResources()
						        		 	.getString(R.string.go_offline_button))) {

					emptyPeopleLoadingView.setVisibility(View.GONE);

					try {
						// Going offline clears the roster table and all notifications before the
						// receivers are removed.
						chatDatabaseAdapter.deleteRosterTable();

						NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
						
						nm.cancelAll();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (connectionService != null) {
						try {
							connectionService.start();
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

					// After the online count is set to 0 and the offline state is saved, the
					// cursors, receivers, binding and timer are released and the service is
					// stopped.
					unregisterReceivers();

					AppSettings.setOnlineCount(0);
					AppSettings.setOnline(false);
					showOfflineState(); 
					closeCursors();
					releaseResources();

					try {
						getActivity().stopService(connectionServiceIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}

					goOfflineButton.setText(getResources().getString(
							R.string.go_online_button));

				} else { 
					
					// The online flag must be set before registerReceivers, which otherwise only
					// shows the offline state.
					AppSettings.setOnline(true);
					hideOfflineState();
					emptyListLoadingView.setVisibility(View.VISIBLE);
					emptyPeopleLoadingView.setVisibility(View.GONE);

					try {
						getActivity().startService(connectionServiceIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}

					registerReceivers();

					
					goOfflineButton.setText(getResources().getString(
							R.string.go_offline_button));
				}

				if (statusDrawer.isOpened()) {
					statusDrawer.animateClose();
				}

			}
		});

		viewStatusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (statusDrawer.isOpened()) {
					statusDrawer.animateClose();
				}
				Intent intent = new Intent(context,
						UIChatSetStatusActivity.class);
				startActivity(intent);
			}
		});

		// The keyboard search action cancels the pending delay and searches at once. It does not
		// start a second request while the progress bar marks one in flight, and it ignores blank
		// text.
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// Runs at most once, because the body sets the field to null.
					while (searchDelayTimer != null) {

						searchDelayTimer.cancel();
						searchDelayTimer = null;

					}

					if (progressBar.getVisibility() != View.VISIBLE) {

						if (searchEditText.getText().toString().trim().length() > 0) {

							fetchUnknownUsers(searchEditText.getText()
									.toString().trim(), false);
						}
					}
					return true;
				}
				// Returns true for every editor action, not only search, so none of them reach the
				// default handling.
				return true;
			}
		});

		// Clears the search and returns to the full roster. setText("") fires onTextChanged, which
		// has already run the same reset once before these lines run.
		searchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				searchEditText.setText("");
				chatDatabaseAdapter.deleteUnkownRosters();
				rosterCursor = chatDatabaseAdapter.fetchAllRosterEntriesForTib4();
				if (rosterAdapter != null) {
					rosterAdapter.changeCursor(rosterCursor);
				}
				reloadRosterList();
			}
		});

		// Each change cancels the pending delay. Empty text restores the full roster at once with
		// separators on, and any other text starts a new 3 s delay before searching.
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				while (searchDelayTimer != null) {

					searchDelayTimer.cancel();
					searchDelayTimer = null;

				}

				if (searchEditText.getText().length() == 0) {
					showSeparators = 1;
				}

				if (s.length() == 0) {
					showSeparators = 1;
					chatDatabaseAdapter.deleteUnkownRosters();
					rosterCursor = chatDatabaseAdapter
							.fetchAllRosterEntriesForTib4();

					if (rosterAdapter != null) {
						rosterAdapter.changeCursor(rosterCursor);
					}
					reloadRosterList();
				} else {
					searchDelayTimer = new SearchDelayTimer(searchDelayMillis,
							searchTickMillis);
					searchDelayTimer.start();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The connecting banner slides from 50 px above into place over 900 ms and keeps its final
		// position; the slide-out animation reverses the movement.
		slideInAnimation = new TranslateAnimation(0.0f, 0.0f, -50.0f, 0.0f);
		slideInAnimation.setFillAfter(true);
		slideInAnimation.setInterpolator(new AccelerateInterpolator());
		slideInAnimation.setDuration(900);
		slideInAnimation.reset();

		slideOutAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -50.0f);
		slideOutAnimation.setFillBefore(true);
		slideOutAnimation.setInterpolator(new AccelerateInterpolator());
		slideOutAnimation.setDuration(900);
		slideOutAnimation.reset();

		connectingInfoContainer = (RelativeLayout) rootView.findViewById(R.id.connectingInfoContainer);
		connectingInfoContainer.setVisibility(View.GONE);
		connectionInfoView = (TextView) rootView.findViewById(R.id.connectionInfo);

		try { 
			
			showSeparators = 1;

			
		} catch (Exception e) {

		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
	}

	/**
	 * Frees the AQuery bitmap memory cache that holds the roster avatars.
	 */
	@Override
	public void onLowMemory() {
		com.androidquery.callback.BitmapAjaxCallback.clearCache();
		super.onLowMemory();
	}

	/**
	 * Everything registered or opened for this screen is released here, and onResume registers it
	 * again using resourcesReleased.
	 */
	@Override
	public void onPause() {
		releaseResources();
		resourcesReleased = true;
		chatScreenActive = false;
		super.onPause();
	}

	@Override
	public void onResume() {	
		super.onResume();
		
		if (resourcesReleased) {
			resourcesReleased = false;
			registerReceivers();
		}
		
		// After returning from a chat, the requery picks up messages read or sent there.
		if (returnedFromChat) {
			try {
				rosterCursor.requery();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// When error, request and tag are all present, only a "No peer certificate" failure of the
		// unknownUserList request posts the retry dialog; other failures in this branch send the
		// request-failed message.
		if (error != null && request != null && request.getRequestTag() != null) {
			Exception ex = (Exception) error;

			if (ex != null && ex.getMessage() != null && ex.getMessage().contains("No peer certificate") && request.getRequestTag().equals("unknownUserList")) {
				uiHandler.sendEmptyMessage(certErrorRetryWhat);
			} else {
				uiHandler.sendEmptyMessage(requestFailedWhat);
			}
		} else {
			// When the error, the request or its tag is missing, the failure code is posted and
			// the error is shown as a toast, which reads "null" when error is null.
			Message msg = new Message();
			msg.what = requestFailedWhat;
			uiHandler.sendMessage(msg);
			Toast.makeText(context,String.valueOf(error),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A null argument is treated as loaded search results; any non-null request only removes the
	 * empty view.
	 */
	@Override
	public void onRequestFinished(IURLRequest p0) {

		Message msg = new Message();
		if ((p0 == null)) {
			msg.what = rosterLoadedWhat;
			uiHandler.sendMessage(msg);

		} else {
			msg.what = emptyViewWhat;
			uiHandler.sendMessage(msg);
		}

	}

	/**
	 * Releases everything in order: receivers, cursors and database, the AQuery cache when the
	 * host is the task root, the service binding, then the refresh timer. If registerReceivers ran
	 * while offline, refreshTimer was never created, and the exception from cancel is absorbed by
	 * the outer catch.
	 */
	private void releaseResources() {
		try {
			unregisterReceivers();
			
			closeCursors();
			if(getActivity().isTaskRoot()){ // helps to check whether current activity is base activity
				com.androidquery.util.AQUtility.cleanCacheAsync(getActivity());
			}
			try {
				if (serviceConnection != null)
					getActivity().unbindService(serviceConnection);
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshTimer.cancel();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The dialog cannot be dismissed without a choice. Yes repeats the failed call with useCache
	 * or enabled set to true, and No logs the user out.
	 */
	public void showCertificateErrorDialog(final int errorCode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(context
				.getString(R.string.server_certificate_error_dialog_title));
		builder.setMessage(context
				.getString(R.string.server_certificate_error_dialog_message));
		builder.setPositiveButton(context.getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (errorCode == certErrorRetryWhat) {
							fetchUnknownUsers(searchEditText.getText().toString().trim(), true);
						} else if (errorCode == certErrorWhat) {

							sendPresenceRequest(true);
						}
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(context.getString(R.string.no_text_button),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TibbrUtils.logout(context);
					}
				});
		builder.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 150 matches the request code used when a roster row opens UIChatScreen.
		if (requestCode == 150) {
			returnedFromChat = true;
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The first menu item is enabled only when stored chat content exists, so the menu must
		// contain at least one item.
		if (chatDatabaseAdapter.isChatContentAvailable()) {
			menu.getItem(0).setEnabled(true);
		} else {
			menu.getItem(0).setEnabled(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.online_followers_menu, menu);
	}

	/**
	 * Closing all chats cancels every notification, deletes the chat message table and requeries
	 * so conversation buttons disappear. Every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem selectedMenu) {

		switch (selectedMenu.getItemId()) {

			case R.id.closeAllChats:
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancelAll();
				chatDatabaseAdapter.deleteChatMessageTable();
				try {
					rosterCursor.requery();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
	
			default:
				break;
		}

		return true;
	}

	/**
	 * Collects the logins of all unknown roster rows and sends one presence request for them, with
	 * the tenant pair added. Nothing is sent when there are none. useCache is copied into the
	 * request's enabled field.
	 */
	public void sendPresenceRequest(boolean useCache) {
		try {
			if (!chatDatabaseAdapter.isOpen()) {
				chatDatabaseAdapter.open(false);
			}

			Cursor unknownRosterCursor = chatDatabaseAdapter
					.fetchAllUnknowRosters();
			if (unknownRosterCursor.getCount() > 0) {
				List<NameValuePair> usersList = new ArrayList<NameValuePair>();
				unknownRosterCursor.moveToFirst();
				for (int count = 0; count < unknownRosterCursor.getCount(); count++) {
					String userLoginName = unknownRosterCursor.getString(unknownRosterCursor
							.getColumnIndex("roster_loginname"));
					usersList.add(new BasicNameValuePair("users[]",
							userLoginName));
					unknownRosterCursor.moveToNext();
				}

				UserPresenceStatusRequest presenceStatusHelper = new UserPresenceStatusRequest(context);
				presenceStatusHelper.enabled = useCache;
				usersList.add(new BasicNameValuePair("tenant", AppSettings.getChatDomainName()));

				presenceStatusHelper.execute(TibbrUtils.buildFullUrl(ApiUrls.getChatPresencePath()),usersList, "com.tibco.tibbr.android.checkPresenceStatus");
			}
			// The cursor is closed whether or not a request was sent. If an earlier step throws,
			// the catch skips the close.
			unknownRosterCursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a server people search for the query. Earlier search rows are deleted first, so each
	 * search starts from the real roster. The request reports to this fragment under the tag
	 * "unknownUserList", which onRequestFailed checks for certificate errors.
	 */
	public void fetchUnknownUsers(String query, boolean useCache) {
		
		if (!chatDatabaseAdapter.isOpen()) {
			chatDatabaseAdapter.open(false);
		}

		chatDatabaseAdapter.deleteUnkownRosters();

		unknownUserRequest = new PeopleListRequest(context,null,null,this,null,null);

		unknownUserRequest.useCache = useCache;

		unknownUserRequest.delegate = this;

		// The single-argument URLEncoder.encode uses the platform default encoding.
		String url = ApiUrls.buildUserSearchUrl(AppSettings.getLoggedInUserId(),
				URLEncoder.encode(query),
				1, 999);

		unknownUserRequest.execute(
				TibbrUtils.buildFullUrl(url),
				"unknownUserList");

		// The progress bar stays visible until uiHandler handles the result or failure, and the
		// search action checks it to avoid overlapping requests.
		searchIcon.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		emptyPeopleLoadingView.setVisibility(View.GONE);

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}

	public void showConnectionInfo(String message) {

		// The text is replaced first, then the banner is hidden as the slide-out starts.
		connectionInfoView.setText(message);
		connectingInfoContainer.clearAnimation();
		connectingInfoContainer.startAnimation(slideOutAnimation);
		connectingInfoContainer.setVisibility(View.GONE);

	}

	/**
	 * One-shot delay that runs the search once typing has paused for the full interval; it is
	 * cancelled whenever the text changes again.
	 */
	final class SearchDelayTimer extends CountDownTimer {

		public SearchDelayTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {

			try {

				// The field is cleared before searching, so a later keystroke does not cancel a
				// timer that has already finished.
				while (searchDelayTimer != null) {

					searchDelayTimer.cancel();
					searchDelayTimer = null;

				}

			} catch (Exception e) {

			}

			fetchUnknownUsers(searchEditText.getText().toString().trim(), false);
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	/**
	 * Shows the offline message panel over the list and gives the status button the settings icon
	 * with no text.
	 */
	@SuppressWarnings("deprecation")
	private void showOfflineState() {

		customMessageContainer.setVisibility(View.VISIBLE);
		offlineTitleView.setText(getResources().getString(R.string.chat_offline_title));
		offlineMessageView.setText(getResources().getString(R.string.chat_offline_message_text));

		statusButton.setText("");
		statusButton.setBackgroundResource(R.drawable.ic_setting_menu);
	}

	/**
	 * Hides the offline panel and gives the status button the same icon as the offline state, so
	 * the button looks the same in both states.
	 */
	@SuppressWarnings("deprecation")
	private void hideOfflineState() {

		customMessageContainer.setVisibility(View.GONE);

		statusButton.setText("");
		statusButton.setBackgroundResource(R.drawable.ic_setting_menu);
	}

	/**
	 * Sets up live updates only while online. Each receiver is registered with the app broadcast
	 * permission, so only senders holding it reach them. The steps after the receivers are binding
	 * the service, reloading the list, clearing the offline panel and starting the presence timer.
	 */
	private void registerReceivers() {
		
		if (AppSettings.isOnline()) { 
		
			chatDatabaseAdapter.open(false);
			getActivity().registerReceiver(
					activeConversationReceiver,
					new IntentFilter(
							"com.raweng.uichatscreen.notifyactiveconversation"), AppConstants.APP_BROADCAST_PERMISSION, null);
			getActivity()
			.registerReceiver(
					presenceReceiver,
					new IntentFilter(
							"com.raweng.chat.ROSTERS_ITEM_PRESENCE_ADDED"), AppConstants.APP_BROADCAST_PERMISSION, null);
			getActivity()
					.registerReceiver(
							rosterAddedReceiver,
							new IntentFilter("com.raweng.chat.ROSTER_ADDED"), AppConstants.APP_BROADCAST_PERMISSION, null);
			getActivity().registerReceiver(
					connectionFailedReceiver,
					new IntentFilter("com.raweng.chat.CONNECTION_FAILED"), AppConstants.APP_BROADCAST_PERMISSION, null);
	
			getActivity().registerReceiver(
					connectedReceiver,
					new IntentFilter(
							"com.raweng.chat.NOTIFYCONNECTEDTOCONNECTION"), AppConstants.APP_BROADCAST_PERMISSION, null);
	
			getActivity().registerReceiver(
					allRosterReceiver,
					new IntentFilter("com.raweng.chat.ALLROSTER_ITEM_ADDED"), AppConstants.APP_BROADCAST_PERMISSION, null);
			
			getActivity().registerReceiver(
					chatListReceiver,
					new IntentFilter(
							"com.raweng.chat.notifychatlist"), AppConstants.APP_BROADCAST_PERMISSION, null);
			bindConnectionService();
			
			reloadRosterList();
			
			hideOfflineState();
	
			// The first presence request runs at once and then every 2,000,000 ms, about 33
			// minutes. It runs on the Timer's own thread, not the main thread.
			refreshTimer = new Timer();
			refreshTimer.schedule(new RosterRefreshTask(), 0, 2000000L);
			
		} else {
			showOfflineState(); 
		}
	}

	/**
	 * All seven unregister calls share one try, so an exception on any of them stops the remaining
	 * calls and is discarded.
	 */
	private void unregisterReceivers() {
		try {
			getActivity().unregisterReceiver(activeConversationReceiver);
			getActivity().unregisterReceiver(presenceReceiver);
			getActivity().unregisterReceiver(rosterAddedReceiver);
			getActivity().unregisterReceiver(connectionFailedReceiver);
			getActivity().unregisterReceiver(connectedReceiver);
			getActivity().unregisterReceiver(allRosterReceiver);
			getActivity().unregisterReceiver(chatListReceiver);
		} catch (Exception e) {

		}
	}

	/**
	 * Rebuilds the list from the roster table after search rows are deleted. A new adapter is set
	 * when rows exist; otherwise the loading view is shown.
	 */
	public void reloadRosterList() {
		try {
			chatDatabaseAdapter.deleteUnkownRosters();

			rosterCursor = chatDatabaseAdapter.fetchAllRosterEntriesForTib4();

			if (rosterCursor.getCount() > 0) {
				rosterAdapter = new RosterCursorAdapter(context, rosterCursor);
				rosterListView.setAdapter(rosterAdapter);
				emptyPeopleLoadingView.setVisibility(View.GONE);
				emptyListLoadingView.setVisibility(View.GONE);
			} else {

				emptyPeopleLoadingView.setVisibility(View.GONE);
				emptyListLoadingView.setVisibility(View.VISIBLE);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes each cursor field that is set and sets it to null, then closes the database. Later
	 * queries must reopen the database, as registerReceivers and the click handlers do.
	 */
	private void closeCursors() {
		try {
			if (itemCursor != null) {
				itemCursor.close();
				itemCursor = null;
			}
			if (rosterCursor != null) {
				rosterCursor.close();
				rosterCursor = null;
			}
			if (existingRosterCursor != null) {
				existingRosterCursor.close();
				existingRosterCursor = null;
			}
			if (searchRosterCursor != null) {
				searchRosterCursor.close();
				searchRosterCursor = null;
			}
			if (searchResultCursor != null) {
				searchResultCursor.close();
				searchResultCursor = null;
			}
			
			try {
				chatDatabaseAdapter.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Binds the connection service, auto-creating it. On connect, the roster has rows and the
	 * service reports it is not connected, the connecting banner slides in and the service is
	 * asked to subscribe using the chat port as a string.
	 */
	public void bindConnectionService() {

		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceDisconnected(ComponentName name) {
					connectionService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					connectionService = IConnectionService.Stub
							.asInterface(service);
					try {
						// non-short-circuit: isConnected() is always called
						boolean isConnected = (connectionService != null)
								& !connectionService.isConnected();
						// isConnected holds true when the service is not connected, so the banner
						// appears only while a connection is still pending.
						if (isConnected && rosterCursor != null
								&& rosterCursor.getCount() > 0) {
							connectingInfoContainer.setVisibility(View.VISIBLE);
							connectingInfoContainer.clearAnimation();
							connectingInfoContainer
									.startAnimation(slideInAnimation);
							connectionInfoView.setText(getResources().getString(
									R.string.connecting_message));
							connectionService.subscribe(String.valueOf(AppSettings
									.getChatPort()));
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("UIOnlineFollowers",
								"Unable to communicate with service");
					}
				}
			};
		}
		getActivity().bindService(connectionServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Never returns null: a missing list is replaced with an empty one.
	 */
	public ArrayList<User> getRosters() {
		if (rosters != null) {
			return rosters;
		}
		rosters = new ArrayList<User>();
		return rosters;
	}

	/**
	 * Caches one row's views and its bound presence values, attached to the row with setTag in
	 * newView.
	 */
	public final class RosterViewHolder {
		public LinearLayout nameContainer;
		public ImageView profileImage;
		public TextView nameView;
		public Button activeConversationButton;
		public ImageView presenceImage;
		public String presenceType;
		public String presenceMode;
		public int chatListAvailable;
		public TextView separatorView;

	}

	/**
	 * Binds roster rows and decides the online and offline separators from the cursor position,
	 * the static showSeparators flag and the online count saved in AppSettings.
	 */
	public final class RosterCursorAdapter extends CursorAdapter {

		LayoutInflater inflater;
		int onlineCount = 0;
		@SuppressWarnings("unused")
		boolean showSeparatorText = false;
		int separatorPosition;
		int firstOnlinePosition = 0;
		int firstOnlineIndex = 0;
		String avatarUrl;

		public RosterCursorAdapter(Context context, Cursor c) {
			super(context, c);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Rows are recycled, so every visible field is set again on each bind instead of
			// relying on the state left by the previous row.
			viewHolder = (RosterViewHolder) view.getTag();

			viewHolder.presenceType = cursor.getString(cursor.getColumnIndex("roster_ptype"));
			viewHolder.presenceMode = cursor.getString(cursor.getColumnIndex("roster_pmode"));
			viewHolder.chatListAvailable = cursor.getInt(cursor.getColumnIndex("isChatListAvailable"));

			avatarUrl = cursor.getString(cursor.getColumnIndex("roster_avatar_url"));

			// recycle ties the loader to this row view, and the placeholder is set first so a
			// recycled row never shows the previous user's avatar.
			com.androidquery.AQuery loader = imageLoaderHelper.recycle(view);

			viewHolder.profileImage
					.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_missing_people_image_medium));

			String defaultAvatarUrl = TibbrUtils.buildFullUrl(avatarUrl);
			// The fifth field of the full avatar URL is taken, and "_small" is swapped for
			// "_large" to get the image that is loaded.
			String helper_Url = utilsHelper.extractUrlField(defaultAvatarUrl,
					5).replace("_small", "_large");


			com.androidquery.callback.ImageOptions options = new com.androidquery.callback.ImageOptions();
			// Images are kept only in memory. The preset is a cached copy when there is one,
			// otherwise the placeholder bitmap.
			options.fileCache = false;
			options.memCache = true;
			Bitmap m = loader.getCachedImage(helper_Url);
			options.preset = m == null ?
					BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_missing_people_image_medium) :
						m;
		
			loader = loader.id(viewHolder.profileImage);

			loader.image(helper_Url, options );

			viewHolder.nameView.setText(cursor.getString(cursor
					.getColumnIndex("roster_name")));

			// Rows of type "available" get a presence icon from their mode: green for "online" or
			// "offline", busy for "dnd", away for "away". Any other mode keeps whatever icon the
			// recycled view already had.
			if (viewHolder.presenceType
					.equalsIgnoreCase("available")) {
				viewHolder.presenceImage.setVisibility(View.VISIBLE);
				if (viewHolder.presenceMode
						.equalsIgnoreCase("offline")
						|| viewHolder.presenceMode
								.equalsIgnoreCase("online")) {
					viewHolder.presenceImage
							.setImageResource(R.drawable.background_round_green);
				} else if (viewHolder.presenceMode
						.equalsIgnoreCase("dnd")) {
					viewHolder.presenceImage
							.setImageResource(R.drawable.ic_busy);
				} else if (viewHolder.presenceMode
						.equalsIgnoreCase("away")) {
					viewHolder.presenceImage.setImageResource(R.drawable.ic_away);
				}
				viewHolder.presenceImage.setVisibility(View.VISIBLE);
				viewHolder.nameView.setTextColor(context.getResources()
						.getColor(R.color.cal_rsvp_text_color));
				onlineCount++;
				// The "online" separator appears only on the row at position 0 when separators are
				// on.
				if(cursor.getPosition() == 0 && showSeparators == 1){
					firstOnlineIndex = cursor.getPosition();
					viewHolder.separatorView.setVisibility(View.VISIBLE);
					viewHolder.separatorView.setText(context.getResources().getString(R.string.online_text));
				} else {
					viewHolder.separatorView.setVisibility(View.GONE);
				}
				
			} else {
				viewHolder.presenceImage.setVisibility(View.GONE);
				viewHolder.nameView.setTextColor(context.getResources().getColor(R.color.chat_offline_user_text_color));
				// The offline separator goes on the first unavailable row at the saved online
				// count. With a count of 2 and rows 0 and 1 available, row 2 gets the separator.
				if(cursor.getPosition() == AppSettings.getOnlineCount() && showSeparators == 1){
					separatorPosition = cursor.getPosition();
					viewHolder.separatorView.setVisibility(View.VISIBLE);
					viewHolder.separatorView.setText(context.getResources().getString(R.string.offline_chat_seperator_text));
					onlineCount = 0;
				}else if(cursor.getPosition() == AppSettings.getOnlineCount() && showSeparators == 1){
					viewHolder.separatorView.setVisibility(View.VISIBLE);
					viewHolder.separatorView.setText(context.getResources().getString(R.string.offline_chat_seperator_text));
				} else {
					viewHolder.separatorView.setVisibility(View.GONE);
				}
				onlineCount = 0;
			}

			// The conversation button is shown only for rows flagged as having a chat list, and
			// those rows get a transparent name background.
			if (viewHolder.chatListAvailable == 1) {
				viewHolder.activeConversationButton.setVisibility(View.VISIBLE);
				viewHolder.nameContainer.setBackgroundColor(Color.TRANSPARENT);
			} else {
				viewHolder.activeConversationButton.setVisibility(View.INVISIBLE);
			}

			// With unread messages, a non-zero count becomes the button text; otherwise the button
			// is hidden.
			if (chatDatabaseAdapter
					.getUnreadMessageCount(cursor.getString(cursor.getColumnIndex("roster_loginname")))) {
				int msgCount = chatDatabaseAdapter.getUnreadMessageCountInt(cursor.getString(cursor.getColumnIndex("roster_loginname")));

				if (msgCount != 0) {
					viewHolder.activeConversationButton.setText(String.valueOf(msgCount));
				}

			} else {
				viewHolder.activeConversationButton.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Builds a row view and its holder, starting with the separator hidden and the placeholder
		 * avatar, and tags the view so bindView can get the holder back.
		 */
		@Override
		public View newView(Context newContext, Cursor cursor, ViewGroup parent) {
			View view = inflater.inflate(R.layout.list_row_online_followers,
					parent, false);

			viewHolder = new RosterViewHolder();

			viewHolder.nameContainer = (LinearLayout) view.findViewById(R.id.rosterNameContainer);
			viewHolder.profileImage = (ImageView) view.findViewById(R.id.userProfileImage);
			viewHolder.nameView = (TextView) view.findViewById(R.id.userName);
			viewHolder.presenceImage = (ImageView) view.findViewById(R.id.userPresenceImage);
			viewHolder.separatorView = (TextView) view.findViewById(R.id.separatorTextView);
			viewHolder.separatorView.setVisibility(View.GONE);
			viewHolder.activeConversationButton = (Button) view.findViewById(R.id.userActiveConversation);
			viewHolder.profileImage.setImageDrawable(newContext.getResources()
					.getDrawable(R.drawable.ic_missing_people_image_medium));
			view.setTag(viewHolder);

			return view;
		}
	}

	/**
	 * Runs on refreshTimer's thread and requests presence for unknown roster rows with the enabled
	 * flag off.
	 */
	final class RosterRefreshTask extends TimerTask {
		@Override
		public void run() {
			sendPresenceRequest(false);
		}
	}
}
