package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.tibco.tibbr.android.views.GridMenuViewHolder;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Adapter that implements the IDataSource interface and lists subject
 * search results
 * 
 */
public final class SearchAdapter extends ArrayAdapter<UserProfile> implements
		IDataSource, IRequestDelegate {
	/**
	 * Set to true only by the certificate retry dialog and cleared in addItems. loadPage passes it
	 * to the request as useCache and then clears it, so it applies to one load only.
	 */
	boolean needsReload;
	/**
	 * Records whether the last loadPage call asked for the next page, so a retry can repeat the
	 * same kind of call.
	 */
	boolean loadingMore;

	private final int pageSize = 10;
	private final int rowLayoutId;
	/**
	 * One-based page number sent in the search URL. loadPage either advances it or resets it to 1.
	 */
	int page = 1;
	Context context;
	public String query = "";
	private ArrayList<UserProfile> items;

	private IListDelegate listDelegate;
	AppSettings settings = AppSettings.getInstance();

	private Retryable listOptions;
	private AQuery imageLoader;

	/**
	 * The what code for certificate errors. The same value is passed to the dialog and checked
	 * again in its retry button.
	 */
	int certificateErrorMessageId = 101;

	// Messages handler that receives invalid server cert warning message
	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Handler() binds to the looper of the thread that built the adapter, so the dialog is
			// shown on that thread whichever thread reports the failure.
			if (msg.what == certificateErrorMessageId) {
				showServerCertErrorDialog(certificateErrorMessageId);
			}
		}
	};

	/**
	 * Helper class to extract common tasks in this object
	 */
	private TibbrUtils helper;

	public MessageListTask request;

	public int pageNumber;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            the parent context of this adapter object
	 * @param items
	 *            the ArrayList of search results to display
	 * @param listDelegate
	 *            the core implementation of IListDelegate
	 * @param options
	 *            context specific options for paging and list loading
	 */
	public SearchAdapter(Context context, ArrayList<UserProfile> items,
			IListDelegate listDelegate, Retryable options) {
		super(context, R.layout.list_row_search, items);
		this.context = context;
		this.rowLayoutId = R.layout.list_row_search;
		this.items = items;
		page = 1;
		this.listDelegate = listDelegate;
		this.listOptions = options;
		this.helper = new TibbrUtils(context);
	}

	@Override
	public void setTotalCount(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Requests the adapter's data again, either the next page or the first
	 * page
	 * 
	 * @param loadMore
	 *            true to request the next page
	 */
	public void loadPage(boolean loadMore) {
		// Recorded before page changes so the retry dialog knows which direction this load went.
		this.loadingMore = loadMore;

		// getView reads this field, so rows bound after a load use the loader created by that
		// load.
		imageLoader = new AQuery(context);

		// Load the next page of items or start again from the first page
		if (loadMore) {
			page++;
		} else if (!loadMore) {
			page = 1;
		}

		this.request = new MessageListTask(this.context, this, this.listDelegate,
				this, this.listOptions);
		// This is true only on a retry. It goes back to false once it has been passed on.
		this.request.useCache = this.needsReload;
		this.needsReload = false;

		// A null query sends no request, but page has already been changed above.
		if (this.query != null) {
			String url = ApiUrls.buildSubjectSearchUrl(
					AppSettings.getLoggedInUserId(),
					URLEncoder.encode(this.query), page);

			url = TibbrUtils.buildFullUrl(url);

			this.request.execute(url, "subjectSearchRequest");
		}
	}

	@Override
	public void clearItems() {
		this.clear();
	}

	@Override
	public void addItems(ArrayList<?> items) {
		this.needsReload = false;
		// Unchecked cast: every element must be a UserProfile, or iteration throws
		// ClassCastException.
		for (UserProfile item : (ArrayList<UserProfile>) items) {
			add(item);
		}
	}

	@Override
	public int getItemCount() {
		return getCount();
	}

	@Override
	public int getPageSize() {
		return this.pageSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		GridMenuViewHolder viewHolder;
		View v = convertView;

		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(this.context);
			v = vi.inflate(this.rowLayoutId, parent, false);

			viewHolder = new GridMenuViewHolder(context);
			viewHolder.iconView = (ImageView) v
					.findViewById(R.id.searchProfileImage);
			viewHolder.titleView = (TextView) v
					.findViewById(R.id.searchDisplayName);
			viewHolder.badgeView = (ImageView) v
					.findViewById(R.id.searchScope);

			v.setTag(viewHolder);
		} else {
			// A recycled row has its title and icon reset first, so old content is not shown while
			// the new image loads.
			viewHolder = (GridMenuViewHolder) v.getTag();
			viewHolder.titleView.setText("");
			viewHolder.iconView
					.setImageResource(R.drawable.subject_missing_large);
		}

		// items is the same list given to the superclass, so add and clear through ArrayAdapter
		// are reflected here.
		UserProfile c = items.get(position);

		Context context = this.context;
		AQuery i = this.imageLoader;

		if (c != null) {

			try {
				// Set subject image
				if (viewHolder.iconView != null) {
					if (c.subjectImageUrl != null) {

						try {

							// Image failures are swallowed here, so they leave the placeholder and
							// never reach the outer catch that finishes the activity.
							AQuery l = i.id(v);

							Bitmap placeHolder = l.getCachedImage(
									R.drawable.ic_subject_missing_medium);

							l = l.id(viewHolder.iconView);

							l.image(
									TibbrUtils.extractUrlField(
											c.subjectImageUrl, 3), true, true,
									0, R.drawable.ic_subject_missing_medium,
									placeHolder, 0);
						} catch (Exception ex) {
							// do nothing
						}
					}
				}

				// Set Subject Display Name
				if (viewHolder.titleView != null) {
					viewHolder.titleView.setText((c.displayName));
				}

				// Set Scope Icon
				if (viewHolder.badgeView != null) {
					// The badge is hidden first. Only a scope equal to "protected" (any case)
					// or containing "private" (exact case) shows an icon.
					viewHolder.badgeView.setVisibility(View.GONE);
					if (c.scope != null) {
						if (c.scope.equalsIgnoreCase("protected")) {
							viewHolder.badgeView.setVisibility(View.VISIBLE);
							viewHolder.badgeView
									.setImageResource(R.drawable.ic_by_approval);
						} else if (c.scope.contains("private")) {
							viewHolder.badgeView.setVisibility(View.VISIBLE);
							viewHolder.badgeView
									.setImageResource(R.drawable.ic_private_lock_selected_post_bar);
						}
					}
				}

			} catch (Exception ex) {
				// Any other binding failure is logged and closes the host; context must be an
				// Activity for this cast.
				viewHolder.store.logExceptionReport(viewHolder.logTag, ex);
				Log.e(viewHolder.logTag, ex.toString());
				((Activity) context).finish();
			}

		}

		return v;
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		// result must be an Exception. Only messages containing "No peer certificate" show the
		// dialog; other failures are ignored here.
		if (result != null) {
			Exception e = (Exception) result;
			if (e != null) {
				if (e.getMessage() != null) {
					if (e.getMessage().contains("No peer certificate")) {
						this.errorHandler
								.sendEmptyMessage(certificateErrorMessageId);
					}
				}
			}
		}

	}

	// Shows RETRY NETWORK REQUEST dialog if invalid server certificate
	// encountered
	void showServerCertErrorDialog(final int messageId) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Not cancelable, so the user must either retry or log out.
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(
					R.string.server_certificate_error_dialog_title));
			builder.setMessage(context.getResources().getString(
					R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(context.getResources().getString(
					R.string.yes_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					if (messageId == certificateErrorMessageId) {
						// Steps back one page so that loadPage(true) increments to the same page
						// again. For example, a failed page 3 becomes 2 and is then requested as
						// 3. A first-page load resets to 1 anyway.
						if (loadingMore && page > 1) {
							page--;
						}
						// reload current page
						needsReload = true;

						loadPage(loadingMore);
					}
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(context.getResources().getString(
					R.string.no_text_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

					// Choosing "no" logs the user out instead of retrying.
					TibbrUtils.logout(context);

					dialog.dismiss();
					// user logged out

				}
			});
			builder.show();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onRequestFinished(IURLRequest urlRequest) {
		// no-op
	}

}
