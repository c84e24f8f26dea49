/*
 * Lets a background task hand its result or error to a screen: the task calls postSuccess or
 * postFailure from any thread, and the matching callback then runs later on the main thread.
 */
package com.raltalix.digivents.application;

import android.os.Handler;
import android.os.Looper;

/**
 * The outcome of a background task. Screens override {@link #success} (and optionally
 * {@link #failure}); tasks report through {@link #postSuccess}/{@link #postFailure}, which run the
 * callback on the main thread.
 */
public abstract class TaskCompleteHandler<T> {

    protected abstract void success(T result);

    /** Does nothing unless overridden. */
    protected void failure(Exception e) {
    }

    public void postSuccess(final T result) {
        // A new main-looper Handler is made on each call, and the callback is only queued, so it
        // runs after postSuccess has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { success(result); }
        });
    }

    public void postFailure(final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() { failure(e); }
        });
    }
}
