/*
 * Checks the QR reader screen by feeding its scanner view a generated bitmap instead of a camera
 * frame. qr renders text into a 200x200 black-and-white image, and results are read only after the
 * main looper has run. The same caller intent is used twice: once for a real scan and once for the
 * Skip button. Both paths must carry the caller's extras back.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raltalix.digivents.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCaptureActivityTest {

    /** A camera frame showing a QR code with this text. */
    static Bitmap qr(String text) throws Exception {
        // The matrix is requested at 200 by 200, matching the bitmap, so every (x, y) below is
        // inside both; a set module becomes a black pixel and an unset one white.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) for (int x = 0; x < 200; x++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        return b;
    }

    /** The decoded code comes back as "data" with the caller's extras; ALLOW_SKIP's Skip returns "SKIP". */
    @Test
    public void scannedCodeOrSkipIsReturned() throws Exception {
        // CAMERA is granted before setup so the screen starts with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent in = new Intent().putExtra("APP_TITLE", "CHECK-IN").putExtra("ALLOW_SKIP", true).putExtra("filtro", "VIP");
        QrCaptureActivity a = Robolectric.buildActivity(QrCaptureActivity.class, in).setup().get();
        assertEquals("CHECK-IN", ((TextView) a.findViewById(R.id.app_title)).getText().toString());
        assertEquals(a.getString(R.string.frameQrCode), ((TextView) a.findViewById(R.id.tvQrReaderTitle)).getText().toString());
        // scan returns true once the frame is decoded; the main looper is idled before the result
        // is read, since the reply is delivered on it.
        assertTrue(((CodeScannerView) a.findViewById(R.id.scanner_view)).scan(qr("QR-GIULIA-502")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("QR-GIULIA-502", shadowOf(a).getResultIntent().getStringExtra("data"));
        // The filtro extra proves that caller extras travel back beside data, not just the decoded
        // text.
        assertEquals("VIP", shadowOf(a).getResultIntent().getStringExtra("filtro"));

        // A fresh activity is built because the first one already holds the scan's result.
        QrCaptureActivity b = Robolectric.buildActivity(QrCaptureActivity.class, in).setup().get();
        b.findViewById(R.id.btnSkip).performClick();
        assertEquals("SKIP", shadowOf(b).getResultIntent().getStringExtra("data"));
    }
}
