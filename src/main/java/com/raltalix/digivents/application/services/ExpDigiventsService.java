/*
 * Checks a JWT's expiry locally and fetches a new token from the server, blocking the caller until
 * the request on a separate thread has finished.
 */
package com.raltalix.digivents.application.services;

import android.util.Base64;

import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/** The live-chat login: a JWT for an event user. */
public class ExpDigiventsService {

    /** True when the token must be renewed: none, unreadable, or past its {@code exp}. */
    public static boolean checkTokenExpiration(String token) {
        if (token == null || token.isEmpty()) {
            return true;
        }
        try {
            // A JWT is three dot-separated Base64url parts, and the middle one is the JSON
            // payload. A token without a dot fails here with an index exception, which counts as
            // expired.
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8);
            long exp = JsonParser.parseString(payload).getAsJsonObject().get("exp").getAsLong();
            // exp is in seconds: an exp of 1,700 becomes 1,700,000 ms, and the token counts as
            // expired from that instant on.
            return exp * 1000 <= System.currentTimeMillis();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /**
     * Logs the user in to the event with this code; returns the JWT, or throws the server's error.
     * The request runs on a worker thread and is awaited, since callers are on the main thread.
     */
    public static String login(String user, String password, String eventCode) throws Exception {
        FutureTask<ServiceResponse<String>> task = new FutureTask<>(() -> ServiceFactory.getService().loginJwt(user, password, eventCode).execute().body());
        new Thread(task, "digivents-jwt").start();
        ServiceResponse<String> res;
        try {
            res = task.get();
        } catch (ExecutionException e) {
            // Unwraps the request's own exception, such as an IOException, so callers see it
            // rather than the wrapper.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        // Retrofit's body() is null when the HTTP status is not 2xx, and that case ends here as
        // "login failed".
        if (res == null || !"ok".equalsIgnoreCase(res.status)) {
            throw new Exception(res != null ? res.error : "login failed");
        }
        return res.result;
    }
}
