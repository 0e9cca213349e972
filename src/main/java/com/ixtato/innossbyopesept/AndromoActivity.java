/*
 * A base screen whose subclasses supply the content, title, section list and theme hook. onCreate
 * builds the content and then sets the title, and onPostCreate passes the theme's primary colour
 * to onThemeColors. The options menu lists the sibling sections and starts the chosen one by its
 * class name.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the section screens: it sets the screen's content and title, lists the other sections
 * in the options menu and opens them, and applies the theme colours once the screen's controls exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * Group id that marks section entries, so onOptionsItemSelected can tell them apart from any
     * other menu item.
     */
    private static final int MENU_GROUP_SECTIONS = 1000;

    public static class AdConfig {
        // Only the "none" ad type is used, and it shows no ad.
        public boolean shouldShowAds(Context context, String adType) {
            // A null type and "none" give false, and any other string, e.g. "banner", gives true;
            // the context is never read.
            return adType != null && !"none".equals(adType);
        }
    }

    protected abstract String getSectionName();

    public abstract String[] getActivityClasses();

    protected abstract boolean shouldShowAds();

    protected abstract void setupContent();

    protected abstract String getTitleText();

    protected void onThemeColors(int primaryColor, int accentColor) {
    }

    public void onAdLoaded() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupContent runs before the title is set, so getTitleText can use anything setupContent
        // prepared.
        setupContent();
        setTitle(getTitleText());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen inflates its controls in its own onCreate, so the colours go on after it.
        onThemeColors(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    protected void setActivityTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Adds an entry for each section of getActivityClasses() other than this one, labelled as the
     * manifest labels it.
     */
    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        String[] classes = getActivityClasses();
        PackageManager packageManager = getPackageManager();

        // Item ids use the index in the full array, skipped entry included: with classes {A, B, C}
        // on screen B, A gets Menu.FIRST + 0 and C gets Menu.FIRST + 2.
        for (int i = 0; i < classes.length; i++) {
            // Matched by fully qualified class name, so the array must hold names in that form for
            // the current screen to be skipped.
            if (classes[i].equals(getClass().getName()))
                continue;

            CharSequence label = classes[i];
            try {
                ActivityInfo info = packageManager.getActivityInfo(new android.content.ComponentName(this, classes[i]), 0);
                label = info.loadLabel(packageManager);
            } catch (PackageManager.NameNotFoundException e) {
                // An undeclared section keeps its class name as the label.
            }

            menu.add(MENU_GROUP_SECTIONS, Menu.FIRST + i, Menu.NONE, label);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == MENU_GROUP_SECTIONS) {
            Intent intent = new Intent();
            // Subtracting Menu.FIRST gives back the array index, so getActivityClasses() must
            // return the same order as when the menu was built; picking C above gives index 2.
            intent.setClassName(this, getActivityClasses()[item.getItemId() - Menu.FIRST]);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
