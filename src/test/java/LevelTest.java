/*
 * Plays through the first stage's levels in one game, each time walking the hero to column 33 on
 * its row. The tests run in name order. The first clears level 1 and leaves level 2 in play. In
 * the second and third tests the same walk ends in state 16, answered with FIRE in the second and
 * with DOWN then FIRE in the third, which ends in the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first stage's two levels: the exit of the first, the guard of the second. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    @BeforeClass
    public static void toTheFirstLevel() {
        Phone.toFirstLevel();
    }

    @Test
    public void a_reachingTheExitClearsTheLevelAndTheStageGoesOnToItsSecondLevel() {
        Phone.walkTo(33, WorldState.solidObject.gridY);
        Phone.waitForState(3);
        // In state 3, between levels, currentLevel already reads 2.
        assertEquals(2, GameScreen.currentLevel);
        Phone.toPlay();
        // a level within the stage is not saved
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 0, 0, 0}, Platform.readRecord(1));
    }

    @Test
    public void b_aCharacterShotDownFailsTheLevelAndRetryLoadsItAgain() {
        Phone.walkTo(33, WorldState.solidObject.gridY);
        Phone.waitForState(16);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        // FIRE in state 16 loads the same level again, so currentLevel stays 2.
        assertEquals(2, GameScreen.currentLevel);
        Phone.toPlay();
    }

    @Test
    public void c_noAfterAFailedLevelGoesBackToTheMenu() {
        Phone.walkTo(33, WorldState.solidObject.gridY);
        Phone.waitForState(16);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }
}
