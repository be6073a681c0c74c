package com.tibco.tibbr.android.request;

import android.content.Context;

/**
 * Answers an event invitation: a PUT to the create_rsvp URL, tagged with the RSVP status
 * (attending, may_be_attending, not_attending) so the delegate knows which answer went through.
 */
public class RsvpRequestTask extends RequestTask3 {

    public RsvpRequestTask(Context context) {
        super(context);
    }

    public final void send(String url, String rsvpStatus) {
        execute(url, "PUT", rsvpStatus);
    }
}
