/**
 * Resolves one queued action for a game object and applies its effects to the objects on a tile
 * map. process looks the object up by the id packed in its argument. Objects of certain types run
 * a per-type routine: area scans, single-cell strikes or recruiting. Any other object runs its
 * indexed action, which can set cooldowns, spawn new objects through spawnAction or spawnMarker,
 * or hit neighbouring cells. Every routine finds objects by walking a map cell's chain, starting
 * from getLayerTwo and following getNextLink by subState, and all damage goes through applyDamage.
 * applyDamage puts an object into direction 2 at zero health, and every entry point then skips
 * that object.
 */
public final class ActionResolver {
    /**
     * Set once by the constructor; every scan, insert and relink in this class goes through it.
     */
    private TileMap map;

    public ActionResolver(TileMap m) {
        this.map = m;
    }

    /**
     * valueB names the object and valueC indexes its action arrays, while valueD is read only for
     * action kind 7. The object does nothing if it is missing or already in direction 2.
     */
    public final void process(PackedId packed) {
        int id = packed.valueB;
        Fighter object = WorldState.get(id);
        if (object != null) {
            // Objects in direction 2 are finished and take no further action. applyDamage sets
            // this direction when health reaches 0.
            if (object.direction == 2) {
                return;
            }

            // Each listed type runs its own routine and returns without consuming an action, so
            // its cooldown and slot count stay unchanged.
            switch (object.type) {
                case 19:
                    this.markAdjacent(object);
                    return;
                case 22:
                    this.warnBlocked(object);
                    return;

                case 24:
                case 37:
                    this.strikeTarget(object);
                    return;
                case 25:
                case 26:
                case 41:
                    this.attackArea(object);
                    return;
                case 28:
                case 55:
                case 56:
                    this.explodeArea(object);
                    return;

                case 27:
                    this.explodeArea(object);
                    // A type-27 object is created by spawnAction kind 5, which links it and its
                    // source to each other through partner. Clearing the source's link breaks that
                    // pair once the explosion has run, and this line relies on partner being set.
                    object.partner.partner = null;
                    return;
                case 31:
                    this.bombardTarget(object);
                    return;
                case 39:
                    this.recruitNearby(object);
                    return;
                default:
            }
        }

        // This point is reached when no type case returned: the type is unlisted, or
        // WorldState.get gave null, which leaves no object to act.
        if (object == null) {
            return;
        }
        // actionIndex must be a valid index into actions, counters and slotCounts, because all
        // three are read or written with it.
        int actionIndex = packed.valueC;
        ActionDef action = object.actions[actionIndex];
        object.counters[actionIndex] = action.cooldown;
        // The count only decreases while it is positive, so it never goes below 0: 1 becomes 0 and
        // 0 stays 0. A count of 0 triggers slot reselection below.
        if (object.slotCounts[actionIndex] > 0) {
            --object.slotCounts[actionIndex];
        }

        // Only kind 7 passes the map position from valueD to spawnAction here. Kinds 4 to 6 and 8
        // to 10 only change the actor's state in this method.
        switch (action.kind) {
            case 1:
                object.damage = action.damage;
                object.ticks = action.ticks;
                GameScreen.enqueueSound((byte) 15, (byte) 1);
                break;
            case 2:
                this.map.relinkObject(object);
                this.spawnMarker(object);
                break;
            case 3:
                // hp takes the action's damage value, and frameIndex 6 matters elsewhere:
                // hitEntitiesAt skips a type-0 target while its frameIndex is 6.
                object.hp = action.damage;
                object.frameIndex = 6;
                GameScreen.enqueueSound((byte) 26, (byte) 1);
                break;
            // Kinds 5 and 6 play sound 9 and then fall through, so they also get the direction,
            // frame and relink steps of kinds 4 and 8 to 10.
            case 5:
            case 6:
                GameScreen.enqueueSound((byte) 9, (byte) 1);
            case 4:
            case 8:
            case 9:
            case 10:
                object.setDirection(3);
                object.currentFrame()
                      .setFrameIndex(0);
                this.map.relinkObject(object);
                break;
            // Unlike the kinds above, kind 7 does not set direction 3 before it spawns.
            case 7:
                object.currentFrame()
                      .setFrameIndex(0);
                this.map.relinkObject(object);
                // valueD packs the target x in the high 16 bits and y in the low 16 bits
                this.spawnAction(object, action, packed.valueD >> 16, packed.valueD & '\uffff');
                break;
            case 11:
                object.setDirection(3);
                object.currentFrame()
                      .setFrameIndex(0);
                this.map.relinkObject(object);
                this.propagate(object, action);
        }

        // Reselection runs only when the object is not in direction 3 after the switch and its
        // count for this action has reached 0. When selectNextSlot reports a change, the HUD is
        // redrawn and the selection flash restarts at its full length.
        if (object.direction != 3) {
            if (object.slotCounts[actionIndex] == 0) {
                if (GameScreen.selectNextSlot(true)) {
                    GameScreen.invalidateHud();
                    GameScreen.selectFlash = GameScreen.selectFlashLength;
                }
            }
        }
    }

    /**
     * Hits the actor's own cell and then the one neighbour it faces. Direction 0 is y-1, 1 is x+1,
     * 2 is y+1 and 3 is x-1.
     */
    private void propagate(Fighter object, ActionDef action) {
        if (object == null) {
            return;
        }

        this.hitEntitiesAt(object, action.power, object.gridX, object.gridY, false);

        // For example, an actor at (5,5) facing 1 hits (5,5) and then (6,5). Any other direction
        // value hits only the own cell. Because hitAll is false, each cell takes at most one hit.
        switch (object.defaultDirection) {
            case 0:
                this.hitEntitiesAt(object, action.power, object.gridX, object.gridY - 1, false);
                return;
            case 1:
                this.hitEntitiesAt(object, action.power, object.gridX + 1, object.gridY, false);
                return;
            case 2:
                this.hitEntitiesAt(object, action.power, object.gridX, object.gridY + 1, false);
                return;
            case 3:
                this.hitEntitiesAt(object, action.power, object.gridX - 1, object.gridY, false);
            default:
        }
    }

    private void attackArea(Fighter actor) {
        // The area is a square of side 2*radius+1 centred on the actor. For example,
        // radius 1 at (5,5) covers x and y from 4 to 6. Cells outside the map are passed to
        // the map accessors unchecked.
        int maxX = actor.gridX + actor.radius;
        int maxY = actor.gridY + actor.radius;

        for (int x = actor.gridX - actor.radius; x <= maxX; ++x) {
            for (int y = actor.gridY - actor.radius; y <= maxY; ++y) {
                Fighter target;
                // Walks every object linked into cell (x,y). The chain ends when WorldState.get
                // returns null.
                for (target = WorldState.get(this.map.getLayerTwo(x, y)); target != null; target = WorldState.get(this.map.getNextLink(target.subState))) {
                    // No hostility test is made here, so any non-neutral object that is not
                    // excluded takes damage, whatever its side. Only objects with the actor's own
                    // subState, and types 31, 24, 37, 17, 18 and 21, are spared.
                    if (target.subState != actor.subState && target.type != 31 && target.type != 24 && target.type != 37 && target.type != 17 && target.type != 18 && target.type != 21 && target.side != Constants.NEUTRAL) {
                        this.applyDamage(actor, target, actor.power);
                    }
                }
            }
        }

        // Type 41 stays active and scans again on every call. spawnAction gives it radius 0, so it
        // covers only its own cell. Every other type finishes after one scan. -65 equals ~64, so
        // this clears bit 64, the bit hitEntitiesAt uses to skip a target.
        if (actor.type != 41) {
            GameScreen.enqueueSound((byte) 18, (byte) 1);
            actor.flags &= -65;
            actor.setDirection(2);
        }

    }

    /**
     * Used for types 24 and 37. The strike finishes the attacker only if a hostile object was
     * actually damaged.
     */
    private void strikeTarget(Fighter attacker) {
        // The || short-circuits, so the anchor cell is tried only when the attacker's own cell had
        // no hostile target. At most one object is hit per call.
        if (this.hitEntitiesAt(attacker, attacker.power, attacker.gridX, attacker.gridY, false)
                || this.hitEntitiesAt(attacker, attacker.power, attacker.anchorX, attacker.anchorY, false)) {
            attacker.setDirection(2);
            this.map.relinkObject(attacker);
        }

    }

    /**
     * Only the actor's own cell is scanned. Every character there that is not finished is pulled
     * off the board into direction 11, and it is linked to the actor through owner in both
     * directions.
     */
    private void recruitNearby(Fighter actor) {
        boolean recruited = false;

        for (Fighter candidate = WorldState.get(this.map.getLayerTwo(actor.gridX, actor.gridY)); candidate != null; candidate = WorldState.get(this.map.getNextLink(candidate.subState))) {
            // actor.owner is overwritten for each match, so after the loop it points to the last
            // character recruited.
            if (candidate.isCharacter() && candidate.direction != 2) {
                recruited = true;
                this.map.relinkObject(candidate);
                if (candidate.gravity != 0) {
                    BoardController.unlinkPiece(candidate, 0);
                }

                candidate.frameIndex = 0;
                candidate.offsetX = 4;
                candidate.offsetY = 4;
                candidate.direction = 11;
                candidate.ticks = 0;
                candidate.owner = actor;
                actor.owner = candidate;
                // The direction changes only after the loop. On the first recruiting call, every
                // candidate in the cell therefore takes 500, and only later calls, once the actor
                // is in direction 3, use power.
                if (actor.direction != 3) {
                    // An actor not in direction 3 deals a fixed 500. An actor already in direction
                    // 3 deals its power.
                    this.applyDamage(actor, candidate, 500);
                } else {
                    this.applyDamage(actor, candidate, actor.power);
                }
            }
        }

        // -65 clears bit 64. The state change happens once, on the first call that recruits
        // anyone.
        if (actor.direction != 3 && recruited) {
            actor.flags &= -65;
            actor.setDirection(3);
            actor.currentFrame().setFrameIndex(0);
        }
    }

    /**
     * Used for type 31. The object finishes only when a hit lands on a cell whose high map byte
     * has bit 8 set.
     */
    private void bombardTarget(Fighter object) {
        // && binds tighter than ||, so the test reads (own-cell hit and own bit 8) or (anchor hit
        // and anchor bit 8). If the own cell is hit but its bit 8 is clear, the anchor is still
        // tried, so one call can damage two objects.
        if (this.hitEntitiesAt(object, object.power, object.gridX, object.gridY, false) && (this.map.getHighByte(object.gridX, object.gridY) & 8) != 0 || this.hitEntitiesAt(object, object.power, object.anchorX, object.anchorY, false) && (this.map.getHighByte(object.anchorX, object.anchorY) & 8) != 0) {
            object.setDirection(2);
            this.map.relinkObject(object);
        }

    }

    /**
     * Covers the same square as attackArea and always finishes the actor after one scan.
     */
    private void explodeArea(Fighter actor) {
        int maxX = actor.gridX + actor.radius;
        int maxY = actor.gridY + actor.radius;
        Fighter target;

        for (int x = actor.gridX - actor.radius; x <= maxX; ++x) {
            for (int y = actor.gridY - actor.radius; y <= maxY; ++y) {
                for (target = WorldState.get(this.map.getLayerTwo(x, y)); target != null; target = WorldState.get(this.map.getNextLink(target.subState))) {
                    // There is no subState test, so the actor itself is damaged if it is linked in
                    // a covered cell. Types 27, 28, 55 and 56 lose no health in applyDamage, which
                    // posts event 1073741824 for them instead.
                    if (target.type != 17 && target.type != 18 && target.side != Constants.NEUTRAL) {
                        this.applyDamage(actor, target, actor.power);
                    }
                }
            }
        }

        // Direction 2 is set unconditionally, so later process calls return at once for this
        // object.
        actor.setDirection(2);
        actor.flags &= -65;
        GameScreen.enqueueSound((byte) 18, (byte) 1);
        EventQueue.post(134217744, 10, 5, 5);
    }

    /**
     * Used for type 22. It posts at most one event 536870914, naming the actor and the first other
     * non-character in its cell that is not finished.
     */
    private void warnBlocked(Fighter actor) {
        // The do-while reads other before any null test. This relies on the cell chain being
        // non-empty, which holds while the actor itself is linked there.
        Fighter other = WorldState.get(this.map.getLayerTwo(actor.gridX, actor.gridY));
        do {
            if (other.subState != actor.subState && !other.isCharacter() && other.direction != 2) {
                EventQueue.post(536870914, actor.subState, other.subState, 0);
                return;
            }
        } while ((other = WorldState.get(this.map.getNextLink(other.subState))) != null);

    }

    /**
     * Returns true if at least one object in cell (x,y) was damaged. Every call in this class
     * passes hitAll false.
     */
    private boolean hitEntitiesAt(Fighter attacker, int damage, int x, int y, boolean hitAll) {
        boolean hit = false;

        Fighter target = WorldState.get(this.map.getLayerTwo(x, y));

        while (target != null) {
            // Skips the attacker's own subState, the effect types 25 to 28 and 31, types 17 and
            // 18, anything with flag bit 64 set, and a type-0 object in frame 6.
            if (target.subState != attacker.subState && target.type != 31 && target.type != 28 && target.type != 26 && target.type != 27 && target.type != 25 && target.type != 17 && target.type != 18 && (target.flags & 64) == 0 && (target.type != 0 || target.frameIndex != 6)) {
                if (Constants.isHostile(attacker.side, target.side)) {
                    this.applyDamage(attacker, target, damage);
                    hit = true;
                    // With hitAll false, the walk stops after the first object damaged, so later
                    // objects in the same chain are never reached.
                    if (!hitAll) {
                        break;
                    }
                }

                target = WorldState.get(this.map.getNextLink(target.subState));
            } else {
                target = WorldState.get(this.map.getNextLink(target.subState));
            }
        }

        return hit;
    }

    /**
     * attacker may be null, and then 0 is posted as its subState. The order of checks matters: a
     * finished object is ignored first, and type 38 takes only an event.
     */
    public final void applyDamage(Fighter attacker, Fighter object, int damage) {
        if (object.direction == 2) {
            return;
        }
        if (object.type == 38) {
            EventQueue.post(536870914, attacker == null ? 0 : attacker.subState, object.subState, 0);
            return;
        }
        // Types 25 to 28, 55 and 56 never lose health. Damage only posts event 1073741824 for
        // them, and processing then happens elsewhere.
        if (object.type != 26 && object.type != 25) {
            if (object.type != 27 && object.type != 28 && object.type != 55 && object.type != 56) {
                // This event is posted before health changes, so it is posted for fatal hits too.
                if (object.isCharacter()) {
                    EventQueue.post(16777280, object.subState, 0, 0);
                }
                // health is clamped at 0, so any overkill is dropped. When it reaches 0 the
                // object enters direction 2, which every entry point here treats as already
                // finished.
                object.health -= damage;
                // Example: health 10 with damage 15 gives -5, which becomes 0, and the object
                // finishes. With damage 4, health drops to 6 and the hitBlink branch runs.
                if (object.health <= 0) {
                    object.health = 0;
                    object.setDirection(2);
                    this.map.relinkObject(object);
                } else {
                    // The hitBlink counter is reset to 4 only when it is already exhausted, so a
                    // hit does not extend a hitBlink counter that is still running.
                    if (object.hitBlink <= 0) {
                        object.hitBlink = 4;
                    }

                    // A surviving character flashes the screen only if it is the object held in
                    // WorldState.solidObject. A surviving non-character instead reports the hit
                    // through event 536870914.
                    if (object.isCharacter()) {
                        if (object == WorldState.solidObject) {
                            GameScreen.flashCounter = GameScreen.flashLength;
                        }
                    } else {
                        EventQueue.post(536870914, attacker == null ? 0 : attacker.subState, object.subState, 0);
                    }
                }

            } else {
                EventQueue.post(1073741824, object.subState, 0, 0);
            }
        } else {
            EventQueue.post(1073741824, object.subState, 0, 0);
        }
    }

    /**
     * Chooses a cell, checks it and fills a freshly acquired object from the action. Returns false
     * without side effects when no object is spawned.
     */
    public final boolean spawnAction(Fighter source, ActionDef action, int x, int y) {
        Fighter spawned;
        // Kinds 5 and 6 use the source's own cell, then fall through into the kind 7 break. Kind 7
        // keeps the caller's x and y. Every other kind uses the neighbour the source faces, so a
        // source at (0,3) facing 3 returns false.
        switch (action.kind) {
            case 5:
            case 6:
                x = source.gridX;
                y = source.gridY;
            case 7:
                break;
            default:
                x = source.gridX;
                y = source.gridY;
                switch (source.defaultDirection) {
                    case 0:
                        if (y <= 0) {
                            return false;
                        }

                        y -= 1;
                        break;
                    case 1:
                        if (x >= this.map.mapWidth - 1) {
                            return false;
                        }

                        x += 1;
                        break;
                    case 2:
                        if (y >= this.map.mapHeight - 1) {
                            return false;
                        }

                        y += 1;
                        break;
                    case 3:
                        if (x <= 0) {
                            return false;
                        }

                        x -= 1;
                }
        }

        // blockCounts is indexed as row and then column through toCellY and toCellX. A cell count
        // of 0 or less rejects the spawn.
        if (this.map.blockCounts[this.map.toCellY(y)][this.map.toCellX(x)] <= 0) {
            return false;
        } else if ((this.map.getHighByte(x, y) & 8) == 0 || this.map.getLayerTwo(x, y) != 0) {
            // When acquire returns null, nothing is placed.
            if ((spawned = WorldState.acquire()) == null) {
                return false;
            } else {
                // These fields are set for every kind before insertion. partner always points back
                // to the source, and range copies the action's radius.
                spawned.setPosition(x, y);
                spawned.partner = source;
                spawned.ticks = action.ticks;
                spawned.range = action.radius;
                spawned.defaultDirection = source.defaultDirection;
                this.map.insertObject(spawned);
                // Kinds other than 4 to 9 get no type or side here. Kinds 5 and 6 copy the
                // action's radius for their area scans, while kind 7 gets radius 0.
                switch (action.kind) {
                    case 4:
                        spawned.type = 31;
                        spawned.direction = 1;
                        spawned.side = source.side;
                        spawned.power = action.power;
                        break;
                    // Kind 5 always fights on the ALLY side, whatever the source's side. Its
                    // two-way partner link is the one process clears for type 27.
                    case 5:
                        spawned.type = 27;
                        spawned.direction = 0;
                        spawned.side = Constants.ALLY;
                        spawned.power = action.power;
                        spawned.radius = action.radius;
                        source.partner = spawned;
                        break;
                    case 6:
                        spawned.type = 25;
                        spawned.direction = 0;
                        spawned.side = source.side;
                        spawned.power = action.power;
                        spawned.radius = action.radius;
                        break;
                    case 7:
                        spawned.type = 41;
                        spawned.direction = 0;
                        spawned.side = source.side;
                        spawned.power = action.power;
                        spawned.radius = 0;
                        break;
                    case 8:
                        spawned.type = 22;
                        spawned.direction = 1;
                        spawned.side = Constants.NEUTRAL;
                        WorldState.lastObject = spawned;
                        break;
                    case 9:
                        spawned.type = 24;
                        spawned.direction = 1;
                        spawned.side = Constants.ALLY;
                        spawned.power = action.power;
                        spawned.homeDirection = spawned.defaultDirection;
                        WorldState.solidObject = spawned;
                }

                // Frames are loaded after the type is set, and setDirection then enters the
                // action's start state.
                spawned.loadFrames(action.sprites);
                spawned.setDirection(action.startState);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds a type-19 marker near the source. On later process calls it runs markAdjacent. If
     * acquire returns null, nothing is added.
     */
    private void spawnMarker(Fighter source) {
        Fighter marker;
        if ((marker = WorldState.acquire()) == null) {
            return;
        }

        marker.type = 19;
        marker.initFrameSet();
        marker.partner = source;
        marker.setDirection(0);

        // place the marker on the first free neighbouring cell, preferring the facing direction
        place:
        switch (source.defaultDirection) {
            // A neighbour is free when bit 1 of its high map byte is clear. The order is facing
            // cell, then clockwise side, then counter-clockwise side, then the cell behind, and
            // finally the source's own cell. For facing 0 that is up, right, left, down. Neighbour
            // coordinates are not bounds-checked.
            case 0:
                if ((this.map.getHighByte(source.gridX, source.gridY - 1) & 1) == 0) {
                    marker.setPosition(source.gridX, source.gridY - 1);
                } else {
                    if ((this.map.getHighByte(source.gridX + 1, source.gridY) & 1) == 0) {
                        marker.setPosition(source.gridX + 1, source.gridY);
                        break;
                    }

                    if ((this.map.getHighByte(source.gridX - 1, source.gridY) & 1) == 0) {
                        marker.setPosition(source.gridX - 1, source.gridY);
                        break;
                    }

                    if ((this.map.getHighByte(source.gridX, source.gridY + 1) & 1) == 0) {
                        marker.setPosition(source.gridX, source.gridY + 1);
                        break;
                    }

                    marker.setPosition(source.gridX, source.gridY);
                }
                break;
            case 1:
                if ((this.map.getHighByte(source.gridX + 1, source.gridY) & 1) == 0) {
                    marker.setPosition(source.gridX + 1, source.gridY);
                } else {
                    if ((this.map.getHighByte(source.gridX, source.gridY + 1) & 1) == 0) {
                        marker.setPosition(source.gridX, source.gridY + 1);
                        break place;
                    }

                    if ((this.map.getHighByte(source.gridX, source.gridY - 1) & 1) == 0) {
                        marker.setPosition(source.gridX, source.gridY - 1);
                        break place;
                    }

                    if ((this.map.getHighByte(source.gridX - 1, source.gridY) & 1) == 0) {
                        marker.setPosition(source.gridX - 1, source.gridY);
                        break place;
                    }

                    marker.setPosition(source.gridX, source.gridY);
                }
                break;
            case 2:
                if ((this.map.getHighByte(source.gridX, source.gridY + 1) & 1) == 0) {
                    marker.setPosition(source.gridX, source.gridY + 1);
                } else {
                    if ((this.map.getHighByte(source.gridX - 1, source.gridY) & 1) == 0) {
                        marker.setPosition(source.gridX - 1, source.gridY);
                        break place;
                    }

                    if ((this.map.getHighByte(source.gridX + 1, source.gridY) & 1) == 0) {
                        marker.setPosition(source.gridX + 1, source.gridY);
                        break place;
                    }

                    if ((this.map.getHighByte(source.gridX, source.gridY - 1) & 1) == 0) {
                        marker.setPosition(source.gridX, source.gridY - 1);
                        break place;
                    }

                    marker.setPosition(source.gridX, source.gridY);
                }
                break;
            case 3:
                if ((this.map.getHighByte(source.gridX - 1, source.gridY) & 1) == 0) {
                    marker.setPosition(source.gridX - 1, source.gridY);
                } else {
                    if ((this.map.getHighByte(source.gridX, source.gridY - 1) & 1) == 0) {
                        marker.setPosition(source.gridX, source.gridY - 1);
                        break place;
                    }

                    if ((this.map.getHighByte(source.gridX, source.gridY + 1) & 1) == 0) {
                        marker.setPosition(source.gridX, source.gridY + 1);
                        break place;
                    }

                    if ((this.map.getHighByte(source.gridX + 1, source.gridY) & 1) == 0) {
                        marker.setPosition(source.gridX + 1, source.gridY);
                        break place;
                    }

                    marker.setPosition(source.gridX, source.gridY);
                }
                break;
            default:
                marker.setPosition(source.gridX, source.gridY);
        }

        marker.side = Constants.NEUTRAL;
        // The damage and radius come from the source's activeSlot action, not from the action
        // index process is handling.
        marker.damage = source.actions[source.activeSlot].damage;
        marker.radius = source.actions[source.activeSlot].radius;
        marker.ticks = 4;
        this.map.insertObject(marker);
        // The marker replaces whatever WorldState.solidObject held before.
        WorldState.solidObject = marker;
    }

    /**
     * Captures enemies in the square of side 2*radius+1 around the source. The source itself is
     * not finished, so it captures again on each call.
     */
    private void markAdjacent(Fighter source) {
        int minX = source.gridX - source.radius;
        int maxX = source.gridX + source.radius;
        int minY = source.gridY - source.radius;
        int maxY = source.gridY + source.radius;
        Fighter target;

        for (int x = minX; x <= maxX; ++x) {
            for (int y = minY; y <= maxY; ++y) {
                for (target = WorldState.get(this.map.getLayerTwo(x, y)); target != null; target = WorldState.get(this.map.getNextLink(target.subState))) {
                    // Only unowned targets qualify. Setting owner below therefore keeps a target
                    // out of later scans for as long as owner stays set.
                    if (target.side == Constants.ENEMY && target.direction != 2 && target.type != 31 && target.type != 28 && target.type != 55 && target.type != 56 && target.type != 26 && target.type != 17 && target.type != 18 && target.type != 36 && target.type != 39 && target.type != 41 && target.type != 16 && target.owner == null && (target.flags & 32) == 0) {
                        target.mode = 4;
                        target.setDirection(0);
                        this.map.relinkObject(target);
                        // A target faces the source along the larger offset, and ties go vertical.
                        // With the source at (5,5), a target at (3,4) faces 1, while a target at
                        // (4,4) ties and faces 2.
                        if (Math.abs(x - source.gridX) > Math.abs(y - source.gridY)) {
                            target.defaultDirection = (byte) (source.gridX > target.gridX ? 1 : 3);
                        } else {
                            target.defaultDirection = (byte) (source.gridY > target.gridY ? 2 : 0);
                        }

                        target.owner = source;
                    }
                }
            }
        }

    }
}
