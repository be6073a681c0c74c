/*
 * Lists message search results page by page, and also acts as the data source and request delegate
 * handed to each SearchLoadTask. search() resets the page to 1 for a new search or advances it
 * when loading more. It then runs a task on a URL built from the logged-in user, the URL-encoded
 * searchText and that page, and addItems appends pages to the list. A request failure whose
 * message mentions a missing peer certificate is posted to an inner Handler, which offers a retry
 * with caching enabled or a logout. search() and that retry share page, loadingMore and
 * refreshing.
 */
package com.tibco.tibbr.android.adapters2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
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
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.model.User;
import com.tibco.tibbr.android.request2.SearchLoadTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.ListRowViewHolder;

import java.net.URLEncoder;
import java.util.ArrayList;

public final class SearchResultAdapter extends ArrayAdapter<Message2> implements IDataSource, IRequestDelegate {
    private final SearchResultAdapter self;
    /**
     * Created anew by every search(). Before the first search it is null, so the image call in
     * getView throws inside its own try and the row keeps the placeholder.
     */
    private AQuery imageLoader;
    private final int rowLayout;

    private final int pageSize = 10;

    /**
     * The same list handed to ArrayAdapter, so rows added or cleared through the adapter appear
     * here, and getView can index it directly.
     */
    private ArrayList<Message2> items;
    /**
     * 1-based page of the latest search request.
     */
    int page = 1;
    /**
     * Starts at -1 and is written only by setTotalCount.
     */
    public int selectedPosition = -1;
    Context context;
    /**
     * True only from the moment the user picks retry until the next addItems, and search() copies
     * it into the task's cacheEnabled.
     */
    boolean refreshing;
    boolean loadingMore;
    private TibbrUtils helper;

    private String query = null;
    public IRequestDelegate requestDelegate;
    private IListDelegate listDelegate;
    public SearchLoadTask searchRequest;
    private Retryable listener;

    private int lastPosition = -1;
    private int anchorId = -1;

    public String searchText = "";

    /**
     * The what value that onRequestFailed posts and that the handler matches to open the
     * certificate dialog.
     */
    int certificateErrorCode = 101;
    
    public SearchResultAdapter(Context context, ArrayList<Message2> items,
                               IListDelegate dele, Retryable retryListener) {
        super(context, R.layout.list_row_search, items);
        this.context = context;
        this.rowLayout = R.layout.list_row_search;
        this.items = items;
        this.page = 1;
        this.self = this;
        this.listener = retryListener;
        this.helper = new TibbrUtils(this.context);
        this.listDelegate = dele;
    }

    @Override
    public void clearItems() {
        this.clear();
    }

    @Override
    public void setTotalCount(int index) {
        this.selectedPosition = index;
    }

    @Override
    public void addItems(ArrayList<?> items) {
        // A delivered page ends a retry refresh, so the next search() request is built with
        // cacheEnabled false. Results are appended to what is already listed, and only
        // clearItems() empties the list.
        this.refreshing = false;
        for (Message2 item : (ArrayList<Message2>) items) {
            this.add(item);
        }
    }

    /**
     * With isLoadingMore, a search on page 3 asks for page 4; otherwise page goes back to 1. The
     * flag is kept in loadingMore so a certificate retry repeats the same kind of request.
     */
    public void search(boolean isLoadingMore) {
        this.imageLoader = new AQuery(this.context);
        this.loadingMore = isLoadingMore;
        if (isLoadingMore) {
            this.page++;
        } else {
            if (!isLoadingMore) {
                this.page = 1;
            }
        }
        // The adapter is passed both as data source and as request delegate, and the outside
        // requestDelegate is set on the task separately.
        this.searchRequest = new SearchLoadTask(this.context, this,
                this.listDelegate, this, this.listener);
        this.searchRequest.cacheEnabled = this.refreshing;
        this.searchRequest.requestDelegate = this.requestDelegate;
        int userId = AppSettings.getLoggedInUserId();
        // The one-argument encode uses the platform default charset and turns spaces into '+', so
        // "hello world" is sent as hello+world.
        String encodedText = URLEncoder.encode(searchText);
        int tempPage = this.page;
        String intialRequestUrl = TibbrUtils
                .buildFullUrl(ApiUrls.buildMessageSearchTextUrl(userId,
                        encodedText, tempPage));
        searchRequest.execute(
                intialRequestUrl, "messageSearch");

    }

    @Override
    public int getItemCount() {
        return this.getCount();
    }

    @Override
    public int getPageSize() {
        return this.pageSize;
    }

    /**
     * A recycled row is blanked and given the placeholder image before it is filled, so it never
     * shows the previous position's name, text or picture.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListRowViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(this.rowLayout, parent,
                    false);
            holder = new ListRowViewHolder(this.context);
            holder.iconView = (ImageView) convertView
                    .findViewById(R.id.searchProfileImage);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.searchDisplayName);
            holder.detailView = (TextView) convertView
                    .findViewById(R.id.searchDescription);
            convertView.setTag(holder);
        } else {
            holder = (ListRowViewHolder) convertView.getTag();
            holder.nameView.setText("");
            holder.detailView.setText("");
            holder.iconView
                    .setImageResource(R.drawable.ic_missing_people_image_medium);
        }

        Message2 msg = this.items.get(position);
        Context ctx = this.context;
        AQuery loader = this.imageLoader;
        if (msg != null) {
            try {
                User user = msg.user;
                if (user != null) {
                    if (holder.iconView != null) {
                        try {
                            AQuery rowLoader = loader.recycle(convertView);
                            Bitmap placeholder = rowLoader
                                    .getCachedImage(R.drawable.ic_missing_people_image_medium);
                            // AQuery loads the profile image with memory and file caching and no
                            // target width. The placeholder resource is the fallback, and the
                            // cached placeholder bitmap is shown while the image loads.
                            rowLoader.id(holder.iconView).image(
                                    TibbrUtils.extractUrlField(user.profileImageUrl, 3),
                                    true, true, 0,
                                    R.drawable.ic_missing_people_image_medium,
                                    placeholder, 0);
                        } catch (Exception e) {
                            // a failed image load leaves the placeholder image
                        }
                    }
                    holder.nameView.setText(user.displayName);
                }
                holder.detailView.setVisibility(View.VISIBLE);
                // Content longer than 150 characters shows only its first 150, so a 200-character
                // message shows 150. Null content throws here and reaches the outer catch.
                String text = msg.content;
                // long messages are cut to 150 characters in the list row
                if (msg.content.length() > 150) {
                    String shortText = text.substring(0, 150);
                    holder.detailView.setText(shortText);
                } else {
                    holder.detailView.setText(text);
                }
            } catch (Exception e) {
                // Any other failure while filling the row is logged and the hosting Activity is
                // finished, so the context must be an Activity.
                holder.logger.logExceptionReport(holder.tag, e);
                Log.e(holder.tag, e.toString());
                ((Activity) ctx).finish();
            }
        }
        return convertView;
    }

    /**
     * Only a non-null result, cast to Exception, whose message mentions No peer certificate leads
     * anywhere; any other failure is dropped here.
     */
    @Override
    public void onRequestFailed(Object result, IURLRequest request) {
        if (result != null) {
            Exception ex = (Exception) result;
            if (ex != null && ex.getMessage() != null) {
                if (ex.getMessage().contains("No peer certificate")) {
                    // The dialog is posted to handler, not built here, and handler runs on the
                    // thread whose looper was current when the adapter was created.
                    this.handler.sendEmptyMessage(this.certificateErrorCode);
                }
            }
        }
    }

    /**
     * Nothing needs doing when a request finishes.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
    }

    // Asks the user whether to retry after a server certificate error, or log out.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            super.handleMessage(msg);

            if (msg.what == certificateErrorCode) {
                final int code = certificateErrorCode;
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            context);
                    // The dialog cannot be cancelled, so the user must choose between retrying and
                    // logging out.
                    builder.setCancelable(false);
                    builder.setTitle(context
                            .getResources()
                            .getString(R.string.server_certificate_error_dialog_title));
                    builder.setMessage(context
                            .getResources()
                            .getString(
                                    R.string.server_certificate_error_dialog_message));

                    builder.setPositiveButton(context.getResources()
                            .getString(R.string.yes_button),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    if (code == certificateErrorCode) {
                                        // search() advances the page again when loading more
                                        if (loadingMore) {
                                            page = page - 1;
                                        }
                                        // Setting refreshing makes the repeated search run with
                                        // cacheEnabled true.
                                        refreshing = true;
                                        search(loadingMore);
                                    }
                                    dialog.dismiss();
                                }
                            });

                    builder.setNegativeButton(
                            context.getResources().getString(
                                    R.string.no_text_button),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // No ends the session through TibbrUtils.logout and does not
                                    // retry.
                                    TibbrUtils.logout(context);
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                } catch (Exception e) {
                    // Showing the dialog can fail, for example once the window is gone, and the
                    // exception is only printed.
                    e.printStackTrace();
                }
            }
        }
    };
}
