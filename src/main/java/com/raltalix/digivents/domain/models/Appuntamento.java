/*
 * Holds one session as Gson reads it from the event content, under the server's capitalised field
 * names, and turns its dates into a new Calendar on each call.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** An agenda session. Its objects are resolved from {@code IdOggetti} when the content is loaded. */
public class Appuntamento {
    @SerializedName("Id") private long id;
    @SerializedName("IdTipoOggetto") private long idTipoOggetto;
    @SerializedName("Agenda") private String agenda;
    @SerializedName("Titolo") private String titolo;
    @SerializedName("Testo") private String testo;
    @SerializedName("Dettaglio") private String dettaglio;
    @SerializedName("DataOra") private Date dataOra;
    @SerializedName("DataOraFine") private Date dataOraFine;
    @SerializedName("MostraOra") private boolean mostraOra;
    @SerializedName("IdOggetti") private List<Long> idOggetti;
    /**
     * Transient, so Gson skips it; because it is final, it stays the same list and is filled in
     * place.
     */
    private final transient List<Map<String, Object>> oggetti = new ArrayList<>();

    public long getId() { return id; }
    /** The agenda module this session belongs to. */
    public long getIdTipoOggetto() { return idTipoOggetto; }
    public String getAgenda() { return agenda; }
    public String getTitolo() { return titolo; }
    public String getTesto() { return testo; }
    public String getDettaglio() { return dettaglio; }
    public boolean isMostraOra() { return mostraOra; }

    /** The start; never null. */
    public Calendar getDataOra() { return calendar(dataOra); }

    /** The end; a year of 2000 or earlier means unset. */
    public Calendar getDataOraFine() { return calendar(dataOraFine); }

    /** Ids of the objects shown in the session row (speakers, documents, ...). */
    public List<Long> getIdOggetti() { return idOggetti != null ? idOggetti : new ArrayList<Long>(); }

    /** The session's object maps; never null. */
    public List<Map<String, Object>> getOggetti() { return oggetti; }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        // A null date becomes time 0, the epoch, which also falls in the unset range of the end.
        // The Calendar is new on each call and uses the default time zone, so changing it never
        // changes the session.
        c.setTime(date != null ? date : new Date(0));
        return c;
    }
}
