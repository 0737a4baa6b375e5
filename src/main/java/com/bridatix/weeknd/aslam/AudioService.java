package com.bridatix.weeknd.aslam;

/**
 * Hooks the playlist managers call. Nothing in this app plays audio, so they only keep the
 * playlist that playback would use.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
