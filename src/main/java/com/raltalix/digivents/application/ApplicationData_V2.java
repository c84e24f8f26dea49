package com.raltalix.digivents.application;

import android.content.Context;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;

import java.util.Calendar;
import java.util.Date;

/**
 * The live state of the app: the chosen event, the logged-in user and the event's content.
 * One instance per process, held by {@link com.raltalix.digivents.Digivents}.
 */
public class ApplicationData_V2 {

    /** The one setting that points the app at its server (system property {@code digivents.server}). */
    public static String SERVER_URL = System.getProperty("digivents.server", "http://127.0.0.1:8780");
    public static String BASE_URL = SERVER_URL;
    public static String DIGIVENTS_API_URL = SERVER_URL + "/api";
    public static String PUBLIC_PAHT_URL = SERVER_URL + "/public/";

    public String FILES_DIR;
    public String LINGUA = "it";

    private long idEvento;
    private long idUser;
    private long idCliente;
    private String user;
    private String password;
    private EvtUser userFull;
    private Date userCess;
    private Date userScadPwd;
    private String groups;
    private Evento evento;

    public long ID_EVENTO() { return idEvento; }

    public void ID_EVENTO(long id) { idEvento = id; }

    /** Sets the current event and stores it as the chosen one. */
    public void ID_EVENTO(Context context, long id) {
        ID_EVENTO(id);
        Preferences.instance(context).eventId(id);
    }

    public long ID_USER() { return idUser; }
    public void ID_USER(long id) { idUser = id; }

    public long ID_CLIENTE() { return idCliente; }
    public void ID_CLIENTE(long id) { idCliente = id; }

    public String USER() { return user; }
    public void USER(String value) { user = value; }

    public String PASSWORD() { return password; }
    public void PASSWORD(String value) { password = value; }

    public EvtUser USER_FULL() { return userFull; }
    public void USER_FULL(EvtUser value) { userFull = value; }

    /** The end of the account; far in the future when no date is known. */
    public Date USER_CESS() { return userCess != null ? userCess : farFuture(); }
    public void USER_CESS(Date value) { userCess = value; }

    /** The password expiry; far in the future when no date is known. */
    public Date USER_SCAD_PWD() { return userScadPwd != null ? userScadPwd : farFuture(); }
    public void USER_SCAD_PWD(Date value) { userScadPwd = value; }

    public String GROUPS() { return groups; }
    public void GROUPS(String value) { groups = value; }

    public Evento evento() { return evento; }
    public void setEvento(Evento value) {
        evento = value;
        if (value != null) {
            idCliente = value.getIdCliente();
        }
    }

    private static Date farFuture() {
        Calendar c = Calendar.getInstance();
        c.set(9999, Calendar.DECEMBER, 31);
        return c.getTime();
    }
}
