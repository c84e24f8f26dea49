/*
 * Shows the user's own agenda screen: base activity setup first, then the shared simple layout as
 * content.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** The user's own agenda. */
public class MyAgendaActivity_v2 extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
