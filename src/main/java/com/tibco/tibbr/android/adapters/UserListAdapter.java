/*
 * Backs a list of Link rows, each drawn with its title, a fixed link icon and a relative creation
 * time. loadPage builds a subject-links URL from entityId and the page counter and runs it through
 * a LinkListModel. That model reports to this adapter through the IDataSource and IRequestDelegate
 * methods, and to any requestDelegate the caller set. A failure whose message mentions a missing
 * peer certificate goes through errorHandler to a dialog that either retries the same page with
 * forceRefresh set or logs the user out; other failures step page back. page, loadingMore and
 * needsReload are shared by the loading, failure and retry paths.
 */
package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.request.LinkListModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.NavigationViewHolder;

import java.util.ArrayList;

public final class UserListAdapter extends ArrayAdapter<Link> implements
		IDataSource, IRequestDelegate {
	/**
	 * Set to true only by the certificate retry dialog; loadPage passes it to the request as
	 * forceRefresh and then clears it, and addItems clears it too.
	 */
	boolean needsReload;
	/**
	 * Records whether the latest loadPage asked for the next page; the failure and retry paths use
	 * it to undo the page increment.
	 */
	boolean loadingMore;

	private final int rowLayoutId;
	int page = 1;
	Context context;

	private ArrayList<Link> items;
	/**
	 * Refers to this adapter; addItems reads the context through it when it builds the vote
	 * dialog.
	 */
	private final UserListAdapter self;
	private String listType;
	private IListDelegate listDelegate;
	AppSettings settings = AppSettings.getInstance();
	/**
	 * The subject id placed in the links URL; the constructor overwrites the initial -1 with the
	 * caller's id.
	 */
	private int entityId = -1;

	private Retryable listOptions;
	private AQuery imageLoader;
	int certificateErrorMessageId = 101;

	private String listLabel = null;
	// Messages handler that receives invalid server cert warning message
	private Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == certificateErrorMessageId) {
				showServerCertErrorDialog(certificateErrorMessageId);
			}
		}
	};

	/**
	 * Helper class to extract common tasks in this object
	 */
	private TibbrUtils helper;
	/**
	 * Replaced by a new task on every loadPage call.
	 */
	public LinkListModel request;

	public int pageNumber;
	private View voteListView;
	/**
	 * Handed to each new request as its delegate in loadPage, so it must be set before loadPage to
	 * take effect.
	 */
	public IRequestDelegate requestDelegate;

	public UserListAdapter(Context context, ArrayList<Link> items, String type,
			int id, IListDelegate listDelegate, Retryable options) {
		// The list given to super is the same one held in items, so add and clear on this adapter
		// change what getView reads by position.
		super(context, R.layout.list_row_custom, items);
		this.context = context;
		this.rowLayoutId = R.layout.list_row_custom;
		this.items = items;
		page = 1;
		self = this;
		this.entityId = id;
		this.listType = type;
		this.listDelegate = listDelegate;
		this.listOptions = options;
		this.helper = new TibbrUtils(this.context);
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
		this.imageLoader = new AQuery(this.context);

		this.loadingMore = loadMore;
		// Example: page 2 with loadMore true becomes 3, while loadMore false restarts at 1.
		if (loadMore) {
			page++;
		} else if (!loadMore) {
			page = 1;
		}

		this.request = new LinkListModel(this.context, this, this.listDelegate,
				this, this.listOptions);
		// This is true only on a retry. It goes back to false once it has been passed on.
		this.request.forceRefresh = this.needsReload;
		this.needsReload = false;
		this.request.delegate = this.requestDelegate;

		// Only TIBBR_SUBJECT_LINK sends a request; for any other listType a task is created but
		// nothing is executed.
		if (this.listType.equals("TIBBR_SUBJECT_LINK")) {
			String url = ApiUrls.buildSubjectLinksUrl(
					AppSettings.getLoggedInUserId(), this.entityId, page);
			url = TibbrUtils.buildFullUrl(url);
			this.request.execute(url, "userFollowingTo");
		}
	}

	@Override
	public void clearItems() {
		this.clear();
	}

	@Override
	public void addItems(ArrayList<?> items) {
		this.needsReload = false;
		// The cast is unchecked, so items must hold Link objects or the loop throws
		// ClassCastException.
		for (Link item : (ArrayList<Link>) items) {
			add(item);
		}

		// For the vote list type, after the items are appended, a dialog built around voteListView
		// and titled with the vote user list string is shown, but only if that view exists.
		if (this.listType.equals("TIBBR_VOTE_LIST")) {
			if (this.voteListView != null) {
				Dialog d = new Dialog(self.context);
				d.setContentView(this.voteListView);
				d.setTitle(context.getResources().getString(
						R.string.vote_user_list_title));
				d.show();
			}
		}
	}

	@Override
	public int getItemCount() {
		return getCount();
	}

	@Override
	public int getPageSize() {
		// Fixed at 10 regardless of what the server returns.
		return 10;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		NavigationViewHolder viewHolder;
		View v = convertView;

		// With no recycled row, inflate a new one and keep its child views in a holder set as the
		// view's tag.
		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(this.context);
			v = vi.inflate(this.rowLayoutId, parent, false);

			viewHolder = new NavigationViewHolder(context);
			viewHolder.titleView = (TextView) v.findViewById(R.id.bubbleName);
			viewHolder.subtitleView = (TextView) v
					.findViewById(R.id.geoDistanceTextView);
			viewHolder.badgeView = (TextView) v
					.findViewById(R.id.descriptionTextView);
			viewHolder.iconView = (ImageView) v.findViewById(R.id.bubbleImage);

			v.setTag(viewHolder);
		} else {

			viewHolder = (NavigationViewHolder) v.getTag();
			// Clearing the title stops a recycled row from keeping an old title when the item at
			// this position is null.
			viewHolder.titleView.setText("");
		}

		Link c = items.get(position);

		Context context = this.context;

		try {
			viewHolder.context = context;
			if (c != null) {

				// set title text
				if (viewHolder.titleView != null) {

					// A null title leaves the row's title blank.
					viewHolder.titleView.setText(c.title);

				}

				// icons
				if (viewHolder.iconView != null) {
					viewHolder.iconView.setImageResource(R.drawable.ic_link_icon);
				}

				// time ago
				viewHolder.badgeView.setVisibility(View.GONE);
				// The subtitle shows createdAt formatted relative to now by the holder's store,
				// and is hidden when createdAt is null so a recycled row does not keep an old
				// time.
				if (c.createdAt != null) {
					viewHolder.subtitleView.setText(viewHolder.store
							.formatRelativeDateTime(c.createdAt));
					viewHolder.subtitleView.setTextColor(context.getResources()
							.getColor(R.color.grey_postto));
					viewHolder.subtitleView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.subtitleView.setVisibility(View.GONE);
				}
			}
		} catch (Exception ex) {
			// Any exception while binding is logged and ends the hosting screen; the cast requires
			// the context to be an Activity.
			viewHolder.store.logExceptionReport(viewHolder.logTag, ex);
			Log.e(viewHolder.logTag, ex.toString());
			((Activity) context).finish();
		}

		return v;
	}

	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		if (result != null) {
			Exception e = (Exception) result;
			if (e != null) {
				if (e.getMessage() != null) {
					// The certificate case returns before touching page, because the retry button
					// does the stepping back itself.
					if (e.getMessage().contains("No peer certificate")) {
						this.errorHandler
								.sendEmptyMessage(certificateErrorMessageId);
						return;
					}
				}
			}
		}
		// Other failures step the page back so the next load requests the same page again.
		if (this.loadingMore) {
			// Example: a next-page load fails at page 3, so page drops to 2 and the next
			// loadPage(true) asks for page 3 again.
			page--;
		}
	}

	// Shows RETRY NETWORK REQUEST dialog if invalid server certificate
	// encountered
	void showServerCertErrorDialog(final int messageId) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			// Not cancelable, so the user must pick either retry or log out.
			builder.setCancelable(false);
			builder.setTitle(this.context.getResources().getString(
					R.string.server_certificate_error_dialog_title));
			builder.setMessage(this.context.getResources().getString(
					R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(this.context.getResources().getString(
					R.string.yes_button),

			new DialogInterface.OnClickListener() {

				/**
				 * retry list request
				 */
				@Override
				public void onClick(final DialogInterface dialog, int id) {

					// Example: a next-page load of page 3 fails on the certificate and page stays
					// at 3. This steps it to 2, and loadPage(true) raises it back to 3 with
					// forceRefresh set.
					if (messageId == certificateErrorMessageId) {
						if (loadingMore) {
							page--;
						}

						// reload current page
						needsReload = true;
						loadPage(loadingMore);
					}

					dialog.dismiss();
				}
			});

			builder.setNegativeButton(
					this.context.getResources().getString(
							R.string.no_text_button),

					new DialogInterface.OnClickListener() {

						/**
						 * log the user out
						 */
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Declining the retry ends the session through TibbrUtils.logout with
							// this adapter's context.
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
