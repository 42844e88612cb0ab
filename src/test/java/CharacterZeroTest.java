/*
 * Drives the first playable level through Phone and checks three of the controlled character's
 * items and how it leans against a wall. It does this by reading the game's static world state
 * after each key press. Setup loads the level once and caches the hero and the object with id 4,
 * so all tests share one running game and run in name order. Each test starts where the one before
 * left the character.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first character's items in level 1: sprint, lure and disguise. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterZeroTest {
    static Fighter hero;
    static Fighter soldier;

    @BeforeClass
    public static void toTheFirstLevel() {
        Phone.toFirstLevel();
        hero = WorldState.solidObject;
        soldier = WorldState.get(4);
        // The later tests rely on this cached object being of type 29, so setup fails at once if
        // it is something else.
        assertEquals(29, soldier.type);
    }

    @Test
    public void a_sprintIsFasterForAWhileThenBack() {
        Phone.digit(1);
        assertEquals(1, hero.activeSlot);
        // The sprint raises ticks from 2 to 4 at once, and within 3.5 seconds it reads 2 again.
        assertEquals(2, hero.ticks);
        Phone.press(Phone.FIRE);
        assertEquals(4, hero.ticks);
        Phone.sleep(3500);
        assertEquals(2, hero.ticks);
    }

    @Test
    public void b_theLureIsSteeredAndPlacedAndTheSoldierTurnsToIt() {
        // The row is read at call time, so walkTo only moves the hero along its current row to
        // column 10.
        Phone.walkTo(10, WorldState.solidObject.gridY);
        Phone.digit(3);
        Phone.press(Phone.FIRE);
        // After the first FIRE the controlled object is the new marker rather than the hero, so
        // the next walkTo steers the marker.
        final Fighter marker = WorldState.solidObject;
        assertEquals(19, marker.type);
        assertEquals(2, hero.slotCounts[2]);
        int x = marker.gridX;
        Phone.walkTo(x + 5, WorldState.solidObject.gridY);
        // The check accepts the marker at or past column x + 5, not only exactly on it.
        assertTrue(marker.gridX >= x + 5);
        Phone.press(Phone.FIRE);
        // A second FIRE puts the marker down and hands control back to the hero.
        assertEquals(hero, WorldState.solidObject);
        // waitUntil polls every 20 ms and fails after 20 seconds; mode 4 with the marker as owner
        // is the state this test waits for.
        Phone.waitUntil("the soldier to turn to the lure", new Phone.Condition() {
            public boolean holds() {
                return soldier.mode == 4 && soldier.owner == marker;
            }
        });
        // the lure runs out and the soldier goes back to its round
        Phone.waitUntil("the lure to end", new Phone.Condition() {
            public boolean holds() {
                return soldier.mode != 4;
            }
        });
    }

    @Test
    public void c_theDisguiseHidesTheCharacterForAWhile() {
        Phone.digit(7);
        Phone.press(Phone.FIRE);
        // Right after FIRE the hero shows frame 6, and slot 3 reads 1; the later wait ends when
        // the frame leaves 6.
        assertEquals(6, hero.frameIndex);
        assertEquals(1, hero.slotCounts[3]);
        // the soldier walks past the disguised character without taking it for a target
        Phone.sleep(2000);
        // This is checked once, two seconds in; owner is the same field the lure test read to see
        // what the soldier turned to.
        assertTrue(soldier.owner != hero);
        Phone.waitUntil("the disguise to end", new Phone.Condition() {
            public boolean holds() {
                return hero.frameIndex != 6;
            }
        });
    }

    @Test
    public void d_pressedAgainstAWallTheCharacterLeansToTheSideWhereItEndsFirst() {
        // the top wall runs on to the right, and ends two tiles to the left
        Phone.walkTo(2, 1);
        // The key is pressed directly rather than through Phone.press so that it stays down until
        // the lean shows; the finally block releases it even when the wait times out.
        GameAdapter.instance.keyPressed(Phone.UP);
        try {
            Phone.waitUntil("the lean", new Phone.Condition() {
                public boolean holds() {
                    // Either direction 8 or 9 ends the wait, so the assertion after it can tell
                    // which of the two was chosen.
                    return hero.direction == 8 || hero.direction == 9;
                }
            });
        } finally {
            GameAdapter.instance.keyReleased(Phone.UP);
        }
        assertEquals(8, hero.direction);
    }
}
