import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 6 once more: the stationary gunner and the pop-up attacker. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GunnersTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheSixthLevel() {
        Phone.toLevel(6);
        hero = WorldState.solidObject;
        // The soldiers and the walker of GuardsTest would chase the character on its way and shoot
        // at it, at times that differ from run to run: with the game paused, they leave play, so
        // that only the two gunners attack.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(19);
        for (int i = 1; i < WorldState.objectPool.length; i++) {
            Fighter guard = WorldState.objectPool[i];
            if (guard.type == 29 || guard.type == 35) {
                GameScreen.player.world.attacks.applyDamage(hero, guard, 1000);
            }
        }
        Phone.press(Phone.LEFT_SOFT);
        // Back to play (21). The tests then run in name order, so a_ runs first and b_ starts
        // where it left the character.
        Phone.waitForState(21);
    }

    @Test
    public void b_theGunnerShootsWhatItSees() {
        final int health = hero.health;
        // the gunner fires along its row
        Phone.walkTo(24, 20);
        Phone.waitUntil("a dart", new Phone.Condition() {
            public boolean holds() {
                // A loss of more than 100 counts as a dart; smaller losses do not end the wait.
                return hero.health < health - 100;
            }
        });
    }

    /**
     * Runs before the gunner test, by its a_ name, although it is written after it.
     */
    @Test
    public void a_thePopUpAttackerThrowsAGrenadeAndDucksWhenHit() {
        final Fighter popUp = WorldState.get(10);
        assertEquals(38, popUp.type);
        Phone.walkTo(4, 16);
        Phone.walkTo(24, 16);
        Phone.walkTo(24, 9);
        final int health = hero.health;
        Phone.waitUntil("a grenade", new Phone.Condition() {
            public boolean holds() {
                // A loss of more than 40 counts as the grenade.
                return hero.health < health - 40;
            }
        });
        Phone.walkTo(24, 13);
        // 100 damage must make the attacker duck without taking it out of play: its direction must
        // not become 2.
        GameScreen.player.world.attacks.applyDamage(hero, popUp, 100);
        Phone.waitUntil("the pop-up attacker to duck", new Phone.Condition() {
            public boolean holds() {
                return popUp.frameIndex == 1;
            }
        });
        assertTrue(popUp.direction != 2);
    }
}
