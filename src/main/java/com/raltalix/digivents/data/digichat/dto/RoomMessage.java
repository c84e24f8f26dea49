/*
 * Gson fills the fields by name from a message's JSON; sender describes who wrote the message.
 */
package com.raltalix.digivents.data.digichat.dto;

/** A live-chat message as the live server sends it (read with Gson). */
public class RoomMessage {

    /** The room: the two users' ids joined by "_", e.g. "15_42". */
    public String roomKey;
    /**
     * The author of the message, including whether they accept chat.
     */
    public Sender sender;

    public static class Sender {
        public String userKey;
        public long idEvtUser;
        public String fullName;
        /** Whether the sender accepts chat messages. */
        public boolean chat;
    }
}
