/*
 * Reads values from a context's theme through TypedValue or styled attributes. Missing attributes
 * become 0, false or a fixed default instead of an exception. wrapTheme builds a themed context,
 * and getIconColor and getInactiveColor read colours from it.
 */
package com.ixlerel.dev500880.app733542;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {}

    /** The colour the attribute holds, or 0 when the theme has none. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resourceId means the attribute points at a colour resource, which is loaded for this
        // theme. Without one, data already holds the literal ARGB value.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The style the attribute names, or 0 when the theme has none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveAttribute follows references, so an attribute pointing at another attribute still
        // yields the final style id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of the theme: what icons on its background are drawn in. */
    public static int getIconColor(Context themed) {
        int[] attrs = {android.R.attr.textColorPrimary};
        android.content.res.TypedArray array = themed.obtainStyledAttributes(attrs);
        try {
            // The array is recycled in finally, and white is used when the theme gives no primary
            // text colour.
            return array.getColor(0, Color.WHITE);
        } finally {
            array.recycle();
        }
    }

    /** The colour for inactive icons: the given colour at the theme's secondary alpha. */
    public static int getInactiveColor(Context themed, int color) {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        // The alpha is scaled and the RGB kept. An opaque colour with alpha 0.5 gives round(0.5 *
        // 255) = 128.
        return Color.argb(Math.round(alpha * Color.alpha(color)), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Whether the theme asks grids to adapt their column count to the width. */
    public static boolean isAdaptiveColumns(Context context) {
        TypedValue value = new TypedValue();
        // Only a real boolean counts. An attribute stored as an integer or string reads as false
        // even when it is non-zero.
        return context.getTheme().resolveAttribute(R.attr.adaptive_columns, value, true)
                && value.type == TypedValue.TYPE_INT_BOOLEAN && value.data != 0;
    }

    /** The width, in pixels, at which a grid has its given column count; 0 when the theme has none. */
    public static int getReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        // getDimension converts the theme's unit to pixels and the cast drops the fraction, e.g.
        // 360dp at density 2.0 gives 720.
        return context.getTheme().resolveAttribute(R.attr.reference_width, value, true)
                ? (int) value.getDimension(context.getResources().getDisplayMetrics()) : 0;
    }
}
