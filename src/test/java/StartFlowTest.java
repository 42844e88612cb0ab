/*
 * Drives start-up to the main menu while a daemon thread records each change of
 * GameScreen.gameState, then checks that sequence, the prompt text, the menu items and the sound
 * level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartFlowTest {

    @Test
    public void languageSoundLogosLoadingAndTitleLeadToTheMainMenu() {
        final List<Integer> states = new ArrayList<Integer>();
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                while (GameAdapter.instance == null) {
                    Phone.sleep(5);
                }
                while (true) {
                    int state = GameScreen.gameState;
                    // Only changes are kept; get returns an Integer that is unboxed before
                    // comparing with state.
                    if (states.isEmpty() || states.get(states.size() - 1) != state) {
                        states.add(state);
                    }
                    Phone.sleep(5);
                }
            }
        });
        // Daemon status stops the endless loop from keeping the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
        Phone.toMainMenu();
        // States before the first 52 are dropped; without a 52, subList throws.
        assertEquals("[52, 11, 0, 2, 1, 6]", states.subList(states.indexOf(52), states.size()).toString());
        assertEquals("Press 5", GameScreen.getText(27));
        // no save yet: new game, portal, community, options, help, about, exit
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < GameScreen.menuTotal; i++) {
            items.append(GameScreen.menuItems[i]);
        }
        assertEquals("0345678", items.toString());
        assertTrue(GameScreen.soundLevel == 1);
    }
}
