/*
 * A fixed setting: the answer depends on no context value and no stored preference.
 */
package net.mivorio.dev341420.app361163;

import android.content.Context;

/**
 * The player settings the screens read.
 */
public class PodcastPreferences {
    /** The player type to ask AudioService for; the app has only STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
