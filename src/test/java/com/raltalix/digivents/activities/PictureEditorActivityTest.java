/*
 * Drives the photo flow from capture to acceptance under Robolectric with native graphics. The
 * overlay's shoot button starts the editor for a result. The editor rotates the saved JPEG on disk
 * and then accepts. Its result is fed back to the overlay. The JpegCamera shadow from
 * CustomSurfaceViewTest supplies the captured frame, so the file named in CURRENT_PHOTO_PATH
 * decodes to a real bitmap.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raltalix.digivents.ui.components.CustomSurfaceViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CustomSurfaceViewTest.JpegCamera.class)
public class PictureEditorActivityTest {

    /** The picture taken on the fingerprint screen opens here; rotating overwrites it in place; accepting returns OK, which closes that screen. */
    @Test
    public void rotateOverwritesThePhotoAndAcceptReturnsOk() throws Exception {
        OverlayAlleanzaActivity overlay = CustomSurfaceViewTest.overlayFromHome();
        overlay.findViewById(com.raltalix.digivents.R.id.btn_scatta).performClick();
        Intent intent = shadowOf(overlay).getNextStartedActivityForResult().intent;
        String photo = intent.getStringExtra("CURRENT_PHOTO_PATH");
        Bitmap taken = BitmapFactory.decodeFile(photo);
        // The editor is built from the very intent the overlay started, so it works on the same
        // file that is decoded before and after the rotation.
        PictureEditorActivity activity = Robolectric.buildActivity(PictureEditorActivity.class, intent).setup().get();

        activity.findViewById(com.raltalix.digivents.R.id.button_rotate_90).performClick();
        Bitmap rotated = BitmapFactory.decodeFile(photo);
        // A quarter turn swaps the sides, so a 640x480 capture must read back as 480x640; this
        // proves the file itself was rewritten.
        assertEquals(taken.getHeight(), rotated.getWidth());
        assertEquals(taken.getWidth(), rotated.getHeight());

        activity.findViewById(com.raltalix.digivents.R.id.button_accept).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Robolectric does not pass results between activities by itself, so the editor's code and
        // intent are handed to the overlay here; only then can the overlay's finishing be checked.
        shadowOf(overlay).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertTrue(overlay.isFinishing());
    }
}
