/*
 * A MyAgenda entry linking a session, a user and a type code; Gson fills it through the
 * no-argument constructor, or code builds it with all three values.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

/** A session that a user put in MyAgenda. */
public class MyAgendaView {
    @SerializedName("IdObject") private long idObject;
    @SerializedName("IdUtente") private long idUtente;
    @SerializedName("TypeMyAgenda") private int typeMyAgenda;

    public MyAgendaView() { }

    public MyAgendaView(long idObject, long idUtente, int typeMyAgenda) {
        this.idObject = idObject;
        this.idUtente = idUtente;
        this.typeMyAgenda = typeMyAgenda;
    }

    /** The session (Appuntamento) id. */
    public long getIdObject() { return idObject; }
    public long getIdUtente() { return idUtente; }
    /**
     * Type code as the server stores it; it is not interpreted here.
     */
    public int getTypeMyAgenda() { return typeMyAgenda; }
}
