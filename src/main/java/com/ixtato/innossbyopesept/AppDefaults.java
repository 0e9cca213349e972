/*
 * Resolves the app's display name from the application label, either through a string resource or
 * by loading the label directly.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;

public final class AppDefaults {
    private AppDefaults() {
    }

    /**
     * The string resource of the app's name, as the manifest labels the application.
     */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameRes) {
        // A nameRes of 0, which labelRes is when the label is a literal, falls back to the label
        // loaded through the package manager.
        return nameRes != 0 ? context.getString(nameRes) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
