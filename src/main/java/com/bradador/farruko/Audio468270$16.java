package com.bradador.farruko;

/**
 * Passes the listener stats for the captured item to showTrackInfo. On failure, only codes -3 and
 * -1 record the text in lastBadHtml; all others are ignored.
 */
final class Audio468270$16 implements ListenerStatsFetcher.ResultListener {

    final Audio468270 this$0;

    final AudioItem val$item;

    Audio468270$16(Audio468270 audio468270, AudioItem audioItem) {
        this.this$0 = audio468270;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerStats) {
        this.this$0.showTrackInfo(this.val$item, listenerStats);
    }

    @Override
    public final void onFailed(String str, int i) {
        switch (i) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
