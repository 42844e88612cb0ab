/*
 * Plays the level 10 lock puzzle from the console: backing out, a wrong setting that raises the
 * alarm, and the right setting, which opens door 4 and spends the item in slot 0. The tests run in
 * name order on one game, and each opens the lock again from play. The pipe puzzle tests also use
 * openTheLock and keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 10's console holds a three-dial lock: give up, a wrong setting, the right one. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheTenthLevel() {
        Phone.toLevel(10);
        hero = WorldState.solidObject;
        Phone.walkTo(8, 9);
    }

    /**
     * Waits for play, uses the console with FIRE and waits for puzzle state 22, then allows 600 ms
     * before any keys are sent.
     */
    static void openTheLock() {
        Phone.waitForState(21);
        Phone.press(Phone.FIRE);
        Phone.waitForState(22);
        Phone.sleep(600);
    }

    /**
     * Sends the keys in order, 100 ms apart.
     */
    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Phone.press(codes[i]);
            Phone.sleep(100);
        }
    }

    @Test
    public void a_backGivesUp() {
        openTheLock();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(21);
        Phone.waitUntil("the message", new Phone.Condition() {
            public boolean holds() {
                return "The console is still locked.".equals(GameScreen.messageText);
            }
        });
    }

    @Test
    public void b_aWrongSettingFailsAndRaisesTheAlarm() {
        openTheLock();
        // Pressing FIRE four times confirms the dials as they stand, which is not the setting the
        // lock wants.
        keys(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.waitUntil("the alarm", new Phone.Condition() {
            public boolean holds() {
                return MapController.cooldown > 0;
            }
        });
    }

    @Test
    public void c_theRightSettingOpensTheDoorAndUsesTheHint() {
        final Fighter door = WorldState.get(4);
        assertEquals(1, hero.slotCounts[0]);
        openTheLock();
        // readings start at 3, 0 and 12; the lock wants 5, 15 and 10
        keys(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // The setting is checked before the last FIRE submits it.
        assertTrue(Phone.game().allSlotsMatch());
        keys(Phone.FIRE);
        Phone.waitUntil("the door to open", new Phone.Condition() {
            public boolean holds() {
                return door.frameIndex == 1;
            }
        });
        assertEquals(0, hero.slotCounts[0]);
    }
}
