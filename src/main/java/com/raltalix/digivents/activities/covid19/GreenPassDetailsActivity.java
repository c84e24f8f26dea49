package com.raltalix.digivents.activities.covid19;

import android.os.Bundle;

import com.raltalix.digivents.R;
import com.raltalix.digivents.activities.DeaActivity;

/** The details and validity of a COVID certificate (extra QR_GREEN_PASS). */
public class GreenPassDetailsActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
