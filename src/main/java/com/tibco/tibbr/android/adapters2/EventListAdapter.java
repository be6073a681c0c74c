/*
 * Adapts a list of upcoming calendar events for display, filling each row from an event's message
 * content and start date and time. The same list is passed to the ArrayAdapter parent and kept in
 * events, so add and clear calls change what getItemCount and getView read. loadEvents runs an
 * UpcomingEventsModel with this adapter as its data source, message source and request delegate.
 * When a request fails with a "No peer certificate" message, a Handler shows a dialog. Answering
 * yes sets certificateDialogShown, which becomes the next model's useCache flag, and repeats the
 * load with the same pending flag; answering no logs out.
 */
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
import android.widget.TextView;

import com.androidquery.AQuery;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.CalendarEvent;
import com.tibco.tibbr.android.request2.UpcomingEventsModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.CaptionViewHolder;

import java.util.ArrayList;

/**
 * Adapter for the list of upcoming calendar events.
 */
public final class EventListAdapter extends ArrayAdapter<CalendarEvent> implements
		IDataSource, IMessageDataSource, IRequestDelegate {

	/**
	 * Message code shared by the failure callback, the handler and the dialog's yes button; all
	 * three compare against this field, so changing it keeps them consistent.
	 */
	int certificateErrorWhat = 101;
	private ArrayList<CalendarEvent> events;
	private int itemLayoutId;
	private final IMessageDataSource dataSource;
	public IListDelegate listDelegate;
	

	/**
	 * Set only by the dialog's yes button and never reset, so every load after that answer passes
	 * useCache = true.
	 */
	boolean certificateDialogShown;
	/**
	 * Remembers the last getPending argument so a retry from the certificate dialog repeats the
	 * same kind of load.
	 */
	boolean loadingPending;

	private TibbrUtils utils;
	
	/** Page size used when requesting events. */
	public int limit = 10;

	Context context;
	private AQuery requestHelper;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *            context
	 * @param events
	 *            List of events to be loaded.
	 * @param listDelegate
	 *            listDelegate
	 */
	public EventListAdapter(Context context, ArrayList<CalendarEvent> events,
			IListDelegate listDelegate) {
		// The row layout id given to the parent is repeated in itemLayoutId, which getView
		// inflates itself.
		super(context, R.layout.tablet_slidingdrawer_upcoming_events_list_item,
				events);
		this.context = context;
		this.itemLayoutId = R.layout.tablet_slidingdrawer_upcoming_events_list_item;
		this.events = events;
		this.listDelegate = listDelegate;
		dataSource = this;
		utils = new TibbrUtils(context);
	}

	@Override
	public void clearItems() {
		clear();
	}

	@Override
	public int getFilterType() {
		return 0;
	}

	@Override
	public int getMessageCount() {
		return 0;
	}

	@Override
	public int getItemCount() {
		// Counts the shared backing list, so items added through addItems are included.
		return events.size();
	}

	@Override
	public void setTotalCount(int index) {
	}

	@Override
	public void insertItem(Object object, int index) {

	}

	@Override
	public void addItems(ArrayList<?> arrayList) {
		// Each element is cast to CalendarEvent, so any other element type throws
		// ClassCastException partway through, after earlier elements were added.
		for (Object object : arrayList) {
			add((CalendarEvent) object);
		}
	}

	@Override
	public void setExtraMessages(ArrayList<?> items) {

	}

	@Override
	public int getPageSize() {
		return limit;
	}

	@Override
	public int getPageNumber() {
		return 0;
	}

	@Override
	public String getListType() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CaptionViewHolder holder;
		CalendarEvent event = events.get(position);
		// Only fresh views are inflated and given a holder; recycled views already carry one in
		// their tag, read below.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(itemLayoutId, parent, false);
			holder = new CaptionViewHolder(context);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.messageContent);
			holder.typeView = (TextView) convertView
					.findViewById(R.id.dayTextView);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.monthTextView);
			holder.sizeView = (TextView) convertView
					.findViewById(R.id.eventDate);
			convertView.setTag(holder);
		}

		holder = (CaptionViewHolder) convertView.getTag();
		try {
			// A new TibbrUtils is built on every bind, so the date formatting uses the holder's
			// own context.
			holder.serverUtils = new TibbrUtils(holder.context); 
			
			holder.nameView.setText(event.messageContent);
			holder.sizeView.setText(holder.serverUtils
					.formatCalendarDateTime(event.startDateTime));
			holder.dateView.setText(TibbrUtils
					.getMonthAbbrev(event.startDateTime));
			holder.typeView.setText(""
					+ TibbrUtils.getDayOfMonth(event.startDateTime));
		} catch (Exception e) {
			// Any binding failure is logged and the hosting screen is closed; the cast needs the
			// holder's context to be an Activity.
			holder.serverUtils.logExceptionReport(holder.simpleName, e);
			Log.e(holder.simpleName, e.toString());
			((Activity) holder.context).finish();
		}

		return convertView;
	}
	
	/**
	 * Each call builds a new AQuery helper and a new model, so loads do not share request state.
	 */
	public void loadEvents(boolean getPending){
		requestHelper = new AQuery(context);
		
		this.loadingPending = getPending;
		
		UpcomingEventsModel upcomingEventsModel = new UpcomingEventsModel(context,
				this, this, listDelegate, this);
		// False until the user accepts the certificate dialog; afterwards true for this and all
		// later loads.
		upcomingEventsModel.useCache = certificateDialogShown;
		
		String url = null;
		
		// With getPending true the model runs with a null URL. Otherwise the URL asks for the
		// logged-in user's upcoming events, limit at a time, for example 10 with the default.
		if(getPending){
			url = null;
		}else{
			url = TibbrUtils.buildFullUrl(ApiUrls
					.buildUpcomingEventsUrl(AppSettings
							.getLoggedInUserId(),
							limit));
		}
		
		// The adapter is also registered as the listener, on top of the delegates passed to the
		// constructor.
		upcomingEventsModel.listener = this;
		upcomingEventsModel.execute(url);
	}
	
	/// --- IRequestDelegate protocol

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			// Other message codes are passed to the parent and otherwise ignored.
			if(msg.what == certificateErrorWhat){
				showServerCertificateErrorDialog(certificateErrorWhat);
			}
		}
	};
	
	@Override
	public void onRequestFailed(Object result, IURLRequest request) {
		Exception ex = null;
		// Only a non-null result whose message contains "No peer certificate" triggers the dialog;
		// the result must be an Exception or the cast throws.
		if(result != null){
			ex = (Exception) result;
			if(ex != null && ex.getMessage() != null){
				if(ex.getMessage().contains("No peer certificate")){
					// Posting through the handler runs the dialog code on the thread whose looper
					// the handler was created on, not the thread reporting the failure.
					handler.sendEmptyMessage(certificateErrorWhat);
				}
			}
		}
	}

	@Override
	public void onRequestFinished(IURLRequest request) {
	}
	
	/**
	 * Shows the dialog asking whether to continue despite the server
	 * certificate error.
	 * 
	 * @param what
	 *            msg.what property.
	 */
	private void showServerCertificateErrorDialog(final int what) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// Not cancelable, so the user must choose one of the two buttons.
			builder.setCancelable(false);
			builder.setTitle(context.getResources().getString(
					R.string.server_certificate_error_dialog_title));
			builder.setMessage(context.getResources().getString(
					R.string.server_certificate_error_dialog_message));

			builder.setPositiveButton(
					context.getResources().getString(R.string.yes_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// For the certificate code, the retry happens before the dialog is
							// dismissed and reuses the remembered pending flag.
							if (what == certificateErrorWhat) {
								certificateDialogShown = true;
								loadEvents(loadingPending);
							}
							dialog.dismiss();
						}
					});

			builder.setNegativeButton(
					context.getResources().getString(R.string.no_text_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining logs the user out instead of retrying.
							TibbrUtils.logout(context);
							dialog.dismiss();
						}
					});

			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
