/*
 * Tests the business-card exchange screen by driving it from Home, the way a user reaches it.
 * fromHome loads event 101 when needed and clicks the Home button whose Funzione tag has the
 * wanted id. open logs in when the login gate intercepts. scan runs a full round trip through
 * QrCaptureActivity and then polls for the outcome. Other test classes reuse fromHome and
 * exchange, so their contracts matter beyond this file. MyQrActivity is built and used as a
 * ScambioBigliettinoActivity, as the assignment in open shows.
 */
package com.raltalix.digivents.activities;

import static com.raltalix.digivents.activities.EventTestSupport.app;
import static com.raltalix.digivents.activities.EventTestSupport.loadEvent;
import static com.raltalix.digivents.activities.EventTestSupport.login;
import static com.raltalix.digivents.activities.EventTestSupport.next;
import static com.raltalix.digivents.activities.QrCaptureActivityTest.qr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScannerView;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Mario Rossi (501, event 101) opens his card from Home and exchanges business cards through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScambioBigliettinoActivityTest {

    /** Loads event 101 when needed, taps the Home button of function idFunzione and returns the screen it starts. */
    public static Intent fromHome(long idFunzione) throws Exception {
        // Loading is skipped once an event is present, so later calls reuse the data that earlier
        // ones left in the same application.
        if (app().getApplicationData().evento() == null) loadEvent(101);
        ViewGroup buttons = Robolectric.setupActivity(HomeActivity.class).findViewById(R.id.home_buttons);
        for (int c = 0; c < buttons.getChildCount(); c++) {
            // Each button must carry its Funzione as tag or the cast throws; the loop does not
            // stop at a match, so two buttons with the same id would both be clicked.
            if (((Funzione) buttons.getChildAt(c).getTag()).getId() == idFunzione) buttons.getChildAt(c).performClick();
        }
        return next();
    }

    /** The card from its Home button (function 20, MyQrActivity); user logs in first when the login gate asks. */
    private static ScambioBigliettinoActivity open(String user, String password) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        Intent card = fromHome(20);
        // An intent carrying clazz is the login gate rather than the card; after logging in, the
        // same button is tapped again to reach the real target.
        if (card.hasExtra("clazz")) {
            login(user, password);
            card = fromHome(20);
        }
        assertEquals(MyQrActivity.class.getName(), card.getComponent().getClassName());
        return Robolectric.buildActivity(MyQrActivity.class, card).setup().get();
    }

    /** user opens the card from Home and scans code: the profile the exchange opens, or the alert's text. */
    public static Object exchange(String user, String password, String code) throws Exception {
        return scan(open(user, password), qr(code));
    }

    /** Taps "new contact", holds the frame before the reader, returns its result: the next screen's intent or the alert's text. */
    private static Object scan(ScambioBigliettinoActivity sb, Bitmap frame) throws Exception {
        sb.findViewById(R.id.btn_nuovo).performClick();
        // The reader's own intent is reused in receiveResult below, so the card sees the reply as
        // the answer to this request.
        Intent reader = shadowOf(sb).getNextStartedActivity();
        QrCaptureActivity qr = Robolectric.buildActivity(QrCaptureActivity.class, reader).setup().get();
        ((CodeScannerView) qr.findViewById(R.id.scanner_view)).scan(frame);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sb).receiveResult(reader, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
        // The outcome arrives asynchronously, so each pass idles the looper and returns the first
        // started screen or the first showing alert. A ProgressDialog is skipped because it only
        // means work is under way. After 1000 passes of about 10 ms, roughly 10 seconds, the loop
        // gives up with null.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(sb).getNextStartedActivity();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (next != null) return next;
            if (alert != null && !(alert instanceof ProgressDialog) && alert.isShowing()) return shadowOf(alert).getMessage().toString();
            Thread.sleep(10);
        }
        return null;
    }

    /** My card (Home's "Il mio biglietto") shows my name, company and my own QR code; scanning that code gives qr_sbagliato; a camera denial asks no more. */
    @Test
    public void myCardShowsMyOwnCode() throws Exception {
        ScambioBigliettinoActivity sb = open("mario.rossi", "mario2024");
        assertEquals("Mario Rossi", ((TextView) sb.findViewById(R.id.lbl_utente)).getText().toString());
        assertEquals("Rossi Srl", ((TextView) sb.findViewById(R.id.lbl_azienda)).getText().toString());
        Bitmap mine = ((BitmapDrawable) ((ImageView) sb.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        // Scanning one's own code is refused with qr_sbagliato instead of adding a contact.
        assertEquals(sb.getString(R.string.qr_sbagliato), scan(sb, mine));
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        // Request code 4 with result -1, PERMISSION_DENIED, simulates a refusal; the null check
        // proves the activity does not ask again.
        sb.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(shadowOf(sb).getLastRequestedPermission());
    }

    /** A plain and a GOAPP_CHECKIN code each add the contact and open the profile; the same contact again is refused. */
    @Test
    public void scannedAttendeesBecomeContacts() throws Exception {
        // Each exchange opens the card afresh from Home; open logs in only while the gate still
        // asks, so later calls reuse the session.
        Intent profile = (Intent) exchange("mario.rossi", "mario2024", "QR-GIULIA-502");
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(502, profile.getLongExtra("idm", 0));
        assertTrue(profile.getBooleanExtra("IS_NEW_CONTACT", false));
        assertNotNull(app().getService(EvtUserMinimalService.class).findByIdInDb(502));
        // The check-in form of the code also adds a contact; the profile it opens carries 503 as
        // idm.
        assertEquals(503, ((Intent) exchange("mario.rossi", "mario2024", "GOAPP_CHECKIN_101_0_503")).getLongExtra("idm", 0));
        // Repeating the first code gives the contact_already_added text instead of an intent,
        // because 502 is already stored.
        assertEquals(app().getString(R.string.contact_already_added), exchange("mario.rossi", "mario2024", "QR-GIULIA-502"));
    }
}
