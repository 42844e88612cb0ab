/*
 * Opens menu item 8 from the main menu, backs out once, then opens it again and confirms it. It
 * checks the record the game writes as it ends the MIDlet. The store is deleted just before
 * confirming, so record 1 read afterwards can only come from this exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksThenSavesAndEndsTheGame() throws RecordStoreException {
        Phone.toMainMenu();
        Phone.choose(8);
        Phone.waitForState(13);
        // FIRE on the first prompt returns to the menu in state 6 without ending the game.
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
        Phone.choose(8);
        Phone.waitForState(13);
        RecordStore.deleteRecordStore("RMS1");
        assertNull(Platform.readRecord(1));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the game to end", new Phone.Condition() {
            public boolean holds() {
                // The game counts as ended once the emulator's current MIDlet is no longer this
                // game's instance.
                return org.microemu.MIDletBridge.getCurrentMIDlet() != PlatformMIDlet.instance;
            }
        });
        // current and best position (none yet), vibration, language, finished
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0}, Platform.readRecord(1));
    }
}
