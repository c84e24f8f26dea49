/*
 * Shows the options screen and provides a static logout routine that other code calls with the app
 * object. Logout resets every user field of the shared application data, then clears the stored
 * auth cookie and the token, and only then may start the login screen.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.application.ApplicationData_V2;

/** The app's options, logout included. */
public class OptionsActivity extends DeaActivity {

    /**
     * Logs the user out: clears the user of the application data, the auth cookie and the chat
     * token. With goToLogin, LoginActivity opens in a new task.
     */
    public static void caseLogout(Digivents app, boolean goToLogin) {
        ApplicationData_V2 data = app.getApplicationData();
        data.USER_FULL(null);
        data.ID_USER(0);
        data.USER(null);
        data.PASSWORD(null);
        data.GROUPS(null);
        data.USER_CESS(null);
        data.USER_SCAD_PWD(null);
        app.getPrefHelper().authCookie(null);
        app.getPrefHelper().setJwtToken(null);
        if (goToLogin) {
            Intent i = new Intent(app, LoginActivity.class);
            // NEW_TASK lets the start work from a non-activity context such as app; CLEAR_TASK
            // empties the back stack, so back cannot return to screens of the logged-out user.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_simple);
    }
}
