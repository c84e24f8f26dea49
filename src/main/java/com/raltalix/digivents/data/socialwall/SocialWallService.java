/*
 * Posts the user's audio link for the current event, taking the user, the event and the auth
 * cookie from the application and its saved preferences.
 */
package com.raltalix.digivents.data.socialwall;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.common.types.OnError;
import com.raltalix.digivents.common.types.OnSuccess;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The event's social wall on the server. */
public class SocialWallService {

    private final Digivents app;

    public SocialWallService(Digivents app) {
        this.app = app;
    }

    /** Sends the url of the user's recorded audio, in the background; the callbacks run off the UI thread. */
    public void sendAudio604Async(final String audioUrl, final OnSuccess<Void> onSuccess, final OnError onError) {
        // The request runs synchronously inside this thread, so the caller returns at once.
        new Thread(() -> {
            try {
                Map<String, Object> body = new HashMap<>();
                body.put("IdUser", app.getApplicationData().ID_USER());
                body.put("Url", audioUrl);
                ServiceResponse<Object> r = ServiceFactory.getService().sendSocialWallAudio(Utility.loadUserPreference(app, "AUTH_COOKIE"),
                        app.getApplicationData().ID_EVENTO(), body).execute().body();
                // A null body, as on a non-2xx reply, or a status other than "ok" becomes an
                // IOException passed to onError.
                if (r == null || !"ok".equalsIgnoreCase(r.status)) throw new IOException(r != null ? r.error : "No answer");
                // Because this call is inside the try, an exception thrown by onSuccess also
                // reaches onError.
                onSuccess.success(null);
            } catch (Exception e) {
                onError.error(e);
            }
        }).start();
    }
}
