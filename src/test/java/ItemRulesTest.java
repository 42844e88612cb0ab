/*
 * Checks the item rules partly by play in level 1 and partly by calling game methods directly on
 * Fighter objects built by character, which are never placed on the map. The tests share one game
 * and run in name order. The first test closes the box its grants opened, and later tests rely on
 * the hero's slots as play left them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the items rest on, in level 1: slots and caps, cooldowns, empty slots, sides. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemRulesTest {
    static Fighter hero;

    @BeforeClass
    public static void toTheFirstLevel() {
        Phone.toFirstLevel();
        hero = WorldState.solidObject;
    }

    /** A character of the given type that is not on the map; each item it gets opens a message box. */
    static Fighter character(int type) {
        // The type is set before initFrameSet is called; the result gets stats through applyStat
        // without ever entering WorldState.
        Fighter fighter = new Fighter();
        fighter.type = type;
        fighter.initFrameSet();
        return fighter;
    }

    @Test
    public void a_eachItemGoesToItsSlotUpToItsCap() {
        Fighter demolition = character(2);
        // Grants above a slot's cap are cut: the amount 25 ends as 20 in slot 0, and slot 2 stays
        // empty.
        demolition.applyStat(6, (byte) 5);
        demolition.applyStat(9, (byte) 2);
        demolition.applyStat(0, (byte) 25);
        assertEquals(3, demolition.slotCounts[1]);
        assertEquals(0, demolition.slotCounts[2]);
        assertEquals(2, demolition.slotCounts[3]);
        assertEquals(20, demolition.slotCounts[0]);
        // the first item of an empty bar becomes the active one
        assertEquals(1, demolition.activeSlot);

        Fighter thrower = character(1);
        // For type 1, stat 10 with 1 leaves slot 1 at 0, and then -1 takes it to -1, so a negative
        // amount is applied with no floor at zero.
        thrower.applyStat(10, (byte) 1);
        assertEquals(0, thrower.slotCounts[1]);
        thrower.applyStat(10, (byte) -1);
        assertEquals(-1, thrower.slotCounts[1]);
        // Stat 4 with 12 ends as 10 in slot 3, and the box's first line shows the capped amount,
        // not 12.
        thrower.applyStat(4, (byte) 12);
        assertEquals(10, thrower.slotCounts[3]);
        assertEquals("DARTS X10", GameScreen.dialogPages[0][0]);
        // an item of another character lands in slot 0
        thrower.applyStat(2, (byte) 1);
        assertEquals(0, thrower.slotCounts[0]);
        // The grants left a box open; FIRE closes it, and play must be back in state 21 before the
        // next test.
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
    }

    @Test
    public void b_anActionWaitsForItsCooldown() {
        Phone.digit(1);
        Phone.press(Phone.FIRE);
        // The sprint raises ticks to 4 and makes counters[1] positive; the second FIRE, while that
        // counter is still positive, must leave damage lower than the first did.
        assertEquals(4, hero.ticks);
        assertTrue(hero.counters[1] > 0);
        int sprint = hero.damage;
        Phone.press(Phone.FIRE);
        assertTrue(hero.damage < sprint);
    }

    @Test
    public void c_anEmptySlotCannotBeChosen() {
        Phone.digit(7);
        assertEquals(3, hero.activeSlot);
        // With slot 2 emptied by hand, digit 3 leaves the active slot at 3.
        hero.slotCounts[2] = 0;
        Phone.digit(3);
        assertEquals(3, hero.activeSlot);
        // On the screen of state 23, RIGHT goes from slot 3 to 1 and then back to 3, passing over
        // the empty slot 2.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(23);
        Phone.press(Phone.RIGHT);
        assertEquals(1, hero.activeSlot);
        Phone.press(Phone.RIGHT);
        assertEquals(3, hero.activeSlot);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
    }

    @Test
    public void d_onlyOppositeSidesAreHostile() {
        // isHostile holds only between ALLY and ENEMY, in either order; NEUTRAL is hostile to
        // neither, and a side is not hostile to itself.
        assertTrue(Constants.isHostile(Constants.ALLY, Constants.ENEMY));
        assertTrue(Constants.isHostile(Constants.ENEMY, Constants.ALLY));
        assertFalse(Constants.isHostile(Constants.ALLY, Constants.ALLY));
        assertFalse(Constants.isHostile(Constants.NEUTRAL, Constants.ENEMY));
        assertFalse(Constants.isHostile(Constants.ALLY, Constants.NEUTRAL));
        assertTrue(Constants.sameGroup(Constants.ENEMY, Constants.ENEMY));
        assertFalse(Constants.sameGroup(Constants.ALLY, Constants.ENEMY));
    }

    @Test
    public void e_anActionForAnObjectThatIsGoneIsDropped() {
        PackedId action = new PackedId();
        // 1073741824 is 2 to the power 30, so only bit 30 is set; the test passes if process
        // returns without throwing.
        action.packed = 1073741824;
        action.valueB = 0;
        GameScreen.player.world.attacks.process(action);
    }
}
