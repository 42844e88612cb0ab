/*
 * Starts the game from a temporary descriptor with DemoMode on and steps from the first screen
 * through the menu into play. It checks the demo flag and the demo message text, then presses the
 * left soft key in play and waits for a shop link. A listener collects the texts of the emulator's
 * messages, so the link is checked as text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class DemoModeTest {

    @Test
    public void aDemoDescriptorShowsTheIntroAndTheLabelAndExitOffersToBuy() throws IOException {
        // A temporary file lets the descriptor carry DemoMode: ON; deleteOnExit removes it when
        // the JVM ends.
        File jad = File.createTempFile("demo", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: Game\nMIDlet-Vendor: Game Developers\nMIDlet-Version: 1.0.0\n"
            + "MIDlet-1: Game, , PlatformMIDlet\nDemoMode: ON\n");
        writer.close();
        final List<String> messages = new ArrayList<String>();
        // The listener is registered before start, so no message shown during boot is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.add(text);
            }
        });
        Phone.start(jad.getPath());
        Phone.waitForState(52);
        Phone.press(Phone.FIRE);
        Phone.waitForState(5);
        assertTrue(GameScreen.demoMode);
        assertEquals("The full game has 16 stages. Buy it to play them all.", LocaleConfig.demoMessage);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        Phone.press(Phone.FIRE);
        Phone.waitForState(0);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
        // Digit 5 is the key Phone.toMainMenu also uses to go from state 1 to the menu in state 6.
        Phone.digit(5);
        Phone.waitForState(6);
        // Menu item 8 leads to state 13, as in ExitTest; here UP then FIRE leads to state 4
        // instead of ending the MIDlet.
        Phone.choose(8);
        Phone.waitForState(13);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        Phone.sleep(500);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("the shop link", new Phone.Condition() {
            public boolean holds() {
                // toString joins all collected texts, so the link may be found in any one of them.
                return messages.toString().indexOf("http://localhost/buy") >= 0;
            }
        });
    }
}
