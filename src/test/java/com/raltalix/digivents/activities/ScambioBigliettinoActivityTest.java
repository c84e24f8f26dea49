package com.raltalix.digivents.activities;

import static com.raltalix.digivents.activities.QrCaptureActivityTest.qr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.gson.Gson;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.domain.services.EvtUserMinimalService;
import com.raltalix.digivents.stubserver.StubServer;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Mario Rossi (501, event 101, logged in) exchanges business cards through the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScambioBigliettinoActivityTest {

    private Digivents app;

    @Before
    public void setUp() throws Exception {
        StubServer.shared();
        app = (Digivents) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        app.getApplicationData().ID_EVENTO(101);
        app.getApplicationData().ID_USER(501);
        app.getApplicationData().USER_FULL(new Gson().fromJson("{Id:501,FullName:'Mario Rossi',Azienda:'Rossi Srl',QrCode:'QR-MARIO-501'}", EvtUser.class));
        IoUtils.login(app);
    }

    private static ScambioBigliettinoActivity open() {
        return Robolectric.buildActivity(ScambioBigliettinoActivity.class).setup().get();
    }

    /** Taps "new contact", holds the frame before the reader, returns its result: the next screen's intent or the alert's text. */
    private static Object scan(ScambioBigliettinoActivity sb, Bitmap frame) throws Exception {
        sb.findViewById(R.id.btn_nuovo).performClick();
        Intent reader = shadowOf(sb).getNextStartedActivity();
        QrCaptureActivity qr = Robolectric.buildActivity(QrCaptureActivity.class, reader).setup().get();
        ((CodeScannerView) qr.findViewById(R.id.scanner_view)).scan(frame);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sb).receiveResult(reader, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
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

    /** J41: my card shows my name, company and my own QR code; scanning that code gives qr_sbagliato. */
    @Test
    public void myCardShowsMyOwnCode() throws Exception {
        ScambioBigliettinoActivity sb = open();
        assertEquals("Mario Rossi", ((TextView) sb.findViewById(R.id.lbl_utente)).getText().toString());
        assertEquals("Rossi Srl", ((TextView) sb.findViewById(R.id.lbl_azienda)).getText().toString());
        Bitmap mine = ((BitmapDrawable) ((ImageView) sb.findViewById(R.id.ivQrCode)).getDrawable()).getBitmap();
        assertEquals(sb.getString(R.string.qr_sbagliato), scan(sb, mine));
    }

    /** J42: a plain and a GOAPP_CHECKIN code each add the contact and open the profile; the same contact again is refused. */
    @Test
    public void scannedAttendeesBecomeContacts() throws Exception {
        Intent profile = (Intent) scan(open(), qr("QR-GIULIA-502"));
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(502, profile.getLongExtra("idm", 0));
        assertTrue(profile.getBooleanExtra("IS_NEW_CONTACT", false));
        assertNotNull(app.getService(EvtUserMinimalService.class).findByIdInDb(502));
        assertEquals(503, ((Intent) scan(open(), qr("GOAPP_CHECKIN_101_0_503"))).getLongExtra("idm", 0));
        assertEquals(app.getString(R.string.contact_already_added), scan(open(), qr("QR-GIULIA-502")));
    }
}
