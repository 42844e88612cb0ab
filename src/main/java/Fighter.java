public final class Fighter {
    public int type;
    public int subState;
    public int flags;
    public int direction;
    public int frameIndex;
    public AnimationCursor[][] frames;
    public ActionDef[] targets;
    public int[] counters;
    public byte[] slotCounts;
    public int activeSlot;
    public int pending;
    public int[][] coordinates;
    public int level = 0;
    public boolean alive = true;
    public int damage;
    public int hp;
    public int maxHp;
    public int attack;
    public int gridX;
    public int gridY;
    public int anchorX;
    public int anchorY;
    public int offsetX;
    public int offsetY;
    public int speed;
    public int ticks;
    public int startX;
    public int startY;
    public int originX;
    public int originY;
    public int timeLimit;
    public int spriteOffset;
    public int gravity;
    public Fighter owner;
    public Fighter partner;
    public int[][] stats;
    public int layer;
    public int mode;
    public ItemSlot[] effects;
    public int moveCount;
    public int waitTime;
    public int lastTick;
    public int nextPhase;
    public int extra;
    public int spriteBase;
    public byte defaultDirection;
    public byte auxiliary;

    /**
     * Returns every field to its starting value. level 0 and alive true match the field
     * initialisers, and the arrays and links become null until initFrameSet or loadFrames runs
     * again.
     */
    public final void reset() {
        this.type = 0;
        this.subState = 0;
        this.flags = 0;
        this.direction = 0;
        this.frameIndex = 0;
        this.frames = (AnimationCursor[][])null;
        this.targets = null;
        this.counters = null;
        this.slotCounts = null;
        this.activeSlot = 0;
        this.stats = (int[][])null;
        this.layer = 0;
        this.pending = 0;
        this.coordinates = (int[][])null;
        this.level = 0;
        this.alive = true;
        this.hp = 0;
        this.damage = 0;
        this.maxHp = 0;
        this.attack = 0;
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
        this.timeLimit = 0;
        this.gravity = 0;
        this.owner = null;
        this.partner = null;
        this.mode = 0;
        this.effects = null;
        this.moveCount = 0;
        this.waitTime = 0;
        this.lastTick = 0;
        this.nextPhase = 0;
        this.extra = 0;
        this.spriteBase = 0;
        this.defaultDirection = (byte)0;
        this.auxiliary = (byte)0;
    }

    /**
     * Puts the fighter on a cell and makes that cell the start, origin and anchor too. The offset
     * of 4 places it mid-cell on the 8-pixel grid, so cell 3 gives pixel 28.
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
        this.offsetX = 4;
        this.offsetY = 4;
    }

    /**
     * Only types 0, 1 and 2 count as valid. These are also the only types that initFrameSet gives
     * four target slots and a timeLimit.
     */
    public final boolean isValidKind() {
        if (this.type != 0 && this.type != 1 && this.type != 2) {
            return false;
        }
        return true;
    }

    /**
     * An 8-pixel cell plus the offset inside it. For example, gridX 2 with offsetX 4 gives 20.
     */
    public final int getPixelX() {
        return this.gridX * 8 + this.offsetX;
    }

    public final int getPixelY() {
        return this.gridY * 8 + this.offsetY;
    }

    /**
     * Fixed rows exist for some types. All other types use bit 2 of flags to choose between row 49
     * and row 33.
     */
    public final int getSpriteRow() {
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
     * The horizontal difference wins over the vertical one. The result is 1 for a target to the
     * right, 3 for left, 2 for a larger y, and 0 for a smaller y. On the same cell it keeps
     * defaultDirection.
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
     * Returns the cursor for the current row and facing. facing 3 reuses column 1. A row narrower
     * than the facing falls back to column 0. This returns null when frameIndex is past the last
     * row, and it can also return null for a slot that initFrameSet never filled.
     */
    public final AnimationCursor currentFrame() {
        byte dir = this.defaultDirection == 3 ? (byte)1 : this.defaultDirection;
        if (this.frameIndex < this.frames.length) {
            if (dir > this.frames[this.frameIndex].length - 1) {
                dir = 0;
            }
            return this.frames[this.frameIndex][dir];
        }
        return null;
    }

    /**
     * Adds delta of an item or stat to one of the four per-slot counters and shows the result as a
     * list message. Types 0, 1 and 2 each map three action kinds to slots 1 to 3, and every other
     * action lands in slot 0. slotCounts must be non-null, so this only fits fighters that
     * initFrameSet gave four slots.
     */
    public final void applyStat(int statId, byte delta) {
        ActionDef action = Constants.actionDefs[statId];
        int offset = 0;
        int maxCap = 0;
        boolean emptySlots = true;
        // Slot 0 is not checked here. emptySlots is true only while slots 1 to 3 all hold zero,
        // and it is read before the counter changes below.
        int i = 1;
        while (i < 4) {
            if (this.slotCounts[i] != 0) {
                emptySlots = false;
                break;
            }
            ++i;
        }
        // A non-null action picks both the slot and the cap. An action kind not listed for this
        // type keeps offset 0 and cap 0.
        if (action != null) {
            switch (this.type) {
                case 0: {
                    switch (action.kind) {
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
            // Only the first action that lands in a slot is remembered. A later action of the same
            // kind leaves the stored ActionDef in place.
            if (offset > 0 && this.targets[offset] == null) {
                this.targets[offset] = Constants.actionDefs[statId];
            }
        } else {
            // With no action, the count goes to slot 0. The cap is 3 for type 0, 20 for type 2,
            // and 0 for every other type.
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
        // A negative delta replaces the counter instead of adding to it, and it skips the cap. The
        // message then shows the slot name without an amount.
        if (delta < 0) {
            this.slotCounts[offset] = delta;
            // The text id is 9 + type * 4 + offset, so each type owns four ids. For example, type
            // 1 with offset 2 uses id 15.
            GameScreen.showList(0, null, GameScreen.getText(9 + (this.type * 4 + offset)), -1, -1);
        } else {
            // This clamps the gain so the counter ends at maxCap at most. For example, a count of
            // 2 with cap 3 and delta 5 becomes delta 1.
            if (this.slotCounts[offset] + delta > maxCap) {
                delta = (byte)(maxCap - this.slotCounts[offset]);
            }
            // When the slot is already full, or delta was 0, the method returns with no message
            // and no change of active slot.
            if (delta == 0) {
                return;
            }
            this.slotCounts[offset] += delta;
            GameScreen.showList(0, null, new StringBuffer().append(GameScreen.getText(9 + (this.type * 4 + offset))).append(" X").append(delta).toString(), -1, -1);
        }
        // When the fighter gets its first count in slots 1 to 3, that slot becomes active. Slot 0
        // never becomes active here.
        if (offset != 0 && emptySlots) {
            this.activeSlot = offset;
            // WorldState.solidObject, or its partner when it is not of type 0, 1 or 2, decides
            // whether this fighter is the one whose selection state is reset.
            Fighter best = WorldState.solidObject;
            if (!best.isValidKind()) {
                best = best.partner;
            }
            if (best == this) {
                GameScreen.resetBlinkState();
                GameScreen.selectedSlot = GameScreen.defaultSlot;
            }
        }
    }

    /**
     * Maps a direction or action code to an animation row and always stores dir. Type 6, and type
     * 0 while it is in row 6, keep their current row, so only direction changes for them.
     */
    public final void setDirection(int dir) {
        if (this.type != 6 && (this.type != 0 || this.frameIndex != 6)) {
            switch (dir) {
                // Codes 0 and 4 share row 0.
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
                    // action, so targets[activeSlot] must be non-null. A kind that is not listed
                    // leaves frameIndex as it was.
                    if (this.type == 1) {
                        switch (this.targets[this.activeSlot].kind) {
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
                        switch (this.targets[this.activeSlot].kind) {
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
                    this.frameIndex = 3;
                    break;
                }
                case 5: {
                    // Code 5 depends on the current row: row 5 moves to 9, and any other row moves
                    // to 10.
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
     * Builds the animation table for the current type. Rows are animation states and columns are
     * facings, read by currentFrame. Slots that are not assigned stay null, and a type that is not
     * listed keeps its old frames. type must be set before this is called.
     */
    public final void initFrameSet() {
        switch (this.type) {
            case 0: {
                // Types 0, 1 and 2 also get four action slots and counters plus a timeLimit of
                // 1000, which applyStat and setDirection depend on.
                this.frames = new AnimationCursor[8][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(13);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(14);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(12);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(21, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(21, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(21, false);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(17);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(18);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(16);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(22);
                this.frames[2][1] = GameScreen.spriteLoader.loadCursor(22);
                this.frames[2][2] = GameScreen.spriteLoader.loadCursor(22);
                this.frames[4][0] = GameScreen.spriteLoader.loadCursor(0);
                this.frames[4][1] = GameScreen.spriteLoader.loadCursor(4);
                this.frames[4][2] = GameScreen.spriteLoader.loadCursor(13);
                this.frames[5][0] = GameScreen.spriteLoader.loadCursor(1);
                this.frames[5][1] = GameScreen.spriteLoader.loadCursor(5);
                this.frames[5][2] = GameScreen.spriteLoader.loadCursor(13);
                this.frames[6][0] = GameScreen.spriteLoader.loadCursor(20);
                this.frames[6][1] = GameScreen.spriteLoader.loadCursor(20);
                this.frames[6][2] = GameScreen.spriteLoader.loadCursor(20);
                this.frames[7][0] = GameScreen.spriteLoader.buildCursor(7, false);
                this.frames[7][1] = GameScreen.spriteLoader.buildCursor(8, false);
                this.frames[7][2] = GameScreen.spriteLoader.buildCursor(6, false);
                this.targets = new ActionDef[4];
                this.counters = new int[4];
                this.slotCounts = new byte[4];
                this.timeLimit = 1000;
                break;
            }
            case 9: {
                this.frames = new AnimationCursor[5][3];
                this.frames[4][0] = GameScreen.spriteLoader.loadCursor(300);
                this.frames[4][1] = GameScreen.spriteLoader.loadCursor(303);
                this.frames[4][2] = GameScreen.spriteLoader.loadCursor(300);
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(309);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(310);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(309);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(302);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(305);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(302);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(301, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(304, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(301, false);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(301, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(304, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(301, false);
                break;
            }
            case 47: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(162);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(163);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(161);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(162);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(163);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(161);
                break;
            }
            case 1: {
                this.frames = new AnimationCursor[11][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(24);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(25);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(23);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(59, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(59, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(59, false);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(28);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(29);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(27);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(60);
                this.frames[2][1] = GameScreen.spriteLoader.loadCursor(60);
                this.frames[2][2] = GameScreen.spriteLoader.loadCursor(60);
                this.frames[6][0] = GameScreen.spriteLoader.loadCursor(34);
                this.frames[6][1] = GameScreen.spriteLoader.loadCursor(32);
                this.frames[6][2] = GameScreen.spriteLoader.loadCursor(31);
                this.frames[10][0] = GameScreen.spriteLoader.loadCursor(54);
                this.frames[10][1] = GameScreen.spriteLoader.loadCursor(52);
                this.frames[10][2] = GameScreen.spriteLoader.loadCursor(51);
                this.frames[5][0] = GameScreen.spriteLoader.loadCursor(38);
                this.frames[5][1] = GameScreen.spriteLoader.loadCursor(36);
                this.frames[5][2] = GameScreen.spriteLoader.loadCursor(35);
                this.frames[9][0] = GameScreen.spriteLoader.loadCursor(58);
                this.frames[9][1] = GameScreen.spriteLoader.loadCursor(56);
                this.frames[9][2] = GameScreen.spriteLoader.loadCursor(55);
                this.frames[4][0] = GameScreen.spriteLoader.buildCursor(42, false);
                this.frames[4][1] = GameScreen.spriteLoader.buildCursor(40, false);
                this.frames[4][2] = GameScreen.spriteLoader.buildCursor(39, false);
                this.frames[7][0] = GameScreen.spriteLoader.buildCursor(50, false);
                this.frames[7][1] = GameScreen.spriteLoader.buildCursor(49, false);
                this.frames[7][2] = GameScreen.spriteLoader.buildCursor(47, false);
                this.frames[8][0] = GameScreen.spriteLoader.buildCursor(46, false);
                this.frames[8][1] = GameScreen.spriteLoader.buildCursor(45, false);
                this.frames[8][2] = GameScreen.spriteLoader.buildCursor(43, false);
                this.targets = new ActionDef[4];
                this.counters = new int[4];
                this.slotCounts = new byte[4];
                this.timeLimit = 1000;
                break;
            }
            case 2: {
                this.frames = new AnimationCursor[7][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(62);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(63);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(61);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(93, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(93, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(93, false);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(66);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(67);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(65);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(94);
                this.frames[2][1] = GameScreen.spriteLoader.loadCursor(94);
                this.frames[2][2] = GameScreen.spriteLoader.loadCursor(94);
                this.frames[4][0] = GameScreen.spriteLoader.buildCursor(72, false);
                this.frames[4][1] = GameScreen.spriteLoader.buildCursor(70, false);
                this.frames[4][2] = GameScreen.spriteLoader.buildCursor(69, false);
                this.frames[5][0] = GameScreen.spriteLoader.buildCursor(76, false);
                this.frames[5][1] = GameScreen.spriteLoader.buildCursor(74, false);
                this.frames[5][2] = GameScreen.spriteLoader.buildCursor(73, false);
                this.frames[6][0] = GameScreen.spriteLoader.buildCursor(80, false);
                this.frames[6][1] = GameScreen.spriteLoader.buildCursor(78, false);
                this.frames[6][2] = GameScreen.spriteLoader.buildCursor(77, false);
                this.targets = new ActionDef[4];
                this.counters = new int[4];
                this.slotCounts = new byte[4];
                this.timeLimit = 1000;
                break;
            }
            case 4: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(389);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(389);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(389);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(385);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(387);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(384);
                break;
            }
            case 6: {
                this.frames = new AnimationCursor[4][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(278);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(280);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(277);
                this.frames[1][0] = GameScreen.spriteLoader.buildCursor(274, false);
                this.frames[1][1] = GameScreen.spriteLoader.buildCursor(275, false);
                this.frames[1][2] = GameScreen.spriteLoader.buildCursor(273, false);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(270);
                this.frames[2][1] = GameScreen.spriteLoader.loadCursor(271);
                this.frames[2][2] = GameScreen.spriteLoader.loadCursor(269);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(274, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(275, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(273, false);
                break;
            }
            case 7: {
                // These single-column types ignore facing, because currentFrame falls back to
                // column 0.
                this.frames = new AnimationCursor[4][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(413);
                this.frames[1][0] = GameScreen.spriteLoader.buildCursor(414, false);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(412);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(415, false);
                break;
            }
            case 8: {
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(413);
                this.frames[1][0] = GameScreen.spriteLoader.buildCursor(414, false);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(412);
                break;
            }
            case 10: {
                this.frames = new AnimationCursor[4][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(311);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(313);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(311);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(316);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(315);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(316);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(312, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(314, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(312, false);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(312, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(314, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(312, false);
                break;
            }
            case 11: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(398);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(399);
                break;
            }
            case 12: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(343);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(340);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(345);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(341);
                break;
            }
            case 13: {
                this.frames = new AnimationCursor[2][2];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(306);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(307);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(317);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(318);
                break;
            }
            case 14: {
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(288);
                this.frames[1][0] = GameScreen.spriteLoader.buildCursor(289, false);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(290);
                break;
            }
            case 15: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(400);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(400);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(400);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(401);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(401);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(401);
                break;
            }
            case 16: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(322);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(323);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(326);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(324);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(268, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(268, false);
                break;
            }
            case 17: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(361);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(363);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(361);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(361);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(363);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(361);
                break;
            }
            case 18: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(362);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(364);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(362);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(362);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(364);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(362);
                break;
            }
            case 19: {
                this.frames = new AnimationCursor[5][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(255);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(255);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(255);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(255);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(255);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(255);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(251, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(251, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(251, false);
                this.frames[4][0] = GameScreen.spriteLoader.loadCursor(252);
                this.frames[4][1] = GameScreen.spriteLoader.loadCursor(252);
                this.frames[4][2] = GameScreen.spriteLoader.loadCursor(252);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(266, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(266, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(266, false);
                break;
            }
            case 20: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(474);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(474);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(474);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(474);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(474);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(474);
                break;
            }
            case 21: {
                this.frames = new AnimationCursor[7][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(96);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(97);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(95);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(100);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(101);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(99);
                this.frames[3][0] = GameScreen.spriteLoader.loadCursor(104);
                this.frames[3][1] = GameScreen.spriteLoader.loadCursor(105);
                this.frames[3][2] = GameScreen.spriteLoader.loadCursor(103);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[4][0] = GameScreen.spriteLoader.loadCursor(110);
                this.frames[4][1] = GameScreen.spriteLoader.loadCursor(109);
                this.frames[4][2] = GameScreen.spriteLoader.loadCursor(107);
                this.frames[5][0] = GameScreen.spriteLoader.buildCursor(114, false);
                this.frames[5][1] = GameScreen.spriteLoader.buildCursor(112, false);
                this.frames[5][2] = GameScreen.spriteLoader.buildCursor(111, false);
                this.frames[6][0] = GameScreen.spriteLoader.buildCursor(118, false);
                this.frames[6][1] = GameScreen.spriteLoader.buildCursor(116, false);
                this.frames[6][2] = GameScreen.spriteLoader.buildCursor(115, false);
                break;
            }
            case 23: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(233);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(233);
                break;
            }
            case 26: {
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(250);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(268, false);
                // This copies the sprite offset and base from a fixed action entry. Types 28, 55
                // and 56 use entry 10 instead.
                this.spriteOffset = Constants.actionDefs[8].spriteOffset;
                this.spriteBase = Constants.actionDefs[8].spriteBase;
                break;
            }
            case 28: {
                this.frames = new AnimationCursor[3][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(256);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(268, false);
                this.spriteOffset = Constants.actionDefs[10].spriteOffset;
                this.spriteBase = Constants.actionDefs[10].spriteBase;
                break;
            }
            case 29: {
                this.frames = new AnimationCursor[7][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(162);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(163);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(161);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(166);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(167);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(165);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(170, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(171, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(169, false);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[4][0] = GameScreen.spriteLoader.loadCursor(174);
                this.frames[4][1] = GameScreen.spriteLoader.loadCursor(175);
                this.frames[4][2] = GameScreen.spriteLoader.loadCursor(173);
                this.frames[5][0] = GameScreen.spriteLoader.buildCursor(178, false);
                this.frames[5][1] = GameScreen.spriteLoader.buildCursor(179, false);
                this.frames[5][2] = GameScreen.spriteLoader.buildCursor(177, false);
                this.frames[6][0] = GameScreen.spriteLoader.buildCursor(182, false);
                this.frames[6][1] = GameScreen.spriteLoader.buildCursor(183, false);
                this.frames[6][2] = GameScreen.spriteLoader.buildCursor(181, false);
                // This gives the type one fixed action whose count starts at -1.
                this.initSingleTarget(12);
                break;
            }
            case 30: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(228);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(228);
                break;
            }
            case 32: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(231);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(231);
                break;
            }
            case 33: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(229);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(229);
                break;
            }
            case 34: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(230);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(230);
                break;
            }
            case 35: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(225);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(226);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(225);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(222);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(224);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(222);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(437, false);
                break;
            }
            case 36: {
                this.frames = new AnimationCursor[10][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(135);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(141);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(134);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(139, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(138, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(137, false);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[4][0] = GameScreen.spriteLoader.loadCursor(143);
                this.frames[4][1] = GameScreen.spriteLoader.loadCursor(145);
                this.frames[4][2] = GameScreen.spriteLoader.loadCursor(131);
                this.frames[5][0] = GameScreen.spriteLoader.buildCursor(148, false);
                this.frames[5][1] = GameScreen.spriteLoader.buildCursor(150, false);
                this.frames[5][2] = GameScreen.spriteLoader.buildCursor(132, false);
                this.frames[6][0] = GameScreen.spriteLoader.buildCursor(148, false);
                this.frames[6][1] = GameScreen.spriteLoader.buildCursor(150, false);
                this.frames[6][2] = GameScreen.spriteLoader.buildCursor(132, false);
                this.frames[7][0] = GameScreen.spriteLoader.buildCursor(147, false);
                this.frames[7][1] = GameScreen.spriteLoader.buildCursor(146, false);
                this.frames[7][2] = GameScreen.spriteLoader.buildCursor(133, false);
                this.frames[8][0] = GameScreen.spriteLoader.loadCursor(122);
                this.frames[8][1] = GameScreen.spriteLoader.loadCursor(128);
                this.frames[8][2] = GameScreen.spriteLoader.loadCursor(119);
                this.frames[9][0] = GameScreen.spriteLoader.buildCursor(126, false);
                this.frames[9][1] = GameScreen.spriteLoader.buildCursor(125, false);
                this.frames[9][2] = GameScreen.spriteLoader.buildCursor(123, false);
                this.initSingleTarget(13);
                break;
            }
            case 37: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(156);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(157);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(155);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(156);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(157);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(155);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(437, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(437, false);
                break;
            }
            case 38: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(192);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(191);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(189);
                this.frames[1][0] = GameScreen.spriteLoader.buildCursor(196, false);
                this.frames[1][1] = GameScreen.spriteLoader.buildCursor(195, false);
                this.frames[1][2] = GameScreen.spriteLoader.buildCursor(193, false);
                this.initSingleTarget(11);
                break;
            }
            case 39: {
                this.frames = new AnimationCursor[4][1];
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(207);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(206, false);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(208, false);
                break;
            }
            case 40: {
                this.frames = new AnimationCursor[4][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(210);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(211);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(209);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(214, false);
                this.frames[3][1] = GameScreen.spriteLoader.buildCursor(215, false);
                this.frames[3][2] = GameScreen.spriteLoader.buildCursor(213, false);
                this.initSingleTarget(14);
                break;
            }
            case 42: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(235);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(235);
                break;
            }
            case 43: {
                this.frames = new AnimationCursor[2][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(234);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(234);
                break;
            }
            case 44: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(90);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(91);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(89);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(87);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(83);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(81);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(88, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(84, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(82, false);
                break;
            }
            case 45: {
                this.frames = new AnimationCursor[4][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(390);
                this.frames[1][0] = GameScreen.spriteLoader.buildCursor(392, false);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(391);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(393, false);
                break;
            }
            case 46: {
                this.frames = new AnimationCursor[4][1];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(288);
                this.frames[1][0] = GameScreen.spriteLoader.buildCursor(289, false);
                this.frames[2][0] = GameScreen.spriteLoader.loadCursor(290);
                this.frames[3][0] = GameScreen.spriteLoader.buildCursor(291, false);
                break;
            }
            case 48: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(562);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(562);
                break;
            }
            case 49: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(557);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(557);
                break;
            }
            case 50: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(238);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(238);
                break;
            }
            case 51: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(419);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(417);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(421);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(418);
                break;
            }
            case 52: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(431);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(429);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(433);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(430);
                break;
            }
            case 53: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(425);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(423);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(427);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(424);
                break;
            }
            case 54: {
                this.frames = new AnimationCursor[2][3];
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(560);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(560);
                break;
            }
            case 55: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(577);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(577);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(577);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(577);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(577);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(577);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(268, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(268, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(268, false);
                this.spriteOffset = Constants.actionDefs[10].spriteOffset;
                this.spriteBase = Constants.actionDefs[10].spriteBase;
                break;
            }
            case 56: {
                this.frames = new AnimationCursor[3][3];
                this.frames[0][0] = GameScreen.spriteLoader.loadCursor(578);
                this.frames[0][1] = GameScreen.spriteLoader.loadCursor(578);
                this.frames[0][2] = GameScreen.spriteLoader.loadCursor(578);
                this.frames[1][0] = GameScreen.spriteLoader.loadCursor(578);
                this.frames[1][1] = GameScreen.spriteLoader.loadCursor(578);
                this.frames[1][2] = GameScreen.spriteLoader.loadCursor(578);
                this.frames[2][0] = GameScreen.spriteLoader.buildCursor(268, false);
                this.frames[2][1] = GameScreen.spriteLoader.buildCursor(268, false);
                this.frames[2][2] = GameScreen.spriteLoader.buildCursor(268, false);
                this.spriteOffset = Constants.actionDefs[10].spriteOffset;
                this.spriteBase = Constants.actionDefs[10].spriteBase;
            }
        }
    }

    // Resets the row-3 animations and steps each one back by a frame.
    public final void updateFrames() {
        switch (this.type) {
            case 6: {
                for (int i = 0; i < 3; i++) {
                    this.frames[3][i].reset();
                    this.frames[3][i].setFrame(this.frames[3][i].getFrame() - 1);
                }
                break;
            }
            case 9: {
                for (int i = 0; i < 3; i++) {
                    this.frames[3][i].reset();
                    this.frames[3][i].setFrame(this.frames[3][i].getFrame() - 1);
                }
                break;
            }
            case 10: {
                for (int i = 0; i < 3; i++) {
                    this.frames[3][i].reset();
                    this.frames[3][i].setFrame(this.frames[3][i].getFrame() - 1);
                }
                break;
            }
        }
    }

    /**
     * Replaces the four-slot setup with a single slot holding the given action. The count -1 is
     * the starting value that applyStat's negative branch also writes.
     */
    private void initSingleTarget(int actionType) {
        this.targets = new ActionDef[1];
        this.targets[0] = Constants.actionDefs[actionType];
        this.counters = new int[1];
        this.counters[0] = 0;
        this.slotCounts = new byte[1];
        this.slotCounts[0] = -1;
    }

    /**
     * Builds a 3 by 3 table from sprite ids, leaving any slot marked -1 null. Rows 0 and 1 pass
     * true to buildCursor, and row 2 passes false. coords needs at least 3 by 3 entries.
     */
    public final void loadFrames(int[][] coords) {
        this.frames = new AnimationCursor[3][3];
        int i = 0;
        while (i < 3) {
            int j = 0;
            while (j < 3) {
                if (coords[i][j] != -1) {
                    this.frames[i][j] = GameScreen.spriteLoader.buildCursor(coords[i][j], i != 2);
                }
                ++j;
            }
            ++i;
        }
    }
}
