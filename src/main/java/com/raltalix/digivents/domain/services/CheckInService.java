/*
 * Posts a check-in or check-out for a scanned QR code to the web API on a new thread and reports
 * back through a TaskCompleteHandler. Each call reads the current event's app and client keys to
 * build the auth value, so an event must already be loaded.
 */
package com.raltalix.digivents.domain.services;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.CarriedOutCheckIn;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.gateways.WebApiGateway;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Records check-in and check-out movements on the web API (CheckIn/setMovement). */
public class CheckInService {

    private final Digivents app;

    public CheckInService(Digivents app) {
        this.app = app;
    }

    /**
     * Sends the movement of the attendee identified by qrCode in the session, in the background.
     * The handler gets the server's answer ({EvtUser, Session}), or a WebApiError with the server's
     * text, an InternetConnectionException or another exception.
     */
    public void setMovement(final long sessionId, final long idUser, final String qrCode, final CarriedOutCheckIn.Source source,
                            final boolean isCheckIn, final TaskCompleteHandler<JsonElement> handler) {
        // Runs off the caller's thread because WebApiGateway.post blocks; the handler's post
        // methods deliver the outcome.
        new Thread(() -> {
            try {
                // Any exception while reading the event or its keys also ends in postFailure.
                Evento ev = app.getApplicationData().evento();
                String auth = WebApiGateway.getBasicAuthKey(ev.getDigiventsAppKey(), ev.getDigiventsClientKey());
                Map<String, Object> body = new HashMap<>();
                body.put("IdSessione", sessionId);
                body.put("QrCode", qrCode);
                body.put("Source", source);
                body.put("CheckIn", isCheckIn);
                // Timestamp taken on the device when the request is built, not when the server
                // receives it.
                body.put("Data", new Date());
                // Asks for a raw JsonElement, so the caller picks out the fields it needs; the
                // anonymous TypeToken subclass carries the generic type.
                handler.postSuccess(WebApiGateway.post(app, auth, "CheckIn/setMovement", body, new TypeToken<JsonElement>() { }));
            } catch (Exception e) {
                handler.postFailure(e);
            }
        }).start();
    }
}
