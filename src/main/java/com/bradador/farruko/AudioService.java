package com.bradador.farruko;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** Called on a playlist manager's worker thread after a saved playlist was loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called on a playlist manager's worker thread after an expansion, with the seed playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
