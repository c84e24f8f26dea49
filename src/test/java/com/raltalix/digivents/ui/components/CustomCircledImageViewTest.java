/*
 * Checks the circular profile picture view, first inside the profile screens that a card exchange
 * and a web page link open, then by drawing new views into 100x100 bitmaps with render(). The
 * first path waits until the downloaded picture replaces the fill colour. The view is also drawn
 * with only a fill colour, and with a bitmap and a border. Native graphics mode makes these pixel
 * reads reflect real drawing.
 */
package com.raltalix.digivents.ui.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.raltalix.digivents.Digivents;
import com.raltalix.digivents.R;
import com.raltalix.digivents.ThemeSettings;
import com.raltalix.digivents.activities.HtmlActivity;
import com.raltalix.digivents.activities.ScambioBigliettinoActivityTest;
import com.raltalix.digivents.activities.ViewProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCircledImageViewTest {

    /** The profile Giulia's card exchange opens shows Mario's name and company; a web page's profile link of Franco, no contact and with an object's id, shows his name, company and picture cropped to a circle inside the border; without one, a filled circle. */
    @Test
    public void drawsTheBitmapInACircleWithItsBorder() throws Exception {
        // The exchange helper returns the intent of the profile screen that the card exchange
        // opens, which is why it is cast.
        Intent profile = (Intent) ScambioBigliettinoActivityTest.exchange("giulia.bianchi", "giulia2024", "QR-MARIO-501");
        ViewProfileActivity activity = Robolectric.buildActivity(ViewProfileActivity.class, profile).setup().get();
        assertEquals("Mario Rossi", ((TextView) activity.findViewById(R.id.lbl_utente)).getText().toString());
        assertEquals("Rossi Srl", ((TextView) activity.findViewById(R.id.lbl_azienda)).getText().toString());

        HtmlActivity site = Robolectric.buildActivity(HtmlActivity.class, ScambioBigliettinoActivityTest.fromHome(15)).setup().get();
        WebView web = site.findViewById(R.id.web_view);
        // True means the web client takes over the profile link instead of loading it, and starts
        // the profile screen.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mobile.eventhub.example/profilo.asp?idoggetto=3005"));
        ViewProfileActivity franco = Robolectric.buildActivity(ViewProfileActivity.class, shadowOf(site).getNextStartedActivity()).setup().get();
        CustomCircledImageView picture = franco.findViewById(R.id.iv_profile);
        // An empty picture draws this theme fill colour, so the centre pixel keeps it until the
        // picture has been loaded.
        int fill = ThemeSettings.ActionBar.fillColor((Digivents) activity.getApplication());
        for (int n = 0; render(picture).getPixel(50, 50) == fill; n++) {
            // Gives up after 500 polls of 10 ms, about 5 seconds of waiting.
            assertTrue(n < 500);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Pixel 2,2 lies outside the circle, so it must be fully transparent.
        assertEquals(0, Color.alpha(render(picture).getPixel(2, 2)));
        assertEquals("Franco Rizzi", ((TextView) franco.findViewById(R.id.lbl_utente)).getText().toString());
        assertEquals("Rizzi Spa", ((TextView) franco.findViewById(R.id.lbl_azienda)).getText().toString());

        CustomCircledImageView view = new CustomCircledImageView(activity);
        view.setFillColor(Color.GREEN);
        assertEquals(Color.GREEN, render(view).getPixel(50, 50));

        picture = new CustomCircledImageView(activity);
        // A 300x200 source that is not square, so the view has to crop it to fill the circle.
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        picture.setBitmap(source);
        picture.setBorderWidth(10);
        picture.setBorderColor(Color.BLUE);
        Bitmap out = render(picture);
        assertEquals(Color.RED, out.getPixel(50, 50));
        // At 50,2, the top centre falls inside the 10 px border, so it shows the border colour and
        // not the picture.
        assertEquals(Color.BLUE, out.getPixel(50, 2));
    }

    /**
     * Forces an exact 100x100 size, so pixel 50,50 is the centre and the corners fall outside the
     * circle.
     */
    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }
}
