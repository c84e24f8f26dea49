package com.raltalix.digivents.repositories.chat;

/** Unread messages of one chat room. */
public class UnreadChatRepositoryItem {

    public String roomKey;
    public long count;
}
