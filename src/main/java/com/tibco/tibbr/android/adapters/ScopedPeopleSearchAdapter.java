/*
 * Shows the user profiles returned by a scoped people search, each with a lock badge when its
 * profile is private. loadPage builds a user search URL from searchQuery, the page number and the
 * page size, and runs it through a new MessageListTask that receives this adapter as data source
 * and request delegate; addItems appends the profiles it is given. getView binds the name, the
 * image loaded with the AQuery instance loadPage creates, and the badge. A failure whose message
 * mentions a missing peer certificate posts to a Handler whose dialog retries through
 * ScopedPeopleSearchRetryListener or logs out through ScopedPeopleSearchCancelListener.
 */
package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.UserProfile;
import com.tibco.tibbr.android.request.MessageListTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.FilterMenuViewHolder;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The Adapter for People Search Results from Scoped Search.
 * 
 */
public final class ScopedPeopleSearchAdapter extends ArrayAdapter<UserProfile>
		implements IDataSource, IRequestDelegate {
	// ----- context and layout ----- //
	AppSettings settings = AppSettings.getInstance();
	/** Context for the adapter */
	Context context;
	/** layout resource id */
	private final int layoutId;

	/**
	 * Fixed page size of 10, sent in the search URL and reported through getPageSize.
	 */
	private final int pageSize = 10;

	// ----- collection variables ----- //
	/** bound results collection */
	private ArrayList<UserProfile> results;

	/** people request handler */
	public MessageListTask peopleRequest;

	/** current page */
	int page = 1;

	// ----- request variables ----- //
	/** search query string */
	public String searchQuery = "";

	// ----- support ----- //
	/** iListDelegate support for the adapter */
	private IListDelegate listDelegate;
	/** iRequestDelegate request manager support for the adapter */
	public IRequestDelegate requestDelegate;

	/**
	 * Set only by loadPage; getView needs it to load profile images.
	 */
	private AQuery imageLoader;
	private TibbrUtils helper;
	public int selectedPosition;

	/**
	 * Both fields are read and changed by the retry listener; needsRefresh is true only for a load
	 * that listener starts.
	 */
	boolean loadingMore, needsRefresh;
	private Retryable listener;

	/**
	 * Sole constructor for the people search adapter.
	 */
	public ScopedPeopleSearchAdapter(Context context,
			ArrayList<UserProfile> item, IListDelegate listDelegate,
			Retryable RequestListener) {
		super(context, R.layout.list_row_search, item);
		this.context = context;
		layoutId = R.layout.list_row_search;
		results = item;
		page = 1;

		this.listDelegate = listDelegate;
		this.listener = RequestListener;
		helper = new TibbrUtils(this.context);
		
	}

	@Override
	public void clearItems() {
		this.clear();

	}

	@Override
	public void setTotalCount(int pos) {
		this.selectedPosition = pos;

	}

	/**
	 * Adds the items from the list to the adapter.
	 */
	@Override
	public void addItems(ArrayList<?> newItems) {
		// Unlike the other adapters, this does not touch needsRefresh; only loadPage clears it.
		for (UserProfile p : (ArrayList<UserProfile>) newItems) {
			this.add(p);
		}
	}

	/**
	 * Loads list data for the given page using refresh information as required.
	 * 
	 * @param loadMore
	 *            flag set when the next page is requested
	 */
	public void loadPage(boolean loadMore) {
		imageLoader = new AQuery(context);
		this.loadingMore = loadMore;
		// set page number based upon if we're loading more or restarting the
		// list from page 1
		if (loadMore) {
			// Example: page 1 becomes 2 on loadPage(true) and goes back to 1 on loadPage(false).
			page++;
		} else if (!loadMore) {
			page = 1;
		}

		peopleRequest = new MessageListTask(context, this, listDelegate, this,
				listener);
		peopleRequest.useCache = needsRefresh;
		peopleRequest.requestDelegate = requestDelegate;

		// load data
		if (searchQuery != null) {
			// The one-argument URLEncoder.encode uses the platform's default charset; a null
			// searchQuery skips the request.
			String searchUrl = TibbrUtils
					.buildFullUrl(
							ApiUrls.buildUserSearchUrl(
									AppSettings.getLoggedInUserId(), URLEncoder
											.encode(searchQuery), page,
									pageSize));
			peopleRequest.execute(searchUrl,
					"peopleSearchListRequest");

		}

		// Cleared after the request starts, so the retry flag covers only that one load.
		needsRefresh = false;
	}

	/**
	 * Returns the current dataset count.
	 */
	@Override
	public int getItemCount() {
		return this.getCount();
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	// ----- adapter view support ----- //

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		FilterMenuViewHolder holder = null;

		// check if convertView exists - otherwise init controls
		if (v == null) {

			LayoutInflater vi = LayoutInflater.from(context);
			v = vi.inflate(layoutId, parent, false);

			// setup holder structure
			holder = new FilterMenuViewHolder(context);
			holder.iconView = (ImageView) v
					.findViewById(R.id.searchProfileImage);
			holder.titleView = (TextView) v.findViewById(R.id.searchDisplayName);
			holder.badgeView = (ImageView) v.findViewById(R.id.searchScope);
			v.setTag(holder);

		} else {
			holder = (FilterMenuViewHolder) v.getTag();
			holder.titleView.setText("");
			// Recycled rows are reset to the missing-people image so that they do not show the
			// previous profile's picture while the new one loads.
			holder.iconView
					.setImageResource(R.drawable.ic_missing_people_image_medium);
		}

		UserProfile m = results.get(position);
		Context cntx=context;
		AQuery loader = this.imageLoader;
		if (m != null) {
			try {
				if (holder.iconView != null) {
					try {
						AQuery viewLoader = loader.id(v);
						// The cached bitmap of the missing-people drawable is shown while the
						// image loads; the same drawable is the fallback, and any failure is
						// swallowed so the name and badge are still set.
						Bitmap placeholder = viewLoader.getCachedImage(R.drawable.ic_missing_people_image_medium);
						viewLoader.id(holder.iconView)
								.image(TibbrUtils.extractUrlField(m.profileImageUrl, 3), true, true, 0,
								R.drawable.ic_missing_people_image_medium, placeholder, 0);
					} catch (Exception e) {}
				}
				if (holder.titleView != null) {
					holder.titleView.setText(m.displayName);
				}
				// show the lock badge for private entries
				if (m.privateProfile) {
					holder.badgeView.setImageDrawable(cntx.getResources().getDrawable(R.drawable.ic_private_lock_selected_post_bar));
					holder.badgeView.setVisibility(View.VISIBLE);
				} else {
					// The badge is hidden in the else branch so that a recycled row that showed a
					// private profile does not keep its lock.
					holder.badgeView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Other failures are logged through the holder, and then the hosting Activity is
				// closed, which requires context to be an Activity.
				holder.store.logExceptionReport(holder.logTag, e);
				Log.e(holder.logTag, e.toString());
				((Activity) cntx).finish();
			}
		}
		return v;

	}

	/**
	 * Code checked by the handler and compared by ScopedPeopleSearchRetryListener; the handler
	 * passes this same value to it.
	 */
	int certificateErrorCode = 101;
	/**
	 * Bound to the thread that constructs the adapter, so the dialog is built there whichever
	 * thread reports the failure.
	 */
	private Handler certificateErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == certificateErrorCode) {
				ScopedPeopleSearchAdapter adapter = ScopedPeopleSearchAdapter.this;
				int code = certificateErrorCode;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
					// Not cancellable, so the user must choose retry or log out.
					builder.setCancelable(false);
					builder.setTitle(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(adapter.context.getResources()
							.getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(adapter.context.getResources().getString(R.string.yes_button),
							new ScopedPeopleSearchRetryListener(adapter, code));
					builder.setNegativeButton(adapter.context.getResources().getString(R.string.no_text_button),
							new ScopedPeopleSearchCancelListener(adapter));
					builder.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	};

	@Override
	public void onRequestFailed(Object messageParts, IURLRequest request) {

		// show the certificate error dialog when the server sent no certificate
		if (messageParts != null && (Exception) messageParts != null
				&& ((Exception) messageParts).getMessage() != null
				&& ((Exception) messageParts).getMessage().contains(
						"No peer certificate")) {
			// Only a failure whose exception message contains "No peer certificate" shows the
			// dialog; other failures are ignored.
			certificateErrorHandler.sendEmptyMessage(certificateErrorCode);
		}

	
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
		
	}

}
