/*
 * Checks two HomeActivity behaviours: the fifth home button of event 453, whose effect depends on
 * the logged-in account and a stored timestamp, and the forwarding of onActivityResult to a
 * Facebook CallbackManager. The button test logs in twice through EventTestSupport.login and
 * builds a fresh HomeActivity from each returned intent. Its third click relies on the wow
 * timestamp that PrefHelper stored during the second click, which stays in place across those
 * screens.
 */
package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.internal.CallbackManagerImpl;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeaActivityWowAndFacebookTest {

    /** Event 453's fifth button downloads the wow media, plays it without controls, and is traced until tomorrow; group 60573 gets nothing. */
    @Test
    public void wowButtonDownloadsPlaysAndWaitsForTomorrow() throws Exception {
        Digivents app = EventTestSupport.loadEvent(453);
        View wow = wowButton(EventTestSupport.login("elena.medici", "elena2024"));
        // Keeping the dialog that was latest before the click lets assertSame prove that the click
        // opened no new dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        wow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());

        // This second account is allowed the media, so its click downloads the file and starts the
        // player.
        wow = wowButton(EventTestSupport.login("paolo.gialli", "paolo2024"));
        wow.performClick();
        Intent video = EventTestSupport.next();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        // The extra defaults to true here, so the check passes only if the screen set
        // SHOW_MEDIA_CONTROLLER to false explicitly.
        assertFalse(video.getBooleanExtra("SHOW_MEDIA_CONTROLLER", true));
        // urlVideo is a local file path, and an equal length to the seed file shows the download
        // finished completely.
        assertEquals(new File("stubs/seed/files/wow.mp4").length(), new File(video.getStringExtra("urlVideo")).length());
        // The timestamp is kept in seconds, so it is compared with currentTimeMillis divided by
        // 1000 and must lie in the future.
        EventTestSupport.waitFor(() -> app.getPrefHelper().mediolanumWowTimestamp() > System.currentTimeMillis() / 1000);

        // With the future timestamp stored, a third click starts nothing.
        wow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static View wowButton(Intent home) {
        // Index 4 is the fifth child of home_buttons, and the HomeActivity is built from the
        // intent that login returned.
        return ((ViewGroup) Robolectric.buildActivity(HomeActivity.class, home).setup().get().findViewById(R.id.home_buttons)).getChildAt(4);
    }

    /** The Facebook callback manager receives the screen's later activity results. */
    @Test
    public void facebookCallbackManagerGetsActivityResults() throws Exception {
        EventTestSupport.loadEvent(101);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The cast to CallbackManagerImpl gives access to registerCallback for a single request
        // code.
        CallbackManagerImpl callbacks = (CallbackManagerImpl) home.createFbCallbackManager();
        // A one-element array lets the lambda record the result code, because lambdas cannot
        // assign local variables.
        int[] got = {0};
        callbacks.registerCallback(64206, (resultCode, data) -> {
            got[0] = resultCode;
            return true;
        });
        // The callback sees RESULT_OK only if the activity passes onActivityResult on to the same
        // manager that createFbCallbackManager returned.
        home.onActivityResult(64206, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, got[0]);
    }
}
