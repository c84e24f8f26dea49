package com.raltalix.digivents.synchro;

import android.content.Context;

import com.raltalix.digivents.ConfigConstants;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.Evento;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads an event, its parameters and its content from the Digivents server, as the service
 * user (IoUtils.login). Every method blocks: call it on a worker thread.
 */
public class ContentDownloader {

    /** The current event ({@code ID_EVENTO()}). */
    public static Evento readEvento(Context context) throws Exception {
        final long id = app(context).getApplicationData().ID_EVENTO();
        return result(call(context, cookie -> ServiceFactory.getService().getEvento(cookie, id)));
    }

    /** The event with this code, or null when the code is unknown. */
    public static Evento readEvento(Context context, final String eventCode) throws Exception {
        ServiceResponse<Evento> res = call(context, cookie -> ServiceFactory.getService().getEventoByCode(cookie, eventCode));
        return "ok".equalsIgnoreCase(res.status) ? res.result : null;
    }

    /** The events of this client (all events when idCliente is 0 or less). */
    public static List<Evento> readEventi(Context context, final long idCliente) throws Exception {
        return result(call(context, cookie -> ServiceFactory.getService().getEventi(cookie, idCliente > 0 ? idCliente : null)));
    }

    /** Downloads the current event's parameters into {@code Digivents.getConfigConstants()}. */
    public static void readParametriEvento(Context context) throws Exception {
        Digivents digivents = app(context);
        final long id = digivents.getApplicationData().ID_EVENTO();
        Map<String, Object> parameters = result(call(context, cookie -> ServiceFactory.getService().getParametriEvento(cookie, id)));
        ConfigConstants config = digivents.getConfigConstants();
        for (Map.Entry<String, Object> e : parameters.entrySet()) {
            Field f;
            try {
                f = ConfigConstants.class.getField(e.getKey());
            } catch (NoSuchFieldException unknown) {
                continue;
            }
            Object v = e.getValue();
            if (f.getType() == boolean.class) {
                f.setBoolean(config, Boolean.TRUE.equals(v));
            } else if (f.getType() == int.class) {
                f.setInt(config, ((Number) v).intValue());
            } else if (f.getType() == long.class) {
                f.setLong(config, ((Number) v).longValue());
            } else {
                f.set(config, v != null ? v.toString() : null);
            }
        }
    }

    /**
     * Downloads the current event's content and hands its JSON text to ApplicationData_V2; each object's
     * web archive ("Archivio Web" / "Web Archive") is unzipped into the folder named by its Id. Returns the text.
     */
    public static String readContenuto(Context context) throws Exception {
        Digivents digivents = app(context);
        final long id = digivents.getApplicationData().ID_EVENTO();
        try (ResponseBody body = call(context, cookie -> ServiceFactory.getService().getContenuto(cookie, id))) {
            String json = body.string();
            digivents.getApplicationData().setContenuto(json);
            for (Map<String, Object> o : digivents.getApplicationData().getOggetti()) {
                Object zip = o.containsKey("Archivio Web") ? o.get("Archivio Web") : o.get("Web Archive");
                if (zip instanceof String && !((String) zip).isEmpty()) IoUtils.unzipAndSave(digivents, String.valueOf(o.get("Id")), (String) zip);
            }
            return json;
        }
    }

    private interface Request<T> {
        Call<T> make(String authCookie);
    }

    private static Digivents app(Context context) {
        return (Digivents) context.getApplicationContext();
    }

    private static <T> T result(ServiceResponse<T> res) throws IOException {
        if (!"ok".equalsIgnoreCase(res.status) || res.result == null) {
            throw new IOException(res.error);
        }
        return res.result;
    }

    /** Runs the request with the stored auth cookie, logging in first when there is none or the server forgot it. */
    private static <T> T call(Context context, Request<T> request) throws Exception {
        IoUtils.checkInternetConnection(context);
        String cookie = Utility.loadUserPreference(context, "AUTH_COOKIE");
        if (cookie == null || cookie.isEmpty()) {
            IoUtils.login(context);
            cookie = Utility.loadUserPreference(context, "AUTH_COOKIE");
        }
        Response<T> response = request.make(cookie).execute();
        if (response.code() == 401) {
            IoUtils.login(context);
            response = request.make(Utility.loadUserPreference(context, "AUTH_COOKIE")).execute();
        }
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code() + " for " + response.raw().request().url());
        }
        return response.body();
    }
}
