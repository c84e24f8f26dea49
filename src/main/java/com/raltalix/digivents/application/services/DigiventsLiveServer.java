/*
 * Keeps one long-lived HTTP stream open on its own thread and passes each parsed message to the
 * registered listeners. connect starts the stream, listen reads it until it ends or is cancelled,
 * and disconnect cancels it. The fields call and connected are shared between those threads,
 * guarded by the object's lock or by volatile.
 */
package com.raltalix.digivents.application.services;

import android.util.Log;

import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.data.digichat.dto.RoomMessage;
import com.raltalix.digivents.gateways.WebApiGateway;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * The live-chat connection (one per app): a server-sent event stream, {@code SERVER_URL/live/stream}
 * authorised by the user's JWT, whose {@code data:} lines are the user's new room messages. Screens
 * listen between onStart and onStop; listeners are called on the connection's thread.
 */
public class DigiventsLiveServer {

    /** Told of each new chat message. */
    public interface NewMessageListener {
        void onNewMessage(RoomMessage message);
    }

    /**
     * Copy-on-write, so listeners may register or unregister while the reading thread is iterating
     * over them.
     */
    private final List<NewMessageListener> listeners = new CopyOnWriteArrayList<>();
    private Call call;
    /**
     * Volatile because the reading thread writes it and screens read it from other threads.
     */
    private volatile boolean connected;

    public void registerNewMessageListener(NewMessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterNewMessageListener(NewMessageListener listener) {
        listeners.remove(listener);
    }

    /** Opens the connection with the user's chat token, in the background; nothing while one is open or opening. */
    public synchronized void connect(String jwtToken) {
        // A non-null call means a stream is open or still opening; only disconnect or the end of
        // that stream's thread clears it.
        if (call != null) return;
        Request request = new Request.Builder().url(ApplicationData_V2.SERVER_URL + "/live/stream")
                .header("Authorization", "Bearer " + jwtToken).build();
        // A read timeout of 0 disables it, so a quiet stream is not dropped; all other settings
        // come from the shared client.
        final Call c = ServiceFactory.getHttpClient().newBuilder().readTimeout(0, TimeUnit.MILLISECONDS).build().newCall(request);
        call = c;
        new Thread(() -> listen(c), "digivents-live").start();
    }

    private void listen(Call c) {
        try (Response response = c.execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            connected = true;
            BufferedSource source = response.body().source();
            String line;
            // For a line such as "data: {...}", the five-character prefix is cut and the rest is
            // parsed as one message; every other line is ignored.
            while ((line = source.readUtf8Line()) != null) {
                if (!line.startsWith("data:")) continue;
                RoomMessage message = WebApiGateway.gson().fromJson(line.substring(5).trim(), RoomMessage.class);
                for (NewMessageListener listener : listeners) listener.onNewMessage(message);
            }
        } catch (IOException e) {
            // A cancelled call is the normal end after disconnect, so only other failures are
            // logged.
            if (!c.isCanceled()) Log.w("DigiventsLiveServer", "live chat connection closed", e);
        } finally {
            synchronized (this) {
                // Only the thread of the current call clears the state, so an old stream that ends
                // after disconnect and a new connect leaves the new one in place.
                if (call == c) {
                    call = null;
                    connected = false;
                }
            }
        }
    }

    public synchronized void disconnect() {
        if (call != null) call.cancel();
        call = null;
        connected = false;
    }

    /** True once the server has accepted the connection, until it closes. */
    public boolean isConnected() {
        return connected;
    }
}
