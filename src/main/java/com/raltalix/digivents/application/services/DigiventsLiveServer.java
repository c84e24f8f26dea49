package com.raltalix.digivents.application.services;

import com.raltalix.digivents.data.digichat.dto.RoomMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live-chat connection (one per app). Screens listen for new messages between onStart and
 * onStop; messages reach the listeners through {@link #deliver}, on any thread.
 */
public class DigiventsLiveServer {

    /** Told of each new chat message. */
    public interface NewMessageListener {
        void onNewMessage(RoomMessage message);
    }

    private final List<NewMessageListener> listeners = new CopyOnWriteArrayList<>();
    private volatile String jwtToken;

    public void registerNewMessageListener(NewMessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void unregisterNewMessageListener(NewMessageListener listener) {
        listeners.remove(listener);
    }

    /** Opens the connection with the user's chat token. */
    public void connect(String jwtToken) {
        this.jwtToken = jwtToken;
    }

    public void disconnect() {
        jwtToken = null;
    }

    public boolean isConnected() {
        return jwtToken != null && !jwtToken.isEmpty();
    }

    /** A message received on the connection: every listener is told; ignored while disconnected. */
    public void deliver(RoomMessage message) {
        if (!isConnected()) return;
        for (NewMessageListener listener : listeners) listener.onNewMessage(message);
    }
}
