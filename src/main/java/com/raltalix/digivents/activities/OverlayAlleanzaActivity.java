/*
 * Runs a camera screen: the custom surface view previews at the display size, and the two buttons
 * drive it directly through click listeners. The taken picture's path goes to the editor as a
 * request for a result, and onActivityResult closes this screen once the editor reports success.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.ui.components.CustomSurfaceView;

/**
 * The fingerprint overlay page (extra allowOrientation): a full-screen camera preview, a button that
 * switches camera and one that takes the picture (saved with its maschera_dito copy). The picture
 * goes to PictureEditorActivity (request 1); an accepted edit closes this screen.
 */
public class OverlayAlleanzaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_overlay_alleanza);
        final CustomSurfaceView camera = findViewById(R.id.surface_view);
        camera.startPreview(Utility.getDisplaySize(this), false, null);
        findViewById(R.id.btn_switch_camera).setOnClickListener(v -> camera.switchCamera());
        // The callback receives the saved file and a preview; only the file's path travels to the
        // editor, under CURRENT_PHOTO_PATH.
        findViewById(R.id.btn_scatta).setOnClickListener(v -> camera.takePicture(this, (picture, preview) -> startActivityForResult(
                new Intent(this, PictureEditorActivity.class).putExtra("CURRENT_PHOTO_PATH", picture.getPath()), 1)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed edit keeps this screen open, so the user can shoot again.
        if (requestCode == 1 && resultCode == RESULT_OK) finish();
    }
}
