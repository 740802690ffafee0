/*
 * Immutable holder for a track's artist, album and genre tags; any of the three may be null.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * The tags read from a track.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
