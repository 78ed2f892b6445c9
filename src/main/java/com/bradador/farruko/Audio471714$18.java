package com.bradador.farruko;

final class Audio471714$18 implements Runnable
{
	final Audio471714 owner;
	final AudioItem item;

	Audio471714$18(Audio471714 instance, AudioItem item2)
	{
		owner = instance;
		item = item2;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideTrackInfo();
		owner.refreshTrackInfo();

		// Only title and description come from the item. All lookup fields are blank.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		// The text is rebuilt after the fields are set and before dialog 2 is shown.
		owner.updateTrackInfoText();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
