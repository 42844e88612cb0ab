/**
 * Fixed game values: unit sides, the action table, the start function of each level, and the
 * tuning of the aim mode. Aim-mode values are 8.8 fixed point (256 is one pixel, or one pixel a
 * tick for speeds) unless their comment says otherwise.
 */
public final class Constants {
    // Unit sides, map property 12. Neutral units are no one's target.
    public static final int NEUTRAL = 0;
    public static final int ALLY = 1;
    public static final int ENEMY = 2;
    // the side of guards that the level script spawns
    public static final int spawnedSide = ENEMY;
    // speeds of script-spawned types 29 and 37
    public static final int type29Speed = 2;
    public static final int type37Speed = 1;

    // sprites of the objects that actions spawn: rows waiting, moving, spent; columns facings
    private static final int[][] DARTS = {{640, 640, 640}, {640, 640, 640}, {642, 642, 642}};
    private static final int[][] BOMB = {{651, 651, 651}, {651, 651, 651}, {652, 652, 652}};
    private static final int[][] MINE = {{661, 661, 661}, {661, 661, 661}, {662, 662, 662}};
    private static final int[][] GRENADE = {{670, 670, 670}, {670, 670, 670}, {672, 672, 672}};
    private static final int[][] HOOK = {{680, 680, 680}, {680, 680, 680}, {682, 682, 682}};
    private static final int[][] GUIDED = {{690, 690, 690}, {690, 690, 690}, {692, 692, 692}};

    /**
     * Indexed by the item id that the level script hands out (Fighter.applyStat); 0 has no action
     * and fills slot 0. 8 and 10 (the boomerang) also give the blast of map mines and of barrels,
     * 11 to 14 are the weapons of guard types 38, 29, 36 and 40.
     */
    public static final ActionDef[] actionDefs = {
        null,
        new ActionDef(1, 60, 4, 100, 0, 0, 0, 0, 0, null),
        new ActionDef(2, 150, 0, 40, 0, 5, 0, 0, 0, null),
        new ActionDef(3, 100, 0, 150, 0, 0, 0, 0, 0, null),
        new ActionDef(4, 0, 4, 10, 100, 8, 1, 0, 0, DARTS),
        new ActionDef(5, 0, 0, 10, 100, 2, 0, 0, 0, BOMB),
        new ActionDef(6, 0, 0, 10, 100, 1, 0, 0, 0, MINE),
        new ActionDef(8, 0, 4, 10, 0, 6, 1, 0, 0, HOOK),
        new ActionDef(6, 0, 0, 0, 100, 1, 0, 0, 0, MINE),
        new ActionDef(9, 0, 3, 30, 100, 2, 1, 0, 0, GUIDED),
        new ActionDef(10, 0, 8, 10, 100, 1, 1, 0, 0, null),
        new ActionDef(7, 0, 0, 60, 50, 1, 0, 9, 9, GRENADE),
        new ActionDef(4, 0, 4, 30, 250, 6, 1, 9, 9, DARTS),
        new ActionDef(4, 0, 4, 40, 250, 6, 1, 7, 7, DARTS),
        new ActionDef(4, 0, 4, 30, 250, 8, 1, 11, 11, DARTS)
    };

    // the script function that starts each level, by level id - 1
    public static final int[] levelFunctions = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * 192 is 0.75 pixel a tick; maxSpeed 512 caps movement at 2 pixels a tick.
     */
    public static final int moveSpeed = 192;
    public static final int maxSpeed = 512;
    public static final int friction = 128;
    public static final int deadZone = 48;
    /**
     * 128 << 8 is 32768, that is 128 pixels in 8.8.
     */
    public static final int viewWidth = 128 << 8;
    public static final int viewHeight = 112 << 8;
    public static final int cursorSize = 4 << 8;
    /**
     * Widths and heights pair by index: entry 0 is 24 x 24 pixels, entry 1 is 80 x 72.
     */
    public static final int[] targetWidths = {24 << 8, 80 << 8};
    public static final int[] targetHeights = {24 << 8, 72 << 8};
    public static final int[] targetRadii = {6 << 8, 16 << 8, 32 << 8};
    /**
     * 64, 128 and 256 are a quarter, a half and one pixel a tick.
     */
    public static final int[] targetSpeeds = {64, 128, 256};
    /**
     * Starts at 3 pixels a tick upward; riseGravity takes 0.75 off each tick, so the rise lasts
     * 768 / 192 = 4 ticks.
     */
    public static final int jumpImpulse = 768;
    public static final int riseGravity = 192;
    public static final int maxFallSpeed = 384;
    public static final int fallGravity = 192;
    // the reload after a shot, in ticks
    public static final int reloadTicks = 16;
    // the speed at which the view follows the aim, in pixels a tick
    public static final int aimFollowSpeed = 8;

    /**
     * Neutral on either side is never hostile, and neither are two units on one side: isHostile(1,
     * 2) is true, isHostile(0, 2) and isHostile(2, 2) false.
     */
    public static final boolean isHostile(int side, int other) {
        return side != NEUTRAL && other != NEUTRAL && side != other;
    }

    /**
     * Unlike isHostile, neutral counts as a group here: sameGroup(0, 0) is true.
     */
    public static final boolean sameGroup(int side, int other) {
        return side == other;
    }
}
