/*
 * Static helpers that read colours and styles from the context's theme, derive contrasting and
 * blended colours from plain ARGB ints, and report the screen's width. Each call works only from
 * its arguments and keeps no state.
 */
package com.dranolix.songs.amardig;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme colours and screen size.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The style that a theme attribute names, or 0 when the theme has none.
     */
    public static int getColorSetId(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed, and resourceId is the id of the style
        // the attribute names.
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colorPrimary of a colour set style.
     */
    public static int getColorSetBaseColor(Context context, int colorSetId) {
        // A one-element attribute array, so the colour is read back at index 0.
        TypedArray a = context.obtainStyledAttributes(colorSetId, new int[]{R.attr.colorPrimary});
        try {
            // Color.BLACK when the style does not set colorPrimary.
            return a.getColor(0, Color.BLACK);
        } finally {
            // In finally, so the array is recycled even when getColor throws.
            a.recycle();
        }
    }

    /**
     * Near-white at 87% over a dark colour, near-black at 87% over a light one.
     */
    public static int contrastColor(int color) {
        // Weighted brightness from 0 to 1. Pure red (255,0,0) gives 0.299, which counts as dark
        // and gets the light text colour.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? 0xdfffffff : 0xde000000;
    }

    /**
     * Half of each colour: an inactive tint that sits between the background and the active colour.
     */
    public static int blend(int base, int fg) {
        // Alpha is always 255 and the inputs' alpha is ignored. Black blended with white gives 127
        // in each channel.
        return Color.argb(255, (Color.red(base) + Color.red(fg)) / 2, (Color.green(base) + Color.green(fg)) / 2,
                (Color.blue(base) + Color.blue(fg)) / 2);
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // When the attribute points at a colour resource, the colour is read from it. Otherwise
        // the attribute holds the colour itself in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * A screen of 600 dp or more across.
     */
    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        // In pixels, unlike isWideScreen, which works in dp.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
