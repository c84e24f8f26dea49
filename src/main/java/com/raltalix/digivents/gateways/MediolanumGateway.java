package com.raltalix.digivents.gateways;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.Evento;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** The Mediolanum web-API calls (event 453). */
public class MediolanumGateway {

    /**
     * Traces a use of the wow button, in the background, and stores the server's NextTimestamp in
     * prefs mediolanumWowTimestamp; a failure is only logged.
     */
    public static void traceWowButtonAsync(final Digivents digivents, final long idEvento, final String pass) {
        final Evento evento = digivents.getApplicationData().evento();
        if (evento == null) {
            return;
        }
        new Thread(() -> {
            Map<String, Object> body = new HashMap<>();
            body.put("IdEvento", idEvento);
            body.put("Pass", pass);
            body.put("Timestamp", new Date());
            try {
                JsonElement reply = WebApiGateway.post(digivents, WebApiGateway.getBasicAuthKey(evento.getDigiventsAppKey(), evento.getDigiventsClientKey()),
                        "Mediolanum/traceWowButton", body, new TypeToken<JsonElement>() { });
                // The server tells when the button may be used again (epoch second, UTC).
                digivents.getPrefHelper().mediolanumWowTimestamp(reply.getAsJsonObject().get("NextTimestamp").getAsLong());
            } catch (Exception e) {
                Log.w("MediolanumGateway", "wow button trace not sent", e);
            }
        }).start();
    }
}
