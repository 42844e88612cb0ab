import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With the cheat on, key 9 clears each level: through both worlds to the end of the game. */
public class ProgressTest {

    static void skip(int nextLevel) {
        Phone.digit(9);
        // State 3 lies between levels; skip checks the new level and then returns to play.
        Phone.waitForState(3);
        assertEquals(nextLevel, GameScreen.currentLevel);
        Phone.toPlay();
    }

    @Test
    public void levelsStagesAndWorldsFollowEachOtherAndTheEndRollsTheCredits() {
        Phone.toMainMenu();
        // Typed at the main menu so that key 9 clears levels in the new game.
        Phone.typeCheat();
        Phone.choose(0);
        Phone.toPlay();
        skip(2);
        // the second level of a stage is not saved, a new stage is
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 0, 0, 0}, Platform.readRecord(1));
        skip(3);
        assertArrayEquals(new byte[] {1, 2, 1, 1, 2, 1, 0, 0, 0}, Platform.readRecord(1));
        skip(4);

        // quit, then continue: the best stage again
        Phone.quitToMenu();
        Phone.choose(1);
        Phone.waitForState(3);
        assertEquals(4, GameScreen.currentLevel);
        Phone.toPlay();

        for (int level = 5; level <= 9; level++) {
            skip(level);
        }
        skip(10);
        assertArrayEquals(new byte[] {2, 1, 1, 2, 1, 1, 0, 0, 0}, Platform.readRecord(1));
        for (int level = 11; level <= 17; level++) {
            skip(level);
        }
        Phone.digit(9);
        // After level 17, key 9 ends the game: state 9 with beatGame set, and the level menu then
        // lists 16 entries.
        Phone.waitForState(9);
        assertTrue(GameScreen.beatGame);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
        Phone.choose(2);
        Phone.waitForState(20);
        assertEquals(16, GameScreen.levelMenuCount);
    }
}
