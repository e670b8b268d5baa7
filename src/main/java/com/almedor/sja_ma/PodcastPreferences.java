/*
 * Reads the player type from the app's private preference file, where it is kept under the key
 * PlayerType as the name of a PlayerType constant.
 */
package com.almedor.sja_ma;

import android.content.Context;

public final class PodcastPreferences {

    private static final String PREFS_NAME = "com.almedor.sja_ma.PodcastPreferences";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("PlayerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
