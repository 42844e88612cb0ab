/*
 * Checks level 6's guards by polling object fields while the game runs: positions, flag bits 32
 * and 256, mode, owner, and the global MapController.cooldown. The tests share one game and run in
 * name order, and later ones rely on earlier ones. The chaser test reads the state the alarm left
 * behind, and the respawn test follows the alarm.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The guards of level 6: rounds, the walker and the sleeper, the watchman's alarm, the chaser. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GuardsTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheSixthLevel() {
        Phone.toLevel(6);
        hero = WorldState.solidObject;
    }

    @Test
    public void a_theSoldierWalksItsPathAndTheWalkerWakesTheSleeper() {
        final Fighter soldier = WorldState.get(5);
        final Fighter sleeper = WorldState.get(8);
        // The start row is kept so the wait can require the soldier at column 20 and more than
        // three rows further down.
        final int y = soldier.gridY;
        // The sleeper starts with bit 32 set and frame 4; the second wait ends when bit 32 clears.
        assertTrue((sleeper.flags & 32) != 0);
        assertEquals(4, sleeper.frameIndex);
        Phone.waitUntil("the soldier to walk its path", new Phone.Condition() {
            public boolean holds() {
                return soldier.gridX == 20 && soldier.gridY > y + 3;
            }
        });
        Phone.waitUntil("the walker to wake the sleeper", new Phone.Condition() {
            public boolean holds() {
                return (sleeper.flags & 32) == 0;
            }
        });
    }

    @Test
    public void b_theWatchmanSeesTheCharacterStopsInHisPoseAndRaisesTheAlarm() {
        final Fighter watchman = WorldState.get(4);
        // Phone.count skips objects with direction 2, so these are the numbers of types 29 and 37
        // still in play before the alarm.
        int soldiers = Phone.count(29);
        int chasers = Phone.count(37);
        // A zero cooldown before the walk ties the later positive cooldown to this test.
        assertEquals(0, MapController.cooldown);
        Phone.walkTo(9, 12);
        Phone.waitUntil("the watchman to see", new Phone.Condition() {
            public boolean holds() {
                return watchman.mode == 5;
            }
        });
        assertEquals(3, watchman.frameIndex);
        Phone.waitUntil("the alarm", new Phone.Condition() {
            public boolean holds() {
                return MapController.cooldown > 0;
            }
        });
        // Half a second after the cooldown turns positive, exactly one more object of each type
        // must be in play.
        Phone.sleep(500);
        assertEquals(soldiers + 1, Phone.count(29));
        assertEquals(chasers + 1, Phone.count(37));
    }

    @Test
    public void c_theChaserNearTheWatchmanIsSentAfterTheCharacter() {
        final Fighter chaser = WorldState.get(12);
        // Object 12 must be of type 37, in mode 1, with the hero as owner: the state the alarm
        // test left.
        assertEquals(37, chaser.type);
        assertEquals(1, chaser.mode);
        assertEquals(hero, chaser.owner);
    }

    @Test
    public void d_aGuardThatRespawnsComesBackWhileTheAlarmLasts() {
        final Fighter soldier = WorldState.get(5);
        // Bit 256 must be set on this soldier for the return this test waits for.
        assertTrue((soldier.flags & 256) != 0);
        final int before = Phone.count(29);
        // Damage of 1000 is applied straight through the attack system, with the hero as source,
        // rather than through play.
        GameScreen.player.world.attacks.applyDamage(hero, soldier, 1000);
        Phone.waitUntil("the soldier to come back at its start", new Phone.Condition() {
            public boolean holds() {
                // Index 0 is skipped, as in Phone's own loops; a match must be a different object
                // of type 29, in play, at tile 20,4.
                for (int i = 1; i < WorldState.objectPool.length; i++) {
                    Fighter f = WorldState.objectPool[i];
                    if (f.type == 29 && f.direction != 2 && f.gridX == 20 && f.gridY == 4 && f != soldier) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The count of type 29 in play ends equal to the count before the kill, so the new soldier
        // replaces the old one rather than adding to it.
        assertEquals(before, Phone.count(29));
    }
}
