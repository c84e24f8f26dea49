package com.raltalix.digivents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.raltalix.digivents.application.services.ServiceFactory;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/** Helpers shared by the screens. */
public final class Utility {

    private Utility() {
    }

    /** The screen size in pixels; a null context means the system's display. */
    public static Point getDisplaySize(Context context) {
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
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            } else if (child instanceof ViewGroup) {
                setViewGroupTextColor((ViewGroup) child, color);
            }
        }
    }

    public static String loadUserPreference(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void saveUserPreference(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(Preferences.FILE, Context.MODE_PRIVATE);
    }

    /** A blocking GET; the body as text. */
    public static String sendRequestGet(String url) throws IOException {
        try (Response response = ServiceFactory.getHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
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
        return ProgressDialog.show(context, context.getString(R.string.app_name),
                context.getString(R.string.please_wait), true, cancelable);
    }
}
