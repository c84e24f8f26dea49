package com.raltalix.digivents.synchro;

/** Result of an asynchronous task, delivered on the main thread. */
public interface AsyncCallback<T> {

    void done(T result);

    void error(Exception ex);
}
