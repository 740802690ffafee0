package com.QuaveTec.SongsMusicMp3.Insurance;

/**
 * Listener bound to one track request; it forwards results for the captured item to the owning
 * activity.
 */
final class Audio547331$16
implements TrackRequest.Listener {
    final AudioItem item;
    final Audio547331 audio;

    Audio547331$16(Audio547331 owner, AudioItem audioItem) {
        this.audio = owner;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        Audio547331.showTrackResult(this.audio, this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; other error codes are dropped silently.
        if (code == -3 || code == -1) {
            this.audio.lastErrorMessage = message;
        }
    }
}
