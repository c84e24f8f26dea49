/*
 * Covers OggettoListaActivity in three modes. It lists a module's objects by IdTipoOggetto, an
 * explicit idList reached from Home's Esplora button through TipoOggettoListaActivity, and the
 * bookmarks journal reached from the drawer. Rows are read from the adapter of the ListView that
 * is llOggettoListaBody's first child, so order and filtering are checked on the row maps rather
 * than on drawn views. Bookmark tests write journal entries with IoUtils.saveBookmark before
 * opening, so the list finds them when it builds.
 */
package com.raltalix.digivents.activities;

import static com.raltalix.digivents.activities.OggettoActivityTest.next;
import static com.raltalix.digivents.activities.OggettoActivityTest.waitFor;
import static com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType.Oggetto;
import static com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType.Repository;
import static com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType.ViewProfile;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.EvtUserMinimal;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** OggettoListaActivity on event 101 of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OggettoListaActivityTest {

    private Digivents app;

    @Before
    public void setUp() throws Exception {
        // Reuses event101, so each test starts from a freshly loaded event.
        app = OggettoActivityTest.event101();
    }

    private static ListView list(OggettoListaActivity a) {
        // The ListView is found by position as the first child of llOggettoListaBody, not by id.
        return (ListView) ((ViewGroup) a.findViewById(R.id.llOggettoListaBody)).getChildAt(0);
    }

    /** The first text field (title) of each row, in order. */
    private static List<Object> titles(OggettoListaActivity a) {
        List<Object> out = new ArrayList<>();
        ListAdapter rows = list(a).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            // Object rows carry their title under Nome and repository rows under titolo; a row
            // with neither adds null, which unmatchedRepositoryBookmarks relies on.
            out.add(row.containsKey("Nome") ? row.get("Nome") : row.get("titolo"));
        }
        return out;
    }

    private static OggettoListaActivity open(Intent intent) {
        return Robolectric.buildActivity(OggettoListaActivity.class, intent).setup().get();
    }

    /** Taps row n of Home's group (home_buttons or drawer_list) and returns the screen it starts. */
    private static Intent tap(int group, int n) throws Exception {
        // A new HomeActivity is built on each call. n is the child index in the group: 7 in
        // home_buttons is Esplora and 3 in drawer_list is bookmarks.
        Robolectric.setupActivity(HomeActivity.class).<ViewGroup>findViewById(group).getChildAt(n).performClick();
        return EventTestSupport.next();
    }

    /** Home's "Esplora" button, through the module list, to the object list of its idList. */
    private static OggettoListaActivity esplora() throws Exception {
        // The module list forwards straight to the object list, so the intent started right after
        // building it opens OggettoListaActivity.
        Robolectric.buildActivity(TipoOggettoListaActivity.class, tap(R.id.home_buttons, 7)).setup();
        return open(EventTestSupport.next());
    }

    /**
     * A module's objects, titled with its name and sorted by the flagged field (Nome, ASC); the
     * search box (hidden for 2 rows) filters them; an App Indexing view runs from start to stop;
     * back from login opens HomeActivity.
     */
    @Test
    public void moduleListIsSortedAndFiltered() throws Exception {
        ActivityController<OggettoListaActivity> c = Robolectric.buildActivity(OggettoListaActivity.class,
                new Intent().putExtra("IdTipoOggetto", 203L).putExtra("fromLogin", true)).setup();
        OggettoListaActivity a = c.get();
        assertEquals("Relatori", ((TextView) a.findViewById(R.id.tvTitoloList)).getText().toString());
        // Rows are sorted ascending by Nome, so the two speakers come out in alphabetical order.
        assertEquals(List.of("Laura Bianchi", "Mario Rossi"), titles(a));
        // The last started App Indexing action must be a view. After stop the list is one entry
        // shorter, so stop ends the action that start began.
        List<Action> started = AppIndex.AppIndexApi.getStartedActions();
        assertEquals(Action.TYPE_VIEW, started.get(started.size() - 1).getType());
        EditText search = a.findViewById(R.id.etSearch);
        // With only two rows the box is hidden, yet setting its text still filters. Lower-case
        // "rossi" leaving one row shows that the match ignores case.
        assertEquals(View.GONE, search.getVisibility());
        search.setText("rossi");
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        a.onBackPressed();
        next(a, "HomeActivity");
        c.stop();
        assertEquals(started.size() - 1, AppIndex.AppIndexApi.getStartedActions().size());
    }

    /** Home's Esplora lists its object's idList in the requested order, unknown ids skipped; a non-numeric id shows download_error. */
    @Test
    public void idListKeepsOrderAndRejectsBadIds() throws Exception {
        Map<String, Object> esplora = app.getApplicationData().findOggetto(3007);
        // Id 999 has no object and is skipped; the others keep the idList order, 3008 before 3002,
        // rather than being sorted.
        esplora.put("idList", "3008,999,3002");
        OggettoListaActivity a = esplora();
        assertEquals("Esplora", ((TextView) a.findViewById(R.id.tvTitoloList)).getText().toString());
        assertEquals(List.of("Congresso Medico", "Mario Rossi"), titles(a));
        // "x" cannot be parsed as an id, so the list shows the download_error toast.
        esplora.put("idList", "3002,x");
        esplora();
        assertEquals(app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
    }

    private void saveBookmarks() throws Exception {
        // An attendee bookmark takes its name from the local EvtUserMinimal table, so user 502 is
        // stored there first.
        app.getService(EvtUserMinimalService.class).addToDb(new EvtUserMinimal(502, "Giulia Bianchi", ""));
        IoUtils.saveBookmark(app, Oggetto, "3002", "new");
        IoUtils.saveBookmark(app, ViewProfile, "502", "new");
        IoUtils.saveBookmark(app, Repository, "6002", "new");
    }

    /** The side menu's bookmarks row lists the journal: an object, an attendee from the local DB, and a repository document. */
    @Test
    public void bookmarksAreListedByType() throws Exception {
        saveBookmarks();
        OggettoListaActivity a = open(tap(R.id.drawer_list, 3));
        assertEquals(app.getString(R.string.bookmarks), ((TextView) a.findViewById(R.id.tvTitoloList)).getText().toString());
        assertEquals(List.of("Mario Rossi", "Giulia Bianchi", "Guida dell'evento"), titles(a));
        // The repository row keeps its id as the string 6002 under fabipdf.
        assertEquals("6002", ((Map<?, ?>) list(a).getAdapter().getItem(2)).get("fabipdf"));
    }

    /** A repository bookmark with no entry gives no row; with no repository loaded, one found in an object leaves the later bookmarks listed. */
    @Test
    public void unmatchedRepositoryBookmarks() throws Exception {
        IoUtils.saveBookmark(app, Repository, "6999", "new");
        // This key is a file name rather than an id; while the repository is loaded, neither this
        // entry nor 6999 produces a row.
        IoUtils.saveBookmark(app, Repository, "guida.pdf", "new");
        IoUtils.saveBookmark(app, Oggetto, "3002", "new");
        Intent bookmarks = new Intent().putExtra("bookmarks", "1");
        assertEquals(List.of("Mario Rossi"), titles(open(bookmarks)));
        // Nulling the private repository field makes the list look for repository bookmarks in
        // objects. The file-name bookmark then yields a row with no title (null), and the object
        // row after it is still listed.
        ReflectionHelpers.setField(app.getApplicationData(), "repository", null);
        assertEquals(Arrays.asList(null, "Mario Rossi"), titles(open(bookmarks)));
    }

    /** A long press marks a row (check glyph, delete bar); delete removes it from the list, the journal and the server. */
    @Test
    public void markedBookmarksAreDeleted() throws Exception {
        app.getApplicationData().ID_USER(501);
        saveBookmarks();
        OggettoListaActivity a = open(tap(R.id.drawer_list, 3));
        ListView lv = list(a);
        // getView with a null convertView builds a fresh row. The long-press listener is then
        // called directly with position 1, the attendee, and id 1.
        View row = lv.getAdapter().getView(1, null, lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, 1, 1);
        // The marked row's icon switches to the checked-square glyph, and the delete bar appears.
        assertEquals(app.getString(R.string.fa_check_square_o), ((TextView) row.findViewById(R.id.ivFaIcon)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.llDelete).getVisibility());
        a.findViewById(R.id.ivDelete).performClick();
        // The delete runs behind a wait dialog, so this waits both for the journal to shrink to
        // two entries and for the dialog to close.
        waitFor(() -> IoUtils.readBookmarks(app, false).size() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("Mario Rossi", "Guida dell'evento"), titles(a));
        assertEquals(View.GONE, a.findViewById(R.id.llDelete).getVisibility());
    }
}
