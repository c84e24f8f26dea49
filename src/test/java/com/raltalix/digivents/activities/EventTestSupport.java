/*
 * Static helpers shared by the activity tests: app() fetches the Robolectric Digivents
 * application, onEvent and loadEvent prepare event data, and waitFor, waitForValue and next poll
 * while work on other threads completes. Callers must use onEvent or loadEvent before building
 * activities, since that is where StubServer.shared() is called and ID_EVENTO is set. next() takes
 * one intent at a time off the shadow application's queue of started activities, so login hands
 * back exactly the screen its own click opened.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.stubserver.StubServer;
import com.raltalix.digivents.synchro.ContentDownloader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Helpers of the event and routing tests: the app, a loaded event, waiting on worker threads. */
final class EventTestSupport {

    static Digivents app() {
        // The cast holds because the test application that Robolectric creates is Digivents.
        return (Digivents) RuntimeEnvironment.getApplication();
    }

    /** Starts the server stand-in and selects the event, without downloading it. */
    static Digivents onEvent(long id) throws Exception {
        // Called only for its effect; the returned value is not used.
        StubServer.shared();
        app().getApplicationData().ID_EVENTO(id);
        return app();
    }

    /** Loads the event from the server stand-in as SplashActivity does. */
    static Digivents loadEvent(long id) throws Exception {
        Digivents app = onEvent(id);
        // The event is stored before its parameters and content are read, following the same order
        // as SplashActivity's load.
        app.getApplicationData().setEvento(ContentDownloader.readEvento(app));
        ContentDownloader.readParametriEvento(app);
        ContentDownloader.readContenuto(app);
        return app;
    }

    /** Idles the main looper until done holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop sleeps at most 400 times 25 ms before the assert fails the test. Each sleep
        // lets worker threads progress, and each idle runs the callbacks they posted to the main
        // thread.
        for (int n = 0; !done.getAsBoolean(); n++) {
            assertTrue(n < 400);
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Idles the main looper until value gives a non-null result, and returns it (null after 5 s). */
    static <T> T waitForValue(Supplier<T> value) throws InterruptedException {
        // The loop makes at most 500 tries 10 ms apart. Unlike waitFor, a timeout returns null and
        // leaves the failure to the caller's assertion.
        for (int i = 0; i < 500; i++) {
            T v = value.get();
            if (v != null) return v;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return null;
    }

    /** The next started activity, once there is one. */
    static Intent next() throws InterruptedException {
        Intent[] i = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the assignment inside the
        // condition keeps it. The one-element array is what lets the lambda write it.
        waitFor(() -> (i[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return i[0];
    }

    /** Logs user in through LoginActivity, as the login gate does, and returns the screen it opens next. */
    static Intent login(String user, String password) throws InterruptedException {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();
        ((EditText) login.findViewById(R.id.etUser)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        // Pressing login starts background work; the screen finishes once it has routed the user
        // onward.
        waitFor(login::isFinishing);
        // The login screen is taken through its lifecycle to destroy, so it does not linger into
        // later steps.
        screen.pause().stop().destroy();
        return next();
    }

    /** The message of the latest alert (or progress) dialog, or null. */
    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into the text "null", so this returns null only when
        // there is no dialog at all.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }
}
