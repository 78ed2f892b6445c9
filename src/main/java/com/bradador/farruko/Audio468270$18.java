package com.bradador.farruko;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * cleared so earlier values never appear.
 */
final class Audio468270$18 implements Runnable {

    final Audio468270 this$0;

    final AudioItem val$item;

    Audio468270$18(Audio468270 audio468270, AudioItem audioItem) {
        this.this$0 = audio468270;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.startRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
