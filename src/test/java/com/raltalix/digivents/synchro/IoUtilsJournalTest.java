/*
 * Exercises IoUtils' local journals and its network check. A bookmark delete marks the entry as
 * deleted rather than removing it, so reads can include or leave out deleted entries. Rates are
 * kept per type and id under keys such as OGGETTO:5. The network check is driven by setting the
 * shadow ConnectivityManager's active network to null. setUp fixes event 101 before any journal
 * call.
 */
package com.raltalix.digivents.synchro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.exceptions.InternetConnectionException;
import com.raltalix.digivents.ui.components.StatsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** The local journals of IoUtils (bookmarks, rates) and its network check. */
@RunWith(RobolectricTestRunner.class)
public class IoUtilsJournalTest {

    private Digivents app;

    @Before
    public void setUp() {
        app = (Digivents) RuntimeEnvironment.getApplication();
        app.getApplicationData().ID_EVENTO(101);
    }

    /** Saved bookmarks are read back; deleted ones only on request; saveBookmarks rewrites. */
    @Test
    public void bookmarksJournal() throws Exception {
        IoUtils.saveBookmark(app, EvtUserBookmarkType.Oggetto, "7", "new");
        IoUtils.saveBookmark(app, EvtUserBookmarkType.ViewProfile, "9", "new");
        // Bookmark 7 is marked deleted but stays in the journal, as the reads below show.
        IoUtils.deleteBookmark(app, EvtUserBookmarkType.Oggetto, "7");

        List<Map<String, Object>> live = IoUtils.readBookmarks(app, false);
        assertEquals(1, live.size());
        assertEquals("ViewProfile", live.get(0).get("tipo"));
        // true includes deleted entries, giving both bookmarks; false gives only the live one.
        assertEquals(2, IoUtils.readBookmarks(app, true).size());
        List<Map<String, Object>> deleted = IoUtils.readDeletedBookmarksOnly(app);
        assertEquals("7", deleted.get(0).get("id"));
        assertEquals("deleted", deleted.get(0).get("status"));

        // saveBookmarks replaces the whole journal, so after writing the live list the deleted
        // entry for 7 is gone even from the full read.
        IoUtils.saveBookmarks(app, live);
        assertEquals(live, IoUtils.readBookmarks(app, true));
    }

    /** Rates are keyed by type and id, and the last one saved wins. */
    @Test
    public void ratesJournal() throws Exception {
        assertTrue(IoUtils.readRates(app).isEmpty());
        IoUtils.saveRates(app, StatsManager.StatsType.OGGETTO, 5, 2);
        IoUtils.saveRates(app, StatsManager.StatsType.MODULO, 5, 1);
        // Saving OGGETTO 5 again with 4 replaces the 2; MODULO 5 stays separate because the key
        // includes the type.
        IoUtils.saveRates(app, StatsManager.StatsType.OGGETTO, 5, 4);
        Map<String, Integer> rates = IoUtils.readRates(app);
        assertEquals(Integer.valueOf(4), rates.get("OGGETTO:5"));
        assertEquals(Integer.valueOf(1), rates.get("MODULO:5"));
    }

    /** With no active network the check fails with the download_error message. */
    @Test
    public void networkCheck() throws Exception {
        // Robolectric starts with an active network, so checkInternetConnection must not throw
        // here.
        assertTrue(IoUtils.isNetworkConnected(app));
        IoUtils.checkInternetConnection(app);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isNetworkConnected turns false and the check must throw.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(IoUtils.isNetworkConnected(app));
        try {
            IoUtils.checkInternetConnection(app);
            fail();
        } catch (InternetConnectionException e) {
            assertEquals(app.getString(com.raltalix.digivents.R.string.download_error), e.getMessage());
        }
    }
}
