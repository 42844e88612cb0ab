/**
 * Holds a fixed pool of Fighter objects in slots 1-99, with slot 0 left null, and hands them out
 * by slot number. acquire first reuses the oldest released slot, but only after its countdown has
 * reached zero; otherwise it takes the next never-used slot, and it returns null when none remain.
 * enqueue puts a slot into a 100-entry ring and sets its hp to 10 as a countdown. update lowers
 * that countdown and calls reset at zero. init must run before any other call. The static fields
 * also record the slots of types 0-2 and the last object with flag bit 0, which TileMap sets while
 * loading.
 */
public final class WorldState {
   
    public static int typeZeroSlot;
    public static int typeOneSlot;
    public static int typeTwoSlot;
    public static Fighter solidObject;
    public static Fighter lastObject;
    public static Fighter[] objectPool;
    // Ring buffer of released pool slots waiting to be reused.
    private static byte[] releasedSlots;
    /**
     * Next never-used slot, starting at 1 so that slot 0 is never handed out.
     */
    private static int nextFresh;
    /**
     * queueHead is the oldest released entry and queueTail is where the next one is written. The
     * queue is empty when they are equal, and entries are read back with & 0xff.
     */
    private static int queueTail;
    private static int queueHead;
    /**
     * Shared result array of edgeRect; each call overwrites it, so callers must copy values they
     * need to keep.
     */
    private static int[] rectBuffer = new int[4];
    
    public static final void init() {
        objectPool = new Fighter[100];
        releasedSlots = new byte[100];
        objectPool[0] = null;       
        for (int idx = 1; idx < objectPool.length; idx++) {
            objectPool[idx] = new Fighter();
        }       
        typeZeroSlot = 0;
        typeOneSlot = 0;
        typeTwoSlot = 0;
        nextFresh = 1;
        queueHead = 0;
        queueTail = 0;
        lastObject = null;
        solidObject = null;
    }
   
    public static final Fighter acquire() {
        Fighter fighter;
        // The oldest released slot is reused only once its hp is 0, that is after update has
        // counted it down. Otherwise a fresh slot is used, even when released slots are waiting.
        if (queueHead != queueTail && objectPool[releasedSlots[queueHead] & 0xff].hp == 0) {
            (fighter = objectPool[releasedSlots[queueHead] & 0xff]).subState = releasedSlots[queueHead] & 0xff;
            queueHead++;
            if (queueHead >= 100) {
                queueHead = 0;
            }
        } else {
            if (nextFresh >= objectPool.length) {
                return null;
            }
            (fighter = objectPool[nextFresh]).subState = nextFresh;
            nextFresh++;
        }
        return fighter;
    }
   
    /**
     * Slot 0 and slots outside the pool are ignored. The hp of 10 means that at least ten update
     * calls pass before acquire can reuse the slot.
     */
    public static final void enqueue(int idx) {
        if (idx > 0 && idx < objectPool.length) {
            objectPool[idx].hp = 10;                    
            releasedSlots[queueTail] = (byte) idx;            
            queueTail++;
            // The tail wraps after the write, as the head does, so an empty queue has both equal.
            if (queueTail >= 100) {
                queueTail = 0;
            }
        }
    }
   
    // Counts down released objects and resets them once their timer reaches zero.
    public static final void update() {
        if (queueTail == queueHead) {
            return;
        }
        // Scans from the newest entry toward the oldest and stops at the first entry whose hp is
        // already zero or less. When the queue wraps, for example head 98 and tail 2, it scans
        // indices 1 and 0, then 99 and 98.
        if (queueTail > queueHead) {            
            for (int idx = queueTail - 1; idx >= queueHead; idx--) {
                if (objectPool[releasedSlots[idx]].hp <= 0) {
                    break;
                }                    
                objectPool[releasedSlots[idx]].hp--;
                if (objectPool[releasedSlots[idx]].hp != 0) {
                    continue;
                }                    
                objectPool[releasedSlots[idx]].reset();
            }
        } else {
            for (int idx = queueTail - 1; idx >= 0; idx--) {
                if (objectPool[releasedSlots[idx]].hp <= 0) {
                    break;
                }                    
                objectPool[releasedSlots[idx]].hp--;
                if (objectPool[releasedSlots[idx]].hp != 0) {
                    continue;
                }                    
                objectPool[releasedSlots[idx]].reset();
            }                
            for (int idx = 99; idx >= queueHead; idx--) {
                if (objectPool[releasedSlots[idx]].hp <= 0) {
                    break;
                }                    
                objectPool[releasedSlots[idx]].hp--;
                if (objectPool[releasedSlots[idx]].hp != 0) {
                    continue;
                }                    
                objectPool[releasedSlots[idx]].reset();
            }
        }
    }
   
    /**
     * Returns null for slot 0 and for out-of-range slots; TileMap's chain and list walks rely on
     * this to stop.
     */
    public static final Fighter get(int idx) {
        if (idx > 0 && idx < objectPool.length) {
            return objectPool[idx];
        }
        return null;
    }
   
    /**
     * Fills the buffer with x, y, width and height at indices 0, 1, 2 and 3, for a strip next to
     * the fighter's tile on the side of defaultDirection. width runs across the facing and height
     * runs away from it, with (width - 1) / 2 tiles on the lower-coordinate side. Example:
     * direction 0 at (10, 10) with width 5 and height 3 gives x 8, y 7, size 5 by 3. Other
     * direction values leave the previous contents in the buffer.
     */
    public static final int[] edgeRect(Fighter fighter, int width, int height) {
        if (width == 0 || height == 0) {
            rectBuffer[0] = 0;
            rectBuffer[2] = 0;
            rectBuffer[1] = 0;
            rectBuffer[3] = 0;            
            return rectBuffer;
        }        
        switch (fighter.defaultDirection) {
        case 0:
            rectBuffer[0] = fighter.gridX - (width - 1 >>> 1);
            rectBuffer[2] = width;
            rectBuffer[1] = fighter.gridY - height;
            rectBuffer[3] = height;            
            break;
        case 1:
            rectBuffer[0] = fighter.gridX + 1;
            rectBuffer[2] = height;
            rectBuffer[1] = fighter.gridY - (width - 1 >>> 1);
            rectBuffer[3] = width;            
            break;
        case 2:
            rectBuffer[0] = fighter.gridX - (width - 1 >>> 1);
            rectBuffer[2] = width;
            rectBuffer[1] = fighter.gridY + 1;
            rectBuffer[3] = height;            
            break;
        case 3:
            rectBuffer[0] = fighter.gridX - height;
            rectBuffer[2] = height;
            rectBuffer[1] = fighter.gridY - (width - 1 >>> 1);
            rectBuffer[3] = width;
            break;
        }
       
        return rectBuffer;
    }
}
