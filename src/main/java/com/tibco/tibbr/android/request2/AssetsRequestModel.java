/*
 * Fetches the most downloaded documents with a background GET request and fills a media adapter
 * with them. doInBackground builds a UrlRequest from the URL in params[0] and passes this object
 * as its callback, so onRequestFinished and onRequestFailed receive the outcome. onRequestFinished
 * turns the top_document_downloaded array into Attachment or FileResource items and keeps only the
 * kind seen first. onPostExecute then hands whichever list is left to the adapter, or shows the
 * empty-list message. Failures are stored as a StatusInfo and passed on to the request delegates.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.model.FileResource;
import com.tibco.tibbr.android.adapters2.PopularMediaAdapter;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetsRequestModel extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
    public String query;
    private IListDelegate listDelegate;
    private int page;
    private IMessageDataSource dataSource;
    private Context context = null;
    private PopularMediaAdapter adapter;
    /**
     * Holds the last failure: status code -1 for a transport error, or the HTTP status and server
     * message for a non-2xx reply. doInBackground resets it to null.
     */
    private StatusInfo error;
    /**
     * Set once in the constructor from listDelegate.isRefreshing(). When true, onPostExecute
     * clears the adapter first, so a refresh replaces the items instead of appending to them.
     */
    private boolean useListView = false;
    private UrlRequest request;
    private IRequestDelegate delegate;
    private IRequestDelegate requestDelegate;
    private Object failure;
    /**
     * Both result lists start empty and non-null. Parsing the first matching entry sets the list
     * of the other kind to null, and onPostExecute uses this to tell which kind arrived.
     */
    private ArrayList<FileResource> fileResources = new ArrayList<FileResource>();
    private ArrayList<Attachment> attachments = new ArrayList<Attachment>();
    public boolean useCache;
    private String requestUrl = null;
    private TibbrUtils utils;

    public AssetsRequestModel(Context mContext, IMessageDataSource messageDataSource, PopularMediaAdapter resAdapter, IListDelegate delegate, IRequestDelegate requestDelegate) {
        this.context = mContext;
        this.dataSource = messageDataSource;
        this.listDelegate = delegate;
        this.requestDelegate = requestDelegate;
        this.adapter = resAdapter;

        // This is read only here, so a refresh that starts after construction does not change
        // whether the adapter is cleared.
        if (this.listDelegate != null) useListView = this.listDelegate.isRefreshing();

        this.utils = new TibbrUtils(this.context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            this.error = null;
            // params[0] must be the URL string. Any exception here is only logged, so no request
            // is sent, the lists stay empty and onPostExecute shows the empty message.
            requestUrl = (String) params[0];

            ResponseParser responseParser = new ResponseParser();
            request = new UrlRequest(requestUrl, this, context);
            // With SSL certificate validation on, keepAlive follows useCache; with it off,
            // keepAlive is always true.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = useCache;
            } else {
                request.keepAlive = true;
            }
            try {
                request.resultText = this.query;
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.response = responseParser;
                request.cacheable = true;
                // Results arrive through this object's onRequestFinished or onRequestFailed, not
                // through the return value, which is always null.
                request.execute();
            } catch (Exception e) {
                Logger.getLogger(AssetsRequestModel.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (Exception e) {
            Logger.getLogger(AssetsRequestModel.class.getName()).log(Level.SEVERE, null, e);
        }

        return null;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public final void setStatus(int aPage) {
        this.page = aPage;
    }

    @Override
    protected final void onPostExecute(Object result) {
        super.onPostExecute(result);

        try {
            if (useListView) {
                this.adapter.clear();
            }

            // The empty-state container is hidden before results are added and shown again only
            // when nothing is added, so an earlier empty message does not stay over new results.
            TextView textView = (TextView) (this.listDelegate.getCustomMessageContainer()).findViewById(R.id.customMessageTextView);
            this.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);

            // fileResources stays non-null unless an Asset entry was parsed, so it is checked
            // first. An all-Resources reply lands here, and so does a reply with no recognised
            // entries, which shows the empty message.
            if (fileResources != null) {

                if (fileResources.size() > 0) {
                    this.adapter.addItems(fileResources);
                } else {
                    textView.setText(context.getResources().getString(R.string.no_popular_photos_and_videos_text));
                    this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                }

            } else if (attachments != null) {

                if (attachments.size() > 0) {
                    this.adapter.addItems(attachments);
                } else {
                    textView.setText(context.getResources().getString(R.string.no_popular_photos_and_videos_text));
                    this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                }

            } else {
                textView.setText(context.getResources().getString(R.string.no_popular_photos_and_videos_text));
                this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // Any exception, such as a null listDelegate or a missing view, is printed and the
            // rest of the update is skipped.
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {

        // error must be an Exception, because its localized message is read. statusCode -1
        // separates a transport failure from the HTTP codes stored by onRequestFinished.
        StatusInfo status = new StatusInfo();
        status.statusCode = -1;
        status.message = ((Exception) error).getLocalizedMessage();
        this.failure = error;
        this.error = status;

        if (delegate != null) {
            delegate.onRequestFailed(error, request);
        }
        if (requestDelegate != null) {
            requestDelegate.onRequestFailed(error, request);
        }
        utils.sendDebugReport(error.toString());
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        IResponse response = request.getResponse();

        // A null body skips all handling and leaves the lists and error unchanged.
        JSONObject jsonResponse = (JSONObject) response.getBody();

        if (jsonResponse != null) {
            try {

                if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                    JSONArray topDocument;

                    // getJSONArray throws when the key is missing or is not an array. The outer
                    // catch prints the exception, the lists stay empty, and onPostExecute shows
                    // the empty message.
                    topDocument = jsonResponse.getJSONArray("top_document_downloaded");

                    if (topDocument != null) {

                        for (int i = 0; i < topDocument.length(); i++) {

                            // Entries that are not objects, or that lack json_class, are skipped.
                            // json_class chooses Attachment for Asset and FileResource for
                            // Resources.
                            if (topDocument.opt(i) instanceof JSONObject) {
                                if (topDocument.optJSONObject(i).has("json_class")) {

                                    if (topDocument.getJSONObject(i).opt("json_class").equals("Asset")) {

                                        if (attachments != null) {
                                            Attachment attachment = new Attachment(topDocument.optJSONObject(i));
                                            attachments.add(attachment);
                                            // In a mixed response, entries of the other kind are
                                            // skipped. For example, with [Asset, Asset,
                                            // Resources], the Resources entry is skipped and the
                                            // two attachments are kept.
                                            fileResources = null;
                                        }

                                    } else if (topDocument.getJSONObject(i).opt("json_class").equals("Resources")) {

                                        // This mirrors the Asset branch: a Resources entry seen
                                        // first nulls attachments. For example, [Resources, Asset]
                                        // keeps one FileResource and drops the Asset.
                                        if (fileResources != null) {
                                            final FileResource fileResource = new FileResource(topDocument.optJSONObject(i), this.context);
                                            fileResources.add(fileResource);
                                            attachments = null;
                                        }

                                    }

                                }
                            }
                        }

                    }

                } else {
                    // The message comes from a top-level error string or from errors.error. If
                    // neither key is present, errorString stays null and no delegate is told.
                    String errorString = null;

                    try {
                        if (!jsonResponse.isNull("error")) {
                            errorString = jsonResponse.getString("error");

                            if (delegate != null) {
                                delegate.onRequestFailed(new Exception(errorString), request);
                            }
                            utils.sendDebugReport(errorString);

                        } else if (!jsonResponse.isNull("errors")) {
                            errorString = jsonResponse.getJSONObject("errors").getString("error");

                            if (delegate != null) {
                                delegate.onRequestFailed(new Exception(errorString), request);
                            }
                            utils.sendDebugReport(errorString);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The HTTP status is stored even when no message was found, so error is
                    // non-null after any non-2xx reply that has a JSON body.
                    StatusInfo status = new StatusInfo();
                    status.statusCode = response.getStatusCode();
                    status.message = errorString;

                    this.error = status;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
