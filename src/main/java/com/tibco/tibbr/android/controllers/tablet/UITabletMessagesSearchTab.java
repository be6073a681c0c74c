package com.tibco.tibbr.android.controllers.tablet;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tibco.tibbr.android.controllers.UIMessagesSearchTab;
import com.tibco.tibbr.android.model.Message2;

import java.util.HashMap;

/**
 * The message tab of the tablet search (UIGlobalSearchtablet) and the list of UITabletMessageSearch:
 * the phone's search tab, except that a tapped result opens the tablet detail screens, which read the
 * tapped message from the static caches below under the screen name "SearchScreen4".
 */
public class UITabletMessagesSearchTab extends UIMessagesSearchTab {

    /** The tapped message, keyed by its id, for the detail screens. */
    public static HashMap<Integer, Message2> searchModels = new HashMap<Integer, Message2>();
    public static HashMap<Integer, Message2> searchResults = new HashMap<Integer, Message2>();
    public static HashMap<Integer, Message2> messageMap = new HashMap<Integer, Message2>();
    public static HashMap<Integer, Message2> messageCache = new HashMap<Integer, Message2>();

    public UITabletMessagesSearchTab() {
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Message2 selectedMessage = (Message2) parent.getAdapter().getItem(position);
                // A null item, such as a row with no message, is ignored.
                if (selectedMessage != null) {
                    if (getActivity() instanceof UITabletMessageSearch) {
                        ((UITabletMessageSearch) getActivity()).openMessageDetail(position, false);
                        return;
                    }
                    cacheMessage(selectedMessage);
                    // A parentId of -1 opens the message itself, a query opens the query detail; any
                    // other value opens the single-reply screen with the parent id.
                    Intent intent;
                    if (selectedMessage.parentId != -1) {
                        intent = new Intent(getActivity(), UITabletScreenSingleReply.class);
                        intent.putExtra("parentId", selectedMessage.parentId);
                    } else if ("query".equalsIgnoreCase(selectedMessage.messageType)) {
                        intent = new Intent(getActivity(), UIQueryMessageDetailTabletScreen.class);
                    } else {
                        intent = new Intent(getActivity(), UIMessageDetailScreen.class);
                    }
                    intent.putExtra("screen", "SearchScreen4");
                    intent.putExtra("messageId", selectedMessage.id);
                    startActivityForResult(intent, 31);
                }
            }
        };
    }

    /** Keeps only the given message in the caches the detail screens read. */
    static void cacheMessage(Message2 message) {
        searchModels.clear();
        searchResults.clear();
        messageMap.clear();
        messageCache.clear();
        searchModels.put(message.id, message);
        searchResults.put(message.id, message);
        messageMap.put(message.id, message);
        messageCache.put(message.id, message);
    }

    /** The list of results. */
    final ListView getResultsList() {
        return getListView();
    }
}
