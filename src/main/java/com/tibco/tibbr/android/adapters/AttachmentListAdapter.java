/*
 * Backs a list of FileResource rows and pages them in from the server. loadAssets builds a
 * resource search URL for the current page and starts an AssetResourcesRequestModel, with this
 * adapter as both data source and request delegate. Results come back through addItems, and
 * getView binds each row through a ContentViewHolder. When a request fails with a message
 * containing "No peer certificate", onRequestFailed posts to the handler, which shows a retry
 * dialog: yes repeats the last load and no logs out. The fields page, loadMore and hasFetched
 * carry state between loadAssets, the retry dialog and addItems.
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
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.request.AssetResourcesRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.ContentViewHolder;

import java.util.ArrayList;

/**
 * This class is used to provide data for the file list view
 */
public final class AttachmentListAdapter extends ArrayAdapter<FileResource> implements
		IDataSource, IRequestDelegate {


	/**
	 * Set to true only by the retry dialog just before reloading, copied into assetLoader.secure
	 * by loadAssets, and reset to false whenever addItems receives results.
	 */
	boolean hasFetched;
	
	
	Context context;
	private final int itemLayoutId;
	private ArrayList<FileResource> items;
	private Float versionNumber;


	private AQuery imageLoader;
	public AssetResourcesRequestModel assetLoader;
	private String sessionToken = null;
	AppSettings sessionManager = AppSettings.getInstance();
	/**
	 * Reference used by the anonymous dialog listeners to reach this adapter's fields and methods.
	 */
	private final AttachmentListAdapter self;
	private int groupId = -1;
	private Retryable dataFetchDelegate;
	private IListDelegate listDelegate;
	private String listType;
	private String versionString;
	private TibbrUtils fileHelper;
	/**
	 * Mode of the most recent loadAssets call, kept so the retry dialog can replay the same kind
	 * of load.
	 */
	boolean loadMore;
	private String assetsUrl;
	private View voteListView;
	/**
	 * One-based page number sent in the search URL: loadAssets increments it for load-more and
	 * resets it to 1 otherwise.
	 */
	int page = 1;


	// setup the pageNumber for data chunking
	public int pageNumber;
	public IRequestDelegate requestDelegate;

	

	// handler to support separate thread display
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Only the certificate-error code is acted on; any other message is ignored.
			if (msg.what == certErrorWhat) {
				showRetryMessage(certErrorWhat);
			}
		}
	};


	public AttachmentListAdapter(Context context, ArrayList<FileResource> data, String type, int groupId, IListDelegate listDelegate, Retryable dataFetchDelegate) {
		// ArrayAdapter keeps the given list as its backing store, so add() and clear() also change
		// items, which getView reads by position.
		super(context, R.layout.list_row_custom, data);
		this.context = context;
		this.itemLayoutId = R.layout.list_row_custom;
		items = data;
		page = 1;
		self = this;
		this.groupId = groupId;
		this.dataFetchDelegate = dataFetchDelegate;
		this.listType = type;
		this.listDelegate = listDelegate;
		
		fileHelper = new TibbrUtils(this.context);
		versionString = AppSettings.getApiVersion();
		// use only 3 characters for api version
		if (versionString.length() > 3)
		{
			// Keeps the first three characters, so "2.10.1" becomes "2.1" and parses to 2.1f; if
			// those characters are not a valid float, Float.valueOf throws NumberFormatException
			// from the constructor.
			versionString = versionString.substring(0, 3);
		}
		this.versionNumber = Float.valueOf(versionString);
		
	}

	@Override
	public void clearItems() {
		this.clear();

	}


	@Override
	public void setTotalCount(int page) {
		this.pageNumber = page;
		
	}


	/**
	 * Message code shared by onRequestFailed, the handler and the retry dialog to mark a
	 * certificate failure.
	 */
	int certErrorWhat = 101;
	@Override
	public void addItems(ArrayList<?> items) {
		
		hasFetched = false;

		// Unchecked cast: an element that is not a FileResource throws ClassCastException inside
		// the loop.
		ArrayList<FileResource> newItems = (ArrayList<FileResource>) items;
		for (FileResource fileResource : newItems) {
			add(fileResource);

		}

		// For the vote list type, each batch of results opens a new dialog showing voteListView,
		// if one has been set.
		if (listType.equals("TIBBR_VOTE_LIST")){
			if (voteListView != null){
				Dialog voteDialog = new Dialog(self.context);
		        voteDialog.setContentView(voteListView);
		        voteDialog.setTitle(context.getResources().getString(R.string.vote_user_list_title));
		        voteDialog.show();
			}
			
		}

		

	}



	@Override
	public int getItemCount() {
		return getCount();
	}
	
	@Override
	public int getPageSize() {
		// The page size is fixed at 10 items.
		return 10;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ContentViewHolder contentView;

		// A row is inflated and its holder built only when no recycled view is offered; recycled
		// rows reuse the holder stored in the tag.
		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(itemLayoutId, parent, false);
			contentView = new ContentViewHolder(context, imageLoader);

			contentView.nameText = (TextView) convertView
					.findViewById(R.id.bubbleName);

			contentView.timeText = (TextView) convertView
					.findViewById(R.id.geoDistanceTextView);

			contentView.messageText = (TextView) convertView
					.findViewById(R.id.descriptionTextView);

			contentView.photo = (ImageView) convertView
					.findViewById(R.id.bubbleImage);

			convertView.setTag(contentView);

		} else {
			contentView = (ContentViewHolder) convertView.getTag();
			// Clears the recycled row's name before rebinding, so stale text from another position
			// is not shown.
			contentView.nameText.setText("");
		}

		FileResource fileItem = items.get(position);
		Context context = this.context;
		AQuery imageLoader = this.imageLoader;

		try {
			contentView.load(context, convertView, fileItem, imageLoader);
		} catch (Exception e) {
			contentView.utils.logExceptionReport(contentView.tag, e);
			Log.e(contentView.tag, e.toString());
			// a damaged view cannot be shown - close the activity
			((Activity) context).finish();
		}
		return convertView;
	}

	@Override
	public void onRequestFailed(Object resultObj, IURLRequest request) {
		
		if (resultObj != null)
		{
			// resultObj is treated as an Exception. Failures other than the certificate case get
			// no handling in this method.
			Exception currentException = ((Exception)resultObj);
			if (currentException != null && currentException.getMessage() != null)
			{
				if (currentException.getMessage().contains("No peer certificate")) 
				{

					// Goes through the handler so the dialog is shown on the thread that owns the
					// handler, not on the request's callback thread.
					handler.sendEmptyMessage(certErrorWhat);
				}
			}
		}
		
	}

	@Override
	public void onRequestFinished(IURLRequest request) {

	}
	
	private void showRetryMessage(final int what) {

		try {
            

			AlertDialog.Builder builder = new AlertDialog.Builder(self.context);
            // The dialog cannot be cancelled, so the user must choose retry or logout.
            builder.setCancelable(false);
            builder.setTitle(self.context.getResources().getString(R.string.server_certificate_error_dialog_title));
            builder.setMessage(self.context.getResources().getString(R.string.server_certificate_error_dialog_message));
            
            builder.setPositiveButton(self.context.getResources().getString(R.string.yes_button),  new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (what == certErrorWhat){
							if (self.loadMore){
								// A load-more request already advanced page before it failed, so
								// step back one. For example, a failed page 3 drops to 2, and
								// loadAssets(true) brings it back to 3. A first-page retry calls
								// loadAssets(false), which resets page to 1.
								self.page--;
							}
							self.hasFetched = true;
							self.loadAssets(self.loadMore);
						}
						dialog.dismiss();
						
					}
                });
            builder.setNegativeButton(self.context.getResources().getString(R.string.no_text_button),  new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining the retry logs the user out.
						TibbrUtils.logout(self.context);
						dialog.dismiss();
						
					}
                });
            

            AlertDialog retryDialog = builder.create();
            retryDialog.show();
 
        } catch (Exception ex) {
            // Any failure while building or showing the dialog is only printed.
            ex.printStackTrace();
        }
		
	}

	public void loadAssets(boolean loadMore) {
		
		// Creates a new AQuery on every load; getView hands this instance to each row holder it
		// creates.
		imageLoader = new AQuery(context); 



		this.loadMore = loadMore;
	    if (loadMore){
	    	page++;
	    }
	    else if (!loadMore){
	    	page = 1;
	    }
	
		// Searches the logged-in user's "og:file" resources shared with "og:share", sorted by
		// "og_share_date" descending, for groupId (default -1) and the current page.
		assetsUrl = TibbrUtils.buildFullUrl(ApiUrls.buildResourceSearchUrl(AppSettings.getLoggedInUserId(), "og:file", "og_share_date", "desc", groupId, page, "og:share"));


		
		
		
		assetLoader = new AssetResourcesRequestModel(context,
				this, listDelegate, this, dataFetchDelegate);
		// The retry marker is copied to the request before it starts; the callback delegate is
		// assigned after execute.
		assetLoader.secure = hasFetched;
		assetLoader.execute(assetsUrl, "assets");
		assetLoader.callback = requestDelegate;
		
		// Prints the request URL to standard output.
		System.out.println("Assets Url:" + assetsUrl);
		
	}

}
