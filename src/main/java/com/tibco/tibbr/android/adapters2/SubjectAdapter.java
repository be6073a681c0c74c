/*
 * Backs a list of links for one subject, showing each Link's title and URL, plus a preview image
 * when one can be extracted and a plain icon otherwise. loadMore builds a LinksLoadTask with this
 * adapter as both data source and delegate. onRequestFailed posts a message to errorHandler when a
 * failure mentions a missing peer certificate. The resulting dialog either retries the same page,
 * using the shared pageNumber, loadMore and pending fields, or logs out.
 */
package com.tibco.tibbr.android.adapters2;

import com.tibco.tibbr.android.views.tablet.LinkClickListener;
import com.tibco.tibbr.android.views.tablet.ActionsClickListener;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewChangeListener;
import com.tibco.tibbr.android.model.Link;
import com.tibco.tibbr.android.request2.LinksLoadTask;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.LinkViewHolder;

import java.util.ArrayList;

public final class SubjectAdapter extends ArrayAdapter<Link> implements IDataSource, IRequestDelegate {

    Context context;
    int layoutId;
    LayoutHolder dataCallback;
    ViewChangeListener errorReporter;
    boolean pending;
    boolean loadMore;
    private TibbrUtils fileUtils;
    /**
     * Starts at 1; each refresh call advances it before building the URL, and RetryClickListener
     * steps it back one so that a retry repeats the same page.
     */
    int pageNumber = 1;
    final int pageSize = 10;
    public int requestType;
    private Handler errorHandler;
    int subjectId;

    /**
     * Message code shared by onRequestFailed, errorHandler and RetryClickListener; it is static so
     * the static nested listener can read it.
     */
    private static final int certErrorWhat = 101;

    public SubjectAdapter(Context context, ArrayList<Link> linksList, int subjectId, LayoutHolder dataCallback, ViewChangeListener errorReporter) {

        super(context,
                R.layout.view_subjectspecialized,
                linksList);

        this.context = context;

        this.layoutId = R.layout.view_subjectspecialized;

        this.subjectId = subjectId;

        this.dataCallback = dataCallback;

        this.errorReporter = errorReporter;

        fileUtils = new TibbrUtils(this.context);

        // Bound to the looper of the constructing thread, so the dialog shows there whichever
        // thread reports the failure.
        this.errorHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                if (msg.what == certErrorWhat) {

                    showServerCertificateErrorDialog();
                }
            }
        };
    }

    @Override
    public void clearItems() {

        this.clear();
    }

    @Override
    public void setTotalCount(int requestType) {

        this.requestType = requestType;
    }

    @Override
    public void addItems(ArrayList<?> items) {

        pending = false;

        // Items must all be Link objects, or the unchecked cast fails with ClassCastException.
        for (Link item : (ArrayList<Link>)items) {

            this.add(item);
        }
    }

    /**
     * With refresh true, page 2 becomes 3 and the URL targets the logged-in user, subjectId and
     * page 3; with refresh false the task runs with a null URL and the page is unchanged. The
     * task's cacheEnabled follows pending, which only the retry listener sets.
     */
    public void loadMore(boolean refresh) {

        loadMore = refresh;

        LinksLoadTask requestHandler = new LinksLoadTask(context, this, dataCallback, this);

        requestHandler.cacheEnabled = pending;

        String url = null;

        if (refresh) {

            //load the next set of items

            //increment the page number here

            pageNumber = pageNumber+1;

            url = TibbrUtils.buildFullUrl(ApiUrls.buildSubjectLinksUrl(AppSettings.getLoggedInUserId(), subjectId, pageNumber));
        }

        requestHandler.execute(url, "SUBJECT_SPECIALIZED_LINK_SCREEN");
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    @Override
    public int getItemCount() {

        return this.getCount();
    }

    @Override
    public int getPageSize() {

        return pageSize;
    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

        if (error != null) {

            Exception requestError = (Exception)error;

            // Other messages and null messages are ignored; the error is cast to Exception before
            // the check.
            if (requestError.getMessage() != null && requestError.getMessage().contains("No peer certificate")) {

                errorHandler.sendEmptyMessage(certErrorWhat);
            }
        }
    }

    /**
     * Uses a LinkViewHolder stored in the row tag, so each row's child views are looked up only
     * once. Every field is rebound on each call because a recycled row keeps the previous link's
     * state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LinkViewHolder view = null;

        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(layoutId, null);

            view = new LinkViewHolder(context, errorReporter);

            view.iconView = (ImageView) convertView.findViewById(R.id.specializedSubjectImage);

            view.imageView = (ImageView) convertView.findViewById(R.id.specializedSubjectImageCircular);

            view.previewView = (ImageView) convertView.findViewById(R.id.showSpecializedActionsButton);

            view.titleView = (TextView) convertView.findViewById(R.id.specializedSubjectTitle);

            view.descriptionView = (TextView) convertView.findViewById(R.id.specializedSubjectLink);

            view.progressLayout = (RelativeLayout) convertView.findViewById(R.id.specialisedLinkFrontViewContainer);

            convertView.setTag(view);
        }

        else {

            view = (LinkViewHolder)convertView.getTag();
        }

        Link linkEntry = this.getItem(position); //retrieve the relative entry

        try {

            String url = linkEntry.url;

            // The holder keeps url and title so that the click listeners attached below act on
            // this link.
            view.url = linkEntry.url;

            view.title = linkEntry.title;

            view.titleView.setText(linkEntry.title);

            view.descriptionView.setText(url);

            // Reset to the plain icon first so a recycled row does not show another link's
            // preview.
            view.iconView.setVisibility(View.VISIBLE);

            view.imageView.setVisibility(View.GONE);

            //load link preview image here
            if (linkEntry != null) {

                //use the imageloader to load up the previews

                String imageUrl = TibbrUtils.extractUrlField(linkEntry.previewImage, 3);

                // A preview URL from field 3 of previewImage swaps the icon for the image view,
                // and AQuery loads it with memory cache off and file cache on; a null result keeps
                // the plain icon.
                if (imageUrl != null) {

                    view.iconView.setVisibility(View.GONE);

                    view.imageView.setVisibility(View.VISIBLE);

                    view.imageLoader.id(view.imageView).image(imageUrl, false, true);
                }
            }

            // Listeners are recreated on each bind so they point at this row's link.
            view.previewView.setOnClickListener(new ActionsClickListener(view, convertView, linkEntry));

            view.progressLayout.setOnClickListener(new LinkClickListener(view));
        }

        catch (Exception e) {

            // Binding errors are reported and logged, then the holder's context is cast to
            // Activity and finished, so that context must be an Activity.
            view.serverUtils.logExceptionReport(view.simpleName, e);

            Log.e(view.simpleName, e.toString());

            ((Activity)view.context).finish();
        }

        return convertView;
    }

    /**
     * Not cancelable: yes retries the failed request and no logs out.
     */
    private void showServerCertificateErrorDialog() {

        try {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

            alertBuilder.setCancelable(false);

            alertBuilder.setTitle(context.getResources().getString(R.string.server_certificate_error_dialog_title));

            alertBuilder.setMessage(context.getResources().getString(R.string.server_certificate_error_dialog_message));

            alertBuilder.setPositiveButton(context.getResources().getString(R.string.yes_button), new RetryClickListener(this));

            alertBuilder.setNegativeButton(context.getResources().getString(R.string.no_text_button), new ClearCacheClickListener(this));

            alertBuilder.show();
        }

        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Static, so it reaches the adapter only through the reference it is given.
     */
    private static final class RetryClickListener implements DialogInterface.OnClickListener {

        final SubjectAdapter adapter;

        final int what = certErrorWhat;

        RetryClickListener(SubjectAdapter adapter) {

            this.adapter = adapter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // If what is our cert error id, retry
            if (what == certErrorWhat) {

                if (adapter.loadMore) {

                    // Undoes the increment that loadMore is about to make, so the retry asks for
                    // the same page again.
                    adapter.pageNumber = adapter.pageNumber - 1;
                }

                // Makes the repeated task run with cacheEnabled true until addItems resets it.
                adapter.pending = true;

                adapter.loadMore(adapter.loadMore);
            }

            dialog.dismiss();
        }
    }

    /**
     * The negative choice ends the session through TibbrUtils.logout and makes no retry.
     */
    private static final class ClearCacheClickListener implements DialogInterface.OnClickListener {

        final SubjectAdapter adapter;

        ClearCacheClickListener(SubjectAdapter adapter) {

            this.adapter = adapter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Do logout
            TibbrUtils.logout(adapter.context);

            // Close dialog
            dialog.dismiss();
        }
    }
}
