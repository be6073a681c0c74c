/*
 * One timeline group: a header DateRange plus its child DateRanges, which the header-only
 * constructor leaves null.
 */
package com.tibco.tibbr.android.adapters2;

import com.tibco.tibbr.android.feed.DateRange;

import java.util.ArrayList;

public final class TimelineEntry {

    public DateRange header;

    public ArrayList<DateRange> children;

    public TimelineEntry() { }

    public TimelineEntry(DateRange header) {

        this.header = header;

        this.children = null;
    }
}
