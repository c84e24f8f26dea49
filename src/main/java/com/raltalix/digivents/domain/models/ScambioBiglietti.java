package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/** A business-card exchange: the reading user added the read user to his contacts. */
public class ScambioBiglietti {
    @SerializedName("Id") private long id;
    @SerializedName("IdEvento") private long idEvento;
    @SerializedName("IdUtente") private long idUtente;
    @SerializedName("IdUtenteLetto") private long idUtenteLetto;
    @SerializedName("QrCode") private String qrCode;
    @SerializedName("Data") private Date data;

    public long getId() { return id; }
    public long getIdEvento() { return idEvento; }
    public long getIdUtente() { return idUtente; }
    public long getIdUtenteLetto() { return idUtenteLetto; }
    public String getQrCode() { return qrCode; }
    public Date getData() { return data; }
}
