/**
 * The game's tables. levels is there from the start, since the menus read it; the tables that
 * play needs are built by init at each level load.
 */
public final class GameData {
    // level ids by world, stage and level
    public static final int[][][] levels = {
        {{1, 2}, {3}, {4}, {5}, {6}, {7}, {8}, {9}},
        {{10}, {11}, {12}, {13}, {14}, {15}, {16}, {17}}
    };
    // frames to load with each level, by level id: those of objects spawned in play (the actions'
    // objects, the lure's marker and the guards that scripts and alarms bring in, types 29 and 37)
    public static short[][] levelSprites = new short[18][];
    // each puzzle a level starts: {0 dial lock or 1 pipe map, lock or map index}
    public static byte[][] actionParams;
    // the dials of each lock
    public static byte[][] lockDials;
    // per dial, in steps of 18 degrees: start, offset shown turned, and the step that opens it
    public static byte[] dialStart;
    public static byte[] dialOffset;
    public static byte[] dialTarget;
    // pipe maps: width, height, spawn column and row, cursor column and row, then the cells
    public static short[][] mapLayouts;

    static {
        // One array shared by all 18 entries, so changing an element changes it for every level.
        // 18 entries let level ids 1 to 17 index directly.
        short[] spawned = {640, 642, 651, 652, 661, 662, 670, 672, 680, 682, 690, 692, 251, 252, 255, 266,
            161, 162, 163, 165, 166, 167, 169, 170, 171, 173, 174, 175, 177, 178, 179, 181, 182, 183, 437,
            155, 156, 157};
        for (int level = 0; level < levelSprites.length; level++) {
            levelSprites[level] = spawned;
        }
    }

    /**
     * Builds every play table anew on each call, so changes made to them during the last level are
     * gone.
     */
    public static final void init() {
        // Two puzzles: dial lock 0 and pipe map 0.
        actionParams = new byte[][] {{0, 0}, {1, 0}};
        lockDials = new byte[][] {{0, 1, 2}};
        // Indexed by the dial numbers in lockDials, 0 to 2.
        dialStart = new byte[] {0, 0, 0};
        // Example, dial 2: an offset of 12 steps is 216 degrees and a target of 10 steps is 180
        // degrees.
        dialOffset = new byte[] {3, 0, 12};
        dialTarget = new byte[] {5, 15, 10};
        // cells: bits 0-5 pipe ends (0 east, then clockwise), bits 8-11 kind (1 goal, 2 and 3
        // alarm), 0x2000 fixed
        mapLayouts = new short[][] {{5, 5, 0, 0, 1, 0,
            0x2001, 0x0012, 0x000D, 0x0024, 0x2108,
            0, 0, 0x2220, 0, 0,
            0, 0x0009, 0, 0x0003, 0,
            0, 0, 0, 0, 0,
            0x2301, 0, 0, 0, 0}};
    }
}
