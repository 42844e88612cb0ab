import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the game canvas, which runs the game on its own thread.
 */
public final class PlatformMIDlet extends MIDlet {
    public static PlatformMIDlet instance;
    public static Display display;

    public PlatformMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        // startApp runs again after a pause. Only the first call makes the canvas; later calls
        // show the same one.
        if (display == null) {
            display = Display.getDisplay(this);
            display.setCurrent(new GameAdapter());
        } else {
            display.setCurrent(GameAdapter.instance);
        }
    }

    protected final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
