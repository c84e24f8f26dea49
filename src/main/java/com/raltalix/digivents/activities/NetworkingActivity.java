/*
 * Opens the networking screen for chat and lead retrieval; onCreate runs the base setup, then sets
 * the shared simple layout.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** Networking: chat and lead retrieval (extras ONLY_CHAT, ONLY_LEAD_RETRIEVAL). */
public class NetworkingActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
