/*
 * The one player kind that PodcastPreferences.getPlayerType returns.
 */
package net.mivorio.dev341420.app361163;

/**
 * How AudioService plays: the app has one player, streaming through MediaPlayer.
 */
public enum PlayerType {
    STREAM
}
