/*
 * Immutable usage record that StatsManager queues and Gson writes out for upload. The event and
 * user ids come from the application data when the record is built, and the time is taken at that
 * moment.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.Date;

/** One use of a screen or function, queued by StatsManager and uploaded to the server. */
public class Statistica {
    @SerializedName("IdEvento") private final long idEvento;
    @SerializedName("IdUser") private final long idUser;
    @SerializedName("Id") private final long id;
    @SerializedName("Tipo") private final StatsManager.StatsType tipo;
    @SerializedName("IdParent") private final long idParent;
    @SerializedName("Origine") private final StatsManager.StatsType origine;
    /**
     * Set once at construction, so it marks when the use happened, not when it was uploaded.
     */
    @SerializedName("Data") private final Date data = new Date();

    public Statistica(Digivents digivents, long id, StatsManager.StatsType tipo, long idParent, StatsManager.StatsType origine) {
        // Reads the current event and user at construction; a record keeps whatever ids were
        // current when it was built.
        this.idEvento = digivents.getApplicationData().ID_EVENTO();
        this.idUser = digivents.getApplicationData().ID_USER();
        this.id = id;
        this.tipo = tipo;
        this.idParent = idParent;
        this.origine = origine;
    }
}
