/*
 * Reads a hash tag from the deep link, shows it as the title and adds a results fragment; the
 * query is broadcast in onPostCreate once that fragment is attached. A tapped result empties four
 * static maps, puts only that message in each, and starts a detail screen chosen by the message
 * type with request code 11. The maps are static, so they are shared by every instance of this
 * screen in the process.
 */
package com.tibco.tibbr.android.controllers.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.Message2;

import java.util.HashMap;

/**
 * Tablet message search for a hash tag, opened by the link
 * com.tibco.tibbr.android://tibbrtablet/messages/#tag. The results are listed by a
 * {@link UITabletMessagesSearchTab}; a tapped result opens the tablet detail screens, which read
 * it from the static caches below under the screen name "TIBBR_MESSAGES_SEARCH".
 */
public class UITabletMessageSearch extends FragmentActivity {

	/**
	 * After openMessageDetail, each map holds exactly one entry, keyed by message id.
	 */
	public static HashMap<Integer, Message2> searchResults = new HashMap<Integer, Message2>();
	public static HashMap<Integer, Message2> messages = new HashMap<Integer, Message2>();
	public static HashMap<Integer, Message2> messageMap = new HashMap<Integer, Message2>();
	public static HashMap<Integer, Message2> messageCache = new HashMap<Integer, Message2>();

	public RelativeLayout loadingContainer;

	public TextView loadingText;

	private UITabletMessagesSearchTab resultsTab;

	private String searchQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tablet_message_search);

		loadingContainer = (RelativeLayout) findViewById(R.id.loadingContainer);
		loadingText = (TextView) findViewById(R.id.loadingText);
		loadingContainer.setVisibility(View.GONE);

		if (getIntent().getData() != null) {
			String deepLinkUrl = getIntent().getData().toString().replaceAll("\\s", "");
			int tagStart = deepLinkUrl.indexOf("/messages/");
			if (tagStart >= 0) {
				// With no link data or no "/messages/", searchQuery stays null, the title gets
				// null and no broadcast is sent.
				searchQuery = deepLinkUrl.substring(tagStart + "/messages/".length());
			}
		}
		TextView title = (TextView) findViewById(R.id.screen_title_textView);
		title.setText(searchQuery);
		ImageView back = (ImageView) findViewById(R.id.menuBackActionBar);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		resultsTab = new UITabletMessagesSearchTab();
		getSupportFragmentManager().beginTransaction().add(R.id.searchResultsContainer, resultsTab, "MESSAGESEARCH").commit();
		// Runs the add at once, so resultsTab is attached before onPostCreate broadcasts and
		// before getResultsList is called.
		getSupportFragmentManager().executePendingTransactions();
	}

	/** Sends the query once the results tab listens: it registers its receiver in onActivityCreated, run in onStart. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A null or empty query sends nothing, so the results list stays as the tab first shows
		// it.
		if (searchQuery != null && searchQuery.length() > 0) {
			Intent search = new Intent("com.tibco.tibbr.android.controllers.notifySearchString");
			search.putExtra("searchQuery", searchQuery);
			sendBroadcast(search);
		}
	}

	/** Opens the detail screen of the result at the given list position. */
	public final void openMessageDetail(int position, boolean isReplyClick) {
		ListView list = resultsTab.getResultsList();
		// The position indexes the adapter, and a null item returns before the caches are touched.
		Message2 message = (Message2) list.getAdapter().getItem(position);
		if (message == null) {
			return;
		}
		// All four maps are cleared first, so the detail screen can find only the tapped message.
		searchResults.clear();
		messages.clear();
		messageMap.clear();
		messageCache.clear();
		searchResults.put(message.id, message);
		messages.put(message.id, message);
		messageMap.put(message.id, message);
		messageCache.put(message.id, message);

		Intent intent;
		// "query" in any case opens the query detail screen, and every other type, including null,
		// opens UIMessageDetailScreen.
		if ("query".equalsIgnoreCase(message.messageType)) {
			intent = new Intent(this, UIQueryMessageDetailTabletScreen.class);
		} else {
			intent = new Intent(this, UIMessageDetailScreen.class);
		}
		intent.putExtra("screen", "TIBBR_MESSAGES_SEARCH");
		intent.putExtra("messageId", message.id);
		intent.putExtra("position", position);
		intent.putExtra("isReplyClick", isReplyClick);
		startActivityForResult(intent, 11);
	}
}
