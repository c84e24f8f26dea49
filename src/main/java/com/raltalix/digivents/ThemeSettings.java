/*
 * Supplies the app's colours and rounded backgrounds as static lookups grouped by widget kind.
 * Only the action-bar colours can be overridden, through Digivents, where -1 means no override.
 * Every drawable comes from one helper that builds a fresh GradientDrawable, so a caller may
 * change or resize its copy without affecting other views.
 */
package com.raltalix.digivents;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** The app's colours and backgrounds. Every drawable is a new instance. */
public class ThemeSettings {

    private static final int PRIMARY = Color.parseColor("#1F5D8F");
    private static final int PRIMARY_DARK = Color.parseColor("#164468");
    private static final int ACCENT = Color.parseColor("#F15A2F");
    private static final int TEXT = Color.parseColor("#212121");
    private static final int CELL = Color.WHITE;
    private static final int CELL_DARK = Color.parseColor("#E3EAF1");
    private static final int BORDER = Color.parseColor("#BDBDBD");

    public static class ActionBar {
        public static int fillColor(Digivents digivents) {
            int custom = digivents.getActionBarCustomFillColor();
            // -1 is reserved for "not set". Because -1 is also opaque white (0xFFFFFFFF), a custom
            // colour of exactly that value cannot be chosen and falls back to PRIMARY.
            return custom != -1 ? custom : PRIMARY;
        }

        public static int textColor(Digivents digivents) {
            int custom = digivents.getActionBarCustomTextColor();
            return custom != -1 ? custom : Color.WHITE;
        }

        public static int fillColorDark(Digivents digivents) {
            return PRIMARY_DARK;
        }
    }

    public static class Buttons {
        public static Drawable getBackgroundDrawable(Digivents digivents) {
            return rounded(ACCENT, ACCENT);
        }

        public static int textColor(Digivents digivents) {
            return Color.WHITE;
        }

        public static Drawable getBackgroundDrawableDefault(Digivents digivents) {
            return rounded(PRIMARY, PRIMARY);
        }

        public static int textColorDefault() {
            return Color.WHITE;
        }
    }

    public static class Cell {
        public static Drawable getBackgroundDrawable(Digivents digivents) {
            return rounded(CELL, BORDER);
        }

        public static Drawable getBackgroundDrawableDark(Digivents digivents) {
            return rounded(CELL_DARK, BORDER);
        }

        public static int textColor(Digivents digivents) {
            return TEXT;
        }
    }

    public static int textColorDefault(Digivents digivents) {
        return TEXT;
    }

    public static String textColorHexDefault(Digivents digivents) {
        // Masks off the alpha and pads to six hex digits for use in HTML or CSS. For example,
        // 0xFF212121 & 0xFFFFFF gives 0x212121, printed as "#212121".
        return String.format("#%06x", textColorDefault(digivents) & 0xFFFFFF);
    }

    public static Drawable getTextBackgroundDrawable(Digivents digivents) {
        return rounded(CELL, CELL);
    }

    public static Drawable getGradientDrawable(Digivents digivents, int color) {
        return rounded(color, color);
    }

    /**
     * The stroke width of 1 and corner radius of 6 are in pixels, not dp, so they look thinner and
     * smaller on denser screens.
     */
    private static GradientDrawable rounded(int fill, int border) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(1, border);
        d.setCornerRadius(6);
        return d;
    }
}
