package com.bradador.farruko;

import android.widget.Toast;

final class Audio471748$19
    implements Runnable
{

    final Audio471748 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio471748$19(Audio471748 audio471748)
    {
        this$0 = audio471748;
    }
}
