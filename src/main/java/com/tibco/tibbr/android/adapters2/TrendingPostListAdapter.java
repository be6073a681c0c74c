package com.tibco.tibbr.android.adapters2;

import com.androidquery.AQuery;
import android.app.Activity;
import android.app.AlertDialog;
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.feed.FeedItem;
import com.tibco.tibbr.android.request2.TrendingPostsModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.MessageViewHolder2;

import java.util.ArrayList;

/**
 * ArrayAdapter implementation used for the trending posts listing to power
 * the listing view for the visual display. It also loads the user profile
 * images asynchronously.
 * 
 */
public final class TrendingPostListAdapter extends
	ArrayAdapter<FeedItem> implements IDataSource, IRequestDelegate {

// ----------------------------------------------------------------
// MEMBERS
// ----------------------------------------------------------------

/**
 * The list of trending posts that this <code>TrendingPostListAdapter</code>
 * is backing.
 */
public ArrayList<FeedItem> posts;

/** The <code>Context</code> within which to operate in. */
Context context;

/**
 * The layout resource ID used for every row of this adapter.
 */
private int itemLayoutId;

/** The helper class for particular generic logic for this adapter. */
private TibbrUtils utilities;

/**
 * Whether the last load was a load-more action.
 */
boolean reloading;

/**
 * The limit value used to track the number of results to return in a page.
 */
private final int pageSize = 5;

/**
 * The starting page index.
 */
private int startPage = 1;

/**
 * Whether the request is being repeated after the certificate warning was
 * accepted.
 */
boolean retried;

private AQuery imageLoader;

private TrendingPostListAdapter self;

private IListDelegate listDelegate;
int retryMessage = 101;

public static int trendingLimit;

// ----------------------------------------------------------------
// CONSTRUCTORS
// ----------------------------------------------------------------


/**
 * Creates the adapter with the built-in trending post row layout.
 * 
 * @param context
 *            The <code>Context</code> within which this adapter will be
 *            operating in.
 * @param items
 *            The list of elements that this adapter will be backing.
 */
public TrendingPostListAdapter(Context context,
	ArrayList<FeedItem> items, IListDelegate listDelegate) {

	super(context,
		R.layout.tablet_slidingdrawer_trending_post_list_item, items);

	this.context = context;
	itemLayoutId = R.layout.tablet_slidingdrawer_trending_post_list_item;
	this.posts = items;
	this.utilities = new TibbrUtils(context);

	imageLoader = new AQuery(context);

	this.self = this;

	this.listDelegate = listDelegate;
	trendingLimit = 7;

}

// ----------------------------------------------------------------
// METHODS
// ----------------------------------------------------------------

/*
 * @see com.tibco.tibbr.android.contracts.IDataSource#clearItems()
 */
@Override
public void clearItems() {
	this.posts.clear();
}

/*
 * @see com.tibco.tibbr.android.contracts.IDataSource#setTotalCount(int)
 */
@Override
public void setTotalCount(int arg0) {
	// Do nothing.
}

/*
 * @see com.tibco.tibbr.android.contracts.IDataSource#addItems(java.util
 * .ArrayList)
 */
@SuppressWarnings("unchecked")
@Override
public void addItems(ArrayList<?> data) {

	for (FeedItem nitem : (ArrayList<FeedItem>) data) {
		this.add(nitem);
	}

}

/**
 * Perform a new query on the backing data object to load the trending
 * posts.
 * 
 * @param isLoadMoreAction
 *            whether more posts are requested instead of the first ones
 */
public void loadPosts(boolean isLoadMoreAction) {
	// Create the request for the trending posts.
	final TrendingPostsModel apiConnector3 = new TrendingPostsModel(
		this.context, this, this.listDelegate, this);

	apiConnector3.useCache = retried;

	this.reloading = isLoadMoreAction;

	// Grab the server resource for the trending posts list.
	final String requestUrl;

	// If this is a reload call, then simply use the default URL without
	// any
	// changes.
	if (!isLoadMoreAction) {
		requestUrl = TibbrUtils.buildFullUrl(ApiUrls.buildTrendingPostsUrl(trendingLimit));
	} else {
		requestUrl = null;
	}

	// Assign the delegate object for any asynchronous response.
	apiConnector3.listener = this;

	// Start the call.
	apiConnector3.execute(requestUrl);

}

/*
 * @see com.tibco.tibbr.android.contracts.IDataSource#getItemCount()
 */
@Override
public int getItemCount() {
	return this.getCount();
}

/*
 * @see com.tibco.tibbr.android.contracts.IDataSource#getPageSize()
 */
@Override
public int getPageSize() {
	return 0;
}

/*
 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
 * android.view.ViewGroup)
 */
@Override
public View getView(int position, View convertView, ViewGroup parent) {

	final MessageViewHolder2 viewHolder;

	// Grab the post object at the current adapter position.
	final FeedItem item = this.posts.get(position);

	// If the view has been re-cycled, reuse an existing holder. This is
	// the standard pattern for large-list usage.
	if (convertView != null) {
		viewHolder = (MessageViewHolder2) convertView.getTag();
	}
	// Otherwise load a new visual layout and holder object for use.
	else {
		// Use the inflater to pass the base context through for
		// re-creating the context so that we can properly reference the
		// layout resources.
		final LayoutInflater inflater = LayoutInflater
			.from(this.context);

		// Inflate the new view.
		convertView = inflater.inflate(itemLayoutId, parent, false);

		// Build a new holder for the information and assign the
		// references to the actual controls.
		viewHolder = new MessageViewHolder2(context);

		viewHolder.dateView = (TextView) convertView
			.findViewById(R.id.likesCountTrendingPost);
		viewHolder.nameView = (TextView) convertView
			.findViewById(R.id.replyCountTrendingPost);
		viewHolder.typeView = (TextView) convertView
			.findViewById(R.id.textTrendingPost);
		viewHolder.sizeView = (TextView) convertView
			.findViewById(R.id.nameTrendingPost);
		viewHolder.iconView = (ImageView) convertView
			.findViewById(R.id.imageTrendingPost);

		// Store the holder with the view.
		convertView.setTag(viewHolder);

	}

	// If we have the actual object, populate the user interface with the
	// loaded properties from the data source.
	if (item != null) {

		// Shared image loader of this adapter.
		AQuery loader = this.imageLoader;

		try {

			viewHolder.sizeView.setText(item.displayName);
			viewHolder.typeView.setVisibility(View.GONE);
			viewHolder.nameView.setText(item.rangeStart + "");
			viewHolder.dateView.setText(item.rangeEnd + "");

			if (item.content != null && item.content.trim().length() > 0) {
				viewHolder.typeView.setVisibility(View.VISIBLE);
				viewHolder.typeView.setText(item.content);
				viewHolder.typeView.setMaxLines(2);
			}

			// Load the user profile image of the post.
			loader.id(viewHolder.iconView).image(item.profileImageUrl,
				false, true);

		} catch (Exception e) {

			// Report the crash information.
			viewHolder.serverUtils.logExceptionReport(
				viewHolder.simpleName, e);

			// Log the error.
			Log.e(viewHolder.simpleName, e.toString());

			// Finish the hosting activity.
			((Activity) viewHolder.context).finish();
		}
	}

	return convertView;
}

/**
 * Handler for the alert request to whether user want to accept certificate
 * or not.
 */
private Handler handler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == retryMessage) {

			// Shows the certificate error dialog information.
			final int orientation = retryMessage;
			try {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					context);
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(context.getResources().getString(
					R.string.server_certificate_error_dialog_title));
				alertDialogBuilder.setMessage(context.getResources().getString(
					R.string.server_certificate_error_dialog_message));

				alertDialogBuilder.setPositiveButton(context.getResources()
					.getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							if (orientation == retryMessage) {

								TrendingPostListAdapter.this.retried = true;
								loadPosts(TrendingPostListAdapter.this.reloading);
							}
							dialog.dismiss();
						}
					});
				alertDialogBuilder.setNegativeButton(context.getResources()
					.getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});

				alertDialogBuilder.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
};



@Override
public void onRequestFailed(Object result, IURLRequest request) {

	if (result != null) {

		Exception ex = (Exception) result;

		if (ex != null && ex.getMessage() != null
			&& ex.getMessage().contains("No peer certificate")) {
			handler.sendEmptyMessage(retryMessage);

		}

	}

}

@Override
public void onRequestFinished(IURLRequest result) {

}

}
