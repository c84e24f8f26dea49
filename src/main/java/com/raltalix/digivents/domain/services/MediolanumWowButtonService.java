/*
 * Fetches the event's wow media on a new thread. It asks the web API for the media url, downloads
 * the file into the app's files directory and saves the local path in the preferences, then
 * reports on the main thread. Each step must succeed before the next one runs; any failure skips
 * the rest and reaches callback.error, so the stored path changes only after a download that
 * returned.
 */
package com.raltalix.digivents.domain.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.AsyncCallback;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The media of the wow button (event 453), kept on the device (its path in prefs mediolanumMediaFile). */
public class MediolanumWowButtonService {

    private final Digivents app;

    public MediolanumWowButtonService(Context context) {
        // Keeps the application context rather than the Context passed in, so holding the service
        // does not hold an Activity.
        this.app = (Digivents) context.getApplicationContext();
    }

    /**
     * In the background, asks the web API for the event's wow media ({@code Mediolanum/getWowMedia}
     * → {Url}), downloads it into the files dir and stores its path; then calls back done(true), or
     * error, on the main thread.
     */
    public void checkForMediaDownloadAsync(final AsyncCallback<Boolean> callback) {
        // Bound to the main looper, so done and error run on the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Evento ev = app.getApplicationData().evento();
                Map<String, Object> body = new HashMap<>();
                body.put("IdEvento", app.getApplicationData().ID_EVENTO());
                JsonObject media = WebApiGateway.post(app, WebApiGateway.getBasicAuthKey(ev.getDigiventsAppKey(), ev.getDigiventsClientKey()),
                        "Mediolanum/getWowMedia", body, new TypeToken<JsonObject>() { });
                // A missing "Url" key makes get return null, and getAsString then throws; that
                // exception reaches callback.error.
                String url = media.get("Url").getAsString();
                // A server-relative path such as "/media/file" is prefixed with the base url; full
                // urls are used as they are.
                if (url.startsWith("/")) url = ApplicationData_V2.BASE_URL + url;
                // Always targets the fixed name "wow" in the files directory.
                File file = IoUtils.downloadFile(app, url, new File(app.getFilesDir(), "wow"));
                // Saves the path of the file the download returned, and only after the download
                // has returned.
                app.getPrefHelper().mediolanumMediaFile(file.getPath());
                // Success always reports true; false is never passed here.
                main.post(() -> callback.done(true));
            } catch (Exception e) {
                main.post(() -> callback.error(e));
            }
        }).start();
    }
}
