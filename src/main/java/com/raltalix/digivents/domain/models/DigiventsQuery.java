/*
 * Builds a three-part query (fields, table, where) and runs it against the server's query service
 * on a new thread, then hands the rows or an error back on the main thread. Callers set the three
 * parts first and then call executeInBackground. The parts are read inside the worker, so a setter
 * called after that call but before the thread runs can still change the request.
 */
package com.raltalix.digivents.domain.models;

import android.os.Handler;
import android.os.Looper;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.ui.components.DigiventsQueryCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A query on a server-side view (such as my_agenda_view), e.g. fields "count(*) as count" and
 * where "id_object = 1 and id_evt_user = 2". It runs with the user's AUTH_COOKIE.
 */
public class DigiventsQuery {

    /**
     * Used only to read the stored AUTH_COOKIE preference when the query runs.
     */
    private final Digivents app;
    private String fields, table, where;

    public DigiventsQuery(Digivents app) {
        this.app = app;
    }

    public void setFields(String fields) { this.fields = fields; }

    public void setTable(String table) { this.table = table; }

    public void setWhere(String where) { this.where = where; }

    /** Runs the query on a worker thread; the callback is called on the main thread. */
    public void executeInBackground(final DigiventsQueryCallback callback) {
        // Created on the calling thread but bound to the main looper, so both callbacks run on the
        // UI thread whatever thread called this method.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                Map<String, Object> body = new HashMap<>();
                body.put("fields", fields);
                body.put("table", table);
                body.put("where", where);
                // Blocking call through execute(), which is allowed because it runs on the worker
                // thread; a null body leads to the IOException below.
                ServiceResponse<DigiventsQueryResult> r = ServiceFactory.getService()
                        .query(Utility.loadUserPreference(app, "AUTH_COOKIE"), body).execute().body();
                // A missing response, or any status other than "ok" (case ignored), becomes an
                // IOException carrying the server's error text, or "No answer" when there was no
                // response at all.
                if (r == null || !"ok".equalsIgnoreCase(r.status)) throw new IOException(r != null ? r.error : "No answer");
                // A null result is replaced by an empty list, so onComplete never receives null.
                final DigiventsQueryResult result = r.result != null ? r.result : new DigiventsQueryResult();
                main.post(() -> callback.onComplete(result));
            } catch (final Exception e) {
                // Every failure goes to onError, including network errors and the IOException
                // above; each run calls exactly one of onComplete and onError.
                main.post(() -> callback.onError(e));
            }
        }).start();
    }
}
