// Stand-in for com.goapp.pushnotifications.dto.MessagesCount, part of the app maker's own push
// library (never published). Written from the app's calls (DeaActivity reads total).
package com.goapp.pushnotifications.dto;

/** Count of the push messages received and not yet read. */
public class MessagesCount {

    public long total;

    public MessagesCount(long total) {
        this.total = total;
    }
}
