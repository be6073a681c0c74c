/*
 * Shows a paged, searchable list of file resources with group separator rows, loading each page
 * through a FileListLoader. loadPage builds the search URL from the page and filter fields and
 * starts the loader, which hands results to addItems. addItems appends them and inserts a
 * separator wherever formattedMessage changes, recording positions that getItemViewType and
 * getView use. A "No peer certificate" failure goes through a Handler to a dialog that either
 * retries with forceRefresh set or logs the user out.
 */
package com.tibco.tibbr.android.apps.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.Retryable;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * An {@link ArrayAdapter} which contains the tibbr {@link FileResource}s.
 *
 */
public final class FileListAdapter extends ArrayAdapter<FileResource> implements IDataSource, IRequestDelegate{

	/**
	 * Also the ArrayAdapter's backing list, so both add() and separator inserts change it.
	 */
	ArrayList<FileResource> items;
	final Context context;
	TibbrUtils logger;
	IRequestDelegate delegate;
	final int itemLayoutId;
	private IListDelegate listDelegate;
	private Retryable listDataSource;

	private ArrayList<FileResource> files = new ArrayList<FileResource>();
	public String sortKey = "1";
	private boolean append;
	private FileListLoader loader;
	private AQuery imageLoader;
	/**
	 * Set when the user accepts the certificate dialog. It becomes the loader's forceRefresh for
	 * the retry and is cleared by the next addItems.
	 */
	public boolean certAccepted;
	private int certErrorWhat = 102;
	private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();
	/**
	 * Size of items after the last addItems; the next separator scan starts here so rows already
	 * scanned are skipped.
	 */
	int lastSyncedSize = 0;

	/**
	 * 1-based page number in the search URL; appends increment it, other loads reset it to 1.
	 */
	private int page = 1;
	private int pageSize = 10;
	public int typeFilter = -1;
	public String searchText = "";
	public int ownerFilter = -1;
	public int groupId = -1;

	/**
	 * The constructor of class.
	 * @param context the application context
	 * @param items to be bound to this adapter
	 * @param requestDelegate the {@link IRequestDelegate} callback object
	 * @param listDelegate the {@link IListDelegate} callback object
	 * @param listDataSource the {@link Retryable} passed on to the loader
	 */
	public FileListAdapter(final Context context, final ArrayList<FileResource> items, final IRequestDelegate requestDelegate, final IListDelegate listDelegate, final Retryable listDataSource) {

		super(context, R.layout.activity_files_single_grid_element, items);

		this.context = context;
		itemLayoutId =  R.layout.activity_files_single_grid_element;
		this.items = items;
		logger = new TibbrUtils(this.context);
		this.delegate = requestDelegate;
		this.listDelegate = listDelegate;
		this.listDataSource = listDataSource;

		imageLoader = new AQuery(context);

	}

	@Override
	public final void clearItems() {
		this.clear();

		// Resetting both lets the next addItems scan from 0 and put a separator before the first
		// row.
		separatorPositions = new TreeSet<Integer>();

		lastSyncedSize = 0;
	}

	@Override
	public final int getItemCount() {
		return this.getCount();
	}

	@Override
	public final int getPageSize() {

		return 0;
	}

	/**
	 * The separator copies the group text of the row at position and pushes that row down by one;
	 * a row with a null formattedMessage gets none.
	 */
	private void insertSeparator(final int position) {
		FileResource separator = new FileResource(true);

		if(items.get(position).formattedMessage != null){

			separator.formattedMessage = items.get(position).formattedMessage;
			items.add(position, separator);
			separatorPositions.add(position);

			notifyDataSetChanged();
		}
	}

	@Override
	public final void setTotalCount(final int itemID) {

	}

	@Override
	public final void addItems(final ArrayList<?> list) {

		certAccepted = false;

		files = (ArrayList<FileResource>) list;

		for(FileResource item : files){

			add(item);
		}

		// Example: from empty, rows with groups A, A, B become [S(A), A, A, S(B), B], with inserts
		// at 0 and 3. The i++ after each insert moves past the shifted row. On later pages the
		// first new row is compared with the last old one, so a group that continues across pages
		// gets no new separator.
		for(int i = lastSyncedSize;i<items.size(); i++){

			if(i==0){

				insertSeparator(i);
				i++;

			}else if(i>0){

				FileResource prev = items.get(i-1);
				FileResource curr = items.get(i);

				// A previous row without group text never triggers a separator.
				if(prev.formattedMessage != null){

					if(!prev.formattedMessage.equals(curr.formattedMessage)){
						insertSeparator(i);
						i++;
					}
				}
			}

		}

		lastSyncedSize = items.size();
	}


	/**
	 * Loads the next page of {@link FileResource}s, or the first page again.
	 * @param appendFlag if true the next page is requested, otherwise the first one.
	 */
	public final void loadPage(final boolean appendFlag){

		imageLoader = new AQuery(context);

		append = appendFlag;

		if(appendFlag){

			page++;

		}else{

			if(!appendFlag){

				page = 1;

			}
		}

		// A fresh loader is made for every call; its requestDelegate is the delegate given to the
		// constructor.
		loader = new FileListLoader(context, this, this.listDelegate, this, this.listDataSource);

		loader.forceRefresh = certAccepted;
		loader.requestDelegate = this.delegate;

		String newUrl = TibbrUtils.buildFullUrl(ApiUrls.buildResourceSearchUrl(AppSettings.getLoggedInUserId(), page, pageSize, typeFilter, searchText, ownerFilter, groupId));	

		loader.execute(newUrl);
	}

	/**
	 * Shows the certificate error dialog.
	 */
	public final void showCertificateDialog(){

		try{

			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setCancelable(false);
			adb.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));
			adb.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));
			adb.setPositiveButton(context.getResources().getString(R.string.yes_button), new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(final DialogInterface d, final int which) {

					// Retries with the same append flag, so an append retry increments page again
					// before requesting.
					certAccepted = true;
					loadPage(append);
					d.dismiss();
				}

			});

			adb.setNegativeButton(context.getResources().getString(R.string.no_text_button), new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(final DialogInterface d, final int which) {

					TibbrUtils.logout(context);
					d.dismiss();

				}

			});

			adb.show();

		}catch(Exception ex){

			ex.printStackTrace();

		}

	}

	@Override
	public final void onRequestFailed(final Object sender, final IURLRequest request) {

		if(sender != null){

			Exception result = (Exception)sender;

			// Only exception messages containing "No peer certificate" lead to the dialog. The
			// notification-read tag sends what 101, other requests send certErrorWhat (102), and
			// both show the same dialog. Any other failure is ignored, and a sender that is not an
			// Exception makes the cast throw.
			if(result != null && result.getMessage() != null && result.getMessage().contains("No peer certificate") && request != null && request.getRequestTag() != null && request.getRequestTag().equals("com.tibco.tibbr.android.notificationReadRequest")){

				handler.sendEmptyMessage(101);

			}else if(result != null && result.getMessage() != null && result.getMessage().contains("No peer certificate")){

				handler.sendEmptyMessage(certErrorWhat);

			}
		}
	}

	@Override
	public final void onRequestFinished(final IURLRequest request) {

	}

	/**
	 * Bound to the looper of the thread that builds the adapter, so the dialog is shown on that
	 * thread.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if(msg.what == 101){

				showCertificateDialog();

			}else if(msg.what == certErrorWhat){

				showCertificateDialog();

			}
			
		}
	};

	@Override
	public final int getItemViewType(int position) {
		return separatorPositions.contains(position) ? 1 : 0 ;
	}

	@Override
	public final View getView(final int position, final View convertView, final ViewGroup parent) {

		// Each call inflates a new row and ignores convertView. Type 1 rows use the separator
		// layout and fill only titleView.
		int type = getItemViewType(position);

		FileItemHolder holder = new FileItemHolder();

		LayoutInflater inflater = LayoutInflater.from(context);

		View rowView = null;

		switch (type) {

		case 0:

			rowView = inflater.inflate(itemLayoutId, parent, false);
			holder.iconView = (ImageView) rowView.findViewById(R.id.fileImage);
			holder.thumbnailView = (ImageView) rowView.findViewById(R.id.fileSourceImage);
			holder.subtitleView = (TextView) rowView.findViewById(R.id.fileName);
			holder.sizeView = (TextView) rowView.findViewById(R.id.authorName);
			holder.dateView = (TextView) rowView.findViewById(R.id.commentsView);
			holder.contentLayout = (RelativeLayout) rowView.findViewById(R.id.swipeContainer);
			holder.rootView = rowView.findViewById(R.id.fileImageContainer);
			holder.actionLeft = (Button) rowView.findViewById(R.id.viewButton);
			holder.actionRight = (Button) rowView.findViewById(R.id.commentButton);
			break;

		case 1:
			rowView = inflater.inflate(R.layout.event_separator, null);
			holder.titleView = (TextView) rowView.findViewById(R.id.textSeparator);
			break;

		}

		rowView.setTag(holder);

		final FileResource fileResource = items.get(position);

		// Separator rows also pass through this bind with their FileResource.
		holder.bind(fileResource, context, AppSettings.getActiveAccessToken(), imageLoader, logger, AppSettings.getLoggedInUserId());

		return rowView;

	}
}
