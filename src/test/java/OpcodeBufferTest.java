/*
 * Drives the shared OpcodeBuffer directly, with no game running. Instructions are emitted, start
 * is called, and each update runs one frame, whose effect shows in the defaultDirection of objects
 * 1 to 3. Every test first resets the world and allocates the buffer again, since INSTANCE is one
 * object kept across tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** How the script's action buffer groups instructions into frames and delays them. */
public class OpcodeBufferTest {
    OpcodeBuffer buffer = OpcodeBuffer.INSTANCE;

    @Before
    public void freshBuffer() {
        // The world is reset before allocate, so every facing starts at 0.
        WorldState.init();
        buffer.allocate();
    }

    static int facing(int id) {
        return WorldState.get(id).defaultDirection;
    }

    @Test
    public void anInstructionMarkedSameFrameRunsWithTheOneBeforeItTheNextWaitsAFrame() {
        buffer.emitPair(1, 2, false, (short) 0);
        buffer.emitPair(2, 3, true, (short) 0);
        buffer.emitPair(3, 1, false, (short) 0);
        // An update before start runs nothing, so the facing stays 0.
        buffer.update();
        assertEquals(0, facing(1));
        buffer.start();
        // The first frame runs the first pair together with the one marked same frame; the third
        // pair waits for the next update.
        buffer.update();
        assertEquals(2, facing(1));
        assertEquals(3, facing(2));
        assertEquals(0, facing(3));
        buffer.update();
        assertEquals(1, facing(3));
    }

    @Test
    public void aDelayedInstructionRunsOnItsLastVisitAndTheBufferEmptiesAfterIt() {
        // A delay of 3 makes the pair run on the third update and not before.
        buffer.emitPair(1, 1, false, (short) 3);
        buffer.start();
        buffer.update();
        buffer.update();
        assertEquals(0, facing(1));
        buffer.update();
        assertEquals(1, facing(1));
        // the finished program leaves the buffer empty for the next one
        buffer.emitPair(2, 2, false, (short) 0);
        buffer.start();
        buffer.update();
        assertEquals(2, facing(2));
    }

    @Test
    public void aWaitHoldsTheInstructionsAfterItForItsFrames() {
        // emitConst(2) holds the next pair: two updates leave its facing at 0, and by the fourth
        // update it has run.
        buffer.emitConst(2);
        buffer.emitPair(1, 3, false, (short) 0);
        buffer.start();
        buffer.update();
        buffer.update();
        assertEquals(0, facing(1));
        buffer.update();
        buffer.update();
        assertEquals(3, facing(1));
    }

    @Test
    public void aProgramThatFillsTheBufferRunsToItsLastInstruction() {
        // 128 pairs, all but the first marked same frame, make one frame; the facing ends as 127 &
        // 3 = 3, so the last pair ran.
        for (int i = 0; i < 128; i++) {
            buffer.emitPair(1, i & 3, i > 0, (short) 0);
        }
        buffer.start();
        buffer.update();
        assertEquals(3, facing(1));
    }
}
