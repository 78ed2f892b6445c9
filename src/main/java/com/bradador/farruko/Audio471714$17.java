package com.bradador.farruko;

final class Audio471714$17 implements TrackInfoListener
{
	final Audio471714 owner;
	final AudioItem item;

	Audio471714$17(Audio471714 instance, AudioItem item2)
	{
		owner = instance;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.hideTrackInfo();

		owner.trackInfoTitle = item.title;

		// A null lookup clears artist, album and year, so values from a previously shown item do
		// not remain.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The text is rebuilt from the fields above before the flag is set and dialog 2 is shown.
		owner.updateTrackInfoText();

		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}
}
