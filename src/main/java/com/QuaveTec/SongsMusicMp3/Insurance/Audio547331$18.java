package com.QuaveTec.SongsMusicMp3.Insurance;

final class Audio547331$18
implements Runnable {
    final AudioItem item;
    final Audio547331 audio;

    Audio547331$18(Audio547331 owner, AudioItem audioItem) {
        this.audio = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio547331.clearTrackRequest(this.audio);
        Audio547331.removeTrackInfoDialog(this.audio);
        this.audio.infoTitle = item.title;
        String empty = "";
        this.audio.infoArtist = empty;
        this.audio.infoAlbum = empty;
        this.audio.infoGenre = empty;
        this.audio.infoComment = "";
        this.audio.infoLocation = item.location;
        Audio547331.composeTrackInfoText(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
