/*
 * Holds the event's feature switches and a few display values as public mutable fields, in one
 * instance per app created in Digivents.onCreate. The values written here apply until downloaded
 * parameters replace them, so code that reads them before the download sees these defaults.
 */
package com.raltalix.digivents;

/**
 * Feature flags of the app. The event parameters downloaded from the server overwrite them
 * (see {@code ContentDownloader.readParametriEvento}).
 */
public class ConfigConstants {
    public boolean TABBED_AGENDA = false;
    public boolean NETWORKING = false;
    public boolean LEAD_RETRIEVAL = false;
    public boolean USE_QRCODE_LOGIN = false;
    public boolean USE_SOCIAL_LOGIN = false;
    public boolean ALLOW_NEW_USER = false;
    public String APP_TOPBAR_TITLE = null;
    public boolean USE_NEW_CHECKIN = true;
    public boolean LOGIN_WITH_PASSWORD = false;
    public boolean NEW_CHAT = false;
    public boolean SOCIAL_FILTER_POSTS = false;
    public long EVT_BBR = 0;
    public String QR_GAMIFICATION_URL = "";
    public boolean SHARE_PDF = true;
    public boolean BOOKMARKS = true;
    public int MAX_RATING = 5;
    public boolean ALLOW_CONTENT_RATING = false;
}
