package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * The player's side of the playlist hand-over: it keeps the playlist it is given as the one to
 * play.
 */
final class AudioService {
    /**
     * volatile: the last playlist handed over wins and is seen by every thread.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
