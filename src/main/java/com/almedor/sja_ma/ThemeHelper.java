package com.almedor.sja_ma;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes out of the current theme.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /**
     * The resource id that the theme attribute points at, or 0 when it is unset.
     */
    public static int getThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given theme style applied on top.
     */
    public static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getThemeDefaultColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The colour of an inactive control: the theme's secondary text colour, or the active colour
     * at half its alpha when the theme has none that differs.
     */
    public static int getThemeTintColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, activeColor);
        a.recycle();
        if (color == activeColor) {
            color = (activeColor & 0x00ffffff) | ((Color.alpha(activeColor) / 2) << 24);
        }
        return color;
    }

    /**
     * The colour a theme attribute holds, or transparent when it is unset.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, Color.TRANSPARENT);
        a.recycle();
        return color;
    }
}
