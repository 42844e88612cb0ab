/*
 * Loads level 9 and checks chain blasts, a map mine and a snare. The tests run in name order and
 * share the level. Each digit 0 press moves control to another character: type 1 in a, then type 2
 * in b, which c goes on using.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 9: explosive barrels set each other off, a mine blasts who steps on it, a snare holds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlastTest {

    @BeforeClass
    public static void toTheNinthLevel() {
        Phone.toLevel(9);
    }

    @Test
    public void a_aDartSetsOffTheBarrelsAndTheirBlastDownsTheSoldier() {
        final Fighter soldier = WorldState.get(7);
        assertEquals(29, soldier.type);
        Phone.digit(0);
        assertEquals(1, WorldState.solidObject.type);
        Phone.walkTo(8, 14);
        Phone.walkTo(8, 6);
        Phone.hold(Phone.RIGHT, 100);
        Phone.press(Phone.FIRE);
        // The barrels are gone once no object of type 55 or 28 is left.
        Phone.waitUntil("the barrels to blow up", new Phone.Condition() {
            public boolean holds() {
                return Phone.count(55) == 0 && Phone.count(28) == 0;
            }
        });
        // The soldier counts as down when it takes direction 2, or when its object has turned into
        // another type.
        Phone.waitUntil("the soldier to go down", new Phone.Condition() {
            public boolean holds() {
                return soldier.direction == 2 || soldier.type != 29;
            }
        });
    }

    @Test
    public void b_theMineBlastsWhoStepsOnIt() {
        // Digit 0 moves control on, this time to the type 2 character.
        Phone.digit(0);
        final Fighter demolition = WorldState.solidObject;
        assertEquals(2, demolition.type);
        Phone.walkTo(3, 20);
        Phone.walkTo(8, 20);
        // The mine is spent once no type 26 object remains.
        Phone.waitUntil("the mine", new Phone.Condition() {
            public boolean holds() {
                return Phone.count(26) == 0;
            }
        });
        // A blast only has to take some health: anything below 1000 passes.
        assertTrue(demolition.health < 1000);
    }

    @Test
    public void c_theSnareHoldsUntilTheActionKeyFreesTheCharacter() {
        final Fighter hero = WorldState.solidObject;
        Phone.walkTo(24, 20);
        Phone.walkTo(24, 12);
        Phone.waitUntil("the snare", new Phone.Condition() {
            public boolean holds() {
                // Direction 11 is the snared state.
                return hero.direction == 11;
            }
        });
        int health = hero.health;
        Phone.sleep(500);
        // Health keeps falling for as long as the snare holds.
        assertTrue(hero.health < health);
        // Presses fire at most 12 times and stops as soon as the character is free, so the
        // assertion below shows that fire breaks the hold.
        for (int i = 0; i < 12 && hero.direction == 11; i++) {
            Phone.press(Phone.FIRE);
        }
        assertTrue(hero.direction != 11);
    }
}
