/*
 * Backs one list of User rows for several people lists, such as followers, likes, event replies,
 * votes, group members, directory search and nearby people. loadData turns listType and pageNumber
 * into one paged API URL and runs it through a new PeopleListRequest, which gets this adapter as
 * its IDataSource and IRequestDelegate; addItems and clearItems change the rows, and getView binds
 * each row. A failure caused by a missing peer certificate is posted to the handler, which opens a
 * dialog whose buttons reach back into the package-private pageNumber, loadMore, dataLoaded and
 * context fields. imageLoader is created only in loadData, so getView needs loadData to have run
 * first.
 */
package com.tibco.tibbr.android.adapters;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.helpers.LocationHelper;
import com.tibco.tibbr.android.controllers.tablet.TabletMainActivity;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request.PeopleListRequest;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.FollowView;
import com.tibco.tibbr.android.views.FollowViewClickListener;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Custom array adapter which work with custom layout
 * 
 */

public final class PeopleListAdapter extends ArrayAdapter<User> implements IDataSource, IRequestDelegate {
	private final int layoutResId;
	/**
	 * The 1-based page of the last request: a load-more raises it, any other load resets it to 1,
	 * and CertErrorRetryListener lowers it before a retry.
	 */
	int pageNumber = 1;
	/**
	 * Used only by PeopleListAdapter's directory search: it is trimmed and URL-encoded, and null
	 * or blank text sends an empty query.
	 */
	public String searchText = null;
	/**
	 * Replaced by a new request on every loadData call.
	 */
	public PeopleListRequest dataLoader;
	private AQuery imageLoader;
	/**
	 * Holds whatever value was last passed to setTotalCount.
	 */
	public int pageType;	
	/**
	 * This is the same list that was handed to ArrayAdapter, so ArrayAdapter's add and clear
	 * change it, and getCount and getView read it directly.
	 */
	private ArrayList<User> items;
	private final PeopleListAdapter self;
	AppSettings sessionUtils = AppSettings.getInstance();	
	/**
	 * The id placed in most request URLs; subjectId is used only by the vote list URL.
	 */
	private int ownerId = -1;
	private int subjectId = -1;
	private String listType;
	private IListDelegate listDelegate;
	/**
	 * The flag from the last loadData call, which CertErrorRetryListener reads to repeat that
	 * call.
	 */
	boolean loadMore;
	private Retryable dataCallback;
	Context context;
	private TibbrUtils formatter;
	private View dialogView;
	public IRequestDelegate requestDelegate;
	/**
	 * Set to true by a retry and back to false by addItems; loadData copies it into the request's
	 * useCache.
	 */
	boolean dataLoaded;
	private LocationHelper locationHelper;
	/**
	 * One code serves three roles: the handler's message code, the dialog id, and the value the
	 * retry listener checks against.
	 */
	int certErrorCode = 101;
	
	/**
	 * Public constructor.
	 * 
	 * @param ctx
	 *            the context
	 * @param items
	 *            the list of items to be displayed
	 * @param listType
	 *            type of list
	 * @param ownerId
	 *            the owner ID
	 * @param subjectId
	 *            the subject ID
	 * @param listDelegate
	 *            the delegate to implement additional open events
	 * @param dataCallback
	 *            the Retryable callback object
	 */
	
	public PeopleListAdapter(Context ctx, ArrayList<User> items, String listType,
			int ownerId, int subjectId, IListDelegate listDelegate, Retryable dataCallback) {
		// The constructor leaves imageLoader and locationHelper unset until the first loadData
		// call.
		super(ctx, R.layout.list_row_custom, items);
		this.context = ctx;
		this.layoutResId = R.layout.list_row_custom;
		this.items = items;
		this.pageNumber = 1;
		this.self = this;
		this.ownerId = ownerId;		
		this.dataCallback = dataCallback;	
		this.listType = listType;
		this.listDelegate = listDelegate;
		formatter = new TibbrUtils(context);
		this.subjectId = subjectId;
	}

	/**
	 * Clear items of adapter.
	 */
	@Override
	public void clearItems() {
		// This empties the shared items list, so getCount returns 0 afterwards.
		this.clear();
	}
	
	/**
	 * Sets the page type.
	 */
	@Override
	public void setTotalCount(int page) {
		this.pageType = page;
	}
	
	/**
	 * Appends items to the adapter.
	 */
	@Override
	public void addItems(ArrayList<?> items) {
		// Clearing the flag means the next loadData passes useCache as false, unless a retry sets
		// the flag again first.
		dataLoaded = false;
		// The cast is unchecked, so a list holding anything other than User throws a
		// ClassCastException inside this loop.
		for (User item : (ArrayList<User>)items) {
			this.add(item);
		}		
		// For the vote list, each added batch opens a new dialog showing dialogView, when one has
		// been set.
		if (listType.equals("TIBBR_VOTE_LIST")) {
			if (dialogView != null) {
				Dialog dialog = new Dialog(self.context);
				dialog.setContentView(dialogView);
				dialog.setTitle(context.getResources().getString(
						R.string.vote_user_list_title));
				dialog.show();
			}
		}
	}
	
	/**
	 * Method to load data.
	 * 
	 * @param loadMore
	 *            flag to check if we need to load more data or not.
	 */
	public void loadData(boolean loadMore) {
		locationHelper = LocationHelper.getInstance(context);
		StringBuilder sb = new StringBuilder();	
		imageLoader = new AQuery(context);
		// The flag is stored so that CertErrorRetryListener can undo the page step and repeat the
		// same kind of load.
		this.loadMore = loadMore;
		// For example, page 2 with loadMore true requests page 3, while loadMore false starts
		// again at page 1.
		if (loadMore) {
			this.pageNumber++;
		} else if (loadMore == false) {
			this.pageNumber = 1;
		}
		this.dataLoader = new PeopleListRequest(context, this, this.listDelegate, this, dataCallback,listType);		
		// useCache is only set to true right after a retry from the certificate dialog.
		this.dataLoader.useCache = dataLoaded;
		// When an outside requestDelegate is set, it overrides the delegate field of the new
		// request.
		if(this.requestDelegate != null){
			this.dataLoader.delegate = this.requestDelegate;
		}
		// Each branch maps listType to one URL builder. The first three branches compare exactly
		// and the rest ignore case, and the calendar branches compare against localized strings. A
		// listType that matches no branch sends no request at all.
		if (listType.equals("TIBBR_USER_FOLLOWERS")) {
			String baseUrl = ApiUrls.buildUserFollowersUrl(AppSettings.getLoggedInUserId(), ownerId, pageNumber);			
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			// The second argument to execute is "userFollowingTo" for both user-follow lists,
			// "subjectsThatUserFollows" for subject followers, and null for every other list.
			this.dataLoader.execute(baseUrl, "userFollowingTo");
		} else if (listType.equals("TIBBR_USER_FOLLOWING")) {
			sb.append(ApiUrls.buildUserFollowingUrl(AppSettings.getLoggedInUserId(), ownerId, pageNumber));
			String baseUrl = TibbrUtils.buildFullUrl(sb.toString());			
			this.dataLoader.execute(baseUrl, "userFollowingTo");
		} else if (listType.equals("TIBBR_SUBJECT_FOLLOWERS")) {
			sb.append(ApiUrls.buildSubscribersUrl(AppSettings.getLoggedInUserId(),ownerId,pageNumber));
			String baseUrl = TibbrUtils.buildFullUrl(sb.toString());			
			this.dataLoader.execute(baseUrl, "subjectsThatUserFollows");
		} else if (listType.equalsIgnoreCase("LIKE_USERS")) {
			String baseUrl = ApiUrls.buildLikeUsersUrl(ownerId, pageNumber);			
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		} else if (listType.equalsIgnoreCase(context.getResources().getString(R.string.calender_attending_action))) {
			// The page size of 10 here matches getPageSize.
			String baseUrl = ApiUrls.buildCalendarAttendingUsersUrl(ownerId, pageNumber,10);				
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		} else if (listType.equalsIgnoreCase(context.getResources().getString(R.string.calender_may_be_attending_text))) {
			String baseUrl = ApiUrls.buildCalendarMaybeUsersUrl(ownerId, pageNumber,10);				
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		} else if (listType.equalsIgnoreCase(context.getResources().getString(R.string.calender_not_attending_text))) {
			String baseUrl = ApiUrls.buildCalendarNotAttendingUsersUrl(ownerId, pageNumber,10);	
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		} else if (listType.equalsIgnoreCase("TIBBR_VOTE_LIST")) {
			String baseUrl = ApiUrls.buildQuestionOptionUsersUrl(ownerId,pageNumber,subjectId);	
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);
			this.dataLoader.execute(baseUrl, null);
		}else if (listType.equalsIgnoreCase("group_members")) {
			String baseUrl = ApiUrls.buildGroupMembersUrl(ownerId,pageNumber,10);	
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		}else if (listType.equalsIgnoreCase("group_followers")) {
			String baseUrl = ApiUrls.buildGroupFollowersUrl(ownerId,pageNumber,10);	
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);			
		}else if (listType.equalsIgnoreCase("PEOPLE_FOLLOWING_TAB")) {
			String baseUrl = ApiUrls.buildUserFollowingUrl(AppSettings.getLoggedInUserId(), ownerId, pageNumber);			
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		}else if (listType.equalsIgnoreCase("PEOPLE_FOLLOWER_TAB")) {
			String baseUrl = ApiUrls.buildUserFollowersUrl(AppSettings.getLoggedInUserId(), ownerId, pageNumber);			
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		}else if (listType.equalsIgnoreCase("PEOPLE_DIRECTORY_TAB")) {
			// A null or blank search still sends a request, using an empty query string.
			if (searchText != null && searchText.trim().length() > 0) {
				String baseUrl = ApiUrls.buildUserSearchUrl(ownerId, URLEncoder.encode(searchText.trim()), pageNumber,10);			
				baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
				this.dataLoader.execute(baseUrl, null);
			} else {
				String baseUrl = ApiUrls.buildUserSearchUrl(ownerId, "", pageNumber,10);			
				baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
				this.dataLoader.execute(baseUrl, null);
			}
		}else if (listType.equalsIgnoreCase("PEOPLE_NEAR_BY_ME")) {			
			// Latitude and longitude are read from the LocationHelper singleton as they stand at
			// the moment this call runs.
			String baseUrl = ApiUrls.buildUserSearchGeoUrl(AppSettings.getLoggedInUserId(),pageNumber, 10,Double.toString(locationHelper.latitude),Double.toString(locationHelper.longitude));			
			baseUrl = TibbrUtils.buildFullUrl(baseUrl);			
			this.dataLoader.execute(baseUrl, null);
		}

	}
	/**
	 * This method returns the item count.
	 */
	@Override
	public int getItemCount() {
		return getCount();
	}
	
	/**
	 * This method returns the page size.
	 */	
	@Override
	public int getPageSize() {
		// This fixed size matches the 10 passed to most of the URL builders in loadData.
		return 10;
	}
	
	/**
	 * This method returns the count of items in the adapter.
	 */
	@Override
	public int getCount() {
		// The count is read from the shared list, and a null list counts as 0.
		return ((items != null) && (!items.isEmpty()) ? items.size() : 0);
	}
	
	/**
	 * This method returns the view that needs to be shown.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		FollowView holder = null;
		// A new row inflates the layout and caches its child views in a FollowView tag. A recycled
		// row reuses that tag and clears the name text first.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(layoutResId, parent, false);
			holder = new FollowView(context);
			holder.statusText = ((TextView) view.findViewById(R.id.bubbleName));
			holder.badgeIcon = ((ImageView) view.findViewById(R.id.bubbleImage));
			holder.avatarImage = (ImageView) view
					.findViewById(R.id.scope);
			holder.followIcon = (ImageView) view
					.findViewById(R.id.actionButton);			
			holder.subtitleText = (TextView) view
					.findViewById(R.id.descriptionTextView);
			holder.countText = (TextView) view
					.findViewById(R.id.geoDistanceTextView);
			view.setTag(holder);
		} else {
			holder = (FollowView) view.getTag();
			holder.statusText.setText("");
		}
		User gen = items.get(position);
		Context ctx = context;
		AQuery loader = this.imageLoader;
		try {
			holder.context = ctx;
			holder.subject = gen;
			// Every optional part starts hidden, so a recycled row shows nothing left over from
			// its previous user; each part is shown again only when this user has data for it.
			holder.avatarImage.setVisibility(View.GONE);
			holder.followIcon.setVisibility(View.GONE);
			holder.subtitleText.setVisibility(View.GONE);
			holder.countText.setVisibility(View.GONE);
			if (gen != null) {
				if (holder.statusText != null) {
					holder.statusText.setText(gen.displayName);
				}
				holder.updateFollowState();
				// This hides the follow icon again, after updateFollowState, unless the context is
				// a MainActivity or a TabletMainActivity.
				if (!(ctx instanceof MainActivity) && !(ctx instanceof TabletMainActivity)) {
					holder.followIcon.setVisibility(View.GONE);
				}
				if (gen.description != null && gen.description.trim().length() > 0) {
					holder.subtitleText.setVisibility(View.VISIBLE);
					holder.subtitleText.setText(gen.description);
				}
				// Distance is shown in miles, or in feet when below one mile
				if (gen.geoDistance != -1.0) {
					// The distance is truncated to an integer: 1.7 shows mile_text with 1, 3.2
					// shows miles_text with 3, 0.5 falls through to feet, and a distance of 0 feet
					// shows nothing. A value of -1.0 means there is no distance.
					if ((int) gen.geoDistance > 0) {
						if ((int) gen.geoDistance == 1) {
							holder.countText.setVisibility(View.VISIBLE);
							holder.countText.setText(ctx.getResources().getString(R.string.mile_text, Integer.valueOf((int) gen.geoDistance)));
						} else {
							holder.countText.setVisibility(View.VISIBLE);
							holder.countText.setText(ctx.getResources().getString(R.string.miles_text, Integer.valueOf((int) gen.geoDistance)));
						}
					} else if (TibbrUtils.milesToFeet(gen.geoDistance) > 0) {
						holder.countText.setVisibility(View.VISIBLE);
						holder.countText.setText(ctx.getResources().getString(R.string.feet_text,
								Integer.valueOf(TibbrUtils.milesToFeet(gen.geoDistance))));
					}
				}
				holder.followIcon.setOnClickListener(new FollowViewClickListener(holder));
				// The shared AQuery is recycled onto this row's view, so the image calls below
				// target this row's views.
				AQuery query = loader.recycle(view);
				// The cached missing-person image is preset on the view while the real image
				// loads, and the same drawable is the fallback if loading fails.
				Bitmap placeholder = query.getCachedImage(R.drawable.ic_missing_people_image_medium);
				ImageOptions options = new ImageOptions();
				options.round = 0;
				options.fallback = R.drawable.ic_missing_people_image_medium;
				options.preset = placeholder;
				options.memCache = true;
				options.fileCache = true;
				if (holder.badgeIcon != null) {
					if (gen.profileImageUrl != null) {
						// A relative value that contains a comma goes to extractUrlField with
						// index 3; any other relative value is made absolute by buildFullUrl. http
						// and https URLs are loaded as they are.
						if (!gen.profileImageUrl.startsWith("http://") && !gen.profileImageUrl.startsWith("https://")) {
							if (gen.profileImageUrl.contains(",")) {
								query.id(holder.badgeIcon).image(TibbrUtils.extractUrlField(gen.profileImageUrl, 3), options);
							} else {
								query.id(holder.badgeIcon).image(TibbrUtils.buildFullUrl(gen.profileImageUrl), options);
							}
						} else {
							query.id(holder.badgeIcon).image(gen.profileImageUrl, options);
						}
					} else {
						holder.badgeIcon.setImageResource(R.drawable.ic_missing_people_image_medium);
					}
				}
				// A private profile reuses the avatarImage slot to show a lock icon.
				if (gen.privateProfile) {
					holder.avatarImage.setVisibility(View.VISIBLE);
					holder.avatarImage.setImageResource(R.drawable.ic_private_lock_selected_post_bar);
				}
			}
		} catch (Exception e) {
			// Any binding error is reported, then logged, and then the host finishes; the cast
			// requires the context to be an Activity.
			holder.helper.logExceptionReport(holder.TAG, e);
			Log.e(holder.TAG, e.toString());
			((Activity) ctx).finish();
		}
		return view;

	}
	
	/**
	 * Method which will be called when the request is failed.
	 */
	@Override
	public void onRequestFailed(Object error, IURLRequest request) {
		// Only an Exception whose message contains "No peer certificate" is acted on, and every
		// other failure is ignored here. A non-null error must be an Exception, or the cast
		// throws.
		if (error != null
				&& ((Exception) error).getMessage() != null
				&& ((Exception) error).getMessage().contains(
						"No peer certificate")) {
			// Sending the message through the handler moves the dialog onto the thread that
			// created the adapter.
			handler.sendEmptyMessage(certErrorCode);
		}

	}
	
	/**
	 * Method which will be called when the request is finished.
	 */
	@Override
	public void onRequestFinished(IURLRequest request) {
		
	}
	/**
	 * A Handler created with no arguments binds to the Looper of the thread that constructs this
	 * adapter.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == certErrorCode) {
				showCertErrorDialog(certErrorCode);
			}
		}
	};
	
	/**
	 * Method that will show the Certificate Error popup.
	 * 
	 * @param id
	 *            the code of the failed request to retry
	 */
	protected Dialog showCertErrorDialog(final int id) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Because the dialog cannot be cancelled, the user must choose between a retry and a
			// logout.
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(
					R.string.server_certificate_error_dialog_title));
			builder.setMessage(context.getResources().getString(
					R.string.server_certificate_error_dialog_message));
			builder.setPositiveButton(context.getResources().getString(
					R.string.yes_button),
					new CertErrorRetryListener(this,id));
			builder.setNegativeButton(context.getResources().getString(
					R.string.no_text_button), new CertErrorCancelListener(this));
			
			// show() both displays the dialog and returns it. If anything throws, the stack trace
			// is printed and null is returned.
			return builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

}
