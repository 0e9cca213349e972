/*
 * Reads colours and resource ids from the current theme, or from a given theme resource through a
 * TypedArray. The single-attribute lookups resolve through the context's theme and follow
 * references. The TypedArray path reads the secondary text colour and the accent colour by fixed
 * indexes into PLAYER_ATTRS, so getAccentColor and getSecondaryAccentColor only fit arrays from
 * getThemeAttributes.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeUtils {
    // Sorted by id, as obtainStyledAttributes needs: the framework attribute comes first.
    private static final int[] PLAYER_ATTRS = {android.R.attr.textColorSecondary, R.attr.colorAccent};
    /**
     * These indexes follow the order of PLAYER_ATTRS and must change with it.
     */
    private static final int SECONDARY_INDEX = 0;
    private static final int ACCENT_INDEX = 1;

    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return -1;

        // A reference to a colour resource is loaded from the resources; an inline colour is
        // already in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The resource a theme attribute points at, or 0 when the theme doesn't set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;

        return value.resourceId;
    }

    /**
     * The caller owns the returned TypedArray and should recycle it once the colours are read.
     */
    public static TypedArray getThemeAttributes(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, PLAYER_ATTRS);
    }

    public static int getAccentColor(TypedArray attributes) {
        // Gives -1 when the theme leaves colorAccent unset.
        return attributes.getColor(ACCENT_INDEX, -1);
    }

    public static int getSecondaryAccentColor(TypedArray attributes, int defaultColor) {
        return attributes.getColor(SECONDARY_INDEX, defaultColor);
    }
}
