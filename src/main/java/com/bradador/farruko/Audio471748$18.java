package com.bradador.farruko;

final class Audio471748$18
    implements Runnable
{

    final Audio471748 this$0;
    final AudioItem val$track;

    @Override
    public final void run()
    {
        // Same outcome as a null trackinfo in Audio471748$17, except that access$5500 runs here
        // before the fields are set, not after.
        this$0.removeDialog(3);
        Audio471748.access$5300(this$0);
        Audio471748.access$5500(this$0);
        this$0.trackInfoTitle = val$track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio471748.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio471748$18(Audio471748 audio471748, AudioItem track)
    {
        this$0 = audio471748;
        val$track = track;
    }
}
