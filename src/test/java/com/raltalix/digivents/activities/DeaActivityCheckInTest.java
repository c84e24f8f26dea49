/*
 * Robolectric scenario tests for the check-in flow reached from Home's module list. Each test
 * loads event 101, logs in and drives screens by hand, because Robolectric does not run activities
 * started for result. started pops the next such intent from home's shadow and asserts its short
 * class name and request code. The test then builds that screen itself, or fakes the QR reader's
 * reply with scanned, and feeds the result back through receiveResult. Dialogs shown
 * asynchronously are awaited with dialog().
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.covid19.GreenPassDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeaActivityCheckInTest {

    /** An EU COVID certificate (recovery of Mario Rossi, valid to 2099; unsigned stand-in). */
    static final String GREEN_PASS = "HC1:NCFOXN*TS0BIO D5+ORX4 D9W84RIAMTR1C3HXK:334M6PF6R:5SVBWVBDKBYLDZ4D74D$ZJ*DJWP42W5IW6UAOW47CA7G6M/Z6T:7.ERR95526$17V35U:7*U3D.SR632OTWZJ$7K+ CMEDRCK-9C1QD-XI6+Q4U77Q4UYQD*O%+Q.SQBDO4C53752HPPEP58R8YG:PIZFG5:4N%2 NVV5TN%2LXKW/SS KN8TXP4SN0X6T:1J%*4C$K7YA.LJ/-K3E0U1JT68X%EQGG4L6CQ4%UG/YL WO*Z7ON1N+L:O82LG-T3WTBQ2WXT1$O3T25*20L:6N2";

    /**
     * Set by start; tests read preferences and config through it.
     */
    private Digivents app;
    /** Home's "Check-in" module list (function 16). */
    private DeaActivity home;

    /** Logs the user in and opens Home's "Check-in" (function 16). */
    private void start(String user, String password) throws Exception {
        app = EventTestSupport.loadEvent(101);
        EventTestSupport.login(user, password);
        // The Home button at index 5 queues the module-list intent, which next() takes to build
        // the list. start must run before the other helpers, since they all use home.
        Robolectric.setupActivity(HomeActivity.class).<ViewGroup>findViewById(R.id.home_buttons).getChildAt(5).performClick();
        home = Robolectric.buildActivity(TipoOggettoListaActivity.class, EventTestSupport.next()).setup().get();
    }

    /** Taps module row n (0 session choice, 1 QR reader). */
    private void tap(int n) {
        ((ViewGroup) home.<ViewGroup>findViewById(R.id.content_frame).getChildAt(0)).getChildAt(n).performClick();
    }

    /** Taps the session-choice row and picks the session at position (it must be name). */
    private void chooseSession(int position, String name) {
        tap(0);
        IntentForResult r = started("PopupListActivity", 101);
        PopupListActivity popup = Robolectric.buildActivity(PopupListActivity.class, r.intent).setup().get();
        ListView list = (ListView) popup.<ViewGroup>findViewById(R.id.content_frame).getChildAt(0);
        assertEquals(name, list.getItemAtPosition(position).toString());
        // performItemClick sets the popup's result code and intent, which receiveResult hands to
        // home's onActivityResult under the original request.
        list.performItemClick(null, position, 0);
        shadowOf(home).receiveResult(r.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
    }

    private IntentForResult started(String screen, int requestCode) {
        IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
        // A greedy regex strips the package, so the covid19 subpackage's GreenPassDetailsActivity
        // compares as its bare name.
        assertEquals(screen, r.intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals(requestCode, r.requestCode);
        return r;
    }

    /** Runs the started screen, taps the view, and hands its result back. */
    private <T extends Activity> T answer(IntentForResult r, Class<T> screen, int view) {
        T a = Robolectric.buildActivity(screen, r.intent).setup().get();
        a.findViewById(view).performClick();
        shadowOf(home).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return a;
    }

    /** The reader's answer: the code read, with the caller's extras. */
    private void scanned(IntentForResult r, String code) {
        // The reply mimics the reader: the scanned text goes under extra "data", plus every extra
        // of the intent that launched the reader, so home gets back what it sent.
        shadowOf(home).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("data", code).putExtras(r.intent));
    }

    static AlertDialog dialog() throws InterruptedException {
        // A one-element array lets the lambda keep the dialog it found. The wait skips
        // ProgressDialogs, which are also AlertDialogs, and dialogs not yet showing.
        AlertDialog[] d = new AlertDialog[1];
        EventTestSupport.waitFor(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null
                && !(d[0] instanceof ProgressDialog) && d[0].isShowing());
        return d[0];
    }

    /** From Home's Check-in rows: session choice, reader after the camera grant, movement, certificate, a refused then an accepted check-in; SKIP, then closing the reader reopens the movement choice with the rules. */
    @Test
    public void hostessChecksInFromSessionChoiceToConfirmation() throws Exception {
        start("anna.verdi", "anna2024");
        chooseSession(2, "Workshop VIP");
        // Position 2 maps to session id 9102 in the event data, and the choice is persisted in
        // preferences.
        assertEquals(9102, app.getPrefHelper().checkInSessionId());

        tap(1);
        // The grant is set first; then the permission callback is invoked by hand with code 4
        // (REQUEST_CAMERA) and result 0, which is PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // Before any reader, the movement choice opens at 103 with rules id 1. Its first button
        // leads to the certificate reader at 105.
        IntentForResult r = started("CheckInMovementsActivity", 103);
        assertEquals(1, r.intent.getLongExtra("ID_GREEN_PASS_RULES", 0));
        answer(r, CheckInMovementsActivity.class, R.id.btnPanelFirst);
        r = started("QrCaptureActivity", 105);

        scanned(r, GREEN_PASS);
        // Once the certificate is accepted on the details screen (106), the check-in reader opens
        // at 102, labelled with the chosen session.
        answer(started("GreenPassDetailsActivity", 106), GreenPassDetailsActivity.class, R.id.btnPanelFirst);
        r = started("QrCaptureActivity", 102);
        assertEquals("Sessione: Workshop VIP", r.intent.getStringExtra("SESSION_NAME"));

        // This code is refused with message _005, and the dialog's OK reopens the check-in reader.
        scanned(r, "QR-GIULIA-502");
        AlertDialog d = dialog();
        assertEquals(home.getString(R.string.beacon_checkinko), shadowOf(d).getTitle().toString());
        assertEquals(home.getString(R.string._005), shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        scanned(started("QrCaptureActivity", 102), "QR-MARIO-501");
        d = dialog();
        assertEquals(home.getString(R.string.beacon_checkinok), shadowOf(d).getTitle().toString());
        assertEquals("Utente: Mario Rossi\nSessione: Workshop VIP\n\nBuon workshop", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After an accepted check-in, the certificate reader (105) opens again. SKIP bypasses it,
        // and the check-in reader (102) follows.
        scanned(started("QrCaptureActivity", 105), "SKIP");
        // Cancelling the check-in reader, with no data, sends the flow back to the movement choice
        // at 103 with the same rules.
        shadowOf(home).receiveResult(started("QrCaptureActivity", 102).intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, started("CheckInMovementsActivity", 103).intent.getLongExtra("ID_GREEN_PASS_RULES", 0));
    }

    /** Without a session the reader says no_session; a session that has not started is refused (sessione_non_attiva). */
    @Test
    public void noSessionAndFutureSessionAreRefused() throws Exception {
        start("anna.verdi", "anna2024");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tap(1);
        // With no session chosen, the reader row shows no_session instead of starting anything.
        // The camera was granted beforehand, so the permission check passes at once.
        assertEquals(home.getString(R.string.no_session), shadowOf(dialog()).getMessage().toString());
        chooseSession(0, "Cena di gala");
        assertEquals(home.getString(R.string.sessione_non_attiva), shadowOf(dialog()).getMessage().toString());
        // Session 0 has not started yet, so it is refused and the stored session id stays 0.
        assertEquals(0, app.getPrefHelper().checkInSessionId());
    }

    /** Legacy API: checkin.ashx records the check-in; the dialog shows the user and the post message. */
    @Test
    public void legacyCheckInShowsThePostMessage() throws Exception {
        start("anna.verdi", "anna2024");
        // USE_NEW_CHECKIN is switched on the live config object after login, and session 9101 is
        // stored directly, skipping the picker.
        app.getConfigConstants().USE_NEW_CHECKIN = false;
        app.getPrefHelper().checkInSessionId(9101);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tap(1);
        scanned(started("QrCaptureActivity", 102), "QR-ANNA-503");
        AlertDialog d = dialog();
        assertEquals(home.getString(R.string.beacon_checkinok), shadowOf(d).getTitle().toString());
        assertEquals("Utente: Anna Verdi\nSessione: Registrazione\n\nBenvenuto Anna!", shadowOf(d).getMessage().toString());
    }

    /** VOTE_ codes go to QRRead.ashx (a vote, a page); with the filter http a link opens in the browser. */
    @Test
    public void voteAndLinkByQr() throws Exception {
        start("mario.rossi", "mario2024");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // createIntentForTO on module 207 starts the reader itself, which started() then checks;
        // its return value is not needed.
        DeaActivity.createIntentForTO(home, app.getApplicationData().findTipoOggetto(207));
        scanned(started("QrCaptureActivity", 102), "VOTE_A");
        assertEquals("Hai votato: A", shadowOf(dialog()).getMessage().toString());

        DeaActivity.createIntentForTO(home, app.getApplicationData().findTipoOggetto(207));
        IntentForResult r = started("QrCaptureActivity", 102);
        // Other queued intents are cleared so next() returns the screen opened by the scan.
        shadowOf(home).clearNextStartedActivities();
        scanned(r, "VOTE_INFO");
        Intent page = EventTestSupport.next();
        assertEquals(HtmlActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").endsWith("/public/benvenuto.html"));

        // The module's first object gets Filtro "http", so a scanned link becomes an ACTION_VIEW
        // intent instead of a QRRead call.
        app.getApplicationData().findTipoOggetto(207).getOggetti().get(0).put("Filtro", "http");
        DeaActivity.createIntentForTO(home, app.getApplicationData().findTipoOggetto(207));
        r = started("QrCaptureActivity", 102);
        shadowOf(home).clearNextStartedActivities();
        scanned(r, "https://digivents.example/expo");
        Intent link = EventTestSupport.next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://digivents.example/expo", link.getDataString());
    }
}
