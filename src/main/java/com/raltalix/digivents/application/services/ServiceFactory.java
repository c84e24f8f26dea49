package com.raltalix.digivents.application.services;

import com.raltalix.digivents.application.ApplicationData_V2;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the HTTP client and the Retrofit services that talk to the Digivents server. */
public class ServiceFactory {

    private static OkHttpClient httpClient;

    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    public static DigiventsService getService() {
        return build(getHttpClient());
    }

    /** A service whose requests are made on behalf of the given service user. */
    public static DigiventsService getService(final String user) {
        OkHttpClient client = getHttpClient().newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("X-Digivents-User", user).build()))
                .build();
        return build(client);
    }

    private static DigiventsService build(OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(ApplicationData_V2.BASE_URL + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(DigiventsService.class);
    }
}
