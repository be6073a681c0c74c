/*
 * Loads a page of subjects in the background and fills a subject adapter, with fallback reloads
 * and an empty-state panel for the popular and recently created subject lists. doInBackground
 * sends a cacheable GET to the URL in params[0], with this object as the callback.
 * onRequestFinished parses either a rows or an items array into SubjectDetail objects, and
 * onPostExecute adds them to the adapter. For the popular list, a short result raises the shared
 * PopularSubjectAdapter.popularMode to 14 and then to 30 and reloads. When no fallback is left, a
 * broadcast and a message report the empty list.
 */
package com.tibco.tibbr.android.request2;

import android.content.Context;
import android.content.Intent;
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
import com.tibco.tibbr.android.controllers.helpers.tablet.DashboardPagerAdapter;
import com.tibco.tibbr.android.feed.SubjectDetail;
import com.tibco.tibbr.android.adapters2.PopularSubjectAdapter;
import com.tibco.tibbr.android.utilities.AppSettings;
import com.tibco.tibbr.android.utilities.NetworkState;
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

public class SubjectsRequestModel extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {
    public String query;
    public boolean useCache;
    /**
     * Public and not set by the constructor. When a caller assigns it, it receives both transport
     * failures and error replies.
     */
    public IRequestDelegate primaryDelegate;
    private int page;
    private IMessageDataSource dataSource;
    private Context context = null;
    private StatusInfo error;
    /**
     * Taken once from listDelegate.isRefreshing() at construction. When true, onPostExecute clears
     * the adapter before adding results.
     */
    private boolean useListView = false;
    private String requestUrl = null;
    private TibbrUtils utils;
    private PopularSubjectAdapter adapter;
    private PopularSubjectAdapter currentAdapter;
    private UrlRequest request;
    /**
     * Starts empty and is only appended to. onRequestFinished adds every parsed subject, and
     * onPostExecute reads the whole list.
     */
    private ArrayList<SubjectDetail> subjects = new ArrayList<SubjectDetail>();
    /**
     * -1 until set. onPostExecute copies it to adapter.position and compares it with the adapter
     * count to decide whether the see-more button reads No More Data.
     */
    private int totalCount = -1;
    private Object failure;
    private IListDelegate listDelegate;
    private IRequestDelegate requestDelegate;
    /**
     * Compared case-insensitively with POPULAR_SUBJECT_FRAGMENT and
     * RECENTLY_CREATED_SUBJECT_FRAGMENT. It picks the empty message, enables the popularMode
     * fallbacks only for the popular list, and is sent as whichFragmentEmpty in the broadcast.
     */
    private String fragmentName;
    /**
     * Holds the second and third elements of the last rows entry parsed. Subjects from an items
     * reply get whatever values these fields hold, which is 0 on a fresh instance.
     */
    private int pageOffset;
    private int pageLimit;

    public SubjectsRequestModel(Context mContext, IMessageDataSource messageDataSource, PopularSubjectAdapter resAdapter, IListDelegate delegate,
                                IRequestDelegate requestDelegate, String fragmentTag) {
        this.context = mContext;
        this.dataSource = messageDataSource;
        this.listDelegate = delegate;
        this.adapter = resAdapter;
        this.requestDelegate = requestDelegate;
        this.fragmentName = fragmentTag;

        if (this.listDelegate != null) useListView = this.listDelegate.isRefreshing();

        this.utils = new TibbrUtils(this.context);
    }

    @Override
    protected final Object doInBackground(Object... params) {
        try {
            this.error = null;
            // params[0] must be the URL string. Any exception while building or sending the
            // request is only logged, so onPostExecute runs with no subjects and takes the
            // empty-result path.
            requestUrl = (String) params[0];


            ResponseParser responseParser = new ResponseParser();
            request = new UrlRequest(requestUrl, this, context);
            // keepAlive follows useCache only when SSL certificate validation is enabled;
            // otherwise it is always true.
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
                // Results come back through onRequestFinished or onRequestFailed on this object,
                // never through the return value.
                request.execute();
            } catch (Exception e) {
                Logger.getLogger(SubjectsRequestModel.class.getName()).log(Level.SEVERE, null, e);
            }
        } catch (Exception e) {
            Logger.getLogger(SubjectsRequestModel.class.getName()).log(Level.SEVERE, null, e);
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
                currentAdapter = this.adapter;
                this.adapter.clear();
            }

            // The empty message is chosen by fragment, and the container is hidden before results
            // are added. Later branches make it visible again when no subjects can be shown.
            TextView textView = (TextView) (this.listDelegate.getCustomMessageContainer()).findViewById(R.id.customMessageTextView);
            if (fragmentName != null && fragmentName.equalsIgnoreCase("RECENTLY_CREATED_SUBJECT_FRAGMENT")) {
                textView.setText(context.getResources().getString(R.string.no_recently_created_subject_text));
            } else {
                textView.setText(context.getResources().getString(R.string.no_popular_subject_text));
            }
            this.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);

            if (subjects != null) {

                // adapter.position receives totalCount on every non-null result, including an
                // empty one.
                adapter.position = totalCount;
                final int subjectCount = subjects.size();
                if (subjectCount > 0) {
                    // NetworkState.appendMode is a static one-shot flag. In append mode, subjects
                    // are added one by one only if the adapter already has items, so an empty
                    // adapter receives none. The flag is then cleared, so later loads use
                    // addItems.
                    if (NetworkState.appendMode)
                    {
                        if (adapter.getCount() > 0) {
                            for (int j = 0; j < subjectCount; j++) {
                                adapter.add(subjects.get(j));
                            }
                        }
                        NetworkState.appendMode = false;
                    } else {
                        adapter.addItems(subjects);
                    }

                    // If the failure message contains No peer certificate, the fallback reloads
                    // here and the empty-state handling below are skipped, and whatever was added
                    // stays.
                    if (this.error == null || this.error.message == null || !this.error.message.contains("No peer certificate")) {
                        // Fewer than five subjects on the popular list triggers a reload: a
                        // popularMode below 14 becomes 14, otherwise one below 30 becomes 30, and
                        // the adapter is cleared so the reload replaces the short list. For
                        // example, 3 subjects with a mode below 14 move it to 14 and reload. If
                        // that also returns 3, mode 14 moves to 30, and at 30 the three subjects
                        // stay.
                        if (subjectCount < 5) {
                            if (PopularSubjectAdapter.popularMode < 14 && fragmentName != null && fragmentName.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
                                PopularSubjectAdapter.popularMode = 14;
                                adapter.clear();
                                adapter.loadSubjects(false);
                            } else if (PopularSubjectAdapter.popularMode < 30 && fragmentName != null && fragmentName.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
                                PopularSubjectAdapter.popularMode = 30;
                                adapter.clear();
                                adapter.loadSubjects(false);
                            }
                        }
                    }
                } else {
                    // An empty result tries the same fallbacks without clearing, because nothing
                    // was added. The empty state is considered only once popularMode has reached
                    // 30, or when the list is not the popular one.
                    if (this.error == null || this.error.message == null || !this.error.message.contains("No peer certificate")) {
                        if (PopularSubjectAdapter.popularMode < 14 && fragmentName != null && fragmentName.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
                            PopularSubjectAdapter.popularMode = 14;
                            adapter.loadSubjects(false);
                        } else if (PopularSubjectAdapter.popularMode < 30 && fragmentName != null && fragmentName.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
                            PopularSubjectAdapter.popularMode = 30;
                            adapter.loadSubjects(false);
                        } else {
                            // The empty state needs an empty adapter, so an empty page after
                            // earlier pages leaves the list as it is.
                            if (adapter.getCount() == 0) {

                                if (fragmentName != null && fragmentName.equalsIgnoreCase("RECENTLY_CREATED_SUBJECT_FRAGMENT")) {
                                    // For the recently created list, the broadcast is sent only
                                    // while DashboardPagerAdapter.recentlyCreatedSelected is
                                    // false. Every other fragment name, including null, always
                                    // broadcasts ACTION_ADJUST_DISCOVERY_PANEL1 with its name as
                                    // whichFragmentEmpty.
                                    if (!DashboardPagerAdapter.recentlyCreatedSelected) {
                                        Intent changeDiscoveryPanelIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
                                        changeDiscoveryPanelIntent.putExtra("whichFragmentEmpty", fragmentName);
                                        context.sendBroadcast(changeDiscoveryPanelIntent);
                                    }
                                } else {
                                    Intent changeDiscoveryPanelIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
                                    changeDiscoveryPanelIntent.putExtra("whichFragmentEmpty", fragmentName);
                                    context.sendBroadcast(changeDiscoveryPanelIntent);
                                }

                                if (fragmentName != null && fragmentName.equalsIgnoreCase("RECENTLY_CREATED_SUBJECT_FRAGMENT")) {
                                    textView.setText(context.getResources().getString(R.string.no_recently_created_subject_text));
                                } else {
                                    textView.setText(context.getResources().getString(R.string.no_popular_subject_text));
                                }
                                this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            } else {

                // A null subjects list follows the empty-result path, but here the adapter count
                // is not checked before the empty state is shown.
                if (this.error == null || this.error.message == null || !this.error.message.contains("No peer certificate")) {
                    if (PopularSubjectAdapter.popularMode < 14 && fragmentName != null && fragmentName.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
                        PopularSubjectAdapter.popularMode = 14;
                        adapter.loadSubjects(false);
                    } else if (PopularSubjectAdapter.popularMode < 30 && fragmentName != null && fragmentName.equalsIgnoreCase("POPULAR_SUBJECT_FRAGMENT")) {
                        PopularSubjectAdapter.popularMode = 30;
                        adapter.loadSubjects(false);
                    } else {

                        if (fragmentName != null && fragmentName.equalsIgnoreCase("RECENTLY_CREATED_SUBJECT_FRAGMENT")) {
                            if (!DashboardPagerAdapter.recentlyCreatedSelected) {
                                Intent changeDiscoveryPanelIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
                                changeDiscoveryPanelIntent.putExtra("whichFragmentEmpty", fragmentName);
                                context.sendBroadcast(changeDiscoveryPanelIntent);
                            }
                        } else {
                            Intent changeDiscoveryPanelIntent = new Intent("ACTION_ADJUST_DISCOVERY_PANEL1");
                            changeDiscoveryPanelIntent.putExtra("whichFragmentEmpty", fragmentName);
                            context.sendBroadcast(changeDiscoveryPanelIntent);
                        }

                        if (fragmentName != null && fragmentName.equalsIgnoreCase("RECENTLY_CREATED_SUBJECT_FRAGMENT")) {
                            textView.setText(context.getResources().getString(R.string.no_recently_created_subject_text));
                        } else {
                            textView.setText(context.getResources().getString(R.string.no_popular_subject_text));
                        }

                        this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                    }
                }
            }

            // When the adapter holds exactly totalCount items, the see-more button text becomes No
            // More Data.
            if (this.adapter != null && this.adapter.getCount() == totalCount) {
                TextView textView1 = listDelegate.getSeeMoreButton();
                textView1.setText("No More Data");
            }

        } catch (Exception e) {
            // Any exception, such as a null listDelegate or a missing view, is printed and the
            // remaining steps are skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(Object error, IURLRequest request) {
        // error must be an Exception, because its localized message is read. statusCode -1 marks a
        // transport failure, unlike the HTTP codes stored by onRequestFinished. Each delegate that
        // is set is told, then a debug report is sent.
        StatusInfo status = new StatusInfo();
        status.statusCode = -1;
        status.message = ((Exception) error).getLocalizedMessage();

        this.failure = error;
        this.error = status;
        if (primaryDelegate != null) {

            primaryDelegate.onRequestFailed(error, request);

        }
        if (requestDelegate != null) {

            requestDelegate.onRequestFailed(error, request);

        }
        utils.sendDebugReport(error.toString());
    }

    @Override
    public void onRequestFinished(IURLRequest request) {
        IResponse response = request.getResponse();

        // A null body skips all parsing and leaves subjects and error unchanged.
        JSONObject jsonResponse = (JSONObject) response.getBody();

        if (jsonResponse != null) {
            try {

                if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {

                    // Two reply shapes are accepted: rows, where each element wraps a subject with
                    // two integers, or items, a plain array of subject objects. rows is used when
                    // both are present.
                    if (!jsonResponse.isNull("rows")) {
                        JSONArray rows = jsonResponse.getJSONArray("rows");

                        int rowCount = rows.length();
                        for (int rowNumber = 0; rowNumber < rowCount; rowNumber++) {
                            // Each row must be an array of [subject object, Integer message count, Integer like count].
                            // Any other element type throws ClassCastException, which the
                            // JSONException catch below does not handle.
                            JSONArray subjectRow = (JSONArray) rows.get(rowNumber);
                            JSONObject subjectJson = (JSONObject) subjectRow.get(0);
                            // The two integers are stored on the subject and also kept in the
                            // fields, so a later items reply on this instance reuses the last
                            // values.
                            pageLimit = (Integer) subjectRow.get(1);
                            pageOffset = (Integer) subjectRow.get(2);

                            SubjectDetail subject = new SubjectDetail(subjectJson, context);
                            subject.pageLimit = pageLimit;
                            subject.pageOffset = pageOffset;
                            subjects.add(subject);
                        }

                    } else if (!jsonResponse.isNull("items")) {
                        JSONArray items = jsonResponse.getJSONArray("items");

                        int rowCount = items.length();
                        for (int rowNumber = 0; rowNumber < rowCount; rowNumber++) {
                            // A non-object element throws ClassCastException here as well, which
                            // the JSONException catch below does not handle.
                            JSONObject subjectJson = (JSONObject) items.get(rowNumber);
                            SubjectDetail subject = new SubjectDetail(subjectJson, context);
                            subject.pageLimit = pageLimit;
                            subject.pageOffset = pageOffset;
                            subjects.add(subject);

                        }
                    }
                } else {
                    // errorString comes from error or from errors.error. primaryDelegate receives
                    // the raw string, requestDelegate is not told, and a debug report is sent
                    // whenever either key is found.
                    String errorString = null;

                    try {
                        if (!jsonResponse.isNull("error")) {
                            errorString = jsonResponse.getString("error");
                            if (primaryDelegate != null) {
                                primaryDelegate.onRequestFailed(errorString, request);
                            }
                            utils.sendDebugReport(errorString);

                        } else if (!jsonResponse.isNull("errors")) {
                            errorString = jsonResponse.getJSONObject("errors").getString("error");
                            if (primaryDelegate != null) {
                                primaryDelegate.onRequestFailed(errorString, request);
                            }
                            utils.sendDebugReport(errorString);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The HTTP status is stored even without a message. onPostExecute only checks
                    // the message, for the certificate text.
                    StatusInfo status = new StatusInfo();
                    status.statusCode = response.getStatusCode();
                    status.message = errorString;

                    this.error = status;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
