/*
 * Turns dates into display strings for the screens, using the device's default locale and zone. A
 * null date gives an empty string, so callers can set the text directly.
 */
package com.raltalix.digivents;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates and times as the screens show them, in the device's zone and language. */
public class DigiventsDateUtils {

    /**
     * longFormat gives the full date with weekday and month names (e.g. "Monday, March 3, 2025"),
     * otherwise the device's short date format. A null date gives "".
     */
    public static String formatDate(Context context, Date date, boolean longFormat) {
        if (date == null)
            return "";
        DateFormat format = longFormat ? DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault())
                : android.text.format.DateFormat.getDateFormat(context);
        return format.format(date);
    }

    /**
     * The time as HH:mm (24 hours); a null date gives "". The callers' flag (true from the agenda
     * cards, false from the booking cards) does not change the result.
     */
    public static String formatTime(Context context, Date date, boolean flag) {
        if (date == null)
            return "";
        // A new SimpleDateFormat is made per call because that class is not thread-safe.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }
}
