/*
 * Short attendee record that Gson maps from the server's JSON, and that EvtUserMinimalService also
 * stores as JSON text in its SQLite contacts table.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

/** An attendee in short form (contact lists, bookmarks). */
public class EvtUserMinimal {
    @SerializedName("Id") private long id;
    @SerializedName("FullName") private String fullName;
    @SerializedName("PictureUrl") private String pictureUrl;
    @SerializedName("Azienda") private String azienda;

    /**
     * No-argument constructor used by Gson; the fields stay 0 or null until filled.
     */
    public EvtUserMinimal() { }

    /**
     * Builds a record in code; azienda stays null.
     */
    public EvtUserMinimal(long id, String fullName, String pictureUrl) {
        this.id = id;
        this.fullName = fullName;
        this.pictureUrl = pictureUrl;
    }

    public long getId() { return id; }
    public String getFullName() { return fullName; }
    /** The picture's url; {@code ""} when there is none. */
    public String getPictureUrl() { return pictureUrl != null ? pictureUrl : ""; }
    public String getAzienda() { return azienda; }
}
