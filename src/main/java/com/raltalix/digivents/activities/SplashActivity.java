/*
 * Runs the event load off the main thread and hands the outcome back through handler, so screen
 * changes happen on the UI thread. Any exception in the reads counts as failure; on success the
 * event is stored in the application data before HomeActivity starts, and the splash finishes in
 * both branches.
 */
package com.raltalix.digivents.activities;

import android.content.Intent;
import android.os.Bundle;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.synchro.ContentDownloader;
import com.raltalix.digivents.synchro.IoUtils;

/**
 * Loads the chosen event (ID_EVENTO) from the server on a worker thread: the event, its
 * parameters and its content (functions, modules, objects, agenda, check-in sessions,
 * repository), then opens HomeActivity. A failed download shows download_error; OK forgets the
 * stored event and returns to SceltaEventoActivity.
 */
public class SplashActivity extends DeaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_splash);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Evento evento;
                try {
                    IoUtils.init();
                    evento = ContentDownloader.readEvento(SplashActivity.this);
                    ContentDownloader.readParametriEvento(SplashActivity.this);
                    ContentDownloader.readContenuto(SplashActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Resetting evento sends a failure in the parameter or content read to the
                    // error branch, even when the event itself was already read.
                    evento = null;
                }
                final Evento loaded = evento;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loaded != null) {
                            openHome(loaded);
                        } else {
                            // backToEventChoice runs only from the alert's click callback, so the
                            // splash stays up until the user answers the error.
                            Utility.showAlert(SplashActivity.this, R.string.download_error, (dialog, which) -> backToEventChoice());
                        }
                    }
                });
            }
        }).start();
    }

    private void openHome(Evento evento) {
        // Setting the event first also copies its client id into the application data, before
        // HomeActivity is launched.
        getApplicationData().setEvento(evento);
        Intent i = new Intent(this, HomeActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    private void backToEventChoice() {
        // The Context overload writes 0 to Preferences as well, so the stored event choice is
        // reset, not only the in-memory id.
        getApplicationData().ID_EVENTO(this, 0);
        Intent i = new Intent(this, SceltaEventoActivity.class);
        // CLEAR_TASK removes the splash's task, so back cannot return into the failed load.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
