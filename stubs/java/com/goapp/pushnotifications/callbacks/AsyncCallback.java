// Stand-in for com.goapp.pushnotifications.callbacks.AsyncCallback, part of the app maker's own push
// library (never published). Written from the app's calls: DeaActivity overrides done() alone or
// both methods.
package com.goapp.pushnotifications.callbacks;

import android.util.Log;

/** Result of a PushProvider request, delivered on the main thread. */
public abstract class AsyncCallback<T> {

    public abstract void done(T result);

    /** By default a failure is only logged. */
    public void error(Exception e) {
        Log.w("PushProvider", e);
    }
}
