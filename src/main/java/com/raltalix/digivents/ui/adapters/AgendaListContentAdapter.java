/*
 * Binds agenda appointments to list rows that show a time range, title, text and one sub-row per
 * linked object, and lets the user add or remove timed sessions from the device calendar and from
 * the user's personal agenda. getView builds each row from scratch. It sets a calendar icon whose
 * tag records the current state: a background query decides it for signed-in users, and a device
 * calendar lookup decides it for anonymous ones. handleCalendar reads that tag when the icon is
 * tapped. Tapping a linked object picks a destination activity from its object type. getCount and
 * getItem read the filtered list, which starts as a copy of data and is rebuilt by getFilter's
 * text search over title and text.
 */
package com.raltalix.digivents.ui.adapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.digivents.CalendarUtils;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.LoginActivity;
import com.raltalix.digivents.activities.MediaActivity;
import com.raltalix.digivents.activities.OggettoActivity;
import com.raltalix.digivents.activities.SigninActivity;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.domain.models.DigiventsQuery;
import com.raltalix.digivents.domain.models.DigiventsQueryResult;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.models.EvtUserAgenda;
import com.raltalix.digivents.domain.models.MyAgendaView;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.synchro.PositionPreserveMap;
import com.raltalix.digivents.ui.components.DigiventsQueryCallback;
import com.raltalix.digivents.ui.components.fontawesome.TextAwesome;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import retrofit2.Call;

/**
 * Extends ArrayAdapter but keeps its own two lists; the base adapter's storage is never filled by
 * this class, so count and item lookups are overridden to read filtered.
 */
public class AgendaListContentAdapter extends ArrayAdapter<Appuntamento> {

    private LayoutInflater inflater;
    /**
     * Device time format from DateFormat.getTimeFormat, so start and end labels follow the user's
     * 12- or 24-hour setting.
     */
    private SimpleDateFormat timeFormat;
    /**
     * Full appointment list as passed in; the filter searches it, and an empty constraint
     * republishes it whole.
     */
    private List<Appuntamento> data;
    /**
     * Appointments currently shown; getCount and getItem index into it, and publishResults
     * replaces its contents.
     */
    private List<Appuntamento> filtered;
    /**
     * User whose values fill placeholders in appointment text; read once in the constructor.
     */
    private EvtUser evtUser;
    private int layoutResource;
    private AgendaActivity act;
    private Digivents digivents;
    /**
     * Rows keyed by list position, stored at the end of getView only when error is false at that
     * point.
     */
    private SparseArray<View> views;
    /**
     * Supplied by the activity; used to post image results from worker threads and to defer tap
     * handling on linked objects.
     */
    private Handler handler;

    /**
     * Adapter-wide flag, reset at the start of each getView and set by a failed image load.
     */
    private boolean error;

    public AgendaListContentAdapter(Digivents digivents, int layoutResource,
                                    List<Appuntamento> data, AgendaActivity act, Handler handler) {
        // The base adapter gets no list here, so its internal storage stays empty and the
        // overridden getCount and getItem carry the data.
        super(digivents, layoutResource);
        this.digivents = digivents;
        this.data = data;
        this.filtered = new ArrayList<>();
        // filtered is a separate list seeded with the same elements, so clearing it in
        // publishResults never empties data.
        filtered.addAll(data);
        this.layoutResource = layoutResource;
        this.act = act;
        this.handler = handler;

        views = new SparseArray<>();

        inflater = LayoutInflater.from(digivents);

        timeFormat = (SimpleDateFormat) DateFormat.getTimeFormat(digivents);

        // Fetched once at construction for the placeholder substitution done in getView.
        evtUser = digivents.getApplicationData().USER_FULL();
    }

    /**
     * Copies a session into the device calendar and shows a toast when the insert reports a
     * positive result. Start and end pass through a second-resolution format and back, which drops
     * milliseconds. An end whose year is 2000 or earlier counts as unset: a start of 10:00:00.500
     * with an end in 1970 gives an event from 10:00:00 to 10:05:00. The description is the session
     * text with HTML removed.
     */
    @SuppressLint("SimpleDateFormat")
    private void addSessionToDeviceCalendar(Appuntamento sessione, String titolo)
            throws Exception {
        // aggiunge la sessione al calendario interno del dispositivo
        Date data = sessione.getDataOra().getTime();
        Date dataFine = sessione.getDataOraFine().getTime();

        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss");
        String dataf = sdf.format(data);

        // A round trip through the same formatter keeps the instant but truncates it to whole
        // seconds.
        Date fine = sdf.parse(sdf.format(dataFine));
        Date inizio = sdf.parse(dataf);

        Calendar cl = Calendar.getInstance();

        cl.setTime(fine);
        // A year of 2000 or earlier is treated as a missing end, so a five-minute event is built
        // from the start instead.
        if (fine == null || cl.get(Calendar.YEAR) <= 2000) {
            cl.setTime(inizio);
            cl.add(Calendar.MINUTE, 5);
            fine = cl.getTime();
        }

        long endTimeInMillis = fine.getTime();
        long startTimeInMillis = inizio.getTime();
        String testo = sessione.getTesto() == null ? ""
                : sessione.getTesto();
        // The calendar entry gets the HTML-stripped text; a null text becomes an empty
        // description.
        testo = Html.fromHtml(testo).toString();

        // sdf has no zone set, so the default zone is passed with the event; only a positive
        // return from the insert triggers the toast.
        if (CalendarUtils.pushAppointmentsToCalender(act, titolo, testo, "", CalendarContract.Events.STATUS_CONFIRMED, startTimeInMillis,
                endTimeInMillis, false, false, sdf.getTimeZone()) > 0) {
            Utility.showToast(act, titolo + " "
                    + act.getString(R.string.added_to_calendar));
        }
    }

    /**
     * Deletes the calendar entry found by start time and shows a toast; when no entry matches,
     * nothing is deleted and no message appears.
     */
    private void removeSessionFromDeviceCalendar(Appuntamento sessione, String titolo)
            throws Exception {
        long idSession = findSessionInCalendar(sessione);
        if (idSession > 0) {
            CalendarUtils.deleteCalendarEntry(act, idSession);
            Utility.showToast(act, titolo + " "
                    + act.getString(R.string.removed_from_calendar));
        }
    }

    /**
     * Returns the device calendar entry id whose start equals this session's start, to the second.
     * Callers treat zero or less as not found.
     */
    @SuppressLint("SimpleDateFormat")
    private long findSessionInCalendar(Appuntamento sessione) throws Exception {
        // verifica se la sessione è già salvata nel calendario
        Date data = sessione.getDataOra().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss");
        // The start is formatted and read back in the same zone, so the instant only loses its
        // milliseconds, as it does when addSessionToDeviceCalendar stores it.
        sdf.setTimeZone(TimeZone.getTimeZone(digivents.getApplicationData().evento().getTimeZoneIANADefault()));
        String dataf = sdf.format(data);
        data = sdf.parse(dataf);

        // Any calendar event starting at this exact second matches, whatever its title.
        return CalendarUtils.findEventInCalendarByStartDate(act,
                data.getTime());
    }

    /**
     * Builds a fresh row for each position: time range, title, text, the calendar toggle icon and
     * one sub-row per linked object. Inflating anew on every call means sub-rows added to
     * llOggetti never pile up from an earlier binding. Any exception during binding replaces the
     * row with an empty View, so one malformed appointment shows as a blank line and the rest of
     * the list still renders.
     */
    @SuppressLint({"ViewHolder", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Cleared here because the flag decides whether this row is stored in views.
        error = false;

        View row = null;

        row = inflater.inflate(layoutResource, parent, false);
        try {
            final Appuntamento appuntamento = getItem(position);
            TextView tvOra = row.findViewById(R.id.tvOraAgenda);
            TextView tvOraFine = row
                    .findViewById(R.id.tvOraFineAgenda);
            // Times appear only for sessions flagged to show them; the end label appears only when
            // the end is strictly after the start, so an equal or earlier end hides the " - end"
            // text.
            if (appuntamento.isMostraOra()) {
                tvOra.setText(timeFormat.format(appuntamento.getDataOra().getTime()));
                tvOra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (appuntamento.getDataOraFine().after(
                        appuntamento.getDataOra())) {
                    tvOraFine.setText(" - "
                            + timeFormat.format(appuntamento.getDataOraFine().getTime()));
                    tvOraFine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                } else {
                    tvOraFine.setVisibility(View.GONE);
                }
            }

            TextView tvTitolo = row.findViewById(R.id.tvTitoloAgenda);
            if (appuntamento.getTitolo() != null
                    && appuntamento.getTitolo().trim().length() > 0) {
                tvTitolo.setText(appuntamento.getTitolo());
                tvTitolo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            } else {
                tvTitolo.setVisibility(View.GONE);
            }

            TextView tvTesto = row.findViewById(R.id.tvTestoAgenda);
            if (appuntamento.getTesto() != null
                    && appuntamento.getTesto().trim().length() > 0) {
                // After HTML is stripped, one fixed stylesheet import line is deleted, because it
                // would otherwise show as literal text in the row.
                String testo = Html.fromHtml(appuntamento
                        .getTesto()).toString().replace(
                        "@import url('https://fonts.googleapis.com/css?family=Ubuntu');",
                        "");
                // Placeholder replacement runs only when both bracket pairs appear somewhere in
                // the text.
                if (testo.contains("[[") && testo.contains("]]")) {
                    testo = Utility.replaceUserVars(getContext(), evtUser, testo);
                }

                tvTesto.setText(testo);
                tvTesto.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                tvTesto.setVisibility(View.GONE);
            }

            LinearLayout layora = row
                    .findViewById(R.id.layout_ora_agenda);

            // If both time labels are empty after trimming, as when times are not shown, the whole
            // time area collapses.
            String ore = tvOra.getText().toString().trim()
                    + tvOraFine.getText().toString().trim();

            if (ore.isEmpty()) {
                layora.setVisibility(View.GONE);
            }

            final TextAwesome icon = row.findViewById(R.id.ivEventoCalendario);
            if (appuntamento.isMostraOra()) {

                // For signed-in users the state comes from a count on my_agenda_view for this
                // object and user, run in the background; the icon's text and tag are set only
                // when the callback runs.
                if (digivents.getApplicationData().ID_USER() > 0) {
                    DigiventsQuery q = new DigiventsQuery(digivents);
                    q.setFields("count(*) as count");
                    q.setTable("my_agenda_view");
                    q.setWhere("id_object = " + appuntamento.getId() + " and id_evt_user = " + digivents.getApplicationData().ID_USER());
                    q.executeInBackground(new DigiventsQueryCallback() {
                        @Override
                        public void onComplete(DigiventsQueryResult res) {
                            long count = 0;

                            if (res.size() > 0) {
                                // The count arrives as a double in the result map and is rounded,
                                // so 1.0 becomes 1 and shows the minus icon.
                                count = Math.round((double) res.get(0).get("count"));
                            }

                            // The tag mirrors the glyph, and handleCalendar reads it to choose
                            // between add and remove.
                            if (count > 0) {
                                icon.setText(R.string.fa_calendar_minus_o);
                                icon.setTag(R.string.fa_calendar_minus_o);
                            } else {
                                icon.setText(R.string.fa_calendar_plus_o);
                                icon.setTag(R.string.fa_calendar_plus_o);
                            }

                            icon.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception ex) {
                            // On a failed query the toggle is hidden, so the user cannot act on an
                            // unknown state.
                            icon.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // For anonymous users the state comes from whether a device calendar event
                    // starts at this session's start second.
                    try {
                        long calId = findSessionInCalendar(appuntamento);

                        if (calId > 0) {
                            icon.setText(R.string.fa_calendar_minus_o);
                            icon.setTag(R.string.fa_calendar_minus_o);
                        } else {
                            icon.setText(R.string.fa_calendar_plus_o);
                            icon.setTag(R.string.fa_calendar_plus_o);
                        }

                        icon.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // A failed calendar lookup leaves the icon with no tag and no new text.
                        e.printStackTrace();
                    }
                }

            } else {
                icon.setVisibility(View.GONE);
            }

            // Because the view is clickable, it claims ACTION_DOWN itself after the listener
            // returns false, so the later ACTION_UP still reaches the listener.
            icon.setClickable(true);

            icon.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger lift acts, so one tap toggles once.
                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    handleCalendar(icon, appuntamento);

                    return true;
                }
            });

            // Each map is one linked object: its Id, IdTipoOggetto and fields, plus companion keys
            // such as field@@titolo, field@@preview, field@@invisible and field@@type that control
            // how a field is shown.
            final List<Map<String, Object>> oggetti = appuntamento.getOggetti();
            final LinearLayout llOggetti = row.findViewById(R.id.llOggettiAgenda);
            if (oggetti.isEmpty()) {
                llOggetti.setVisibility(View.GONE);
            } else {
                for (Map<String, Object> oggetto : oggetti) {
                    if (oggetto == null) {
                        continue;
                    }

                    // The Id value must be a Long; another numeric type here throws and blanks the
                    // whole row.
                    final long id = (Long) oggetto.get("Id");

                    final View rlOggetto = inflater.inflate(R.layout.com_raltalix_oggetto_agenda, parent, false);

                    Drawable gdCellaFinal;
                    // Event id 833 gets a white gradient cell; every other event uses the theme's
                    // dark cell background.
                    if (digivents.getApplicationData().ID_EVENTO() == 833) {
                        gdCellaFinal = ThemeSettings.getGradientDrawable(digivents, Color.parseColor("#ffffff"));
                    } else {
                        gdCellaFinal = ThemeSettings.Cell.getBackgroundDrawableDark(digivents);
                    }

                    rlOggetto.setBackground(gdCellaFinal);
                    // The sub-row is added before its layout params are read, because addView
                    // converts them to LinearLayout.LayoutParams, which the cast below needs.
                    llOggetti.addView(rlOggetto);

                    // Density scales dp to pixels: at density 2 padding is 10 px and margin
                    // round(5.0) = 5 px; at 1.5 the margin is round(3.75) = 4 px.
                    int padding = Math.round(Utility.getDensity(act) * 5);
                    int margin = Math.round(Utility.getDensity(act) * 2.5f);
                    LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) rlOggetto.getLayoutParams();
                    rowParams.setMargins(0, margin, 0, margin);

                    rlOggetto.setLayoutParams(rowParams);
                    rlOggetto.setPadding(padding, padding, padding, padding);

                    // Classe per la gestione del click dell'oggetto che rappresenta la
                    // struttura dentro il campo oggetti dei dati dell'agenda
                    rlOggetto.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // Returning true for DOWN (through the final return) keeps the
                            // gesture, so UP and CANCEL arrive here; only UP navigates, and CANCEL
                            // is consumed with no action.
                            if (MotionEvent.ACTION_UP == event.getAction()
                                    || MotionEvent.ACTION_CANCEL == event.getAction()) {
                                if (MotionEvent.ACTION_UP == event.getAction()) {
                                    // The background is cleared as visual feedback, then the
                                    // posted runnable restores it before opening anything.
                                    rlOggetto.setBackground(null);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            rlOggetto.setBackground(gdCellaFinal);

                                            TipoOggetto to = null;

                                            // The type id is read through toString, so numeric and
                                            // string values both parse; an unknown id leaves to
                                            // null.
                                            if (oggetto.containsKey("IdTipoOggetto")) {
                                                String toId = oggetto.get("IdTipoOggetto").toString();
                                                to = digivents.getApplicationData().findTipoOggetto(Long.parseLong(toId));
                                            }

                                            Intent next = null;

                                            // Web-form types open their Url in HtmlActivity; a
                                            // matching type without a Url key falls through to the
                                            // next branch instead.
                                            if (to != null && to.getTag() != null
                                                    && (to.getTag().equalsIgnoreCase("SURVEY") || to.getTag().equalsIgnoreCase("SEND_QUESTIONS")
                                                    || to.getTag().equalsIgnoreCase("BOOKING_SESSION") || to.getTag().equalsIgnoreCase("INSTANT_POLL") ||
                                                    to.getTag().equalsIgnoreCase("MODULO WEB"))
                                                    && oggetto.containsKey("Url")) {

                                                // When login is required and no user is signed in, a
                                                // login screen opens instead; it receives
                                                // HtmlActivity's class name in clazz along with the
                                                // same url extras.
                                                if (to.isRichiedeLogin() && digivents.getApplicationData().ID_USER() <= 0) {
                                                    // The plain login screen is used only when QR-code
                                                    // login, social login and new-user sign-up are all
                                                    // disabled; any one of them enabled picks
                                                    // SigninActivity.
                                                    if (!digivents.getConfigConstants().USE_QRCODE_LOGIN
                                                            && !digivents.getConfigConstants().USE_SOCIAL_LOGIN
                                                            && !digivents.getConfigConstants().ALLOW_NEW_USER) {
                                                        next = new Intent(getContext(), LoginActivity.class);
                                                    } else {
                                                        next = new Intent(getContext(), SigninActivity.class);
                                                    }

                                                    next.putExtra("clazz", HtmlActivity.class.getName());
                                                } else {
                                                    next = new Intent(rlOggetto.getContext(), HtmlActivity.class);
                                                }

                                                next.putExtra("url", oggetto.get("Url").toString());
                                                next.putExtra("TOOLBAR_POSITION", Utility.getHtmlToolbarPositionFromObjKeySet(oggetto));
                                                next.putExtra("BACK_BUTTON_VISIBLE", Utility.getBackButtonVisibleFromObjKeySet(oggetto));
                                                next.putExtra("MOSTRA_HEADER", to.isMostraHeader());
                                                // MODULO WEB is the one tag in this branch that
                                                // keeps the HTML toolbar visible.
                                                next.putExtra("HIDE_HTML_TOOLBAR", to.getTag().equalsIgnoreCase("SURVEY")
                                                        || to.getTag().equalsIgnoreCase("SEND_QUESTIONS")
                                                        || to.getTag().equalsIgnoreCase("BOOKING_SESSION")
                                                        || to.getTag().equalsIgnoreCase("INSTANT_POLL"));
                                            } else if (to != null && to.getTag() != null) {
                                                // From here the base type, not the tag, selects the
                                                // screen; Repository types open MediaActivity titled
                                                // with the type name and parent id 0.
                                                String tag = to.getTipoBaseTipoOggetto();

                                                if ("Repository".equalsIgnoreCase(tag)) {
                                                    next = new Intent(act, MediaActivity.class);
                                                    next.putExtra(
                                                            MediaActivity.TITOLO, to.getNomeTipoOggetto());
                                                    next.putExtra(MediaActivity.ID_PARENT, 0L);
                                                } else if ("Link Repository".equalsIgnoreCase(tag)) {
                                                    next = new Intent(act, MediaActivity.class);

                                                    String path;

                                                    // The folder path comes from the type's first
                                                    // object, trying Link Cartella, then Folder Link,
                                                    // then Link Carpeta; if none is present the path is
                                                    // empty. A type with no objects throws here, inside
                                                    // the posted runnable and outside getView's catch.
                                                    if (to.getOggetti().get(0).get("Link Cartella") == null) {
                                                        if (to.getOggetti().get(0).get("Folder Link") == null) {
                                                            if (to.getOggetti().get(0).get("Link Carpeta") == null) {
                                                                path = "";
                                                            } else {
                                                                path = (String) to.getOggetti().get(0).get("Link Carpeta");
                                                            }
                                                        } else {
                                                            path = (String) to.getOggetti().get(0).get("Folder Link");
                                                        }
                                                    } else {
                                                        path = (String) to.getOggetti().get(0).get("Link Cartella");
                                                    }

                                                    next.putExtra("_MEDIA_PATH_", path);
                                                } else {
                                                    next = new Intent(rlOggetto.getContext(), OggettoActivity.class);
                                                    next.putExtra("IdOggetto", id);
                                                }
                                            } else {
                                                // For types that are unknown or have no tag,
                                                // Utility.aperturaDiretta is tried first, and
                                                // OggettoActivity opens only when it returns false.
                                                Map<String, Object> oggettoMap = digivents.getApplicationData().findOggetto(id);

                                                if (!Utility.aperturaDiretta(act, to, oggettoMap)) {
                                                    next = new Intent(rlOggetto.getContext(), OggettoActivity.class);
                                                    next.putExtra("IdOggetto", id);
                                                }
                                            }

                                            // next stays null when aperturaDiretta returned true,
                                            // so nothing is started here.
                                            if (next != null) {
                                                act.startActivity(next);
                                            }
                                        }
                                    });
                                }
                                return true;
                            } else if (MotionEvent.ACTION_MOVE == event.getAction()) {
                                return false;
                            }

                            return true;
                        }

                    });

                    // assegnare al campo dell'oggetto l'automatismo per
                    // riordinare
                    // le chiavi in modo da mettere come prime quelle che hanno
                    // come suffiso @@titolo
                    Map<String, Object> campiOrdinati = new PositionPreserveMap<>();
                    // The first pass takes fields that have a @@titolo companion, so title fields
                    // come first. Keys {Nome, Nome@@titolo, Luogo} give Nome first, then
                    // Nome@@titolo and Luogo in the source map's own order.
                    for (String chiave : oggetto.keySet()) {
                        if (oggetto.containsKey(chiave + "@@titolo")) {
                            campiOrdinati.put(chiave, oggetto.get(chiave));
                        }
                    }
                    // The second pass appends every key not yet taken, so no field is lost.
                    for (String chiave : oggetto.keySet()) {
                        if (!campiOrdinati.containsKey(chiave)) {
                            campiOrdinati.put(chiave, oggetto.get(chiave));
                        }
                    }

                    // impostare all'oggetto il layout per contenere i campi
                    // dinamici
                    // visualizzare il layout con i campi dell'oggetto
                    LinearLayout llDynamicRow = rlOggetto.findViewById(R.id.llDynamicRow);

                    final ImageView ivImmagine = rlOggetto.findViewById(R.id.ivDinamicRow);

                    ivImmagine.setVisibility(View.GONE);
                    rlOggetto.findViewById(R.id.ivDinamicRow).setVisibility(View.GONE);

                    TipoOggetto tipoOggetto = null;
                    if (oggetto.containsKey("IdTipoOggetto")) {
                        String toId = oggetto.get("IdTipoOggetto").toString();
                        tipoOggetto = digivents.getApplicationData().findTipoOggetto(Long.parseLong(toId));
                    }

                    String nomeOggetto = "";
                    // An object of a tagged type that carries any folder-link key (compared
                    // without case) is labelled with the type name instead of its fields.
                    if (tipoOggetto != null && tipoOggetto.getTag() != null)
                        for (String chiave : oggetto.keySet()) {
                            if ("Link Cartella".equalsIgnoreCase(chiave)
                                    || "Folder Link".equalsIgnoreCase(chiave)
                                    || "Link Carpeta".equalsIgnoreCase(chiave)) {
                                nomeOggetto = tipoOggetto.getNomeTipoOggetto();
                                break;
                            }
                        }

                    if (!nomeOggetto.isEmpty()) {

                        TextView valore = new TextView(row.getContext());

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.gravity = Gravity.CENTER_VERTICAL;
                        params.rightMargin = (int) (Utility.getDensity(null) * 5);
                        valore.setLayoutParams(params);

                        valore.setText(nomeOggetto);
                        valore.setTextAppearance(row.getContext(), R.style.FontTextLista);

                        ((LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(valore);
                    } else {

                        boolean isTipoOggettoSurvey = false;

                        // Every other object arrives here; a missing IdTipoOggetto or an unknown
                        // type id throws, and getView's catch turns the row into an empty View.
                        long idTipoOggetto = Long.parseLong(oggetto.get(
                                "IdTipoOggetto").toString());

                        TipoOggetto to = digivents.getApplicationData()
                                .findTipoOggetto(idTipoOggetto);

                        // These four tags show only the type name, without the object's fields.
                        if ("SURVEY".equalsIgnoreCase(to.getTag())
                                || "SEND_QUESTIONS".equalsIgnoreCase(to.getTag())
                                || "BOOKING_SESSION".equalsIgnoreCase(to.getTag())
                                || "INSTANT_POLL".equalsIgnoreCase(to.getTag())) {
                            isTipoOggettoSurvey = true;
                        }

                        if (isTipoOggettoSurvey) {

                            // The dynamic row gets centred RelativeLayout params only if it has
                            // none, so params defined in the layout are kept.
                            if (llDynamicRow
                                    .getLayoutParams() == null) {
                                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT);
                                llDynamicRow.setGravity(Gravity.CENTER_VERTICAL);
                                p.addRule(RelativeLayout.CENTER_VERTICAL);
                                llDynamicRow.setLayoutParams(p);
                            }

                            TextView valore = new TextView(row.getContext());

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            params.gravity = Gravity.CENTER_VERTICAL;
                            params.rightMargin = (int) (Utility.getDensity(null) * 5);
                            valore.setLayoutParams(params);

                            valore.setText(to.getNomeTipoOggetto());
                            valore.setTextAppearance(row.getContext(), R.style.FontTextLista);

                            ((LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(valore);

                        } else if (tipoOggetto.getTipoBaseTipoOggetto().equalsIgnoreCase("group")) {
                            TextView valore = new TextView(row.getContext());

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);

                            params.gravity = Gravity.CENTER_VERTICAL;
                            params.rightMargin = (int) (Utility.getDensity(null) * 5);
                            valore.setLayoutParams(params);

                            valore.setText(tipoOggetto.getLabel());
                            valore.setTextAppearance(row.getContext(), R.style.FontTextLista);

                            ((LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(valore);

                        } else {
                            // Only fields flagged @@preview are drawn; Id, the type id, companion
                            // keys and fields marked @@invisible are skipped first.
                            for (String campo : campiOrdinati.keySet()) {
                                if (campo.equals("Id") || campo.contains("IdTipoOggetto")) {
                                    continue;
                                }

                                if (campo.contains("@@")) {
                                    continue;
                                }

                                if (campiOrdinati.keySet().contains(campo + "@@invisible")) {
                                    continue;
                                }

                                boolean fieldPreview = campiOrdinati.keySet().contains(campo + "@@preview");

                                if (!fieldPreview) {
                                    continue;
                                }

                                // impostare all'oggetto il layout per
                                // contenere i campi dinamici
                                // visualizzare il layout con i campi
                                // dell'oggetto
                                LinearLayout llDynamicRow2 = rlOggetto
                                        .findViewById(R.id.llDynamicRow);

                                if (llDynamicRow2
                                        .getLayoutParams() == null) {
                                    RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    llDynamicRow2.setGravity(Gravity.CENTER_VERTICAL);
                                    p.addRule(RelativeLayout.CENTER_VERTICAL);
                                    llDynamicRow2.setLayoutParams(p);
                                }

                                // The @@type companion picks how the value renders; with no type,
                                // the value is drawn as plain text.
                                String fieldType = (String) campiOrdinati.get(campo + "@@type");

                                if ("IMMAGINE".equalsIgnoreCase(fieldType)) {
                                    ivImmagine.setVisibility(View.VISIBLE);
                                    rlOggetto.findViewById(R.id.ivDinamicRow).setVisibility(View.VISIBLE);

                                    // The image is built off the main thread and handed to the
                                    // view through handler. All IMMAGINE fields target the same
                                    // ImageView, so the last load to finish is shown. A failure is
                                    // printed, a GC is requested and error is set.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                final Drawable drw = Utility.createDrawable(
                                                        ((Digivents) getContext().getApplicationContext()),
                                                        campiOrdinati.get(campo).toString(), 1);
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ivImmagine.setImageDrawable(drw);
                                                    }
                                                });
                                            } catch (Throwable t) {
                                                t.printStackTrace();
                                                System.gc();
                                                error = true;
                                            }
                                        }
                                    }).start();

                                } else {
                                    TextView valore = new TextView(row.getContext());

                                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT);

                                    params.gravity = Gravity.CENTER_VERTICAL;
                                    params.rightMargin = (int) (Utility.getDensity(null) * 5);
                                    valore.setLayoutParams(params);

                                    String val = campiOrdinati.get(campo).toString();
                                    // A value containing @ is shown as the type label instead,
                                    // falling back to the type's label name when the label is
                                    // empty.
                                    if (val.contains("@")) {
                                        val = to.getLabel();
                                        if( val == null || val.isEmpty() ) {
                                            val = to.getLabelTipoOggetto();
                                        }
                                    }

                                    // DATA fields must hold a Date; the value is reformatted with
                                    // the device date format, replacing the text computed above.
                                    if ("DATA".equalsIgnoreCase(fieldType)) {
                                        val = DateFormat.getDateFormat(row.getContext())
                                                .format((Date) campiOrdinati.get(campo));
                                    }

                                    valore.setText(val);

                                    // Fields with a @@titolo companion go in the title line with
                                    // list styling; the rest go in the subtitle line.
                                    if (campiOrdinati.containsKey(campo + "@@titolo")) {
                                        valore.setTextAppearance(row.getContext(), R.style.FontTextLista);

                                        ((LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowTitle)).addView(valore);
                                    } else {
                                        valore.setTextAppearance(row.getContext(), R.style.FontText);

                                        ((LinearLayout) rlOggetto.findViewById(R.id.llDynamicRowSubtitle)).addView(valore);
                                    }
                                }
                            }
                        }
                    }

                }
            }

            // Theme background and text colour are applied after all sub-rows exist, so the
            // dynamically added TextViews get the colour too.
            row.setBackground(ThemeSettings.Cell.getBackgroundDrawable(digivents));
            Utility.setViewGroupTextColor((ViewGroup) row, ThemeSettings.Cell.textColor(digivents));

            // The row is cached only if no image load has failed by this point.
            if (!error) {
                views.put(position, row);
            }

            // Event 302 hides both the calendar toggle and the detail arrow, whatever was decided
            // above.
            if (digivents.getApplicationData().ID_EVENTO() == 302) {
                icon.setVisibility(View.GONE);
                row.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
            }

            String dettaglio = appuntamento.getDettaglio();
            // A detail counts only when its HTML-stripped, trimmed text is longer than five
            // characters: "<p>Info</p>" becomes "Info", length 4, so the arrow is hidden.
            if (dettaglio == null || Html.fromHtml(dettaglio).toString().trim().length() <= 5) {
                dettaglio = null;
            } else {
                dettaglio = appuntamento.getDettaglio().trim();
            }

            if (dettaglio == null) {
                row.findViewById(R.id.ivFrecciaLista).setVisibility(View.GONE);
            }

            // Text colour is applied again after the per-event changes; event 833 then overrides
            // only the colour of the object container.
            Utility.setViewGroupTextColor((ViewGroup) row, ThemeSettings.Cell.textColor(digivents));

            if (digivents.getApplicationData().ID_EVENTO() == 833) {
                Utility.setViewGroupTextColor(llOggetti, Color.parseColor("#1f5d8f"));
            }

            if (digivents.getApplicationData().ID_EVENTO() == 426) {
                icon.setTextColor(Color.parseColor("#f15a2f"));
            }

        } catch (Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Any failure above swaps in an empty View, so the list keeps one entry per position.
            row = new View(act);
        }

        return row;
    }

    /**
     * Toggles a session according to the icon tag. Plus adds it to the device calendar after a
     * confirmation and, for signed-in users, to MyAgenda both locally and on the server. Minus
     * removes it from both. The icon flips before background server calls finish. An icon with no
     * tag makes the Integer unboxing throw, and the outer catch absorbs it, so that tap does
     * nothing.
     */
    private void handleCalendar(final TextAwesome icon, final Appuntamento appuntamento) {
        try {
            String titolo = appuntamento
                    .getTitolo();
            // Untitled sessions use their HTML-stripped text as the calendar title.
            if (titolo == null || titolo.trim().length() == 0) {
                titolo = Html
                        .fromHtml(appuntamento.getTesto())
                        .toString();
            }

            // add evento to calendario device
            if ((Integer) icon.getTag() == R.string.fa_calendar_plus_o) {
                // If the session is already in the device calendar, the dialog is skipped, but the
                // MyAgenda step below still runs.
                if (findSessionInCalendar(appuntamento) <= 0) {
                    final String titoloFinal = titolo;
                    new AlertDialog.Builder(
                            act)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.add_event_device_calendar)
                            .setCancelable(true)
                            .setPositiveButton(
                                    android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // The add happens only when Utility.checkPermissions
                                            // returns true for read and write calendar access,
                                            // with request code 1.
                                            if (Utility.checkPermissions(
                                                    act,
                                                    1,
                                                    Manifest.permission.READ_CALENDAR,
                                                    Manifest.permission.WRITE_CALENDAR)) {
                                                try {
                                                    addSessionToDeviceCalendar(
                                                            appuntamento,
                                                            titoloFinal);
                                                    // runOnUiThread runs at once here because dialog
                                                    // callbacks already run on the main thread; the icon
                                                    // flips only if it is not already minus.
                                                    if ((Integer) icon.getTag() != R.string.fa_calendar_minus_o) {
                                                        act.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                icon.setText(R.string.fa_calendar_minus_o);
                                                                icon.setTag(R.string.fa_calendar_minus_o);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }).setNegativeButton(
                            android.R.string.no, null).show();
                }

                // add to MyAgenda
                if (digivents.getApplicationData().ID_USER() > 0) {
                    // Skipped when the local MyAgenda already holds the session, so repeated taps
                    // send no duplicate save.
                    if (digivents.getApplicationData().findSessionInMyAgenda(appuntamento.getId()) == null) {
                        final MyAgendaView myAgendaItem = digivents.getApplicationData().addSessionToMyAgenda(appuntamento);

                        if (null != myAgendaItem) {
                            // When offline, the local entry is kept, but no server save is sent
                            // and the icon keeps its plus state.
                            if (IoUtils.isNetworkConnected(getContext())) {
                                final EvtUserAgenda evtUserAgenda = new EvtUserAgenda();
                                evtUserAgenda.setIdAgenda(myAgendaItem.getIdObject());
                                evtUserAgenda.setIdEvtUser(myAgendaItem.getIdUtente());
                                evtUserAgenda.setIdTipoMyAgenda(myAgendaItem.getTypeMyAgenda());
                                evtUserAgenda.setNote("");

                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The saved auth cookie goes with the request; the
                                        // response body is read and dropped, and IO failures are
                                        // only printed.
                                        String auth = Utility.loadUserPreference(act, "AUTH_COOKIE");

                                        Call<EvtUserAgenda> call = ServiceFactory.getService().saveSessionToMyAgenda(auth, evtUserAgenda);
                                        try {
                                            call.execute().body();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                t.start();

                                // The icon flips right after the thread starts, without waiting
                                // for the server.
                                if ((Integer) icon.getTag() != R.string.fa_calendar_minus_o) {
                                    act.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            icon.setText(R.string.fa_calendar_minus_o);
                                            icon.setTag(R.string.fa_calendar_minus_o);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }

            } else if ((Integer) icon.getTag() == R.string.fa_calendar_minus_o) {
                // remove eventi al calendario device

                boolean removeFromDevice = false;

                // Device removal and MyAgenda removal are independent, and either one is enough to
                // flip the icon back to plus.
                if (findSessionInCalendar(appuntamento) > 0) {
                    removeFromDevice = true;
                    removeSessionFromDeviceCalendar(appuntamento, titolo);
                }

                if (digivents.getApplicationData().ID_USER() > 0) {
                    final long sessionId = appuntamento.getId();
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Call<ServiceResponse<Object>> call = ServiceFactory.getService().removeSessionFromMyAgenda(Utility.loadUserPreference(act, "AUTH_COOKIE"), sessionId, digivents.getApplicationData().ID_USER());
                            try {
                                call.execute().body();

                                // The local MyAgenda entry is dropped only after the server call
                                // returns without an IOException.
                                digivents.getApplicationData().removeSessionFromMyAgenda(appuntamento.getId());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    t.start();

                    // Signed-in users see the plus icon again at once, even before the server
                    // replies.
                    removeFromDevice = true;
                }

                if (removeFromDevice) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            icon.setText(R.string.fa_calendar_plus_o);
                            icon.setTag(R.string.fa_calendar_plus_o);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return filtered.size();
    }

    @Override
    public Appuntamento getItem(int position) {
        return filtered.get(position);
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter over data, and its results are published into filtered.
        Filter filter = new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // An empty constraint returns the original data for the list
                if (constraint != null) {
                    List<Appuntamento> filterList = new ArrayList<>();
                    if (constraint.length() == 0) {
                        // The original list object itself is returned, and publishResults copies
                        // its elements into filtered.
                        filterList = data;
                    } else {
                        String constraintStr = Utility.stripAccent(constraint
                                .toString());
                        for (Appuntamento appuntamento : data) {
                            // Title, text and constraint all go through stripAccent and
                            // lower-casing; an appointment matches if either its title or its text
                            // contains the constraint.
                            String titolo = Utility.stripAccent(appuntamento.getTitolo());
                            String testo = Utility.stripAccent(appuntamento.getTesto());

                            if (titolo.toLowerCase().contains(constraintStr.toLowerCase())
                                    || testo.toLowerCase().contains(constraintStr.toLowerCase())) {

                                filterList.add(appuntamento);
                            }
                        }
                    }

                    results.count = filterList.size();
                    results.values = filterList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                List<Appuntamento> publishList = (List<Appuntamento>) results.values;

                // clear() acts on the base adapter's own storage, which this class never fills;
                // filtered holds what is shown.
                filtered.clear();
                clear();

                // Null or empty results leave the list empty before the refresh.
                if (publishList != null && publishList.size() > 0) {
                    filtered.addAll(publishList);
                }

                notifyDataSetChanged();
            }
        };

        return filter;
    }

}
