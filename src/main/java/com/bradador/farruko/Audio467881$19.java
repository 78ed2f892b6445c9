package com.bradador.farruko;

import android.widget.Toast;

final class Audio467881$19 implements Runnable {
	final Audio467881 audio;

	Audio467881$19(Audio467881 audio) {
		this.audio = audio;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public final void run() {
		// Dismisses dialog 3 and reports the failure with a long toast instead.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
