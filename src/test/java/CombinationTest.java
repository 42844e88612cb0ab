/*
 * Reaches level 12 through Phone.toLevel and walks the hero over four points in turn. It checks
 * that the objects with ids 4 and 5 keep frame 0 after three points and change frame only once the
 * fourth is reached.
 */
import org.junit.Test;

/** Level 12: four switches, all down together, open the door and start the fan. */
public class CombinationTest {

    @Test
    public void allFourSwitchesDownTogetherOpenTheDoorAndStartTheFan() {
        Phone.toLevel(12);
        final Fighter door = WorldState.get(4);
        final Fighter fan = WorldState.get(5);
        Phone.walkTo(8, 6);
        Phone.walkTo(14, 6);
        Phone.walkTo(14, 18);
        Phone.sleep(500);
        // Half a second after the third point, both objects must still show frame 0; a plain throw
        // gives the failure its own message.
        if (door.frameIndex != 0 || fan.frameIndex != 0) {
            throw new AssertionError("three switches opened the door");
        }
        Phone.walkTo(8, 18);
        Phone.waitUntil("the door to open", new Phone.Condition() {
            public boolean holds() {
                return door.frameIndex == 1;
            }
        });
        // The fan passes on either frame 1 or 2, since it may be between its two running frames
        // when polled.
        Phone.waitUntil("the fan to start", new Phone.Condition() {
            public boolean holds() {
                return fan.frameIndex == 1 || fan.frameIndex == 2;
            }
        });
    }
}
