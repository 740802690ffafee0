package com.QuaveTec.SongsMusicMp3.Insurance;

final class Audio547331$17
implements TrackInfoListener {
    final AudioItem item;
    final Audio547331 audio;

    Audio547331$17(Audio547331 owner, AudioItem audioItem) {
        this.audio = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        Audio547331.clearTrackRequest(this.audio);
        this.audio.infoTitle = this.item.title;
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoGenre = info.genre;
        } else {
            Audio547331 audio = this.audio;
            String empty = "";
            audio.infoArtist = empty;
            audio.infoAlbum = empty;
            audio.infoGenre = empty;
        }
        this.audio.infoComment = "";
        this.audio.infoLocation = item.location;
        Audio547331.composeTrackInfoText(this.audio);
        // The flag is set before showDialog so the dialog is treated as the track info view.
        this.audio.showingTrackInfo = true;
        Audio547331.removeTrackInfoDialog(this.audio);
        this.audio.showDialog(2);
    }
}
