/*
 * Reads colours and resource ids from Android themes and falls back to fixed defaults when an
 * attribute is absent. loadTheme builds a theme from a context's theme with a style on top, and
 * getTextColor and getSecondaryColor read from such a theme. The secondary colour keeps the
 * primary colour's RGB and takes only the alpha from the theme.
 */
package com.mivorio.dev847049.app961748;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Colours read from theme attributes, with the fallbacks the screens start from.
 */
final class ThemeUtils {
    /** The screens' default control colour, white at 87% opacity. */
    static final int DEFAULT_TEXT_COLOR = 0xDFFFFFFF;
    /**
     * Alpha used when the theme has no secondary text colour; 0x80 is about 50% opacity.
     */
    private static final int DEFAULT_SECONDARY_ALPHA = 0x80;

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, 0 when it has none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Resolving references follows an attribute that points at another attribute through to
        // the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style applied on top. */
    static Resources.Theme loadTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copying into a new theme leaves the context's own theme unchanged; force=true lets the
        // style replace attributes the theme already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, DEFAULT_TEXT_COLOR);
    }

    /** The primary colour's RGB with the alpha of the theme's secondary text colour. */
    static int getSecondaryColor(Resources.Theme theme, int primaryColor) {
        // The fallback puts 0x80 in the top byte, so the unsigned shift recovers it without sign
        // extension. For example, a secondary colour of 0x8AFFFFFF gives alpha 0x8A, and a primary
        // of 0xDF000000 then yields 0x8A000000.
        int alpha = getColor(theme, android.R.attr.textColorSecondary, DEFAULT_SECONDARY_ALPHA << 24) >>> 24;
        return (alpha << 24) | (primaryColor & 0xFFFFFF);
    }

    /** The colour of an attribute of the context's theme, 0 when it has none. */
    static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        // The TypedArray covers this one attribute; recycling it in finally releases it even if
        // getColor throws.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
