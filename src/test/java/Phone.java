import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet on MicroEmulator's headless device inside the test JVM, with the test's own
 * class loader, and presses its keys. Each test class gets a JVM of its own (see pom.xml).
 */
final class Phone {
    /**
     * Negative codes for the arrow, fire and soft keys; digits use the positive Canvas.KEY_NUM
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    static void start() {
        start("game.jad");
    }

    static void start(final String jad) {
        Thread host = new Thread(new Runnable() {
            public void run() {
                // The system class loader gives the MIDlet the same classes whose statics the
                // tests read; the record store is kept in memory.
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--propertiesjad", jad, "PlatformMIDlet"});
            }
        });
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        waitUntil("the game screen", new Condition() {
            public boolean holds() {
                // Until the adapter exists and gameState is non-negative, key presses would have
                // no screen to go to.
                return GameAdapter.instance != null && GameScreen.gameState >= 0;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitUntil(String what, Condition condition) {
        // Each wait is capped at 20 s and polled every 20 ms; a timeout fails the test and names
        // what was awaited.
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
        // 120 ms each way, so that at least one frame sees the key down and a later frame sees it
        // up.
        sleep(120);
        GameAdapter.instance.keyReleased(keyCode);
        sleep(120);
    }

    /** From the start: English, sound on, the logos and the loading skipped, title, main menu. */
    static void toMainMenu() {
        start();
        waitForState(52);
        press(FIRE);
        waitForState(11);
        press(FIRE);
        waitForState(0);
        press(FIRE);
        waitForState(1);
        digit(5);
        waitForState(6);
    }

    /** New game from the main menu, then through the item boxes of the level's start into play. */
    static void toFirstLevel() {
        toMainMenu();
        choose(0);
        toPlay();
    }

    /** New game with the cheat on, then key 9 clears levels until the given one is in play. */
    static void toLevel(int level) {
        toMainMenu();
        typeCheat();
        choose(0);
        toPlay();
        // The target must lie ahead: levels are cleared one at a time until currentLevel equals it
        // exactly.
        while (GameScreen.currentLevel != level) {
            digit(9);
            waitForState(3);
            toPlay();
        }
    }

    /** Waits for the level to load, then closes the message boxes that its start shows. */
    static void toPlay() {
        waitUntil("play", new Condition() {
            public boolean holds() {
                return GameScreen.gameState == 21 || GameScreen.gameState == 24;
            }
        });
        // the boxes come one after the other, a frame or more apart
        for (int quiet = 0, i = 0; quiet < 3 && i < 40; i++) {
            sleep(200);
            if (GameScreen.gameState == 24) {
                press(FIRE);
                quiet = 0;
            } else {
                quiet++;
            }
        }
        waitForState(21);
    }

    /** Holds a key down for some frames. */
    static void hold(int keyCode, int millis) {
        GameAdapter.instance.keyPressed(keyCode);
        sleep(millis);
        GameAdapter.instance.keyReleased(keyCode);
        sleep(120);
    }

    /** Walks the controlled character along a row to column x, then along that column to row y. */
    static void walkTo(int x, int y) {
        final Fighter walker = WorldState.solidObject;
        // Row first, then column. Each leg picks its direction from the position at its start, and
        // -1 marks the coordinate that leg does not check.
        walk(walker.gridX < x ? RIGHT : LEFT, walker, x, -1);
        walk(walker.gridY < y ? DOWN : UP, walker, -1, y);
    }

    private static void walk(int key, final Fighter walker, final int x, final int y) {
        if (x == walker.gridX || y == walker.gridY) {
            return;
        }
        GameAdapter.instance.keyPressed(key);
        try {
            // the anchor is the tile the current step goes to: let go once that is the target
            waitUntil("the walk to " + x + "," + y + " from " + walker.gridX + "," + walker.gridY + " in state "
                + walker.direction, new Condition() {
                public boolean holds() {
                    return walker.anchorX == x || walker.anchorY == y || walker.gridX == x || walker.gridY == y
                        || GameScreen.gameState != 21;
                }
            });
        } finally {
            GameAdapter.instance.keyReleased(key);
        }
        waitUntil("the step to end", new Condition() {
            public boolean holds() {
                return walker.gridX == x || walker.gridY == y || GameScreen.gameState != 21;
            }
        });
        sleep(200);
    }

    /** The first object of the level of this type. */
    static Fighter find(int type) {
        for (int i = 1; i < WorldState.objectPool.length; i++) {
            if (WorldState.objectPool[i].type == type) {
                return WorldState.objectPool[i];
            }
        }
        return null;
    }

    /** How many objects of this type are in play. */
    static int count(int type) {
        int count = 0;
        for (int i = 1; i < WorldState.objectPool.length; i++) {
            // Direction 2 counts as out of play; pool slot 0 is not counted.
            if (WorldState.objectPool[i].type == type && WorldState.objectPool[i].direction != 2) {
                count++;
            }
        }
        return count;
    }

    /** From play, the pause menu's last item, confirmed: back to the main menu. */
    static void quitToMenu() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(19);
        // Four DOWNs reach the last pause item; on the confirmation (14), UP then FIRE says yes.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }

    /** Types the cheat code of the main menu. */
    static void typeCheat() {
        int[] keys = {Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM3, Canvas.KEY_NUM6, Canvas.KEY_NUM6,
            Canvas.KEY_NUM7, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM7, Canvas.KEY_POUND};
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    /** Moves the main menu's cursor down to the item with this id and fires it. */
    static void choose(int item) {
        // At most ten DOWNs; if the item never comes up, FIRE acts on whatever is selected.
        for (int i = 0; i < 10 && GameScreen.selectedOption != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The running game screen, which GameAdapter keeps to itself. */
    static GameScreen game() {
        try {
            // Read by reflection because the field is not accessible; a renamed field fails with
            // an AssertionError.
            java.lang.reflect.Field screen = GameAdapter.class.getDeclaredField("screen");
            screen.setAccessible(true);
            return (GameScreen) screen.get(GameAdapter.instance);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void digit(int digit) {
        press(Canvas.KEY_NUM0 + digit);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting a wait short without notice.
            throw new AssertionError(e);
        }
    }
}
