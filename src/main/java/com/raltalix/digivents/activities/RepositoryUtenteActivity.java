/*
 * Creates the document repository screen with the com_raltalix_simple layout.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** The user's document repository (extra titolo). */
public class RepositoryUtenteActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // DeaActivity's setup must run before setContentView, as in the sibling screens.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
