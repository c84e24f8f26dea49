/*
 * Read-only Gson model of one card exchange: the event, the user who read the card, and the user
 * whose card was read. Missing ids read as 0.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

/** A business-card exchange: the reading user added the read user to his contacts. */
public class ScambioBiglietti {
    @SerializedName("IdEvento") private long idEvento;
    @SerializedName("IdUtente") private long idUtente;
    @SerializedName("IdUtenteLetto") private long idUtenteLetto;

    public long getIdEvento() { return idEvento; }
    public long getIdUtente() { return idUtente; }
    public long getIdUtenteLetto() { return idUtenteLetto; }
}
