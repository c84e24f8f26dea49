/*
 * Creates the sessions calendar screen, whose content is the com_raltalix_simple layout.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** The sessions calendar (extra TITLE). */
public class SessionCalendarActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inherited setup runs before the layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
