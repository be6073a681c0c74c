package com.tibco.tibbr.android.adapters2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.request2.AssetsRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.AttachmentView;

import java.util.ArrayList;

/**
 * Rows are photos (FileResource) or videos (Attachment). The message-source methods return fixed
 * values or do nothing.
 */
public final class PopularMediaAdapter extends ArrayAdapter<Object> implements IDataSource, IMessageDataSource,
		IRequestDelegate {

	/**
	 * The list delegate passed to the request model.
	 */
	public IListDelegate listDelegate;

	/**
	 * The source containing data for this adapter.
	 */
	private final IMessageDataSource messageSource;

	/**
	 * The context where the adapter will operate.
	 */
	Context context;

	/**
	 * Layout resource of a single row.
	 */
	private int layoutId;

	/**
	 * An instance of an image loader. This component is responsible for track and loading images
	 * asynchronously.
	 */
	private AQuery imageLoader;

	/**
	 * A boolean that indices if current request is a reloading of an existing part of the list.
	 */
	boolean reloading;

	/**
	 * The refresh flag of the last page request, reused when the request is retried.
	 */
	boolean loadMore;

	/**
	 * Error code constant.
	 */
	int errorCode;

	/**
	 * Handler that responds to certificate error.
	 * 
	 * @see <code>handleMessage</code>
	 */
	private Handler errorHandler = new Handler() {
		// errorCode keeps its default of 0 in this class. onRequestFailed sends the same field, so
		// the two always match.
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == errorCode) {
				showCertificateErrorDialog(errorCode);
			}
		}
	};

	/**
	 * The instance of photo object.
	 */
	private FileResource photoItem;

	/**
	 * The instance of video object.
	 */
	private Attachment videoItem;
	private TibbrUtils utils;
	public int pageSize = 10;

	public PopularMediaAdapter(final Context context, final ArrayList<Object> items,
			final IListDelegate listDelegate) {
		// No list is given to the superclass, so add, clear, getItem and getCount use the
		// adapter's own list. items is a separate field.
		super(context, R.layout.tablet_slidingdrawer_popular_photos_and_videos_list_item);

		this.context = context;
		this.layoutId = R.layout.tablet_slidingdrawer_popular_photos_and_videos_list_item;
		this.listDelegate = listDelegate;
		// This adapter serves as its own message source.
		this.messageSource = this;
		this.utils = new TibbrUtils(context);
		this.items = items;

	}

	/**
	 * The items backing this adapter.
	 */
	public ArrayList<Object> items;

	/**
	 * Clears all items in the adapter.
	 */
	@Override
	public final void clearItems() {
		this.clear();
	}

	/**
	 * Assign a request type to the request model being managed.
	 * 
	 * @param requestType
	 */
	@Override
	public final void setTotalCount(final int requestType) {
		// do nothing.
	}

	/**
	 * Insert a new item into the collection managed by this view.
	 * 
	 * @param item
	 * @param index
	 */
	@Override
	public final void insertItem(final Object item, final int index) {
		// do nothing.

	}

	/**
	 * Add a sequence of items to the internal collection or feed.
	 * 
	 * @param list
	 */
	@SuppressWarnings("unchecked")
	@Override
	public final void addItems(final ArrayList<?> list) {
		// A finished load ends any retry, so later loads do not use the cache.
		this.reloading = false;
		for (Object i : (ArrayList<Object>) list) {
			this.add(i);
		}
	}

	/**
	 * Load a page of items for this adapter.
	 * 
	 * @param refresh
	 */
	public final void loadPage(final boolean refresh) {
		// A new loader is made on each load. getView hands it on, so it is null before the first
		// loadPage.
		this.imageLoader = new AQuery(context);
		// Kept so that a certificate retry repeats the same kind of load.
		this.loadMore = refresh;
		String url = null;
		AssetsRequestModel request = new AssetsRequestModel(this.context, this, this, this.listDelegate, this);
		request.useCache = this.reloading;
		this.reloading = false;
		// Only a non-refresh load builds a URL. With refresh true, url stays null and is passed on
		// as is.
		if (!refresh) {
			url = TibbrUtils.buildFullUrl(ApiUrls.getHomePageDataPath());
		}
		request.execute(url);

	}

	/**
	 * The current number of objects in the internal collection.
	 * 
	 * @return integer
	 */
	@Override
	public final int getItemCount() {
		// Counts the rows added through addItems.
		return this.getCount();
	}

	/**
	 * The current number of objects in the header.
	 * 
	 * @return integer
	 */
	@Override
	public final int getFilterType() {
		return 0;
	}

	/**
	 * The current number of objects in the footer.
	 * 
	 * @return integer
	 */
	@Override
	public final int getMessageCount() {
		return 0;
	}

	/**
	 * The current size for each page.
	 * 
	 * @return integer
	 */
	@Override
	public final int getPageSize() {
		return this.pageSize;
	}

	/**
	 * The page number for the current dataset
	 * 
	 * @return integer
	 */
	@Override
	public final int getPageNumber() {
		return 0;
	}

	/**
	 * Returns a page token, if available.
	 * 
	 * @return A string containing the token for the next page
	 */
	@Override
	public final String getListType() {
		return null;
	}

	/**
	 * Handles an event that the current collection/adapter has loaded items.
	 */
	@Override
	public final void setExtraMessages(final ArrayList<?> items) {
		// do nothing.
	}

	/**
	 * Binds the photo or video item at the given position to its row.
	 */
	@Override
	public final View getView(final int position, final View convertView0, final ViewGroup parent) {
		View convertView = convertView0;
		// Anything that is not a FileResource is cast to Attachment and must be one.
		if (getItem(position) instanceof FileResource) {
			// These fields hold the last bound item of each kind. The type check below picks the
			// one set here.
			photoItem = (FileResource) getItem(position);
		} else {
			videoItem = (Attachment) getItem(position);
		}

		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(this.context);
			convertView = mInflater.inflate(this.layoutId, parent, false);
			AttachmentView attachment = new AttachmentView(context);
			attachment.thumbnail = (ImageView) convertView.findViewById(R.id.popularPhotosAndVideosImage);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) attachment.thumbnail
					.getLayoutParams();
			// A 200 dp square, converted to pixels once per inflated row; recycled rows keep it.
			params.height = utils.dpToPx(200);
			params.width = utils.dpToPx(200);
			attachment.thumbnail.setLayoutParams(params);
			convertView.setTag(attachment);
		}
		// Read for new and recycled rows alike.
		AttachmentView attachment = (AttachmentView) convertView.getTag();
		if (getItem(position) instanceof FileResource) {
			attachment.bindAttachment(convertView, photoItem, imageLoader);
		} else {
			attachment.bindAttachment(convertView, videoItem, imageLoader);
		}

		return convertView;
	}

	@Override
	public final void onRequestFinished(final IURLRequest request) {
	}

	@Override
	public final void onRequestFailed(final Object result, final IURLRequest request) {
		// Any non-null result is treated as an Exception. Only a message mentioning a missing peer
		// certificate opens the dialog.
		if (result != null && ((Exception) result).getMessage() != null
				&& ((Exception) result).getMessage().contains("No peer certificate")) {
			errorHandler.sendEmptyMessage(errorCode);
		}
	}

	/**
	 * Shows a modal dialog for certificate error
	 * 
	 * @param errorCode the error code that triggered the dialog
	 */
	protected final void showCertificateErrorDialog(final int errorCode) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			// Not cancelable, so the user must choose between retrying and logging out.
			dialog.setCancelable(false);
			dialog.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			dialog.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			dialog.setPositiveButton(context.getResources().getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The parameter shadows the field, so the field is named in full.
							if (errorCode == PopularMediaAdapter.this.errorCode) {
								// Makes the retried request use the cache; loadPage clears the
								// flag again.
								reloading = true;
								loadPage(loadMore);
							}
							dialog.dismiss();
						}
					});
			dialog.setNegativeButton(context.getResources().getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Choosing No logs the user out instead of retrying.
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
