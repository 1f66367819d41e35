/*
 * Background thread that builds the canvas's shared WAV player once and realizes and prefetches
 * it, so later playback need not load the resource. Any failure is ignored, leaving soundPlayer
 * null or not yet prefetched.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundLoader extends Thread {

    private final BoardCanvas canvas;

    SoundLoader(BoardCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {
            // Skipped when an earlier run already set the player.
            if (canvas.soundPlayer == null) {
                // load the sound
                InputStream soundStream = getClass().getResourceAsStream("/res/sounds/iconCatched.wav");
                canvas.soundPlayer = Manager.createPlayer(soundStream, "audio/X-wav");

                if (canvas.soundPlayer.getState() != Player.STARTED) {
                    // prefetch the sound player
                    canvas.soundPlayer.realize();
                    canvas.soundPlayer.prefetch();
                }
            }
        } catch (Exception exception) {
        }
    }

}
