package com.bradador.farruko;

final class Audio467881$17 implements TrackInfoListener {
	final Audio467881 audio;
	final AudioItem item;

	Audio467881$17(Audio467881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null info still shows the title and description, with artist, album and year empty.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoMaxLines();
		audio.showingTrackInfo = true;
		// The fields must be set before updateTrackInfo and showDialog so both read the new
		// values.
		audio.updateTrackInfo();
		audio.showDialog(2);
	}
}
