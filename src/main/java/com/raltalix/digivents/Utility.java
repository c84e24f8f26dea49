/*
 * Collects the static helpers the screens share: dialogs and toasts, preferences, urls and
 * placeholders, link routing, list taps, QR codes and fonts. Preference access uses the same store
 * as Preferences. Url building and placeholder expansion draw on the event's application data.
 * Most helpers reach shared state by casting the context's application to Digivents, so they need
 * a context from this app. Opening follows layers: aperturaDiretta first tries handleComplexUrl,
 * which first tries the deep links, and only then picks a viewer by the url's extension.
 */
package com.raltalix.digivents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.digivents.activities.DeaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.ImageViewActivity;
import com.raltalix.digivents.activities.NetworkingActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.activities.PdfViewerActivity;
import com.raltalix.digivents.activities.TipoOggettoListaActivity;
import com.raltalix.digivents.activities.VideoActivity;
import com.raltalix.digivents.activities.ViewProfileActivity;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.Oggetto;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.Statistica;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.adapters.TypefacedDynamicAdapter;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

/** Helpers shared by the screens. */
public final class Utility {

    private Utility() {
    }

    /** The screen size in pixels; a null context means the system's display. */
    public static Point getDisplaySize(Context context) {
        // widthPixels and heightPixels follow the current orientation, so the two values swap when
        // the device rotates.
        DisplayMetrics metrics = (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The display density; a null context means the system's display. */
    public static float getDensity(Context context) {
        return (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics().density;
    }

    /** Sets the colour of every TextView in the group, at any depth. A null group does nothing. */
    public static void setViewGroupTextColor(ViewGroup group, int color) {
        if (group == null) {
            return;
        }
        // Depth-first walk: a TextView is coloured, any other ViewGroup is walked in turn, and all
        // other views are left alone.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ViewGroup) {
                setViewGroupTextColor((ViewGroup) child, color);
            }
        }
    }

    /**
     * Reads string values only; a key that Preferences wrote as another type throws
     * ClassCastException here. An absent key gives null.
     */
    public static String loadUserPreference(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveUserPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Opens the same file as Preferences.FILE through the application context, so keys are shared
     * with that class.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(Preferences.FILE, Context.MODE_PRIVATE);
    }

    /** A blocking GET; the body as text. */
    public static String sendRequestGet(String url) throws IOException {
        // Blocks the calling thread, so it must run off the main thread; try-with-resources closes
        // the Response. Any status outside 2xx becomes an IOException that carries the code and
        // the url.
        try (Response response = ServiceFactory.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // string() reads the whole body into memory and decodes it with the response's
            // charset.
            return response.body().string();
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToast(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showAlert(Context context, int message) {
        showAlert(context, context.getString(message));
    }

    public static void showAlert(Context context, int message, DialogInterface.OnClickListener onOk) {
        showAlert(context, context.getString(R.string.app_name), context.getString(message), onOk);
    }

    public static void showAlert(Context context, String message) {
        showAlert(context, context.getString(R.string.app_name), message, null);
    }

    /**
     * Not cancelable, so the dialog closes only through OK; a null onOk simply dismisses it.
     */
    public static void showAlert(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }

    /** A confirmation dialog with an optional view, OK and Cancel. */
    public static void showInputDialog(Context context, int message, View view,
                                       DialogInterface.OnClickListener onOk, DialogInterface.OnClickListener onCancel) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onCancel)
                .show();
    }

    /** A shown, indeterminate wait dialog. */
    public static ProgressDialog showWaitDialog(Context context, boolean cancelable) {
        // The dialog is indeterminate. The caller owns the returned dialog and must dismiss it.
        return ProgressDialog.show(context, context.getString(R.string.app_name),
                context.getString(R.string.please_wait), true, cancelable);
    }

    /**
     * Assumes the application object is Digivents; any other Application throws
     * ClassCastException, and every helper that calls this shares that requirement.
     */
    private static Digivents app(Context context) {
        return (Digivents) context.getApplicationContext();
    }

    // ---- Object fields that set up the web page ----

    private static final String[] BACK_BUTTON_KEYS = {"Pulsante indietro", "Back button", "Botón atrás"};
    /**
     * Each array lists the same field name in several languages. firstValue returns the first
     * non-blank value, checking keys in this order.
     */
    private static final String[] TOOLBAR_POSITION_KEYS = {"Posizione toolbar", "Toolbar position", "Posición toolbar"};

    /** "S" (show the back button) or "N", from the object's back-button field; "S" when it has none. Never null. */
    public static String getBackButtonVisibleFromObjKeySet(Map<String, Object> obj) {
        // For example, a field "Back button" = "No" gives "N", while "yes", a blank value or no
        // field at all gives "S".
        return backButton(obj == null ? null : firstValue(obj::get, BACK_BUTTON_KEYS));
    }

    public static String getBackButtonVisibleFromObjKeySet(Oggetto obj) {
        return backButton(obj == null ? null : firstValue(obj::attrValueByName, BACK_BUTTON_KEYS));
    }

    /** "top", "bottom" or "none" from the object's toolbar field; null (= bottom) when it has none. */
    public static String getHtmlToolbarPositionFromObjKeySet(Map<String, Object> obj) {
        return toolbarPosition(obj == null ? null : firstValue(obj::get, TOOLBAR_POSITION_KEYS));
    }

    public static String getHtmlToolbarPositionFromObjKeySet(Oggetto obj) {
        return toolbarPosition(obj == null ? null : firstValue(obj::attrValueByName, TOOLBAR_POSITION_KEYS));
    }

    /**
     * A value of only spaces is skipped like a missing one, so a blank Italian field lets the
     * English one decide.
     */
    private static Object firstValue(Function<String, Object> get, String[] keys) {
        for (String key : keys) {
            Object value = get.apply(key);
            if (value != null && !value.toString().trim().isEmpty()) return value;
        }
        return null;
    }

    private static String backButton(Object value) {
        String v = value == null ? "" : value.toString().trim().toLowerCase(Locale.ROOT);
        // Only explicit negatives hide the button: "n", "no", "false" or "0", ignoring case and
        // surrounding spaces. Any other text, e.g. "maybe", shows it.
        return v.equals("n") || v.equals("no") || v.equals("false") || v.equals("0") ? "N" : "S";
    }

    private static String toolbarPosition(Object value) {
        String v = value == null ? "" : value.toString().trim().toLowerCase(Locale.ROOT);
        // For example, " Top " gives "top", but "middle" gives null, the same result as no field.
        return v.equals("top") || v.equals("bottom") || v.equals("none") ? v : null;
    }

    /** The value of the object's field marked as title ("field@@titolo"), or "". */
    public static String titolo(Map<String, Object> obj) {
        // Looks for a plain field name whose companion key name@@titolo maps to Boolean.TRUE. Keys
        // are checked in the map's own iteration order, so with several title fields the winner
        // depends on the map type. A null field value gives "null" through String.valueOf.
        for (String key : obj.keySet()) {
            if (!key.contains("@@") && Boolean.TRUE.equals(obj.get(key + "@@titolo"))) return String.valueOf(obj.get(key));
        }
        return "";
    }

    // ---- Urls and files ----

    public static boolean isUrlImage(String url) {
        return hasExtension(url, "jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    public static boolean isUrlPdf(String url) {
        return hasExtension(url, "pdf");
    }

    public static boolean isUrlVideo(String url) {
        return hasExtension(url, "mp4", "m4v", "3gp", "webm", "mkv", "mov", "m3u8");
    }

    private static boolean hasExtension(String url, String... extensions) {
        if (url == null) return false;
        // The query and fragment are cut off before the check, e.g. "/a/B.PDF?x=1" becomes
        // "/a/b.pdf" and matches pdf. A name without a dot-extension never matches.
        String path = url.split("[?#]")[0].toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (path.endsWith("." + ext)) return true;
        }
        return false;
    }

    /** The last segment of a path or url, without its query. */
    public static String getFileNameFromPath(String path) {
        if (path == null) return "";
        String p = path.split("[?#]")[0];
        // lastIndexOf gives -1 when there is no slash, so adding 1 gives 0 and the whole string is
        // returned; a trailing slash gives "".
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The MIME type for a file name, by its extension. */
    public static String getContentType(String fileName) {
        String name = getFileNameFromPath(fileName).toLowerCase(Locale.ROOT);
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        // Without a dot, lastIndexOf gives -1 and the whole name is tried as the extension.
        // Unknown types fall back to URLConnection's table, then to application/octet-stream.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1));
        if (type == null) type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    /** The full url of an image value (a server path gets BASE_URL); "" when there is none. The server keeps one size. */
    public static String drawableUrl(String value, int size) {
        if (value == null || value.trim().isEmpty()) return "";
        // Absolute http, https or file urls pass through unchanged, matched case-insensitively.
        // Anything else is joined to BASE_URL with a slash added when the value lacks one, e.g.
        // "img/a.png" gives BASE_URL + "/img/a.png".
        return value.matches("(?i)^(https?|file):.*") ? value : ApplicationData_V2.BASE_URL + (value.startsWith("/") ? "" : "/") + value;
    }

    /** Ensures {@code name=value} in the url's query: the value is replaced, or the parameter added. */
    public static String checkUrlParameters(String url, String name, String value) {
        if (url == null) return null;
        // The name is quoted so that regex characters in it match literally. A match keeps the
        // leading ? or & and covers the old value up to the next & or #.
        Matcher m = Pattern.compile("([?&])" + Pattern.quote(name) + "=[^&#]*", Pattern.CASE_INSENSITIVE).matcher(url);
        // For example, "a?x=1&lang=it#top" with lang and en gives "a?x=1&lang=en#top". The name is
        // written in the case the caller gives.
        if (m.find()) return url.substring(0, m.start()) + m.group(1) + name + "=" + value + url.substring(m.end());
        int hash = url.indexOf('#');
        String base = hash >= 0 ? url.substring(0, hash) : url;
        // Without a match the parameter goes before any fragment, joined with ? or & as the query
        // requires, e.g. "a#top" gives "a?lang=en#top". The value is inserted exactly as given,
        // with no encoding.
        return base + (base.contains("?") ? "&" : "?") + name + "=" + value + (hash >= 0 ? url.substring(hash) : "");
    }

    /** Adds the app's standard parameters (user, user id, language, event, device id) that the url lacks. */
    public static String buildQueryString(Context context, String url) {
        if (url == null) return null;
        ApplicationData_V2 d = app(context).getApplicationData();
        String[][] params = {{"DIGIVENTS_LOGGED_USER", d.USER() != null ? d.USER() : ""},
                {"DIGIVENTS_LOGGED_USER_ID", String.valueOf(d.ID_USER())}, {"DIGIVENTS_DEVICE_LANGUAGE", d.LINGUA},
                {"IdEvento", String.valueOf(d.ID_EVENTO())}, {"UDID", getDeviceId(context)}};
        for (String[] p : params) {
            // A parameter that is already present, with any value and in any case, is left alone,
            // so a url's own IdEvento wins over the app's.
            if (!Pattern.compile("[?&]" + p[0] + "=", Pattern.CASE_INSENSITIVE).matcher(url).find()) {
                // Values are percent-encoded with Uri.encode, e.g. a user name "a b" becomes
                // "a%20b".
                url = checkUrlParameters(url, p[0], Uri.encode(p[1]));
            }
        }
        return url;
    }

    /** A stable id of this installation. */
    public static String getDeviceId(Context context) {
        SharedPreferences p = prefs(context);
        String id = p.getString("DEVICE_ID", null);
        if (id == null) {
            // The first call stores ANDROID_ID, or a random UUID when the platform gives none, in
            // the shared preferences. Later calls return that saved value, even if ANDROID_ID
            // changes.
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) id = UUID.randomUUID().toString();
            p.edit().putString("DEVICE_ID", id).apply();
        }
        return id;
    }

    /**
     * Replaces the user's placeholders, case-insensitively: [[NOME]], [[COGNOME]], [[FULLNAME]],
     * [[EMAIL]], [[AZIENDA]], [[ID]], [[USERKEY]], [[QRCODE]] (empty without a user), plus
     * [[IDEVENTO]] and [[LINGUA]]. A null text gives null.
     */
    public static String replaceUserVars(Context context, EvtUser user, String text) {
        // Text without "[[" is returned unchanged and skips every replacement.
        if (text == null || !text.contains("[[")) return text;
        // LinkedHashMap keeps the replacement order. A missing user or a null field turns its
        // placeholder into an empty string instead of leaving it in the text.
        Map<String, Object> vars = new LinkedHashMap<>();
        vars.put("NOME", user != null ? user.getNome() : null);
        vars.put("COGNOME", user != null ? user.getCognome() : null);
        vars.put("FULLNAME", user != null ? user.getFullName() : null);
        vars.put("EMAIL", user != null ? user.getEmail() : null);
        vars.put("AZIENDA", user != null ? user.getAzienda() : null);
        vars.put("ID", user != null ? user.getId() : null);
        vars.put("USERKEY", user != null ? user.getUserKey() : null);
        vars.put("QRCODE", user != null ? user.getQrCode() : null);
        // Without a context, the event and language placeholders stay in the text.
        if (context != null) {
            vars.put("IDEVENTO", app(context).getApplicationData().ID_EVENTO());
            vars.put("LINGUA", app(context).getApplicationData().LINGUA);
        }
        for (Map.Entry<String, Object> v : vars.entrySet()) {
            // quoteReplacement keeps $ and backslashes in the values literal; without it,
            // replaceAll would treat them as group references.
            text = text.replaceAll("(?i)\\[\\[" + v.getKey() + "\\]\\]", Matcher.quoteReplacement(v.getValue() != null ? v.getValue().toString() : ""));
        }
        return text;
    }

    /**
     * Expands a "[[DGV_...]]" url: [[DGV_BASE_URL]], [[DGV_API_URL]], [[DGV_PUBLIC_URL]],
     * [[DGV_ID_EVENTO]], [[DGV_ID_USER]], [[DGV_LINGUA]], [[DGV_UDID]], then the user's
     * placeholders. A result that is a server path gets BASE_URL.
     */
    public static String buildUrlFromPlaceholder(Digivents app, String value) {
        if (value == null) return null;
        ApplicationData_V2 d = app.getApplicationData();
        // DGV_ placeholders are replaced first and the user ones after, so a DGV_ value that
        // itself contains a user placeholder is expanded as well.
        String[][] vars = {{"BASE_URL", ApplicationData_V2.BASE_URL}, {"API_URL", ApplicationData_V2.DIGIVENTS_API_URL},
                {"PUBLIC_URL", ApplicationData_V2.PUBLIC_PAHT_URL}, {"ID_EVENTO", String.valueOf(d.ID_EVENTO())},
                {"ID_USER", String.valueOf(d.ID_USER())}, {"LINGUA", d.LINGUA}, {"UDID", getDeviceId(app)}};
        for (String[] v : vars) {
            value = value.replaceAll("(?i)\\[\\[DGV_" + v[0] + "\\]\\]", Matcher.quoteReplacement(v[1]));
        }
        value = replaceUserVars(app, d.USER_FULL(), value);
        // Only a leading slash counts as a server path. For example,
        // "/app/x.asp?e=[[DGV_ID_EVENTO]]" with event 12 becomes BASE_URL + "/app/x.asp?e=12".
        return value.startsWith("/") ? ApplicationData_V2.BASE_URL + value : value;
    }

    /** Removes diacritics; null gives "". */
    public static String stripAccent(String text) {
        if (text == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, which \p{M} then
        // removes, e.g. "Caffè" becomes "Caffe".
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** A server error code ("005 ...") as the app's text, as DeaActivity.getStringByErrorMessage maps it. */
    public static String getErrorString(Context context, String error) {
        // null and strings shorter than three characters are returned unchanged, with no lookup.
        return error == null || error.length() < 3 ? error : DeaActivity.getStringByErrorMessage(context, error);
    }

    /**
     * Loads an image from a local path, or a url (a server path gets BASE_URL) through the file
     * cache, decoded at 1/sample of its size.
     */
    public static Drawable createDrawable(Digivents app, String urlOrPath, int sample) throws Exception {
        byte[] bytes;
        File file = new File(urlOrPath);
        // An existing local file is read directly. Anything else, including a path that does not
        // exist, is treated as a url and fetched through IoUtils.getFile after drawableUrl.
        if (file.isFile()) {
            bytes = java.nio.file.Files.readAllBytes(file.toPath());
        } else {
            bytes = IoUtils.getFile(app, drawableUrl(urlOrPath, 0));
        }
        if (bytes == null || bytes.length == 0) throw new IOException("No image at " + urlOrPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample below 1 is raised to 1. For example, sample 4 decodes a 2000x1000 image as
        // 500x250, a quarter of each side.
        options.inSampleSize = Math.max(1, sample);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // decodeByteArray returns null for data it cannot decode, and that case becomes an
        // IOException here.
        if (bitmap == null) throw new IOException("Not an image: " + urlOrPath);
        return new BitmapDrawable(app.getResources(), bitmap);
    }

    /** The image at full size. */
    public static Drawable createDrawable(Digivents app, String urlOrPath) throws Exception {
        return createDrawable(app, urlOrPath, 1);
    }

    /**
     * The current user's QR code: their QrCode, or GOAPP_CHECKIN_idEvento_0_idUser (the user id
     * in the fifth field, where the scanners read it).
     */
    public static Bitmap generateMyQrCode(Activity act) {
        ApplicationData_V2 d = app(act).getApplicationData();
        EvtUser user = d.USER_FULL();
        // A non-empty stored QR code wins. Otherwise the code is built, e.g. event 12 and user 345
        // give GOAPP_CHECKIN_12_0_345; without a full user, ID_USER supplies the id.
        String code = user != null && user.getQrCode() != null && !user.getQrCode().isEmpty() ? user.getQrCode()
                : "GOAPP_CHECKIN_" + d.ID_EVENTO() + "_0_" + (user != null ? user.getId() : d.ID_USER());
        // 240 dp converted to pixels, e.g. 720 px at density 3.
        int size = Math.round(240 * getDensity(act));
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A quiet zone of one module, instead of ZXing's default of four, leaves more of the
        // bitmap for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                // Row-major fill at index y*w+x: black for set modules, white elsewhere.
                for (int x = 0; x < w; x++) pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException e) {
            // A WriterException, e.g. for content too long to encode, is rethrown unchecked, so
            // callers handle no checked exception.
            throw new IllegalStateException(e);
        }
    }

    // ---- Opening things ----

    /**
     * Handles the urls the app opens itself: its deep links, market:// and intent:// links.
     * False for null or any other url.
     */
    public static boolean handleComplexUrl(Activity act, String url, TipoOggetto to, int mode) {
        if (url == null) return false;
        // Deep links are tried first, and they claim any url with the event's scheme, even one
        // with an unknown path.
        if (handleDigiventsDeepLink(act, null, url)) return true;
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("market://") && !lower.startsWith("intent://")) return false;
        try {
            act.startActivity(lower.startsWith("intent://") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Opens digivents&lt;ID_EVENTO&gt;:// links: oggetto/&lt;id&gt;, tipooggetto/&lt;id&gt;,
     * funzione/&lt;id&gt; and networking. True for any link of the event's scheme.
     */
    public static boolean handleDigiventsDeepLink(Activity act, Statistica stat, String url) {
        ApplicationData_V2 d = app(act).getApplicationData();
        if (url == null || !url.toLowerCase(Locale.ROOT).startsWith("digivents" + d.ID_EVENTO() + "://")) return false;
        Uri uri = Uri.parse(url);
        long id = 0;
        try {
            // The id is the path with every slash removed, e.g. "/7" gives 7. A missing or
            // non-numeric path leaves 0.
            id = Long.parseLong(uri.getPath().replace("/", ""));
        } catch (Exception e) {
        }
        Intent i = null;
        TipoOggetto to = null;
        // Hosts are matched in lowercase. An unknown host, or an id that is not found, leaves i
        // null, yet the method still calls avviaActivity and returns true.
        switch (uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "") {
            case "oggetto":
                if (id > 0) i = new Intent(act, OggettoActivity.class).putExtra("IdOggetto", id);
                break;
            case "networking":
                i = new Intent(act, NetworkingActivity.class);
                break;
            case "tipooggetto":
                to = d.findTipoOggetto(id);
                if (to != null) i = DeaActivity.createIntentForTO(act, to);
                break;
            case "funzione":
                Funzione f = d.findFunzione(id);
                // Inside a DeaActivity the function is turned into that activity's own intent;
                // anywhere else, a list screen gets the function id.
                if (f != null) i = act instanceof DeaActivity ? ((DeaActivity) act).createIntentForToFromFunzione(f)
                        : new Intent(act, TipoOggettoListaActivity.class).putExtra("IdFunzione", id);
                break;
            default:
        }
        // Reached from every branch, and it gets a null intent when nothing was found.
        DeaActivity.avviaActivity(act, stat, to, i);
        return true;
    }

    /**
     * Opens links that point at the app's own content natively: urls whose query names a loaded
     * object (idoggetto) or module (idtipooggetto). True when one was opened. Deep links and profile
     * links (profilo.asp) are left to the caller: HtmlActivity handles its own (instagram included) after this.
     */
    public static boolean openActivityFromLink(Activity act, String url) {
        // Profile links always return false here, so the caller deals with them.
        if (url == null || url.toLowerCase().contains("profilo.asp")) return false;
        ApplicationData_V2 d = app(act).getApplicationData();
        long idOggetto = queryLong(url, "idoggetto");
        // An object id counts only when that object is loaded in the application data; otherwise
        // the module id is tried next.
        if (idOggetto > 0 && d.findOggetto(idOggetto) != null) {
            act.startActivity(new Intent(act, OggettoActivity.class).putExtra("IdOggetto", idOggetto));
            return true;
        }
        long idTipoOggetto = queryLong(url, "idtipooggetto");
        TipoOggetto to = idTipoOggetto > 0 ? d.findTipoOggetto(idTipoOggetto) : null;
        if (to == null) return false;
        DeaActivity.avviaActivity(act, null, to, DeaActivity.createIntentForTO(act, to));
        return true;
    }

    private static long queryLong(String url, String name) {
        // Only digits after name= are read, and the first occurrence wins, e.g.
        // "?a=1&idOggetto=55" gives 55. The [?&] prefix keeps idoggetto from matching inside
        // idtipooggetto. A number beyond long range throws NumberFormatException.
        Matcher m = Pattern.compile("[?&]" + name + "=(\\d+)", Pattern.CASE_INSENSITIVE).matcher(url);
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /**
     * Opens an object with a "Url" directly: a PDF, image or video in its viewer, anything else
     * as a web page. False (nothing opened) when the object has no Url.
     */
    public static boolean aperturaDiretta(Activity act, TipoOggetto to, Map<String, Object> obj) {
        // Only a non-blank String Url qualifies; other types, such as a number, give false.
        if (obj == null || !(obj.get("Url") instanceof String) || ((String) obj.get("Url")).trim().isEmpty()) return false;
        String url = (String) obj.get("Url");
        if (handleComplexUrl(act, url, to, 0)) return true;
        // The type checks below use the url as given, while the viewers receive the full url, with
        // BASE_URL prefixed for server paths.
        String full = url.startsWith("/") ? ApplicationData_V2.BASE_URL + url : url;
        Intent i;
        // Checked in a fixed order: pdf, then image, then video. A url that matches none opens in
        // HtmlActivity with the object's toolbar and back-button settings.
        if (isUrlPdf(url)) {
            i = new Intent(act, PdfViewerActivity.class).putExtra("pdf", full);
        } else if (isUrlImage(url)) {
            i = new Intent(act, ImageViewActivity.class).putExtra("image", full);
        } else if (isUrlVideo(url)) {
            i = new Intent(act, VideoActivity.class).putExtra("urlVideo", full);
        } else {
            i = new Intent(act, HtmlActivity.class).putExtra("url", full)
                    .putExtra("TOOLBAR_POSITION", getHtmlToolbarPositionFromObjKeySet(obj))
                    .putExtra(DeaActivity.PARAM_BACK_BUTTON_VISIBLE, getBackButtonVisibleFromObjKeySet(obj));
        }
        i.putExtra("titolo", titolo(obj));
        DeaActivity.avviaActivity(act, null, to, i);
        return true;
    }

    /**
     * Adds to ll a ListView of the objects (a TypefacedDynamicAdapter, set directly). A tap opens
     * the object (directly when it has a Url), a ViewProfile row the attendee's profile, and a
     * repository row ("fabipdf") its document.
     */
    public static ListView buildObjectList(final Activity act, LinearLayout ll, List<Map<String, Object>> items,
                                           final long idTipoOggetto, boolean showArrow, boolean albero) {
        ListView lv = new ListView(act);
        lv.setAdapter(new TypefacedDynamicAdapter(act, items));
        // The tapped row's map comes from the adapter. There are three cases: ViewProfile rows,
        // repository rows with fabipdf and no Id, and all the others.
        lv.setOnItemClickListener((parent, view, position, id) -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> obj = (Map<String, Object>) parent.getItemAtPosition(position);
            // Id may be of any type, but its text must parse as a long, or the tap throws
            // NumberFormatException.
            long idOggetto = obj.get("Id") != null ? Long.parseLong(obj.get("Id").toString()) : 0;
            if ("ViewProfile".equals(obj.get("objType"))) {
                act.startActivity(new Intent(act, ViewProfileActivity.class).putExtra("idm", idOggetto));
            } else if (obj.get("fabipdf") != null && idOggetto == 0) {
                List<FsEntry> fs = app(act).getApplicationData().findFsEntry(obj.get("fabipdf").toString());
                // The first repository entry for the fabipdf key supplies the url; without one,
                // the key itself is used as the url.
                String url = fs != null && !fs.isEmpty() ? fs.get(0).getUrl() : obj.get("fabipdf").toString();
                act.startActivity(new Intent(act, PdfViewerActivity.class).putExtra("pdf", drawableUrl(url, 0)).putExtra("titolo", titolo(obj)));
            } else {
                Object idTo = obj.get("IdTipoOggetto");
                // The row's own IdTipoOggetto, when present, wins over the list's idTipoOggetto.
                listViewOggettiItemClick(act, idOggetto, idTo != null ? Long.parseLong(idTo.toString()) : idTipoOggetto);
            }
        });
        ll.addView(lv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return lv;
    }

    /** Opens a related object: directly when it has a Url, otherwise its object page. */
    public static void listViewOggettiItemClick(Activity act, long idOggetto, long idTipoOggetto) {
        ApplicationData_V2 d = app(act).getApplicationData();
        // aperturaDiretta returns false for objects without a Url and for ids that are not loaded,
        // so both of those open the object page.
        if (!aperturaDiretta(act, d.findTipoOggetto(idTipoOggetto), d.findOggetto(idOggetto))) {
            act.startActivity(new Intent(act, OggettoActivity.class).putExtra("IdOggetto", idOggetto));
        }
    }

    /** The web page of a SOCIAL module: its first object's Url. */
    public static Intent createIntentModuloSocial(Activity act, TipoOggetto to) {
        // A module without objects gives an empty url instead of failing. The empty map then
        // yields the default back button "S" and a null toolbar position.
        Map<String, Object> obj = to.getOggetti().isEmpty() ? new HashMap<String, Object>() : to.getOggetti().get(0);
        return new Intent(act, HtmlActivity.class)
                .putExtra("url", obj.get("Url") != null ? obj.get("Url").toString() : "")
                .putExtra("isModuloSocial", true)
                .putExtra("titolo", to.getLabelTipoOggetto())
                .putExtra("TOOLBAR_POSITION", getHtmlToolbarPositionFromObjKeySet(obj))
                .putExtra(DeaActivity.PARAM_BACK_BUTTON_VISIBLE, getBackButtonVisibleFromObjKeySet(obj));
    }

    /** Opens the SMS composer for the phone number with the body. */
    public static void composeMessage(Activity act, String body, String phone) {
        // smsto: with an empty number opens the composer with no recipient, and sms_body prefills
        // the text. When no SMS app exists, the failure is only logged.
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (phone != null ? phone : "")));
        i.putExtra("sms_body", body);
        try {
            act.startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** True when all permissions are granted; otherwise requests the missing ones with the code. */
    public static boolean checkPermissions(Activity act, int requestCode, String... permissions) {
        // Only the missing permissions are requested. The answer arrives later in the activity's
        // onRequestPermissionsResult with requestCode, so a false return means "wait", not
        // "denied".
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(act, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /** The check-in session's name and times, in a dialog. */
    public static void showBookingSessionView(Activity act, long idSessioneCheckin) {
        SessioneCheckin s = app(act).getApplicationData().findSessioneCheckin(idSessioneCheckin);
        if (s == null) return;
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        Date start = s.getSessione_ValidoDal();
        String message = s.getNome() + (start == null ? "" : "\n" + f.format(start)
                + (s.getSessione_ValidoAl().after(start) ? " - " + f.format(s.getSessione_ValidoAl()) : ""));
        showAlert(act, act.getString(R.string.session), message, null);
    }

    // ---- Fonts and colours ----

    private static Typeface regular, bold;

    /**
     * Both fonts are loaded on the first call and cached for the process. If either asset fails to
     * load, both fall back to the system defaults.
     */
    private static Typeface typeface(Context context, boolean isBold) {
        if (regular == null) {
            Digivents app = app(context);
            try {
                regular = Typeface.createFromAsset(app.getAssets(), app.getFontRegularName());
                bold = Typeface.createFromAsset(app.getAssets(), app.getFontBoldName());
            } catch (RuntimeException e) {
                regular = Typeface.DEFAULT;
                bold = Typeface.DEFAULT_BOLD;
            }
        }
        return isBold ? bold : regular;
    }

    public static void setTextViewTypeface(TextView tv) {
        tv.setTypeface(typeface(tv.getContext(), false));
    }

    public static void setTextViewColor(TextView tv, int color) {
        tv.setTextColor(color);
    }

    /** The app's font on every TextView of the group (bold for those tagged "...@@titolo"); FontAwesome views keep theirs. */
    public static void setAppFont(ViewGroup group, Context context) {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // TextAwesome is also a TextView, so it is excluded here to keep its icon font. Other
            // TextViews get the bold or regular font according to their tag.
            if (child instanceof TextView && !(child instanceof TextAwesome)) {
                Object tag = child.getTag();
                ((TextView) child).setTypeface(typeface(context, tag instanceof String && ((String) tag).endsWith("@@titolo")));
            } else if (child instanceof ViewGroup) {
                setAppFont((ViewGroup) child, context);
            }
        }
    }
}
