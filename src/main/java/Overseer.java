import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI sound, played through MMAPI. A loop count of -1 loops for ever; at volume 0 it does
 * not play. A player that closed itself at the end of the sound is opened again for the next
 * play. A file that is missing or cannot be played, as on a machine without an audio device,
 * gives a silent sound.
 */
public final class Overseer extends Task {
    private String path;
    private Player player;
    private int loopCount = 1;
    private int volume = 100;

    public Overseer(int type, String path) {
        this.path = path;
        open();
        Task.register(this);
    }

    private void open() {
        player = null;
        try {
            // A missing file gives null, so player stays null and this sound never plays.
            InputStream stream = getClass().getResourceAsStream(path);
            if (stream != null) {
                player = Manager.createPlayer(stream, "audio/midi");
                player.realize();
                player.prefetch();
            }
        } catch (Throwable e) {
            player = null;
        }
    }

    public final void play() {
        // At volume 0 the play is skipped, so a looping sound is not started at all.
        if (player == null || volume == 0) {
            return;
        }
        try {
            if (player.getState() == Player.CLOSED) {
                // A closed player cannot be started again, so a new one is opened. If that fails,
                // the catch below swallows the error and later plays return early.
                open();
            }
            // Stopped and rewound first, so playing a sound that is already playing starts it
            // over.
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Throwable e) {
        }
    }

    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    public final void setLoopCount(int loops) {
        // MMAPI refuses a loop count of 0.
        loopCount = loops == 0 ? 1 : loops;
    }

    public final void setVolume(int level) {
        // Kept even without a player, so play still skips at volume 0.
        volume = level;
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        } catch (Throwable e) {
        }
    }
}
