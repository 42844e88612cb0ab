/*
 * Loads level 8 once and keeps WorldState.solidObject as hero; tests run in name order, the first
 * walking to (10, 12) until MapController.cooldown rises, the second riding object 4 until it
 * reaches row 21.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 8: a laser across the way, and a raft that a fan pushes over the water. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WaterTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheEighthLevel() {
        Phone.toLevel(8);
        hero = WorldState.solidObject;
    }

    @Test
    public void a_crossingTheLaserIsSeenAndRaisesTheAlarm() {
        final Fighter laser = WorldState.get(6);
        assertEquals(17, laser.type);
        assertEquals(0, MapController.cooldown);
        Phone.walkTo(10, 12);
        Phone.waitUntil("the alarm", new Phone.Condition() {
            public boolean holds() {
                return MapController.cooldown > 0;
            }
        });
        // Passes if the laser now has direction 2 or no longer has type 17.
        assertTrue(laser.direction == 2 || laser.type != 17);
    }

    @Test
    public void b_theFanPushesTheRaftWithItsRider() {
        final Fighter raft = WorldState.get(4);
        assertEquals(4, raft.type);
        Phone.walkTo(10, 3);
        Phone.walkTo(24, 3);
        Phone.hold(Phone.DOWN, 200);
        Phone.waitUntil("the character on the raft", new Phone.Condition() {
            public boolean holds() {
                // Boarding is detected when hero.gravity equals the raft's subState.
                return hero.gravity == raft.subState;
            }
        });
        Phone.waitUntil("the raft to cross the water", new Phone.Condition() {
            public boolean holds() {
                return raft.gridY == 21 && raft.direction == 0;
            }
        });
        // hero rides along: it boards in column 24 and must end on row 21 with the raft, which
        // keeps column 24.
        assertEquals(21, hero.gridY);
        assertEquals(24, raft.gridX);
    }
}
