// Stand-in for com.goapp.pushnotifications.dto.PushMessage, part of the app maker's own push
// library (never published). Written from the app's calls: DeaActivity reads the subject and the
// object id, MessaggioActivity formats the body.
package com.goapp.pushnotifications.dto;

/** A push message as the provider keeps it. */
public class PushMessage {

    private final String objectId;
    private final String subject;
    private final String body;
    private final boolean read;
    private String moduleToBadge;

    /** A message to deliver (PushProvider.receive). */
    public PushMessage(String objectId, String subject, String body) {
        this(objectId, subject, body, false);
    }

    /** A message as kept on the device. */
    public PushMessage(String objectId, String subject, String body, boolean read) {
        this.objectId = objectId;
        this.subject = subject;
        this.body = body;
        this.read = read;
    }

    public String getObjectId() { return objectId; }
    public String getSubject() { return subject; }
    public String getBody() { return body; }
    public boolean isRead() { return read; }

    /** Modules whose buttons get a badge, sent on as MODULE_TO_BADGE when the message arrives. */
    public String getModuleToBadge() { return moduleToBadge; }
    public void setModuleToBadge(String moduleToBadge) { this.moduleToBadge = moduleToBadge; }
}
