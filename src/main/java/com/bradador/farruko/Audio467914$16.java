package com.bradador.farruko;

/**
 * Passes the listener stats for the captured item to showTrackInfo. On failure, only codes -3 and
 * -1 record the text in lastBadHtml; all others are ignored.
 */
final class Audio467914$16 implements ListenerStatsFetcher.ResultListener {

    final Audio467914 this$0;

    final AudioItem val$item;

    Audio467914$16(Audio467914 audio467914, AudioItem audioItem) {
        this.this$0 = audio467914;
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
