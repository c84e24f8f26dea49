package com.raltalix.digivents.repositories.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltalix.digivents.Digivents;

import java.util.ArrayList;
import java.util.List;

/**
 * Unread chat counts per room, kept on the device in SQLite. load() gives the list the repository
 * holds; save() writes that list back, with the changes made to it. The database is closed after each.
 */
public class UnreadChatsRepository {

    private final SQLiteOpenHelper db;
    private List<UnreadChatRepositoryItem> items;

    public UnreadChatsRepository(Digivents context) {
        db = new SQLiteOpenHelper(context, "unread_chats.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE unread_chats (room_key TEXT PRIMARY KEY, count INTEGER NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    public List<UnreadChatRepositoryItem> load() {
        items = new ArrayList<>();
        try (Cursor c = db.getReadableDatabase().query("unread_chats", new String[]{"room_key", "count"},
                null, null, null, null, null)) {
            while (c.moveToNext()) {
                UnreadChatRepositoryItem item = new UnreadChatRepositoryItem();
                item.roomKey = c.getString(0);
                item.count = c.getLong(1);
                items.add(item);
            }
        } finally {
            db.close();
        }
        return items;
    }

    public void save() {
        if (items == null)
            return;
        SQLiteDatabase d = db.getWritableDatabase();
        d.beginTransaction();
        try {
            d.delete("unread_chats", null, null);
            for (UnreadChatRepositoryItem item : items) {
                if (item.roomKey == null)
                    continue;
                ContentValues values = new ContentValues();
                values.put("room_key", item.roomKey);
                values.put("count", item.count);
                d.insertWithOnConflict("unread_chats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            d.setTransactionSuccessful();
        } finally {
            d.endTransaction();
            db.close();
        }
    }
}
