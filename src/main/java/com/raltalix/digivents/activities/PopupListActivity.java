package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** A list to pick one ListItem from (extras items, title); returns it as data. */
public class PopupListActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
