/*
 * Renders millisecond times as year.month.day hour:minute:second with a time zone name, through
 * one shared formatter; format() uses the current time.
 */
package org.quaritix.server.util;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {

    /**
     * Shared mutable Date and SimpleDateFormat are not thread-safe, so format takes the class's
     * lock.
     */
    private static Date date = new Date();
    private static SimpleDateFormat format = new SimpleDateFormat(
            "yyyy.MM.dd HH:mm:ss z");
    private static FieldPosition pos = new FieldPosition(0);

    public static String format() {
        return format(System.currentTimeMillis());
    }

    public static synchronized String format( long l ) {
        date.setTime(l);

        // A fresh buffer on each call keeps earlier results out of the returned string.
        StringBuffer buf = new StringBuffer();

        return format.format(date, buf, pos).toString();
    }
}
