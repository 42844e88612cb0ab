/**
 * Holds the state of one grid-based game entity and turns its type code into an animation table,
 * action slots and a blocking mask. setPosition places the entity on a cell and stores that cell
 * in several coordinate pairs, and getPixelX and getPixelY combine the cell with an in-cell pixel
 * offset at 8 pixels per cell. initFrameSet or loadFrames builds the frames table from
 * GameScreen.meshes and must run before currentFrame or updateFrames; for types 0 to 2 it also
 * allocates the four-slot arrays that applyStat and setDirection index. setDirection chooses the
 * row (frameIndex), and defaultDirection chooses the column that currentFrame returns. applyStat
 * reads the shared Constants.actionDefs table, changes slot counts and reports through
 * GameScreen's dialog and HUD, checking WorldState.solidObject; reset clears every field for
 * reuse.
 */
public final class Fighter {
    /**
     * Type code that selects the table built by initFrameSet, the result of getBlockingMask and
     * the branches taken in applyStat and setDirection.
     */
    public int type;
    public int subState;
    /**
     * Only the bit with value 2 is read in this class, by getBlockingMask.
     */
    public int flags;
    /**
     * Last code passed to setDirection; it is recorded even when the row is left unchanged.
     */
    public int direction;
    /**
     * Row of frames that currentFrame reads; setDirection sets it from a direction code.
     */
    public int frameIndex;
    /**
     * Indexed [row][column], where the row is frameIndex and the column comes from
     * defaultDirection in currentFrame. Rows hold one to three columns depending on the type, and
     * any entry may be null where no sprite was assigned.
     */
    public AnimationCursor[][] frames;
    /**
     * Four entries for types 0 to 2 and one entry for types 29, 36, 38 and 40. applyStat fills
     * entries 1 to 3, and setDirection code 3 reads actions[activeSlot].
     */
    public ActionDef[] actions;
    /**
     * Allocated with the same length as actions; initSingleAction sets its single entry to 0.
     */
    public int[] counters;
    /**
     * Per-slot item counts, parallel to actions. applyStat caps each positive addition at a
     * per-kind maximum and writes a negative delta into the slot as it is.
     */
    public byte[] slotCounts;
    /**
     * Index into actions and slotCounts. applyStat sets it when an item lands in slots 1 to 3
     * while those slots were all empty.
     */
    public int activeSlot;
    public int patrolMode;
    public int[][] coordinates;
    public int waypointIndex = 0;
    public boolean patrolForward = true;
    public int damage;
    public int hp;
    public int failedMoves;
    public int hitBlink;
    /**
     * Cell coordinates. getPixelX and getPixelY multiply them by 8, and directionTo compares
     * targets against them.
     */
    public int gridX;
    public int gridY;
    public int anchorX;
    public int anchorY;
    /**
     * Pixel offset inside the cell, added after the cell is scaled by 8; setPosition sets both
     * offsets to 4.
     */
    public int offsetX;
    public int offsetY;
    public int speed;
    public int ticks;
    /**
     * setPosition writes the same cell into start, origin and anchor, so all three pairs equal
     * gridX and gridY right after placement.
     */
    public int startX;
    public int startY;
    public int originX;
    public int originY;
    /**
     * initFrameSet sets 1000 for types 0, 1 and 2 and does not touch this field for any other
     * type.
     */
    public int health;
    /**
     * Copied from actionDefs[8] for type 26 and from actionDefs[10] for types 28, 55 and 56,
     * together with radius.
     */
    public int power;
    public int gravity;
    public Fighter owner;
    /**
     * applyStat uses WorldState.solidObject.partner as the fighter to compare with this one when
     * solidObject itself is not of type 0 to 2.
     */
    public Fighter partner;
    public int[][] stats;
    public int layer;
    public int mode;
    public ItemSlot[] effects;
    public int side;
    public int sightWidth;
    public int sightRange;
    public int alertSightRange;
    public int lastSwapTick;
    public int range;
    public int restTicks;
    public int radius;
    /**
     * Direction code that sets the column in currentFrame, where 3 is folded onto 1. directionTo
     * returns it when the target is this fighter's own cell.
     */
    public byte defaultDirection;
    public byte homeDirection;

    /**
     * Returns every field to its starting value. waypointIndex 0 and patrolForward true match the
     * field initialisers, and the arrays and links become null until initFrameSet or loadFrames
     * runs again.
     */
    public final void reset() {
        // Type 0 is one of the codes that isCharacter accepts, so after reset isCharacter returns
        // true even though actions and slotCounts are now null.
        this.type = 0;
        this.subState = 0;
        this.flags = 0;
        this.direction = 0;
        this.frameIndex = 0;
        // With frames null, currentFrame and updateFrames cannot be used until initFrameSet or
        // loadFrames builds a table again.
        this.frames = null;
        this.actions = null;
        this.counters = null;
        // applyStat and setDirection code 3 index slotCounts and actions, so they need
        // initFrameSet for a type 0 to 2 before they are called again.
        this.slotCounts = null;
        this.activeSlot = 0;
        this.stats = null;
        this.layer = 0;
        this.patrolMode = 0;
        this.coordinates = null;
        this.waypointIndex = 0;
        this.patrolForward = true;
        this.hp = 0;
        this.damage = 0;
        this.failedMoves = 0;
        this.hitBlink = 0;
        this.gridX = 0;
        this.gridY = 0;
        this.anchorX = 0;
        this.anchorY = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.speed = 0;
        this.ticks = 0;
        this.startX = 0;
        this.startY = 0;
        this.originX = 0;
        this.originY = 0;
        this.health = 0;
        this.power = 0;
        this.gravity = 0;
        this.owner = null;
        this.partner = null;
        this.mode = 0;
        this.effects = null;
        this.side = 0;
        this.sightWidth = 0;
        this.sightRange = 0;
        this.alertSightRange = 0;
        this.lastSwapTick = 0;
        this.range = 0;
        this.restTicks = 0;
        this.radius = 0;
        this.defaultDirection = (byte)0;
        this.homeDirection = (byte)0;
    }

    /**
     * Places the entity on cell (x, y) and centres it in that cell with a pixel offset of 4 on
     * each axis. Cell (3, 5) gives pixel (28, 44) through getPixelX and getPixelY.
     */
    public final void setPosition(int x, int y) {
        this.gridX = x;
        this.gridY = y;
        this.startX = x;
        this.startY = y;
        this.originX = x;
        this.originY = y;
        this.anchorX = x;
        this.anchorY = y;
        // 4 is half of the 8-pixel cell size that getPixelX and getPixelY use.
        this.offsetX = 4;
        this.offsetY = 4;
    }

    /**
     * Only types 0, 1 and 2 count as valid. These are also the only types that initFrameSet gives
     * four action slots and a health.
     */
    public final boolean isCharacter() {
        // applyStat calls this on WorldState.solidObject to decide whether to compare this fighter
        // with that object or with its partner.
        if (this.type != 0 && this.type != 1 && this.type != 2) {
            return false;
        }
        return true;
    }

    /**
     * Cell times 8 plus the in-cell offset, so gridX 3 with offsetX 4 gives 28, and gridX 0 with
     * offsetX 0 gives 0.
     */
    public final int getPixelX() {
        return this.gridX * 8 + this.offsetX;
    }

    public final int getPixelY() {
        return this.gridY * 8 + this.offsetY;
    }

    /**
     * Chooses a mask by type: 2 for type 4, 0 for types 17, 18 and 20, 8 for types 22, 24, 31 and
     * 37. Every other type gets 49 when flags has the bit with value 2 set and 33 when it does
     * not. Since 49 is 33 plus 16, the flag adds only the bit with value 16. The local variable
     * holds the mask even though it is named row.
     */
    public final int getBlockingMask() {
        int row = 0;
        switch (this.type) {
            case 4: {
                row = 2;
                break;
            }
            case 17:
            case 18:
            case 20: {
                row = 0;
                break;
            }
            case 22:
            case 24:
            case 31:
            case 37: {
                row = 8;
                break;
            }
            default: {
                if ((this.flags & 2) != 0) {
                    row = 49;
                } else {
                    row = 33;
                }
            }
        }
        return row;
    }

    /**
     * Returns a direction code that points toward the target cell, and the x axis takes priority:
     * a larger x gives 1, a smaller x gives 3, and only on the same column does a larger y give 2
     * or a smaller y give 0. From (5, 5), the target (5, 2) gives 0, (7, 2) gives 1 because x is
     * checked first, and (5, 5) gives defaultDirection.
     */
    public final byte directionTo(int targetX, int targetY) {
        byte dir = this.defaultDirection;
        if (targetX > this.gridX) {
            dir = 1;
        } else if (targetX < this.gridX) {
            dir = 3;
        } else if (targetY > this.gridY) {
            dir = 2;
        } else if (targetY < this.gridY) {
            dir = 0;
        }
        return dir;
    }

    /**
     * Codes 1 and 3 share column 1. If the row has fewer columns than the chosen one, column 0 is
     * used, so defaultDirection 2 on a one-column table such as type 7's returns column 0. A
     * frameIndex past the last row returns null, and the entry that is returned may itself be
     * null. frames must be non-null when this is called.
     */
    public final AnimationCursor currentFrame() {
        byte dir = this.defaultDirection == 3 ? 1 : this.defaultDirection;
        // Only the upper bound is checked, so frameIndex must not be negative.
        if (this.frameIndex < this.frames.length) {
            if (dir > this.frames[this.frameIndex].length - 1) {
                dir = 0;
            }
            return this.frames[this.frameIndex][dir];
        }
        return null;
    }

    /**
     * Adds delta units of item statId to one slot and shows a dialog. The type of this fighter and
     * the item's action kind choose the slot (offset) and its cap (maxCap). Kinds not listed for
     * the type leave slot 0 with cap 0. slotCounts needs at least four entries, as initFrameSet
     * gives types 0 to 2, because indexes 1 to 3 are read before anything else happens.
     */
    public final void applyStat(int statId, byte delta) {
        ActionDef action = Constants.actionDefs[statId];
        int offset = 0;
        int maxCap = 0;
        // emptySlots is true only if slots 1 to 3 are all zero before this call, and slot 0 is not
        // checked. It is measured before the counts change, so it reflects the state before the
        // item was added.
        boolean emptySlots = true;
        int i = 1;
        while (i < 4) {
            if (this.slotCounts[i] != 0) {
                emptySlots = false;
                break;
            }
            ++i;
        }
        if (action != null) {
            // Type 0: kind 1 goes to slot 1 with cap 0, kind 2 to slot 2 with cap 3, kind 3 to
            // slot 3 with cap 2.
            switch (this.type) {
                case 0: {
                    switch (action.kind) {
                        // With maxCap left at 0, a positive delta on a slot at 0 is clamped to 0
                        // and the call returns. The same happens for type 1 kinds 8 and 10.
                        case 1: {
                            offset = 1;
                            break;
                        }
                        case 2: {
                            offset = 2;
                            maxCap = 3;
                            break;
                        }
                        case 3: {
                            offset = 3;
                            maxCap = 2;
                        }
                    }
                    break;
                }
                // Type 1: kind 4 goes to slot 3 with cap 10, kind 8 to slot 2 and kind 10 to slot
                // 1, both with cap 0.
                case 1: {
                    switch (action.kind) {
                        case 4: {
                            offset = 3;
                            maxCap = 10;
                            break;
                        }
                        case 8: {
                            offset = 2;
                            break;
                        }
                        case 10: {
                            offset = 1;
                        }
                    }
                    break;
                }
                // Type 2: kinds 5, 6 and 9 go to slots 2, 1 and 3, each with cap 3. This inner
                // switch is the last case, so no break is needed.
                case 2: {
                    switch (action.kind) {
                        case 5: {
                            offset = 2;
                            maxCap = 3;
                            break;
                        }
                        case 6: {
                            offset = 1;
                            maxCap = 3;
                            break;
                        }
                        case 9: {
                            offset = 3;
                            maxCap = 3;
                        }
                    }
                }
            }
            // An action is stored only in an empty slot above 0. If a different action maps to the
            // same offset later, the first one stays. The stored entry is the same table element
            // that action refers to.
            if (offset > 0 && this.actions[offset] == null) {
                this.actions[offset] = Constants.actionDefs[statId];
            }
        } else {
            // An unknown statId (null entry) always targets slot 0, with cap 3 for type 0, cap 20
            // for type 2 and cap 0 for any other type.
            switch (this.type) {
                case 0: {
                    maxCap = 3;
                    break;
                }
                case 2: {
                    maxCap = 20;
                }
            }
        }
        // A negative delta replaces the count outright, with no cap check: delta -1 sets the slot
        // to -1 whatever it held. The dialog then shows only the item name, without a quantity.
        if (delta < 0) {
            this.slotCounts[offset] = delta;
            // The text id is 9 + type * 4 + offset, so each type owns four consecutive ids. Type
            // 1, slot 2 uses id 15, and type 0, slot 0 uses id 9.
            GameScreen.showDialog(0, null, GameScreen.getText(9 + (this.type * 4 + offset)), -1, -1);
        } else {
            // Clamps the addition so the count does not pass maxCap. A count of 2 with delta 5 and
            // cap 3 gives delta 1 and a new count of 3. The sum is computed in int and cast back
            // to byte.
            if (this.slotCounts[offset] + delta > maxCap) {
                delta = (byte)(maxCap - this.slotCounts[offset]);
            }
            // A full slot yields delta 0, so the method returns without a dialog and skips the
            // active-slot step.
            if (delta == 0) {
                return;
            }
            this.slotCounts[offset] += delta;
            // The message is the item name followed by " X" and the amount actually added, so a
            // clamped add of 1 shows X1 and not the amount requested.
            GameScreen.showDialog(0, null, new StringBuffer().append(GameScreen.getText(9 + (this.type * 4 + offset))).append(" X").append(delta).toString(), -1, -1);
        }
        // Reached after either a positive add or a negative overwrite. If the item used a slot
        // above 0 and slots 1 to 3 were all empty before the call, that slot becomes active. The
        // HUD is refreshed only when this fighter is the shared WorldState.solidObject, or that
        // object's partner when the object is not of type 0 to 2.
        if (offset != 0 && emptySlots) {
            this.activeSlot = offset;
            Fighter best = WorldState.solidObject;
            if (!best.isCharacter()) {
                best = best.partner;
            }
            if (best == this) {
                GameScreen.invalidateHud();
                // Starts the selection flash by loading its full length into the shared counter.
                GameScreen.selectFlash = GameScreen.selectFlashLength;
            }
        }
    }

    /**
     * Maps a direction code to a row of frames and stores the code in direction. Codes 0 and 4
     * give row 0, 1 gives row 1, 2 gives row 2, 6 gives row 6, 7 and 8 give row 5, and 9 gives row
     * 4. Any code not listed keeps the current row. currentFrame returns null for a row past the
     * table, for example row 10 on type 2's seven rows.
     */
    public final void setDirection(int dir) {
        // Type 6 never changes row here, and neither does type 0 while on row 6. So once code 6
        // moves type 0 to row 6, later calls only record the code until other code changes
        // frameIndex.
        if (this.type != 6 && (this.type != 0 || this.frameIndex != 6)) {
            switch (dir) {
                case 0: 
                case 4: {
                    this.frameIndex = 0;
                    break;
                }
                case 1: {
                    this.frameIndex = 1;
                    break;
                }
                case 2: {
                    this.frameIndex = 2;
                    break;
                }
                case 3: {
                    // For types 1 and 2, code 3 picks the row from the kind of the active slot's
                    // action, so actions[activeSlot] must be non-null. A kind that is not listed
                    // leaves frameIndex as it was.
                    if (this.type == 1) {
                        switch (this.actions[this.activeSlot].kind) {
                            case 4: {
                                this.frameIndex = 4;
                                break;
                            }
                            case 10: {
                                this.frameIndex = 8;
                                break;
                            }
                            case 8: {
                                this.frameIndex = 7;
                                break;
                            }
                        }
                        break;
                    }
                    if (this.type == 2) {
                        switch (this.actions[this.activeSlot].kind) {
                            case 5: {
                                this.frameIndex = 4;
                                break;
                            }
                            case 6: {
                                this.frameIndex = 5;
                                break;
                            }
                            case 9: {
                                this.frameIndex = 6;
                                break;
                            }
                        }
                        break;
                    }
                    // Every type other than 1 and 2 uses row 3 for code 3 and does not read
                    // actions.
                    this.frameIndex = 3;
                    break;
                }
                // Code 5 depends on the current row: from row 5 it goes to row 9, and from any
                // other row it goes to row 10. For type 1, which fills rows 9 and 10, code 7
                // followed by code 5 lands on row 9.
                case 5: {
                    if (this.frameIndex == 5) {
                        this.frameIndex = 9;
                        break;
                    }
                    this.frameIndex = 10;
                    break;
                }
                case 6: {
                    this.frameIndex = 6;
                    break;
                }
                case 7: {
                    this.frameIndex = 5;
                    break;
                }
                case 8: {
                    this.frameIndex = 5;
                    break;
                }
                case 9: {
                    this.frameIndex = 4;
                }
            }
            this.direction = dir;
        } else {
            this.direction = dir;
        }
    }

    /**
     * Allocates frames for the current type and fills it from GameScreen.meshes. The row and
     * column layout follows what setDirection and currentFrame read. Entries that are not assigned
     * stay null; type 12, for example, fills only columns 1 and 2. A type with no case here keeps
     * its old frames, which after reset is null. Some entries pass false as a second argument to
     * getFrame.
     */
    public final void initFrameSet() {
        switch (this.type) {
            case 0: {
                // Types 0, 1 and 2 also get four action slots and counters plus a health of
                // 1000, which applyStat and setDirection depend on.
                this.frames = new AnimationCursor[8][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(13);
                this.frames[0][1] = GameScreen.meshes.getFrame(14);
                this.frames[0][2] = GameScreen.meshes.getFrame(12);
                // Rows 2, 3 and 6 use one sprite id in all three columns, so the facing does not
                // change what they show.
                this.frames[3][0] = GameScreen.meshes.getFrame(21, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(21, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(21, false);
                this.frames[1][0] = GameScreen.meshes.getFrame(17);
                this.frames[1][1] = GameScreen.meshes.getFrame(18);
                this.frames[1][2] = GameScreen.meshes.getFrame(16);
                this.frames[2][0] = GameScreen.meshes.getFrame(22);
                this.frames[2][1] = GameScreen.meshes.getFrame(22);
                this.frames[2][2] = GameScreen.meshes.getFrame(22);
                this.frames[4][0] = GameScreen.meshes.getFrame(0);
                this.frames[4][1] = GameScreen.meshes.getFrame(4);
                this.frames[4][2] = GameScreen.meshes.getFrame(13);
                this.frames[5][0] = GameScreen.meshes.getFrame(1);
                this.frames[5][1] = GameScreen.meshes.getFrame(5);
                this.frames[5][2] = GameScreen.meshes.getFrame(13);
                this.frames[6][0] = GameScreen.meshes.getFrame(20);
                this.frames[6][1] = GameScreen.meshes.getFrame(20);
                this.frames[6][2] = GameScreen.meshes.getFrame(20);
                this.frames[7][0] = GameScreen.meshes.getFrame(7, false);
                this.frames[7][1] = GameScreen.meshes.getFrame(8, false);
                this.frames[7][2] = GameScreen.meshes.getFrame(6, false);
                this.actions = new ActionDef[4];
                this.counters = new int[4];
                this.slotCounts = new byte[4];
                this.health = 1000;
                break;
            }
            case 9: {
                // Rows 2 and 3 are built from the same sprite ids through separate getFrame calls.
                // Row 3 is the row that updateFrames sets to run backwards.
                this.frames = new AnimationCursor[5][3];
                this.frames[4][0] = GameScreen.meshes.getFrame(300);
                this.frames[4][1] = GameScreen.meshes.getFrame(303);
                this.frames[4][2] = GameScreen.meshes.getFrame(300);
                this.frames[0][0] = GameScreen.meshes.getFrame(309);
                this.frames[0][1] = GameScreen.meshes.getFrame(310);
                this.frames[0][2] = GameScreen.meshes.getFrame(309);
                this.frames[1][0] = GameScreen.meshes.getFrame(302);
                this.frames[1][1] = GameScreen.meshes.getFrame(305);
                this.frames[1][2] = GameScreen.meshes.getFrame(302);
                this.frames[2][0] = GameScreen.meshes.getFrame(301, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(304, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(301, false);
                this.frames[3][0] = GameScreen.meshes.getFrame(301, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(304, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(301, false);
                break;
            }
            case 47: {
                // Both rows use the same ids as row 0 of type 29, so a change of row shows no
                // visible difference.
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(162);
                this.frames[0][1] = GameScreen.meshes.getFrame(163);
                this.frames[0][2] = GameScreen.meshes.getFrame(161);
                this.frames[1][0] = GameScreen.meshes.getFrame(162);
                this.frames[1][1] = GameScreen.meshes.getFrame(163);
                this.frames[1][2] = GameScreen.meshes.getFrame(161);
                break;
            }
            case 1: {
                // The eleven rows cover every row that setDirection can pick for type 1. Rows 4, 7
                // and 8 belong to action kinds 4, 8 and 10, and rows 9 and 10 belong to code 5.
                this.frames = new AnimationCursor[11][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(24);
                this.frames[0][1] = GameScreen.meshes.getFrame(25);
                this.frames[0][2] = GameScreen.meshes.getFrame(23);
                this.frames[3][0] = GameScreen.meshes.getFrame(59, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(59, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(59, false);
                this.frames[1][0] = GameScreen.meshes.getFrame(28);
                this.frames[1][1] = GameScreen.meshes.getFrame(29);
                this.frames[1][2] = GameScreen.meshes.getFrame(27);
                this.frames[2][0] = GameScreen.meshes.getFrame(60);
                this.frames[2][1] = GameScreen.meshes.getFrame(60);
                this.frames[2][2] = GameScreen.meshes.getFrame(60);
                this.frames[6][0] = GameScreen.meshes.getFrame(34);
                this.frames[6][1] = GameScreen.meshes.getFrame(32);
                this.frames[6][2] = GameScreen.meshes.getFrame(31);
                this.frames[10][0] = GameScreen.meshes.getFrame(54);
                this.frames[10][1] = GameScreen.meshes.getFrame(52);
                this.frames[10][2] = GameScreen.meshes.getFrame(51);
                this.frames[5][0] = GameScreen.meshes.getFrame(38);
                this.frames[5][1] = GameScreen.meshes.getFrame(36);
                this.frames[5][2] = GameScreen.meshes.getFrame(35);
                this.frames[9][0] = GameScreen.meshes.getFrame(58);
                this.frames[9][1] = GameScreen.meshes.getFrame(56);
                this.frames[9][2] = GameScreen.meshes.getFrame(55);
                this.frames[4][0] = GameScreen.meshes.getFrame(42, false);
                this.frames[4][1] = GameScreen.meshes.getFrame(40, false);
                this.frames[4][2] = GameScreen.meshes.getFrame(39, false);
                this.frames[7][0] = GameScreen.meshes.getFrame(50, false);
                this.frames[7][1] = GameScreen.meshes.getFrame(49, false);
                this.frames[7][2] = GameScreen.meshes.getFrame(47, false);
                this.frames[8][0] = GameScreen.meshes.getFrame(46, false);
                this.frames[8][1] = GameScreen.meshes.getFrame(45, false);
                this.frames[8][2] = GameScreen.meshes.getFrame(43, false);
                this.actions = new ActionDef[4];
                this.counters = new int[4];
                this.slotCounts = new byte[4];
                this.health = 1000;
                break;
            }
            case 2: {
                // Rows 4, 5 and 6 match the rows that setDirection code 3 picks for action kinds
                // 5, 6 and 9.
                this.frames = new AnimationCursor[7][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(62);
                this.frames[0][1] = GameScreen.meshes.getFrame(63);
                this.frames[0][2] = GameScreen.meshes.getFrame(61);
                this.frames[3][0] = GameScreen.meshes.getFrame(93, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(93, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(93, false);
                this.frames[1][0] = GameScreen.meshes.getFrame(66);
                this.frames[1][1] = GameScreen.meshes.getFrame(67);
                this.frames[1][2] = GameScreen.meshes.getFrame(65);
                this.frames[2][0] = GameScreen.meshes.getFrame(94);
                this.frames[2][1] = GameScreen.meshes.getFrame(94);
                this.frames[2][2] = GameScreen.meshes.getFrame(94);
                this.frames[4][0] = GameScreen.meshes.getFrame(72, false);
                this.frames[4][1] = GameScreen.meshes.getFrame(70, false);
                this.frames[4][2] = GameScreen.meshes.getFrame(69, false);
                this.frames[5][0] = GameScreen.meshes.getFrame(76, false);
                this.frames[5][1] = GameScreen.meshes.getFrame(74, false);
                this.frames[5][2] = GameScreen.meshes.getFrame(73, false);
                this.frames[6][0] = GameScreen.meshes.getFrame(80, false);
                this.frames[6][1] = GameScreen.meshes.getFrame(78, false);
                this.frames[6][2] = GameScreen.meshes.getFrame(77, false);
                this.actions = new ActionDef[4];
                this.counters = new int[4];
                this.slotCounts = new byte[4];
                this.health = 1000;
                break;
            }
            case 4: {
                // Row 0 uses one sprite in every column, so only row 1 depends on facing.
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(389);
                this.frames[0][1] = GameScreen.meshes.getFrame(389);
                this.frames[0][2] = GameScreen.meshes.getFrame(389);
                this.frames[1][0] = GameScreen.meshes.getFrame(385);
                this.frames[1][1] = GameScreen.meshes.getFrame(387);
                this.frames[1][2] = GameScreen.meshes.getFrame(384);
                break;
            }
            case 6: {
                // Rows 1 and 3 are built from the same sprite ids, and updateFrames plays row 3
                // backwards. setDirection never changes the row for this type.
                this.frames = new AnimationCursor[4][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(278);
                this.frames[0][1] = GameScreen.meshes.getFrame(280);
                this.frames[0][2] = GameScreen.meshes.getFrame(277);
                this.frames[1][0] = GameScreen.meshes.getFrame(274, false);
                this.frames[1][1] = GameScreen.meshes.getFrame(275, false);
                this.frames[1][2] = GameScreen.meshes.getFrame(273, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(270);
                this.frames[2][1] = GameScreen.meshes.getFrame(271);
                this.frames[2][2] = GameScreen.meshes.getFrame(269);
                this.frames[3][0] = GameScreen.meshes.getFrame(274, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(275, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(273, false);
                break;
            }
            case 7: {
                // Single-column rows, so currentFrame always falls back to column 0 whatever
                // defaultDirection is.
                this.frames = new AnimationCursor[4][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(413);
                this.frames[1][0] = GameScreen.meshes.getFrame(414, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(412);
                this.frames[3][0] = GameScreen.meshes.getFrame(415, false);
                break;
            }
            case 8: {
                // The same first three rows as type 7, without its fourth row.
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(413);
                this.frames[1][0] = GameScreen.meshes.getFrame(414, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(412);
                break;
            }
            case 10: {
                // Rows 2 and 3 share sprite ids, and updateFrames sets row 3 to run backwards.
                this.frames = new AnimationCursor[4][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(311);
                this.frames[0][1] = GameScreen.meshes.getFrame(313);
                this.frames[0][2] = GameScreen.meshes.getFrame(311);
                this.frames[1][0] = GameScreen.meshes.getFrame(316);
                this.frames[1][1] = GameScreen.meshes.getFrame(315);
                this.frames[1][2] = GameScreen.meshes.getFrame(316);
                this.frames[2][0] = GameScreen.meshes.getFrame(312, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(314, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(312, false);
                this.frames[3][0] = GameScreen.meshes.getFrame(312, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(314, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(312, false);
                break;
            }
            case 11: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(398);
                this.frames[1][0] = GameScreen.meshes.getFrame(399);
                break;
            }
            case 12: {
                this.frames = new AnimationCursor[2][3];
                // Column 0 stays null in both rows, so currentFrame with defaultDirection 0
                // returns null for this type.
                this.frames[0][1] = GameScreen.meshes.getFrame(343);
                this.frames[0][2] = GameScreen.meshes.getFrame(340);
                this.frames[1][1] = GameScreen.meshes.getFrame(345);
                this.frames[1][2] = GameScreen.meshes.getFrame(341);
                break;
            }
            case 13: {
                // Two columns only, so defaultDirection 2 falls back to column 0.
                this.frames = new AnimationCursor[2][2];
                this.frames[0][0] = GameScreen.meshes.getFrame(306);
                this.frames[0][1] = GameScreen.meshes.getFrame(307);
                this.frames[1][0] = GameScreen.meshes.getFrame(317);
                this.frames[1][1] = GameScreen.meshes.getFrame(318);
                break;
            }
            case 14: {
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(288);
                this.frames[1][0] = GameScreen.meshes.getFrame(289, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(290);
                break;
            }
            case 15: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(400);
                this.frames[0][1] = GameScreen.meshes.getFrame(400);
                this.frames[0][2] = GameScreen.meshes.getFrame(400);
                this.frames[1][0] = GameScreen.meshes.getFrame(401);
                this.frames[1][1] = GameScreen.meshes.getFrame(401);
                this.frames[1][2] = GameScreen.meshes.getFrame(401);
                break;
            }
            case 16: {
                // Column 0 of every row stays null.
                this.frames = new AnimationCursor[3][3];
                this.frames[0][1] = GameScreen.meshes.getFrame(322);
                this.frames[0][2] = GameScreen.meshes.getFrame(323);
                this.frames[1][1] = GameScreen.meshes.getFrame(326);
                this.frames[1][2] = GameScreen.meshes.getFrame(324);
                this.frames[2][1] = GameScreen.meshes.getFrame(268, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(268, false);
                break;
            }
            case 17: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(361);
                this.frames[0][1] = GameScreen.meshes.getFrame(363);
                this.frames[0][2] = GameScreen.meshes.getFrame(361);
                this.frames[1][0] = GameScreen.meshes.getFrame(361);
                this.frames[1][1] = GameScreen.meshes.getFrame(363);
                this.frames[1][2] = GameScreen.meshes.getFrame(361);
                break;
            }
            case 18: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(362);
                this.frames[0][1] = GameScreen.meshes.getFrame(364);
                this.frames[0][2] = GameScreen.meshes.getFrame(362);
                this.frames[1][0] = GameScreen.meshes.getFrame(362);
                this.frames[1][1] = GameScreen.meshes.getFrame(364);
                this.frames[1][2] = GameScreen.meshes.getFrame(362);
                break;
            }
            case 19: {
                // Rows 0 and 1 show the same single sprite.
                this.frames = new AnimationCursor[5][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(255);
                this.frames[0][1] = GameScreen.meshes.getFrame(255);
                this.frames[0][2] = GameScreen.meshes.getFrame(255);
                this.frames[1][0] = GameScreen.meshes.getFrame(255);
                this.frames[1][1] = GameScreen.meshes.getFrame(255);
                this.frames[1][2] = GameScreen.meshes.getFrame(255);
                this.frames[3][0] = GameScreen.meshes.getFrame(251, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(251, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(251, false);
                this.frames[4][0] = GameScreen.meshes.getFrame(252);
                this.frames[4][1] = GameScreen.meshes.getFrame(252);
                this.frames[4][2] = GameScreen.meshes.getFrame(252);
                this.frames[2][0] = GameScreen.meshes.getFrame(266, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(266, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(266, false);
                break;
            }
            case 20: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(474);
                this.frames[0][1] = GameScreen.meshes.getFrame(474);
                this.frames[0][2] = GameScreen.meshes.getFrame(474);
                this.frames[1][0] = GameScreen.meshes.getFrame(474);
                this.frames[1][1] = GameScreen.meshes.getFrame(474);
                this.frames[1][2] = GameScreen.meshes.getFrame(474);
                break;
            }
            case 21: {
                this.frames = new AnimationCursor[7][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(96);
                this.frames[0][1] = GameScreen.meshes.getFrame(97);
                this.frames[0][2] = GameScreen.meshes.getFrame(95);
                this.frames[1][0] = GameScreen.meshes.getFrame(100);
                this.frames[1][1] = GameScreen.meshes.getFrame(101);
                this.frames[1][2] = GameScreen.meshes.getFrame(99);
                this.frames[3][0] = GameScreen.meshes.getFrame(104);
                this.frames[3][1] = GameScreen.meshes.getFrame(105);
                this.frames[3][2] = GameScreen.meshes.getFrame(103);
                this.frames[2][0] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(437, false);
                this.frames[4][0] = GameScreen.meshes.getFrame(110);
                this.frames[4][1] = GameScreen.meshes.getFrame(109);
                this.frames[4][2] = GameScreen.meshes.getFrame(107);
                this.frames[5][0] = GameScreen.meshes.getFrame(114, false);
                this.frames[5][1] = GameScreen.meshes.getFrame(112, false);
                this.frames[5][2] = GameScreen.meshes.getFrame(111, false);
                this.frames[6][0] = GameScreen.meshes.getFrame(118, false);
                this.frames[6][1] = GameScreen.meshes.getFrame(116, false);
                this.frames[6][2] = GameScreen.meshes.getFrame(115, false);
                break;
            }
            case 23: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(233);
                this.frames[1][0] = GameScreen.meshes.getFrame(233);
                break;
            }
            case 26: {
                // Row 1 stays null. power and radius are copied from the actionDefs entry, which
                // must be non-null here.
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(250);
                this.frames[2][0] = GameScreen.meshes.getFrame(268, false);
                this.power = Constants.actionDefs[8].power;
                this.radius = Constants.actionDefs[8].radius;
                break;
            }
            case 28: {
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(256);
                this.frames[2][0] = GameScreen.meshes.getFrame(268, false);
                this.power = Constants.actionDefs[10].power;
                this.radius = Constants.actionDefs[10].radius;
                break;
            }
            case 29: {
                this.frames = new AnimationCursor[7][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(162);
                this.frames[0][1] = GameScreen.meshes.getFrame(163);
                this.frames[0][2] = GameScreen.meshes.getFrame(161);
                this.frames[1][0] = GameScreen.meshes.getFrame(166);
                this.frames[1][1] = GameScreen.meshes.getFrame(167);
                this.frames[1][2] = GameScreen.meshes.getFrame(165);
                this.frames[3][0] = GameScreen.meshes.getFrame(170, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(171, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(169, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(437, false);
                this.frames[4][0] = GameScreen.meshes.getFrame(174);
                this.frames[4][1] = GameScreen.meshes.getFrame(175);
                this.frames[4][2] = GameScreen.meshes.getFrame(173);
                this.frames[5][0] = GameScreen.meshes.getFrame(178, false);
                this.frames[5][1] = GameScreen.meshes.getFrame(179, false);
                this.frames[5][2] = GameScreen.meshes.getFrame(177, false);
                this.frames[6][0] = GameScreen.meshes.getFrame(182, false);
                this.frames[6][1] = GameScreen.meshes.getFrame(183, false);
                this.frames[6][2] = GameScreen.meshes.getFrame(181, false);
                // Also gives this type one action slot holding actionDefs[12].
                this.initSingleAction(12);
                break;
            }
            case 30: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(228);
                this.frames[1][0] = GameScreen.meshes.getFrame(228);
                break;
            }
            case 32: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(231);
                this.frames[1][0] = GameScreen.meshes.getFrame(231);
                break;
            }
            case 33: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(229);
                this.frames[1][0] = GameScreen.meshes.getFrame(229);
                break;
            }
            case 34: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(230);
                this.frames[1][0] = GameScreen.meshes.getFrame(230);
                break;
            }
            case 35: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(225);
                this.frames[0][1] = GameScreen.meshes.getFrame(226);
                this.frames[0][2] = GameScreen.meshes.getFrame(225);
                this.frames[1][0] = GameScreen.meshes.getFrame(222);
                this.frames[1][1] = GameScreen.meshes.getFrame(224);
                this.frames[1][2] = GameScreen.meshes.getFrame(222);
                this.frames[2][0] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(437, false);
                break;
            }
            case 36: {
                // Row 1 stays null, and rows 5 and 6 share the same sprite ids.
                this.frames = new AnimationCursor[10][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(135);
                this.frames[0][1] = GameScreen.meshes.getFrame(141);
                this.frames[0][2] = GameScreen.meshes.getFrame(134);
                this.frames[3][0] = GameScreen.meshes.getFrame(139, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(138, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(137, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(437, false);
                this.frames[4][0] = GameScreen.meshes.getFrame(143);
                this.frames[4][1] = GameScreen.meshes.getFrame(145);
                this.frames[4][2] = GameScreen.meshes.getFrame(131);
                this.frames[5][0] = GameScreen.meshes.getFrame(148, false);
                this.frames[5][1] = GameScreen.meshes.getFrame(150, false);
                this.frames[5][2] = GameScreen.meshes.getFrame(132, false);
                this.frames[6][0] = GameScreen.meshes.getFrame(148, false);
                this.frames[6][1] = GameScreen.meshes.getFrame(150, false);
                this.frames[6][2] = GameScreen.meshes.getFrame(132, false);
                this.frames[7][0] = GameScreen.meshes.getFrame(147, false);
                this.frames[7][1] = GameScreen.meshes.getFrame(146, false);
                this.frames[7][2] = GameScreen.meshes.getFrame(133, false);
                this.frames[8][0] = GameScreen.meshes.getFrame(122);
                this.frames[8][1] = GameScreen.meshes.getFrame(128);
                this.frames[8][2] = GameScreen.meshes.getFrame(119);
                this.frames[9][0] = GameScreen.meshes.getFrame(126, false);
                this.frames[9][1] = GameScreen.meshes.getFrame(125, false);
                this.frames[9][2] = GameScreen.meshes.getFrame(123, false);
                this.initSingleAction(13);
                break;
            }
            case 37: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(156);
                this.frames[0][1] = GameScreen.meshes.getFrame(157);
                this.frames[0][2] = GameScreen.meshes.getFrame(155);
                this.frames[1][0] = GameScreen.meshes.getFrame(156);
                this.frames[1][1] = GameScreen.meshes.getFrame(157);
                this.frames[1][2] = GameScreen.meshes.getFrame(155);
                this.frames[2][0] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(437, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(437, false);
                break;
            }
            case 38: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(192);
                this.frames[0][1] = GameScreen.meshes.getFrame(191);
                this.frames[0][2] = GameScreen.meshes.getFrame(189);
                this.frames[1][0] = GameScreen.meshes.getFrame(196, false);
                this.frames[1][1] = GameScreen.meshes.getFrame(195, false);
                this.frames[1][2] = GameScreen.meshes.getFrame(193, false);
                this.initSingleAction(11);
                break;
            }
            case 39: {
                // Row 0 stays null, so currentFrame returns null while frameIndex is 0.
                this.frames = new AnimationCursor[4][1];
                this.frames[1][0] = GameScreen.meshes.getFrame(207);
                this.frames[3][0] = GameScreen.meshes.getFrame(206, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(208, false);
                break;
            }
            case 40: {
                // Rows 1 and 2 stay null; only rows 0 and 3 have sprites.
                this.frames = new AnimationCursor[4][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(210);
                this.frames[0][1] = GameScreen.meshes.getFrame(211);
                this.frames[0][2] = GameScreen.meshes.getFrame(209);
                this.frames[3][0] = GameScreen.meshes.getFrame(214, false);
                this.frames[3][1] = GameScreen.meshes.getFrame(215, false);
                this.frames[3][2] = GameScreen.meshes.getFrame(213, false);
                this.initSingleAction(14);
                break;
            }
            case 42: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(235);
                this.frames[1][0] = GameScreen.meshes.getFrame(235);
                break;
            }
            case 43: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(234);
                this.frames[1][0] = GameScreen.meshes.getFrame(234);
                break;
            }
            case 44: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(90);
                this.frames[0][1] = GameScreen.meshes.getFrame(91);
                this.frames[0][2] = GameScreen.meshes.getFrame(89);
                this.frames[1][0] = GameScreen.meshes.getFrame(87);
                this.frames[1][1] = GameScreen.meshes.getFrame(83);
                this.frames[1][2] = GameScreen.meshes.getFrame(81);
                this.frames[2][0] = GameScreen.meshes.getFrame(88, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(84, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(82, false);
                break;
            }
            case 45: {
                this.frames = new AnimationCursor[4][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(390);
                this.frames[1][0] = GameScreen.meshes.getFrame(392, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(391);
                this.frames[3][0] = GameScreen.meshes.getFrame(393, false);
                break;
            }
            case 46: {
                this.frames = new AnimationCursor[4][1];
                this.frames[0][0] = GameScreen.meshes.getFrame(288);
                this.frames[1][0] = GameScreen.meshes.getFrame(289, false);
                this.frames[2][0] = GameScreen.meshes.getFrame(290);
                this.frames[3][0] = GameScreen.meshes.getFrame(291, false);
                break;
            }
            case 48: {
                this.frames = new AnimationCursor[2][3];
                // Only column 1 is filled, so defaultDirection 1 or 3 is the only setting that
                // returns a sprite.
                this.frames[0][1] = GameScreen.meshes.getFrame(562);
                this.frames[1][1] = GameScreen.meshes.getFrame(562);
                break;
            }
            case 49: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.meshes.getFrame(557);
                this.frames[1][1] = GameScreen.meshes.getFrame(557);
                break;
            }
            case 50: {
                // Three columns are allocated but only column 0 is filled, so defaultDirection 1,
                // 2 or 3 returns null.
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(238);
                this.frames[1][0] = GameScreen.meshes.getFrame(238);
                break;
            }
            case 51: {
                this.frames = new AnimationCursor[2][3];
                // Column 0 stays null in both rows, as with types 52 and 53.
                this.frames[0][1] = GameScreen.meshes.getFrame(419);
                this.frames[0][2] = GameScreen.meshes.getFrame(417);
                this.frames[1][1] = GameScreen.meshes.getFrame(421);
                this.frames[1][2] = GameScreen.meshes.getFrame(418);
                break;
            }
            case 52: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.meshes.getFrame(431);
                this.frames[0][2] = GameScreen.meshes.getFrame(429);
                this.frames[1][1] = GameScreen.meshes.getFrame(433);
                this.frames[1][2] = GameScreen.meshes.getFrame(430);
                break;
            }
            case 53: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.meshes.getFrame(425);
                this.frames[0][2] = GameScreen.meshes.getFrame(423);
                this.frames[1][1] = GameScreen.meshes.getFrame(427);
                this.frames[1][2] = GameScreen.meshes.getFrame(424);
                break;
            }
            case 54: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.meshes.getFrame(560);
                this.frames[1][1] = GameScreen.meshes.getFrame(560);
                break;
            }
            case 55: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(577);
                this.frames[0][1] = GameScreen.meshes.getFrame(577);
                this.frames[0][2] = GameScreen.meshes.getFrame(577);
                this.frames[1][0] = GameScreen.meshes.getFrame(577);
                this.frames[1][1] = GameScreen.meshes.getFrame(577);
                this.frames[1][2] = GameScreen.meshes.getFrame(577);
                this.frames[2][0] = GameScreen.meshes.getFrame(268, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(268, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(268, false);
                // Uses the same actionDefs entry as types 28 and 56 for power and radius.
                this.power = Constants.actionDefs[10].power;
                this.radius = Constants.actionDefs[10].radius;
                break;
            }
            case 56: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.meshes.getFrame(578);
                this.frames[0][1] = GameScreen.meshes.getFrame(578);
                this.frames[0][2] = GameScreen.meshes.getFrame(578);
                this.frames[1][0] = GameScreen.meshes.getFrame(578);
                this.frames[1][1] = GameScreen.meshes.getFrame(578);
                this.frames[1][2] = GameScreen.meshes.getFrame(578);
                this.frames[2][0] = GameScreen.meshes.getFrame(268, false);
                this.frames[2][1] = GameScreen.meshes.getFrame(268, false);
                this.frames[2][2] = GameScreen.meshes.getFrame(268, false);
                this.power = Constants.actionDefs[10].power;
                this.radius = Constants.actionDefs[10].radius;
            }
        }
    }

    // Sets the row-3 animations to play backwards from their last frame.
    public final void updateFrames() {
        // Only types 6, 9 and 10 are handled. Each has a three-column row 3 from initFrameSet,
        // which must have run first. Any other type returns with nothing changed.
        switch (this.type) {
            case 6: {
                for (int i = 0; i < 3; i++) {
                    this.frames[3][i].setReverse();
                    // Frame count minus one is the last index, so a five-frame cursor starts at
                    // index 4.
                    this.frames[3][i].setFrameIndex(this.frames[3][i].getFrameCount() - 1);
                }
                break;
            }
            case 9: {
                for (int i = 0; i < 3; i++) {
                    this.frames[3][i].setReverse();
                    this.frames[3][i].setFrameIndex(this.frames[3][i].getFrameCount() - 1);
                }
                break;
            }
            case 10: {
                for (int i = 0; i < 3; i++) {
                    this.frames[3][i].setReverse();
                    this.frames[3][i].setFrameIndex(this.frames[3][i].getFrameCount() - 1);
                }
                break;
            }
        }
    }

    /**
     * Gives the fighter one action slot holding actionDefs[actionType], a zero counter and a count
     * of -1. applyStat reads slotCounts[1] to [3], so it needs the four-slot layout of types 0 to
     * 2 rather than this one.
     */
    private void initSingleAction(int actionType) {
        this.actions = new ActionDef[1];
        this.actions[0] = Constants.actionDefs[actionType];
        this.counters = new int[1];
        this.counters[0] = 0;
        this.slotCounts = new byte[1];
        this.slotCounts[0] = -1;
    }

    /**
     * Builds a 3 by 3 table from sprite ids, leaving any slot marked -1 null. Rows 0 and 1 pass
     * true to getFrame, and row 2 passes false. coords needs at least 3 by 3 entries.
     */
    public final void loadFrames(int[][] coords) {
        // Any previous table is replaced, including one built by initFrameSet. The actions and
        // slot arrays are left as they are.
        this.frames = new AnimationCursor[3][3];
        int i = 0;
        while (i < 3) {
            int j = 0;
            while (j < 3) {
                // With a row such as {5, 6, -1}, frames[0][2] stays null, and currentFrame returns
                // that null for column 2.
                if (coords[i][j] != -1) {
                    this.frames[i][j] = GameScreen.meshes.getFrame(coords[i][j], i != 2);
                }
                ++j;
            }
            ++i;
        }
    }
}
