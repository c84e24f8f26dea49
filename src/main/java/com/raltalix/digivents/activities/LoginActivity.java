/*
 * Login runs on a background thread in two steps. A login call returns a cookie, and that cookie
 * is used to fetch the user record for the current event. The result comes back through handler.
 * On success, loggedIn() saves the session into prefs and the application data, then forwards the
 * original intent's extras to the target screen. Any failure at either step leads to the same
 * error alert.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.ApplicationData_V2;
import com.raltalix.digivents.application.services.DigiventsService;
import com.raltalix.digivents.application.services.ServiceFactory;
import com.raltalix.digivents.application.services.ServiceResponse;
import com.raltalix.digivents.domain.models.EvtUser;

import retrofit2.Response;

/**
 * Logs an event user in with user and password against the server, then opens the screen named
 * by the extra clazz (HomeActivity when absent) with the received extras and fromLogin=true.
 * Wrong credentials show login_error.
 */
public class LoginActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_login);
        // The user name is trimmed but the password is passed exactly as typed.
        findViewById(R.id.btnLogin).setOnClickListener(v -> login(
                ((EditText) findViewById(R.id.etUser)).getText().toString().trim(),
                ((EditText) findViewById(R.id.etPassword)).getText().toString()));
    }

    private void login(final String user, final String password) {
        final ProgressDialog pd = Utility.showWaitDialog(this, false);
        // The event id is read on the UI thread before the worker starts, and the worker uses only
        // this copy.
        final long idEvento = getApplicationData().ID_EVENTO();
        new Thread(() -> {
            String cookie = null;
            EvtUser evtUser = null;
            try {
                DigiventsService service = ServiceFactory.getService();
                // execute() is the blocking Retrofit call, which is only acceptable because this
                // runs on the worker thread.
                Response<ServiceResponse<String>> res = service.login(user, password).execute();
                if (res.body() != null && "ok".equalsIgnoreCase(res.body().status)) {
                    // The Set-Cookie header from the login response becomes the credential for
                    // getUtente and is later saved as authCookie.
                    cookie = res.headers().get("Set-Cookie");
                    ServiceResponse<EvtUser> me = service.getUtente(cookie, idEvento).execute().body();
                    // A status other than ok, or a missing body, leaves evtUser null, which counts
                    // as a failed login.
                    evtUser = me != null && "ok".equalsIgnoreCase(me.status) ? me.result : null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final String authCookie = cookie;
            final EvtUser logged = evtUser;
            handler.post(() -> {
                // The dialog is dismissed on every outcome, success or failure.
                pd.dismiss();
                if (logged == null) {
                    Utility.showAlert(this, R.string.login_error);
                } else {
                    loggedIn(logged, user, password, authCookie);
                }
            });
        }).start();
    }

    private void loggedIn(EvtUser evtUser, String user, String password, String authCookie) {
        ApplicationData_V2 data = getApplicationData();
        // The cookie goes into prefs first, then the identity, password, groups and expiry fields
        // go into the application data.
        getDigiventsContext().getPrefHelper().authCookie(authCookie);
        data.ID_USER(evtUser.getId());
        data.USER(user);
        data.PASSWORD(password);
        data.USER_FULL(evtUser);
        data.GROUPS(evtUser.getGruppi());
        data.USER_CESS(evtUser.getDataCessazione());
        data.USER_SCAD_PWD(evtUser.getScadenzaPassword());

        String clazz = getIntent().getStringExtra("clazz");
        Intent i = new Intent();
        i.setClassName(this, clazz != null ? clazz : HomeActivity.class.getName());
        // putExtras copies every incoming extra, including clazz, so clazz is removed afterwards
        // and the target never sees it.
        i.putExtras(getIntent());
        i.removeExtra("clazz");
        i.putExtra("fromLogin", true);
        startActivity(i);
        // finish() takes the login screen off the back stack, so Back from the target does not
        // return to it.
        finish();
    }
}
