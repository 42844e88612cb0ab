/*
 * Starts a new game from the main menu and waits for state 2 or 3 while level 1 loads. It then
 * checks that level 1 is current and that record 1 holds the nine bytes shown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void newGameSavesTheStartAndLoadsTheFirstLevel() {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitUntil("level 1 to load", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 2 || GameScreen.gameState == 3;
            }
        });
        assertEquals(1, GameScreen.currentLevel);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 0, 0, 0}, Platform.readRecord(1));
    }
}
