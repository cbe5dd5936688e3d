/*
 * Reads colours and resource ids from a context's theme. Each lookup obtains a one-entry
 * TypedArray for the requested attribute and recycles it straight away. getForegroundColor and
 * getInactiveColor both use the same lookup.
 */
package com.pelvitix.monlaferte;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes looked up from theme attributes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, e.g. R.attr.colorPrimary. */
    public static int resolveColor(Context context, int attr) {
        // The array holds one attribute, so its value is at index 0. recycle() follows every read
        // because TypedArrays are pooled and must be handed back.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // Falls back to 0, which is fully transparent black, when the theme leaves the attribute
        // unset.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource a theme attribute refers to, e.g. R.attr.toolbar_theme; 0 if none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        // Layers themeRes over the base context's theme, so attribute lookups through the wrapper
        // see themeRes first.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour faded by the theme's disabled alpha, for inactive icons. */
    public static int getInactiveColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Uses 0.5 when the theme gives no disabledAlpha.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes. For example, an opaque colour (alpha 255) with disabledAlpha 0.5
        // gives round(127.5) = 128, and the RGB values stay the same.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color),
                Color.blue(color));
    }
}
