/*
 * Loads one page of messages in the background and applies it to a list screen. A caller runs the
 * task with an endpoint, a URL and a list type. onPreExecute cancels the task when no network is
 * active. doInBackground builds a GET UrlRequest with this object as its delegate, and the
 * request's onRequestFinished or onRequestFailed callback fills the shared fields items, result,
 * totalEntries and totalPages. onPostExecute then reads those fields rather than its own argument:
 * a non-null result is an error to report, otherwise the parsed messages go into the data source
 * and the empty-list text, footer and refresh indicators are updated. Parsing also writes each
 * message to a per-list cache directory, and a 401 status triggers logout through a handler.
 */
package com.tibco.tibbr.android.apps.event;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dafruits.android.library.widgets.ExtendedListView;
import com.raweng.async.AsyncTaskBase;
import com.tibco.tibbr.android.R;
import com.tibco.tibbr.android.controllers.MainActivity;
import com.tibco.tibbr.android.controllers.UIReplyScreen;
import com.tibco.tibbr.android.contracts.IListDelegate;
import com.tibco.tibbr.android.contracts.IMessageDataSource;
import com.tibco.tibbr.android.contracts.IRequestDelegate;
import com.tibco.tibbr.android.contracts.IRequestModel;
import com.tibco.tibbr.android.contracts.IResponse;
import com.tibco.tibbr.android.contracts.IURLRequest;
import com.tibco.tibbr.android.model.Message2;
import com.tibco.tibbr.android.utilities.AppConstants;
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

/**
 * Acts both as the async task and as the request's delegate, so the network callbacks write into
 * this instance's fields before onPostExecute reads them.
 */
public class MessageListLoader extends AsyncTaskBase<Object, Integer, Object> implements IRequestModel {

    /**
     * Messages parsed from the last 200/201 response. Only onRequestFinished sets it, and
     * onPostExecute adds nothing when it is null or empty.
     */
    private ArrayList<Message2> items;
    private Context context;
    private IMessageDataSource dataSource;
    /**
     * Used to send debug reports on failures and to log out on a 401 status.
     */
    private TibbrUtils storage;
    /**
     * Supplies the list view, footer switcher and custom message container. It may be null, and
     * most UI updates then check for that and skip.
     */
    private IListDelegate listDelegate;
    /**
     * Notified of transport failures, after externalDelegate.
     */
    private IRequestDelegate delegate;
    /**
     * Notified on success and on every failure path, always before delegate.
     */
    IRequestDelegate externalDelegate;
    private int entityId;
    private String osVersion;
    /**
     * First three characters of the API version parsed as a float, e.g. "4.21" becomes "4.2", then
     * 4.2. It gates the behaviour for 4.2 and 5.2.
     */
    private Float osVersionNumber;
    private String endpoint = null;
    private String listType = null;
    private String url;
    private int page;
    /**
     * Null means success. Either callback replaces it with a StatusInfo carrying the error
     * message, and doInBackground resets it at the start of each run.
     */
    private StatusInfo result = null;
    private boolean hasMore = false;
    private String textColor = "#313131";
    private UrlRequest request;
    /**
     * Used as the request's keepAlive flag only while SSL certificate validation is enabled.
     */
    public boolean refreshing;
    /**
     * True for a refresh that replaces the list contents. False for a paging load that uses the
     * footer switcher.
     */
    private boolean listMode = false;
    /**
     * Stays -1 until a response supplies total_entries. parseItems reads items only when it is
     * positive.
     */
    private int totalEntries = -1;
    private String lastReadId = "0";
    private String label = "";
    private String emptyMessage = "";
    private int selectedIndex = 0;
    private int totalPages = -1;
    /**
     * Used both as the HTTP status to test and as the message code sent to unauthorizedHandler.
     */
    private final int unauthorizedStatus = 401;
    final MessageListLoader self;
    private boolean firstItem;

    /**
     * Captures the refresh mode once: if the list delegate reports refreshing at construction,
     * this load replaces the list; otherwise it appends a page.
     */
    public MessageListLoader(Context context, IMessageDataSource dataSource, IListDelegate listDelegate, int entityId, IRequestDelegate delegate) {
        this.context = context;
        this.dataSource = dataSource;
        this.self = this;
        this.storage = new TibbrUtils(this.context);
        this.listDelegate = listDelegate;
        this.delegate = delegate;
        this.entityId = entityId;

        if (listDelegate != null) {
            this.listMode = listDelegate.isRefreshing();
        }
        osVersion = AppSettings.getApiVersion();
        // Keeps only a major.minor prefix so Float.valueOf can parse versions with extra parts. A
        // non-numeric prefix would make Float.valueOf throw NumberFormatException.
        if (osVersion.length() > 3) {
            osVersion = osVersion.substring(0, 3);
        }
        osVersionNumber = Float.valueOf(osVersion);
    }

    /**
     * Builds Message2 objects from json.items. As side effects it records the paging counts, the
     * last-read id on page 1, the wall bookmark ids and one cache file per message. A
     * JSONException ends the loop and returns whatever was collected so far.
     */
    private ArrayList<Message2> parseItems(JSONObject json) {
        ArrayList<Message2> result = new ArrayList<Message2>();

        try {

            // If total_entries is missing, getInt throws and the catch also skips total_pages, so
            // both keep their previous values. A value of -1 leaves totalEntries unchanged.
            try {
                if (json.getInt("total_entries") != -1) {
                    totalEntries = json.getInt("total_entries");
                }

                if (!json.isNull("total_pages")) {
                    totalPages = json.getInt("total_pages");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //set last read message
            if (dataSource.getPageNumber() == 1) {
                if (!json.isNull("last_read_message_id")) {
                    AppSettings.setLastReadMessageId(json.getInt("last_read_message_id"));
                }
            }
            // Reset for each response, so the read-state rewrite below starts fresh on every page.
            firstItem = true;

            // A zero or negative total returns an empty list without reading items.
            if (totalEntries > 0) {
                JSONArray jsonItems = json.getJSONArray("items");

                int len = jsonItems.length();
                AppSettings.getMywallId();

                for (int i = 0; i < len; ++i) {
                    JSONObject jsonItem = jsonItems.getJSONObject(i);
                    Message2 item = new Message2(jsonItem,context);
                    if (this.dataSource != null) {
                        // Only the main message list with no filter (-1) is cached under /.wall
                        // and has its read state rewritten.
                        if (listType.equalsIgnoreCase("TIBBR_MESSAGES")) {
                            if (this.dataSource.getFilterType() == -1) {

                                // The cache key combines page and position, e.g. page 2 index 5
                                // gives "page2_5".
                                TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.wall", "page" + this.dataSource.getPageNumber() + "_" + i);
                                // Incremented before the read check, so the test at the next level
                                // sees the value after this item was counted.
                                AppConstants.lastUpdateTime += 1L;
                                // Uses >= so that, among items with equal sortId, the later one's
                                // id is the one stored.
                                if (item.sortId >= AppSettings.getMywallId()) {
                                    AppSettings.setMywallId(item.sortId);
                                    AppSettings.setMessageId(item.id);
                                }

                                // Until the first item the server marks read, each earlier item is
                                // forced to "read". That first read item becomes "unread" only
                                // when the counter is not 1 and isReady is set. It then clears
                                // isReady and firstItem, so every later item is forced to "read".
                                // Example with isReady true: [unread, read, read] becomes [read,
                                // unread, read].
                                if (this.firstItem) {
                                    if (item.readState.trim().equalsIgnoreCase("read")) {
                                        if ((AppConstants.lastUpdateTime != 1L) && (AppConstants.isReady)) {
                                            item.readState = "unread";

                                        }
                                        AppConstants.isReady = false;
                                        this.firstItem = false;
                                    } else {
                                        item.readState = "read";
                                    }
                                } else {
                                    item.readState = "read";
                                }
                            } else {
                                item.readState = "read";
                            }
                        } else {
                            item.readState = "read";
                        }

                        ((EventMessageAdapter) this.dataSource).oldestId = item.sortId;
                    }
                    /**
                     * Cache Filters
                     */
                    if (dataSource.getFilterType() == -999) {
                        TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.private", "page" + dataSource.getPageNumber() + "_" + i);
                    } else if (dataSource.getFilterType() == -908) {
                        TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.vip", "page" + dataSource.getPageNumber() + "_" + i);
                    } else if (dataSource.getFilterType() == -911) {
                        TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.starred", "page" + dataSource.getPageNumber() + "_" + i);
                    } else if (dataSource.getFilterType() == -910) {
                        TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.companystream", "page" + dataSource.getPageNumber() + "_" + i);
                    } else if (dataSource.getFilterType() == -909) {
                        TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.chathistory", "page" + dataSource.getPageNumber() + "_" + i);
                    } else {

                        // Entity lists put the entity id in the path, e.g. entity 42 gives
                        // /.user/.42/.messages.
                        if (dataSource.getListType().equalsIgnoreCase("TIBBR_PEOPLE_MESSAGE")) { // Cache profile messages
                            TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.user/." + this.entityId + "/.messages", "page" + dataSource.getPageNumber() + "_" + i);
                        } else if (dataSource.getListType().equalsIgnoreCase("TIBBR_MENTIONS")) {
                            TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.mentions", "page" + dataSource.getPageNumber() + "_" + i);
                        } else if (dataSource.getListType().equalsIgnoreCase("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                            TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.announcement", "page" + dataSource.getPageNumber() + "_" + i);
                        } else if (dataSource.getListType().equalsIgnoreCase("TIBBR_SUBJECT_MESSAGE")) {
                            TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.subject/." + this.entityId + "/.messages", "page" + dataSource.getPageNumber() + "_" + i);
                        } else if (dataSource.getListType().equalsIgnoreCase("TIBBR_GROUPS")) {
                            TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.group/." + this.entityId + "/.messages", "page" + dataSource.getPageNumber() + "_" + i);
                        } else
                            if (dataSource.getFilterType() != -1) { // Cache filter messages
                                TibbrUtils.cacheResponse(jsonItems.getJSONObject(i), AppConstants.cacheDirectory + "/.filter/." + dataSource.getFilterType() + "/.messages", "page" + dataSource.getPageNumber() + "_" + i);
                            }
                    }
                    // Every parsed item is returned, whether or not it was cached.
                    result.add(item);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Disables clicks on the message container until onPostExecute restores them. On a refresh
     * with an empty data source it hides both the list and the container. On a paging load it
     * advances the footer switcher, which onPostExecute reverses with showPrevious.
     */
    private void showLoadingState() {

        if (this.listDelegate != null) {

            this.listDelegate.getCustomMessageContainer().setClickable(false);

            if (listMode) {
                if (this.dataSource.getMessageCount() == 0) {
                    this.listDelegate.getListView().setVisibility(View.GONE);
                    this.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                }

            } else {
                this.listDelegate.getFooterSwitcher().showNext();
            }
        }
    }

    /**
     * Expects params in the order endpoint, URL, list type. Always returns null, because the
     * outcome reaches onPostExecute through the fields set by the request callbacks.
     */
    @Override
    protected Object doInBackground(Object... params) {
        try {
            result = null;
            endpoint = (String) params[0];
            url = (String) params[1];
            listType = (String) params[2];

            ResponseParser parser = new ResponseParser();
            // Passing this as the delegate routes the response to onRequestFinished or
            // onRequestFailed.
            request = new UrlRequest(endpoint, this, this.context);
            // With certificate validation on, the connection is kept alive only for refreshes.
            // With it off, it is always kept alive.
            if (AppSettings.isValidateSslCert()) {
                request.keepAlive = refreshing;
            } else {
                request.keepAlive = true;
            }
            try {
                request.resultText = url;
                request.headers = TibbrUtils.getDefaultHeaders();
                request.method = "GET";
                request.response = parser;
                // Message detail responses are never cached. Every other list type is.
                if (listType.equals("TIBBR_MESSAGE_DETAILS")) {
                    request.cacheable = false;
                } else {
                    request.cacheable = true;
                }

                // Exceptions from building or running the request are logged here and leave result
                // and items as they were.
                request.execute();
            } catch (Exception e) {
                Logger.getLogger(MessageListLoader.class.getName()).log(Level.SEVERE, null, e);
            }

            if (isCancelled()) {
                return null;
            }

        } catch (Exception e) {
            Logger.getLogger(MessageListLoader.class.getName()).log(Level.SEVERE, null, e);
        }

        return null;
    }

    /**
     * Runs before the background work. With no active network it cancels the task, and on a reply
     * or event detail screen with an API below 4.2 it also removes the "view all comments" header.
     * With a network it shows the loading state.
     */
    @Override
    protected void onPreExecute() {
        //get the connectivity manger to detect whether network is available
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //if no network access, cancel the task
        if (cm.getActiveNetworkInfo() == null) {
            //cancel asyncTask
            cancel(true);

            if (this.context instanceof UIReplyScreen) {
                //Remove view all comment header if Api lang version < 4.2
                if (!(this.osVersionNumber >= Float.valueOf("4.2"))) {
                    View view = ((UIReplyScreen) this.context).showAllCommentContainer;
                    ((UIReplyScreen) this.context).listView.removeHeaderView(view);
                }
            }
            if (this.context instanceof EventDetailActivity) {
                //Remove view all comment header if Api lang version < 4.2
                if (!(this.osVersionNumber >= Float.valueOf("4.2"))) {
                    View view = ((EventDetailActivity) this.context).showAllCommentContainer;
                    ((EventDetailActivity) this.context).replyListView.removeHeaderView(view);
                }
            }

        } else {
            //if network is available, show loading state
            if (!(this.context instanceof UIReplyScreen)) {
                showLoadingState();
            } else if (!(this.context instanceof EventDetailActivity)) {
                showLoadingState();
            } else if (this.context instanceof UIReplyScreen) {
                this.dataSource.getMessageCount();
            }
        }
    }

    /**
     * Stores the page number the request model reports.
     */
    @Override
    public void setStatus(int pageNumber) {
        this.page = pageNumber;
    }

    /**
     * Ignores its argument and uses this.result and this.items. In refresh mode the data source is
     * cleared first, so a refresh replaces the contents even when it fails.
     */
    @Override
    protected void onPostExecute(Object result) {

        if (listMode) {
            this.dataSource.clearItems();
        }

        if (this.result != null) {

            if (this.result.message != null) {

                // SSL peer certificate errors are not reported to the user
                if (!this.result.message.contains("No peer certificate")) {
                    Toast.makeText(this.context, this.result.message, Toast.LENGTH_SHORT).show();
                }
            }
                // Error on a normal list: shows the error text in the custom message container in
                // place of the list, then ends the refresh or page load.
                if (!this.listType.equals("TIBBR_MESSAGE_DETAILS")) {

                    if (this.listDelegate != null) {

                        if (!this.listType.equals("TIBBR_MESSAGE_DETAILS") && this.result != null && this.result.message != null && !this.result.message.contains("No peer certificate")) {
                            this.listDelegate.getListView().setVisibility(View.GONE);

                            TextView messageView = (TextView) this.listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView);
                            if (this.result.message != null) {
                                messageView.setText(this.result.message);
                            }
                            this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                        }

                        // A refresh stops the pull-to-refresh header and, on API 5.2 or later with
                        // the wall menu title as the current URL, selects row 2. It also stops the
                        // MainActivity swipe indicator. A paging load flips the footer back.
                        if (listMode) {
                            ((ExtendedListView) this.listDelegate.getListView()).onRefreshComplete();
                            if ((this.osVersionNumber >= 5.2F)
                                    && (AppSettings.getCurrentUrl().equalsIgnoreCase(this.context.getResources().getString(R.string.filter_my_wall_menu_title)))) {
                                this.listDelegate.getListView().setSelection(2);
                            }

                            if (this.context instanceof MainActivity && ((MainActivity) this.context).refreshLayout != null) {
                                ((MainActivity) this.context).refreshLayout.setRefreshing(false);
                            }
                        } else {
                            this.listDelegate.getFooterSwitcher().showPrevious();
                        }

                        // Restores the clicks that showLoadingState disabled.
                        this.listDelegate.getCustomMessageContainer().setClickable(true);
                    }

                } else {
                    // Error on a detail list with an API below 4.2: drops the "view all comments"
                    // header.
                    if (this.listType.equals("TIBBR_MESSAGE_DETAILS") && !(this.osVersionNumber >= Float.valueOf("4.2"))) {
                        //Remove view all comment header if Api lang version < 4.2
                        if (this.context instanceof UIReplyScreen) {
                            View view = ((UIReplyScreen) this.context).showAllCommentContainer;
                            ((UIReplyScreen) this.context).listView.removeHeaderView(view);
                        } else if (this.context instanceof EventDetailActivity) {
                            View view = ((EventDetailActivity) this.context).showAllCommentContainer;
                            ((EventDetailActivity) this.context).replyListView.removeHeaderView(view);
                        }
                    }
                }
        } else {
            // Set when the container has just been filled with an empty-list message, so the
            // shared finish below leaves it visible.
            boolean emptyShown = false;
            if (!(this.listType.equals("TIBBR_MESSAGE_DETAILS")) && !(this.listType.equals("TIBBR_EVENT_DETAIL_MESSAGES"))) {

                // Groups and mentions update the total only when items arrived. Otherwise they
                // show an empty-list message.
                if (this.listType.equals("TIBBR_GROUPS")) {

                    if (this.items != null && this.items.size() > 0) {
                        this.dataSource.setTotalCount(this.totalEntries);

                        if (this.items != null && this.items.size() > 0) {
                            dataSource.addItems(this.items);
                        }

                    } else {
                        // "No more" is chosen when the list already has items and the server
                        // reports entries. E.g. 20 items held, totalEntries 20 and an empty page
                        // give "no more messages".
                        if (this.dataSource.getItemCount() > 0 && this.totalEntries > 0) {
                            this.emptyMessage = this.context.getString(R.string.no_more_messages_text);
                        } else {
                            this.emptyMessage = this.context.getString(R.string.no_messages_text);
                        }

                        if (this.listDelegate != null) {
                            this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);

                            this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                            ((TextView) this.listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView)).setText(this.emptyMessage);
                            emptyShown = true;

                        }
                    }
                } else if (this.listType.equals("TIBBR_MENTIONS")) {

                    if (this.items != null && this.items.size() > 0) {
                        this.dataSource.setTotalCount(this.totalEntries);

                        if (this.items != null && this.items.size() > 0) {
                            dataSource.addItems(this.items);
                        }
                    } else {
                        if (this.dataSource.getItemCount() > 0 && this.totalEntries > 0) {
                            this.emptyMessage = this.context.getString(R.string.no_more_messages_text);
                        } else {
                            this.emptyMessage = this.context.getString(R.string.no_messages_text);
                        }

                        if (this.listDelegate != null) {
                            this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);

                            this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                            ((TextView) this.listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView)).setText(this.emptyMessage);
                            emptyShown = true;

                        }
                    }
                } else {

                    // Other lists append the page and compute the total from it. This branch
                    // dereferences listDelegate directly, so these lists need one.
                    if (this.items != null && this.items.size() > 0) {
                        dataSource.addItems(this.items);
                    }
                    // Example: 40 messages held, page size 20, totalEntries 55 give 40 - 20 + 55 =
                    // 75. That exceeds 40, so the last branch sets hasMore. If totalEntries were
                    // 15 (at most 20), the value would be 40, i.e. the count held.
                    int lastViewedIndex = this.dataSource.getMessageCount() - this.dataSource.getPageSize() + this.totalEntries;
                    if (this.totalEntries <= this.dataSource.getPageSize()) {
                        lastViewedIndex = this.dataSource.getMessageCount();
                    }
                    this.dataSource.setTotalCount(lastViewedIndex);
                    //Hide Empty View
                    this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);

                    // Zero means nothing was loaded: the text says there are no messages or
                    // announcements, and hasMore stays false.
                    if (lastViewedIndex == 0) {

                        if (this.listType.equalsIgnoreCase("TIBBR_SUBJECT_ANNOUNCEMENT") || this.listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                            this.emptyMessage = this.context.getString(R.string.no_announcements_text);
                        } else {
                            this.emptyMessage = this.context.getString(R.string.no_messages_text);
                        }

                        this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);

                    } else if (lastViewedIndex <= this.dataSource.getMessageCount()) {
                        if (this.listType.equalsIgnoreCase("TIBBR_SUBJECT_ANNOUNCEMENT") || this.listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                            this.emptyMessage = this.context.getString(R.string.no_more_annaouncements_text);
                        } else {
                            this.emptyMessage = this.context.getString(R.string.no_more_messages_text);
                        }
                    } else {

                        // More entries exist than are held, so the container later becomes
                        // clickable to load the next page.
                        if (this.listType.equalsIgnoreCase("TIBBR_SUBJECT_ANNOUNCEMENT") || this.listType.equals("TIBBR_GLOBAL_ANNOUNCEMENT")) {
                            this.emptyMessage = this.context.getString(R.string.no_more_annaouncements_text);
                        } else {
                            this.emptyMessage = this.context.getString(R.string.no_more_messages_text);
                        }
                        this.hasMore = true;
                        this.textColor = "#00568d";

                    }
                }

            } else if (this.listType.equals("TIBBR_MESSAGE_DETAILS") || this.listType.equals("TIBBR_EVENT_DETAIL_MESSAGES")) {


                //If Api Lang version is >= 4.2, add messages in the adapter.
                if ((this.osVersionNumber >= Float.valueOf("4.2"))) {
                    // Each item is inserted at index 0, so the page ends up at the front in
                    // reverse order: [a, b, c] gives c, b, a.
                    if (this.items != null && this.items.size() > 0) {
                        for (int index = 0; index < this.items.size(); index++) {
                            dataSource.insertItem(items.get(index), 0);
                        }

                        // Shows "loaded of total", e.g. "10 of 25", using the message's
                        // repliesCount as the total.
                        if (this.context instanceof UIReplyScreen) {
                            ((UIReplyScreen) this.context).showRepliesCountText.setText(this.dataSource.getMessageCount() + " " + this.context.getResources().getString(R.string.of_text) + " " + ((UIReplyScreen) this.context).message.repliesCount);
                        } else if (this.context instanceof EventDetailActivity) {
                            ((EventDetailActivity) this.context).repliesCountText.setText(this.dataSource.getMessageCount() + " " + this.context.getResources().getString(R.string.of_text) + " " + ((EventDetailActivity) this.context).message.repliesCount);
                        }

                    }
                    this.dataSource.setTotalCount(this.totalEntries);

                    // Last page loaded: remove the view all comment header
                    if (this.totalPages == this.dataSource.getPageNumber() - 1 && this.context instanceof UIReplyScreen) {
                        View view = ((UIReplyScreen) this.context).showAllCommentContainer;
                        ((UIReplyScreen) this.context).listView.removeHeaderView(view);
                    }
                    if (this.totalPages == this.dataSource.getPageNumber() - 1 && this.context instanceof EventDetailActivity) {
                        View view = ((EventDetailActivity) this.context).showAllCommentContainer;
                        ((EventDetailActivity) this.context).replyListView.removeHeaderView(view);
                    }
                } else {
                    // Below API 4.2 the replies come nested in the first returned item rather than
                    // as separate list items.
                    if (this.items != null && this.items.size() > 0) {
                        ArrayList<Message2> replies = this.items.get(0).replies;
                        ArrayList<Message2> lastReply = new ArrayList<Message2>();
                        /**
                         * Unless reloading all, only set the last 2 replies
                         */
                        this.dataSource.clearItems();

                        // Example: with 5 replies and reloadAll false, replies 3 and 4
                        // (zero-based) are shown. With 2 or fewer replies, or reloadAll true, all
                        // replies are shown.
                        if (!((EventMessageAdapter) this.dataSource).reloadAll && (replies.size() > 2)) {
                            lastReply.add(replies.get(replies.size() - 2));
                            lastReply.add(replies.get(replies.size() - 1));
                            dataSource.addItems(lastReply);
                        } else {
                            dataSource.addItems(replies);
                        }

                        //Track pending messages
                        dataSource.setExtraMessages(replies);

                        this.dataSource.setTotalCount(this.totalEntries);

                        // With all replies in hand, the header is removed, the post bar or back
                        // button is shown, and the screen's message takes the full replies list.
                        if (this.context instanceof UIReplyScreen) {
                            View view = ((UIReplyScreen) this.context).showAllCommentContainer;
                            ((UIReplyScreen) this.context).listView.removeHeaderView(view);
                            ((UIReplyScreen) this.context).listRowPostBar.setVisibility(View.VISIBLE);
                            ((UIReplyScreen) this.context).message.replies = replies;
                        } else if (this.context instanceof EventDetailActivity) {
                            View view = ((EventDetailActivity) this.context).showAllCommentContainer;
                            ((EventDetailActivity) this.context).replyListView.removeHeaderView(view);
                            ((EventDetailActivity) this.context).menuBackButton.setVisibility(View.VISIBLE);
                            ((EventDetailActivity) this.context).message.replies = replies;
                        }
                    } else {
                        // Same empty-list choice as for groups and mentions.
                        if (this.dataSource.getItemCount() > 0 && this.totalEntries > 0) {
                            this.emptyMessage = this.context.getString(R.string.no_more_messages_text);
                        } else {
                            this.emptyMessage = this.context.getString(R.string.no_messages_text);
                        }

                        if (this.listDelegate != null) {
                            this.listDelegate.getListView().getEmptyView().setVisibility(View.GONE);

                            this.listDelegate.getCustomMessageContainer().setVisibility(View.VISIBLE);
                            ((TextView) this.listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView)).setText(this.emptyMessage);
                            emptyShown = true;

                        }
                    }

                }

            }

            // Common finish for every successful load: show the list, hide the message container
            // unless it was just filled with an empty-list message, and make the empty message view
            // clickable only when more pages exist.
            if (this.listDelegate != null) {
                if (!emptyShown) {
                    this.listDelegate.getCustomMessageContainer().setVisibility(View.GONE);
                }
                this.listDelegate.getListView().setVisibility(View.VISIBLE);

                if (listMode) {
                    ((ExtendedListView) this.listDelegate.getListView()).onRefreshComplete();
                    if ((this.osVersionNumber >= 5.2F)
                            && (AppSettings.getCurrentUrl().equalsIgnoreCase(this.context.getResources().getString(R.string.filter_my_wall_menu_title)))) {
                        this.listDelegate.getListView().setSelection(2);
                    }
                    if (this.context instanceof MainActivity && ((MainActivity) this.context).refreshLayout != null) {
                        ((MainActivity) this.context).refreshLayout.setRefreshing(false);
                    }
                } else {
                    this.listDelegate.getFooterSwitcher().showPrevious();

                }
                ((TextView) this.listDelegate.getCustomMessageContainer().findViewById(R.id.customMessageTextView)).setText(this.emptyMessage);
                this.listDelegate.getCustomMessageContainer().setClickable(this.hasMore);
            }
        }

    }

    /**
     * Only defers to the superclass. No UI state set by onPreExecute is undone here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    /**
     * Handles transport failures. lastError must be an Exception, because it is cast to one.
     * Status -1 marks the failure as not coming from an HTTP response, and onPostExecute will take
     * the error path.
     */
    @Override
    public void onRequestFailed(Object lastError, IURLRequest request) {

        StatusInfo s = new StatusInfo();
        s.statusCode = -1;
        s.message = ((Exception) lastError).getLocalizedMessage();
        this.lastError = lastError;
        result = s;

        if (this.externalDelegate != null) {
            this.externalDelegate.onRequestFailed(lastError, request);
        }
        if (this.delegate != null) {
            this.delegate.onRequestFailed(lastError, request);
        }

        // A response that carries a 401 also triggers logout, even on this failure path.
        if (request.getResponse() != null && request.getResponse().getStatusCode() == unauthorizedStatus) {
            unauthorizedHandler.sendEmptyMessage(unauthorizedStatus);
        }

        // Every transport failure is sent as a debug report after the delegates are told.
        this.storage.sendDebugReport(lastError.toString());
    }

    /**
     * Created with no arguments while the loader is constructed, so it uses that thread's Looper.
     * Logout therefore runs as a message on that thread rather than inside the request callback.
     */
    final Handler unauthorizedHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == unauthorizedStatus) {
                // Handle unauthorized request
                storage.logout(context);
            }
        }
    };
    /**
     * Last failure object passed to onRequestFailed.
     */
    Object lastError;

    /**
     * Handles responses with a body. The body must be a JSONObject. A 200 or 201 status parses the
     * items. Any other status takes its message from "error" or from errors.error and sets result
     * with the status code, so onPostExecute shows the error. If the body is null, neither items
     * nor result is changed here.
     */
    @Override
    public void onRequestFinished(IURLRequest request) {
        String msg = null;
        IResponse resp = request.getResponse();
        JSONObject jsonObj = (JSONObject) resp.getBody();

        if (jsonObj != null) {
            if (resp.getStatusCode() == 200 || resp.getStatusCode() == 201) {
                try {

                    // Parsing exceptions are printed, and items then keeps its previous value.
                    items = parseItems(jsonObj);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.externalDelegate != null) {
                    this.externalDelegate.onRequestFinished(request);
                }

            } else {
                // If neither error key is present, msg stays null. result is still set, but no
                // toast or error text appears.
                try {
                    if (!jsonObj.isNull("error")) {
                        msg = jsonObj.getString("error");
                        if (this.externalDelegate != null) {
                            this.externalDelegate.onRequestFailed(msg, request);
                        }
                        this.storage.sendDebugReport(msg);
                    } else if (!jsonObj.isNull("errors")) {
                        JSONObject error = jsonObj.getJSONObject("errors");
                        msg = error.getString("error");
                        if (this.externalDelegate != null) {
                            this.externalDelegate.onRequestFailed(msg, request);
                        }
                        this.storage.sendDebugReport(msg);

                    }
                } catch (Exception e) {
                    this.storage.sendDebugReport(e.toString());
                    e.printStackTrace();

                }

                // Built even when the error message could not be read, so any non-2xx status with
                // a body takes the error path.
                StatusInfo s = new StatusInfo();
                s.statusCode = resp.getStatusCode();
                s.message = msg;
                result = s;

            }
        }

        // A 401 with a body both sets an error result above and logs out through the handler.
        if (request.getResponse() != null && request.getResponse().getStatusCode() == unauthorizedStatus) {
            unauthorizedHandler.sendEmptyMessage(unauthorizedStatus);
        }

    }

}
