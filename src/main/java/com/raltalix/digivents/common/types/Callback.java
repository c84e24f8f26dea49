/*
 * Implemented by callers of background work; CallbackHandler invokes it.
 */
package com.raltalix.digivents.common.types;

/** Receives the outcome of an asynchronous call, on the main thread. */
public interface Callback<T> {
    void onComplete(AsyncResponse<T> response);
}
