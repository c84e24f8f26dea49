package com.raltalix.digivents.domain.services;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.domain.models.ScambioBiglietti;

/** The business cards the user exchanged, kept on the device (SQLite). */
public class ScambioBigliettiService {

    private final Digivents app;
    private final SQLiteOpenHelper db;

    public ScambioBigliettiService(Digivents app) {
        this.app = app;
        db = new SQLiteOpenHelper(app, "scambio_biglietti.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE scambi (id_evento INTEGER NOT NULL, id_utente INTEGER NOT NULL, id_utente_letto INTEGER NOT NULL, PRIMARY KEY (id_evento, id_utente, id_utente_letto))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    /** True when the current user already has this user among the current event's contacts. */
    public boolean alreadyAddedInContactList(long idUser) {
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "scambi", "id_evento = ? AND id_utente = ? AND id_utente_letto = ?",
                new String[]{String.valueOf(app.getApplicationData().ID_EVENTO()), String.valueOf(app.getApplicationData().ID_USER()), String.valueOf(idUser)}) > 0;
    }

    /** Stores an exchange that the server recorded. */
    public void add(ScambioBiglietti contact) {
        ContentValues values = new ContentValues();
        values.put("id_evento", contact.getIdEvento());
        values.put("id_utente", contact.getIdUtente());
        values.put("id_utente_letto", contact.getIdUtenteLetto());
        db.getWritableDatabase().insertWithOnConflict("scambi", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
