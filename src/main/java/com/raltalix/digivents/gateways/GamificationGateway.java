package com.raltalix.digivents.gateways;

import android.os.Handler;
import android.os.Looper;

import com.raltalix.digivents.Utility;
import com.raltalix.digivents.common.types.OnError;
import com.raltalix.digivents.common.types.OnSuccess;

/** The gamification server, reached through the event's QR_GAMIFICATION_URL. */
public class GamificationGateway {

    /**
     * GETs {@code url} in the background. Its body, a URL or JSON {@code {success, data, error}}, goes
     * to {@code onSuccess}, a failure to {@code onError}; both on the main thread.
     */
    public static void requestTargetUrlAsync(final String url, final OnSuccess<String> onSuccess, final OnError onError) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                final String body = Utility.sendRequestGet(url);
                main.post(() -> onSuccess.success(body));
            } catch (final Exception e) {
                main.post(() -> onError.error(e));
            }
        }).start();
    }
}
