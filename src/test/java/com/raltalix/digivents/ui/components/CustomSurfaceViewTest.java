package com.raltalix.digivents.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CustomSurfaceViewTest.JpegCamera.class)
public class CustomSurfaceViewTest {

    /** Robolectric's camera, handing a real 60x40 JPEG frame to the picture callback. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap frame = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /** J71: the front camera is chosen and switched by index; photos are turned by the sensor angle and saved with a masked copy. */
    @Test
    public void previewsTheFrontCameraSwitchesAndTakesAPicture() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
        ShadowCamera.addCameraInfo(2, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSurfaceView view = new CustomSurfaceView(activity);
        Camera.Size[] reported = new Camera.Size[1];

        view.startPreview(new Point(1080, 1920), true, size -> reported[0] = size);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertNotNull(reported[0]);
        assertTrue(reported[0].width <= 1080 && reported[0].height <= 1920);

        view.switchCamera();
        view.switchCamera();
        assertEquals(2, ShadowCamera.getLastOpenedCameraId());

        File[] saved = new File[2];
        view.takePicture(activity, (picture, preview) -> { saved[0] = picture; saved[1] = preview; });
        assertTrue(saved[0].getName().matches("IMG_\\d+\\.jpg"));
        assertTrue(saved[1].getName().matches("IMG_\\d+_O\\.jpg"));
        assertEquals(activity.getString(com.raltalix.digivents.R.string.app_name), saved[0].getParentFile().getName());
        assertTrue(saved[0].length() > 0 && saved[1].length() > 0);

        Bitmap[] photo = new Bitmap[1];
        view.takePhoto(picture -> photo[0] = picture);
        assertEquals(40, photo[0].getWidth());
        assertEquals(60, photo[0].getHeight());
    }

    private static void addCamera(int id, int facing) {
        ShadowCamera.addCameraInfo(id, info(facing, 0));
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
