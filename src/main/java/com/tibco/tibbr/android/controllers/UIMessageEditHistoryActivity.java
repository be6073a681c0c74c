/*
 * Shows a message's edit history as a list whose paging, footer and custom-message views are
 * reached by EditHistoryAdapter through this activity's IListDelegate getters. onCreate binds the
 * views and gives the adapter this activity, which is both the IListDelegate and the Retryable. It
 * then starts the first page load, and the see-more button loads later ones. The refreshing flag
 * is set before every load and cleared by onRetry or clearRefreshing, so isRefreshing reports
 * whether a load is still waiting for its rows.
 */
package com.tibco.tibbr.android.controllers;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.adapters.EditHistoryAdapter;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Comment;

import java.util.ArrayList;

/**
 * Lists the earlier versions of an edited message (extra "messageId"), ten a page, through
 * EditHistoryAdapter; "see more" loads the next page.
 */
public class UIMessageEditHistoryActivity extends ListActivity implements IListDelegate, Retryable {

	private EditHistoryAdapter adapter;
	private Button seeMoreButton;
	private ViewSwitcher footerSwitcher;
	private RelativeLayout customMessageContainer;
	private boolean refreshing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_message_edit_history);
		seeMoreButton = (Button) findViewById(R.id.seeMoreButton);
		footerSwitcher = (ViewSwitcher) findViewById(R.id.footerSwitcher);
		customMessageContainer = (RelativeLayout) findViewById(R.id.customMessageContainer);
		// A missing extra gives messageId 0, which is still passed on to the adapter.
		int messageId = getIntent().getIntExtra("messageId", 0);
		adapter = new EditHistoryAdapter(this, new ArrayList<Comment>(), messageId, this, this);
		setListAdapter(adapter);
		seeMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before loadPage so isRefreshing is already true while the adapter runs the
				// load.
				refreshing = true;
				// The see-more button always calls loadPage(true); only the first load in onCreate
				// calls loadPage(false).
				adapter.loadPage(true);
			}
		});
		refreshing = true;
		adapter.loadPage(false);
	}

	/** HistoryLoader calls this after each loaded page: the list shows the new rows. */
	@Override
	public void onRetry() {
		// The flag is cleared before the notify, so views the adapter redraws see no load in
		// flight.
		refreshing = false;
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean isRefreshing() {
		return refreshing;
	}

	@Override
	public void clearRefreshing() {
		refreshing = false;
	}

	@Override
	public Button getSeeMoreButton() {
		return seeMoreButton;
	}

	@Override
	public ViewSwitcher getFooterSwitcher() {
		return footerSwitcher;
	}

	@Override
	public RelativeLayout getCustomMessageContainer() {
		return customMessageContainer;
	}
}
