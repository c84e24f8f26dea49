/*
 * Applies bookmark changes on a new thread. Each item is first written to or removed from the
 * local journal; then, when a user id is set, the whole batch goes to the server. The outcome
 * reaches the callback through CallbackHandler.
 */
package com.raltalix.digivents.data.bookmarks;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.common.types.Callback;
import com.raltalix.digivents.common.types.CallbackHandler;
import com.raltalix.digivents.synchro.IoUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's bookmarks: kept in the local journal (IoUtils, "tipo:id:status") and sent to the
 * server when a user is logged in. Callbacks run on the main thread.
 */
public class EvtUserBookmarkService {

    public static void setBookmark(Digivents app, EvtUserBookmarkType tipo, String id, boolean add, Callback<Object> cb) {
        Map<String, Object> item = new HashMap<>();
        item.put("tipo", tipo.toString());
        item.put("id", id);
        // For example, tipo Oggetto with id "12" becomes the single item {tipo: "Oggetto", id:
        // "12"}.
        setBookmarks(app, Collections.singletonList(item), add, cb);
    }

    /** Adds (add) or removes the items, each {"tipo": type name, "id": id}. */
    public static void setBookmarks(final Digivents app, final List<Map<String, Object>> items, final boolean add, Callback<Object> cb) {
        final CallbackHandler<Object> handler = new CallbackHandler<>(cb);
        new Thread(() -> {
            try {
                for (Map<String, Object> item : items) {
                    // An unknown tipo makes valueOf throw; items processed before it stay changed
                    // locally, and the error goes to the callback.
                    EvtUserBookmarkType tipo = EvtUserBookmarkType.valueOf(String.valueOf(item.get("tipo")));
                    String id = String.valueOf(item.get("id"));
                    if (add) IoUtils.saveBookmark(app, tipo, id, "new");
                    else IoUtils.deleteBookmark(app, tipo, id);
                }
                // With no logged-in user, the result is a copy of the items as they were sent.
                Object result = new ArrayList<>(items);
                if (app.getApplicationData().ID_USER() > 0) {
                    Map<String, Object> body = new HashMap<>();
                    body.put("IdUser", app.getApplicationData().ID_USER());
                    body.put("add", add);
                    body.put("items", items);
                    // Executed synchronously on this worker thread.
                    ServiceResponse<List<Map<String, Object>>> r = ServiceFactory.getService().setBookmarks(
                            Utility.loadUserPreference(app, "AUTH_COOKIE"), app.getApplicationData().ID_EVENTO(), body).execute().body();
                    // A null body or a status other than "ok" fails the call, but the local
                    // journal keeps the change already made.
                    if (r == null || !"ok".equalsIgnoreCase(r.status)) throw new IOException(r != null ? r.error : "No answer");
                    result = r.result;
                }
                handler.post(result);
            } catch (Exception e) {
                handler.post(e);
            }
        }).start();
    }
}
