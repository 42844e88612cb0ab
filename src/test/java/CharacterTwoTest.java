/*
 * Loads level 4 with the type 2 character and tries its items: the mine detector, a laid mine, a
 * remote bomb, and the guided device. The tests run in name order and share the hero and the
 * level, so each walk starts where the last test left the hero. Slot counts show each item was
 * spent once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The third character in level 4: the mine detector, a mine, a remote bomb and the guided device. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterTwoTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheFourthLevel() {
        Phone.toLevel(4);
        hero = WorldState.solidObject;
        assertEquals(2, hero.type);
    }

    @Test
    public void a_theDetectorBlinksNextToTheHiddenMine() {
        assertFalse(BoardController.hasNearbyMarker);
        Phone.walkTo(8, 13);
        // The marker is set only on the cell next to the hidden mine; one step further on it is
        // cleared again.
        assertTrue(BoardController.hasNearbyMarker);
        Phone.walkTo(8, 12);
        assertFalse(BoardController.hasNearbyMarker);
    }

    @Test
    public void b_aMineOnTheWalkersRoundBlastsIt() {
        final Fighter walker = WorldState.get(5);
        // The type 35 guard walks a round that passes this spot.
        assertEquals(35, walker.type);
        Phone.walkTo(20, 12);
        Phone.digit(1);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        // Slot 1 goes down by one when the mine is laid, leaving 2.
        assertEquals(2, hero.slotCounts[1]);
        // Stepping aside leaves the mine on the walker's path.
        Phone.walkTo(17, 12);
        Phone.waitUntil("the walker to step on the mine", new Phone.Condition() {
            public boolean holds() {
                return walker.direction == 2 || walker.type != 35;
            }
        });
    }

    @Test
    public void c_aRemoteBombIsPlacedThenSetOffByTheSlot() {
        final Fighter gunner = WorldState.get(6);
        assertEquals(36, gunner.type);
        Phone.walkTo(32, 12);
        Phone.walkTo(32, 20);
        Phone.walkTo(29, 20);
        Phone.digit(3);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the bomb", new Phone.Condition() {
            public boolean holds() {
                // A placed bomb becomes the hero's partner, an object of type 27.
                return hero.partner != null;
            }
        });
        assertEquals(27, hero.partner.type);
        Phone.walkTo(32, 20);
        Phone.walkTo(32, 15);
        // With the bomb placed, fire on the same slot sets it off instead of laying another, and
        // the partner link is cleared.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the blast", new Phone.Condition() {
            public boolean holds() {
                return hero.partner == null;
            }
        });
        Phone.waitUntil("the gunner to go down", new Phone.Condition() {
            public boolean holds() {
                return gunner.direction == 2 || gunner.type != 36;
            }
        });
        // Setting off the bomb leaves 2 in slot 2.
        assertEquals(2, hero.slotCounts[2]);
    }

    @Test
    public void d_theGuidedDeviceIsSteeredUntilItHitsAWall() {
        Phone.digit(7);
        // The device starts out in the direction the hero faces, here left.
        Phone.hold(Phone.LEFT, 100);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the device", new Phone.Condition() {
            public boolean holds() {
                // Launching passes control to the device, which becomes the solid object as type
                // 24.
                return WorldState.solidObject.type == 24;
            }
        });
        Fighter device = WorldState.solidObject;
        Phone.hold(Phone.UP, 200);
        // Up steers the device to facing 0.
        assertEquals(0, device.defaultDirection);
        Phone.waitUntil("the device to hit the wall", new Phone.Condition() {
            public boolean holds() {
                // When the device hits the wall, control returns to the hero.
                return WorldState.solidObject == hero;
            }
        });
        assertEquals(2, hero.slotCounts[3]);
    }
}
