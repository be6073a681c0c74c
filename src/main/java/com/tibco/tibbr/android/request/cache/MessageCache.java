package com.tibco.tibbr.android.request.cache;

import com.tibco.tibbr.android.request2.MessagePostRequest;

import java.util.HashMap;

/**
 * Messages handed between screens by id: the map MessagePostRequest fills just before it
 * broadcasts com.tibco.tibbr.android.sharePostMessageModel with the message id.
 */
public final class MessageCache {

    public static final HashMap messages = MessagePostRequest.sharedData;

    private MessageCache() {
    }
}
