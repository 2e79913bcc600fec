/*
 * Reads the chosen PlayerType from the default preferences, or STREAM when none is stored.
 */
package net.fentedor.mlheroringtones;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
final class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        // The stored string must be the exact name of a PlayerType constant; any other string
        // makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
