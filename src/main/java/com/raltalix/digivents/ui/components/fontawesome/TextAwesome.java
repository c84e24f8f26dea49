package com.raltalix.digivents.ui.components.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView in the FontAwesome font, so that the {@code fa_*} strings show as glyphs. */
public class TextAwesome extends TextView {

    private static Typeface typeface;

    public TextAwesome(Context context) {
        super(context);
        init();
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/fontawesome-webfont.ttf");
        }
        setTypeface(typeface);
    }
}
