/*
 * Drives OptionsActivity, HomeActivity, TipoOggettoListaActivity and LoginActivity under
 * Robolectric, checking the screen frame, header navigation, login routing, event switching, error
 * text and the camera permission answer. Every test first calls loadEvent or app, so the
 * application data already holds event 101 read from StubServer before any activity is built. The
 * screens read their config and content when they are created, so this has to happen first.
 * Started activities are taken one at a time through next(), so each assertion consumes the intent
 * that the step before it produced. A trailing getNextStartedActivity null check then proves that
 * no second screen was queued.
 */
package com.raltalix.digivents.activities;

import static com.raltalix.digivents.activities.EventTestSupport.alert;
import static com.raltalix.digivents.activities.EventTestSupport.app;
import static com.raltalix.digivents.activities.EventTestSupport.loadEvent;
import static com.raltalix.digivents.activities.EventTestSupport.next;
import static com.raltalix.digivents.activities.EventTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.Evento;
import com.raltalix.digivents.gateways.WebApiGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * RobolectricTestRunner builds a new Digivents application for each test, so event data and config
 * changes made in one test are not seen by the others.
 */
@RunWith(RobolectricTestRunner.class)
public class DeaActivityScreenTest {

    /** Bar title and back button from config and extras, the menu opens the side menu, UPDATE_UI refreshes, MOSTRA_ACTION_BNAR=false hides the bar. */
    @Test
    public void frameFollowsConfigAndExtras() throws Exception {
        Digivents app = loadEvent(101);
        // The back-button extra is a string flag, and "N" is the value that the back_button GONE
        // check below relies on.
        Intent intent = new Intent(app, OptionsActivity.class).putExtra(DeaActivity.PARAM_BACK_BUTTON_VISIBLE, "N");
        OptionsActivity a = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        TextView title = a.findViewById(R.id.app_title);
        // The title comes from the loaded event's config, through the same APP_TOPBAR_TITLE field
        // that is changed further down.
        assertEquals("Digivents Expo", title.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.back_button).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_extra).getVisibility());
        // The side menu holds one row per entry of event 101's loaded content, four in this seed.
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.drawer_list)).getChildCount());
        a.findViewById(R.id.menu_button).performClick();
        DrawerLayout drawer = a.findViewById(R.id.relativeLayoutMain);
        // draw() needs a bitmap-backed Canvas to render into, and any fixed size works because
        // only the drawer's open state is checked.
        Canvas frame = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // 40 frames of 16 ms advance the clock by 640 ms, which gives the slide animation enough
        // time to finish before isDrawerOpen is asked.
        for (int n = 0; n < 40; n++) { // the drawer slides in as frames are drawn
            // idleFor moves the paused main looper's clock forward by about one 60 Hz frame and
            // runs the callbacks that became due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.getWindow().getDecorView().draw(frame);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        app.getConfigConstants().APP_TOPBAR_TITLE = "Expo 2";
        // LocalBroadcastManager hands the broadcast to receivers through a main-thread handler,
        // which is why the looper is idled before the title is read again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.digivents.action.UPDATE_UI"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Expo 2", title.getText().toString());

        // The same intent is reused, so it still carries the "N" back-button extra; only the
        // action-bar flag is new.
        intent.putExtra(DeaActivity.PARAM_NAME_MOSTRA_ACTIONBAR, false);
        OptionsActivity hidden = Robolectric.buildActivity(OptionsActivity.class, intent).setup().get();
        assertEquals(View.GONE, hidden.findViewById(R.id.actionbar).getVisibility());
    }

    /** The event background and header image load; an inner screen's header opens Home, or, once, the one home function's module list, whose row opens its module behind the login gate. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void brandingAndHeaderTapGoHome() throws Exception {
        Digivents app = loadEvent(101);
        // Replaces the downloaded event with one that has only an Id, Sfondo and Header2, both
        // pointing at the same served image, so the background and the header both load it from
        // StubServer.
        app.getApplicationData().setEvento(WebApiGateway.gson().fromJson(
                "{\"Id\":101,\"Sfondo\":\"/public/locandina.jpg\",\"Header2\":\"/public/locandina.jpg\"}", Evento.class));
        OptionsActivity a = Robolectric.setupActivity(OptionsActivity.class);
        View header = a.findViewById(R.id.header_image);
        // The image loads off the main thread, and the test takes the header's click listener as
        // the sign that loading has finished.
        waitFor(header::hasOnClickListeners);
        // A positive height shows that the header was sized from the loaded image, not left
        // collapsed.
        assertTrue(header.getLayoutParams().height > 0);
        // Native graphics mode decodes the real image, so the window background turns into a
        // BitmapDrawable only once decoding has completed.
        waitFor(() -> a.getWindow().getDecorView().getBackground() instanceof BitmapDrawable);

        header.performClick();
        Intent home = next();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The CLEAR_TASK bit is tested with a mask, so other flags may also be set on this intent.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The content is replaced with one function marked Home that lists object types 2 and 3,
        // where type 2 requires login. This turns the next header tap toward that function's
        // module list instead of Home.
        app.getApplicationData().setContenuto("{Funzioni: [{Id: 1, Home: true, IdTipiOggetto: [2, 3]}], TipiOggetto: [{Id: 2, RichiedeLogin: true}, {Id: 3}]}");
        header.performClick();
        // The intent the tap started is used to build the list screen, and its content_frame holds
        // one row group per object type.
        ViewGroup rows = Robolectric.buildActivity(TipoOggettoListaActivity.class, next()).setup().get().findViewById(R.id.content_frame);
        assertNull(shadowOf(app).getNextStartedActivity());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
        // The first row opens the login gate (SigninActivity) instead of the module itself,
        // because its type requires login.
        assertEquals(SigninActivity.class.getName(), next().getComponent().getClassName());
    }

    /** At login, an ended account is logged out and the intent dropped; an expired password opens CambioPassword; Home gets CLEAR_TASK|CLEAR_TOP. */
    @Test
    public void navigationIsGuarded() throws Exception {
        Digivents app = loadEvent(101);
        // For this account, login hands back a new LoginActivity and ID_USER stays 0, which means
        // the session was cleared.
        assertEquals(LoginActivity.class.getName(), EventTestSupport.login("piero.scaduti", "piero2024").getComponent().getClassName());
        assertEquals(0, app.getApplicationData().ID_USER());
        assertNull(shadowOf(app).getNextStartedActivity());

        // For an account whose password has expired, the next screen is the password change,
        // carrying the typed user name and the account id.
        Intent change = EventTestSupport.login("sara.vecchi", "sara2024");
        assertEquals(CambioPasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("sara.vecchi", change.getStringExtra("user"));
        // getLongExtra falls back to 0, so a missing idUser extra would fail this check.
        assertEquals(505, change.getLongExtra("idUser", 0));

        int flags = EventTestSupport.login("mario.rossi", "mario2024").getFlags();
        // The exact equality rules out any flag besides CLEAR_TASK and CLEAR_TOP, unlike the mask
        // check used on the header's Home intent.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, flags);
    }

    /** Switching to the seed's event 102 asks its password; a wrong one restores 101, the right one (any case) starts Splash; no id opens the event list. */
    @Test
    public void eventSwitchAsksThePassword() throws Exception {
        Digivents app = loadEvent(101);
        // A live HomeActivity is needed as the host for the password dialog that cambioEvento
        // shows.
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        String ask = app.getString(R.string.insert_password);

        // Object 3008 from the loaded content is the entry whose target is event 102, as the later
        // ID_EVENTO check confirms.
        DeaActivity.cambioEvento(home, app.getApplicationData().findOggetto(3008));
        waitFor(() -> ask.equals(alert()));
        answer("sbagliata");
        assertEquals(app.getString(R.string.invalid_password), ShadowToast.getTextOfLatestToast());
        assertEquals(101, app.getApplicationData().ID_EVENTO());

        DeaActivity.cambioEvento(home, app.getApplicationData().findOggetto(3008));
        // The first dialog had the same message, so waiting on isShowing as well keeps answer()
        // from typing into that old, dismissed dialog.
        waitFor(() -> ask.equals(alert()) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // An uppercase answer is accepted, because the comparison ignores case.
        answer("EXPO2024");
        Intent splash = next();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(102, app.getApplicationData().ID_EVENTO());

        // An empty map carries no event id, so the event list opens instead, with ID_CLIENTE taken
        // from the current event (7 here; a missing extra would read as 0).
        DeaActivity.cambioEvento(home, Collections.emptyMap());
        Intent eventi = next();
        assertEquals(EventiActivity.class.getName(), eventi.getComponent().getClassName());
        assertEquals(7, eventi.getLongExtra("ID_CLIENTE", 0));
    }

    /** A known 3-character code gives its string, anything else the raw message. */
    @Test
    public void errorCodesAreLocalized() {
        Digivents app = app();
        // The first three characters "005" select R.string._005, and the rest of the message is
        // dropped.
        assertEquals(app.getString(R.string._005), DeaActivity.getStringByErrorMessage(app, "005 unauthorized user"));
        // "xyz" has no matching string resource, so the whole message comes back unchanged.
        assertEquals("xyz failure", DeaActivity.getStringByErrorMessage(app, "xyz failure"));
    }

    /**
     * Types the password into the latest dialog and presses OK, then idles the looper so the
     * check, the toast or the next activity all finish before the caller asserts. The dialog's
     * custom view must be an EditText, or the cast fails.
     */
    private static void answer(String password) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera denial for the QR reader module is taken as given: the screen asks no more. */
    @Test
    public void cameraDenialAsksNoMore() throws Exception {
        loadEvent(101);
        OptionsActivity a = Robolectric.setupActivity(OptionsActivity.class);
        // A result of -1 is PackageManager.PERMISSION_DENIED, and a null last-requested permission
        // shows that the screen made no new request.
        a.onRequestPermissionsResult(4, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertNull(shadowOf(a).getLastRequestedPermission());
    }
}
