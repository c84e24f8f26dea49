/*
 * Only runs DeaActivity setup and inflates com_raltalix_simple; the user and idUser extras are
 * never read.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** Changes an expired password (extras user, idUser). */
public class CambioPasswordActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
