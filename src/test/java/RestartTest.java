import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Two runs of the game in one JVM. Without --usesystemclassloader the emulator loads the game
 * through a class loader of its own each time, so the second run starts from fresh classes; the
 * record stores are files in a home folder of the test's own, so they outlive the first run.
 */
public class RestartTest {

    @Test
    public void theLanguageAndThePositionSurviveARestart() throws Exception {
        // The temp file is swapped for a folder of the same unique name, and user.home points the
        // emulator's file record stores there, so the first run starts with none.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());

        Object first = run();
        // On the language list, down then fire picks the second entry, French.
        waitForState(52);
        press(Phone.DOWN);
        press(Phone.FIRE);
        waitForState(11);
        assertEquals("fr", field("languageCode"));
        press(Phone.FIRE);
        waitForState(0);
        press(Phone.FIRE);
        waitForState(1);
        press(Canvas.KEY_NUM5);
        waitForState(6);
        // new game, the first item, saves world 1, stage 1, level 1
        press(Phone.FIRE);
        waitForState(3);

        run();
        // The second run must bring a new MIDlet, or the fields read below would be the first
        // run's.
        if (MIDletBridge.getCurrentMIDlet() == first) {
            throw new AssertionError("the game did not start again");
        }
        // a save exists, so the list is skipped and the saved language is taken at once
        waitForState(11);
        assertEquals("fr", field("languageCode"));
        assertEquals(Boolean.TRUE, field("hasSave"));
        assertEquals(Integer.valueOf(1), field("curWorld"));
        assertEquals(Integer.valueOf(1), field("curStage"));
        assertEquals(Integer.valueOf(1), field("curLevel"));
    }

    private static Object run() {
        // Remembered so that the wait accepts only a MIDlet started after this call.
        final Object before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "file", "--propertiesjad", "game.jad", "PlatformMIDlet"});
            }
        });
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        Phone.waitUntil("the game", new Phone.Condition() {
            public boolean holds() {
                Object midlet = MIDletBridge.getCurrentMIDlet();
                return midlet != null && midlet != before && midlet.getClass().getName().equals("PlatformMIDlet");
            }
        });
        return MIDletBridge.getCurrentMIDlet();
    }

    private static Class<?> game(String name) throws ClassNotFoundException {
        // The game's classes come from the running MIDlet's loader; this test's own GameScreen
        // would be other classes with other statics.
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static Object field(String name) throws Exception {
        return game("GameScreen").getField(name).get(null);
    }

    private static void waitForState(final int state) {
        Phone.waitUntil("state " + state, new Phone.Condition() {
            public boolean holds() {
                try {
                    // Until the adapter exists and the classes load, any exception counts as not
                    // yet.
                    return adapterStarted() && ((Integer) field("gameState")).intValue() == state;
                } catch (Exception e) {
                    return false;
                }
            }
        });
        Phone.sleep(300);
    }

    private static boolean adapterStarted() throws Exception {
        return game("GameAdapter").getField("instance").get(null) != null;
    }

    private static void press(int keyCode) throws Exception {
        Object adapter = game("GameAdapter").getField("instance").get(null);
        // keyPressed and keyReleased are protected on Canvas, hence reflection and setAccessible.
        Method pressed = adapter.getClass().getDeclaredMethod("keyPressed", int.class);
        Method released = adapter.getClass().getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(adapter, keyCode);
        Phone.sleep(120);
        released.invoke(adapter, keyCode);
        Phone.sleep(120);
    }
}
