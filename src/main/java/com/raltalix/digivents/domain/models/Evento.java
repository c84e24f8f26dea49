/*
 * Holds one event's settings as Gson reads them from the server's JSON, with each field bound to
 * its capitalised server key through @SerializedName. It has getters only, so values come only
 * from deserialization; absent keys leave numbers at 0 and strings at null.
 */
package com.raltalix.digivents.domain.models;

import com.google.gson.annotations.SerializedName;

/** An event, as the server describes it. */
public class Evento {
    @SerializedName("Id") private long id;
    @SerializedName("IdCliente") private long idCliente;
    @SerializedName("Codice") private String codice;
    @SerializedName("Nome") private String nome;
    @SerializedName("Sfondo") private String sfondo;
    @SerializedName("SfondoInterne") private String sfondoInterne;
    @SerializedName("Header1") private String header1;
    @SerializedName("Header2") private String header2;
    @SerializedName("HeaderInterne") private String headerInterne;
    @SerializedName("Password") private String password;
    /**
     * Together with the client key below, passed to WebApiGateway.getBasicAuthKey to build the
     * auth value for web API calls, as CheckInService and the wow media download do.
     */
    @SerializedName("DigiventsAppKey") private String digiventsAppKey;
    @SerializedName("DigiventsClientKey") private String digiventsClientKey;
    /**
     * Kept as the zone id text the server sends; nothing here checks that it is a valid zone.
     */
    @SerializedName("TimeZoneIANADefault") private String timeZoneIANADefault;
    @SerializedName("ParseAppKey") private String parseAppKey;
    @SerializedName("ParseMasterKey") private String parseMasterKey;

    /**
     * 0 when the JSON has no "Id".
     */
    public long getId() { return id; }
    public long getIdCliente() { return idCliente; }
    public String getCodice() { return codice; }
    public String getNome() { return nome; }
    public String getSfondo() { return sfondo; }
    public String getSfondoInterne() { return sfondoInterne; }
    public String getHeader1() { return header1; }
    public String getHeader2() { return header2; }
    public String getHeaderInterne() { return headerInterne; }
    public String getPassword() { return password; }
    public String getDigiventsAppKey() { return digiventsAppKey; }
    public String getDigiventsClientKey() { return digiventsClientKey; }
    public String getTimeZoneIANADefault() { return timeZoneIANADefault; }
    public String getParseAppKey() { return parseAppKey; }
    public String getParseMasterKey() { return parseMasterKey; }
}
