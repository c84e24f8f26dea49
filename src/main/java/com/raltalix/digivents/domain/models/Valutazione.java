/*
 * Immutable rating record that StatsManager queues for upload. It stores the content id, type,
 * score and note given by the caller, adds the current event and user, and takes its timestamp at
 * construction.
 */
package com.raltalix.digivents.domain.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.ui.components.StatsManager;

import java.util.Date;

/** A user's rating of a content, queued by StatsManager and uploaded to the server. */
public class Valutazione {
    @SerializedName("IdEvento") private final long idEvento;
    @SerializedName("IdUser") private final long idUser;
    @SerializedName("IdContenuto") private final long idContenuto;
    @SerializedName("Tipo") private final StatsManager.StatsType tipo;
    @SerializedName("Voto") private final int voto;
    @SerializedName("Nota") private final String nota;
    @SerializedName("Data") private final Date data = new Date();

    public Valutazione(Context context, long idContenuto, StatsManager.StatsType tipo, int voto, String nota) {
        // Casts the application context to Digivents, so any Context of the app works and no
        // Activity is kept; an application object of another class would throw ClassCastException.
        Digivents digivents = (Digivents) context.getApplicationContext();
        this.idEvento = digivents.getApplicationData().ID_EVENTO();
        this.idUser = digivents.getApplicationData().ID_USER();
        this.idContenuto = idContenuto;
        this.tipo = tipo;
        // The score is stored as given; no range is checked here.
        this.voto = voto;
        this.nota = nota;
    }
}
