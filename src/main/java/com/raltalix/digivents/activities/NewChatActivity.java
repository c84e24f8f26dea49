/*
 * Opens a live-chat room screen; onCreate runs the base activity setup before setting the shared
 * simple layout as its content.
 */
package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** A live-chat room (extras ROOM_KEY, SENDER_KEY, ID_RECIPIENT, CHAT_TITLE, ...). */
public class NewChatActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
