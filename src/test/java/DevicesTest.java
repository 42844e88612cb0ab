/*
 * Checks level 7's devices, reached with the cheat, by watching objects' frameIndex while Phone
 * walks the hero between fixed tiles. The tests share one game and run in name order. Each walk
 * starts from the tile where the test before left the hero, so the walks only make sense in that
 * sequence. waitForRow is the shared wait on a device's frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 7: the automatic, locked and scripted doors, a switch, a weight plate and a pickup. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicesTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheSeventhLevel() {
        Phone.toLevel(7);
        hero = WorldState.solidObject;
    }

    /**
     * Polls until the object's frameIndex equals row and fails after Phone.waitUntil's 20 seconds;
     * the message names the type to show which device stalled.
     */
    static void waitForRow(final Fighter fighter, final int row) {
        Phone.waitUntil("row " + row + " of type " + fighter.type, new Phone.Condition() {
            public boolean holds() {
                return fighter.frameIndex == row;
            }
        });
    }

    @Test
    public void a_aPickupFillsItsSlotAndGoes() {
        // Object 12 must be of type 23, and slot 2 empty, before the hero steps onto it.
        Fighter pickup = WorldState.get(12);
        assertEquals(23, pickup.type);
        assertEquals(0, hero.slotCounts[2]);
        Phone.walkTo(2, 4);
        Phone.walkTo(5, 4);
        // Stepping on the pickup enters state 24; FIRE there closes the box and play resumes in
        // state 21, as in Phone.toPlay.
        Phone.waitForState(24);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
        assertEquals(1, hero.slotCounts[2]);
        // This passes if the object has changed type or has direction 2, the value Phone.count
        // treats as out of play.
        assertTrue(pickup.type != 23 || pickup.direction == 2);
    }

    @Test
    public void b_theAutomaticDoorOpensBeforeSomeoneAndClosesAfter() {
        Fighter door = WorldState.get(4);
        // The door starts on frame 0; frame 1 is awaited as the hero comes near it, and frame 0
        // again after the hero walks past.
        assertEquals(0, door.frameIndex);
        Phone.walkTo(5, 13);
        Phone.walkTo(9, 13);
        waitForRow(door, 1);
        Phone.walkTo(13, 13);
        waitForRow(door, 0);
    }

    @Test
    public void c_theConsoleUnlocksTheLockedDoor() {
        Fighter door = WorldState.get(5);
        // The locked door starts on frame 4; at 17,8 the hero holds UP for 100 ms, then fires, and
        // the door must reach frame 0.
        assertEquals(4, door.frameIndex);
        Phone.walkTo(17, 8);
        Phone.hold(Phone.UP, 100);
        Phone.press(Phone.FIRE);
        waitForRow(door, 0);
        Phone.walkTo(17, 11);
        Phone.walkTo(19, 11);
        // Once unlocked, the door reaches frame 1 as the hero walks toward it from 17,11.
        waitForRow(door, 1);
        Phone.walkTo(23, 11);
    }

    @Test
    public void d_theSwitchOpensTheScriptedDoor() {
        Fighter door = WorldState.get(7);
        Fighter lever = WorldState.get(9);
        assertEquals(0, door.frameIndex);
        // the switch is pressed by what stands on it
        Phone.walkTo(24, 4);
        waitForRow(door, 1);
        // The lever is only required to have left frame 0; any nonzero frame passes.
        assertTrue(lever.frameIndex != 0);
        // Stepping off to 23,4 leaves the lever to return to frame 0 with no further input.
        Phone.walkTo(23, 4);
        // the timed switch springs back
        waitForRow(lever, 0);
    }

    @Test
    public void e_theWeightPlateHoldsTheDoorOnlyWhileSomeoneStandsOnIt() {
        Fighter door = WorldState.get(7);
        Fighter plate = WorldState.get(8);
        // These two walks reach 24,17 from where the switch test ended; the plate must still be on
        // frame 0 before the hero steps onto it at 24,18.
        Phone.walkTo(23, 17);
        Phone.walkTo(24, 17);
        assertEquals(0, plate.frameIndex);
        Phone.walkTo(24, 18);
        waitForRow(plate, 2);
        Phone.walkTo(25, 18);
        // Leaving the plate brings it and the door back to frame 0, and stepping on again opens
        // the door.
        waitForRow(plate, 0);
        waitForRow(door, 0);
        Phone.walkTo(24, 18);
        waitForRow(door, 1);
    }
}
