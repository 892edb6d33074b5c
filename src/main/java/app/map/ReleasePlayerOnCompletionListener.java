/*
 * Frees each MediaPlayer it listens to as soon as that player finishes playing, so the player
 * cannot be used afterwards.
 */
package app.map;

import android.media.MediaPlayer;

import fr.welvaro.ea_signal.Service_Radio;

public class ReleasePlayerOnCompletionListener implements MediaPlayer.OnCompletionListener {
    public ReleasePlayerOnCompletionListener(Service_Radio radio) {
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
    }
}
