package com.bradador.farruko;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * stay empty.
 */
final class Audio467881$18 implements Runnable {
	final Audio467881 audio;
	final AudioItem item;

	Audio467881$18(Audio467881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.updateTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.setTrackInfoMaxLines();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
