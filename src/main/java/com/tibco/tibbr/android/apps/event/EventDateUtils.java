package com.tibco.tibbr.android.apps.event;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class EventDateUtils {

    /**
     * SimpleDateFormat is not thread-safe. These shared static instances must be used by one
     * thread at a time.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd", Locale.ENGLISH);//locale should always be english
    
    /**
     * The month abbreviation uses the default locale at class load. A later locale change is not
     * picked up.
     */
    public static SimpleDateFormat monthFormat = new SimpleDateFormat(
            "MMM", Locale.getDefault());
    
    
    /**
     * Build java date object for the given date parts
     * 
     * @param dateParts
     *            the date to build
     * @return the built date
     */
    public static Date buildDate(final hirondelle.date4j.DateTime dateParts) {
        int year = dateParts.getYear();
        int month = dateParts.getMonth();
        int day = dateParts.getDay();

        Calendar calendar = Calendar.getInstance();
        // clear() drops the time of day, so the result is midnight in the default time zone. Parts
        // (y, 1, 31) give January 31. A lenient month 13 rolls over to January of y+1.
        calendar.clear();
        // This works around the fact that the Calendar class made all
        // months be numbered 0-11
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
    
}
