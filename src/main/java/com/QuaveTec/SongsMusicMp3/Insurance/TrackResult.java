package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * The answer of a track request: the info read, or null when the track has no tags.
 */
final class TrackResult {
    /**
     * When not null, it may still hold null fields for missing tags.
     */
    final TrackInfo info;

    TrackResult(TrackInfo info) {
        this.info = info;
    }
}
