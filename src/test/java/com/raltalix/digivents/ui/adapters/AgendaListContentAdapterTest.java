/*
 * Tests the agenda list adapter by loading the event data of OggettoActivityTest.event101 in setUp
 * and launching AgendaActivity through open(), which picks the ListView out of the content frame
 * and takes its adapter. Each test either builds rows directly with getView or touches rows that
 * the activity has laid out. It then drives dialogs, permission results, the calendar content
 * provider and MyAgenda. Results that arrive on the looper or on worker threads are polled with
 * waitFor. The default time zone is kept in a field and restored after every test, because one
 * test changes it.
 */
package com.raltalix.digivents.ui.adapters;

import static com.raltalix.digivents.activities.OggettoActivityTest.next;
import static com.raltalix.digivents.activities.OggettoActivityTest.texts;
import static com.raltalix.digivents.activities.OggettoActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.TestDigivents;
import com.raltalix.digivents.activities.AgendaActivity;
import com.raltalix.digivents.activities.HomeActivity;
import com.raltalix.digivents.activities.OggettoActivityTest;
import com.raltalix.digivents.domain.models.Appuntamento;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

/** AgendaListContentAdapter as AgendaActivity shows agenda module 202 of event 101 (server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class AgendaListContentAdapterTest {

    /**
     * setUp fills this before every test; agenda, list and adapter are only set by open(), so a
     * test must call open before it uses them.
     */
    private Digivents app;
    private AgendaActivity agenda;
    private ListView list;
    private AgendaListContentAdapter adapter;

    /**
     * Read when JUnit creates the test instance, which happens before any test body can change the
     * default zone, so restoreZone always has the original to put back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Loads the event data into the application and returns it; every test in this class
        // builds on that data.
        app = OggettoActivityTest.event101();
    }

    @After
    public void restoreZone() {
        // deviceCalendarAddResumesAfterPermission switches the zone to Tokyo; without this reset,
        // later tests in the same JVM would format and compare times in that zone.
        TimeZone.setDefault(zone);
    }

    private void open() {
        // Default launch, choosing the agenda module by the IdTipoOggetto extra.
        open(new Intent().putExtra("IdTipoOggetto", 202L));
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the list and its adapter
        // exist when it returns.
        agenda = Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
        // The agenda list is taken as the first child of content_frame; if the layout nests it
        // differently, this cast fails.
        list = (ListView) ((ViewGroup) agenda.findViewById(R.id.content_frame)).getChildAt(0);
        adapter = (AgendaListContentAdapter) list.getAdapter();
    }

    private View icon(int position) {
        // Each call builds a new row without a convertView, so it reflects the adapter's current
        // state; the icon's tag may only be set later, which is why callers poll it.
        return adapter.getView(position, null, list).findViewById(R.id.ivEventoCalendario);
    }

    private static void up(View v) {
        // Sends a lone ACTION_UP at 0,0 with no DOWN before it; the row's touch handlers under
        // test have to act on the up event alone.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Answers Yes to the latest dialog; returns it. */
    private static AlertDialog yes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the button's listener posted before the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * A row shows its times in the device format, title, text without HTML, its object cells (a
     * group's label, a speaker's title and preview fields) and the detail arrow (without it the icon
     * stays at the right); a session without time hides the time block, the icon and the arrow.
     */
    @Test
    public void rowsShowTheSession() throws Exception {
        open();
        // The agenda data has three sessions: index 0 with a speaker and an arrow, index 1 a
        // workshop without an arrow, and index 2 a session without a time.
        assertEquals(3, adapter.getCount());
        Appuntamento first = adapter.getItem(0);
        View row = adapter.getView(0, null, list);
        // Uses the same device time format as the adapter, so the check holds in both 12-hour and
        // 24-hour locales.
        java.text.DateFormat time = DateFormat.getTimeFormat(app);
        List<String> shown = texts(row).stream().map(String::trim).collect(Collectors.toList());
        // The end time is expected with a "- " prefix, which is why the texts are trimmed rather
        // than compared raw.
        assertTrue(shown.containsAll(List.of(time.format(first.getDataOra().getTime()), "- " + time.format(first.getDataOraFine().getTime()),
                "Apertura lavori", "Saluti di benvenuto", "Sessione plenaria", "Mario Rossi", "Direttore tecnico, Rossi Srl")));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivFrecciaLista).getVisibility());
        View workshop = adapter.getView(1, null, list);
        // Widths only mean something after measure and layout; the 720 px width is an exact spec,
        // and the height is left free.
        workshop.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        workshop.layout(0, 0, 720, workshop.getMeasuredHeight());
        View icon = workshop.findViewById(R.id.ivEventoCalendario);
        assertEquals(View.GONE, workshop.findViewById(R.id.ivFrecciaLista).getVisibility());
        // With the arrow GONE, the icon's right edge must reach its parent's full width.
        assertEquals(((View) icon.getParent()).getWidth(), icon.getRight());
        View lunch = adapter.getView(2, null, list);
        // A session without a time hides the time block, the icon, the object cells and the arrow,
        // all four.
        for (int id : new int[]{R.id.layout_ora_agenda, R.id.ivEventoCalendario, R.id.llOggettiAgenda, R.id.ivFrecciaLista}) {
            assertEquals(View.GONE, lunch.findViewById(id).getVisibility());
        }
    }

    /** An object cell opens the object page, or, for a web module with a Url, HtmlActivity with its toolbar shown. */
    @Test
    public void objectCellsOpenTheirScreens() throws Exception {
        open();
        // Row 1 has two object cells: the first points to an object page, and the second to a web
        // module with a Url.
        ViewGroup cells = adapter.getView(1, null, list).findViewById(R.id.llOggettiAgenda);
        up(cells.getChildAt(0));
        // The activity starts asynchronously after the touch, so the test polls until a started
        // intent is queued.
        waitFor(() -> shadowOf(agenda).peekNextStartedActivity() != null);
        assertEquals(3003L, next(agenda, "OggettoActivity").getLongExtra("IdOggetto", 0));
        up(cells.getChildAt(1));
        waitFor(() -> shadowOf(agenda).peekNextStartedActivity() != null);
        Intent web = next(agenda, "HtmlActivity");
        assertEquals("https://digivents.example/expo", web.getStringExtra("url"));
        // The default here is true, so this assertion fails if the extra is missing, not only if
        // it is true.
        assertFalse(web.getBooleanExtra("HIDE_HTML_TOOLBAR", true));
    }

    /**
     * Anonymous user: a tap on the plus icon asks to add the session to the device calendar; Yes
     * asks for the calendar permissions (request 1); once granted, AgendaActivity replays the tap and
     * Yes inserts the event at the session's start (toast added_to_calendar, icon minus). On a device
     * outside the event's zone the row then finds the entry and minus removes it.
     */
    @Test
    public void deviceCalendarAddResumesAfterPermission() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // Fakes the calendar events query: setQuery keeps the first selection argument, taken as
        // the start time, and moveToFirst reports a match only if some insert made through this
        // resolver has that DTSTART; so the only events ever found are the ones the app inserted.
        resolver.setCursor(CalendarContract.Events.CONTENT_URI, new BaseCursor() { // events by start, from the inserts
            String start;
            @Override public void setQuery(Uri uri, String[] projection, String selection, String[] args, String order) { start = args[0]; }
            @Override public boolean moveToFirst() {
                return resolver.getInsertStatements().stream().anyMatch(s -> start.equals(s.getContentValues().getAsString(CalendarContract.Events.DTSTART)));
            }
            // Every matched event reports id 7, whatever column is asked for.
            @Override public long getLong(int column) { return 7; }
            // close does nothing, so the same cursor can serve every later query.
            @Override public void close() { }
        });
        open();
        // Takes the row the activity laid out, not a new one, because the touch goes through the
        // activity at window coordinates.
        View icon = list.getChildAt(0).findViewById(R.id.ivEventoCalendario);
        assertEquals(R.string.fa_calendar_plus_o, icon.getTag());
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        // DOWN then UP, 2 px inside the icon's top-left corner, just as a real tap would reach the
        // view.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            agenda.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + 2, at[1] + 2, 0));
        }
        // Confirms the first dialog, which asks whether to add the session to the calendar.
        AlertDialog asked = yes();
        String[] calendar = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
        assertEquals(1, shadowOf(agenda).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(calendar);
        // A result of 0 for both entries equals PackageManager.PERMISSION_GRANTED; request code 1
        // matches the one the activity asked with.
        agenda.onRequestPermissionsResult(1, calendar, new int[]{0, 0});
        // The replayed tap must open a new confirmation dialog, not reuse the one answered before.
        assertNotSame(asked, yes());
        waitFor(() -> (Integer) icon.getTag() == R.string.fa_calendar_minus_o);
        assertEquals("Apertura lavori " + app.getString(R.string.added_to_calendar), ShadowToast.getTextOfLatestToast());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Even with the default zone in Tokyo, the inserted DTSTART equals the session's start in
        // epoch milliseconds.
        assertEquals(adapter.getItem(0).getDataOra().getTimeInMillis(),
                (long) inserts.get(inserts.size() - 1).getContentValues().getAsLong(CalendarContract.Events.DTSTART));
        // A new row finds the insert through the fake cursor, so it starts with the minus icon.
        View minus = icon(0);
        assertEquals(R.string.fa_calendar_minus_o, minus.getTag());
        up(minus);
        assertEquals("Apertura lavori " + app.getString(R.string.removed_from_calendar), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Logged-in user: the server's count on my_agenda_view sets the icon; plus saves the session
     * to MyAgenda (local and server), minus removes it from both.
     */
    @Test
    public void myAgendaFollowsTheServer() throws Exception {
        // Giving the app a user id moves the icon from the device calendar to MyAgenda and the
        // server.
        app.getApplicationData().ID_USER(501);
        open();
        View plus = icon(1);
        // The tag stays null until the server's count arrives, so the test polls before it reads
        // the tag.
        waitFor(() -> plus.getTag() != null);
        assertEquals(R.string.fa_calendar_plus_o, plus.getTag());
        up(plus);
        // The local MyAgenda copy is updated synchronously by the tap; only the icon change is
        // awaited.
        assertNotNull(app.getApplicationData().findSessionInMyAgenda(4002));
        waitFor(() -> (Integer) plus.getTag() == R.string.fa_calendar_minus_o);
        TestDigivents.awaitWorkers(); // the save reaches the server before the next row asks it
        View minus = icon(1);
        waitFor(() -> minus.getTag() != null);
        assertEquals(R.string.fa_calendar_minus_o, minus.getTag());
        up(minus);
        // Removal reaches the local store asynchronously, hence the poll instead of a direct
        // assertion.
        waitFor(() -> app.getApplicationData().findSessionInMyAgenda(4002) == null);
        View again = icon(1);
        waitFor(() -> again.getTag() != null);
        assertEquals(R.string.fa_calendar_plus_o, again.getTag());
    }

    /** The search field of Home's Agenda matches title or text, ignoring case and accents; empty text gives all rows back. */
    @Test
    public void filterMatchesTitleOrTextWithoutAccents() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The second home button opens the agenda, and the intent it started is used to open
        // AgendaActivity.
        home.<ViewGroup>findViewById(R.id.home_buttons).getChildAt(1).performClick();
        open(next(home, "AgendaActivity"));
        EditText search = agenda.findViewById(R.id.etSearch);
        // Upper case with an accented O still matches the workshop's title, because case and
        // accents are ignored.
        search.setText("WÒRKSHOP");
        // Filtering finishes asynchronously, so the test polls the list count.
        waitFor(() -> list.getCount() == 1);
        assertEquals(4002, adapter.getItem(0).getId());
        search.setText("benvenuto");
        waitFor(() -> list.getCount() == 1 && adapter.getItem(0).getId() == 4001);
        search.setText("");
        waitFor(() -> list.getCount() == 3);
    }
}
