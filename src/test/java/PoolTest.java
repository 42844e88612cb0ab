import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The pool of world objects: a released slot is handed out again once its countdown ends. */
public class PoolTest {

    @Test
    public void aSlotReleasedAndTakenAgainAHundredTimesIsNotHandedOutTwice() {
        WorldState.init();
        Fighter fighter = WorldState.acquire();
        for (int i = 0; i < 100; i++) {
            WorldState.enqueue(fighter.subState);
            // Ten updates let the released slot's countdown run out before it is taken again.
            for (int tick = 0; tick < 10; tick++) {
                WorldState.update();
            }
            fighter = WorldState.acquire();
        }
        // The slot still held must not come back from the pool.
        assertNotSame(fighter, WorldState.acquire());
    }
}
