/*
 * Wraps a Callback so worker threads can report back: each post queues one call to onComplete on
 * the main looper.
 */
package com.raltalix.digivents.common.types;

import android.os.Handler;
import android.os.Looper;

/** Hands a result or an error to a {@link Callback} on the main thread. */
public class CallbackHandler<T> {
    private final Callback<T> callback;
    /**
     * Bound to the main looper, so the handler may be created on any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CallbackHandler(Callback<T> callback) {
        this.callback = callback;
    }

    public void post(T data) {
        handler.post(() -> callback.onComplete(new AsyncResponse<>(true, data, null)));
    }

    public void post(Exception error) {
        handler.post(() -> callback.onComplete(new AsyncResponse<>(false, null, error)));
    }
}
