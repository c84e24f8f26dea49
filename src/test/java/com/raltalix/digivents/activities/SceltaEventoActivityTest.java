/*
 * Covers the event-choice screen and the Splash that follows it. A stored event id skips the
 * choice entirely. A keypad code is checked against StubServer. A failed download forgets the
 * event. A long press with the operator password opens the event list. EventTestSupport's next,
 * alert and waitFor follow started screens and dialogs through these asynchronous steps.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.raltalix.digivents.activities.EventTestSupport.alert;
import static com.raltalix.digivents.activities.EventTestSupport.next;
import static com.raltalix.digivents.activities.EventTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.Preferences;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.Funzione;
import com.raltalix.digivents.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SceltaEventoActivityTest {

    /**
     * The application is cast once so tests can reach Digivents-specific state such as
     * ApplicationData.
     */
    private final Digivents app = (Digivents) RuntimeEnvironment.getApplication();

    /** A stored event id goes straight to Splash (no_main) as a new clear task. */
    @Test
    public void storedEventGoesToSplash() {
        // The id is stored before the screen is set up, so the screen finds it at setup and hands
        // off at once.
        Preferences.instance(app).eventId(101);
        Robolectric.setupActivity(SceltaEventoActivity.class);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("no_main", false));
        // The flags are compared exactly, so any extra flag on the Splash intent fails this test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        // The stored preference is also copied into ApplicationData as the current event.
        assertEquals(101, app.getApplicationData().ID_EVENTO());
    }

    /** A wrong code shows codice_evento_errato; 1234 on the keypad reaches Home with event 101's buttons. */
    @Test
    public void keypadCodeOpensTheEventHome() throws Exception {
        StubServer.shared();
        SceltaEventoActivity se = Robolectric.setupActivity(SceltaEventoActivity.class);
        // 99 is not an event code, so the server rejects it.
        press(se, "99");
        se.findViewById(R.id.btnEntraKeypad).performClick();
        // The check is asynchronous, so the test waits for the alert text instead of asserting at
        // once.
        waitFor(() -> app.getString(R.string.codice_evento_errato).equals(alert()));

        // Without the reset, 1234 would be appended to 99 and the field would read 991234.
        se.findViewById(R.id.btnReset).performClick();
        press(se, "1234");
        assertEquals("1234", ((EditText) se.findViewById(R.id.etIdEvento)).getText().toString());
        se.findViewById(R.id.btnEntraKeypad).performClick();
        Intent splash = next();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The stored value is the event's id, 101, not the typed code 1234.
        assertEquals(101, Preferences.instance(app).eventId());

        // Splash downloads the event and then starts Home; Home is built from that intent so it
        // gets the same extras.
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ViewGroup buttons = h.findViewById(R.id.home_buttons);
        // Home has one view per home Funzione, 11 for event 101, with Benvenuto first.
        assertEquals(11, buttons.getChildCount());
        assertEquals("Benvenuto", ((Funzione) buttons.getChildAt(0).getTag()).getNome());
    }

    /** Splash: a failed download shows download_error, then forgets the event and returns to the event choice. */
    @Test
    public void failedDownloadReturnsToEventChoice() throws Exception {
        StubServer.shared();
        // 999 is not an event known to StubServer, so the content download fails.
        app.getApplicationData().ID_EVENTO(app, 999);
        Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> app.getString(R.string.download_error).equals(alert()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SceltaEventoActivity.class.getName(), next().getComponent().getClassName());
        // 0 is the stored value once the event has been forgotten.
        assertEquals(0, Preferences.instance(app).eventId());
    }

    /** A long press on the header asks a password; "GoApp" opens the event list, which shows the server's events. */
    @Test
    public void operatorPasswordOpensEventList() throws Exception {
        StubServer.shared();
        SceltaEventoActivity se = Robolectric.setupActivity(SceltaEventoActivity.class);
        answer(se, "nope");
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        answer(se, "GoApp");
        Intent eventi = next();
        assertEquals(EventiActivity.class.getName(), eventi.getComponent().getClassName());
        // CLEAR_TOP is masked out so it may be present or not, while the remaining flags must be
        // exactly NEW_TASK and CLEAR_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, eventi.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);

        EventiActivity list = Robolectric.buildActivity(EventiActivity.class, eventi).setup().get();
        ListView lv = (ListView) ((ViewGroup) list.findViewById(R.id.content_frame)).getChildAt(0);
        // The adapter is set only after the server answers, so the test polls for it.
        waitFor(() -> lv.getAdapter() != null);
        assertEquals("Digivents Expo", lv.getAdapter().getItem(0));
        assertEquals("Congresso Medico", lv.getAdapter().getItem(1));
    }

    /**
     * A long press on the header opens a dialog whose view is the password EditText, which is
     * filled and confirmed. Idling the looper lets the toast or the started screen appear before
     * the caller asserts.
     */
    private void answer(SceltaEventoActivity se, String password) {
        se.findViewById(R.id.imgHeadTop).performLongClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(SceltaEventoActivity se, String digits) {
        // Keys are found by tag, so each keypad key must be tagged with its digit as a
        // one-character String.
        for (char c : digits.toCharArray()) se.getWindow().getDecorView().findViewWithTag(String.valueOf(c)).performClick();
    }
}
