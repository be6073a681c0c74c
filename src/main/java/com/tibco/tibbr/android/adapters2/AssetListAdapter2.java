/*
 * Backs a list of file attachments for one space, binding each Attachment to a row that shows a
 * type icon or, for jpg, gif and png images, a thumbnail fetched with the session headers, plus
 * the file name and its size in kilobytes. Pages are requested through loadMore, which builds an
 * EntryListTask with this adapter as both data source and request delegate, while clearItems and
 * addItems let a caller replace or append rows. When a failure message mentions a missing peer
 * certificate, onRequestFailed posts to errorHandler, which shows a dialog whose buttons either
 * retry the same page or log out. pageNumber, loadMore and pending are the state that loadMore and
 * the retry listener share.
 */
package com.tibco.tibbr.android.adapters2;

import com.tibco.tibbr.android.views.tablet.FrontClickListener;
import com.tibco.tibbr.android.views.tablet.OpenClickListener;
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

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.android.contracts.ViewSelectListener;
import com.tibco.tibbr.android.controllers.tablet.UIAssetsSpecializedScreen;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.request2.EntryListTask;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.ApiUrls;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.android.views.tablet.AssetDownloadView;

import java.util.ArrayList;

public final class AssetListAdapter2 extends ArrayAdapter<Attachment> implements IDataSource, IRequestDelegate {

    Context context;
    int layoutId;
    LayoutHolder dataCallback;
    /**
     * Set true only by the retry listener and cleared by addItems; loadMore copies it into the
     * task's cacheEnabled, so only a retried request runs with that flag on.
     */
    boolean pending;
    /**
     * Remembers the refresh argument of the last loadMore call so a retry can repeat the same kind
     * of request.
     */
    boolean loadMore;
    private TibbrUtils fileUtils;
    /**
     * Last page number requested; it starts at 1 and each refresh call raises it by one before
     * building the URL, so the first refresh asks for page 2.
     */
    int pageNumber = 1;
    final int pageSize = 10;
    /**
     * Identifies the space whose assets are paged and goes into every refresh URL.
     */
    int spaceId;
    public int requestType;
    /**
     * Handed to each AssetDownloadView created for a new row.
     */
    private ViewSelectListener activityErrorReporter;
    private Handler errorHandler;

    /**
     * Message code that links onRequestFailed to errorHandler; RetryClickListener checks the same
     * value.
     */
    private final int certErrorWhat = 101;

    public AssetListAdapter2(Context context, int spaceId, ArrayList<Attachment> assetsList, LayoutHolder dataCallback, ViewSelectListener activityErrorReporter) {
        super(context,
                R.layout.tablet_view_asset_specialized,
                assetsList);

        this.context = context;

        this.layoutId = R.layout.tablet_view_asset_specialized;

        this.dataCallback = dataCallback;

        this.spaceId = spaceId;

        this.activityErrorReporter = activityErrorReporter;

        fileUtils = new TibbrUtils(this.context);

        // A no-argument Handler binds to the looper of the thread that builds the adapter, so the
        // dialog is shown on that thread whichever thread reports the failure.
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

        // Any delivered page clears the retry flag, so later loads go back to cacheEnabled false.
        pending = false;

        // The unchecked cast means items must hold only Attachment objects, or the loop throws
        // ClassCastException.
        for (Attachment item : (ArrayList<Attachment>)items) {

            this.add(item);
        }
    }

    @Override
    public int getItemCount() {

        return this.getCount();
    }

    @Override
    public int getPageSize() {

        return 0;
    }

    /**
     * Starts one EntryListTask per call. With refresh true the page number is advanced first, e.g.
     * from 3 to 4, and the URL is built for the logged-in user, this space and page 4; with
     * refresh false the URL stays null, pageNumber is unchanged and the task still runs with that
     * null URL.
     */
    public void loadMore(boolean refresh) {

        loadMore = refresh;

        EntryListTask requestHandler = new EntryListTask(context, this, dataCallback, this);

        // Set before execute so the task sees the retry flag for this run.
        requestHandler.cacheEnabled = pending;

        String url = null;

        if (refresh) {

            //load the next set of items
            //increment the page number here

            pageNumber = pageNumber+1;

            url = TibbrUtils.buildFullUrl(ApiUrls.subjectAssetsUrl(AppSettings.getLoggedInUserId(), spaceId, pageNumber));
        }

        requestHandler.execute(url, "assets");
    }

    @Override
    public void onRequestFinished(IURLRequest request) {

    }

    /**
     * Only exceptions whose message contains "No peer certificate" lead to the dialog; null
     * errors, null messages and other errors are dropped here. The error object is cast to
     * Exception, so an error of any other type throws ClassCastException.
     */
    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

        if (error != null) {

            Exception requestError = (Exception)error;

            if (requestError != null && requestError.getMessage() != null && requestError.getMessage().contains("No peer certificate")) {

                // Posting, instead of showing the dialog here, moves the work onto errorHandler's
                // thread.
                errorHandler.sendEmptyMessage(certErrorWhat);
            }
        }
    }

    /**
     * Reuses recycled rows through the AssetDownloadView holder kept in the row tag, then rebinds
     * every field, icon and click listener for the item at position, because a recycled row still
     * carries the previous item's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AssetDownloadView view = null;

        // A new row is inflated without a parent and its child views are looked up once into the
        // holder, so later reuse skips findViewById.
        if (convertView == null) {

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(layoutId, null);

            view = new AssetDownloadView(context, activityErrorReporter);

            view.iconView = (ImageView) convertView.findViewById(R.id.assetImageIcons);

            view.thumbnailView = (ImageView) convertView.findViewById(R.id.assetImageIconsCircular);

            view.titleView = (TextView) convertView.findViewById(R.id.assetTitleText);

            view.dateView = (TextView) convertView.findViewById(R.id.assetFileSizeText);

            view.senderView = (TextView) convertView.findViewById(R.id.nextViewButton);

            view.containerLayout = (RelativeLayout) convertView.findViewById(R.id.assetSpecialisedFrontContainer);

            convertView.setTag(view);
        }

        else {

            view = (AssetDownloadView)convertView.getTag();
        }

        // This loader targets the whole row; each image branch replaces it with one bound to
        // thumbnailView.
        AQuery imageLoader = new AQuery(convertView); //initialize our imageloader

        final Attachment assetEntry = this.getItem(position); //retrieve the relative entry

        try {

            // progressOverlay is taken from the screen only when the holder's context is a
            // UIAssetsSpecializedScreen; otherwise it keeps whatever value the holder already had.
            if (view.context instanceof UIAssetsSpecializedScreen) {
                //set the progress overlay container
                view.progressOverlay = ((UIAssetsSpecializedScreen) view.context).loadingContainer;
            }

            // Every bind resets to icon shown and thumbnail hidden, so a row recycled from an
            // image entry does not keep showing the old thumbnail.
            view.iconView.setVisibility(View.VISIBLE);
            view.thumbnailView.setVisibility(View.GONE);

            //set the specific asset type icons here based on content type and file extension

            String fileName = assetEntry.fileName;
            String contentType = assetEntry.contentType;

            // The checks run top to bottom and the first match wins, on lowercased substrings
            // found anywhere in the name or content type: "Plan.PPTX" gets the ppt icon,
            // "sheet.xlsx" matches ".xls", and "a.txt.pdf" gets the txt icon because ".txt" is
            // tested before ".pdf". A null fileName or contentType throws here and ends in the
            // catch block.
            if (fileName.toLowerCase().contains(".pptx") || contentType.toLowerCase().contains(".ppt") || fileName.toLowerCase().contains(".ppt")) {

                view.iconView.setImageResource(R.drawable.ic_plain_ppt_file);

            } else if (fileName.toLowerCase().contains(".doc") || contentType.toLowerCase().contains(".docx")) {

                view.iconView.setImageResource(R.drawable.ic_plain_doc_file);

            } else if (fileName.toLowerCase().contains(".txt")) {

                view.iconView.setImageResource(R.drawable.ic_plain_txt_file);
            }

            else if (fileName.toLowerCase().contains(".pdf")) {

                view.iconView.setImageResource(R.drawable.ic_plain_pdf_file);
            }

            else if (fileName.toLowerCase().contains(".xls") || contentType.toLowerCase().contains(".xlsx")) {

                view.iconView.setImageResource(R.drawable.ic_xls_file);
            }

            else if (contentType.toLowerCase().contains("image")) {

                // Reached when contentType contains "image", which is tested before the .mp3
                // through .zip name checks. Only .jpg, .jpeg, .gif and .png names get a thumbnail
                // here; other names get the bmp or unknown type icon.
                if (fileName.toLowerCase().contains(".jpg") || fileName.toLowerCase().contains(".jpeg")) {

                    //extract the quick view image here

                    if (assetEntry.originalLocation != null) {

                        // A null originalLocation or a null built URL falls back to the static jpg
                        // icon, and no request is made.
                        String imageUrl = TibbrUtils.buildFullUrl(assetEntry.originalLocation);

                        if (imageUrl != null) {

                            view.iconView.setVisibility(View.GONE);

                            view.thumbnailView.setVisibility(View.VISIBLE);

                            BitmapAjaxCallback request = new BitmapAjaxCallback();

				            // The request carries the session token and client key as headers,
				            // skips the memory cache and is cached on file.
				            request.header("auth_token", AppSettings.getActiveAccessToken()); //added session token
                            request.header("client_key", AppSettings.getClientKey()); //added client key

                            request.url(imageUrl);

                            request.memCache(false).fileCache(true);

                            // Binding a new AQuery to thumbnailView makes the bitmap land in that
                            // view rather than in the row.
                            imageLoader = new AQuery(view.thumbnailView);

                            imageLoader.image(request);

                        }

                        else {

                            view.iconView.setImageResource(R.drawable.ic_plain_jpg_file);
                        }
                    }

                    else {

                        view.iconView.setImageResource(R.drawable.ic_plain_jpg_file);
                    }
                }

                else if (fileName.toLowerCase().contains(".gif")) {

                    //extract the quick view image here

                    if (assetEntry.originalLocation != null) {

                        // Same flow as the jpg branch, with the gif icon as the fallback.
                        String imageUrl = TibbrUtils.buildFullUrl(assetEntry.originalLocation);

                        if (imageUrl != null) {

                            view.iconView.setVisibility(View.GONE);

                            view.thumbnailView.setVisibility(View.VISIBLE);

                            BitmapAjaxCallback request = new BitmapAjaxCallback();

                            request.header("auth_token", AppSettings.getActiveAccessToken()); //added session token
                            request.header("client_key", AppSettings.getClientKey()); //added client key

                            request.url(imageUrl);

                            request.memCache(false).fileCache(true);

                            imageLoader = new AQuery(view.thumbnailView);

                            imageLoader.image(request);

                        }

                        else {

                            view.iconView.setImageResource(R.drawable.ic_plain_gif_file);
                        }
                    }

                    else {

                        view.iconView.setImageResource(R.drawable.ic_plain_gif_file);
                    }
                }

                else if (fileName.toLowerCase().contains(".png")) {

                    //extract the quick view image here

                    if (assetEntry.originalLocation != null) {

                        // Same flow as the jpg branch, with the png icon as the fallback.
                        String imageUrl = TibbrUtils.buildFullUrl(assetEntry.originalLocation);

                        if (imageUrl != null) {

                            view.iconView.setVisibility(View.GONE);

                            view.thumbnailView.setVisibility(View.VISIBLE);

                            BitmapAjaxCallback request = new BitmapAjaxCallback();

                            request.header("auth_token", AppSettings.getActiveAccessToken()); //added session token
                            request.header("client_key", AppSettings.getClientKey()); //added client key

                            request.url(imageUrl);

                            request.memCache(false).fileCache(true);

                            imageLoader = new AQuery(view.thumbnailView);

                            imageLoader.image(request);

                        }

                        else {

                            view.iconView.setImageResource(R.drawable.ic_plain_png_file);
                        }
                    }

                    else {

                        view.iconView.setImageResource(R.drawable.ic_plain_png_file);
                    }
                }

                else {

                    // Other image names get the bmp icon if they contain ".bmp" and the unknown
                    // icon otherwise; the later .bmp branch only serves entries whose content type
                    // lacks "image".
                    view.iconView.setImageResource(fileName.toLowerCase().contains(".bmp") ? R.drawable.ic_plain_bmp_file : R.drawable.ic_plain_unknown_file);
                }
            }

            else if (contentType.toLowerCase().contains("video")) {

                // The video content type is tested before the name checks below, so "clip.zip"
                // with a video content type gets the video icon.
                view.iconView.setImageResource(R.drawable.ic_plain_video_file);
            }

            else if (fileName.toLowerCase().contains(".mp3")) {

                view.iconView.setImageResource(R.drawable.ic_plain_audio_file);
            }

            else if (fileName.toLowerCase().contains(".bmp")) {

                view.iconView.setImageResource(R.drawable.ic_plain_bmp_file);
            }

            else if (fileName.toLowerCase().contains(".dtb")) {

                view.iconView.setImageResource(R.drawable.ic_plain_dtb_file);
            }

            else if (fileName.toLowerCase().contains(".dxp")) {

                view.iconView.setImageResource(R.drawable.ic_plain_dxp_file);
            }

            else if (fileName.toLowerCase().contains(".ics")) {

                view.iconView.setImageResource(R.drawable.ic_plain_ics_file);
            }

            else if (fileName.toLowerCase().contains(".mpp")) {

                view.iconView.setImageResource(R.drawable.ic_plain_mpp_file);
            }

            else if (fileName.toLowerCase().contains(".msg")) {

                view.iconView.setImageResource(R.drawable.ic_plain_msg_file);
            }

            else if (fileName.toLowerCase().contains(".vsd")) {

                view.iconView.setImageResource(R.drawable.ic_plain_vsd_file);
            }

            else if (fileName.toLowerCase().contains(".zip")) {

                view.iconView.setImageResource(R.drawable.ic_plain_zip_file);
            }

            else {

                // Names that match none of the checks, an empty name included, get the unknown
                // icon.
                view.iconView.setImageResource(R.drawable.ic_plain_unknown_file);
            }

            view.titleView.setText(fileName);

            // The size text is wrapped as "(nKB)", with n taken from
            // AssetDownloadView.toKilobytes.
            String fileSize = "(" + AssetDownloadView.toKilobytes(assetEntry.fileSize) + "KB)";

            view.dateView.setText(fileSize);

            // Listeners are replaced on every bind so a recycled row acts on the current
            // assetEntry, not on the entry it was created for.
            view.senderView.setOnClickListener(new OpenClickListener(view, convertView, assetEntry));

            view.containerLayout.setOnClickListener(new FrontClickListener(view, assetEntry));
        }

        catch (Exception e) {

            // Any exception while binding is reported and logged under the holder's simpleName.
            // The holder's context is then cast to Activity and finished, which closes the screen,
            // so that context must be an Activity.
            view.serverUtils.logExceptionReport(view.simpleName, e);

            Log.e(view.simpleName, e.toString());

            ((Activity)view.context).finish();
        }

        return convertView;
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its two buttons: yes retries
     * through RetryClickListener and no logs out through ClearCacheClickListener. Exceptions while
     * building or showing it are only printed.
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
     * Holds the adapter so that a click can rewind and repeat the failed request.
     */
    private final class RetryClickListener implements DialogInterface.OnClickListener {

        final AssetListAdapter2 adapter;

        /**
         * Initialized to certErrorWhat, so the check in onClick passes on every click.
         */
        final int what = certErrorWhat;

        RetryClickListener(AssetListAdapter2 adapter) {

            this.adapter = adapter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // If what is our cert error id, retry
            if (what == certErrorWhat) {

                // reload the same page that failed
                if (adapter.loadMore) {

                    // loadMore advances the page before each refresh, so stepping back one here
                    // makes the retry ask for the same page: 4 becomes 3, then loadMore turns it
                    // back into 4.
                    adapter.pageNumber = adapter.pageNumber - 1;
                }

                // Marks the repeated call so that loadMore sets cacheEnabled on the new task;
                // addItems clears it again.
                adapter.pending = true;

                // A non-refresh failure is repeated as a non-refresh call, with the page number
                // untouched.
                adapter.loadMore(adapter.loadMore);
            }

            dialog.dismiss();
        }
    }

    /**
     * The negative button's handler logs out through TibbrUtils.logout with the adapter's context
     * and makes no retry.
     */
    private final class ClearCacheClickListener implements DialogInterface.OnClickListener {

        final AssetListAdapter2 adapter;

        ClearCacheClickListener(AssetListAdapter2 adapter) {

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
