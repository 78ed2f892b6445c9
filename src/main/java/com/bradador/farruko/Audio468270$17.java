package com.bradador.farruko;

final class Audio468270$17 implements TrackInfoListener {

    final Audio468270 this$0;

    final AudioItem val$item;

    Audio468270$17(Audio468270 audio468270, AudioItem audioItem) {
        this.this$0 = audio468270;
        this.val$item = audioItem;
    }

    /**
     * Closes dialog 3 first and shows dialog 2 last, after every track info field has been set.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year, so values from an earlier track are never
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshAnimation();
        this.this$0.showDialog(2);
    }
}
