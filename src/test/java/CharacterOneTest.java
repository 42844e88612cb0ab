/*
 * Loads level 3 with the type 1 character and tries each of its items in turn: the hook pulls in a
 * pickup, the boomerang hits a switch, a crate is grabbed, pushed and pulled, and darts down a
 * watchman. The tests run in name order and share the hero, whose position, facing and slot counts
 * carry from one test to the next. Digits choose the item slot (3 the hook, 1 the boomerang, 7 the
 * darts). A pickup opens a dialog (state 24) that fire closes back to play (state 21).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The second character's items in level 3: hook, boomerang, darts, and a crate to move. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterOneTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheThirdLevel() {
        Phone.toLevel(3);
        hero = WorldState.solidObject;
        assertEquals(1, hero.type);
    }

    @Test
    public void a_theHookPullsThePickupInAndItsDartsFillTheSlot() {
        // Slot 3 starts with 3 darts; the pickup the hook brings in adds 5, giving the 8 waited
        // for below.
        assertEquals(3, hero.slotCounts[3]);
        Phone.digit(3);
        // Digit 3 selects slot 2.
        assertEquals(2, hero.activeSlot);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the darts", new Phone.Condition() {
            public boolean holds() {
                return hero.slotCounts[3] == 8;
            }
        });
        Phone.waitForState(24);
        // The dialog names the pickup and its amount.
        assertEquals("DARTS X5", GameScreen.dialogPages[0][0]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
    }

    @Test
    public void b_theBoomerangHitsTheSwitchThatOpensTheDoor() {
        final Fighter door = Phone.find(10);
        // The door shows frame 0 while closed and frame 1 once open; the switch, type 8, moves to
        // frame 2.
        assertEquals(0, door.frameIndex);
        Phone.walkTo(12, WorldState.solidObject.gridY);
        Phone.hold(Phone.UP, 700);
        // Holding up turns the hero to facing 0, so the boomerang flies upward.
        assertEquals(0, hero.defaultDirection);
        Phone.digit(1);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the door to open", new Phone.Condition() {
            public boolean holds() {
                return door.frameIndex == 1;
            }
        });
        assertEquals(2, Phone.find(8).frameIndex);
    }

    @Test
    public void c_theCrateIsGrabbedPushedAndPulled() {
        final Fighter crate = Phone.find(6);
        Phone.walkTo(6, 11);
        Phone.walkTo(6, 10);
        Phone.hold(Phone.UP, 200);
        // Direction 5 is the grab, and while it lasts the hero's gravity field holds the crate's
        // subState.
        assertEquals(5, hero.direction);
        assertEquals(crate.subState, hero.gravity);
        Phone.hold(Phone.UP, 300);
        Phone.waitUntil("the push", new Phone.Condition() {
            public boolean holds() {
                // Pushing up lowers the crate's row below 9.
                return crate.gridY < 9;
            }
        });
        // The wait lets the push finish before pushed is read, so the pull is measured from where
        // the crate came to rest.
        Phone.sleep(500);
        final int pushed = crate.gridY;
        Phone.hold(Phone.DOWN, 300);
        Phone.waitUntil("the pull", new Phone.Condition() {
            public boolean holds() {
                return crate.gridY > pushed;
            }
        });
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        // Fire lets go of the crate and clears the hero's gravity field.
        assertEquals(0, hero.gravity);
    }

    @Test
    public void d_twoDartsDownTheWatchman() {
        final Fighter watchman = Phone.find(21);
        Phone.walkTo(12, 12);
        Phone.walkTo(23, 12);
        Phone.walkTo(23, 18);
        Phone.hold(Phone.RIGHT, 100);
        // Facing 1 is right, toward the watchman.
        assertEquals(1, hero.defaultDirection);
        Phone.digit(7);
        assertEquals(3, hero.activeSlot);
        int darts = hero.slotCounts[3];
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the first hit", new Phone.Condition() {
            public boolean holds() {
                // The watchman starts with 150 health, so any hit shows here.
                return watchman.health < 150;
            }
        });
        // The wait gives the dart slot time to be ready again before the second shot.
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the watchman to go down", new Phone.Condition() {
            public boolean holds() {
                return watchman.direction == 2 || watchman.type != 21;
            }
        });
        // Each shot spends exactly one dart.
        assertEquals(darts - 2, hero.slotCounts[3]);
    }
}
