/*
 * Shows the user profiles returned by a people search. loadPage turns searchQuery and the page
 * number into a URL and runs it through a new MessageListTask, which receives this adapter both as
 * data source and as request delegate; addItems appends the profiles it is given. getView shows
 * each profile's display name and loads its image with the AQuery instance that loadPage creates.
 * A failure whose message mentions a missing peer certificate posts to a Handler that offers a
 * retry through PeopleSearchRetryListener or a logout through PeopleSearchCancelListener, and that
 * listener changes page, loadingMore and needsRefresh.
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
import com.tibco.tibbr.android.views.SimpleViewHolder;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The Adapter for People Search Results.
 *
 */
public final class PeopleSearchAdapter extends ArrayAdapter<UserProfile>
		implements IDataSource, IRequestDelegate {
	// ----- context and layout ----- //
	
	
	AppSettings settings = AppSettings.getInstance();
	/** Context for the adapter */
	Context context;
	/** layout resource id */
	private final int layoutId;

	/**
	 * Fixed page size of 10, reported through getPageSize.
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
	private IRequestDelegate requestDelegate;

	/**
	 * Remembers the last loadPage argument, so the retry listener can repeat the same kind of
	 * load.
	 */
	boolean loadingMore;
	private Retryable listener;
	private AQuery imageLoader;
	private TibbrUtils helper;
	public int selectedPosition;
	

	/**
	 * Sole constructor for the people search adapter.
	 *
	 */
	public PeopleSearchAdapter(Context context, ArrayList<UserProfile> item,
			IListDelegate listDelegate, Retryable RequestListener) {
		// The list is stored in results as well, so ArrayAdapter's add and clear change the list
		// that getView reads by position.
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
		// Clears the retry flag once data arrives; loadPage also clears it after starting a
		// request.
		needsRefresh = false;
		// Unchecked cast: elements that are not UserProfile cause a ClassCastException inside the
		// loop.
		for (UserProfile m : (ArrayList<UserProfile>) newItems) {
			this.add(m);
		}
	}

	/**
	 * Loads list data for the given page using refresh information as required.
	 *
	 * @param loadMore
	 *            flag set when the next page is requested
	 */
	public void loadPage(boolean loadMore) 
	{
		// getView reads this instance, so rows can only load images after loadPage has run at
		// least once.
		imageLoader = new AQuery(context);
		this.loadingMore = loadMore;
		// Example: page goes 1 to 2 on loadPage(true) and back to 1 on loadPage(false).
		if (loadMore)
			page++;
		else if (!loadMore)
			page = 1;

		peopleRequest = new MessageListTask(context, this, listDelegate, this,
				listener);
		// Only true for a load started by the retry listener.
		peopleRequest.useCache = needsRefresh;
		peopleRequest.requestDelegate = requestDelegate;
		
		// Any exception while encoding or starting the request is printed, and no request is made.
		try {

			// load data
			if (searchQuery != null) {
				
				// The query is URL-encoded as UTF-8 and combined with the logged-in user's id and
				// the page number; a null searchQuery skips the request entirely.
				String searchUrl = TibbrUtils
						.buildFullUrl(
								ApiUrls.buildGroupSearchUrl(
										AppSettings.getLoggedInUserId(),
										URLEncoder.encode(searchQuery, "UTF-8"),
										page));

				peopleRequest.execute(searchUrl,
						"peopleSearchListRequest");

			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Cleared after the request starts, so the retry flag applies to one load only.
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
		SimpleViewHolder holder = null;

		// check if convertView exists - otherwise init controls
		if (v == null) {

			LayoutInflater vi = LayoutInflater.from(context);

			v = vi.inflate(layoutId, parent, false);

			// setup holder structure
			holder = new SimpleViewHolder(context);
			holder.imageView = (ImageView) v
					.findViewById(R.id.searchProfileImage);
			holder.textView = (TextView) v.findViewById(R.id.searchDisplayName);

			v.setTag(holder);

		} else {
			// A recycled row's name is cleared before it is bound to a new profile.
			holder = (SimpleViewHolder) v.getTag();
			holder.textView.setText("");

		}

		UserProfile m = results.get(position);
		Context cntx=context;
		// Null until loadPage has run; the inner catch then swallows the failure so that the name
		// is still shown.
		AQuery loader = this.imageLoader;
		if (m != null) {
			try {
				if (holder.imageView != null && m.profileImageUrl != null) {
					try {
						// The cached bitmap of the missing-subject drawable is shown while the
						// image loads; memory and file caching are on, and the same drawable is
						// the fallback if loading fails.
						AQuery viewLoader = loader.id(v);
						Bitmap placeholder = viewLoader.getCachedImage(R.drawable.ic_subject_missing_medium);
						viewLoader.id(holder.imageView)
								.image(TibbrUtils.extractUrlField(m.profileImageUrl, 3), true, true, 0,
								R.drawable.ic_subject_missing_medium, placeholder, 0);
					} catch (Exception e) {}
				}
				// Name and image are each set only when both the view and the profile value are
				// present.
				if (holder.textView != null && m.displayName != null) {
					holder.textView.setText(m.displayName);
				}
			} catch (Exception e) {
				// Other failures are logged through the holder, and then the hosting Activity is
				// closed, which requires context to be an Activity.
				holder.utils.logExceptionReport(holder.tag, e);
				Log.e(holder.tag, e.toString());
				((Activity) cntx).finish();
			}
		}
		return v;

	}

	/**
	 * Code checked by the handler and compared by PeopleSearchRetryListener; the handler passes
	 * this same value to it.
	 */
	int certificateErrorCode = 101;
	/**
	 * Created with the adapter, so the dialog is built on the thread that constructed the adapter.
	 */
	private Handler certificateErrorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == certificateErrorCode) {
				PeopleSearchAdapter adapter = PeopleSearchAdapter.this;
				int code = certificateErrorCode;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
					// Not cancellable, so the user must choose retry or log out.
					builder.setCancelable(false);
					builder.setTitle(adapter.context.getResources().getString(R.string.server_certificate_error_dialog_title));
					builder.setMessage(adapter.context.getResources()
							.getString(R.string.server_certificate_error_dialog_message));
					builder.setPositiveButton(adapter.context.getResources().getString(R.string.yes_button),
							new PeopleSearchRetryListener(adapter, code));
					builder.setNegativeButton(adapter.context.getResources().getString(R.string.no_text_button),
							new PeopleSearchCancelListener(adapter));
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

	/**
	 * Set to true only by the retry listener, and cleared once loadPage has passed it on.
	 */
	boolean needsRefresh = false;

	

}
