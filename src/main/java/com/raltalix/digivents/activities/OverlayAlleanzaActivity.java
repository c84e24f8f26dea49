package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** The fingerprint overlay page (extra allowOrientation). */
public class OverlayAlleanzaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
