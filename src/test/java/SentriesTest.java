/*
 * On level 6, walks the first character into a security camera's view. It then checks that the
 * camera claims the character, that a soldier gives chase, and that using the slot 3 item breaks
 * the chase so the soldier returns to 26, 8.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Level 6 again: the camera calls the guards, and a chase is lost to the disguise. */
public class SentriesTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheSixthLevel() {
        Phone.toLevel(6);
        hero = WorldState.solidObject;
    }

    @Test
    public void theCameraSendsTheGuardsNearItAfterTheCharacterWhoLoseItToTheDisguise() {
        final Fighter camera = WorldState.get(13);
        final Fighter soldier = WorldState.get(6);
        assertEquals(16, camera.type);
        // The three walks lead the character round to 18, 10, where the camera sees it.
        Phone.walkTo(4, 16);
        Phone.walkTo(18, 16);
        Phone.walkTo(18, 10);
        Phone.waitUntil("the camera to see", new Phone.Condition() {
            public boolean holds() {
                return camera.owner == hero;
            }
        });
        Phone.waitUntil("the soldier to give chase", new Phone.Condition() {
            public boolean holds() {
                return soldier.mode == 1 && soldier.owner == hero;
            }
        });
        // the chase is lost to the disguise, and the soldier goes home
        Phone.digit(7);
        // Key 7 picks slot 3, as in the level 1 tests, and FIRE uses it, which sets the
        // character's frame to 6.
        Phone.press(Phone.FIRE);
        assertEquals(6, hero.frameIndex);
        Phone.waitUntil("the soldier to give up", new Phone.Condition() {
            public boolean holds() {
                return soldier.mode == 2 || soldier.mode == 0;
            }
        });
        Phone.waitUntil("the soldier back home", new Phone.Condition() {
            public boolean holds() {
                return soldier.gridX == 26 && soldier.gridY == 8 && soldier.mode == 0;
            }
        });
    }
}
