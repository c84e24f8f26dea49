/*
 * Declares the server's HTTP endpoints for Retrofit, which turns each method into a request
 * against the base URL set in ServiceFactory. The paths here are relative, and each method returns
 * a Call that the caller executes, usually on a worker thread. Most answers come wrapped in
 * ServiceResponse, so the status must be checked as well as the HTTP result. The auth cookie is
 * passed with each call as a plain Cookie header instead of being kept by the client. The JSON
 * bodies are free-form maps whose keys must match what the server reads.
 */
package com.raltalix.digivents.application.services;

import com.raltalix.digivents.domain.models.DigiventsQueryResult;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserAgenda;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.models.ScambioBiglietti;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The Digivents service API (Retrofit); made by {@link ServiceFactory}. {@code authCookie} is the
 * {@code Set-Cookie} value that {@link #login} returned (prefs AUTH_COOKIE).
 */
public interface DigiventsService {

    /** Logs a service user in; the auth cookie comes back as the {@code Set-Cookie} header. */
    @FormUrlEncoded
    @POST("api/auth/login")
    Call<ServiceResponse<String>> login(@Field("user") String user, @Field("password") String password);

    /** Logs an event user in for the live chat; the result is a JWT. */
    @FormUrlEncoded
    @POST("api/auth/jwt")
    Call<ServiceResponse<String>> loginJwt(@Field("user") String user, @Field("password") String password, @Field("eventCode") String eventCode);

    /** The event with this code; status "error" when the code is unknown. */
    @GET("api/events")
    Call<ServiceResponse<Evento>> getEventoByCode(@Header("Cookie") String authCookie, @Query("code") String code);

    /** The events, only client {@code idCliente}'s when it is not null. */
    @GET("api/events")
    Call<ServiceResponse<List<Evento>>> getEventi(@Header("Cookie") String authCookie, @Query("client") Long idCliente);

    /** The event user whose login gave this cookie. */
    @GET("api/events/{id}/me")
    Call<ServiceResponse<EvtUser>> getUtente(@Header("Cookie") String authCookie, @Path("id") long idEvento);

    /**
     * Looks the event up by its numeric id rather than by its code; both calls return the same
     * envelope.
     */
    @GET("api/events/{id}")
    Call<ServiceResponse<Evento>> getEvento(@Header("Cookie") String authCookie, @Path("id") long idEvento);

    /** The event's parameters: ConfigConstants field names and their values. */
    @GET("api/events/{id}/parameters")
    Call<ServiceResponse<Map<String, Object>>> getParametriEvento(@Header("Cookie") String authCookie, @Path("id") long idEvento);

    /** The event's content, as JSON text (see {@code ApplicationData_V2.setContenuto}). */
    @GET("api/events/{id}/content")
    Call<ResponseBody> getContenuto(@Header("Cookie") String authCookie, @Path("id") long idEvento);

    /** The event's users with this QR code: body {@code {"QrCode": code}}. */
    @POST("api/events/{id}/users/find")
    Call<ServiceResponse<List<EvtUserMinimal>>> findUsers(@Header("Cookie") String authCookie, @Path("id") long idEvento, @Body Map<String, Object> filter);

    /** Adds or removes bookmarks: body {@code {IdUser, add, items: [{tipo, id}]}}; the result is the user's bookmarks. */
    @POST("api/events/{id}/bookmarks")
    Call<ServiceResponse<List<Map<String, Object>>>> setBookmarks(@Header("Cookie") String authCookie, @Path("id") long idEvento, @Body Map<String, Object> body);

    /** Sends a recorded audio of the social wall: body {@code {IdUser, Url}}. */
    @POST("api/events/{id}/socialwall/audio")
    Call<ServiceResponse<Object>> sendSocialWallAudio(@Header("Cookie") String authCookie, @Path("id") long idEvento, @Body Map<String, Object> body);

    /** Exchanges business cards: body {@code ID_E, ID_UR, ID_UO, QR}. Raw Map, so the raw LinkedTreeMap the screen passes keeps the typed result. */
    @POST("api/contacts")
    Call<ServiceResponse<MyContactSendResponse>> sendContact(@Header("Cookie") String authCookie, @Body Map body);

    /**
     * Saves a session in the user's agenda; unlike most calls, the answer is the stored
     * EvtUserAgenda itself rather than a ServiceResponse, so there is no status field to check.
     */
    @POST("api/myagenda")
    Call<EvtUserAgenda> saveSessionToMyAgenda(@Header("Cookie") String authCookie, @Body EvtUserAgenda agenda);

    /**
     * Removes one session from a user's agenda, with the session id in the path and the user's id
     * in the idUser query parameter.
     */
    @DELETE("api/myagenda/{sessionId}")
    Call<ServiceResponse<Object>> removeSessionFromMyAgenda(@Header("Cookie") String authCookie, @Path("sessionId") long sessionId, @Query("idUser") long idUser);

    /** A query on a server view: body {@code {fields, table, where}}. */
    @POST("api/query")
    Call<ServiceResponse<DigiventsQueryResult>> query(@Header("Cookie") String authCookie, @Body Map<String, Object> query);

    /** Uploads queued statistics and ratings: {@code {"stats": [...], "rates": [...]}}. */
    @POST("api/stats")
    Call<ServiceResponse<Object>> sendStats(@Body Map<String, Object> body);

    /** The result of {@link #sendContact}: the other user and the stored exchange. */
    class MyContactSendResponse {
        /**
         * The other party of the exchange, filled by Gson from the evtUser field of the result.
         */
        public EvtUserMinimal evtUser;
        /**
         * The stored exchange, filled from the contact field of the result.
         */
        public ScambioBiglietti contact;
    }
}
