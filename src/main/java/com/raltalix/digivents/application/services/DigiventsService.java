package com.raltalix.digivents.application.services;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The Digivents service API (Retrofit); made by {@link ServiceFactory}. */
public interface DigiventsService {

    /** Logs a service user in; the auth cookie comes back as the {@code Set-Cookie} header. */
    @FormUrlEncoded
    @POST("api/auth/login")
    Call<ServiceResponse<String>> login(@Field("user") String user, @Field("password") String password);

    /** Uploads queued statistics and ratings: {@code {"stats": [...], "rates": [...]}}. */
    @POST("api/stats")
    Call<ServiceResponse<Object>> sendStats(@Body Map<String, Object> body);
}
