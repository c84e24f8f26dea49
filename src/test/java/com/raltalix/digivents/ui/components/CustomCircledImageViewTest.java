package com.raltalix.digivents.ui.components;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCircledImageViewTest {

    /** J70: the picture is cropped to a circle inside the border; without one, a filled circle. */
    @Test
    public void drawsTheBitmapInACircleWithItsBorder() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCircledImageView view = new CustomCircledImageView(activity);
        view.setFillColor(Color.GREEN);
        assertEquals(Color.GREEN, render(view).getPixel(50, 50));

        CustomCircledImageView picture = new CustomCircledImageView(activity);
        Bitmap source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);
        picture.setBitmap(source);
        picture.setBorderWidth(10);
        picture.setBorderColor(Color.BLUE);
        Bitmap out = render(picture);
        assertEquals(Color.RED, out.getPixel(50, 50));
        assertEquals(Color.BLUE, out.getPixel(50, 2));
        assertEquals(0, Color.alpha(out.getPixel(2, 2)));
    }

    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        return out;
    }
}
