/*
 * Lets the user enter an event code and, when it resolves to an event, saves it and restarts the
 * app at the splash screen. If Preferences already holds an event id, onCreate skips this screen
 * and goes straight to the splash with "no_main". The code comes either from the text field or
 * from keypad buttons that append their tag to eventCode. entra logs in and downloads the event
 * and its parameters in the background. onPostExecute then sets the event id, clears stored push
 * keys and persists the id. A long press on the header opens the event list behind a password
 * prompt.
 */
package com.raltalix.digivents.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

public class SceltaEventoActivity extends DeaActivity {
    private EditText etEventCode;
    /**
     * Keypad buffer kept apart from the field text: doEntraClick submits the field contents,
     * doEntraClick_V2 submits this buffer.
     */
    private String eventCode;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_scelta_evento);
        etEventCode = findViewById(R.id.etIdEvento);
        eventCode = "";

        long storedEventId = Preferences.instance(this).eventId();
        // Only a positive stored id counts as a chosen event. The flags clear the back stack, and
        // the return skips the header listener and the version label.
        if (storedEventId > 0) {
            getApplicationData().ID_EVENTO(storedEventId);
            Intent i = new Intent(this, SplashActivity.class);
            i.putExtra("no_main", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            return;
        }

        // mostra una password input per "goapp"
        findViewById(R.id.imgHeadTop).setOnLongClickListener(new View.OnLongClickListener() {
            // A long press on the header asks for a password. Only R.string.admin_password,
            // matched case-insensitively, opens the event list.
            @Override public boolean onLongClick(View v) {
                final EditText etPassword = new EditText(SceltaEventoActivity.this);
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                etPassword.setHint(R.string.insert_password2);

                new AlertDialog.Builder(SceltaEventoActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.insert_password2)
                        .setCancelable(true)
                        .setView(etPassword)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // The typed password is compared ignoring case; the dialog is
                                // dismissed in both branches.
                                if (etPassword.getText().toString().equalsIgnoreCase(getString(R.string.admin_password))) {
                                    Intent i = new Intent(SceltaEventoActivity.this, EventiActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                } else {
                                    Utility.showToast(SceltaEventoActivity.this, getString(R.string.invalid_password));
                                }
                                dialog.dismiss();
                            }
                        }).show();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // Fills the label with "v. " plus versionName; if the package lookup fails the label is
        // left as it is.
        try {
            String pkg = getPackageName();
            PackageManager pm = getPackageManager();
            PackageInfo pInfo = pm.getPackageInfo(pkg, 0);
            String versione = "v. " + pInfo.versionName;
            ((TextView) findViewById(R.id.text_versione)).setText(versione);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override protected void onActionBarBuildComplete(ViewGroup vg) {
        super.onActionBarBuildComplete(vg);
        // A value of -1 is treated as no custom colour and leaves the bar's fill or text colour
        // unchanged.
        if (vg != null && !this.hideActionBar()) {
            int bgColor = getDigiventsContext().getActionBarCustomFillColor();
            if (bgColor != -1) {
                vg.setBackgroundColor(bgColor);
            }
            int textColor = getDigiventsContext().getActionBarCustomTextColor();
            if (textColor != -1) {
                Utility.setViewGroupTextColor(vg, textColor);
            }
        }
    }

    @Override protected void onStart() {
        super.onStart();
    }

    public void doEntraClick(View src) {
        entra(etEventCode.getText().toString());
    }

    public void doNumberClick(View src) {
        // Each keypad button's tag is appended; pressing tags "1" then "2" gives "12".
        eventCode += src.getTag().toString();
        etEventCode.setText(eventCode);
    }

    public void doResetClick(View src) {
        eventCode = "";
        etEventCode.setText("");
    }

    public void doEntraClick_V2(View src) {
        entra(eventCode);
    }

    private void entra(final String ev) {
        new AsyncTask<String, Void, Evento>() {
            ProgressDialog pd;

            @Override protected void onPreExecute() {
                super.onPreExecute();
                pd = Utility.showWaitDialog(SceltaEventoActivity.this, true);
            }

            @Override protected Evento doInBackground(String... params) {
                // Any failure, including login or download, is printed and yields null, which
                // onPostExecute reports as a wrong event code.
                try {
                    IoUtils.login(SceltaEventoActivity.this);
                    Evento evento = ContentDownloader.readEvento(getApplicationContext(), params[0]);
                    if (evento != null) {
                        // The id is stored before readParametriEvento runs, and that call receives
                        // only the activity, not the id.
                        getApplicationData().ID_EVENTO(getApplicationContext(), evento.getId());
                        ContentDownloader.readParametriEvento(SceltaEventoActivity.this);
                        getApplicationData().setEvento(evento);
                        return getApplicationData().evento();
                    }
                    return null;
                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override protected void onPostExecute(Evento evento) {
                super.onPostExecute(evento);
                pd.dismiss();
                if (evento != null) {
                    try {
                        // Push provider keys are reset to empty for the newly chosen event, and
                        // the id is persisted so the next launch takes the stored-id path in
                        // onCreate.
                        getApplicationData().ID_EVENTO(evento.getId());
                        Preferences.instance(SceltaEventoActivity.this).pushProviderAppKey("");
                        Preferences.instance(SceltaEventoActivity.this).pushProviderAppKey("");

                        Utility.saveUserPreference(SceltaEventoActivity.this, "PARSE_APP_KEY", "");
                        Utility.saveUserPreference(SceltaEventoActivity.this, "PARSE_CLIENT_KEY", "");

                        getApplicationData().setEvento(evento);
                        Preferences.instance(SceltaEventoActivity.this).eventId(evento.getId());

                        Intent i = new Intent(SceltaEventoActivity.this, SplashActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } catch (Exception ex) {
                        // An exception while saving shows the same wrong-code alert, and the
                        // splash screen is not started.
                        Utility.showAlert(SceltaEventoActivity.this, R.string.codice_evento_errato);
                    }
                } else {
                    Utility.showAlert(SceltaEventoActivity.this, R.string.codice_evento_errato);
                }
            }
        }.execute(ev);
    }
}
