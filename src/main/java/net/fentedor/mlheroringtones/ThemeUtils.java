/*
 * Small theme lookups: resource ids and colours for attributes, a context wrapped in a style, and
 * that style's text colours.
 */
package net.fentedor.mlheroringtones;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the theme.
 */
public final class ThemeUtils {
    /**
     * The resource an attribute points at, or 0.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, attribute references are followed to the final value; an
        // attribute the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The attribute's colour, or 0.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        // The TypedArray goes back to the pool once the colour is read and must not be used
        // afterwards.
        values.recycle();
        return color;
    }

    /**
     * A context themed with the style.
     */
    public static Context loadStyle(Context context, int styleId) {
        return new ContextThemeWrapper(context, styleId);
    }

    /**
     * The style's primary text colour.
     */
    public static int getPrimaryColor(Context style) {
        return resolveColor(style, android.R.attr.textColorPrimary);
    }

    /**
     * The style's secondary text colour, or the given colour when it has none.
     */
    public static int getSecondaryColor(Context style, int defaultColor) {
        int color = resolveColor(style, android.R.attr.textColorSecondary);
        // 0 counts as unset, so a secondary colour that really is 0 (transparent black) also falls
        // back to defaultColor.
        return color != 0 ? color : defaultColor;
    }
}
