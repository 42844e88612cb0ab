/**
 * Routes interaction events to ItemSlot handlers attached to fighters
 * and to tile map cells.
 *
 * ItemSlots are taken from a fixed pool. When an event arrives, the
 * matching handlers are searched and the first match is executed by
 * the interpreter.
 */
public final class EventRouter {

    /** The bytecode interpreter that executes ItemSlot event code. */
    public static GameInterpreter interpreter;

    /** Pool of ItemSlots indexed by slot number (max 64). */
    private static ItemSlot[] slots;
    private static int slotCount;

    /** Tile map used for cell and linked-fighter lookups. */
    private static TileMap map;

    /**
     * Initializes slot lookup table and GameInterpreter.
     */
    public static final void init(TileMap tileMap) {
        map = tileMap;
        interpreter = new GameInterpreter();
        interpreter.allocate();
        slots = new ItemSlot[64];
        // Slot 0 stays null, so a cell value of 0 means no handler is registered; routeToCell tests
        // for that null.
        slots[0] = null;
        for (int i = 1; i < 64; i++) {
            slots[i] = new ItemSlot();
        }
        slotCount = 1;
    }

    /**
     * Allocates a new ItemSlot from the pool.
     * Returns null if the pool is exhausted (max 64).
     */
    public static final ItemSlot acquireSlot() {
        if (slotCount < 64) {
            ItemSlot slot = slots[slotCount];
            // kind records the pool index, so a slot's number can be used to find it in slots.
            slot.kind = slotCount;
            slotCount++;
            return slot;
        }
        return null;
    }

    // ---- Dispatch ----

    /**
     * Routes an event by its high bits.
     * 0x4000000: handlers of the fighter given by valueB
     * 0x10000000: handlers at the cell packed in valueC, then re-links the fighter given by valueB
     * 0x20000000: handlers of the fighter given by valueC, only when the low bits equal 2
     */
    public static final void dispatch(PackedId event) {
        int high = event.getHighBits();
        int low = event.getLowBits();

        switch (high) {
            case 0x4000000:
                // Any of low bits 1-3 set stores valueC for the interpreter before the fighter's
                // handlers run.
                if ((event.getLowBits() & 0xE) != 0) {
                    GameInterpreter.scratchB = event.valueC;
                }
                tryNode(high, low, WorldState.get(event.valueB));
                break;

            case 0x10000000: {
                int actorIdx = event.valueC;
                GameInterpreter.scratchB = event.valueB;
                if (routeToCell(high, low, PackedId.highWord(actorIdx),
                        PackedId.lowWord(actorIdx), event.valueB)
                        && (low & 0x7F) != 0) {
                    Fighter triggerer = WorldState.get(event.valueB);
                    if (triggerer.gravity != 0) {
                        Fighter linkedFighter = WorldState.get(triggerer.gravity);
                        map.relinkObject(linkedFighter);
                        // Types 6, 55 and 56 are handled symmetrically: whichever of the pair has
                        // one of these types gets direction 0, and the other gets 5 unless its
                        // direction is 2.
                        if (triggerer.type != 6 && triggerer.type != 55 && triggerer.type != 56) {
                            if (linkedFighter.type == 6 || linkedFighter.type == 55 || linkedFighter.type == 56) {
                                linkedFighter.setDirection(0);
                                map.relinkObject(triggerer);
                                if (triggerer.direction != 2) {
                                    triggerer.setDirection(5);
                                }
                            }
                        } else {
                            map.relinkObject(triggerer);
                            triggerer.setDirection(0);
                            if (linkedFighter.direction != 2) {
                                linkedFighter.setDirection(5);
                            }
                        }
                    } else {
                        map.relinkObject(triggerer);
                        if (triggerer.direction != 2) {
                            triggerer.setDirection(0);
                        }
                    }
                }
                break;
            }

            case 0x20000000:
                if (event.getLowBits() == 2) {
                    tryNode(high, low, WorldState.get(event.valueC));
                }
                break;
        }
    }

    /**
     * Dispatch to the fighter's own ItemSlots.
     * Executes the first slot whose filter matches. Returns true if handled.
     */
    private static boolean tryNode(int high, int low, Fighter target) {
        if (target.effects != null) {
            switch (target.type) {
                case 7:
                case 8:
                case 14:
                    // For types 7, 8 and 14, a frameIndex of 1 after a match blocks later events
                    // until it is reset elsewhere.
                    if (target.frameIndex == 0) {
                        for (int i = 0; i < target.effects.length; i++) {
                            if (tryHandle(high, low, target.effects[i], target.subState)) {
                                target.frameIndex = 1;
                                target.currentFrame().setFrameIndex(0);
                                return true;
                            }
                        }
                    }
                    break;

                case 46:
                default:
                    for (int i = 0; i < target.effects.length; i++) {
                        if (tryHandle(high, low, target.effects[i], target.subState)) {
                            return true;
                        }
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Tests one ItemSlot against the event and runs its code on a match.
     *
     * Matches when:
     *   - high equals the filter's bits above the low 22, and
     *   - low shares a bit with the filter's low 22 bits, or both are zero
     */
    private static boolean tryHandle(int high, int low, ItemSlot eventHandler, int actorIdx) {
        int slotMatch = eventHandler.amount;

        // For example filter 0x4000003 matches high 0x4000000 when low has bit 0 or 1 set. A
        // filter with no low bits matches only when low is 0.
        if (high == (slotMatch & ~0x3FFFFF) && (low == 0 && (slotMatch & 0x3FFFFF) == 0
                || (low & (slotMatch & 0x3FFFFF)) != 0)) {
            try {
                GameInterpreter.scratchA = actorIdx;
                // An exception thrown while running the handler counts as unhandled, so the search
                // continues with the next slot.
                interpreter.callFunction(eventHandler.level, false);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Cell dispatch: first the ItemSlot registered at the cell, then the
     * chain of fighters linked to the cell, skipping the fighter given by referenceIndex.
     * Returns true if any handler consumed the event.
     */
    private static boolean routeToCell(int high, int low, int cellX, int cellY, int referenceIndex) {
        ItemSlot ie = slots[map.getHandlerSlot(cellX, cellY)];
        if (ie != null && tryHandle(high, low, ie, 0)) {
            return true;
        } else {
            boolean result = false;

            // Walks the cell's linked fighters until one handles the event. The fighter whose
            // subState equals referenceIndex is skipped, and a null from WorldState ends the walk.
            for (Fighter fighter = WorldState.get(map.getLayerTwo(cellX, cellY));
                 fighter != null
                         && (referenceIndex == fighter.subState || !(result = tryNode(high, low, fighter)));
                 fighter = WorldState.get(map.getNextLink(fighter.subState))) {
            }

            return result;
        }
    }
}
