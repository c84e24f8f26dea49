/*
 * Holds the process-wide state as plain fields with getter and setter methods named after them;
 * only the Context form of ID_EVENTO also writes to Preferences. setContenuto parses the event's
 * JSON into lists, links modules to functions, objects to modules and to agenda entries, sorts,
 * and swaps all lists in at the end; the find methods then scan those lists in order. The local
 * MyAgenda is filtered by the current idUser.
 */
package com.raltalix.digivents.application;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.FsEntry;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.SessioneCheckin;
import com.raltalix.digivents.domain.models.TipoOggetto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live state of the app: the chosen event, the logged-in user and the event's content.
 * One instance per process, held by {@link com.raltalix.digivents.Digivents}.
 */
public class ApplicationData_V2 {

    /** The one setting that points the app at its server (system property {@code digivents.server}). */
    public static String SERVER_URL = System.getProperty("digivents.server", "http://127.0.0.1:8780");
    /**
     * These URLs are computed once from SERVER_URL when the class loads; assigning SERVER_URL
     * later does not change them.
     */
    public static String BASE_URL = SERVER_URL;
    public static String DIGIVENTS_API_URL = SERVER_URL + "/api";
    public static String PUBLIC_PAHT_URL = SERVER_URL + "/public/";

    public String FILES_DIR;
    public String LINGUA = "it";

    private long idEvento;
    private long idUser;
    /**
     * idCliente has no setter; it changes only through setEvento.
     */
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
        // The same as the one-argument form plus a stored write; SplashActivity calls it with 0 to
        // forget the event.
        ID_EVENTO(id);
        Preferences.instance(context).eventId(id);
    }

    public long ID_USER() { return idUser; }
    public void ID_USER(long id) { idUser = id; }

    public long ID_CLIENTE() { return idCliente; }

    public String USER() { return user; }
    public void USER(String value) { user = value; }

    public String PASSWORD() { return password; }
    public void PASSWORD(String value) { password = value; }

    public EvtUser USER_FULL() { return userFull; }
    public void USER_FULL(EvtUser value) { userFull = value; }

    /** The end of the account; far in the future when no date is known. */
    public Date USER_CESS() { return userCess != null ? userCess : farFuture(); }
    /**
     * Storing null brings back the far-future answer, as caseLogout does.
     */
    public void USER_CESS(Date value) { userCess = value; }

    /** The password expiry; far in the future when no date is known. */
    public Date USER_SCAD_PWD() { return userScadPwd != null ? userScadPwd : farFuture(); }
    public void USER_SCAD_PWD(Date value) { userScadPwd = value; }

    public String GROUPS() { return groups; }
    public void GROUPS(String value) { groups = value; }

    public Evento evento() { return evento; }
    public void setEvento(Evento value) {
        evento = value;
        // A null event leaves the previous idCliente in place.
        if (value != null) {
            idCliente = value.getIdCliente();
        }
    }

    // ---- The event's content: functions, modules, objects, agenda, check-in sessions, repository ----

    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private List<Funzione> funzioni = new ArrayList<>();
    private List<TipoOggetto> tipiOggetto = new ArrayList<>();
    private List<Map<String, Object>> oggetti;
    private Map<Long, Map<String, Object>> oggettiById = new HashMap<>();
    private List<Appuntamento> agenda = new ArrayList<>();
    private List<SessioneCheckin> sessioniCheckin = new ArrayList<>();
    private List<FsEntry> repository;
    /** The local MyAgenda (in memory; the server keeps the user's real one). */
    private final List<MyAgendaView> myAgenda = new CopyOnWriteArrayList<>();

    /**
     * Loads an event's whole content from its JSON text (the server serves it as is), replacing
     * the previous content. Top-level keys:
     * <pre>
     * "Funzioni":        [{Id, Nome, Ordine, Home, ShowInSideMenu, IdTipiOggetto: [module ids]}]
     * "TipiOggetto":     [{Id, NomeTipoOggetto, LabelTipoOggetto, Label, Descrizione,
     *                      TipoBaseTipoOggetto, Tag, RichiedeLogin, MostraHeader, Rating}]
     * "Oggetti":         [flat object maps {Id, IdTipoOggetto (its module), field: value,
     *                      "field@@type": TESTO|MULTILINE|IMMAGINE|MAPPA|DOCUMENTO|URL|DATA|BOOKING|...,
     *                      "field@@titolo"/"@@preview"/"@@invisible"/"@@ordineLista": true,
     *                      "field@@allineamento": L|C|R, "field@@label", "field@@tipoOrdinamento": ASC|DESC,
     *                      "field@@zoom"/"@@fullWidth"/"@@template": true, "field@@ordine": n,
     *                      optional "gruppo", "idList" (a Lista module's comma-separated module ids),
     *                      "Url", "Web Archive", "Filtro", "Id Evento", "IdOggettoRelazionato": [ids]}]
     * "Agenda":          [{Id, IdTipoOggetto (its agenda module), Agenda, Titolo, Testo, Dettaglio,
     *                      DataOra, DataOraFine, MostraOra, IdOggetti: [object ids: speakers, ...]}]
     * "SessioniCheckin": [{Id, Nome, TipoSessione ("Standard"), Stato, ValidoDal, ValidoAl,
     *                      Sessione_ValidoDal, Sessione_ValidoAl, CanCheckOut, GreenPass,
     *                      GreenPassMandatory, GreenPassRules, Booking}]
     * "Repository":      [{Id, Descrizione, Url}] (optional)
     * </pre>
     * Dates are local "yyyy-MM-dd'T'HH:mm:ss" (a DATA field may also be "yyyy-MM-dd"); a year of
     * 2000 or earlier means "no limit". Paths such as "/public/photo.jpg" are on the server. In the
     * object maps whole numbers become {@code Long} and DATA field values {@code Date}.
     */
    public void setContenuto(String json) {
        // Typed model dates use DATE_TIME; LONG_OR_DOUBLE turns whole numbers in the object maps
        // into Long and others into Double, which the (Long) casts of Id and IdTipoOggetto below
        // depend on.
        Gson gson = new GsonBuilder().setDateFormat(DATE_TIME)
                .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // Every section is parsed and linked before any field changes, so an exception leaves the
        // previous content in place.
        List<Funzione> funz = list(gson, root, "Funzioni", new TypeToken<List<Funzione>>() { });
        List<TipoOggetto> tipi = list(gson, root, "TipiOggetto", new TypeToken<List<TipoOggetto>>() { });
        List<Map<String, Object>> ogg = list(gson, root, "Oggetti", new TypeToken<List<Map<String, Object>>>() { });
        List<Appuntamento> ag = list(gson, root, "Agenda", new TypeToken<List<Appuntamento>>() { });
        List<SessioneCheckin> sessioni = list(gson, root, "SessioniCheckin", new TypeToken<List<SessioneCheckin>>() { });
        // Repository stays null when absent, unlike the other sections, which become empty lists.
        List<FsEntry> repo = root.has("Repository") ? list(gson, root, "Repository", new TypeToken<List<FsEntry>>() { }) : null;

        Map<Long, TipoOggetto> tipiById = new HashMap<>();
        // A later module with a duplicate Id replaces the earlier one in this index.
        for (TipoOggetto to : tipi) tipiById.put(to.getId(), to);
        Map<Long, Map<String, Object>> byId = new HashMap<>();
        for (Map<String, Object> o : ogg) {
            // Iterating a copy of the keys keeps the loop independent of the puts below.
            for (String key : new ArrayList<>(o.keySet())) {
                // Example: with "Inizio@@type" set to DATA and "Inizio" holding text, Inizio
                // becomes a Date; values that are not strings are left alone.
                if (key.endsWith("@@type") && "DATA".equals(o.get(key))) {
                    String field = key.substring(0, key.length() - "@@type".length());
                    if (o.get(field) instanceof String) o.put(field, parseDate((String) o.get(field)));
                }
            }
            // The casts let a missing Id or IdTipoOggetto through as null, so such an object is
            // indexed under null and joins no module.
            byId.put((Long) o.get("Id"), o);
            TipoOggetto to = tipiById.get((Long) o.get("IdTipoOggetto"));
            // An object whose module id is unknown stays reachable through getOggetti and
            // findOggetto, but no module lists it.
            if (to != null) to.getOggetti().add(o);
        }
        for (Funzione f : funz) {
            // Unknown module ids are skipped; a repeated id adds the same module twice.
            for (Long id : f.getIdTipiOggetto()) {
                if (tipiById.containsKey(id)) f.getTipiOggetto().add(tipiById.get(id));
            }
        }
        for (Appuntamento a : ag) {
            // Objects are linked in IdOggetti order, so speakers keep the order the server sent.
            for (Long id : a.getIdOggetti()) {
                if (byId.containsKey(id)) a.getOggetti().add(byId.get(id));
            }
        }
        // Collections.sort is stable, so functions with equal Ordine keep their JSON order.
        Collections.sort(funz, new Comparator<Funzione>() {
            @Override
            public int compare(Funzione f1, Funzione f2) { return Integer.compare(f1.getOrdine(), f2.getOrdine()); }
        });
        // Agenda entries sort by start time; a null DataOra makes compareTo throw, and the whole
        // load fails before any field changes.
        Collections.sort(ag, new Comparator<Appuntamento>() {
            @Override
            public int compare(Appuntamento a1, Appuntamento a2) { return a1.getDataOra().compareTo(a2.getDataOra()); }
        });

        // The new lists replace the old ones only here, after all parsing and linking succeeded;
        // anyone holding an old list keeps it unchanged.
        funzioni = funz;
        tipiOggetto = tipi;
        oggettiById = byId;
        oggetti = ogg;
        agenda = ag;
        sessioniCheckin = sessioni;
        repository = repo;
    }

    private static <T> List<T> list(Gson gson, JsonObject root, String key, TypeToken<List<T>> type) {
        // A missing key or a JSON null gives an empty list, never null.
        List<T> l = root.has(key) ? gson.fromJson(root.get(key), type) : null;
        return l != null ? l : new ArrayList<T>();
    }

    private static Date parseDate(String text) {
        try {
            // A new SimpleDateFormat per call, in the device's default time zone; a 10-character
            // text uses the date-only pattern, any other length DATE_TIME.
            return new SimpleDateFormat(text.length() == 10 ? "yyyy-MM-dd" : DATE_TIME, Locale.US).parse(text);
        } catch (ParseException e) {
            // A bad date aborts the whole setContenuto call with this unchecked exception.
            throw new IllegalArgumentException("Bad date in content: " + text, e);
        }
    }

    /** All function buttons, in order. */
    public List<Funzione> getFunzioni() { return funzioni; }

    /** The functions shown on the home screen, in order; never null. */
    public List<Funzione> findFunzioniHome() {
        // A new list each call, filtered from funzioni in their sorted order.
        List<Funzione> home = new ArrayList<>();
        for (Funzione f : funzioni) {
            if (f.isHome()) home.add(f);
        }
        return home;
    }

    public Funzione findFunzione(long id) {
        // Linear scan; the first match wins if ids repeat, and null comes back when none matches.
        for (Funzione f : funzioni) {
            if (f.getId() == id) return f;
        }
        return null;
    }

    public TipoOggetto findTipoOggetto(long id) {
        // Scans the list, not the index built in setContenuto, so with duplicate ids this finds
        // the first module in JSON order, while the linking used the last.
        for (TipoOggetto to : tipiOggetto) {
            if (to.getId() == id) return to;
        }
        return null;
    }

    /** The object map with this id, or null. */
    public Map<String, Object> findOggetto(long id) { return oggettiById.get(id); }

    /** All object maps; null before any content is loaded. */
    public List<Map<String, Object>> getOggetti() { return oggetti; }

    /** The sessions of an agenda module, by start time. */
    public List<Appuntamento> findAgenda(long idTipoOggetto) {
        // Keeps the start-time order from setContenuto; the result is a new list, so callers may
        // change it.
        List<Appuntamento> list = new ArrayList<>();
        for (Appuntamento a : agenda) {
            if (a.getIdTipoOggetto() == idTipoOggetto) list.add(a);
        }
        return list;
    }

    /** The sessions that list this object (a speaker) among their objects. */
    public List<Appuntamento> findAppuntamentiRelatore(long idUtente) {
        List<Appuntamento> list = new ArrayList<>();
        for (Appuntamento a : agenda) {
            // IdOggetti holds Long values and idUtente is boxed to Long, so an id matches even
            // when no object with that id was loaded.
            if (a.getIdOggetti().contains(idUtente)) list.add(a);
        }
        return list;
    }

    /** The event's document repository; null when the event has none. */
    public List<FsEntry> getRepository() { return repository; }

    /** The repository entries whose id or url is {@code id}. */
    public List<FsEntry> findFsEntry(String id) {
        List<FsEntry> list = new ArrayList<>();
        if (repository != null) {
            for (FsEntry e : repository) {
                // id is compared as text with the numeric id and with the url: findFsEntry("12")
                // finds the entry with Id 12, and a url string finds entries with that Url.
                if (String.valueOf(e.getId()).equals(id) || id.equals(e.getUrl())) list.add(e);
            }
        }
        return list;
    }

    public SessioneCheckin findSessioneCheckin(long id) {
        for (SessioneCheckin s : sessioniCheckin) {
            if (s.getId() == id) return s;
        }
        return null;
    }

    /** The check-in sessions; never null, and callers may sort it in place. */
    public List<SessioneCheckin> getSessioniCheckin() { return sessioniCheckin; }

    /** The current user's local MyAgenda entry for this session, or null. */
    public MyAgendaView findSessionInMyAgenda(long idAppuntamento) {
        // Entries of other users stay in the list after logout, but this idUser filter hides them.
        for (MyAgendaView m : myAgenda) {
            if (m.getIdObject() == idAppuntamento && m.getIdUtente() == idUser) return m;
        }
        return null;
    }

    /** Adds the session to the current user's local MyAgenda; null when nobody is logged in. */
    public MyAgendaView addSessionToMyAgenda(Appuntamento appuntamento) {
        // idUser 0, as caseLogout sets it, counts as nobody logged in. There is no duplicate
        // check, so adding twice stores two entries and a remove drops only the first.
        if (idUser <= 0) return null;
        MyAgendaView item = new MyAgendaView(appuntamento.getId(), idUser, 1);
        myAgenda.add(item);
        return item;
    }

    /** Removes the session from the current user's local MyAgenda; false when it was not there. */
    public boolean removeSessionFromMyAgenda(long idAppuntamento) {
        MyAgendaView item = findSessionInMyAgenda(idAppuntamento);
        // Only the current user's entry can be removed, because the lookup goes through
        // findSessionInMyAgenda.
        return item != null && myAgenda.remove(item);
    }

    private static Date farFuture() {
        // Only year, month and day are set, so the time of day is the current one; each call
        // returns a new Date.
        Calendar c = Calendar.getInstance();
        c.set(9999, Calendar.DECEMBER, 31);
        return c.getTime();
    }
}
