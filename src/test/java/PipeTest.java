import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 11's console holds a pipe map: reaching the alarm pipe fails it, joining the goal solves it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PipeTest {

    @BeforeClass
    public static void toTheEleventhLevel() {
        // Tests run in name order, so the failed attempt in a comes before the solve in b, both
        // from the console at 8, 9.
        Phone.toLevel(11);
        Phone.walkTo(8, 9);
    }

    @Test
    public void a_theAlarmPipeFailsThePuzzle() {
        PuzzleTest.openTheLock();
        // the cursor starts on the pipe next to the spring; turned back it meets the alarm pipe
        PuzzleTest.keys(javax.microedition.lcdui.Canvas.KEY_NUM1);
        Phone.waitUntil("the alarm", new Phone.Condition() {
            public boolean holds() {
                return MapController.cooldown > 0;
            }
        });
        // A failure goes back to play, so b can open the console again without walking.
        assertEquals(21, GameScreen.gameState);
    }

    @Test
    public void b_joiningTheGoalSolvesItAndOpensTheDoor() {
        // Taken before the solve, so the wait watches this door's frame.
        final Fighter door = WorldState.get(4);
        PuzzleTest.openTheLock();
        int three = javax.microedition.lcdui.Canvas.KEY_NUM3;
        int one = javax.microedition.lcdui.Canvas.KEY_NUM1;
        PuzzleTest.keys(Phone.RIGHT, three, three, three, Phone.RIGHT, three, Phone.LEFT, Phone.LEFT);
        // the spring is fixed: the cursor passes it by
        assertTrue(GameScreen.gameState == 22);
        PuzzleTest.keys(one);
        Phone.waitUntil("the door to open", new Phone.Condition() {
            public boolean holds() {
                return door.frameIndex == 1;
            }
        });
    }
}
