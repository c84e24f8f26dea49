/*
 * Runs DeaActivity setup and inflates com_raltalix_simple; neither idUser nor CHAT_TITLE is read
 * here.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** A chat with another attendee (extras idUser, CHAT_TITLE). */
public class ChatActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
