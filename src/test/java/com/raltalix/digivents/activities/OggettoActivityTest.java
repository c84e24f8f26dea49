/*
 * Exercises OggettoActivity, which renders one object's attributes as rows in the llOggetti
 * column, and the screens those rows start. The static helpers here (event loading, polling,
 * depth-first text search and next-activity checks) are also imported by OggettoListaActivityTest.
 * Most tests go through open, which waits for the page's wait dialog to close, because rows are
 * added only after the build finishes. Several tests first change the map returned by findOggetto
 * and then reopen, so the page must read that map each time it is built. Rows are often found by
 * child index inside llOggetti, which makes the row order part of what is checked.
 */
package com.raltalix.digivents.activities;

import static com.raltalix.digivents.activities.EventTestSupport.alert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.data.bookmarks.EvtUserBookmarkType;
import com.raltalix.digivents.domain.models.Appuntamento;
import com.raltalix.digivents.synchro.IoUtils;
import com.raltalix.digivents.ui.components.RatingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** OggettoActivity on event 101 of the server stand-in (seed object 3001 and the speakers 3002-3003). */
@RunWith(RobolectricTestRunner.class)
public class OggettoActivityTest {

    private Digivents app;

    @Before
    public void setUp() throws Exception {
        // Robolectric creates a new application for each test, so the event is loaded again and
        // changes made to seed maps by earlier tests do not carry over.
        app = event101();
    }

    /** Event 101 from the server stand-in. */
    public static Digivents event101() throws Exception {
        // Also called from OggettoListaActivityTest's setUp, so both test classes start from the
        // same loaded event.
        return EventTestSupport.loadEvent(101);
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Only delegates to EventTestSupport.waitFor; it lives here so other tests can
        // static-import it together with next.
        EventTestSupport.waitFor(done);
    }

    /** Every text under the view, depth first. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Any TextView subclass, such as a Button, is collected too. A view is added before its
        // children, so a row of label then value keeps that order in the list.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        // The ViewGroup check is part of the loop condition, so a leaf view just runs zero
        // iterations; recursion depth equals the view nesting depth.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The TextView under root whose text is text, or null. */
    public static TextView text(View root, String text) {
        // Only an exact whole-text match counts, so a trailing space in the expected text must
        // also be in the rendered text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = text(((ViewGroup) root).getChildAt(i), text);
            // The first match in depth-first order wins; if two views show the same text, the one
            // earlier in the tree is returned.
            if (found != null) return found;
        }
        return null;
    }

    /** The next screen started, as its simple class name. */
    public static Intent next(Activity a, String simpleName) {
        // getNextStartedActivity removes the intent from the shadow's queue, so two calls check
        // two successive launches. When nothing was started it returns null and the next line
        // fails.
        Intent i = shadowOf(a).getNextStartedActivity();
        // The regex drops everything up to the last dot, e.g.
        // com.raltalix.digivents.activities.HomeActivity becomes HomeActivity, so only the simple
        // name is compared.
        assertEquals(simpleName, i.getComponent().getClassName().replaceAll(".*\\.", ""));
        return i;
    }

    private static OggettoActivity open(long id) throws Exception {
        // IdOggetto is put as a long; int literals such as 3001 are widened to long by the
        // parameter type.
        OggettoActivity a = Robolectric.buildActivity(OggettoActivity.class, new Intent().putExtra("IdOggetto", id)).setup().get();
        // The latest dialog is taken right after setup, while the page is still building, and is
        // polled until hidden so every row exists before the caller asserts.
        Dialog wait = ShadowDialog.getLatestDialog();
        waitFor(() -> !wait.isShowing());
        return a;
    }

    /**
     * Seed object 3001 shows its title row (20 sp), image, "Data: short date", document and
     * link rows, and ends with the rating of its type. An unknown id gives an empty page, whose
     * back from login opens HomeActivity.
     */
    @Test
    public void objectPageShowsItsAttributes() throws Exception {
        LinearLayout page = open(3001).findViewById(R.id.llOggetti);
        // The expected date line uses the device's short date format on the same Date stored in
        // the object map, so the check does not depend on locale.
        Date data = (Date) app.getApplicationData().findOggetto(3001).get("Data");
        assertTrue(texts(page).containsAll(Arrays.asList("Benvenuti a Digivents Expo",
                "Data: " + DateFormat.getDateFormat(app).format(data), "Programma", "Sito dell'evento")));
        TextView title = (TextView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
        // 20 sp is converted to pixels with scaledDensity and compared within 0.1 px; e.g. at
        // scaledDensity 1.0 the title must be 20 px.
        assertEquals(20 * app.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.1);
        // Child 0 of llOggetti is the title row and child 1 the image row; by now the image has
        // loaded because open waited for the build.
        assertNotNull(((ImageView) ((ViewGroup) page.getChildAt(1)).getChildAt(0)).getDrawable());
        assertTrue(page.getChildAt(page.getChildCount() - 1) instanceof RatingView);

        // Id 999 matches no object, so the column stays empty; with fromLogin set, back must start
        // HomeActivity.
        OggettoActivity empty = Robolectric.buildActivity(OggettoActivity.class,
                new Intent().putExtra("IdOggetto", 999L).putExtra("fromLogin", true)).setup().get();
        assertEquals(0, ((ViewGroup) empty.findViewById(R.id.llOggetti)).getChildCount());
        empty.onBackPressed();
        next(empty, "HomeActivity");
    }

    /** The related speakers are rows with their title field (3002 with its thumbnail); a tap opens the object; a related group is its header. */
    @Test
    public void relatedObjectRowsOpenTheObject() throws Exception {
        OggettoActivity a = open(3001);
        // Related rows are tagged with their object id as a Long, so findViewWithTag needs 3002L;
        // an int tag value would not be equal.
        View mario = a.findViewById(R.id.llOggetti).findViewWithTag(3002L);
        View laura = a.findViewById(R.id.llOggetti).findViewWithTag(3003L);
        assertNotNull(text(mario, "Mario Rossi "));
        // rlivDinamicRow holds the thumbnail: it is visible for 3002, which has one, and gone for
        // 3003, which has none.
        assertEquals(View.VISIBLE, mario.findViewById(R.id.rlivDinamicRow).getVisibility());
        assertEquals(View.GONE, laura.findViewById(R.id.rlivDinamicRow).getVisibility());
        mario.performClick();
        assertEquals(3002L, next(a, "OggettoActivity").getLongExtra("IdOggetto", 0));
        app.getApplicationData().findOggetto(3001).put("IdOggettoRelazionato", List.of(3000L, 3002L));
        assertNotNull(text(open(3001).findViewById(R.id.llOggetti), "I relatori"));
    }

    /** The zoomable image has the magnifier overlay, and a tap opens the image viewer on its value; a full-width one that fails to load leaves the page whole. */
    @Test
    public void zoomableImageOpensTheViewer() throws Exception {
        OggettoActivity a = open(3001);
        // Child 1 of llOggetti is the zoomable image's container: the image plus the magnifier
        // overlay, hence exactly two children.
        ViewGroup zoom = (ViewGroup) ((ViewGroup) a.findViewById(R.id.llOggetti)).getChildAt(1);
        assertEquals(2, zoom.getChildCount());
        zoom.getChildAt(0).performClick();
        Intent viewer = next(a, "ImageViewActivity");
        // The viewer gets the raw attribute value, a relative path, unchanged.
        assertEquals("/public/locandina.jpg", viewer.getStringExtra("image"));
        assertTrue(viewer.getBooleanExtra("SHOW_BACKGROUND_APP", false));
        Map<String, Object> obj = app.getApplicationData().findOggetto(3001);
        // A missing file together with the fullWidth flag forces a failed full-width load; the
        // page must still reach the later document row.
        obj.put("Foto", "/public/missing.jpg");
        obj.put("Foto@@fullWidth", true);
        assertNotNull(text(open(3001).findViewById(R.id.llOggetti), "Programma"));
    }

    /** On each return, while the build still runs and after it ends, the page shows its views, booking cards and map once. */
    @Test
    public void returnRebuildsThePageOnce() throws Exception {
        // The controller is kept so that the same activity instance can be stopped and restarted.
        // page is the original column, so any rows appended twice would show up in it.
        ActivityController<OggettoActivity> c = Robolectric.buildActivity(OggettoActivity.class, new Intent().putExtra("IdOggetto", 3001L)).setup();
        LinearLayout page = c.get().findViewById(R.id.llOggetti);
        for (int i = 0; i < 2; i++) {
            // Each stop/start rebuilds the page. Exactly one document row, one session card and
            // the map's parent still being this column show that nothing was added twice and the
            // map was not re-attached elsewhere.
            c.stop().start();
            Dialog wait = ShadowDialog.getLatestDialog();
            waitFor(() -> !wait.isShowing());
            assertEquals(1, Collections.frequency(texts(page), "Programma"));
            assertEquals(1, Collections.frequency(texts(page), "Cena di gala"));
            assertEquals(page, c.get().getSupportFragmentManager().findFragmentByTag("map").getView().getParent());
        }
    }

    /**
     * The MAPPA attribute adds a lite-mode map fragment to the page. The Maps SDK never calls
     * onMapReady under Robolectric (no Play services), so the marker is not set up here.
     */
    @Test
    public void mapAttributeAddsALiteMapFragment() throws Exception {
        OggettoActivity a = open(3001);
        SupportMapFragment map = (SupportMapFragment) a.getSupportFragmentManager().findFragmentByTag("map");
        // The fragment's options are read from its arguments under MapOptions, and lite mode must
        // be on.
        assertTrue(((GoogleMapOptions) map.getArguments().getParcelable("MapOptions")).getLiteMode());
        assertEquals(a.findViewById(R.id.llOggetti), map.getView().getParent());
    }

    /** Rich text is a themed WebView with the variables replaced; its links go to the dialer, PDF viewer, HtmlActivity or the WebView. */
    @Test
    public void richTextLinksAreRouted() throws Exception {
        // The placeholder [[IDEVENTO]] must be replaced with the event id, 101, before the HTML is
        // loaded.
        app.getApplicationData().findOggetto(3001).put("Presentazione", "<p>Evento [[IDEVENTO]]</p>");
        OggettoActivity a = open(3001);
        // Child 2 of llOggetti wraps the WebView that shows the Presentazione attribute.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.llOggetti)).getChildAt(2)).getChildAt(0);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Finding the regular font name in the loaded HTML shows that the app's font styling was
        // added around the content.
        assertTrue(html.contains("<p>Evento 101</p>") && html.contains(app.getFontRegularName()));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each handled link returns true and starts an activity; a tel: link becomes an
        // ACTION_DIAL intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        // An android_asset PDF link is passed to PdfViewerActivity as the bare file name, with the
        // title Benvenuto.
        assertTrue(client.shouldOverrideUrlLoading(web, "file:///android_asset/programma.pdf"));
        Intent pdf = next(a, "PdfViewerActivity");
        assertEquals("programma.pdf", pdf.getStringExtra("pdf"));
        assertEquals("Benvenuto", pdf.getStringExtra("titolo"));
        // An https link opens HtmlActivity with IdEvento=101 added to its url.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.digivents.net/iscrizione"));
        assertTrue(next(a, "HtmlActivity").getStringExtra("url").contains("IdEvento=101"));
        // about:blank is not intercepted, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "about:blank"));
    }

    /** Video, document and web-link rows open the video player, the PDF viewer and HtmlActivity. */
    @Test
    public void videoDocumentAndLinkRowsOpenTheirViewers() throws Exception {
        Map<String, Object> obj = app.getApplicationData().findOggetto(3001);
        // As with Foto@@fullWidth in the zoom test, the @@type key sets how the Video attribute is
        // shown; VIDEO gives a row labelled view_video.
        obj.put("Video", "/public/intro.mp4");
        obj.put("Video@@type", "VIDEO");
        OggettoActivity a = open(3001);
        View page = a.findViewById(R.id.llOggetti);
        text(page, a.getString(R.string.view_video)).performClick();
        assertEquals("/public/intro.mp4", next(a, "VideoViewActivity").getStringExtra("pathVideo"));
        text(page, "Programma").performClick();
        Intent pdf = next(a, "PdfViewerActivity");
        // The document row passes the file name and the owning object's id, 3001, to the viewer.
        assertEquals("guida.pdf", pdf.getStringExtra("pdf"));
        assertEquals(3001L, pdf.getLongExtra("id", 0));
        // The viewer is built for real to check that it fetches the document. The private mPdfFile
        // is polled until set, and its length must equal the seed guida.pdf's.
        PdfViewerActivity viewer = Robolectric.buildActivity(PdfViewerActivity.class, pdf).setup().get();
        java.io.File file = EventTestSupport.waitForValue(() -> ReflectionHelpers.getField(viewer, "mPdfFile"));
        assertEquals(new java.io.File("stubs/seed/files/guida.pdf").length(), file.length());
        ((View) text(page, "Sito dell'evento").getParent()).performClick();
        assertEquals("https://digivents.example/expo", next(a, "HtmlActivity").getStringExtra("url"));
    }

    /** Booking sessions and a speaker's appointments are date cards (in date order); taps show the booking (no end when it has none; none without a start) and open the agenda. */
    @Test
    public void sessionCardsOpenBookingAndAgenda() throws Exception {
        OggettoActivity a = open(3001);
        // A session card's title sits two levels inside the card, so getParent().getParent() is
        // the clickable card.
        TextView gala = text(a.findViewById(R.id.llOggetti), "Cena di gala");
        // A session with an end time shows " - 23:00" after its start.
        assertNotNull(text((View) gala.getParent().getParent(), " - 23:00"));
        ((View) gala.getParent().getParent()).performClick();
        assertTrue(alert().startsWith("Cena di gala"));
        ((View) text(a.findViewById(R.id.llOggetti), "Aperitivo").getParent().getParent()).performClick();
        // Aperitivo has no end time, so its booking alert has no " - " separator.
        assertFalse(alert().contains(" - "));
        // Brindisi has no start time and gets no card at all.
        assertNull(text(a.findViewById(R.id.llOggetti), "Brindisi"));

        // Adds speaker 3002 to 3003's first appointment and sets its private dataOra to 11:00, so
        // on 3002's page it must sort after the 09:00 opening card.
        Appuntamento workshop = app.getApplicationData().findAppuntamentiRelatore(3003).get(0);
        workshop.getIdOggetti().add(3002L);
        ReflectionHelpers.setField(workshop, "dataOra", new GregorianCalendar(2030, Calendar.OCTOBER, 1, 11, 0).getTime());
        OggettoActivity speaker = open(3002);
        TextView opening = text(speaker.findViewById(R.id.llOggetti), "Apertura lavori");
        assertNotNull(text((View) opening.getParent().getParent(), "09:00"));
        List<String> cards = texts(speaker.findViewById(R.id.llOggetti));
        assertTrue(cards.indexOf("Apertura lavori") < cards.indexOf("Workshop: app per eventi"));
        ((View) opening.getParent().getParent()).performClick();
        // Tapping a speaker's appointment card opens AgendaActivity on that appointment, 4001.
        assertEquals(4001L, next(speaker, "AgendaActivity").getLongExtra("IdAppuntamento", 0));
    }

    /** The bookmark button adds the object (toast, journal, server for the logged-in user); it is then listed in bookmarks mode. */
    @Test
    public void bookmarkAddedIsListed() throws Exception {
        // User 501 is set before opening, so the add runs with a logged-in user.
        app.getApplicationData().ID_USER(501);
        OggettoActivity a = open(3001);
        a.findViewById(R.id.button_extra).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Before the add, remove is hidden. After it, the same button's new popup shows remove, so
        // item visibility follows the journal.
        assertFalse(popup.getMenu().findItem(R.id.remove_from_bookmarks).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.add_to_bookmarks));
        waitFor(() -> a.getString(R.string.successsfully_added).equals(ShadowToast.getTextOfLatestToast()));
        // readBookmarks is read with false; its first entry's tipo must be the Oggetto type's
        // name.
        assertEquals(EvtUserBookmarkType.Oggetto.toString(), IoUtils.readBookmarks(app, false).get(0).get("tipo"));
        a.findViewById(R.id.button_extra).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.remove_from_bookmarks).isVisible());

        // The bookmarks extra is the string "1"; the first adapter item is the row map whose Id is
        // 3001.
        OggettoListaActivity list = Robolectric.buildActivity(OggettoListaActivity.class, new Intent().putExtra("bookmarks", "1")).setup().get();
        ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.llOggettoListaBody)).getChildAt(0);
        assertEquals(3001L, ((Map<?, ?>) rows.getAdapter().getItem(0)).get("Id"));
    }

    /** The audio recorder's result (request 5950) shows the sent file's URL. */
    @Test
    public void audioRecordingResultIsShown() throws Exception {
        // Id 999 leaves the page empty, so only the result handling is exercised.
        OggettoActivity a = Robolectric.buildActivity(OggettoActivity.class, new Intent().putExtra("IdOggetto", 999L)).setup().get();
        // Request code 5950 with RESULT_CANCELED must still show the Sent-Audio-File-Url extra in
        // an alert.
        a.onActivityResult(5950, Activity.RESULT_CANCELED, new Intent().putExtra("Sent-Audio-File-Url", "https://audio.example/a.mp3"));
        assertEquals("https://audio.example/a.mp3", alert());
    }
}
