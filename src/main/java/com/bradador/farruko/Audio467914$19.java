package com.bradador.farruko;

import android.widget.Toast;

final class Audio467914$19 implements Runnable {

    final Audio467914 this$0;

    Audio467914$19(Audio467914 audio467914) {
        this.this$0 = audio467914;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed before the message shows.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
