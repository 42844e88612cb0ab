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

    /** Walks the controlled character right along its row until it stands on column x. */
    static void walkRightTo(int x) {
        final Fighter walker = WorldState.solidObject;
        GameAdapter.instance.keyPressed(Phone.RIGHT);
        try {
            Phone.waitUntil("column " + x, new Phone.Condition() {
                int target;
                public boolean holds() {
                    return walker.gridX >= target || GameScreen.gameState != 21;
                }
                Phone.Condition at(int column) {
                    target = column;
                    return this;
                }
            }.at(x));
        } finally {
            GameAdapter.instance.keyReleased(Phone.RIGHT);
        }
    }

    @Test
    public void a_reachingTheExitClearsTheLevelAndTheStageGoesOnToItsSecondLevel() {
        walkRightTo(33);
        Phone.waitForState(3);
        assertEquals(2, GameScreen.currentLevel);
        Phone.toPlay();
        // a level within the stage is not saved
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 0, 0, 0}, Platform.readRecord(1));
    }

    @Test
    public void b_aCharacterShotDownFailsTheLevelAndRetryLoadsItAgain() {
        walkRightTo(33);
        Phone.waitForState(16);
        Phone.press(Phone.FIRE);
        Phone.waitForState(3);
        assertEquals(2, GameScreen.currentLevel);
        Phone.toPlay();
    }

    @Test
    public void c_noAfterAFailedLevelGoesBackToTheMenu() {
        walkRightTo(33);
        Phone.waitForState(16);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }
}
