package com.bradador.farruko;

final class Audio471748$17 implements TrackInfoListener
{

    final Audio471748 this$0;
    final AudioItem val$track;

    @Override
    public final void onLoad(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the trackInfo fields are filled before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio471748.access$5300(this$0);
        this$0.trackInfoTitle = val$track.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // A null trackinfo sets artist, album and year to empty strings, so values from an
            // earlier track do not remain.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, even when trackinfo is present.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$track.description;
        Audio471748.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio471748.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio471748$17(Audio471748 audio471748, AudioItem track)
    {
        this$0 = audio471748;
        val$track = track;
    }
}
