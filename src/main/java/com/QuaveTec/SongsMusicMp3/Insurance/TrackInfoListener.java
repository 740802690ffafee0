/*
 * Single-method callback that is handed one TrackInfo.
 */
package com.QuaveTec.SongsMusicMp3.Insurance;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
