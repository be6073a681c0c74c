/*
 * Fetches a page of assets with a GET request, turns the JSON into Attachment objects and appends
 * them to an AssetListAdapter2, then clears the layout holder's busy state. doInBackground reads
 * the URL and a query from its params and starts a UrlRequest, passing this task to it; the
 * outcome arrives in onRequestFinished or onRequestFailed. A 200 or 201 body fills items and is
 * forwarded to the delegate, while other statuses and transport failures record a StatusInfo in
 * error. onPostExecute then branches on error: it shows the error message as a toast, or adds
 * items to the adapter.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.widget.Toast;

import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.adapters2.AssetListAdapter2;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.contracts.LayoutHolder;
import com.tibco.tibbr.http.ResponseParser;
import com.tibco.tibbr.http.UrlRequest;
import com.tibco.tibbr.android.model.Attachment;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.StatusInfo;
import com.tibco.tibbr.android.utilities.TibbrUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntryListTask extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    private Context context = null;
    /**
     * Reset to null at the start of doInBackground and set only by the request callbacks;
     * onPostExecute takes its error path whenever it is non-null.
     */
    private StatusInfo error = null;
    private String url = null;
    String query;
    private int page;
    public IRequestDelegate delegate;
    private TibbrUtils utilities;
    /**
     * Consulted only when SSL certificate validation is on, where it becomes the request's
     * keepAlive flag.
     */
    public boolean cacheEnabled;
    /**
     * Stays null until a 200 or 201 response is parsed; onPostExecute treats null like an empty
     * result and only clears the busy state.
     */
    public ArrayList<Attachment> items;
    /**
     * Copied from total_entries by parseEntries, which also writes the same number into
     * adapter.requestType.
     */
    public int totalEntries;
    final EntryListTask self;
    AssetListAdapter2 adapter;
    LayoutHolder layoutHolder;

    /**
     * 
     * @param context
     *            task context
     * @param delegate
     *            task delegate
     * @param holder
     *            layout holder
     * @param adapter
     *            adapter receiving the entries
     * 
     */
    public EntryListTask(Context context, IRequestDelegate delegate, LayoutHolder holder, AssetListAdapter2 adapter) {
        this.context = context;
        this.self = this;
        this.delegate = delegate;
        utilities = new TibbrUtils(context);
        layoutHolder = holder;
        this.adapter = adapter;
    }

    /**
     * Builds one Attachment per element of the items array. A JSONException stops parsing and
     * returns what was built so far: with total_entries present but items missing, totalEntries is
     * updated and an empty list comes back; with total_entries missing, nothing changes and the
     * list is empty.
     */
    private ArrayList<Attachment> parseEntries(final JSONObject response) {
        ArrayList<Attachment> temp = new ArrayList<Attachment>();
        try {
            totalEntries = response.getInt("total_entries");
            if(adapter!=null){
                adapter.requestType = totalEntries;
            }
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                temp.add(new Attachment(items.getJSONObject(i)));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /**
     * Executes the request.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        try {
            error = null;
            // params[0] must be the request URL and params[1] the query string; a short or
            // non-String params array throws here and is only logged by the outer catch, leaving
            // error null.
            url = (String) params[0];
            query = (String) params[1];
            ResponseParser response = new ResponseParser();
            UrlRequest request = new UrlRequest(url, this, context);
            // With certificate validation on, keepAlive follows cacheEnabled; with it off, the
            // connection is always kept alive.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = cacheEnabled;
            }
            else {
                request.keepAlive = true;
            }
            try {
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.resultText = "assets";
                request.response = response;
                request.cacheable = false;
                // This task was given to the UrlRequest constructor, and its onRequestFinished and
                // onRequestFailed methods are the callbacks that fill items or error for
                // onPostExecute.
                request.execute();
            }
            catch (Exception ex) {
                // An exception while configuring or starting the request is logged only; error is
                // not set, so onPostExecute follows its success path.
                Logger.getLogger(HeadersLoadTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        catch (Exception ex) {
            Logger.getLogger(HeadersLoadTask.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    public final void setStatus(int page) {
        this.page = page;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // On the error path a toast is shown, skipped for "No peer certificate", and the busy
        // state is cleared.
        if (error != null) {
            if (this.layoutHolder != null) {
                this.layoutHolder.setBusy(false);
            }
            // A StatusInfo with a null message, such as a non-success body lacking both error
            // keys, clears the busy state without any toast.
            if (error.message != null) {
                if (error.message.contains("No peer certificate") == false) {
                    Toast.makeText(context, error.message, Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            if (this.adapter != null) {
                if (items != null) {
                    int rowsLoaded = items.size();

                    // New rows are appended only when the adapter already holds at least one row;
                    // when it is empty the parsed items are not added here and only the busy state
                    // is cleared.
                    if (rowsLoaded > 0) {
                        if (this.adapter.getCount() > 0) {
                            for (int i = 0; i < rowsLoaded; i++) {
                                this.adapter.add(items.get(i));
                            }

                            // One notifyDataSetChanged after the loop refreshes the list once for
                            // the whole batch; for example, 20 added items trigger a single
                            // refresh.
                            this.adapter.notifyDataSetChanged();
                        }

                        this.layoutHolder.setBusy(false);
                    }
                    else {
                        this.layoutHolder.setBusy(false);
                    }
                }
                else {
                    this.layoutHolder.setBusy(false);
                }
            }
        }
    }

    @Override
    public final void onRequestFailed(Object exception, IURLRequest request) {
        // A transport failure has no HTTP status, so statusCode is -1 and the exception's
        // localized message becomes the toast text; the cast requires the callback to pass an
        // Exception.
        StatusInfo errorInfo = new StatusInfo();
        errorInfo.statusCode = -1;
        errorInfo.message = ((Exception) exception).getLocalizedMessage();
        error = errorInfo;
        if (delegate != null) {
            delegate.onRequestFailed(exception, request);
        }
        utilities.sendDebugReport(exception.toString());
    }

    @Override
    public final void onRequestFinished(IURLRequest request) {
        // A null body leaves both items and error untouched, so onPostExecute sees only what
        // doInBackground left.
        IResponse response = request.getResponse();
        JSONObject json = (JSONObject) response.getBody();
        if (json != null) {
            // Only 200 and 201 count as success; a 204 or 404 with a JSON body goes to the error
            // branch.
            if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                items = parseEntries(json);
                this.delegate.onRequestFinished(request);
            }
            else {
                String errValue = null;
                try {
                    // The error text comes from a top-level "error" string or, failing that, from
                    // the "errors" object's "error" field; the delegate gets it wrapped in an
                    // Exception and it is also sent as a debug report.
                    if (!json.isNull("error")) {
                        errValue = json.getString("error");
                        if (this.delegate != null) {
                            this.delegate.onRequestFailed(new Exception(errValue), request);
                        }
                        utilities.sendDebugReport(errValue);
                    }
                    else if (!json.isNull("errors")) {
                        JSONObject jerrors = json.getJSONObject("errors");
                        errValue = jerrors.getString("error");
                        if (this.delegate != null) {
                            this.delegate.onRequestFailed(new Exception(errValue), request);
                        }
                        utilities.sendDebugReport(errValue);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // error is recorded with the HTTP status even when no message was found or parsing
                // threw, so after any non-success status with a body onPostExecute takes its error
                // path.
                StatusInfo errorInfo = new StatusInfo();
                errorInfo.statusCode = response.getStatusCode();
                errorInfo.message = errValue;
                error = errorInfo;
            }
        }
    }
}
