/*
 * Holds one lazily built OkHttpClient for the app and wraps it in Retrofit services. Every
 * service, and the live stream, is built from that client, so they share its TLS setup and
 * timeouts.
 */
package com.raltalix.digivents.application.services;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.gateways.WebApiGateway;
import com.raltalix.digivents.synchro.IoUtils;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the HTTP client and the Retrofit services that talk to the Digivents server. */
public class ServiceFactory {

    private static OkHttpClient httpClient;

    /**
     * Synchronized so that concurrent first calls build the client only once.
     */
    public static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                httpClient = new OkHttpClient.Builder()
                        .sslSocketFactory(IoUtils.createSslSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();
            } catch (Exception e) {
                // On failure the field stays null, so each later call tries again and throws
                // again.
                throw new IllegalStateException("No TLS", e);
            }
        }
        return httpClient;
    }

    public static DigiventsService getService() {
        return build(getHttpClient());
    }

    /** A service whose requests are made on behalf of the given service user. */
    public static DigiventsService getService(final String user) {
        // newBuilder keeps the shared client's connection pool and threads; the interceptor sets
        // X-Digivents-User on every request, replacing any value already there.
        OkHttpClient client = getHttpClient().newBuilder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("X-Digivents-User", user).build()))
                .build();
        return build(client);
    }

    private static DigiventsService build(OkHttpClient client) {
        // A new Retrofit service is built on every call. The trailing slash on the base URL lets
        // relative paths such as api/events resolve under it.
        return new Retrofit.Builder()
                .baseUrl(ApplicationData_V2.BASE_URL + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(WebApiGateway.gson()))
                .build()
                .create(DigiventsService.class);
    }
}
