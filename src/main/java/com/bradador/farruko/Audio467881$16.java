package com.bradador.farruko;

final class Audio467881$16 implements CacheLookupTask.ResultListener {
	final Audio467881 audio;
	final AudioItem item;

	Audio467881$16(Audio467881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onResult(final ListenerStats info) {
		audio.showTrackInfo(item, info);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void onError(final String listenUrl, final int errorCode) {
		// Only codes -3 and -1 record the URL as the last failed one. Other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				audio.lastFailedUrl = listenUrl;
				break;
		}
	}
}
