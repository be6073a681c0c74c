/*
 * Shows a paged list of shared items, one row per item with an image and a name, for one
 * connection id. loadPage builds a new SharedListRequestModel with this adapter as data source and
 * request delegate, and the request fills the list through addItems, setTotalCount and clearItems.
 * When a request fails with a "No peer certificate" message, onRequestFailed posts to
 * certErrorHandler, which shows a yes/no dialog. Yes goes to RetryListener, which sets
 * certAccepted and reloads; no goes to CancelListener, which logs out. certAccepted is copied into
 * the next request's useCache and cleared again when items arrive.
 */
package com.tibco.tibbr.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import com.tibco.tibbr.android.feed.SharedItem;
import com.tibco.tibbr.android.request.SharedListRequestModel;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.FollowViewBase;

import java.util.ArrayList;

public final class BubbleAdapter extends ArrayAdapter<SharedItem>
    implements IDataSource, IRequestDelegate {

    Context context;
    /**
     * Holds the loadPage argument of the last load, true for a next-page load, so RetryListener
     * can repeat the same kind of load.
     */
    boolean refreshing;
    boolean certAccepted;
    private AQuery imageLoader;

    private final BubbleAdapter adapterSelf;

    /**
     * One-based page number put into the request url; package-private so RetryListener can step it
     * back before a retry.
     */
    int pageIndex = 1;
    private String lastKey = null;
    private final int rowLayoutId;
    private ArrayList<SharedItem> items;
    private IListDelegate listDelegate;

    private String connectionType;
    private int connectionId;

    AppSettings settings = AppSettings.getInstance();

    private SharedListRequestModel connection;
    private int pageSize;

    /**
     * Total count reported by the request through setTotalCount; this class only stores it.
     */
    public int offset;

    private Retryable requestContext;

    /**
     * When set, this replaces the delegate of each request built in loadPage.
     */
    public IRequestDelegate callback;

    private TibbrUtils dataCache;

    /**
     * The Handler message code for a certificate failure; RetryListener compares its own code
     * against it.
     */
    int certErrorCode = 101;

    public BubbleAdapter(Context context, ArrayList<SharedItem> Items,
        String connectionType, int connectionId, int pageSize,
        IListDelegate listDelegate, Retryable requestContext) {
        super(context, R.layout.list_row_custom, Items);
        this.context = context;
        this.rowLayoutId = R.layout.list_row_custom;
        this.items = Items;
        pageIndex = 1;
        adapterSelf = this;
        this.connectionId = connectionId;
        this.requestContext = requestContext;
        this.connectionType = connectionType;
        this.listDelegate = listDelegate;
        this.dataCache = new TibbrUtils(context);
        this.pageSize = pageSize;
    }

    @Override
    public void addItems(ArrayList<?> items) {
        certAccepted = false;
        // Unchecked cast: every element must be a SharedItem, or the loop throws
        // ClassCastException.
        for (SharedItem item : (ArrayList<SharedItem>) items) {
            this.add(item);
        }
    }

    @Override
    public void setTotalCount(int offset) {
        this.offset = offset;
    }

    @Override
    public int getPageSize() {
        // Returns a fixed 10; the pageSize given to the constructor is stored but not used here.
        return 10;
    }

    @Override
    public int getItemCount() {
        // Counts what add and clear have changed in the ArrayAdapter.
        return this.getCount();
    }

    @Override
    public void clearItems() {
        clear();
    }

    @Override
    public void onRequestFailed(Object o, IURLRequest model) {
        // Only certificate failures are handled here, matched on the exception message; the error
        // object must be an Exception, and any other failure is ignored.
        if(null != o) {
            Exception ex = (Exception) o;
            if((null != ex) && (null != ex.getMessage())
                && (ex.getMessage().contains("No peer certificate"))) {
                // The dialog is built in the handler, on the thread whose Looper the handler was
                // bound to when the adapter was created.
                certErrorHandler.sendEmptyMessage(certErrorCode);
            }
        }
    }

    @Override
    public void onRequestFinished(IURLRequest model) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FollowViewBase holder = null;
        // Holder pattern: a new row is inflated once and its views cached in the tag; a recycled
        // row reuses them.
        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(rowLayoutId, parent, false);

            holder = new FollowViewBase(context);
            holder.statusText = (TextView) convertView
                .findViewById(R.id.bubbleName);
            holder.badgeIcon = (ImageView) convertView
                .findViewById(R.id.bubbleImage);
            holder.avatarImage = (ImageView) convertView
                .findViewById(R.id.scope);
            holder.followIcon = (ImageView) convertView
                .findViewById(R.id.actionButton);
            holder.titleText = (TextView) convertView
                .findViewById(R.id.descriptionTextView);
            holder.subtitleText = (TextView) convertView
                .findViewById(R.id.geoDistanceTextView);

            convertView.setTag(holder);
        } else {
            holder = (FollowViewBase) convertView.getTag();
            holder.statusText.setText("");// force clear before re-render
        }
        SharedItem entry = items.get(position);
        if (entry != null) {
            try {
                // imageLoader is set only in loadPage, so loadPage must run before rows are drawn.
                // The url comes from extractUrlField with field 5, and AQuery caches it in memory
                // and on file.
                imageLoader.id(holder.badgeIcon).image(
                    TibbrUtils.extractUrlField(entry.imageUrl, 5), true, true);
                // The match ignores case, so "apps" and "APPS" also show appName instead of
                // displayName.
                if (entry.type.equalsIgnoreCase("Apps")) {
                    holder.statusText.setText(entry.appName);
                } else {
                    holder.statusText.setText(entry.displayName);
                }
            } catch (Exception e) {
                // Any render error is logged and the host closes, so the context must be an
                // Activity.
                holder.helper.logExceptionReport(holder.TAG, e);
                Log.e(holder.TAG, e.toString());
                ((Activity) context).finish();
            }
        }
        return convertView;
    }

    public void loadPage(boolean loadNextPage) {
        // A new image loader and a new request model are made on every load.
        this.imageLoader = new AQuery(context);
        this.refreshing = loadNextPage;
        
        // true moves to the next page (1 becomes 2) and false starts over at page 1.
        if (loadNextPage)
        {       
            pageIndex++;
        }
        else if (!loadNextPage)
        {
            pageIndex = 1;
        }        
        
        connection = new SharedListRequestModel(context,
            adapterSelf, listDelegate, this, requestContext, connectionType);
            
        connection.useCache = certAccepted;
        
        if(null != callback) {
            connection.delegate = callback;
        }
        // Only the SHARED_CONNECTION type sends a request; for any other type the model is built
        // but not executed.
        if (connectionType.equals("SHARED_CONNECTION")) {
            // The connection id is sent as a string together with the current page number.
            String uid = Integer.toString(connectionId);
            String url = TibbrUtils.buildFullUrl(ApiUrls
                .buildPeopleConnectionsUrl(uid, pageIndex));
            connection.execute(url, "SHARED_CONNECTION");
        }
    }

    Handler certErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == certErrorCode) {

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                    // The dialog can't be dismissed without choosing; yes retries and no logs out.
                    builder.setCancelable(false);
                    builder
                        .setTitle(context
                            .getResources()
                            .getString(
                                R.string.server_certificate_error_dialog_title));
                    builder
                        .setMessage(context
                            .getResources()
                            .getString(
                                R.string.server_certificate_error_dialog_message));
                    builder
                        .setPositiveButton(
                            context.getResources().getString(
                                R.string.yes_button), new RetryListener(
                                BubbleAdapter.this, certErrorCode));
                    builder.setNegativeButton(context.getResources().getString(
                        R.string.no_text_button), new CancelListener(
                        BubbleAdapter.this));
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
