/*
 * Backs a list of SubjectSummary rows for two subject charts and shows each subject's image, name
 * and two counts. loadData builds a SubjectDiscoveryModel and hands it this adapter, the list
 * delegate, the fragment and the title provider; the IDataSource methods clearItems, insertItem
 * and addItems change the rows. The request URL is chosen from filterType and the static period
 * strings. A failure whose message names a missing peer certificate goes through handler to a
 * dialog that retries the load from cache or logs out. Page size and page number are both reported
 * as 0.
 */
package com.tibco.tibbr.android.adapters2;

import com.tibco.tibbr.android.views.tablet.SubjectViewHolderWallClickListener;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.tibco.tibbr.android.feed.SubjectSummary;
import com.tibco.tibbr.android.request2.SubjectDiscoveryModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.SubjectViewHolder;

import java.util.ArrayList;

public final class SubjectListAdapter extends ArrayAdapter<SubjectSummary> implements IDataSource, IMessageDataSource, IRequestDelegate{
	
	private final IMessageDataSource messageSource;
	private String filterType;
	/**
	 * Passed on to every SubjectDiscoveryModel that loadData creates.
	 */
	Fragment fragment;
	/**
	 * Static and shared by every instance. Each constructor sets both period strings to
	 * "this_week" before any load.
	 */
	public static String followersPeriod="";
	public static String activePeriod="";
	private TibbrUtils utilities;
	AQuery imageLoader;
	Context context;
	/**
	 * Copied to useCache by loadData. It is cleared when addItems receives rows and set by the
	 * certificate retry.
	 */
	boolean dataLoaded;
	boolean loadingMore;
	int certErrorCode = 101;
	private IListDelegate listDelegate;
	private TitleViewProvider dataSource;
	private ArrayList<SubjectSummary> subjects;
	private int layoutId;
	
	/**
	 * Bound to the looper of the thread that constructs the adapter, so the dialog opens there
	 * even when the failure is reported on another thread.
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
	 * Instantiates a new subject list adapter
	 * @param context The context
	 * @param items The array of Subjects
	 * @param listDelegate Callback for the activity who instantiate the adapter
	 * @param fragment Tells current active slide list fragment
	 * @param datasource Callback for the the instantiated list fragment 
	 * @param filterType Filter type
	 */
	public SubjectListAdapter(Context context,
			ArrayList<SubjectSummary> items,
			IListDelegate listDelegate,
			Fragment fragment,
			TitleViewProvider datasource,
			String filterType) {
		super(context, R.layout.tablet_slidingdrawer_most_active_subject_people_list_item,items);
		this.context = context;
		this.layoutId = R.layout.tablet_slidingdrawer_most_active_subject_people_list_item;
		this.subjects = items;
		this.listDelegate = listDelegate;
		this.messageSource = this;
		this.filterType = filterType;
		this.utilities = new TibbrUtils(this.context);
	    this.imageLoader=new AQuery(this.context);
	    this.dataSource = datasource;
	    this.fragment = fragment;
	    followersPeriod="this_week";
		activePeriod="this_week";
		
	}

	@Override
	public final void clearItems() {
		this.clear();
	}

	@Override
	public final void setTotalCount(int indexOfItemThatChanged) {

	}

	@Override
	public final void insertItem(Object obj, int atIndex) {
		this.insert((SubjectSummary)obj, atIndex);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void addItems(ArrayList<?> arrayList) {
		// Marks fresh rows as received, so a later loadData does not ask for cache.
		dataLoaded = false;
		for (Object obj : (ArrayList<Object>)arrayList)
		{
			this.add((SubjectSummary)obj);
		}
	}
	
	public final void loadData(boolean loadMore){
		// Stored so the certificate retry can call loadData again with the same value.
		loadingMore=loadMore;
		SubjectDiscoveryModel request = new SubjectDiscoveryModel(
				context,
				this, 
				this, 
				this.listDelegate, 
				fragment,
				this,
				dataSource,
				filterType);
		
		request.useCache = dataLoaded;
		String requestUrl = null;
		// Only a non-load-more call gets a URL, and only when filterType matches
		// MOST_ACTIVE_SUBJECT_THIS_WEEK or SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK in any letter
		// case. In every other case execute receives null.
		if (loadingMore == false) {
			if (filterType != null && filterType.equalsIgnoreCase("MOST_ACTIVE_SUBJECT_THIS_WEEK")) {
				requestUrl = ApiUrls.buildSubjectChartUrl(activePeriod);
				requestUrl = TibbrUtils.buildFullUrl(requestUrl);
		      }
              else if (filterType != null && filterType.equalsIgnoreCase("SUBJECT_WITH_MOST_FOLLOWERS_THIS_WEEK")) {
                  requestUrl = ApiUrls.buildFollowersChartUrl(followersPeriod);
                  requestUrl = TibbrUtils.buildFullUrl(requestUrl);
		        }
		}

		request.execute(requestUrl);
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
		// Fixed at 0, as is the page number; this adapter keeps no paging fields.
		return 0;
	}

	@Override
	public final int getPageNumber() {
		return 0;
	}

	@Override
	public final String getListType() {
		return null;
	}
	
	@Override
	public final View getView(int i, View view, ViewGroup viewgroup){
	    SubjectViewHolder holder;
	    // Reads from the constructor's list, the same one that the superclass add, insert and
	    // clear calls change.
	    final SubjectSummary subjectSummary = this.subjects.get(i);
	    
	    // Inflates and looks up views only for a new row. A recycled row reuses the
	    // SubjectViewHolder stored as its tag.
	    if (null == view){
			LayoutInflater li = LayoutInflater.from(context);
	        view = li.inflate(layoutId, viewgroup, false);	
	        holder = new SubjectViewHolder(context);
	        
	        holder.avatarView = (ImageView) view.findViewById(R.id.imageMostActiveSubject);
	        holder.nameView = (TextView) view.findViewById(R.id.nameMostActiveSubject);
	        holder.descriptionView = (TextView) view.findViewById(R.id.totalPosts);	        
	        holder.countView = (TextView) view.findViewById(R.id.totalLikes);
	        
	        view.setTag(holder);
	    } else {
			holder = (SubjectViewHolder) view.getTag();
		}
	    AQuery loader=this.imageLoader;
	   
	    try
		{
	    	// Calls AQuery's image with the memory cache off and the file cache on.
	    	loader.id(holder.avatarView).image(subjectSummary.imageUrl, false, true);
	    	holder.nameView.setText(subjectSummary.displayName);
	    	holder.nameView.setOnClickListener(new SubjectViewHolderWallClickListener(holder, subjectSummary));
	    	 
	    	// totalCount fills the posts label and itemCount the likes label. A count of 0 or 1
	    	// selects the singular string, so totalCount 0 gives "0 " plus post_text and a comma,
	    	// while 2 selects posts_text.
	    	if(subjectSummary.totalCount == 1 || subjectSummary.totalCount == 0){
	   		 holder.descriptionView.setText(subjectSummary.totalCount+" "+holder.context.getResources().getString(R.string.post_text)+",");
	   	    }else{
	   		 holder.descriptionView.setText(subjectSummary.totalCount+" "+holder.context.getResources().getString(R.string.posts_text)+",");
	   	    }
	    	 
	    	if(subjectSummary.itemCount == 1 || subjectSummary.itemCount == 0){
	    		 holder.countView.setText(" "+subjectSummary.itemCount+" "+holder.context.getResources().getString(R.string.like_action_text));
	    	}else{
	    		 holder.countView.setText(" "+subjectSummary.itemCount+" "+holder.context.getResources().getString(R.string.likes_text));
	    	}
	    }
		catch (Exception exception) {
			// Any binding failure is logged and then finishes the host activity, which requires
			// the holder's context to be an Activity.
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
		// Only an exception message containing "No peer certificate" triggers the dialog. A
		// non-null aResult that is not an Exception makes the cast throw.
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
		
		return 0;
	}
	
	/**
	 * shows the alertDialog box on server security certificate error.
	 * @param errorCode
	 */
	private void showAlertDialogOnServerError(final int errorCode) {
		try {
			AlertDialog.Builder alerBoxBuilder = new AlertDialog.Builder(context);
			// Not cancelable, so the user must pick retry or logout.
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
								// No page number is adjusted here. The retry only switches the
								// request to the cache and repeats loadData with the last
								// loadingMore value.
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
			// Errors while building or showing the dialog are only printed.
			e.printStackTrace();
		}
	}
	
}
