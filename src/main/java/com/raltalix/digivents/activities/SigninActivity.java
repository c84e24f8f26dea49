package com.raltalix.digivents.activities;

import android.os.Bundle;

import com.raltalix.digivents.R;

/** Sign-in (QR, social or new user); afterwards it opens the screen named by the extra clazz. */
public class SigninActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
