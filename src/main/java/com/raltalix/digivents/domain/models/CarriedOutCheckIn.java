package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A check-in or check-out movement recorded for a session. */
public class CarriedOutCheckIn {

    /** How the attendee was identified. */
    public enum Source { QRCODE, BEACON, MANUAL }

    @SerializedName("IdSessione") private long idSessione;
    @SerializedName("QrCode") private String qrCode;
    @SerializedName("Source") private Source source;
    @SerializedName("CheckIn") private boolean checkIn;
    @SerializedName("Data") private Date data = new Date();

    public CarriedOutCheckIn() { }

    public CarriedOutCheckIn(long idSessione, String qrCode, Source source, boolean checkIn) {
        this.idSessione = idSessione;
        this.qrCode = qrCode;
        this.source = source;
        this.checkIn = checkIn;
    }

    public long getIdSessione() { return idSessione; }
    public String getQrCode() { return qrCode; }
    public Source getSource() { return source; }
    public boolean isCheckIn() { return checkIn; }
    public Date getData() { return data; }
}
