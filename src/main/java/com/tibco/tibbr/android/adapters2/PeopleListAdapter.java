/*
 * Backs a list of User rows for three people charts and shows each user's avatar, name, post count
 * and like count. loadData builds a ListRequestTask and passes this adapter to it as data source
 * and delegate; the IDataSource methods clearItems, insertItem and addItems then change the rows.
 * The request URL comes from filterType together with the shared static period fields. When a
 * failure reports a missing peer certificate, onRequestFailed posts a message to handler, which
 * opens a dialog that either retries the load from cache or logs out. dataLoaded, loadingMore and
 * pageNumber carry state from loadData to that retry.
 */
package com.tibco.tibbr.android.adapters2;

import com.tibco.tibbr.android.views.tablet.PeopleViewHolderWallClickListener;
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

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.TitleViewProvider;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request2.ListRequestTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.PeopleViewHolder;

import java.util.ArrayList;

public final class PeopleListAdapter extends ArrayAdapter<User> implements IDataSource, IMessageDataSource, IRequestDelegate
{
	/**
	 * Static, so every instance shares it. Each constructor resets it to 7, and loadData passes it
	 * to the new-members URL builder.
	 */
	public static int weekDays;
	private final IMessageDataSource messageSource;
	private String filterType;
	/**
	 * Static period strings shared across instances. The constructor resets both to "this_week",
	 * so a value set earlier is lost once another adapter is built.
	 */
	public static String followersPeriod="";
	public static String activePeriod="";
	private TibbrUtils utilities;
	AQuery imageLoader;
	private int pageSize = 10;
	int pageNumber = 1;
	Context context;
	/**
	 * Copied into the request's useCache flag. addItems clears it and the certificate retry sets
	 * it, so in the code shown only a retried request asks for cache.
	 */
	boolean dataLoaded;
	boolean loadingMore;
	/**
	 * The same code is used by onRequestFailed to post, by handler to match, and by the dialog to
	 * decide whether to retry.
	 */
	int certErrorCode = 101;
	private IListDelegate listDelegate;
	private ArrayList<User> people;
	private TitleViewProvider dataSource;
	private int layoutId;
	
	 /**
	  * Created with no looper argument, so it runs on the thread that builds the adapter. A
	  * failure reported on another thread therefore still opens the dialog on that thread.
	  */
	 private Handler handler = new Handler() {
	        @Override
	        public final void handleMessage(Message msg) {
	        	super.handleMessage(msg);
	        	if(msg.what == certErrorCode){
	        		showAlertDialogOnServerError(certErrorCode);
	        	}
	        	
	        }
	    };
	
	/**
	 * Instantiates a new people list adapter
	 * @param context The context
	 * @param items The array of Users 
	 * @param listDelegate Callback for the activity who instantiate the adapter
	 * @param datasource Callback for the instantiated list fragment
	 * @param filterType Filter type
	 */
	public PeopleListAdapter(Context context,
			ArrayList<User> items,
			IListDelegate listDelegate,
			TitleViewProvider datasource,
			String filterType) {
		super(context, R.layout.tablet_slidingdrawer_most_active_subject_people_list_item, items);
		this.context = context;
		this.layoutId = R.layout.tablet_slidingdrawer_most_active_subject_people_list_item;
		this.people = items;
		this.listDelegate = listDelegate;
		this.messageSource = this;
		this.filterType = filterType;
		this.dataSource = datasource;
		
		this.utilities = new TibbrUtils(this.context);
	    this.imageLoader=new AQuery(this.context);
	    followersPeriod="this_week";  
		activePeriod="this_week";
		weekDays = 7;
	}
	
	@Override
	public final void clearItems()
	{
		this.clear();
	}

	@Override
	public final void setTotalCount(int indexOfItemThatChanged) {
		
	}

	@Override
	public final void insertItem(Object obj, int atIndex) {
		this.insert((User)obj, atIndex);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void addItems(ArrayList<?> arrayList) {
		// Marks fresh rows as received, so the next loadData call does not ask for cache.
		dataLoaded = false;
		for (Object obj : (ArrayList<Object>)arrayList)
		{
			this.add((User)obj);
		}
	}

	@Override
	public final void setExtraMessages(ArrayList<?> arrayList) {
		
	}

	@Override
	public final int getItemCount() {
		return this.getCount();
	}

	@Override
	public final int getPageSize() {
		return this.pageSize;
	}

	@Override
	public final int getPageNumber() {
		return this.pageNumber;
	}

	@Override
	public final String getListType() {
		return null;
	}
	
	public final void loadData(boolean loadMore){
		ListRequestTask request = new ListRequestTask(context,this, this, this.listDelegate, this, this.dataSource,filterType);
		// useCache is true only when this call comes from the certificate retry, which sets
		// dataLoaded just before calling loadData.
		request.useCache = dataLoaded;
		loadingMore = loadMore;
		String requestUrl = null;
		// Example: a filterType of "new_member_fragment" with loadMore false matches without
		// regard to case and builds the new-members URL for 7 days. With loadMore true, or with a
		// filterType matching none of the three names, requestUrl stays null and null is passed to
		// execute.
		if (loadingMore == false) {
			if (filterType != null && filterType.equalsIgnoreCase("MOST_ACTIVE_PEOPLE_THIS_WEEK")) {
					requestUrl = ApiUrls.buildUserChartUrl(activePeriod);
					requestUrl = TibbrUtils.buildFullUrl(requestUrl);
			}else if (filterType != null && filterType.equalsIgnoreCase("NEW_MEMBER_FRAGMENT")) {
				requestUrl = ApiUrls.buildNewMembersUrl(weekDays);
				requestUrl = TibbrUtils.buildFullUrl(requestUrl);
			}
			else if (filterType != null && filterType.equalsIgnoreCase("USER_WITH_MOST_FOLLOWERS_THIS_WEEK")) {
				requestUrl = ApiUrls.buildUserFollowersChartUrl(followersPeriod);
				requestUrl = TibbrUtils.buildFullUrl(requestUrl);
			}
		}

		request.execute(requestUrl);
	}
	
	@Override
	public final View getView(int i, View view, ViewGroup viewgroup){
	    PeopleViewHolder holder;
	    // Reads from the list given to the constructor, which is the list that the superclass add,
	    // insert and clear calls change.
	    final User user = this.people.get(i);
	    final PeopleListAdapter caller = this;
	    // Inflates only when no recycled row is given. A recycled row already carries its
	    // PeopleViewHolder as its tag, so the id lookups run once per row view.
	    if (null == view){
	    	LayoutInflater li = LayoutInflater.from(context);
	        view = li.inflate(layoutId, viewgroup, false);
	
	        holder = new PeopleViewHolder(context);
	
	        holder.avatarView = (ImageView) view.findViewById(R.id.imageMostActiveSubject);
	        holder.nameView = (TextView) view.findViewById(R.id.nameMostActiveSubject);
	        holder.emailView = (TextView) view.findViewById(R.id.totalPosts);
	        holder.statusView = (TextView) view.findViewById(R.id.totalLikes);
	        view.setTag(holder);
	    } else {
	        holder = (PeopleViewHolder) view.getTag();
	    }
	    AQuery loader=caller.imageLoader;
	    try
		{
	    	// The avatar is loaded from field 3 of the profile image URL, as TibbrUtils extracts
	    	// it, and that value is kept on the holder as loginName.
	    	holder.loginName=TibbrUtils.extractUrlField(user.profileImageUrl, 3);
	    	
	    	 loader.id(holder.avatarView).image(holder.loginName);
	    	 holder.nameView.setText(user.fullName);
	    	 holder.nameView.setOnClickListener(new PeopleViewHolderWallClickListener(holder,user));
	    	 // Counts of 0 or 1 use the singular string and any other count the plural. For
	    	 // example, postsCount 5 gives "5 " plus the posts_text string and a trailing comma.
	    	 if(user.postsCount == 1 || user.postsCount == 0){
	    		 holder.emailView.setText(user.postsCount+" "+holder.context.getResources().getString(R.string.post_text)+",");
	    	 }else{
	    		 holder.emailView.setText(user.postsCount+" "+holder.context.getResources().getString(R.string.posts_text)+",");
	    	 }
	    	 
	    	 if(user.totalCount == 1 || user.totalCount == 0){
	    		 holder.statusView.setText(" "+user.totalCount+" "+holder.context.getResources().getString(R.string.like_action_text));
	    	 }else{
	    		 holder.statusView.setText(" "+user.totalCount+" "+holder.context.getResources().getString(R.string.likes_text));
	    	 }
	    	 
	    	
	     }
		catch (Exception exception) {
			
		    // Any failure while binding the row is logged and then ends the host activity. This
		    // depends on the holder's context being an Activity.
		    holder.utils.logExceptionReport(holder.logTag, exception);
	   		Log.e(holder.logTag, exception.toString());
		    ((Activity)holder.context).finish();
		}
	    
		return view;
	}

	@Override
	public final void onRequestFinished(IURLRequest aRequest) {
		
	}

	@Override
	public final void onRequestFailed(Object aResult, IURLRequest aRequest) {
		// Only an exception whose message contains "No peer certificate" leads to the dialog;
		// other failures are dropped here. A non-null aResult must be an Exception, or the cast
		// throws.
		if(aResult != null){
			Exception exception = (Exception)aResult;
			if(exception != null && exception.getMessage() != null && exception.getMessage().contains("No peer certificate")){
				 handler.sendEmptyMessage(certErrorCode);
			}
		}
		
	}
	
	@Override
	public final int getFilterType() {
	
		return 0;
	}
	
	@Override
	public final int getMessageCount() {
		return  0;
	}
	
	/**
	 * shows the alertDialog box on server security certificate error.
	 * @param errorCode
	 */
	private void showAlertDialogOnServerError(final int errorCode) {
		try {
			AlertDialog.Builder alerBoxBuilder = new AlertDialog.Builder(context);
			// Not cancelable, so the dialog closes only when the user chooses retry or logout.
			alerBoxBuilder.setCancelable(false);
			alerBoxBuilder.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			alerBoxBuilder.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			
			alerBoxBuilder.setPositiveButton(context.getResources().getString(R.string.yes_button), 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retry the same request, if it fails the alert dialog with
							// error message shown to the user.
							if(errorCode == certErrorCode) {
								// For a load-more request, pageNumber is lowered by one before
								// loadData runs again with the same loadingMore value.
								if(loadingMore){
									pageNumber = pageNumber -1;
								}
								// Makes the retried request use the cache, because loadData copies
								// dataLoaded into useCache.
								dataLoaded = true;
								loadData(loadingMore);
							}
							dialog.dismiss();
						}
					});
			
			alerBoxBuilder.setNegativeButton(context.getResources().getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Logout from the application when negative
							// button is clicked and freshly login to application.
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
			alerBoxBuilder.show();
		} catch (Exception e) {
			// A failure to build or show the dialog is only printed, and the list is left as it
			// was.
			e.printStackTrace();
		}
	}
	
}
