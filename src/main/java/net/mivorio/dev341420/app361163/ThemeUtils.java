/*
 * Static helpers that resolve one theme attribute through obtainStyledAttributes and always
 * recycle the TypedArray afterwards. themedContext wraps a context in another theme, so the same
 * helpers can read that theme's values, such as the toolbar's text colours.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme: resources and colours behind attributes, and the text
 * colours of a theme such as the toolbar's.
 */
public class ThemeUtils {
    /** The resource the theme attribute names; 0 = none. */
    public static int resolveResourceId(Context context, int attr) {
        // Resolved against the context's own theme, so a context from themedContext gives that
        // theme's value.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    public static Context themedContext(Context context, int themeRes) {
        // Wraps the context rather than changing it; the original theme is left as it was.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context context) {
        // 0 when the theme does not define the attribute.
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour; base when the theme has none. */
    public static int getSecondaryColor(Context context, int base) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = values.getColor(0, base);
        values.recycle();
        return color;
    }

    /** The colour the theme attribute names (0 = none). */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
