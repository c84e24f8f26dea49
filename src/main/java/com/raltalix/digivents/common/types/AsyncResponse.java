/*
 * Holds either the data with success true or the error with success false, as CallbackHandler
 * builds it.
 */
package com.raltalix.digivents.common.types;

/** The outcome of an asynchronous call: the data on success, else the error. */
public class AsyncResponse<T> {
    public boolean success;
    public T data;
    public Exception error;

    public AsyncResponse(boolean success, T data, Exception error) {
        this.success = success;
        this.data = data;
        this.error = error;
    }
}
