/*
 * Tests the camera surface view behind the overlay screen, which opens from the Home function 21.
 * A custom shadow, JpegCamera, can refuse to open while busy, throws once released, and hands a
 * real 60x40 JPEG to the picture callback. overlayFromHome registers three cameras, launches the
 * overlay and fires a surface change, and the view only starts a camera on that change. The tests
 * then check how cameras are cycled, how pictures are saved for the editor, and how the camera
 * opens and releases with the surface.
 */
package com.raltalix.digivents.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.OverlayAlleanzaActivity;
import com.raltalix.digivents.activities.PictureEditorActivity;
import com.raltalix.digivents.activities.ScambioBigliettinoActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Installs JpegCamera in place of the default camera shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CustomSurfaceViewTest.JpegCamera.class)
public class CustomSurfaceViewTest {

    /** Robolectric's camera, handing a real 60x40 JPEG frame to the picture callback; like a device, it fails to open when busy and fails once released. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static and shared across tests: cameraFollowsTheSurface sets it only around the first
         * open and clears it right after, so later opens succeed.
         */
        static boolean busy;
        /**
         * The camera from the latest successful open, so tests can check when it is released.
         */
        static Camera last;

        @Implementation
        protected static Camera open(int id) {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            // Delegates to the regular shadow so getLastOpenedCameraId still reports the id.
            return last = ShadowCamera.open(id);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Stands in for the device error when a released camera is used.
            if (isReleased()) throw new RuntimeException("Camera is being used after Camera.release() was called");
            // A landscape 60x40 frame; on the 90° back camera the saved picture must come out
            // 40x60.
            Bitmap frame = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Only the JPEG callback runs, synchronously and with a null camera; the shutter and
            // raw callbacks are ignored.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** Home's "La tua impronta" (function 21): OverlayAlleanzaActivity, with a front, a back and a 90° back camera, once its surface is there. */
    public static OverlayAlleanzaActivity overlayFromHome() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        // Camera 2 is the only one mounted at 90°, so the rotation check uses it.
        ShadowCamera.addCameraInfo(2, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        Intent i = ScambioBigliettinoActivityTest.fromHome(21);
        assertEquals(OverlayAlleanzaActivity.class.getName(), i.getComponent().getClassName());
        OverlayAlleanzaActivity overlay = Robolectric.buildActivity(OverlayAlleanzaActivity.class, i).setup().get();
        ((ShadowSurfaceView) Shadow.extract(overlay.findViewById(R.id.surface_view))).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 470);
        return overlay;
    }

    /** The preview starts on the front camera, the switch button cycles the cameras, and the shutter saves the picture turned by the sensor angle, with a masked copy, for the editor. */
    @Test
    public void previewsTheFrontCameraSwitchesAndTakesAPicture() throws Exception {
        OverlayAlleanzaActivity overlay = overlayFromHome();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Bitmap[] photo = new Bitmap[1];
        // takePhoto's callback runs within the call because the shadow delivers the JPEG at once,
        // so photo[0] is set by the next line.
        overlay.<CustomSurfaceView>findViewById(R.id.surface_view).takePhoto(b -> photo[0] = b);
        assertFalse(photo[0].isRecycled());
        overlay.findViewById(R.id.btn_switch_camera).performClick();
        // Two switches from camera 0 lead to camera 2, the rotated back camera.
        overlay.findViewById(R.id.btn_switch_camera).performClick();
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());

        overlay.findViewById(R.id.btn_scatta).performClick();
        // The editor is started for a result, so the intent is read from the for-result queue.
        Intent editor = shadowOf(overlay).getNextStartedActivityForResult().intent;
        assertEquals(PictureEditorActivity.class.getName(), editor.getComponent().getClassName());
        File picture = new File(editor.getStringExtra("CURRENT_PHOTO_PATH"));
        assertTrue(picture.getName().matches("IMG_\\d+\\.jpg"));
        // Pictures are saved in a folder named after the app, as IMG_ plus digits.
        assertEquals(overlay.getString(R.string.app_name), picture.getParentFile().getName());
        Bitmap turned = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(40, turned.getWidth());
        // 60x40 turned by 90° gives width 40 and height 60.
        assertEquals(60, turned.getHeight());
        // The masked copy sits next to the picture and has an _O suffix.
        File[] masked = picture.getParentFile().listFiles((dir, name) -> name.matches("IMG_\\d+_O\\.jpg"));
        assertEquals(1, masked.length);
        assertTrue(masked[0].length() > 0);
    }

    /** A busy camera leaves no preview; a second surface change releases the first camera; the camera goes with its surface and the shutter works again once the surface is back. */
    @Test
    public void cameraFollowsTheSurface() throws Exception {
        JpegCamera.busy = true;
        OverlayAlleanzaActivity overlay = overlayFromHome();
        // The first open failed while busy; from here on opens succeed.
        JpegCamera.busy = false;
        CustomSurfaceView view = overlay.findViewById(R.id.surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // A new surface change opens a camera now that it is free.
        holder.emitSurfaceChanged(0, 320, 470);
        Camera first = JpegCamera.last;
        holder.emitSurfaceChanged(0, 320, 470);
        // A second change must release the camera of the first before it opens another.
        assertTrue(shadowOf(first).isReleased());
        view.surfaceDestroyed(holder);
        assertTrue(shadowOf(JpegCamera.last).isReleased());
        // The shutter with no camera must not throw; the test only goes on if it doesn't.
        overlay.findViewById(R.id.btn_scatta).performClick();
        view.surfaceCreated(holder);
        // The surface comes back and a change reopens the camera, so the shutter reaches the
        // editor again.
        holder.emitSurfaceChanged(0, 320, 470);
        overlay.findViewById(R.id.btn_scatta).performClick();
        assertEquals(PictureEditorActivity.class.getName(), shadowOf(overlay).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static void addCamera(int id, int facing) {
        // Cameras with a sensor angle of 0, so their pictures are saved without turning.
        ShadowCamera.addCameraInfo(id, info(facing, 0));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
