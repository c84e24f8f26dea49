/*
 * Check-in session as Gson reads it, with getters that keep most missing values from reaching
 * callers: the name falls back to "", and every date except the session start falls back to the
 * epoch. Callers compare these dates against the current time. Because the fallback date is that
 * early, a missing bound falls under the no-limit rule instead of causing a null check to fail.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A check-in session. {@code ValidoDal/ValidoAl} is the check-in window, {@code Sessione_ValidoDal/Al}
 * the session's own time. The session's start is null when the server sends none; every other date
 * getter is non-null: a missing date is 1970, and a year of 2000 or earlier means "no limit".
 */
public class SessioneCheckin {
    @SerializedName("Id") private long id;
    @SerializedName("Nome") private String nome;
    @SerializedName("TipoSessione") private String tipoSessione;
    @SerializedName("Stato") private boolean stato;
    @SerializedName("ValidoDal") private Date validoDal;
    @SerializedName("ValidoAl") private Date validoAl;
    @SerializedName("Sessione_ValidoDal") private Date sessioneValidoDal;
    @SerializedName("Sessione_ValidoAl") private Date sessioneValidoAl;
    @SerializedName("CanCheckOut") private boolean canCheckOut;
    @SerializedName("GreenPass") private boolean greenPass;
    @SerializedName("GreenPassMandatory") private boolean greenPassMandatory;
    /**
     * A long passed through unchanged; its meaning is set by the server.
     */
    @SerializedName("GreenPassRules") private long greenPassRules;
    @SerializedName("Booking") private boolean booking;

    public long getId() { return id; }
    /**
     * Null becomes "", so the name can be shown directly.
     */
    public String getNome() { return nome != null ? nome : ""; }
    public String getTipoSessione() { return tipoSessione; }
    /** Whether the session is active. */
    public boolean isStato() { return stato; }
    public Date getValidoDal() { return orNoLimit(validoDal); }
    public Date getValidoAl() { return orNoLimit(validoAl); }
    /**
     * Unlike the session end and the check-in window, this date is returned as it is, so callers
     * must check it for null.
     */
    public Date getSessione_ValidoDal() { return sessioneValidoDal; }
    public Date getSessione_ValidoAl() { return orNoLimit(sessioneValidoAl); }
    public boolean isCanCheckOut() { return canCheckOut; }
    public boolean isGreenPass() { return greenPass; }
    public boolean isGreenPassMandatory() { return greenPassMandatory; }
    public long getGreenPassRules() { return greenPassRules; }
    public boolean isBooking() { return booking; }

    /**
     * Maps a missing date to new Date(0), the epoch, instead of null, so callers can compare it
     * without a null check.
     */
    private static Date orNoLimit(Date date) {
        return date != null ? date : new Date(0);
    }
}
