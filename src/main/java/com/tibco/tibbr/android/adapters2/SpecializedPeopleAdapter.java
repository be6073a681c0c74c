/*
 * Shows a paged list of users as cards, fetching each page through a FollowersRequestModel whose
 * endpoint depends on screenName (group members, group followers, subject owners or subscribers).
 * loadPage picks the endpoint, advances the matching page counter and executes the request.
 * addItems appends to the same list that getCount and getView read. A failed request whose message
 * contains "No peer certificate" goes through errorHandler to a modal dialog: Yes steps the
 * counter back and calls loadPage again with the cache flag set, and No logs the user out.
 */
package com.tibco.tibbr.android.adapters2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewLongSelectListener;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request2.FollowersRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.CloseClickListener;
import com.tibco.tibbr.android.views.tablet.FlipperClickListener;
import com.tibco.tibbr.android.views.tablet.PeopleWallClickListener;
import com.tibco.tibbr.android.views.tablet.TabletViewHolder;

import java.util.ArrayList;

public final class SpecializedPeopleAdapter extends ArrayAdapter<User> implements IDataSource, IRequestDelegate {
	/**
	 * The list is handed to ArrayAdapter as its backing storage, so add and clear act on items
	 * directly; index is passed into every ApiUrls builder that loadPage uses.
	 */
	public SpecializedPeopleAdapter(final String screenName, final Context context, final ArrayList<User> list,
			final ViewLongSelectListener delegate, final int index, final LayoutHolder mGroupUserRequestCallback) {
		super(context, R.layout.view_peoplespecialized, list);
		this.context = context;
		this.rowLayoutId = R.layout.view_peoplespecialized;
		this.items = list;
		this.delegate = delegate;
		this.utils = new TibbrUtils(this.context);
		this.index = index;
		this.callback = mGroupUserRequestCallback;
		this.screenName = screenName;

	}

	@Override
	public final void clearItems() {
		this.clear();
	}

	Context context;
	/**
	 * Replaced by the constructor argument; ArrayAdapter's add and clear change this same list,
	 * which keeps the overridden getCount in step.
	 */
	ArrayList<User> items = new ArrayList<User>();
	private int rowLayoutId;
	private ViewLongSelectListener delegate;
	private TibbrUtils utils;
	public int requestType;
	public int index;
	/**
	 * Last page requested for each group endpoint; both start at zero and are incremented before
	 * use, so the first members or followers request asks for page 1.
	 */
	int groupWallPage;
	int followersPage;
	private LayoutHolder callback;
	/**
	 * Set only by the certificate retry; loadPage copies it into the request's useCache and then
	 * clears it, and addItems clears it too.
	 */
	boolean reloading;
	/**
	 * The refresh argument of the last loadPage call; the retry passes it back, and for screens
	 * outside the three named ones it decides whether a URL is built.
	 */
	boolean refreshing;
	String screenName;
	/**
	 * Incremented before use, so the first owners or subscribers request asks for page 2.
	 */
	int specializedPage = 1;
	private int pageSize = 10;
	private int wallPageSize = 10;
	private int followersPageSize = 10;

	/**
	 * Assign a request type to the request model being managed.
	 * 
	 * @param requestType
	 */
	@Override
	public final void setTotalCount(final int requestType) {
		// Stores the argument in requestType.
		this.requestType = requestType;

	}

	/**
	 * Add a sequence of items to the internal collection or feed.
	 * 
	 * @param list
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void addItems(final ArrayList<?> list) {
		// A delivered page clears the retry flag, so later loads go back to not using the cache.
		this.reloading = false;
		for (User user : (ArrayList<User>) list) {
			this.add(user);
		}
	}

	/**
	 * Each call moves one page counter forward before the request runs; the certificate retry
	 * undoes that step before calling again, so the failed page is fetched once more.
	 */
	public final void loadPage(final boolean refresh) {
		this.refreshing = refresh;
		final FollowersRequestModel request = new FollowersRequestModel(this.context, this, this, this.callback);
		// Read before clearing, so only the single retried request uses the cache.
		request.useCache = this.reloading;
		this.reloading = false;
		String dataString = null;
		// Screen names are compared case-insensitively and checked in this order; any other name
		// falls through to the subscribers endpoint, which is built only when refresh is true.
		if (screenName != null && screenName.equalsIgnoreCase("UIGroupWallScreen")) {
			this.groupWallPage++;
			dataString = TibbrUtils.buildFullUrl(ApiUrls.buildGroupMembersUrl(this.index, this.groupWallPage,
					this.pageSize));
		} else if (screenName != null && screenName.equalsIgnoreCase("UIGroupWallScreenFollowers")) {
			this.followersPage++;
			dataString = TibbrUtils.buildFullUrl(ApiUrls.buildGroupFollowersUrl(this.index, this.followersPage,
					this.pageSize));
		} else if (screenName != null && screenName.equalsIgnoreCase("OWNERS_SPECIALISED_SCREEN")) {
			this.specializedPage++;
			dataString = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectOwnersUrl(this.index, this.specializedPage));
		} else if (refreshing) {
			this.specializedPage++;
			dataString = TibbrUtils.buildFullUrl(ApiUrls.buildSubscribersUrl(AppSettings.getLoggedInUserId(),
					this.index, this.specializedPage));
		}
		request.execute(dataString);
	}

	@Override
	public final int getItemCount() {
		return this.getCount();
	}

	@Override
	public final int getPageSize() {
		return 0;
	}

	@Override
	public final int getCount() {
		// Reads items, which is the adapter's own backing list, so this matches what ArrayAdapter
		// would count.
		return this.items.size();
	}

	@Override
	public final View getView(final int position, final View convertView0, final ViewGroup parent) {
		TabletViewHolder holder;
		View convertView = convertView0;
		// The holder is built once per inflated row and reused when the row is recycled, so every
		// field below is reset on each bind to avoid showing values left from an earlier user.
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(this.context);
			convertView = mInflater.inflate(this.rowLayoutId, parent, false);
			holder = new TabletViewHolder(this.context);
			holder.avatar = (ImageView) convertView.findViewById(R.id.specializedPeopleImage);
			holder.nameText = (TextView) convertView.findViewById(R.id.specializedPeopleName);
			holder.titleText = (TextView) convertView.findViewById(R.id.specializedPeopleDesignation);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.specializedPeopleLocation);
			holder.timeText = (TextView) convertView.findViewById(R.id.specializedPeoplePhone);
			holder.countText = (TextView) convertView.findViewById(R.id.specializedPeopleEmail);
			holder.badgeImage = (ImageView) convertView.findViewById(R.id.specializedPeopleAvailabilityIcon);
			holder.detailText = (TextView) convertView.findViewById(R.id.specializedPeopleAvailability);
			holder.statusText = (TextView) convertView.findViewById(R.id.specializedPeopleMessage);
			holder.iconImage = (ImageView) convertView.findViewById(R.id.nextSpecializedButton);
			holder.arrowImage = (ImageView) convertView.findViewById(R.id.previousSpecializedButton);
			holder.flipper = (ViewFlipper) convertView.findViewById(R.id.peopleSpecializedViewFlipper);
			convertView.setTag(holder);
		} else {
			holder = (TabletViewHolder) convertView.getTag();
		}
		holder.controller = this.delegate;
		final User u = this.items.get(position);
		try {
			if (u.fullName != null)
				holder.nameText.setText(u.fullName);
			else
				holder.nameText.setText("");
			// The designation text is blanked on every bind; no User field is written into it.
			holder.titleText.setText("");

			if (u.location != null)
				holder.subtitleText.setText(u.location);
			else
				holder.subtitleText.setText("");

			if (u.phone != null)
				holder.timeText.setText(u.phone);
			else
				holder.timeText.setText("");

			// A null status hides both badge and label; "online" in any letter case shows the
			// available icon, and every other value is shown as offline.
			if (u.currentStatus == null) {
				holder.badgeImage.setVisibility(View.GONE);
				holder.detailText.setVisibility(View.GONE);
				holder.detailText.setText("");
			} else if (u.currentStatus != null && u.currentStatus.equalsIgnoreCase("online")) {
				holder.badgeImage.setVisibility(View.VISIBLE);
				holder.detailText.setVisibility(View.VISIBLE);
				holder.badgeImage.setImageDrawable(holder.context.getResources().getDrawable(R.drawable.available));
				holder.detailText.setText("online");

			} else {
				holder.badgeImage.setVisibility(View.VISIBLE);
				holder.detailText.setVisibility(View.VISIBLE);
				holder.badgeImage.setImageDrawable(holder.context.getResources().getDrawable(R.drawable.ic_offline));
				holder.detailText.setText("offline");
			}
			if (u.email != null)
				holder.countText.setText(u.email);
			else
				holder.countText.setText("");

			String imageUrl = u.profileImageUrl;

			imageUrl = TibbrUtils.extractUrlField(imageUrl, 5);
			// The avatar loads through the holder's image loader, and tapping it hands the holder
			// and user to PeopleWallClickListener.
			holder.imageLoader.id(holder.avatar).image(imageUrl, false, true)
					.clicked(new PeopleWallClickListener(holder, u));

			// New listeners are created on every bind, so a recycled row never acts on the user it
			// showed before.
			holder.iconImage.setOnClickListener(new FlipperClickListener(holder, u, this));
			holder.arrowImage.setOnClickListener(new CloseClickListener(holder));

			// Runs after the texts are set, since Linkify scans the current text of each view for
			// phone numbers and email addresses.
			Linkify.addLinks(holder.timeText, Linkify.PHONE_NUMBERS);
			Linkify.addLinks(holder.countText, Linkify.EMAIL_ADDRESSES);

		} catch (final Exception ex) {
			// A binding error is logged and then finishes the hosting screen, which needs the
			// context to be an Activity.
			holder.fileHelper.logExceptionReport(holder.tag, ex);
			Log.e(holder.tag, ex.toString());
			((Activity) holder.context).finish();
		}
		return convertView;
	}

	/**
	 * Error code constant that indicates that the certificate error has occurred.
	 */
	int certErrorCode = 101;

	/**
	 * Handler that responds to certificate error.
	 * 
	 * @see <code>handleMessage</code>
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The handler belongs to the thread that built the adapter, so the dialog is shown
			// there even when the failure is reported on another thread.
			if (msg.what == certErrorCode) {
				showCertificateErrorDialog(certErrorCode);
			}
		}
	};

	/**
	 * Shows a modal dialog for certificate error
	 * 
	 * @param errorCode the error code that triggered the dialog
	 */
	protected final void showCertificateErrorDialog(final int errorCode) {
		try {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setCancelable(false);
			dialog.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			dialog.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			dialog.setPositiveButton(context.getResources().getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (errorCode == certErrorCode) {
								// Steps back the same counter loadPage advanced, in the same
								// branch order, so the retry asks for the page that failed; for
								// example groupWallPage 3 becomes 2 and loadPage raises it to 3
								// again.
								if (screenName != null && screenName.equalsIgnoreCase("UIGroupWallScreen")) {
									groupWallPage--;
								} else if (screenName != null && screenName.equalsIgnoreCase("UIGroupWallScreenFollowers")) {
									followersPage--;
								} else {
									// Mirrors loadPage, where specializedPage moves only for the
									// owners screen or for a refreshing subscribers request.
									if (refreshing || (screenName != null && screenName.equalsIgnoreCase("OWNERS_SPECIALISED_SCREEN"))) {
										specializedPage--;
									}
								}
								// The retried request uses the cache; loadPage clears the flag.
								reloading = true;
								// Because reloading was just set, this request runs with useCache
								// true.
								loadPage(refreshing);
							}
							dialog.dismiss();
						}
					});
			dialog.setNegativeButton(context.getResources().getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Declining the certificate ends the session instead of retrying.
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onRequestFinished(final IURLRequest request) {

	}

	@Override
	public final void onRequestFailed(final Object result, final IURLRequest request) {
		// Only failures whose exception message contains "No peer certificate" lead to the dialog;
		// a non-null result is expected to be an Exception, since it is cast without a check.
		if (result != null && ((Exception) result).getMessage() != null
				&& ((Exception) result).getMessage().contains("No peer certificate")) {
			// Posting through the handler moves the dialog onto the handler's thread.
			errorHandler.sendEmptyMessage(certErrorCode);
		}

	}

}
