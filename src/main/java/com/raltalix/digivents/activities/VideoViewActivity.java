/*
 * Creates the local video screen with the same com_raltalix_simple layout as the other screens
 * here.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** Plays a local video (extra pathVideo). */
public class VideoViewActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Superclass setup first, then the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
