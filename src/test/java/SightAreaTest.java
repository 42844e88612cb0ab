import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The area a guard watches: a strip in front of it, its width centred on it. */
public class SightAreaTest {

    static int[] area(int facing, int width, int depth) {
        Fighter guard = new Fighter();
        guard.setPosition(10, 20);
        guard.defaultDirection = (byte) facing;
        return WorldState.edgeRect(guard, width, depth).clone();
    }

    @Test
    public void theStripStartsNextToTheGuardAndAnEvenWidthLeansToTheHighSide() {
        // x, y, width, height
        assertArrayEquals(new int[] {11, 18, 8, 5}, area(1, 5, 8));
        assertArrayEquals(new int[] {2, 18, 8, 5}, area(3, 5, 8));
        assertArrayEquals(new int[] {9, 21, 3, 4}, area(2, 3, 4));
        assertArrayEquals(new int[] {9, 16, 4, 4}, area(0, 4, 4));
        assertArrayEquals(new int[] {0, 0, 0, 0}, area(1, 0, 8));
    }
}
