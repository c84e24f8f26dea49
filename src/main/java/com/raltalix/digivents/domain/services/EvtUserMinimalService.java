/*
 * Combines a server search for attendees with a small on-device SQLite store of contacts. find
 * runs the lookup on a new thread and reports through a TaskCompleteHandler. The three Db methods
 * run on the caller's thread and key every row by the current event id, so contacts of different
 * events never mix. Each contact is kept as its Gson JSON text, so adding fields to EvtUserMinimal
 * needs no schema change.
 */
package com.raltalix.digivents.domain.services;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUserMinimal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Attendees in short form: looked up on the server, and the user's contacts kept on the device (SQLite). */
public class EvtUserMinimalService {

    private final Digivents app;
    /**
     * SQLiteOpenHelper opens or creates the database on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    private final SQLiteOpenHelper db;
    private final Gson gson = new Gson();

    public EvtUserMinimalService(Digivents app) {
        this.app = app;
        // Version 1; onUpgrade does nothing, so raising the version would leave the existing table
        // as it is.
        db = new SQLiteOpenHelper(app, "evt_user_minimal.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                // The composite key lets the same user id be stored once per event, and lets
                // addToDb replace an existing row on conflict.
                d.execSQL("CREATE TABLE contacts (id_evento INTEGER NOT NULL, id INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (id_evento, id))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    /** The event's users matching the filter (e.g. {"QrCode": code}), in the background. */
    public void find(final Map<String, Object> filter, final TaskCompleteHandler<List<EvtUserMinimal>> handler) {
        new Thread(() -> {
            try {
                // Blocking Retrofit call made on the worker thread; it sends the auth cookie, the
                // current event id and the caller's filter map.
                ServiceResponse<List<EvtUserMinimal>> r = ServiceFactory.getService().findUsers(Utility.loadUserPreference(app, "AUTH_COOKIE"),
                        app.getApplicationData().ID_EVENTO(), filter).execute().body();
                // A missing body, or a status other than "ok", becomes an IOException with the
                // server's text or "No answer".
                if (r == null || !"ok".equalsIgnoreCase(r.status)) throw new IOException(r != null ? r.error : "No answer");
                // The result is passed on unchanged, even if it is null.
                handler.postSuccess(r.result);
            } catch (Exception e) {
                handler.postFailure(e);
            }
        }).start();
    }

    /** The stored contact with this id, or null. */
    public EvtUserMinimal findByIdInDb(long id) {
        // The event id is read on each call, so switching events changes which contacts are seen;
        // try-with-resources closes the cursor.
        try (Cursor c = db.getReadableDatabase().query("contacts", new String[]{"json"}, "id_evento = ? AND id = ?",
                new String[]{String.valueOf(app.getApplicationData().ID_EVENTO()), String.valueOf(id)}, null, null, null)) {
            // The primary key allows at most one matching row; when there is none, the result is
            // null.
            return c.moveToFirst() ? gson.fromJson(c.getString(0), EvtUserMinimal.class) : null;
        }
    }

    /** Stores (or replaces) a contact of the current event. */
    public void addToDb(EvtUserMinimal user) {
        ContentValues values = new ContentValues();
        values.put("id_evento", app.getApplicationData().ID_EVENTO());
        values.put("id", user.getId());
        values.put("json", gson.toJson(user));
        // CONFLICT_REPLACE overwrites the row for the same event and id with the new JSON; SQLite
        // deletes and reinserts that row, so it takes a new rowid and loadFromDb then lists it
        // last.
        db.getWritableDatabase().insertWithOnConflict("contacts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The current event's stored contacts, in the order they were added. */
    public List<EvtUserMinimal> loadFromDb() throws Exception {
        List<EvtUserMinimal> list = new ArrayList<>();
        // Ordering by rowid gives insertion order, because SQLite hands out increasing rowids to
        // new rows.
        try (Cursor c = db.getReadableDatabase().query("contacts", new String[]{"json"}, "id_evento = ?",
                new String[]{String.valueOf(app.getApplicationData().ID_EVENTO())}, null, null, "rowid")) {
            while (c.moveToNext()) list.add(gson.fromJson(c.getString(0), EvtUserMinimal.class));
        }
        return list;
    }
}
