package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

/** A file or folder of the event's document repository; {@code IdParent} 0 is the root. */
public class FsEntry {
    @SerializedName("Id") private long id;
    @SerializedName("IdParent") private long idParent;
    @SerializedName("Nome") private String nome;
    @SerializedName("Descrizione") private String descrizione;
    @SerializedName("Url") private String url;
    @SerializedName("Cartella") private boolean cartella;

    public long getId() { return id; }
    public long getIdParent() { return idParent; }
    public String getNome() { return nome; }
    public String getDescrizione() { return descrizione; }
    /** The file's path (relative to the server) or url; null for folders. */
    public String getUrl() { return url; }
    public boolean isCartella() { return cartella; }
}
