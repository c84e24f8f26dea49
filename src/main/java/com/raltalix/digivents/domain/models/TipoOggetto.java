/*
 * Module definition read from the server by Gson, plus a transient list of its objects that the
 * content loader fills afterwards. The descriptive fields are read-only, while getOggetti returns
 * the live list, so loaders add to it and screens reorder it.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A module: its base type, tag and labels, and its objects (filled when the content is loaded).
 * A module has one id: {@link #getId()} and {@link #getIdTipoOggetto()} both return it, and the
 * objects' {@code "IdTipoOggetto"} refers to it.
 */
public class TipoOggetto {
    @SerializedName("Id") private long id;
    @SerializedName("NomeTipoOggetto") private String nomeTipoOggetto;
    @SerializedName("LabelTipoOggetto") private String labelTipoOggetto;
    @SerializedName("Label") private String label;
    @SerializedName("Descrizione") private String descrizione;
    /**
     * Base type as text; any value is accepted here.
     */
    @SerializedName("TipoBaseTipoOggetto") private String tipoBaseTipoOggetto;
    @SerializedName("Tag") private String tag;
    @SerializedName("RichiedeLogin") private boolean richiedeLogin;
    /**
     * Defaults to true when the key is absent, because Gson keeps this initial value when the key
     * is missing; the other booleans default to false.
     */
    @SerializedName("MostraHeader") private boolean mostraHeader = true;
    @SerializedName("Rating") private boolean rating;
    /**
     * Transient, so it is never read from or written to JSON; it is never null because it is
     * initialised here.
     */
    private final transient List<Map<String, Object>> oggetti = new ArrayList<>();

    public long getId() { return id; }
    public long getIdTipoOggetto() { return id; }
    public String getNomeTipoOggetto() { return nomeTipoOggetto; }
    public String getLabelTipoOggetto() { return labelTipoOggetto; }
    public String getLabel() { return label; }
    public String getDescrizione() { return descrizione; }
    public String getTipoBaseTipoOggetto() { return tipoBaseTipoOggetto; }
    public String getTag() { return tag; }
    public boolean isRichiedeLogin() { return richiedeLogin; }
    /** The same flag as {@link #isRichiedeLogin()}; the screens use both spellings. */
    public boolean isRichiediLogin() { return richiedeLogin; }
    public boolean isMostraHeader() { return mostraHeader; }
    public boolean isRating() { return rating; }
    /** The module's object maps; never null, mutable (lists sort it in place). */
    public List<Map<String, Object>> getOggetti() { return oggetti; }
}
