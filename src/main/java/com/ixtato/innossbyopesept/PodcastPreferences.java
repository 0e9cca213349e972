/*
 * Reads the player type stored by name under "player_type", or STREAM when it is unset; a stored
 * name that isn't a PlayerType constant makes valueOf throw.
 */
package com.ixtato.innossbyopesept;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in its default preferences.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
