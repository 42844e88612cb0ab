/*
 * Loads level 5 and checks the aim mode: entering it with five shots, inertial panning of the
 * view, a shot at the cursor, the reload, and leaving it. The tests share the hero and the game's
 * static state, and they rely on running in name order. The shot counts in c follow from the five
 * of a, and d leaves the mode that the earlier tests use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 5 starts the third character on a post in the aim mode, with five shots. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AimTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheFifthLevel() {
        Phone.toLevel(5);
        hero = WorldState.get(3);
    }

    @Test
    public void a_theLevelStartsInTheAimModeWithAmmunition() {
        // State 5 and flag 64 on the hero mark the aim mode; d checks that both are cleared.
        assertEquals(5, MapController.state);
        assertEquals(hero, WorldState.solidObject);
        assertTrue((hero.flags & 64) != 0);
        assertEquals(5, hero.slotCounts[0]);
    }

    @Test
    public void b_theViewPansWithInertia() {
        int x = MapController.cameraX;
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(MapController.cameraX > x);
        // still gliding just after the key is let go, then it settles
        int released = MapController.cameraX;
        Phone.sleep(100);
        // Just after the key is released the view keeps gliding forward rather than moving back.
        assertTrue(MapController.cameraX >= released);
        Phone.sleep(1000);
        assertEquals(0, MapController.panX);
    }

    @Test
    public void c_fireHitsWhatIsUnderTheCursorAndTheReloadBlocksTheNextShot() {
        Fighter guard = WorldState.get(5);
        assertEquals(29, guard.type);
        // the view and the cursor on the guard
        MapController.cameraX = guard.getPixelX() << 8;
        // Subtraction binds tighter than the shift, so this is (y - 1) << 8: one pixel above the
        // guard.
        MapController.cameraY = guard.getPixelY() - 1 << 8;
        // The cursor and its target are both zeroed, so the cursor has nothing to move toward.
        MapController.cursorX = MapController.targetCursorX = 0;
        MapController.cursorY = MapController.targetCursorY = 0;
        Phone.press(Phone.FIRE);
        assertEquals(4, hero.slotCounts[0]);
        assertTrue(MapController.transitionTimer > 0);
        // This second shot falls inside the reload, so no shot is spent and the count stays at 4.
        Phone.press(Phone.FIRE);
        assertEquals(4, hero.slotCounts[0]);
        // Direction 2 is the downed state that the other tests also wait for.
        assertEquals(2, guard.direction);
        Phone.sleep(1000);
        Phone.press(Phone.FIRE);
        assertEquals(3, hero.slotCounts[0]);
    }

    @Test
    public void d_backLeavesTheAimMode() {
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, MapController.state);
        assertEquals(0, hero.flags & 64);
    }
}
