// Stand-in for the push provider of com.goapp.pushnotifications, the app maker's own push library
// (never published; the class name is ours). Written from the app's calls and the local broadcasts
// DeaActivity registers: it keeps the messages received on the device (SQLite), counts the unread
// ones and announces arrivals and taps. The push service itself is not here: a test or the server
// stand-in delivers messages with receive() and taps them with open()/openChat().
package com.goapp.pushnotifications;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.goapp.pushnotifications.callbacks.AsyncCallback;
import com.goapp.pushnotifications.dto.MessagesCount;
import com.goapp.pushnotifications.dto.PushMessage;

public class PushProvider {

    public static final String ACTION_UPDATE_UI = "com.digivents.action.UPDATE_UI";
    public static final String ACTION_PUSH_MESSAGE_RECEIVED = "com.digivents.action.PUSH_MESSAGE_RECEIVED";
    public static final String ACTION_PUSH_MESSAGE_OPENED = "com.digivents.action.PUSH_MESSAGE_OPENED";
    public static final String ACTION_CHAT_MESSAGE_OPENED = "com.digivents.action.CHAT_MESSAGE_OPENED";
    public static final String ACTION_SHOW_DIALOG = "com.digivents.SHOW_DIALOG";

    private final Context context;
    private final SQLiteOpenHelper db;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PushProvider(Context context) {
        this.context = context.getApplicationContext();
        db = new SQLiteOpenHelper(this.context, "goapp_push.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, object_id TEXT,"
                        + " subject TEXT, body TEXT, read INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * A push message arrives: it is kept as unread, then announced with PUSH_MESSAGE_RECEIVED
     * (carrying MODULE_TO_BADGE when the message has one) and SHOW_DIALOG (subject, body, id =
     * object id, messageId). Returns the local id, the one open() and getPushMessageAsync() take.
     */
    public long receive(PushMessage message) {
        ContentValues values = new ContentValues();
        values.put("object_id", message.getObjectId());
        values.put("subject", message.getSubject());
        values.put("body", message.getBody());
        long id = db.getWritableDatabase().insert("messages", null, values);

        Intent received = new Intent(ACTION_PUSH_MESSAGE_RECEIVED);
        if (message.getModuleToBadge() != null)
            received.putExtra("MODULE_TO_BADGE", message.getModuleToBadge());
        send(received);

        Intent dialog = new Intent(ACTION_SHOW_DIALOG);
        dialog.putExtra("subject", message.getSubject());
        dialog.putExtra("body", message.getBody());
        dialog.putExtra("id", message.getObjectId());
        dialog.putExtra("messageId", id);
        send(dialog);
        return id;
    }

    /** The user taps the notification of a kept message: PUSH_MESSAGE_OPENED(messageId). */
    public void open(long messageId) {
        send(new Intent(ACTION_PUSH_MESSAGE_OPENED).putExtra("messageId", messageId));
    }

    /** The user taps a chat notification: CHAT_MESSAGE_OPENED(idUser). */
    public void openChat(long idUser) {
        send(new Intent(ACTION_CHAT_MESSAGE_OPENED).putExtra("idUser", idUser));
    }

    /** Calls back on the main thread with the number of unread messages. */
    public void getMessagesPendingCountAsync(AsyncCallback<MessagesCount> callback) {
        try {
            long total = DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "messages", "read = 0");
            mainHandler.post(() -> callback.done(new MessagesCount(total)));
        } catch (Exception e) {
            mainHandler.post(() -> callback.error(e));
        }
    }

    /**
     * Calls back on the main thread with the kept message, which is now read (UPDATE_UI is sent
     * when that changes the count); an unknown id calls back error().
     */
    public void getPushMessageAsync(long messageId, AsyncCallback<PushMessage> callback) {
        PushMessage message = null;
        Exception error = null;
        try (Cursor c = db.getReadableDatabase().query("messages",
                new String[]{"object_id", "subject", "body", "read"},
                "_id = ?", new String[]{String.valueOf(messageId)}, null, null, null)) {
            if (c.moveToFirst())
                message = new PushMessage(c.getString(0), c.getString(1), c.getString(2), c.getInt(3) != 0);
        } catch (Exception e) {
            error = e;
        }
        if (message == null) {
            Exception e = error != null ? error : new IllegalArgumentException("No push message " + messageId);
            mainHandler.post(() -> callback.error(e));
            return;
        }
        if (!message.isRead()) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            db.getWritableDatabase().update("messages", values, "_id = ?", new String[]{String.valueOf(messageId)});
            send(new Intent(ACTION_UPDATE_UI));
        }
        PushMessage result = message;
        mainHandler.post(() -> callback.done(result));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
