/*
 * Plays level 1 of a new game through the emulated phone: the opening text and items, walking and
 * the camera, switching characters and slots, the item and pause menus, restarting and the exit.
 * The tests share one running game and run in name order. Each one leaves the game in play (state
 * 21), and some start from what the test before left, such as the active slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 from a new game, one part of play after the other; each test starts and ends in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * The first main menu entry starts a new game, and toPlay brings it from state 24 into play on
     * level 1.
     */
    @BeforeClass
    public static void toTheFirstLevel() {
        Phone.toMainMenu();
        Phone.choose(0);
        Phone.waitUntil("the level's start", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 24;
            }
        });
        assertEquals(1, GameScreen.currentLevel);
        Phone.toPlay();
    }

    @Test
    public void a_theLevelOpensWithItsTextAndTheFirstCharacterItsItems() {
        assertTrue(GameScreen.messageTimer > 0);
        assertEquals("Stage 1: The gate (1/2). Reach the green exit.", GameScreen.messageText);
        Fighter first = WorldState.solidObject;
        assertEquals(0, first.type);
        assertEquals(-1, first.slotCounts[1]);
        assertEquals(3, first.slotCounts[2]);
        assertEquals(2, first.slotCounts[3]);
    }

    @Test
    public void b_arrowsWalkWallsBlockAndTheCameraFollows() {
        Fighter first = WorldState.solidObject;
        int x = first.gridX;
        Phone.hold(Phone.RIGHT, 3000);
        assertTrue(first.gridX > x + 10);
        assertTrue(GameScreen.player.mapView.scrollX > 0);
        // Left is held twice as long as right, so the character must end against the wall at
        // column 1 with the camera back at 0, however far the first walk went.
        Phone.hold(Phone.LEFT, 6000);
        assertEquals(1, first.gridX);
        assertEquals(0, GameScreen.player.mapView.scrollX);
    }

    @Test
    public void c_keyZeroSwitchesBetweenTheThreeCharacters() {
        assertEquals(0, WorldState.solidObject.type);
        Phone.digit(0);
        assertEquals(1, WorldState.solidObject.type);
        Phone.digit(0);
        assertEquals(2, WorldState.solidObject.type);
        // The third press wraps back to type 0, which the later tests expect.
        Phone.digit(0);
        assertEquals(0, WorldState.solidObject.type);
    }

    @Test
    public void d_keysOneThreeAndSevenPickFilledSlots() {
        Fighter first = WorldState.solidObject;
        // Keys 1, 7 and 3 give slots 1, 3 and 2; slot 2 is where the item menu test starts.
        Phone.digit(1);
        assertEquals(1, first.activeSlot);
        Phone.digit(7);
        assertEquals(3, first.activeSlot);
        Phone.digit(3);
        assertEquals(2, first.activeSlot);
    }

    @Test
    public void e_theItemMenuMovesBetweenFilledSlots() {
        Fighter first = WorldState.solidObject;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(23);
        Phone.press(Phone.RIGHT);
        assertEquals(3, first.activeSlot);
        // From slot 3 the menu wraps round to slot 1 rather than to 0.
        Phone.press(Phone.RIGHT);
        assertEquals(1, first.activeSlot);
        Phone.press(Phone.LEFT);
        assertEquals(3, first.activeSlot);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
    }

    @Test
    public void f_thePauseMenuResumesAndAsksBeforeRestartingOrQuitting() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(19);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
        // restart, options, help and quit, each left again with back or "no"
        int[] states = {15, 7, 8, 14};
        for (int item = 1; item <= 4; item++) {
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForState(19);
            for (int i = 0; i < item; i++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitForState(states[item - 1]);
            // Options and help are left with the right soft key. For restart and quit, FIRE takes
            // the default answer, which is no.
            Phone.press(item == 2 || item == 3 ? Phone.RIGHT_SOFT : Phone.FIRE);
            Phone.waitForState(19);
            Phone.press(Phone.FIRE);
            Phone.waitForState(21);
        }
    }

    @Test
    public void g_hidingTheGameInPlayOpensThePauseMenu() {
        GameAdapter.instance.hideNotify();
        GameAdapter.instance.showNotify();
        Phone.waitForState(19);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
    }

    @Test
    public void h_restartingReloadsTheLevel() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(19);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(15);
        // UP moves the answer to yes before FIRE confirms it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.toPlay();
        assertEquals(1, GameScreen.currentLevel);
        // The character stands at column 2, not the column 1 where walking ended, and slot 2 holds
        // three items again, so the level was loaded anew.
        assertEquals(2, WorldState.solidObject.gridX);
        assertEquals(3, WorldState.solidObject.slotCounts[2]);
    }

    @Test
    public void i_theExitAnswersACharacterEnteringItAndNothingElse() {
        // the third character's id is 3; the exit strip is column 33, rows 11 to 15
        int cell = 33 << 16 | 13;
        // The cell packs the column above the low 16 bits and the row below them: 33 << 16 | 13 is
        // 2162701. Neither the first code at the exit nor the second code at column 20 ends the
        // level, so play goes on in state 21.
        EventQueue.post(0x10000200, 3, cell, 0);
        EventQueue.post(0x10000004, 3, 20 << 16 | 13, 0);
        Phone.sleep(1000);
        assertEquals(21, GameScreen.gameState);
        EventQueue.post(0x10000004, 3, cell, 0);
        Phone.waitForState(3);
        assertEquals(2, GameScreen.currentLevel);
        Phone.toPlay();
    }

    @Test
    public void j_quittingGoesBackToTheMainMenu() {
        Phone.quitToMenu();
    }
}
