package com.bradador.farruko;

import android.widget.Toast;

final class Audio471714$19 implements Runnable
{
	final Audio471714 owner;

	Audio471714$19(Audio471714 instance)
	{
		owner = instance;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The owner serves as the Context. The toast follows the dismissal of dialog 3.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
