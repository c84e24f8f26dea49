/*
 * Function button as read from the server, listing the ids of its modules. The matching
 * TipoOggetto objects are added later to a separate list that Gson never reads or writes.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A function button (home and/or side menu) opening one or more modules. */
public class Funzione {
    @SerializedName("Id") private long id;
    @SerializedName("Nome") private String nome;
    @SerializedName("Ordine") private int ordine;
    @SerializedName("Home") private boolean home;
    @SerializedName("ShowInSideMenu") private boolean showInSideMenu;
    /**
     * Null when the key is missing; read it through getIdTipiOggetto.
     */
    @SerializedName("IdTipiOggetto") private List<Long> idTipiOggetto;
    /**
     * Transient, so Gson neither fills nor writes it; being final and initialised here, it is
     * never null.
     */
    private final transient List<TipoOggetto> tipiOggetto = new ArrayList<>();

    public long getId() { return id; }
    public String getNome() { return nome; }
    public int getOrdine() { return ordine; }
    public boolean isHome() { return home; }
    public boolean isShowInSideMenu() { return showInSideMenu; }
    /**
     * When the list is missing, each call returns a fresh empty list, so adding to the returned
     * list then has no effect on this object.
     */
    public List<Long> getIdTipiOggetto() { return idTipiOggetto != null ? idTipiOggetto : new ArrayList<Long>(); }
    /** The function's modules, resolved when the content is loaded; never null. */
    public List<TipoOggetto> getTipiOggetto() { return tipiOggetto; }
}
