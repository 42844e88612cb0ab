import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI sound, played through MMAPI. onInit plays it, onUpdate stops it, onParam sets the
 * loop count (-1 loops for ever) and onSignal the volume. A file that is missing or cannot be
 * played, as on a machine without an audio device, gives a sound that stays silent.
 */
public final class Overseer extends Task {
    private Player player;
    private int loopCount = 1;

    public Overseer(int type, String path) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            if (stream != null) {
                player = Manager.createPlayer(stream, "audio/midi");
                player.realize();
                player.prefetch();
            }
        } catch (Throwable e) {
            player = null;
        }
        Task.register(this);
    }

    public final void onInit() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Throwable e) {
        }
    }

    public final void onUpdate() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    public final void onParam(int loops) {
        // MMAPI refuses a loop count of 0.
        loopCount = loops == 0 ? 1 : loops;
    }

    public final void onSignal(int volume) {
        if (player == null) {
            return;
        }
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        } catch (Throwable e) {
        }
    }
}
