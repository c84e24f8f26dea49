/*
 * Wraps one private SharedPreferences file as typed getter and setter pairs, behind a lazily
 * created singleton bound to the application context so it outlives any activity. Each setter
 * writes with apply(), which updates the in-memory values at once and saves to disk in the
 * background. So a getter called right after a setter already sees the new value. Utility opens
 * the same file name, so keys written there and here share one namespace.
 */
package com.raltalix.digivents;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences: one SharedPreferences store, also read and written by
 * {@link Utility#loadUserPreference} and {@link Utility#saveUserPreference}.
 * A getter has no argument; its setter has the same name and one argument.
 */
public class Preferences {

    /**
     * Shared with Utility.prefs. Changing it would split the store in two and lose the values
     * already saved.
     */
    public static final String FILE = "digivents";

    private static Preferences instance;

    private final SharedPreferences prefs;

    private Preferences(Context context) {
        // The application context is kept instead of the given one, so the singleton holds no
        // reference to an activity.
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * synchronized, so two threads asking at once still build only one instance. Any context
     * passed after the first call is ignored.
     */
    public static synchronized Preferences instance(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
        return instance;
    }

    /**
     * 0 means no event has been saved yet.
     */
    public long eventId() { return prefs.getLong("EVENT_ID", 0); }
    public void eventId(long value) { prefs.edit().putLong("EVENT_ID", value).apply(); }

    public void pushProviderAppKey(String value) { prefs.edit().putString("PUSH_PROVIDER_APP_KEY", value).apply(); }

    public boolean privacyAgreed() { return prefs.getBoolean("PRIVACY_AGREED", false); }
    public void privacyAgreed(boolean value) { prefs.edit().putBoolean("PRIVACY_AGREED", value).apply(); }

    public boolean audioRecorded() { return prefs.getBoolean("AUDIO_RECORDED", false); }
    public void audioRecorded(boolean value) { prefs.edit().putBoolean("AUDIO_RECORDED", value).apply(); }

    public String moduleToBadge() { return prefs.getString("MODULE_TO_BADGE", ""); }
    public void moduleToBadge(String value) { prefs.edit().putString("MODULE_TO_BADGE", value).apply(); }

    public int moduleToBadgeCount() { return prefs.getInt("MODULE_TO_BADGE_COUNT", 0); }
    public void moduleToBadgeCount(int value) { prefs.edit().putInt("MODULE_TO_BADGE_COUNT", value).apply(); }

    public boolean qrCodeReaderDirectOpen() { return prefs.getBoolean("QR_CODE_READER_DIRECT_OPEN", false); }
    public void qrCodeReaderDirectOpen(boolean value) { prefs.edit().putBoolean("QR_CODE_READER_DIRECT_OPEN", value).apply(); }

    public long checkInSessionId() { return prefs.getLong("CHECK_IN_SESSION_ID", 0); }
    public void checkInSessionId(long value) { prefs.edit().putLong("CHECK_IN_SESSION_ID", value).apply(); }

    /**
     * Unlike the other flags, this one reads true when it was never written.
     */
    public boolean isCheckInMovement() { return prefs.getBoolean("IS_CHECK_IN_MOVEMENT", true); }
    public void isCheckInMovement(boolean value) { prefs.edit().putBoolean("IS_CHECK_IN_MOVEMENT", value).apply(); }

    /**
     * null when no filter was ever saved.
     */
    public String checkInFilter() { return prefs.getString("CHECK_IN_FILTER", null); }
    public void checkInFilter(String value) { prefs.edit().putString("CHECK_IN_FILTER", value).apply(); }

    /**
     * Only a getter is given here; a key that was never written reads false.
     */
    public boolean allowEditPassword() { return prefs.getBoolean("ALLOW_EDIT_PASSWORD", false); }

    public long mediolanumWowTimestamp() { return prefs.getLong("MEDIOLANUM_WOW_TIMESTAMP", 0); }
    public void mediolanumWowTimestamp(long value) { prefs.edit().putLong("MEDIOLANUM_WOW_TIMESTAMP", value).apply(); }

    public String mediolanumMediaFile() { return prefs.getString("MEDIOLANUM_MEDIA_FILE", ""); }
    public void mediolanumMediaFile(String value) { prefs.edit().putString("MEDIOLANUM_MEDIA_FILE", value).apply(); }

    /**
     * Stored as a plain string; null until a token is set.
     */
    public String getJwtToken() { return prefs.getString("JWT_TOKEN", null); }
    public void setJwtToken(String value) { prefs.edit().putString("JWT_TOKEN", value).apply(); }

    /** The login cookie, under the key that {@code Utility.loadUserPreference(ctx, "AUTH_COOKIE")} reads. */
    public void authCookie(String value) { prefs.edit().putString("AUTH_COOKIE", value).apply(); }
}
