package com.raltalix.digivents.domain.models;

/** A check-in or check-out movement recorded for a session (sent by CheckInService.setMovement). */
public class CarriedOutCheckIn {

    /** How the attendee was identified. */
    public enum Source { QRCODE }
}
