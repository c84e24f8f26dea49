/*
 * Writes, deletes and looks up events in the device calendar through the calendar content
 * provider, and checks the matching runtime permission before each call. The insert path picks a
 * calendar with findCalendarId, inserts the event row, and parses the new id from the returned
 * uri. Only after that does it add reminder rows that point at that id, so reminders never follow
 * a failed insert. Every public method catches RuntimeException from the resolver, logs it under
 * TAG and returns -1 instead.
 */
package com.raltalix.digivents;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.TimeZone;

/**
 * The device calendar through Android's calendar provider. Each method returns a value of zero or
 * less instead of throwing when the calendar permission is missing or the provider gives no cursor.
 */
public class CalendarUtils {

    private static final String TAG = "CalendarUtils";

    /**
     * Inserts an event in the device's primary calendar (the first visible one, else id 1).
     * status is an Events.STATUS_* value. needReminder adds a notification reminder and needMail an
     * e-mail reminder, 15 minutes before the start. Returns the new event id, or -1.
     */
    public static long pushAppointmentsToCalender(Activity act, String title, String description, String location,
                                                  int status, long startMillis, long endMillis,
                                                  boolean needReminder, boolean needMail, TimeZone timeZone) {
        if (!granted(act, Manifest.permission.WRITE_CALENDAR))
            return -1;
        try {
            ContentResolver cr = act.getContentResolver();
            ContentValues event = new ContentValues();
            // findCalendarId runs its own query inside this try, so a provider failure there also
            // ends in the catch below and gives -1.
            event.put(CalendarContract.Events.CALENDAR_ID, findCalendarId(act));
            event.put(CalendarContract.Events.TITLE, title);
            event.put(CalendarContract.Events.DESCRIPTION, description);
            event.put(CalendarContract.Events.EVENT_LOCATION, location);
            event.put(CalendarContract.Events.STATUS, status);
            event.put(CalendarContract.Events.DTSTART, startMillis);
            event.put(CalendarContract.Events.DTEND, endMillis);
            // The provider needs a zone for the event; a null timeZone falls back to the device's
            // default zone id.
            event.put(CalendarContract.Events.EVENT_TIMEZONE, (timeZone != null ? timeZone : TimeZone.getDefault()).getID());
            // HAS_ALARM is 1 exactly when at least one reminder row is added below, so the flag
            // matches the rows.
            event.put(CalendarContract.Events.HAS_ALARM, needReminder || needMail ? 1 : 0);
            Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, event);
            if (uri == null)
                return -1;
            // The returned uri ends with the new row id, e.g. .../events/42 gives 42. A null or
            // non-numeric segment throws NumberFormatException, a RuntimeException, so the catch
            // turns it into -1.
            long eventId = Long.parseLong(uri.getLastPathSegment());
            // Each flag adds its own Reminders row, so setting both flags gives two rows for the
            // same event.
            if (needReminder)
                addReminder(cr, eventId, CalendarContract.Reminders.METHOD_ALERT);
            if (needMail)
                addReminder(cr, eventId, CalendarContract.Reminders.METHOD_EMAIL);
            return eventId;
        } catch (RuntimeException e) {
            Log.w(TAG, "Calendar insert failed", e);
            return -1;
        }
    }

    /** Deletes the event; returns the number of rows deleted (0 or less when nothing was). */
    public static int deleteCalendarEntry(Activity act, long eventId) {
        if (!granted(act, Manifest.permission.WRITE_CALENDAR))
            return -1;
        try {
            // Matches by _ID through a bound argument, so at most the one row with that id is
            // deleted. A missing permission has already returned -1 before any call.
            return act.getContentResolver().delete(
                    CalendarContract.Events.CONTENT_URI, CalendarContract.Events._ID + " = ?",
                    new String[]{String.valueOf(eventId)});
        } catch (RuntimeException e) {
            Log.w(TAG, "Calendar delete failed", e);
            return -1;
        }
    }

    /** The id of a (not deleted) event starting exactly at startMillis, or -1. */
    public static long findEventInCalendarByStartDate(Activity act, long startMillis) {
        if (!granted(act, Manifest.permission.READ_CALENDAR))
            return -1;
        // try-with-resources closes the cursor on every path and skips closing when the provider
        // returns null.
        try (Cursor c = act.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.DTSTART + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
                new String[]{String.valueOf(startMillis)}, null)) {
            // With several events at the same start, the first row returned wins. No sort order is
            // given, so which one is not fixed. Rows flagged DELETED never count.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        } catch (RuntimeException e) {
            Log.w(TAG, "Calendar query failed", e);
            return -1;
        }
    }

    private static boolean granted(Activity act, String permission) {
        return ContextCompat.checkSelfPermission(act, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prefers a primary calendar among the visible ones (IS_PRIMARY DESC), then the lowest _ID.
     * With no visible calendar or a null cursor it falls back to id 1. Exceptions are not caught
     * here and reach the caller's catch.
     */
    private static long findCalendarId(Activity act) {
        try (Cursor c = act.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID},
                CalendarContract.Calendars.VISIBLE + " = 1", null,
                CalendarContract.Calendars.IS_PRIMARY + " DESC, " + CalendarContract.Calendars._ID)) {
            return c != null && c.moveToFirst() ? c.getLong(0) : 1;
        }
    }

    /**
     * Each reminder fires 15 minutes before DTSTART; method is one of the Reminders.METHOD_*
     * values. The insert's result is not checked.
     */
    private static void addReminder(ContentResolver cr, long eventId, int method) {
        ContentValues reminder = new ContentValues();
        reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
        reminder.put(CalendarContract.Reminders.METHOD, method);
        reminder.put(CalendarContract.Reminders.MINUTES, 15);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }
}
