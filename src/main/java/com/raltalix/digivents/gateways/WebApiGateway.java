package com.raltalix.digivents.gateways;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The Digivents web API ({@code SERVER_URL + "/webapi/"}), called with an event's Basic-auth key. */
public class WebApiGateway {

    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

    /** The Gson shared by the API: dates as "yyyy-MM-dd'T'HH:mm:ss". */
    public static Gson gson() {
        return GSON;
    }

    /** The {@code Authorization} value for an event's app key and client key. */
    public static String getBasicAuthKey(String appKey, String clientKey) {
        return "Basic " + Base64.encodeToString((appKey + ":" + clientKey).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Blocking POST of {@code body} as JSON to {@code path}; the answer is read as {@code type}.
     * A server error with a {@code Message} becomes a {@link WebApiError}, any other failure an IOException.
     */
    public static <T> T post(Digivents digivents, String auth, String path, Map<String, Object> body, TypeToken<T> type) throws Exception {
        IoUtils.checkInternetConnection(digivents);
        Request request = new Request.Builder()
                .url(ApplicationData_V2.SERVER_URL + "/webapi/" + path)
                .header("Authorization", auth)
                .header("Accept-Language", digivents.getApplicationData().LINGUA)
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), GSON.toJson(body)))
                .build();
        try (Response response = ServiceFactory.getHttpClient().newCall(request).execute()) {
            String text = response.body() != null ? response.body().string() : "";
            if (response.isSuccessful()) {
                return GSON.fromJson(text, type.getType());
            }
            String message = null;
            try {
                JsonElement error = JsonParser.parseString(text).getAsJsonObject().get("Message");
                message = error != null ? error.getAsString() : null;
            } catch (RuntimeException notJson) {
                // no message: an IOException below
            }
            if (message == null) {
                throw new IOException("HTTP " + response.code() + " for " + path);
            }
            throw new WebApiError(message);
        }
    }

    /** An error answered by the web API. */
    public static class WebApiError extends Exception {
        private final String errorMessage;

        public WebApiError(String errorMessage) {
            super(errorMessage);
            this.errorMessage = errorMessage;
        }

        /** The server's error text. */
        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
