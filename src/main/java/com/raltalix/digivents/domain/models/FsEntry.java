/*
 * Read-only Gson model of a repository entry with id, description and url; fields absent in the
 * JSON stay 0 or null.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

/** A file or folder of the event's document repository. */
public class FsEntry {
    @SerializedName("Id") private long id;
    @SerializedName("Descrizione") private String descrizione;
    @SerializedName("Url") private String url;

    public long getId() { return id; }
    public String getDescrizione() { return descrizione; }
    /** The file's path (relative to the server) or url; null for folders. */
    public String getUrl() { return url; }
}
