package com.tibco.tibbr.android.adapters2;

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
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.controllers.tablet.UIPeopleWallEditSpecialities;
import com.tibco.tibbr.android.feed.NameHolder;
import com.tibco.tibbr.android.request2.SpecialitiesRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.HeaderViewHolder;

import java.util.ArrayList;

/**
 * Adapter to show list of people specialities in List in UIPeopleWallEditSpecialities.
 */
public final class PeopleSpecialitiesAdapter extends ArrayAdapter<NameHolder> implements IDataSource, IRequestDelegate {
	/**
	 * The same list is given to the superclass, so add and clear change it too, and getView can
	 * index it by position.
	 */
	ArrayList<NameHolder> items;
	final int rowLayoutId;
	TibbrUtils utils;

	/**
	 * Manages events for this view.
	 */
	IRequestDelegate requestDelegate;

	/**
	 * The list delegate. This controller is responsible for managing data on the list.
	 */
	private IListDelegate listDelegate;

	/**
	 * An instance of an image loader. This component is responsible for track and loading images
	 * asynchronously.
	 */
	private AQuery loader;

	/**
	 * The screen identifier used to build the request URL.
	 */
	private String screenName;

	/**
	 * UIPeopleWallEditSpecialities controller.
	 */
	UIPeopleWallEditSpecialities editScreen;

	/**
	 * selectedSpecialities may be null, in which case no row is shown as checked.
	 */
	public PeopleSpecialitiesAdapter(final Context context, final ArrayList<NameHolder> items,
			final IRequestDelegate requestDelegate, final IListDelegate listDelegate, final String screenName,
			final UIPeopleWallEditSpecialities editScreen, final ArrayList<String> selectedSpecialities) {
		super(context, R.layout.list_row_peoplespecialities, items);

		this.context = context;
		this.rowLayoutId = R.layout.list_row_peoplespecialities;
		this.items = items;
		// Reads this.context, so the context must be assigned before this line.
		this.utils = new TibbrUtils(this.context);
		this.requestDelegate = requestDelegate;
		this.listDelegate = listDelegate;
		this.loader = new AQuery(context);
		this.screenName = screenName;
		this.editScreen = editScreen;
		this.selectedSpecialities = selectedSpecialities;
	}

	/**
	 * The context where the adapter will operate.
	 */
	final Context context;

	/**
	 * A boolean that indices if current request is a reloading of an existing part of the list.
	 */
	boolean reloading;

	/**
	 * The refresh flag of the last page request, reused when the request is retried.
	 */
	boolean forceRefresh;

	/**
	 * The maximum number of items to display per page.
	 */
	int pageSize = 10;

	/**
	 * The start page, specified using a string object.
	 */
	public String startPage = "1";

	/**
	 * List of Specialities selected in the People Specialities list.
	 */
	private ArrayList<String> selectedSpecialities;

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
		// A Handler built without a looper argument runs on the thread that created the adapter.
		// onRequestFailed posts here so the dialog opens on that thread rather than on whichever
		// thread reports the failure.
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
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
			// Not cancelable, so the user must choose between retrying and logging out.
			dialog.setCancelable(false);
			dialog.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			dialog.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			dialog.setPositiveButton(context.getResources().getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// When called from the handler, errorCode always equals certErrorCode.
							// Any other code only dismisses the dialog.
							if (errorCode == certErrorCode) {
								// Makes the retried request use the cache; loadPage clears the
								// flag again.
								reloading = true;
								loadPage(forceRefresh);
							}
							dialog.dismiss();
						}
					});
			dialog.setNegativeButton(context.getResources().getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});
			dialog.show();
		} catch (Exception e) {
			// Failures to build or show the dialog are only printed.
			e.printStackTrace();
		}
	}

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
		// do nothing
	}

	/**
	 * Add a sequence of items to the internal collection or feed.
	 * 
	 * @param list
	 */
	@Override
	@SuppressWarnings("unchecked")
	public final void addItems(final ArrayList<?> list) {
		// A finished load ends any retry, so later loads do not use the cache.
		this.reloading = false;
		// Every element must be a NameHolder, or the cast fails on it.
		for (NameHolder i : (ArrayList<NameHolder>) list) {
			this.add(i);
		}

	}

	/**
	 * The URL depends only on the logged-in user and screenName, not on refresh or on any page.
	 * refresh is kept so that a certificate retry repeats the same call.
	 */
	public final void loadPage(final boolean refresh) {
		this.forceRefresh = refresh;
		String requestURL = null;
		SpecialitiesRequestModel request = new SpecialitiesRequestModel(this.context, this, this.listDelegate,
				editScreen, this);
		// True only for a retry from the certificate dialog. It goes back to false once passed on.
		request.useCache = this.reloading;
		this.reloading = false;
		String dataString = TibbrUtils.buildFullUrl(ApiUrls.buildSkillSearchUrl(AppSettings.getLoggedInUserId(),
				this.screenName));
		requestURL = dataString;
		request.primaryDelegate = this.requestDelegate;
		request.execute(requestURL);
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
	public final View getView(final int position, final View convertView0, final ViewGroup parent) {
		HeaderViewHolder holder;
		View convertView = convertView0;
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(this.context);
			convertView = mInflater.inflate(this.rowLayoutId, parent, false);
			holder = new HeaderViewHolder(this.context);
			holder.titleView = (TextView) convertView.findViewById(R.id.peopleSpecialitiesTextView);
			holder.iconView = (ImageView) convertView.findViewById(R.id.checkSpecialitiesImageView);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
			// A recycled row is blanked before it is rebound.
			holder.titleView.setText("");
		}
		final NameHolder item = this.items.get(position);
		final ArrayList<String> specialities = this.selectedSpecialities;
		try {
			holder.titleView.setText(item.name);
			// The tag records the check state and is reset on every bind, for new and recycled
			// rows alike.
			holder.iconView.setTag("unchecked");
			holder.iconView.setImageDrawable(null);
			// Matched by exact, case-sensitive equality of names.
			if (specialities != null && specialities.contains(item.name)) {
				holder.iconView.setTag("checked");
				holder.iconView.setImageDrawable(holder.context.getResources().getDrawable(R.drawable.ic_checked));
			}

		} catch (final Exception ex) {
			// Any binding failure is reported and closes the host screen. The cast requires the
			// context to be an Activity.
			holder.utils.logExceptionReport(holder.logTag, ex);
			Log.e(holder.logTag, ex.toString());
			((Activity) holder.context).finish();
		}
		return convertView;
	}

	@Override
	public final void onRequestFinished(final IURLRequest request) {
	}

	@Override
	public final void onRequestFailed(final Object result, final IURLRequest request) {
		// Any non-null result is treated as an Exception. Only a message mentioning a missing peer
		// certificate opens the dialog; every other failure is ignored here.
		if (result != null && ((Exception) result).getMessage() != null
				&& ((Exception) result).getMessage().contains("No peer certificate")) {
			errorHandler.sendEmptyMessage(certErrorCode);
		}
	}

}
