package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditorActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** J39: rotating overwrites the photo in place; accepting returns OK. */
    @Test
    public void rotateOverwritesThePhotoAndAcceptReturnsOk() throws Exception {
        File photo = tmp.newFile("photo.jpg");
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent().putExtra("CURRENT_PHOTO_PATH", photo.getPath());
        ActivityController<PictureEditorActivity> c = Robolectric.buildActivity(PictureEditorActivity.class, intent).setup();
        PictureEditorActivity activity = c.get();

        activity.findViewById(com.raltalix.digivents.R.id.button_rotate_90).performClick();
        Bitmap rotated = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(40, rotated.getWidth());
        assertEquals(80, rotated.getHeight());

        activity.findViewById(com.raltalix.digivents.R.id.button_accept).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
