/*
 * Loads pages of subjects from the server into a list and binds each one to a row. loadSubjects
 * picks a URL from the list type, the page counter, the search text and the selected parent
 * subject. It then runs a new SubjectListRequest, passing this adapter as its data source and
 * request delegate, and addItems appends the rows that come back. Tapping a row's children icon
 * calls selectSubject, which reports the subject through the callback and reloads page 1 with that
 * subject's children. A failure whose message contains "No peer certificate" is sent to a Handler,
 * which shows a dialog offering to retry the same load with the cache or to log out.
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
import com.tibco.tibbr.android.contracts.DataReadyCallback;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.Subject2;
import com.tibco.tibbr.android.request.SubjectListRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.SubscribeView;
import com.tibco.tibbr.android.views.SubscribeViewClickListener;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Populates a list with {@link Subject2} items.
 */
public final class SubjectAdapter extends ArrayAdapter<Subject2> implements IDataSource, IRequestDelegate {
	
	/**
	 * The context.
	 */
	final Context context;
    
    /**
     * The url list request.
     */
    private SubjectListRequest listRequest;
    
    /**
     * Image loader.
     */
    private AQuery imageLoader;
    
    /**
     * Layout resource id.
     */
    private final int rowLayoutId;
    
    /**
     * {@link ArrayList} of {@link Subject2}
     */
    private final ArrayList<Subject2> subjects;
    
    /**
     * The type.
     */
    private final String listType;
    
    /**
     * User id.
     */
    private final int userId;
    
    /**
     * Current page.
     */
    int page = 1;
    
    /**
     * The tibbr utils.
     */
    private final TibbrUtils utils;
    
    /**
     * Only read for SUBJECT_DIRECTORY lists, where a value that is non-blank after trimming
     * switches the load to a search and takes precedence over any selected subject.
     */
    public String searchText = null;
    
    /**
     * Id of the subject whose children are listed; it is only used while hasSelection is true.
     */
    private int selectedId;
    
    /**
     * False means the directory shows root subjects; selectSubject sets it from subject.id != -1,
     * so selecting a subject with id -1 goes back to the root list.
     */
    private boolean hasSelection = false;
    public int selectedPosition;
    
    /**
     * Set by the dialog's retry button and copied into the next request's useCache flag; addItems
     * resets it once a page of results arrives.
     */
    boolean retrying;
    
    /**
     * Message code, signals
     * that a server certificate error has
     * occured.
     */
    private final int retryCode = 101;
    
    /**
     * The subject filter.
     */
    private final Retryable subjectFilter;
    
    /**
     * The list delegate, called before and after a REST request occurs.
     */
    private final IListDelegate listDelegate;
    /**
     * Remembers whether the last load appended a page, so a retry repeats the same kind of load.
     */
    boolean appending;
    
    /**
     * The data ready callback to return tapped {@link Subject2}.
     */
    private DataReadyCallback callback;
    
    /**
     * Constructor.
     *
     * @param context the context
     * @param subjectList the subject list
     * @param listType the list type
     * @param userId the user id
     * @param listDelegate the list delegate
     * @param subjectFilter the subject filter
     */
    public SubjectAdapter(final Context context,
    					  final ArrayList<Subject2> subjectList,
						  final String listType,
						  final int userId,
						  final IListDelegate listDelegate,
						  final Retryable subjectFilter) {
        
    	// ArrayAdapter keeps the list it is given as its backing list, so add and clear change
    	// subjectList, and getView can read rows directly from subjects.
    	super(context, R.layout.list_row_custom, subjectList);
        
    	this.context = context;
        rowLayoutId = R.layout.list_row_custom;
        subjects = subjectList;
        page = 1;
        this.listType = listType;
        this.userId = userId;
        this.subjectFilter = subjectFilter;
        this.listDelegate = listDelegate;
        utils = new TibbrUtils(this.context);
    }
    
    /**
     * Constructor.
     *
     * @param context the context
     * @param subjectList the subject list
     * @param listType the list type
     * @param userId the user id
     * @param listDelegate the list delegate
     * @param subjectFilter the subject filter
     * @param callback the data ready callback
     */
    public SubjectAdapter(final Context context,
    					  final ArrayList<Subject2> subjectList,
						  final String listType,
						  final int userId,
						  final IListDelegate listDelegate,
						  final Retryable subjectFilter,
						  final DataReadyCallback callback) {
    	
    	// The six-argument constructor leaves callback null, and selectSubject calls it without a
    	// check, so lists that show the children icon need this constructor.
    	this(context, subjectList, listType, userId, listDelegate, subjectFilter);
    	this.callback = callback;
    }
    
    @Override
    public void clearItems() {
    	clear(); // clear subject adapter data
    }
    
    
    @Override
    public void setTotalCount(final int position) {
    	
    	// Stores the given value in selectedPosition; nothing else changes.
    	selectedPosition = position;
    }
    
    /**
     * Select the subject.
     *
     * @param subject the subject
     */
    public void selectSubject(final Subject2 subject) {
    	
    	hasSelection = subject.id != -1;
    	selectedId = subject.id;
    	callback.onDataReady(subject);
    	// Clears the current rows before the reload, so the children replace the list instead of
    	// being appended to it; loadSubjects(false) also resets page to 1.
    	clear(); // clear adapter data
    	loadSubjects(false);
    }
    
    /* (non-Javadoc)
     * @see com.tibco.tibbr.android.contracts.IDataSource#addItems(java.util.ArrayList)
     */
    @Override
    public void addItems(final ArrayList<?> aList) {
    	
    	// Reset
    	retrying = false;
    	
        // The unchecked cast means every element must be a Subject2, otherwise a
        // ClassCastException is thrown inside the loop. Each add goes to the backing list that
        // getView reads.
        for (Subject2 subjects : (ArrayList<Subject2>) aList) {
        	 add(subjects);
        }
    }
    
    /**
     * Perform URL request to get a list of {@link Subject2} objects.
     *
     * @param append the append data indicator
     */
    public void loadSubjects(final boolean append) {
    	
    	// getView calls imageLoader.recycle, so loadSubjects must run before any row is bound; a
    	// fresh loader is created on each load.
    	imageLoader = new AQuery(context);
    	LocationHelper locationHelper = LocationHelper.getInstance(context);
        this.appending = append;
        
        // Appending moves to the next page and any other load starts over. For example, the first
        // load asks for page 1, two appends ask for pages 2 and 3, and a non-append load returns
        // to 1.
        if (append)
            page++;
        else if (!append)
            page = 1;
        
        // A new request is built for each load, and useCache is true only when this load comes
        // from the certificate-error retry.
        listRequest = new SubjectListRequest(context, this, listDelegate, this, subjectFilter);
        listRequest.useCache = retrying;
        
        // This type is compared case-sensitively while the others ignore case; a list type that
        // matches none of the branches sends no request at all.
        if (listType.equals("TIBBR_USER_SUBSCRIPTION")) {
        	
        	String url = TibbrUtils.buildFullUrl(ApiUrls.buildUserSubscriptionsUrl(AppSettings.getLoggedInUserId(), userId, page));
            listRequest.execute(url);
            
        }
        else if (listType.equalsIgnoreCase("USER_FOLLOWING_SUBJECT")) {
        	
        	String url = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectSearchIncludeSelfUrl(AppSettings.getLoggedInUserId(), page));
            listRequest.execute(url);
            
        }
        else if (listType.equalsIgnoreCase("SUBJECT_DIRECTORY")) {

        	if (searchText != null && searchText.trim().length() > 0) {
        		
        		// Uses the one-argument URLEncoder.encode, which encodes with the platform default
        		// charset.
        		String url = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectSearchUrl(AppSettings.getLoggedInUserId(), URLEncoder.encode(searchText.trim()), page));
                listRequest.execute(url);
        	}
        	else {
        		
	        	String url;
	        	// With no search text, a selected subject lists its children; otherwise the root
	        	// subjects for the logged-in user are requested.
	        	if (hasSelection)
	        		url = TibbrUtils.buildFullUrl(ApiUrls.buildChildSubjectsUrl(selectedId, page));
	        	else
	        		url = TibbrUtils.buildFullUrl(ApiUrls.buildRootSubjectsUrl(AppSettings.getLoggedInUserId(), page));
	        	
	        	listRequest.execute(url);
        	}
        	
        }
        else if (listType.equalsIgnoreCase("SUBJECT_NEAR_BY_ME")) {
        	
        	// Requests nearby subjects with a page size of 10, the same value getPageSize returns.
        	// The last coordinates held by LocationHelper are passed as decimal strings.
        	String url = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectSearchGeoUrl(AppSettings.getLoggedInUserId(),
        			page, 10,
        			Double.toString(locationHelper.latitude), Double.toString(locationHelper.longitude)));
        	
            listRequest.execute(url);
        }
    }
    
    /* (non-Javadoc)
     * @see com.tibco.tibbr.android.contracts.IDataSource#getItemCount()
     */
    @Override
    public int getItemCount() {
        return super.getCount();
    }
    
    /* (non-Javadoc)
     * @see com.tibco.tibbr.android.contracts.IDataSource#getPageSize()
     */
    @Override
    public int getPageSize() {
        // Fixed number of items per page reported to callers of this data source.
        return 10;
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        SubscribeView holder;
        
        // A row is inflated only once; its child views are looked up and kept in a SubscribeView
        // stored as the row's tag, so reused rows skip findViewById.
        if (convertView == null) {
            // Cache the layout
            convertView = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
            holder = new SubscribeView(context);
            holder.titleText = (TextView) convertView.findViewById(R.id.bubbleName);
            holder.arrowIcon = (ImageView) convertView.findViewById(R.id.bubbleImage);
            holder.badgeIcon = (ImageView) convertView.findViewById(R.id.scope);
            holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.actionButton);
            holder.subtitleText = (TextView) convertView.findViewById(R.id.descriptionTextView);
            holder.countText = (TextView) convertView.findViewById(R.id.geoDistanceTextView);
            
            // Only directory rows get the children icon; in other lists actionIcon stays null, and
            // the later null checks skip both its visibility and its click listener.
            if (listType.equalsIgnoreCase("SUBJECT_DIRECTORY"))
            	holder.actionIcon = (ImageView) convertView.findViewById(R.id.subjectChildren);
            
            // Cache the views
            convertView.setTag(holder);
            
        } else {
            // Clears the title and image left over from the subject the reused row showed before,
            // so stale content is not visible while the new data loads.
            holder = (SubscribeView) convertView.getTag();
            holder.titleText.setText("");
            holder.arrowIcon.setImageResource(R.drawable.subject_missing_large);
        }
        
        // Load data
        final Subject2 subject = subjects.get(position);
        
        try {
            // The holder carries the context and subject that its subscribe logic and the click
            // listener below work with.
            holder.context = context;
            holder.subject = subject;
            // Hide the optional lines and the badge on every bind, because only subjects that have
            // a description, distance or scope turn them back on.
            holder.subtitleText.setVisibility(View.GONE);
            holder.countText.setVisibility(View.GONE);
            if (holder.badgeIcon != null)
                holder.badgeIcon.setVisibility(View.GONE);
            
            if (subject != null) {
                
                if (holder.titleText != null) {
                    if (subject.displayName != null)
                        holder.titleText.setText(subject.displayName);
                    else
                        holder.titleText.setText(subject.name);
                }
                
                // Binds the image loader to this row so that a reused row does not receive an
                // image requested for its previous subject; the cached placeholder bitmap is used
                // as the preset shown while loading.
                AQuery aq = imageLoader.recycle(convertView);
                Bitmap preset = aq.getCachedImage(R.drawable.ic_subject_missing_medium);
                
                // The subscribe icon is hidden first and updateSubscribeState may show it again;
                // outside MainActivity and TabletMainActivity it is hidden again after that.
                holder.subscribeIcon.setVisibility(View.GONE);
                holder.updateSubscribeState();
                
                if (!(context instanceof MainActivity) && !(context instanceof TabletMainActivity))
                    holder.subscribeIcon.setVisibility(View.GONE);
                
                if (subject.description != null && subject.description.trim().length() > 0) {
                    holder.subtitleText.setVisibility(View.VISIBLE);
                    holder.subtitleText.setText(subject.description);
                }
                
                // Distance is given in miles; below one mile it is shown in feet
                if (subject.geoDistance != -1.0) {
                    if ((int) subject.geoDistance > 0) {
                        if ((int) subject.geoDistance == 1) {
                            holder.countText.setVisibility(View.VISIBLE);
                            holder.countText.setText(context.getResources().getString(R.string.mile_text, Integer.valueOf((int) subject.geoDistance)));
                        } else {
                            holder.countText.setVisibility(View.VISIBLE);
                            holder.countText.setText(context.getResources().getString(R.string.miles_text, Integer.valueOf((int) subject.geoDistance)));
                        }
                    } else if (TibbrUtils.milesToFeet(subject.geoDistance) > 0) {
                        holder.countText.setVisibility(View.VISIBLE);
                        holder.countText.setText(context.getResources().getString(R.string.feet_text,
                                Integer.valueOf(TibbrUtils.milesToFeet(subject.geoDistance))));
                    }
                }
                
                // Each bind gives the subscribe icon a new listener built on this holder, so it
                // acts on the subject just bound.
                holder.subscribeIcon.setOnClickListener(new SubscribeViewClickListener(holder));
                
                // INVISIBLE rather than GONE keeps the icon's space, so rows with and without
                // children line up.
                if (subject.hasChildren && holder.actionIcon != null)
                    holder.actionIcon.setVisibility(View.VISIBLE);
                else if (holder.actionIcon != null)
                    holder.actionIcon.setVisibility(View.INVISIBLE);
                
                // Images are cached in memory and on disk and are not rounded; a load failure
                // falls back to the missing-subject drawable.
                ImageOptions options = new ImageOptions();
                options.round = 0;
                options.fallback = R.drawable.ic_subject_missing_medium;
                options.preset = preset;
                options.memCache = true;
                options.fileCache = true;
                
                if (holder.arrowIcon != null) {
                    if (subject.subjectImageUrl != null) {
                        // Relative image paths are resolved here. A value containing a comma is
                        // split by extractUrlField, which takes field 3; any other value is
                        // prefixed through buildFullUrl. Absolute http or https URLs are used as
                        // they are.
                        if (!subject.subjectImageUrl.startsWith("http://") && !subject.subjectImageUrl.startsWith("https://")) {
                            if (subject.subjectImageUrl.contains(","))
                                aq.id(holder.arrowIcon).image(TibbrUtils.extractUrlField(subject.subjectImageUrl, 3), options);
                            else
                                aq.id(holder.arrowIcon).image(TibbrUtils.buildFullUrl(subject.subjectImageUrl), options);
                        } else {
                            aq.id(holder.arrowIcon).image(subject.subjectImageUrl, options);
                        }
                        
                        // The scope badge is only set when the subject has an image URL. Checks
                        // run in order: protected matches exactly ignoring case, then private and
                        // broadcast are case-sensitive substring matches; any other scope leaves
                        // the badge hidden.
                        if (holder.badgeIcon != null && subject.scope != null) {
                            holder.badgeIcon.setVisibility(View.GONE);
                            
                            if (subject.scope.equalsIgnoreCase("protected")) {
                                holder.badgeIcon.setVisibility(View.VISIBLE);
                                holder.badgeIcon.setImageResource(R.drawable.ic_by_approval);
                            } else if (subject.scope.contains("private")) {
                                holder.badgeIcon.setVisibility(View.VISIBLE);
                                holder.badgeIcon.setImageResource(R.drawable.ic_private_lock_selected_post_bar);
                            } else if (subject.scope.contains("broadcast")) {
                                holder.badgeIcon.setVisibility(View.VISIBLE);
                                holder.badgeIcon.setImageResource(R.drawable.ic_broadcast_large);
                            }
                        }
                    } else {
                        // Without an image URL the placeholder is set directly and no badge is
                        // shown.
                        holder.arrowIcon.setImageResource(R.drawable.ic_subject_missing_medium);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while binding is reported and logged, and then the host activity is
            // closed; this cast requires the adapter's context to be an Activity.
            holder.helper.logExceptionReport(holder.tag, e);
            Log.e(holder.tag, e.toString());
            ((Activity) context).finish();
        }
        
		// For subject children
        if (holder.actionIcon != null) {
	        // Add events
	        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
	            // Set outside the try so it is attached even after a binding error; it captures
	            // this row's subject, and tapping it opens that subject's children.
	            @Override
	            public void onClick(final View view) {
	            	selectSubject(subject);
	            }
	        });
        }
        
        return convertView;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFinished(com.tibco.tibbr.android.contracts.IURLRequest)
     */
    @Override
	public void onRequestFinished(final IURLRequest request) {
		
		// does nothing
	}
    
    /* (non-Javadoc)
     * @see com.tibco.tibbr.android.contracts.IRequestDelegate#onRequestFailed(java.lang.Object, com.tibco.tibbr.android.contracts.IURLRequest)
     */
    @Override
	public void onRequestFailed(final Object responseString,
								final IURLRequest request) {
    	
    	// The failure payload is treated as an Exception. Only a missing server certificate
    	// triggers the dialog; every other failure is ignored here.
    	if (responseString != null) {
			
			Exception e = (Exception) responseString;
			
			// The dialog is not built here. The Handler, created on the thread that built the
			// adapter, shows it when the message arrives on that thread's looper.
			if (e.getMessage() != null && e.getMessage().contains("No peer certificate"))
				handler.sendEmptyMessage(retryCode);
		}
	}
    
    /**
     * Handler, used to show the server certificate
     * error dialog when a request failed with "No peer certificate".
     */
    private final Handler handler = new Handler() {
        @Override
        public final void handleMessage(final Message msg) {

            // retryCode is the only message this handler acts on; other message codes are dropped.
            if (msg.what == retryCode) {

                try {

                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    // Not cancelable, so the user must pick retry or logout.
                    alert.setCancelable(false);
                    alert.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
                    alert.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
                    alert.setPositiveButton(context.getResources().getString(R.string.yes_button),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {

                                // Retry
                            	if (retryCode == 101) {
                            		
		                            // loadSubjects(true) increments page, so it is stepped back
		                            // first to request the failed page again. For example, a
		                            // failed append of page 3 becomes 2 here and then 3 again in
		                            // loadSubjects.
		                            if (appending && page > 1)  
		                            	page--;
		                            
		                            // Makes the repeated request use the cache; addItems clears
		                            // the flag when results arrive.
		                            retrying = true;
		                            loadSubjects(appending);
                                }
                                
                                dialog.dismiss();
                            }
                    });

                    alert.setNegativeButton(context.getResources().getString(R.string.no_text_button),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {

                                // Declining the retry logs the user out instead of leaving the
                                // list without data.
                                TibbrUtils.logout(context);                                
                                dialog.dismiss();
                            }
                    });

                    alert.show();

                } catch (Exception e) {

                	// Errors while building or showing the dialog are only printed, and the list
                	// stays as it was.
                	e.printStackTrace();
                }
            }
        }
	};
}
