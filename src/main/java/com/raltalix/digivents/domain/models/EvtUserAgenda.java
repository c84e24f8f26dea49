/*
 * Request body for adding a session to a user's MyAgenda: callers fill it through the setters, and
 * Gson writes the fields under the server's key names.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

/** A session in a user's MyAgenda, as sent to and returned by the server. */
public class EvtUserAgenda {
    @SerializedName("IdAgenda") private long idAgenda;
    @SerializedName("IdEvtUser") private long idEvtUser;
    /**
     * A type code chosen by the caller; no value is checked here.
     */
    @SerializedName("IdTipoMyAgenda") private int idTipoMyAgenda;
    @SerializedName("Note") private String note;

    public void setIdAgenda(long idAgenda) { this.idAgenda = idAgenda; }
    public void setIdEvtUser(long idEvtUser) { this.idEvtUser = idEvtUser; }
    public void setIdTipoMyAgenda(int idTipoMyAgenda) { this.idTipoMyAgenda = idTipoMyAgenda; }
    public void setNote(String note) { this.note = note; }
}
