/*
 * Holds an attendee's profile as Gson reads it from the server's JSON, with keys mapped by
 * @SerializedName and getters only.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** An event attendee, as the server describes it. */
public class EvtUser {
    @SerializedName("Id") private long id;
    @SerializedName("FullName") private String fullName;
    @SerializedName("Nome") private String nome;
    @SerializedName("Cognome") private String cognome;
    @SerializedName("Email") private String email;
    @SerializedName("Azienda") private String azienda;
    @SerializedName("UserKey") private String userKey;
    @SerializedName("QrCode") private String qrCode;
    /**
     * Missing booleans, here and for Hostess, deserialize as false.
     */
    @SerializedName("Chat") private boolean chat;
    @SerializedName("Hostess") private boolean hostess;
    @SerializedName("Pass") private String pass;
    /** Comma-separated group ids, e.g. "60573,100"; null when the user has none. */
    @SerializedName("Gruppi") private String gruppi;
    /** End of the account and expiry of the password; null means no limit. */
    @SerializedName("DataCessazione") private Date dataCessazione;
    @SerializedName("ScadenzaPassword") private Date scadenzaPassword;

    public long getId() { return id; }
    public String getFullName() { return fullName; }
    public String getNome() { return nome; }
    public String getCognome() { return cognome; }
    public String getEmail() { return email; }
    public String getAzienda() { return azienda; }
    /**
     * Unlike the other string getters, never returns null: a missing key yields "", so callers can
     * compare or concatenate the key without a null check.
     */
    public String getUserKey() { return userKey != null ? userKey : ""; }
    public String getQrCode() { return qrCode; }
    public boolean isChat() { return chat; }
    public boolean isHostess() { return hostess; }
    public String getPass() { return pass; }
    /**
     * Returned as raw text; callers split it on commas themselves and must handle null.
     */
    public String getGruppi() { return gruppi; }
    public Date getDataCessazione() { return dataCessazione; }
    public Date getScadenzaPassword() { return scadenzaPassword; }
}
