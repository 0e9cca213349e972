/*
 * Static hooks that take a screen and a layout container, plus a reset; both bodies are empty, so
 * every call does nothing.
 */
package com.ixtato.innossbyopesept;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads and shows no ad, and leaves the
 * screen's ad container empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
