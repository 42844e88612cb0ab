/*
 * Works through the main menu in state 6 in one running game. The tests run in name order, and
 * each one returns to state 6 so the next can start from it. A listener registered before the game
 * starts collects the texts of emulator messages, so the last test can look for a link. Several
 * tests set GameScreen's static fields and call setState or screen methods directly instead of
 * pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The main menu's items, one after the other in one game; each test starts and ends in the menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * Static so the setup's listener and the tests share it; texts from the whole run accumulate
     * here.
     */
    static final List<String> messages = new ArrayList<String>();

    @BeforeClass
    public static void toTheMenu() {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.add(text);
            }
        });
        Phone.toMainMenu();
    }

    @Test
    public void a_helpShowsFifteenPagesWithNextAndGoesBack() {
        Phone.choose(6);
        Phone.waitForState(8);
        assertEquals("Next", GameScreen.leftSoftKeyText);
        assertEquals("Back", GameScreen.rightSoftKeyText);
        // stateTimer holds the page: FIRE steps it from 0 up to 14, and one more FIRE wraps it
        // back to 0, fifteen pages in all.
        for (int page = 1; page < 15; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page, GameScreen.stateTimer);
        }
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.stateTimer);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
    }

    @Test
    public void b_aboutRollsTheCreditsWithTheVersion() {
        Phone.choose(7);
        Phone.waitForState(9);
        StringBuilder credits = new StringBuilder();
        for (int i = 0; i < GameScreen.creditLines.length; i++) {
            credits.append(GameScreen.creditLines[i]).append(' ');
        }
        // The credits must contain 1.0.0 and no asterisk; the joined text is the failure message.
        assertTrue(credits.toString(), credits.indexOf("1.0.0") >= 0 && credits.indexOf("*") < 0);
        // stateTimer falling over 300 ms shows the credits moving.
        int top = GameScreen.stateTimer;
        Phone.sleep(300);
        assertTrue(GameScreen.stateTimer < top);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
    }

    @Test
    public void c_optionsTurnTheSoundOffAndOnAndSwitchTheLanguage() {
        Phone.choose(5);
        Phone.waitForState(7);
        // FIRE on the first option turns soundLevel from 1 to 0, and a second FIRE turns it back.
        Phone.press(Phone.FIRE);
        assertEquals(0, GameScreen.soundLevel);
        Phone.press(Phone.FIRE);
        assertEquals(1, GameScreen.soundLevel);
        Phone.press(Phone.DOWN);
        // The second option leads to state 52, the language screen LanguageListTest sees at boot;
        // DOWN then FIRE there picks the second language and returns to options in state 7.
        Phone.press(Phone.FIRE);
        Phone.waitForState(52);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7);
        // Text 23 reads in French straight after, so the switch applies to menu strings at once.
        assertEquals("Nouvelle partie", GameScreen.getText(23));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
    }

    @Test
    public void d_hidingAndShowingTheGameGivesTheResumeScreenAndBackReturns() {
        // Calling hideNotify then showNotify on the adapter imitates the MIDlet being hidden and
        // shown; the game answers with state 53, and RIGHT_SOFT returns to the menu.
        GameAdapter.instance.hideNotify();
        GameAdapter.instance.showNotify();
        assertEquals(53, GameScreen.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(6);
    }

    @Test
    public void e_theCheatCodeTurnsTheCheatOn() {
        // The flag must be off until the key sequence is typed in the menu; Phone.toLevel depends
        // on this same sequence.
        assertFalse(GameScreen.cheatEnabled);
        Phone.typeCheat();
        assertTrue(GameScreen.cheatEnabled);
    }

    @Test
    public void f_continueAndSelectLevelShowOnlyForASavePastTheFirstStage() {
        // Each string lists menu item ids in order: items 1 and 2 show only with a save at level
        // 3, and item 2 alone also shows for a beaten game without a save.
        assertEquals("0345678", items(false, 1, false));
        assertEquals("0345678", items(true, 2, false));
        assertEquals("012345678", items(true, 3, false));
        assertEquals("02345678", items(false, 1, true));
        // Reset so the later tests see no save and an unbeaten game; currentLevel keeps the last
        // value items set.
        GameScreen.hasSave = false;
        GameScreen.beatGame = false;
    }

    /**
     * Sets the three fields, re-enters state 6 so the menu is rebuilt from them, and joins the
     * first menuTotal ids of menuItems.
     */
    private static String items(boolean hasSave, int level, boolean beatGame) {
        GameScreen.hasSave = hasSave;
        GameScreen.currentLevel = level;
        GameScreen.beatGame = beatGame;
        GameScreen.setState(6);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < GameScreen.menuTotal; i++) {
            items.append(GameScreen.menuItems[i]);
        }
        return items.toString();
    }

    @Test
    public void g_levelsAreCountedAcrossWorldsAndStagesBothWays() {
        GameScreen game = Phone.game();
        // Here positionIndex(1,1,2) is 2 and positionIndex(1,2,1) is 3, so stage 2 follows the
        // first stage's two levels. stageIndex(2,1) is 9, and locateStage maps 8 to world 1 stage
        // 8 and 9 to world 2 stage 1, so world 1 holds eight stages.
        assertEquals(2, game.positionIndex(1, 1, 2));
        assertEquals(3, game.positionIndex(1, 2, 1));
        assertEquals(10, game.positionIndex(2, 1, 1));
        assertEquals(9, game.stageIndex(2, 1));
        game.locateStage(8);
        assertEquals(1, GameScreen.selectWorld);
        assertEquals(8, GameScreen.selectStage);
        game.locateStage(9);
        assertEquals(2, GameScreen.selectWorld);
        assertEquals(1, GameScreen.selectStage);
    }

    @Test
    public void h_aNewGameOverASavePastTheFirstStageAsksFirst() {
        // A save at level 3 makes item 0 ask first, in state 12; FIRE there returns to the menu,
        // and currentLevel stays 3.
        GameScreen.hasSave = true;
        GameScreen.currentLevel = 3;
        GameScreen.setState(6);
        Phone.choose(0);
        Phone.waitForState(12);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
        assertEquals(3, GameScreen.currentLevel);
    }

    @Test
    public void z_portalAsksFirstAndCommunityHandsItsLinkToThePhone() {
        // Item 3 asks in state 17, and DOWN then FIRE returns to the menu with no localhost text
        // shown. Item 4 opens state 18, where FIRE hands the community link to the emulator, and
        // it arrives as a message.
        Phone.choose(3);
        Phone.waitForState(17);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
        assertTrue(messages.toString(), messages.toString().indexOf("localhost") < 0);
        Phone.choose(4);
        Phone.waitForState(18);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the link", new Phone.Condition() {
            public boolean holds() {
                return messages.toString().indexOf("http://localhost/community") >= 0;
            }
        });
    }
}
