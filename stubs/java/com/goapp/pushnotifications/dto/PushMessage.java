// Stand-in for com.goapp.pushnotifications.dto.PushMessage, part of the app maker's own push
// library (never published). Written from the app's calls: DeaActivity reads the subject and the
// object id, MessaggioActivity formats the body.
package com.goapp.pushnotifications.dto;

/** A push message as the provider keeps it. */
public class PushMessage {

    private final long id;
    private final String objectId;
    private final String subject;
    private final String body;
    private final boolean read;
    private String moduleToBadge;

    /** A message to deliver; the local id is given by PushProvider.receive. */
    public PushMessage(String objectId, String subject, String body) {
        this(0, objectId, subject, body, false);
    }

    /** A message as kept on the device. */
    public PushMessage(long id, String objectId, String subject, String body, boolean read) {
        this.id = id;
        this.objectId = objectId;
        this.subject = subject;
        this.body = body;
        this.read = read;
    }

    /** Local id on the device: the messageId of PushProvider.open and getPushMessageAsync. */
    public long getId() { return id; }
    public String getObjectId() { return objectId; }
    public String getSubject() { return subject; }
    public String getBody() { return body; }
    public boolean isRead() { return read; }

    /** Modules whose buttons get a badge, sent on as MODULE_TO_BADGE when the message arrives. */
    public String getModuleToBadge() { return moduleToBadge; }
    public void setModuleToBadge(String moduleToBadge) { this.moduleToBadge = moduleToBadge; }
}
