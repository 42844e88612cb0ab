import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen lcdui canvas that runs the game: one thread calls the screen's onUpdate and
 * onRender each frame, the frame is drawn into a 176 x 208 back buffer (Platform.graphics), and
 * tick shows it. Phone keys become the game's logical keys 1..20: 1..10 the digits 0..9, 11 '*',
 * 12 '#', 13 back, 14 left soft key, 15 right soft key, 16 fire, 17..20 up, down, left, right.
 */
public final class GameAdapter extends javax.microedition.lcdui.Canvas implements Runnable {
    public static GameAdapter instance;
    private Image buffer;
    private BaseScreen screen;
    private boolean running = true;

    public GameAdapter() {
        instance = this;
        setFullScreenMode(true);
        // Fixed at 176 x 208 whatever the screen size; paint puts it at the top left.
        buffer = Image.createImage(176, 208);
        // Set before the thread starts, so the first onRender already has somewhere to draw.
        Platform.graphics = buffer.getGraphics();
        new Thread(this).start();
    }

    public final void run() {
        BaseScreen game = new GameScreen();
        game.onEnter();
        // Set only after onEnter returns, so key and visibility events that come earlier are
        // dropped by the null checks below.
        screen = game;
        // There is no sleep: each frame's pace comes only from what onUpdate and onRender do, such
        // as tick waiting for paint.
        while (running) {
            game.onUpdate();
            game.onRender();
        }
    }

    public static final void tick() {
        instance.repaint();
        // serviceRepaints returns only after the pending paint, so the next frame is not drawn
        // into the buffer while it is being copied.
        instance.serviceRepaints();
    }

    protected final void paint(Graphics g) {
        // The rows below the game area stay black.
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Ends the program: the screen saves, then the MIDlet ends.
     */
    public final void flushScreen() {
        // Cleared first, so the loop ends after the frame in progress.
        running = false;
        screen.onExit();
        PlatformMIDlet.instance.destroyApp(true);
    }

    protected final void keyPressed(int keyCode) {
        int key = toLogicalKey(keyCode);
        if (screen != null && key != 0) {
            screen.onKeyPressed(key);
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = toLogicalKey(keyCode);
        if (screen != null && key != 0) {
            screen.onKeyReleased(key);
        }
    }

    protected final void hideNotify() {
        if (screen != null) {
            screen.onPause();
        }
    }

    protected final void showNotify() {
        if (screen != null) {
            screen.onResume();
        }
    }

    private int toLogicalKey(int keyCode) {
        // KEY_NUM0 to KEY_NUM9 are the consecutive codes 48 to 57, so KEY_NUM5 becomes 6.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 1;
        }
        switch (keyCode) {
        case KEY_STAR:
            return 11;
        case KEY_POUND:
            return 12;
        // These codes are tested before getGameAction, so they stay back and soft keys on phones
        // that also map them to game actions.
        case -8:
            return 13;
        case -6:
            return 14;
        case -7:
            return 15;
        }
        switch (getGameAction(keyCode)) {
        case FIRE:
            return 16;
        case UP:
            return 17;
        case DOWN:
            return 18;
        case LEFT:
            return 19;
        case RIGHT:
            return 20;
        }
        // 0 means no key; keyPressed and keyReleased drop it.
        return 0;
    }
}
