import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet on MicroEmulator's headless device inside the test JVM, with the test's own
 * class loader, and presses its keys. Each test class gets a JVM of its own (see pom.xml).
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    static void start() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", "game.jad", "PlatformMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitUntil("the game screen", new Condition() {
            public boolean holds() {
                return GameAdapter.instance != null && GameScreen.gameState >= 0;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForState(final int state) {
        waitUntil("state " + state, new Condition() {
            public boolean holds() {
                return GameScreen.gameState == state;
            }
        });
        // the state's first frames set it up and clear the keys
        sleep(300);
    }

    /** Presses and releases a phone key; digits are given as Canvas.KEY_NUM0..KEY_NUM9. */
    static void press(int keyCode) {
        GameAdapter.instance.keyPressed(keyCode);
        sleep(120);
        GameAdapter.instance.keyReleased(keyCode);
        sleep(120);
    }

    static void digit(int digit) {
        press(Canvas.KEY_NUM0 + digit);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
