/*
 * Backs a list of groups (Subject rows) that loads pages from the server and draws each row with a
 * group name and image. loadPage picks an API URL from the tab type and the page counter and hands
 * it to a FollowListTask, which reports back through this adapter's IDataSource and
 * IRequestDelegate methods. addItems appends whatever arrives. When a failure's message mentions a
 * missing peer certificate, onRequestFailed posts to errorHandler, which shows a dialog offering
 * either a retry with caching enabled or a logout. page, loadingMore and needsReload are shared by
 * these paths so that a retry can reissue the page that failed.
 */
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
import com.androidquery.callback.ImageOptions;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Subject;
import com.tibco.tibbr.android.request.FollowListTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.ChatRosterViewHolder;

import java.net.URLEncoder;
import java.util.ArrayList;

public final class GroupListAdapter extends ArrayAdapter<Subject> implements
		IDataSource, IRequestDelegate {
	/**
	 * Set to true only by the certificate retry dialog. loadPage passes it to the request as
	 * useCache and then clears it, so it applies to one load only.
	 */
	boolean needsReload;
	/**
	 * Records whether the latest loadPage call asked for the next page; the failure and retry
	 * paths read it to decide whether to step page back.
	 */
	boolean loadingMore;

	private final int rowLayoutId;
	/**
	 * The 1-based page number placed in the request URL.
	 */
	int page = 1;
	Context context;

	private ArrayList<Subject> items;
	final GroupListAdapter self;
	private String tabType;
	private int limit;
	private IListDelegate listDelegate;
	AppSettings settings = AppSettings.getInstance();

	private Retryable listOptions;
	private AQuery imageLoader;

	/**
	 * The only message code errorHandler reacts to; onRequestFailed sends it, and the retry button
	 * checks it again before reloading.
	 */
	int certificateErrorMessageId = 101;

	// Messages handler that receives invalid server cert warning message
	Handler errorHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Posting through this handler runs the dialog on the thread whose looper the adapter
			// was created on, not on the thread that reported the failure.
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
	 * Replaced by a new task on each loadPage call, so only the latest request is referenced.
	 */
	private FollowListTask request;

	/**
	 * Set through setTotalCount; nothing in this class reads it.
	 */
	public int pageNumber;
	/**
	 * Used only for GROUP_DIRECTORY; a null or blank term searches with an empty string.
	 */
	public String searchTerm = null;

	public GroupListAdapter(Context context, ArrayList<Subject> items,
			String tabTag, int limit, IListDelegate listDelegate,
			Retryable options) {
		// The list given to super is the same one held in items, so add and clear on this adapter
		// change the list that getView reads by position.
		super(context, R.layout.list_row_custom, items);
		this.context = context;
		this.rowLayoutId = R.layout.list_row_custom;
		this.items = items;
		page = 1;
		self = this;
		this.tabType = tabTag;
		this.limit = limit;
		this.listOptions = options;
		this.listDelegate= listDelegate;
		this.helper = new TibbrUtils(this.context);
	}

	@Override
	public  void setTotalCount(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	/**
	 * Requests the adapter's data again, either the next page or the first
	 * page
	 * 
	 * @param loadMore
	 *            true to request the next page
	 */
	public  void loadPage(boolean loadMore) {

		// getView draws images through imageLoader, which is only created here, so loadPage has to
		// run before any rows are drawn.
		this.imageLoader = new AQuery(this.context);

		this.loadingMore = loadMore;
		// Example: page 2 with loadMore true becomes 3, while loadMore false always restarts at 1.
		if (loadMore) {
			page++;
		} else if (!loadMore) {
			page = 1;
		}

		this.request = new FollowListTask(this.context, this,
				this.listDelegate, this, this.listOptions);
		this.request.useCache = this.needsReload;
		this.needsReload = false;

		// The following-tab match is case-sensitive while the other two ignore case; a tab type
		// that matches none of the three still creates a task but executes nothing.
		if (this.tabType.equals("GROUP_FOLLOWING_TAB")) {
			String url = ApiUrls.buildGroupSearchFollowerUrl(
					AppSettings.getLoggedInUserId(), page);
			url = TibbrUtils.buildFullUrl(url);
			this.request.execute(url);
		} else if (this.tabType
				.equalsIgnoreCase("GROUP_MYGROUP_TAB")) {
			String url = ApiUrls.buildGroupSearchMemberUrl(
					AppSettings.getLoggedInUserId(), page);
			url = TibbrUtils.buildFullUrl(url);
			this.request.execute(url);
		} else if (this.tabType
				.equalsIgnoreCase("GROUP_DIRECTORY")) {
			// A term made only of whitespace counts as no term; a real term is trimmed and
			// URL-encoded before it goes into the URL.
			if (this.searchTerm != null && this.searchTerm.trim().length() > 0) {
				String url = ApiUrls.buildGroupSearchStringUrl(
						AppSettings.getLoggedInUserId(), page,
						URLEncoder.encode(this.searchTerm.trim()));

				url = TibbrUtils.buildFullUrl(url);
				this.request.execute(url);
			} else {
				String url = ApiUrls.buildGroupSearchStringUrl(
						AppSettings.getLoggedInUserId(), page, "");

				url = TibbrUtils.buildFullUrl(url);
				this.request.execute(url);
			}
		}
	}

	@Override
	public  void clearItems() {
		this.clear();
	}

	@Override
	public  void addItems(ArrayList<?> items) {
		this.needsReload = false;
		// The cast is unchecked, so items must hold Subject objects; any other element type fails
		// with ClassCastException inside the loop.
		for (Subject item : (ArrayList<Subject>) items) {
			add(item);
		}

	}

	@Override
	public  int getItemCount() {
		return getCount();
	}

	@Override
	public  int getPageSize() {
		// Fixed at 10, independent of the limit passed to the constructor.
		return 10;
	}

	@Override
	public  View getView(int position, View convertView, ViewGroup parent) {

		ChatRosterViewHolder viewHolder;
		View v = convertView;

		// try recycle the view object
		if (convertView == null) {
			// With no recycled row, inflate a new one and cache its child views in a holder stored
			// as the view's tag, so reused rows skip findViewById.
			LayoutInflater vi = LayoutInflater.from(this.context);
			v = vi.inflate(this.rowLayoutId, parent, false);

			viewHolder = new ChatRosterViewHolder(context);
			viewHolder.titleView = (TextView) v.findViewById(R.id.bubbleName);
			viewHolder.iconView = (ImageView) v.findViewById(R.id.bubbleImage);
			viewHolder.badgeView = (ImageView) v.findViewById(R.id.scope);
			viewHolder.statusView = (ImageView) v
					.findViewById(R.id.actionButton);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ChatRosterViewHolder) v.getTag();
			// Clearing the title stops a recycled row from showing the previous group's name when
			// the item at this position is null.
			viewHolder.titleView.setText("");
			
		}

		Subject c = items.get(position);

		Context context = this.context;
		AQuery i = this.imageLoader;

		try {
			viewHolder.context = context;
			// Badge and action-button views are hidden on every group row; only the title and the
			// image are filled in.
			viewHolder.badgeView.setVisibility(View.GONE);
			viewHolder.statusView.setVisibility(View.GONE);
			if (c != null) {

				// Set group name
				if (viewHolder.titleView != null) {

					// title is preferred; name is shown only when title is null.
					if (c.title != null)					
						viewHolder.titleView.setText(c.title);
					else
						viewHolder.titleView.setText(c.name);								

				}

				AQuery l = i.id(v);
				// The cached missing-subject bitmap shows while the remote image loads, and the
				// same drawable is the fallback if loading fails.
				Bitmap placeHolder = l.getCachedImage(
						R.drawable.ic_subject_missing_medium);
				ImageOptions options = new ImageOptions();
				options.animation = 0;
				options.fallback = R.drawable.ic_subject_missing_medium;
				options.preset = placeHolder;
				options.memCache = true;
				options.fileCache = true;

				if (viewHolder.iconView != null) {
					// Absolute http or https URLs are used as given, values containing a comma go
					// through extractUrlField with field 3, and anything else is treated as
					// relative and completed by buildFullUrl.
					if (c.profileImageUrl != null) {
						if (c.profileImageUrl.startsWith("http://")
								|| c.profileImageUrl.startsWith("https://")) {
							l.id(viewHolder.iconView).image(
									c.profileImageUrl, options);

						} else {
							if (c.profileImageUrl.contains(",")) {								

								l.id(viewHolder.iconView).image(
										TibbrUtils.extractUrlField(
												c.profileImageUrl, 3),
										options);							
							} else {
								
								l.id(viewHolder.iconView).image(TibbrUtils.buildFullUrl(c.profileImageUrl),
										options);
							}
						}
					} else {
						// A null URL skips the network and sets the placeholder drawable directly.
						viewHolder.iconView
								.setImageResource(R.drawable.ic_subject_missing_medium);

					}
				}

			
			}
		} catch (Exception ex) {
			// Any exception while binding is logged and then ends the hosting screen; the cast
			// requires the context to be an Activity.
			viewHolder.store.logExceptionReport(viewHolder.logTag, ex);
			Log.e(viewHolder.logTag, ex.toString());
			((Activity) context).finish();
		}

		return v;
	}

	@Override
	public  void onRequestFailed(Object result, IURLRequest request) {
		// The result is cast to Exception, so a non-null result of another type fails here.
		if (result != null) {
			Exception e = (Exception) result;
			if (e != null) {
				if (e.getMessage() != null) {
					// The certificate case returns before touching page, because the retry button
					// does its own stepping back.
					if (e.getMessage().contains("No peer certificate")) {
						this.errorHandler
								.sendEmptyMessage(certificateErrorMessageId);
						return;
					}
				}
			}
		}

		// A failed next-page load steps back so the next load requests the same page.
		if (loadingMore && page > 1) {
			page--;
		}
	}

	// Shows RETRY NETWORK REQUEST dialog if invalid server certificate
	// encountered
	public  void showServerCertErrorDialog(final int messageId) {
		// Building and showing the dialog is wrapped so that any failure here only prints a stack
		// trace.
		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			// Not cancelable, so the user must choose either retry or log out.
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
				public void onClick(DialogInterface dialog, int id) {

					// Example: a next-page load of page 3 fails on the certificate, and
					// onRequestFailed leaves page at 3. This steps it to 2, then loadPage(true)
					// raises it back to 3, so the same page is requested again with needsReload
					// set.
					if (messageId == certificateErrorMessageId) {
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
	public   void onRequestFinished(IURLRequest urlRequest) {
		// no-op
	}
}
