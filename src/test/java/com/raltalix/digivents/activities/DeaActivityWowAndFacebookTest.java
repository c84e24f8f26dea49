package com.raltalix.digivents.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.internal.CallbackManagerImpl;
import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.domain.models.EvtUser;
import com.raltalix.digivents.gateways.WebApiGateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeaActivityWowAndFacebookTest {

    /** J7: event 453's fifth button downloads the wow media, plays it without controls, and is traced until tomorrow. */
    @Test
    public void wowButtonDownloadsPlaysAndWaitsForTomorrow() throws Exception {
        Digivents app = EventTestSupport.loadEvent(453);
        app.getApplicationData().GROUPS("100");
        app.getApplicationData().USER_FULL(WebApiGateway.gson().fromJson("{Id: 701, FullName: 'Paolo Gialli', Pass: 'P701'}", EvtUser.class));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View wow = ((ViewGroup) home.findViewById(R.id.home_buttons)).getChildAt(4);
        shadowOf(home).clearNextStartedActivities();
        wow.performClick();

        Intent video = EventTestSupport.next();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertFalse(video.getBooleanExtra("SHOW_MEDIA_CONTROLLER", true));
        assertEquals(new File("stubs/seed/files/wow.mp4").length(), new File(video.getStringExtra("urlVideo")).length());
        EventTestSupport.waitFor(() -> app.getPrefHelper().mediolanumWowTimestamp() > System.currentTimeMillis() / 1000);

        wow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** J23: the Facebook callback manager receives the screen's later activity results. */
    @Test
    public void facebookCallbackManagerGetsActivityResults() throws Exception {
        EventTestSupport.loadEvent(101);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CallbackManagerImpl callbacks = (CallbackManagerImpl) home.createFbCallbackManager();
        int[] got = {0};
        callbacks.registerCallback(64206, (resultCode, data) -> {
            got[0] = resultCode;
            return true;
        });
        home.onActivityResult(64206, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, got[0]);
    }
}
