/*
 * Shows one push message on the shared simple layout, and offers a static helper that turns a
 * message into display text without an instance of this screen, reading only the body.
 */
package com.raltalix.digivents.activities;

import android.content.Context;
import android.os.Bundle;

import com.goapp.pushnotifications.dto.PushMessage;
import com.raltalix.digivents.R;

/** One push message (extras subject, body, id). */
public class MessaggioActivity extends DeaActivity {

    /** The message's body as the text to show; "" when it has none. */
    public static String readAndFormatMessage(Context context, PushMessage message) {
        return message.getBody() != null ? message.getBody() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
