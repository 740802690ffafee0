package com.QuaveTec.SongsMusicMp3.Insurance;

import android.widget.Toast;

// 트랙 정보
final class Audio547331$19
implements Runnable {
    final Audio547331 audio;

    Audio547331$19(Audio547331 owner) {
        this.audio = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure with a long toast; the info dialog is not shown.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
