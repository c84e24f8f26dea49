// Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger), which no
// registry serves. Written from the app's calls (DeaActivity: constructor, show, and TextView's
// setText/setTextColor/setVisibility).
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small round label over the top-right corner of a target view. The target is moved into a
 * FrameLayout that takes its place and layout params in the parent, and the badge is added on top.
 * The badge starts hidden; show() makes it visible.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(4 * density);
        setPadding(pad + pad / 2, 0, pad + pad / 2, 0);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(getTypeface(), android.graphics.Typeface.BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth(Math.round(18 * density));
        setTextColor(Color.WHITE);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(9 * density);
        setBackground(background);
        setVisibility(GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            FrameLayout container = new FrameLayout(context);
            parent.addView(container, index, params);
            container.addView(target, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The badge sits flush in the corner here, unlike android-viewbadger, which insets a
            // top-right badge by a default margin of 5 dip.
            container.addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }
    }

    /** Makes the badge visible, fading it in when animate is true. */
    public void show(boolean animate) {
        if (animate) {
            AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
        setVisibility(VISIBLE);
    }
}
