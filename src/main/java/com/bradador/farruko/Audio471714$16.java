package com.bradador.farruko;

final class Audio471714$16 implements CacheLookupTask.ResultListener
{
	final Audio471714 owner;
	final AudioItem item;

	Audio471714$16(Audio471714 instance, AudioItem item2)
	{
		owner = instance;
		item = item2;
	}

	@Override
	public final void onError(String result, int pos)
	{
		// Only codes -3 and -1 keep the returned text in lastBadHtml. Other codes are ignored.
		if (pos == -3 || pos == -1)
			owner.lastBadHtml = result;
	}

	@Override
	public final void onResult(LoadResult result)
	{
		// The item captured at construction is passed along, not anything taken from the result.
		owner.showTrackInfo(item, result);
	}
}
