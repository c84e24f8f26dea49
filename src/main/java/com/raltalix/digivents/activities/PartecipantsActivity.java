/*
 * Creates the attendee list screen, shown with the com_raltalix_simple layout that several screens
 * here share.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** The attendee list (extra TITLE). */
public class PartecipantsActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass setup comes first, then the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
