/*
 * Creates the video screen: DeaActivity's onCreate runs, then the com_raltalix_simple layout is
 * shown.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** Plays a video (extras urlVideo, SHOW_MEDIA_CONTROLLER). */
public class VideoActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires this super call in onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
