package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** The event's photo gallery (extra ID_TO). */
public class DgvGalleryActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
