package com.tibco.tibbr.android.adapters;

import com.androidquery.AQuery;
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

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.MessageListTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.SimpleMenuViewHolder;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * ArrayAdapter for message search results, which are loaded page by page.
 */
public final class SearchAdapter2 extends ArrayAdapter<Message2> implements IDataSource, IRequestDelegate 
{
	Context context;
	
	/**
	 * Number of items per page.
	 */
	private final int pageSize = 10;
	
	/**
	 * Current page number used to retrieve message items within a web request.
	 */
	int pageNumber = 1;
	
	/**
	 * Row layout resource.
	 */
	private final int rowLayoutId;
	
	/**
	 * Replaced on every loadPage. Before the first load it is null, and the inner catch in getView
	 * then skips the avatar.
	 */
	private AQuery imageLoader;
	
	/**
	 * Container holding resulting search items.
	 */
	private ArrayList<Message2> results;
	
	/**
	 * Reference to this adapter.
	 */
	private final SearchAdapter2 self;
	
	/**
	 * Currently selected row item index.
	 */
	public int selectedIndex = -1;
	
	/**
	 * Last query string.
	 */
	private String lastQuery = null;	
	
	/**
	 * Last page number.
	 */
	private int lastPageNumber = -1;	
	
	/**
	 * Last scroll position.
	 */
	private int lastPosition = -1;
	
	/**
	 * Search query text.
	 */
	public String query = "";
	
	/**
	 * Current search request.
	 */
	public MessageListTask searchRequest;
	
	private TibbrUtils utils;
	
	private Retryable dataStore;
	
	private IListDelegate listDelegate;

	/**
	 * Delegate passed on to each search request.
	 */
	public IRequestDelegate callback;
	
	/**
	 * Whether the last page load appended a further page.
	 */
	boolean isLoadMore;
	
	/**
	 * Set when a failed request is retried and passed on to the next search
	 * request; cleared when items arrive.
	 */
	boolean isFresh;
	
	/**
	 * The only dialog code here; SearchRetryListener compares against it.
	 */
	int retryAction = 101;
				
	/**
	 * Simple constructor for this adapter.
	 * 
	 * @see android.widget.ArrayAdapter#ArrayAdapter(android.content.Context, int, java.util.List)
	 */
	public SearchAdapter2(Context context, ArrayList<Message2> results, IListDelegate listDelegate, Retryable dataStore)
	{
		// Shares the results list read in getView, so add and clear on this adapter change it.
		super(context, R.layout.list_row_search, results);
		this.context = context;
		this.rowLayoutId = R.layout.list_row_search;
		this.results = results;
		this.pageNumber = 1;
		self = this;
		this.dataStore = dataStore;
		this.utils = new TibbrUtils(this.context);
		this.listDelegate = listDelegate;
	}
	
	@Override
	public final void clearItems()
	{
		this.clear();
	}
	
	@Override
	public final void setTotalCount(int index)
	{
		this.selectedIndex = index;
	}
	
	@Override
	public final void addItems(ArrayList<?> items) 
	{
		// Cleared when items arrive, so only the request right after a retry carries the flag.
		this.isFresh = false;
		
		// cast to search result items
		ArrayList<Message2> _items = (ArrayList<Message2>) items;
		
		for(Message2 item: _items)
		{
			this.add(item);
		}
	}
	
	public final void loadPage(final boolean append)
	{
		this.imageLoader = new AQuery(this.context);
		
		this.isLoadMore = append;
			
		if(append)
		{
			// An append moves to the next page and a fresh load restarts at page 1. A retry steps
			// back first because this adds one again.
			this.pageNumber = this.pageNumber+1;
		}	
	
		else if(!append)
		{
			this.pageNumber = 1;
		}
		
		this.searchRequest = new MessageListTask(this.context, this, this.listDelegate, this, this.dataStore);
		// True only for the request issued from the retry dialog.
		this.searchRequest.useCache = this.isFresh;
		this.searchRequest.requestDelegate = this.callback;

		// The single-argument encode uses the platform default charset; a space becomes "+", as in
		// "a b" to "a+b".
		String url = TibbrUtils.buildFullUrl(ApiUrls.buildMessageSearchTextUrl(AppSettings.getLoggedInUserId(), URLEncoder.encode(this.query), this.pageNumber));
		this.searchRequest.execute(url, "messageSearch");
	}
	
	
	@Override
	public final int getItemCount() 
	{
		return getCount();
	}
	/**
	 * Handle and display message item at each index position.
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		SimpleMenuViewHolder holder;
		if(v == null) 
		{
			LayoutInflater vi = LayoutInflater.from(this.context);
			v = vi.inflate(this.rowLayoutId, parent, false);  
			holder = new SimpleMenuViewHolder(this.context);    
			holder.iconView = (ImageView) v.findViewById(R.id.searchProfileImage);
			holder.titleView = (TextView) v.findViewById(R.id.searchDisplayName);
			holder.subtitleView = (TextView) v.findViewById(R.id.searchDescription);		
			v.setTag(holder);
		}
		else
		{
			// Only the text is cleared; the avatar is replaced by the image load below.
			holder = (SimpleMenuViewHolder) v.getTag();
			holder.titleView.setText("");
	        holder.subtitleView.setText("");
		}
        
		Message2 message = results.get(position);
		
		Context context = this.context;
		AQuery imageLoader = this.imageLoader;
        
        if(message != null) 
        {
        	try
        	{       
        		User user = message.user;
				if(user != null) 
				{
					if(holder.iconView != null) 
					{
						try 
						{
							AQuery imageLoader3 = imageLoader.recycle(v);
							
							Bitmap in = imageLoader3.getCachedImage(R.drawable.ic_missing_people_image_medium);
							
							AQuery imageLoader5 = imageLoader3.id(holder.iconView);

							// Failures in this block are swallowed, so a bad profile image never
							// ends the activity.
							imageLoader5.image(TibbrUtils.extractUrlField(user.profileImageUrl, 3), true, true, 0, R.drawable.ic_missing_people_image_medium, in, 0);
						}
	
						catch(Exception ex) 
						{
							// a failed profile image load leaves the row as it is
						}
					}
					
					holder.titleView.setText(user.fullName);
				}
	          
				holder.subtitleView.setVisibility(View.VISIBLE);
	          
				String messageContent = message.content;
					        
				// Content over 150 characters is cut to its first 150. Null content leaves the
				// description empty.
				if(messageContent != null && messageContent.length() > 150) 
				{
					messageContent = messageContent.substring(0, 150);
					holder.subtitleView.setText(messageContent);
				}
				else 
				{
					holder.subtitleView.setText(messageContent);
				}
        	}
	        
	        catch(Exception ex)
	        {
	        	// Finishes the host, which must be an Activity for the cast.
	        	holder.store.logExceptionReport(holder.logTag, ex);
				Log.e(holder.logTag, ex.toString());
				((Activity) context).finish();
	        }
        }       
        
        return v;
	}

	/**
	 * Provides a notification to the delegate that a network or another
	 * failure took place on the ongoing request.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java.lang.Object,
	 *  	com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFailed(Object object, IURLRequest request) 
	{
		if(object != null)
		{
			Exception ex = (Exception) object;
			if(ex != null && ex.getMessage() != null)
			{
				// Only missing peer certificate failures open the dialog; all others are ignored.
				if(ex.getMessage().contains("No peer certificate"))
				{
					this.handler.sendEmptyMessage(retryAction);
				}
			}
		}
	}

	/**
	 * Called when a request has finished; nothing to do here.
	 * 
	 * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(com.tibco.tibbr.android.contracts.IURLRequest)
	 */
	@Override
	public final void onRequestFinished(IURLRequest request) 
	{
		
	}

	
	@Override
	public final int getPageSize() {
		return 10;
	}
	
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// check custom tag type to determine type of action
			if(msg.what == retryAction)
			{    			
				// Goes through self because this handler is an anonymous subclass.
				self.showCertificateError(retryAction);
			}
		}
	};
	/**
	 * Dialog that cannot be cancelled: yes retries through SearchRetryListener, no logs out.
	 * Errors while showing are only printed.
	 */
	private void showCertificateError(int code)
	{
		try
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
			
			dialog.setCancelable(false);
	
			dialog.setTitle(this.context.getResources().getString(R.string.server_certificate_error_dialog_title));
			dialog.setMessage(this.context.getResources().getString(R.string.server_certificate_error_dialog_message));
										
			dialog.setPositiveButton(this.context.getResources().getString(R.string.yes_button), new SearchRetryListener(this, code));
						        
	
			dialog.setNegativeButton(this.context.getResources().getString(R.string.no_text_button), new SearchLogoutListener(this));
			
			dialog.show();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
	}
}
