/*
 * Tests the star rating view on a bare activity: it is shown only when content rating is allowed
 * in the app's config constants. A rate chosen by dragging or tapping onto a star asks for
 * confirmation in a dialog. Once confirmed, the rate is stored, and IoUtils.readRates reads it
 * back under the key OGGETTO:42. star() finds the stars by walking the view tree for TextAwesome
 * views, and touch() sends events at 1,1 in a star.
 */
package com.raltalix.digivents.ui.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.synchro.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingViewTest {

    /** Dragging onto the third star and confirming saves the rate, which a new view shows; a tap on a star rates by it. */
    @Test
    public void confirmedRateIsSavedAndShownAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Digivents app = (Digivents) activity.getApplication();
        // Without this flag the view is GONE, as hiddenWithoutContentRating checks.
        app.getConfigConstants().ALLOW_CONTENT_RATING = true;

        // The stored key joins the stats type and the id: OGGETTO and 42 give OGGETTO:42.
        RatingView view = new RatingView(activity, 42, StatsManager.StatsType.OGGETTO);
        assertEquals(View.VISIBLE, view.getVisibility());
        // Index 2 is the third star, which makes a rate of 3.
        View third = star(view, 2);
        // MOVE and then UP, with no DOWN, is the drag path onto a star.
        touch(third, MotionEvent.ACTION_MOVE);
        touch(third, MotionEvent.ACTION_UP);
        // The confirmation dialog only appears after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Integer.valueOf(3), IoUtils.readRates(app).get("OGGETTO:42"));
        RatingView again = new RatingView(activity, 42, StatsManager.StatsType.OGGETTO);
        String full = activity.getString(R.string.fa_star);
        // A new view reads the saved rate: stars 1 to 3 are full and the fourth is empty.
        assertEquals(full, ((TextView) star(again, 2)).getText().toString());
        assertEquals(activity.getString(R.string.fa_star_o), ((TextView) star(again, 3)).getText().toString());

        // A quick tap, without moves, rates by the tapped star.
        touch(star(again, 0), MotionEvent.ACTION_DOWN);
        // DOWN and UP with no move between them is a tap on star 0, which gives a rate of 1 once
        // confirmed.
        touch(star(again, 0), MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmed tap replaces the earlier rate of 3 under the same key.
        assertEquals(Integer.valueOf(1), IoUtils.readRates(app).get("OGGETTO:42"));
    }

    /** The view is hidden unless content rating is allowed. */
    @Test
    public void hiddenWithoutContentRating() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(View.GONE, new RatingView(activity, 1, StatsManager.StatsType.OGGETTO).getVisibility());
    }

    /**
     * Stars are collected in layout order, so index 0 is the first star.
     */
    private static View star(RatingView view, int index) {
        java.util.List<View> stars = new java.util.ArrayList<>();
        collect(view, stars);
        return stars.get(index);
    }

    private static void collect(View v, java.util.List<View> out) {
        // Only TextAwesome views count as stars, and a TextAwesome's children are not searched.
        if (v instanceof com.raltalix.digivents.ui.components.fontawesome.TextAwesome) {
            out.add(v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        // Both timestamps are now, and 1,1 lies inside the star's bounds.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }
}
