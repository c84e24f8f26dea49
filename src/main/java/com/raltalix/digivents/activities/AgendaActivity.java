package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** An agenda module's sessions (extras titolo, IdTipoOggetto, IdAppuntamento). */
public class AgendaActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
