/**
 * Runs the per-tick behaviour of map objects stored as Fighter records and reacts to events queued
 * for them. updateEntity branches first on a fighter's type and then on its mode, sending modes 0
 * to 5 to patrol, chase, returnHome, wander, pursue and pause. Helpers such as findTarget,
 * alertNearby, setTargetState and startReturnHome move a fighter between those modes by writing
 * its mode, owner and layer fields. dispatchEvent routes queued events to handlers for blocking,
 * hits, door closing and opening, removal and spawning, while updateDoor, updateStateMachine,
 * updateIdle, updateAlternate and updateCooldown step simpler frame-index cycles. Every spatial
 * query walks the shared TileMap's per-tile chains of object ids through getLayerTwo and
 * getNextLink and resolves ids with WorldState.get. Movement is only requested through
 * GameLoop.steerUnit, never applied here.
 */
public final class MonsterAi {

    /**
     * Shared map used for occupancy chains, tile high bytes and tile flags, and for relinkObject
     * and insertObject calls; within this class it is assigned only in the constructor.
     */
    private TileMap world;

    public MonsterAi(TileMap world) {
        this.world = world;
    }

    /**
     * The early returns set a precedence: direction 2 stops everything, then type 6, then flag bit
     * 32, and only after those come the type switch and the mode switch. Type 37 and any type with
     * no case of its own fall through to the mode switch, while every other type case returns
     * before it.
     */
    public final void updateEntity(Fighter fighter) {
        if (fighter.direction == 2) {
            return;
        } else if (fighter.type == 6) {
            return;
        } else if ((fighter.flags & 32) != 0) {
            // While flag bit 32 is set, only types 21, 29 and 36 act, and only once the current
            // animation has finished. Frame 6, which handleRemoved sets together with this flag,
            // moves to frame 4. Frame 4 stays put, and frame 5 clears the flag and resets to frame
            // 0.
            switch (fighter.type) {
                case 21:
                case 29:
                case 36:
                    if (fighter.currentFrame().finished) {
                        switch (fighter.frameIndex) {
                            case 4:
                                return;
                            case 5:
                                // -33 has every bit set except 32, so this clears only flag bit
                                // 32, and on the next tick the fighter reaches the normal type and
                                // mode switches again.
                                fighter.flags &= -33;
                                fighter.frameIndex = 0;
                                return;
                            case 6:
                                fighter.frameIndex = 4;
                                return;
                        }
                        return;
                    }
                    return;
            }
            return;
        } else {
            switch (fighter.type) {
                case 4:
                case 5:
                    // Types 4 and 5 are moved only by steerByDensity and never use the mode-based
                    // AI below.
                    steerByDensity(fighter);
                    return;
                case 19:
                    if (fighter.frameIndex == 4) {
                        // Type 19 posts its event on every tick that it sits at frame 4.
                        EventQueue.post(1073741824, fighter.subState, 0, 0);
                        return;
                    }
                    return;
                case 22:
                    // In mode 2 a type-22 fighter is finished once its latched object, an id that
                    // handleHit stores in gravity, stands on the partner's tile. With nothing
                    // latched, it is finished once the fighter itself stands there. Until then it
                    // keeps posting a step toward the tile behind it.
                    if (fighter.mode == 2) {
                        if (fighter.gravity != 0) {
                            Fighter target;
                            // Only the latched object's tile is compared here, not the fighter's.
                            // On a match the object is relinked and an event carrying the
                            // partner's packed tile is posted before the fighter stops. The
                            // packing puts x in the upper 16 bits and y in the lower ones, so tile
                            // 5,7 packs as 327687.
                            if ((target = WorldState.get(fighter.gravity)).gridX == fighter.partner.gridX && target.gridY == fighter.partner.gridY) {
                                world.relinkObject(target);
                                EventQueue.post(268435458, fighter.partner.subState, fighter.partner.gridX << 16 | fighter.partner.gridY, 0);

                                // Direction 2 makes every later updateEntity call return at once.
                                fighter.setDirection(2);
                                WorldState.lastObject = null;
                                world.relinkObject(fighter);
                                return;
                            }
                        } else if (fighter.gridX == fighter.partner.gridX && fighter.gridY == fighter.partner.gridY) {

                            fighter.setDirection(2);
                            WorldState.lastObject = null;
                            world.relinkObject(fighter);
                            return;
                        }

                        // The target tile is one step in the direction that Direction.opposite
                        // returns, with 0 as y-1, 1 as x+1, 2 as y+1 and 3 as x-1, matching
                        // steerAround. A value outside 0 to 3 leaves tx and ty on the fighter's
                        // own tile.
                        byte dir = Direction.opposite(fighter.defaultDirection);
                        int tx = fighter.gridX;
                        int ty = fighter.gridY;
                        switch (dir) {
                            case 0:
                                ty--;
                                break;
                            case 1:
                                tx++;
                                break;
                            case 2:
                                ty++;
                                break;
                            case 3:
                                tx--;
                                break;
                        }

                        EventQueue.post(-2147483647, fighter.subState, tx, ty);

                        if (fighter.gravity != 0) {
                            // A latched object receives the same tile, so it is moved alongside
                            // the fighter.
                            EventQueue.post(-2147483647, fighter.gravity, tx, ty);
                            return;
                        }
                        return;
                    } else if (isOutOfLeash(fighter)) {
                        fighter.mode = 2;
                        world.relinkObject(fighter);
                        return;
                    } else {

                        // Inside the leash it keeps moving in its default direction and posts its
                        // event every tick.
                        GameLoop.steerUnit(fighter, fighter.defaultDirection);

                        EventQueue.post(1073741824, fighter.subState, 0, 0);
                        return;
                    }
                case 24:
                    GameLoop.steerUnit(fighter, fighter.defaultDirection);
                    EventQueue.post(1073741824, fighter.subState, 0, 0);
                    return;
                case 25:
                case 26:
                    // Types 25 and 26 post only while an object of a matching kind from a hostile
                    // side shares their tile.
                    if (hasEnemyOnTile(fighter)) {
                        EventQueue.post(1073741824, fighter.subState, 0, 0);
                        return;
                    }
                    return;
                case 31:
                    // Type 31 has no way home: outside its leash it is put into direction 2
                    // instead of being sent back.
                    if (isOutOfLeash(fighter)) {
                        fighter.setDirection(2);
                        world.relinkObject(fighter);
                        return;
                    } else {

                        GameLoop.steerUnit(fighter, fighter.defaultDirection);

                        EventQueue.post(1073741824, fighter.subState, 0, 0);
                        return;
                    }
                case 38:
                    // Here hp counts down: each tick it is decremented while positive, and on the
                    // tick it reaches 0 the animation is reversed. At hp 0, a non-zero frame waits
                    // for its animation to end and then drops to frame 0. Frame 0 falls into the
                    // type-40 logic. handleHit restarts the cycle with frame 1 and hp 100, which
                    // gives 100 ticks before the reversal.
                    if (fighter.hp > 0) {
                        fighter.hp--;
                        if (fighter.hp <= 0) {
                            fighter.currentFrame().setReverse();
                            return;
                        }
                        return;
                    } else if (fighter.frameIndex == 0) {
                        ;
                    } else {
                        if (fighter.currentFrame().finished) {
                            fighter.frameIndex = 0;
                        }
                        return;
                    }
                    // falls through
                case 40:
                    // Mode 4 keeps the owner fresh. A visible target replaces the owner and an
                    // attack is tried. With none visible, the fighter goes back to its home
                    // direction and mode 0 only once the owner is in direction 2. This reads
                    // owner.direction, so it relies on owner being set whenever mode is 4.
                    if (fighter.mode == 4) {
                        Fighter found;
                        if ((found = findTarget(fighter, fighter.sightRange, false)) != null) {
                            fighter.owner = found;
                            tryAttack(fighter);
                            return;
                        } else {

                            if (fighter.owner.direction == 2) {
                                fighter.defaultDirection = fighter.homeDirection;
                                fighter.mode = 0;
                            }

                            return;
                        }
                    }
                    // falls through
                case 36:
                    // The owner is cleared before the search so that findTarget's owner shortcut
                    // cannot keep the old target and a full nearest-hostile scan runs instead.
                    // Types 36, 40 outside mode 4, and 38 at frame 0 with hp 0 all pass through
                    // here each tick.
                    fighter.owner = null;
                    fighter.owner = findTarget(fighter, fighter.sightRange, false);
                    if (fighter.owner != null) {
                        tryAttack(fighter);
                        return;
                    }
                    return;
                case 37:
                    // Type 37 drops its owner when MapController.cooldown is 0 and flag bit 256 is
                    // set. Either way it breaks out of the type switch into the mode switch.
                    if (fighter.owner != null && MapController.cooldown == 0 && (fighter.flags & 256) != 0) {
                        fighter.owner = null;
                        break;
                    }
                    break;
                case 39:
                    EventQueue.post(1073741824, fighter.subState, 0, 0);
                    return;
                case 41:
                    // Type 41 posts while its animation shows frame 0 and removes itself by
                    // entering direction 2 at the last frame. If the animation has a single frame,
                    // both happen on the same tick.
                    if (fighter.currentFrame().frameIndex == 0) {
                        EventQueue.post(1073741824, fighter.subState, 0, 0);
                    }

                    if (fighter.currentFrame().frameIndex == fighter.currentFrame().getFrameCount() - 1) {
                        fighter.setDirection(2);
                        return;
                    }

                    return;
            }

            // Any mode outside 0 to 5 leaves the fighter idle.
            switch (fighter.mode) {
                case 0:
                    patrol(fighter);
                    return;
                case 1:
                    chase(fighter);
                    return;
                case 2:
                    returnHome(fighter);
                    return;
                case 3:
                    wander(fighter);
                    return;
                case 4:
                    pursue(fighter);
                    return;
                case 5:
                    pause(fighter);
                    return;
            }

            return;
        }
    }

    /**
     * Routing compares getLowBits for exact equality with single-bit values. A value that combines
     * several of them, or any other value, is ignored.
     */
    public final void dispatchEvent(PackedId event) {
        switch (event.getLowBits()) {
            case 1:
                handleBlocked(event);
                return;
            case 2:
                handleHit(event);
                return;
            case 4:
                handleCloseDoor(event);
                return;
            case 8:
                handleOpenDoor(event);
                return;
            case 16:
                handleRemoved(event);
                return;
            case 32:
                // valueB is unpacked as four bytes: bits 24 to 31 hold the spawner's id, 16 to 23
                // the kind, 8 to 15 x and 0 to 7 y, while valueC is the owner's id. For example,
                // 0x031D0A05 gives spawner 3, kind 29 and tile 10,5. A spawner id is therefore
                // limited to 0 to 255 on this path.
                spawnObject(WorldState.get(event.valueB >> 24 & 255), WorldState.get(event.valueC), event.valueB >> 16 & 255, event.valueB >> 8 & 255, event.valueB & 255);
                return;
        }
    }

    /**
     * valueB names the hitting fighter and valueC the object hit. Hits on types 7, 8 and 37, on
     * objects in direction 2, on objects with flag bit 32 and on characters have no effect.
     */
    private void handleHit(PackedId event) {
        Fighter fighter = WorldState.get(event.valueB);
        Fighter other;
        if (!((other = WorldState.get(event.valueC)).type == 8 || other.type == 7 || other.direction == 2 || other.type == 37 || (other.flags & 32) != 0 || other.isCharacter())) {
            // A type-22 hitter sends resting types 21 and 29 away, latches any of the listed
            // types, and in every case is relinked and switched to mode 2. updateEntity then
            // carries the latched object back with it.
            if (fighter.type == 22) {
                switch (other.type) {
                    case 21:
                    case 29:
                        if ((other.flags & 32) == 0) {
                            startRest(other);
                            break;
                        }
                        break;
                    case 23:
                    case 30:
                    case 32:
                    case 33:
                    case 34:
                    case 42:
                    case 43:
                    case 50:
                        // The latch stores the hit object's id in the hitter's gravity, and the
                        // object copies the hitter's ticks.
                        fighter.gravity = other.subState;
                        other.ticks = fighter.ticks;
                }
                world.relinkObject(fighter);
                fighter.mode = 2;
            } else if (other.type != 38 || other.frameIndex == 1) {
                if (fighter.type != 31 && fighter.type != 27 && fighter.type != 25) {
                    if (fighter.direction == 2) {
                        startReturnHome(other);
                    } else {
                        setTargetState(other, fighter);
                    }
                } else {
                    startRest(other);
                }
            } else {
                // The revive rewinds the animation, plays it forward and reloads hp to 100, which
                // updateEntity then counts down one per tick.
                other.frameIndex = 1;
                other.currentFrame().setFrameIndex(0);
                other.currentFrame().clearReverse();
                other.hp = 100;
            }
        }
    }

    /**
     * valueC and valueD carry the blocking tile, which steerAround compares with the tile ahead.
     * Objects in direction 2 and the listed static types ignore the event.
     */
    private void handleBlocked(PackedId event) {
        Fighter fighter;
        if ((fighter = WorldState.get(event.valueB)).direction == 2) {
            return;
        } else {
            switch (fighter.type) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 55:
                case 56:
                    return;
                // The default arm sits above cases 22, 24, 31 and 37, but a switch picks its arm
                // by label, not by position, so those types still reach their own arms. In mode 0
                // the fighter turns, mode 1 reasserts the current owner, and mode 2 restarts the
                // return home by falling into the empty default.
                default:
                    switch (fighter.mode) {
                        case 0:
                            steerAround(fighter, event.valueC, event.valueD);
                            return;
                        case 1:
                            setTargetState(fighter, fighter.owner);
                            return;
                        case 2:
                            startReturnHome(fighter);
                        default:
                            return;
                    }
                case 22:
                    fighter.mode = 2;
                    return;
                case 24:
                case 31:
                case 37:
                    fighter.setDirection(2);
                    return;
            }
        }
    }

    /**
     * valueB names the removed object. Type 35 makes nearby allies react and type 39 releases its
     * owner. Afterwards, any object with flag bit 256 is respawned while MapController.cooldown is
     * positive.
     */
    private void handleRemoved(PackedId event) {
        Fighter fighter;
        switch ((fighter = WorldState.get(event.valueB)).type) {
            case 35:
                // The scan covers a square of side 2*radius+1 centred on the object, so radius 2
                // checks 25 tiles. Matching same-side types 21, 29 and 36 get frame 6 and flag bit
                // 32, which updateEntity later advances to frame 4.
                int minX = fighter.gridX - fighter.radius;
                int minY = fighter.gridY - fighter.radius;
                int maxX = fighter.gridX + fighter.radius;
                int maxY = fighter.gridY + fighter.radius;

                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        for (Fighter other = WorldState.get(world.getLayerTwo(x, y)); other != null; other = WorldState.get(world.getNextLink(other.subState))) {
                            if ((other.flags & 32) == 0 && other.side == fighter.side && (other.type == 21 || other.type == 36 || other.type == 29)) {
                                other.frameIndex = 6;
                                other.currentFrame().setFrameIndex(0);
                                other.flags |= 32;
                            }
                        }
                    }
                }
                break;
            case 39:
                Fighter owner;
                (owner = fighter.owner).setDirection(0);
                owner.ticks = owner.speed;
                owner.owner = null;
        }

        if ((fighter.flags & 256) != 0 && MapController.cooldown > 0) {
            // The respawn reuses the removed object's type and start tile. With a null owner
            // argument, spawnObject takes owner and side from this fighter.
            spawnObject(fighter, null, fighter.type, fighter.startX, fighter.startY);
        }
    }

    /**
     * Patrol always overwrites owner with the scan result, even when that is null. Seeing a target
     * calls alertNearby, which also reaches this fighter and moves it to mode 1. patrolMode 4
     * follows waypoints before any leash check. Other non-zero modes walk the default direction
     * until the leash sends them home, and mode 0 stands still.
     */
    private void patrol(Fighter fighter) {
        if ((fighter.owner = findTarget(fighter, fighter.sightRange, false)) != null) {
            alertNearby(fighter);
        } else if (fighter.patrolMode == 4) {
            // Waypoint bytes are masked with 255, so stored coordinates read as 0 to 255. Until
            // the fighter stands on the current waypoint it keeps walking its default direction,
            // which the turn below or steerAround sets.
            if (fighter.gridX != (fighter.coordinates[fighter.waypointIndex][0] & 255) || fighter.gridY != (fighter.coordinates[fighter.waypointIndex][1] & 255)) {

                GameLoop.steerUnit(fighter, fighter.defaultDirection);

            } else {
                world.relinkObject(fighter);
                // The next waypoint is chosen only once the fighter has stopped (direction 0).
                // patrolForward picks forward or backward order and wraps at both ends.
                if (fighter.direction == 0) {
                    if (fighter.patrolForward) {
                        fighter.waypointIndex++;
                        if (fighter.waypointIndex == fighter.coordinates.length) {
                            fighter.waypointIndex = 0;
                        }
                    } else {
                        fighter.waypointIndex--;
                        if (fighter.waypointIndex < 0) {
                            fighter.waypointIndex = fighter.coordinates.length - 1;
                        }
                    }

                    GameLoop.steerUnit(fighter, fighter.directionTo(fighter.coordinates[fighter.waypointIndex][0] & 255, fighter.coordinates[fighter.waypointIndex][1] & 255));
                }
            }
        } else if (isOutOfLeash(fighter)) {
            startReturnHome(fighter);
        } else if (fighter.patrolMode != 0) {

            GameLoop.steerUnit(fighter, fighter.defaultDirection);

        }
    }

    /**
     * Types 37, 17 and 18 never raise an alert. For others, each same-side object in a square of
     * side 2*radius+1 around the fighter is retargeted at the fighter's owner. The fighter itself
     * is included, which is how patrol, wander and returnHome enter mode 1. Objects already in
     * mode 1, objects in direction 2, objects with flag bit 32 and the listed types are skipped.
     */
    private void alertNearby(Fighter fighter) {
        if (fighter.type != 37 && fighter.type != 17 && fighter.type != 18) {
            int minY = fighter.gridY - fighter.radius;
            int maxX = fighter.gridX + fighter.radius;
            int maxY = fighter.gridY + fighter.radius;

            for (int x = fighter.gridX - fighter.radius; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (Fighter other = WorldState.get(world.getLayerTwo(x, y)); other != null; other = WorldState.get(world.getNextLink(other.subState))) {
                        if (other.side == fighter.side && other.direction != 2 && other.type != 28 && other.type != 55 && other.type != 56 && other.type != 26 && other.type != 31 && other.type != 17 && other.type != 18 && other.type != 36 && other.type != 38 && other.type != 40 && other.mode != 1 && (other.flags & 32) == 0) {
                            // A type-21 ally in mode 5 keeps its pause countdown from assignTarget
                            // instead of being switched to chase.
                            if (other.type == 21) {
                                if (other.mode != 5) {
                                    // With a null owner, which pause can pass, setTargetState
                                    // changes only type-37 objects.
                                    setTargetState(other, fighter.owner);
                                }
                            } else {
                                setTargetState(other, fighter.owner);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Leaving the leash or losing the owner ends the chase. Type 37 keeps walking and posting
     * instead of going home. An owner in direction 2 or at frame 6 counts as lost.
     */
    private void chase(Fighter fighter) {
        if (!isOutOfLeash(fighter) && fighter.owner != null) {
            if (fighter.owner.direction != 2 && fighter.owner.frameIndex != 6) {
                alertNearby(fighter);
                if (fighter.type == 21) {
                    // The result is discarded, and the call only matters for its side effect:
                    // findTarget may assign a target to a type-21 fighter and move it to mode 5.
                    findTarget(fighter, fighter.alertSightRange, false);
                }

                // Each step runs only if the one before it did nothing: attack, then follow the
                // stats route, then take a grid step toward the owner, then for type 37 walk
                // straight on, and otherwise give up and rest.
                if (tryAttack(fighter)) {
                    ;
                } else if (followPatrolRoute(fighter)) {
                    ;
                } else if (moveTowards(fighter, fighter.owner.gridX, fighter.owner.gridY)) {
                    ;
                } else if (fighter.type == 37) {

                    GameLoop.steerUnit(fighter, fighter.defaultDirection);

                } else {
                    startRest(fighter);
                }
            } else {
                fighter.owner = null;
                if (fighter.type == 37) {
                    EventQueue.post(1073741824, fighter.subState, 0, 0);

                    GameLoop.steerUnit(fighter, fighter.defaultDirection);

                } else {
                    startReturnHome(fighter);
                }
            }
        } else if (fighter.type == 37) {
            EventQueue.post(1073741824, fighter.subState, 0, 0);

            GameLoop.steerUnit(fighter, fighter.defaultDirection);

        } else {
            startReturnHome(fighter);
        }
    }

    /**
     * restTicks, which startRest sets from 20 to 40, counts down once per tick and sends the
     * fighter home at 0. On every multiple of 10 the direction is re-rolled among neighbours whose
     * high byte lacks bit 4. Starting from 30, rolls happen at 20 and 10 and the return at 0.
     */
    private void wander(Fighter fighter) {

        if (--fighter.restTicks <= 0) {
            startReturnHome(fighter);
            return;
        } else {
            if (fighter.restTicks % 10 == 0) {
                int up = 0;
                int down = 0;
                int left = 0;
                int right = 0;
                if ((world.getHighByte(fighter.gridX, fighter.gridY - 1) & 4) == 0) {
                    up = 1;
                }

                if ((world.getHighByte(fighter.gridX, fighter.gridY + 1) & 4) == 0) {
                    down = 1;
                }

                if ((world.getHighByte(fighter.gridX - 1, fighter.gridY) & 4) == 0) {
                    left = 1;
                }

                if ((world.getHighByte(fighter.gridX + 1, fighter.gridY) & 4) == 0) {
                    right = 1;
                }

                fighter.defaultDirection = pickDirection(up, down, left, right);
            }

            // Wander scans with alertSightRange instead of sightRange, and any hit raises an
            // alert.
            fighter.owner = findTarget(fighter, fighter.alertSightRange, false);
            if (fighter.owner != null) {
                alertNearby(fighter);
            }
        }
    }

    /**
     * A fresh target replaces the owner and alerts allies. With none found, the fighter gives up
     * only once the old owner is in direction 2, and that check needs owner to be non-null.
     */
    private void pursue(Fighter fighter) {
        Fighter target;
        if ((target = findTarget(fighter, fighter.sightRange, false)) != null) {
            fighter.owner = target;
            alertNearby(fighter);
        } else {
            if (fighter.owner.direction == 2) {
                if (fighter.type == 37) {
                    // For type 37, a null target keeps it in mode 1 with no owner, which chase
                    // handles through its type-37 walking branch.
                    setTargetState(fighter, null);
                } else {
                    startReturnHome(fighter);
                }
            }
        }
    }

    /**
     * damage acts as the pause countdown, so the 200 set by assignTarget lasts 200 ticks, after
     * which the fighter drops to frame 0 and mode 0. Meanwhile each tick may replace the owner and
     * alerts allies.
     */
    private void pause(Fighter fighter) {
        if (--fighter.damage <= 0) {
            fighter.frameIndex = 0;
            clearState(fighter);
        } else {
            Fighter target;
            if ((target = findTarget(fighter, fighter.alertSightRange, false)) != null) {
                fighter.owner = target;
            }
            alertNearby(fighter);
        }
    }

    /**
     * A range of 0 or less means no leash. Otherwise the fighter is out once either axis distance
     * reaches range, so the allowed area is a square of side 2*range-1. With origin 10,10 and
     * range 3, tile 12,10 is inside and 13,10 is outside.
     */
    private boolean isOutOfLeash(Fighter fighter) {
        if (fighter.range <= 0) {
            return false;
        } else {
            return !(Math.abs(fighter.gridX - fighter.originX) < fighter.range) || !(Math.abs(fighter.gridY - fighter.originY) < fighter.range);
        }
    }

    /**
     * Only actions[0] is considered, and counters[0] above zero blocks it. For type 37 the attempt
     * posts an event but still reports failure so that chase falls through to its movement steps.
     */
    private boolean tryAttack(Fighter fighter) {
        if (fighter.type == 37) {
            EventQueue.post(1073741824, fighter.subState, 0, 0);
            return false;
        } else if (fighter.actions == null) {
            return false;
        } else if (fighter.counters[0] > 0) {
            return false;
        } else if (fighter.actions[0] == null) {
            return false;
        } else {
            ActionDef action = fighter.actions[0];
            // edgeRect returns x, y, width and height, and the owner must lie inside with
            // exclusive upper bounds and have a clear line.
            int[] area = WorldState.edgeRect(fighter, action.width, action.height);
            if (fighter.owner.gridX >= area[0] && fighter.owner.gridX < area[0] + area[2] && fighter.owner.gridY >= area[1] && fighter.owner.gridY < area[1] + area[3]) {
                if (hasClearLine(fighter, fighter.owner)) {
                    // Kind 4 posts a plain event, and kind 7 also passes the owner's packed tile.
                    // Any other kind posts nothing but still returns true, which stops chase from
                    // moving that tick.
                    switch (action.kind) {
                        case 4:
                            EventQueue.post(1073741824, fighter.subState, 0, 0);
                            break;
                        case 7:
                            EventQueue.post(1073741824, fighter.subState, 0, fighter.owner.gridX << 16 | fighter.owner.gridY);
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * The search runs only inside the leash. Otherwise owner keeps its value, which
     * startReturnHome has cleared to null. A target alerts allies and ends the return. Otherwise
     * the fighter follows its route, then steps toward its origin.
     */
    private void returnHome(Fighter fighter) {
        if (!isOutOfLeash(fighter)) {
            fighter.owner = findTarget(fighter, fighter.sightRange, false);
        }

        if (fighter.owner != null) {
            alertNearby(fighter);
        } else if (followPatrolRoute(fighter)) {
            ;
        } else if (moveTowards(fighter, fighter.originX, fighter.originY)) {
            ;
        } else {
            // When no step toward the origin is possible, being on it ends the return and restores
            // the patrol start state. Being stuck anywhere else makes the current tile the new
            // origin.
            if (fighter.gridX == fighter.originX && fighter.gridY == fighter.originY) {
                fighter.defaultDirection = fighter.homeDirection;
                clearState(fighter);
                fighter.waypointIndex = 0;
            } else {
                rememberHome(fighter);
            }
        }
    }

    /**
     * Resting is mode 3 with no owner, and wander counts restTicks down from
     * GameScreen.randomRange(20, 40).
     */
    private void startRest(Fighter fighter) {
        world.relinkObject(fighter);
        fighter.mode = 3;
        fighter.owner = null;
        fighter.restTicks = GameScreen.randomRange(20, 40);
    }

    /**
     * Mode 5 with damage 200 is the pause that pause counts down, and frame 3 and direction 0 are
     * set at the same time.
     */
    private void assignTarget(Fighter fighter, Fighter target) {
        world.relinkObject(fighter);
        fighter.mode = 5;
        fighter.frameIndex = 3;
        fighter.direction = 0;
        fighter.owner = target;
        fighter.damage = 200;
    }

    /**
     * Resetting layer restarts any stats route from its first point on the way home.
     */
    private void startReturnHome(Fighter fighter) {
        world.relinkObject(fighter);
        fighter.mode = 2;
        fighter.owner = null;
        fighter.layer = 0;
    }

    /**
     * A null fighter is ignored. A null target changes only type 37, putting it in mode 1 without
     * an owner. Any other fighter keeps its current state.
     */
    private void setTargetState(Fighter fighter, Fighter target) {
        if (fighter == null) {
            return;
        } else if (target == null) {
            if (fighter.type == 37) {
                fighter.owner = null;
                fighter.mode = 1;
            }
        } else {
            fighter.mode = 1;
            fighter.owner = target;
            fighter.layer = 0;
        }
    }

    /**
     * stats is cleared along with layer, so followPatrolRoute has nothing to follow until a route
     * is set again.
     */
    private void clearState(Fighter fighter) {
        fighter.mode = 0;
        fighter.owner = null;
        fighter.stats = null;
        fighter.layer = 0;
    }

    private boolean followPatrolRoute(Fighter fighter) {
        // layer doubles as the index of the next waypoint in stats. clearState resets both
        // together.
        if (fighter.stats != null && fighter.layer < fighter.stats.length) {
            // Returns true while route points remain, even on the tick a point is reached and only
            // the index advances, so callers skip every other movement that tick.
            if (fighter.gridX == fighter.stats[fighter.layer][0] && fighter.gridY == fighter.stats[fighter.layer][1]) {
                fighter.layer++;
            } else {

                GameLoop.steerUnit(fighter, fighter.directionTo(fighter.stats[fighter.layer][0], fighter.stats[fighter.layer][1]));

            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * A step is taken only if the fighter's blocking mask shares no bit with the neighbour tile's
     * high byte. When the fighter's x already equals targetX, nothing is tried and false is
     * returned.
     */
    private boolean tryStepHorizontal(Fighter fighter, int targetX) {
        if (fighter.gridX < targetX && (fighter.getBlockingMask() & world.getHighByte(fighter.gridX + 1, fighter.gridY)) == 0) {

            GameLoop.steerUnit(fighter, (byte) 1);

            return true;
        } else if (fighter.gridX > targetX && (fighter.getBlockingMask() & world.getHighByte(fighter.gridX - 1, fighter.gridY)) == 0) {

            GameLoop.steerUnit(fighter, (byte) 3);

            return true;
        } else {
            return false;
        }
    }

    private boolean tryStepVertical(Fighter fighter, int targetY) {
        if (fighter.gridY < targetY && (fighter.getBlockingMask() & world.getHighByte(fighter.gridX, fighter.gridY + 1)) == 0) {

            GameLoop.steerUnit(fighter, (byte) 2);

            return true;
        } else if (fighter.gridY > targetY && (fighter.getBlockingMask() & world.getHighByte(fighter.gridX, fighter.gridY - 1)) == 0) {

            GameLoop.steerUnit(fighter, (byte) 0);

            return true;
        } else {
            return false;
        }
    }

    /**
     * A roll of 5 or less tries the horizontal axis first, and anything else tries the vertical
     * axis first, so equal paths alternate at random. When neither axis moves, the fighter at
     * least turns to face the target.
     */
    private boolean moveTowards(Fighter fighter, int targetX, int targetY) {
        boolean moved;
        if (GameScreen.randomRange(1, 10) <= 5) {
            if (!(moved = tryStepHorizontal(fighter, targetX))) {
                moved = tryStepVertical(fighter, targetY);
            }
        } else if (!(moved = tryStepVertical(fighter, targetY))) {
            moved = tryStepHorizontal(fighter, targetX);
        }

        if (!moved) {
            fighter.defaultDirection = fighter.directionTo(targetX, targetY);
        }

        return moved;
    }

    /**
     * findTarget uses this for types 17 and 18 instead of a hostile scan. It probes a line across
     * the facing direction and, when bias is set, also the adjacent anchor row or column.
     */
    private Fighter findNearbyTarget(Fighter fighter) {
        // With sightWidth 5 the radius is 2, so five tiles centred on the fighter are probed along
        // the row or column.
        int radius = fighter.sightWidth - 1 >> 1;
        Fighter target = null;
        int bias = 0;
        // Any facing other than 1 or 3 probes along the row. Bias turns on when the anchor row
        // differs and offsetY has passed the tile centre of 4 toward it, for example anchorY below
        // the fighter with offsetY 6.
        if (fighter.defaultDirection != 3 && fighter.defaultDirection != 1) {
            if (fighter.anchorY > fighter.gridY) {
                bias = fighter.offsetY > 4 ? 1 : 0;
            } else if (fighter.anchorY < fighter.gridY) {
                bias = fighter.offsetY < 4 ? 1 : 0;
            }

            int end = fighter.gridX + radius;

            for (int x = fighter.gridX - radius; x <= end; x++) {
                if ((target = findEntityAt(fighter, x, fighter.gridY)) != null) {
                    return target;
                }

                if (bias != 0 && (target = findEntityAt(fighter, x, fighter.anchorY)) != null) {
                    return target;
                }
            }
        } else {
            if (fighter.anchorX > fighter.gridX) {
                bias = fighter.offsetX > 4 ? 1 : 0;
            } else if (fighter.anchorX < fighter.gridX) {
                bias = fighter.offsetX < 4 ? 1 : 0;
            }

            int end = fighter.gridY + radius;

            for (int y = fighter.gridY - radius; y <= end; y++) {
                if ((target = findEntityAt(fighter, fighter.gridX, y)) != null) {
                    return target;
                }

                if (bias != 0 && (target = findEntityAt(fighter, fighter.anchorX, y)) != null) {
                    return target;
                }
            }
        }

        return null;
    }

    /**
     * The first occupant that is a character, is not the fighter itself and is not at frame 6 ends
     * the fighter: it posts its event and enters direction 2. The found object also gets an event
     * unless it is WorldState.solidObject.
     */
    private Fighter findEntityAt(Fighter fighter, int x, int y) {
        for (int id = world.getLayerTwo(x, y); id != 0; id = world.getNextLink(id)) {
            if (id != fighter.subState) {
                Fighter other;
                if ((other = WorldState.get(id)).isCharacter() && other.frameIndex != 6) {
                    EventQueue.post(67108865, fighter.subState, 0, 0);

                    fighter.setDirection(2);
                    if (other.subState != WorldState.solidObject.subState) {
                        EventQueue.post(16777280, other.subState, 0, 0);
                    }
                    return other;
                }
            }
        }

        return null;
    }

    /**
     * Every call in this class passes false, so the area comes from edgeRect with sightWidth and
     * range, and its max values are exclusive ends. Types 17 and 18 skip all of this and use
     * findNearbyTarget.
     */
    private Fighter findTarget(Fighter fighter, int range, boolean useCurrentPosition) {
        if (fighter.type != 17 && fighter.type != 18) {
            int minY;
            int maxY;
            int minX;
            int maxX;
            if (useCurrentPosition) {
                minY = fighter.gridY - range;
                maxY = fighter.gridY + range;
                minX = fighter.gridX - range;
                maxX = fighter.gridX + range;
            } else {
                int[] area;
                minX = (area = WorldState.edgeRect(fighter, fighter.sightWidth, range))[0];
                minY = area[1];
                maxX = area[0] + area[2];
                maxY = area[1] + area[3];
            }

            Fighter current;
            // The current owner is kept if it is still valid, inside the area and visible. This
            // shortcut is why callers that want a fresh scan clear owner first.
            if ((current = fighter.owner) != null && current.type != 19 && current.direction != 2 && current.frameIndex != 6 && current.gridX >= minX && current.gridX < maxX && current.gridY >= minY && current.gridY < maxY && hasClearLine(fighter, current)) {
                if (fighter.type == 21 && fighter.mode != 5) {
                    assignTarget(fighter, current);

                    EventQueue.post(67108865, fighter.subState, 0, 0);

                    if (current.isCharacter() && current.subState != WorldState.solidObject.subState) {
                        EventQueue.post(16777280, current.subState, 0, 0);
                    }
                }

                return current;
            } else {
                Fighter best = null;
                // The nearest hostile by Manhattan distance wins, and the strict comparison keeps
                // the first one found on ties, scanning x outer and y inner. The 65535 start only
                // needs to exceed any real distance.
                int bestDistance = 65535;

                // The scan uses exclusive upper bounds, as the check on the current owner above
                // does.
                for (int x = minX; x < maxX; x++) {
                    for (int y = minY; y < maxY; y++) {
                        for (Fighter candidate = WorldState.get(world.getLayerTwo(x, y)); candidate != null; candidate = WorldState.get(world.getNextLink(candidate.subState))) {
                            if (Constants.isHostile(candidate.side, fighter.side) && (candidate.flags & 64) == 0 && candidate.direction != 2 && candidate.type != 31 && candidate.type != 25 && candidate.type != 26 && candidate.type != 27 && candidate.type != 24 && candidate.frameIndex != 6 && hasClearLine(fighter, candidate)) {
                                int distance;
                                if ((distance = Math.abs(fighter.gridX - candidate.gridX) + Math.abs(fighter.gridY - candidate.gridY)) < bestDistance) {
                                    bestDistance = distance;
                                    best = candidate;
                                }
                            }
                        }
                    }
                }

                // Acquiring a target moves a type-21 fighter outside mode 5 into the pause state.
                // Its own event and the target's event are posted, just as in the owner shortcut.
                if (best != null && fighter.type == 21 && fighter.mode != 5) {
                    assignTarget(fighter, best);

                    EventQueue.post(67108865, fighter.subState, 0, 0);

                    if (best.isCharacter() && best.subState != WorldState.solidObject.subState) {
                        EventQueue.post(16777280, best.subState, 0, 0);
                    }
                }

                return best;
            }
        }
        return findNearbyTarget(fighter);
    }

    /**
     * Tiles whose high byte has bit 4 set block sight. Straight rows and columns check only the
     * tiles between the two ends. Adjacent objects therefore always see each other.
     */
    private boolean hasClearLine(Fighter from, Fighter to) {
        int dy = to.gridY - from.gridY;
        int dx = to.gridX - from.gridX;
        if (dy == 0) {
            int y = from.gridY;
            int start = dx > 0 ? from.gridX + 1 : to.gridX + 1;
            int end = dx > 0 ? to.gridX : from.gridX;

            for (int x = start; x < end; x++) {
                if ((world.getHighByte(x, y) & 4) != 0) {
                    return false;
                }
            }

            return true;
        } else {
            if (dx == 0) {
                int start;
                int end;
                if (dy > 0) {
                    start = from.gridY + 1;
                    end = to.gridY;
                } else {
                    start = to.gridY + 1;
                    end = from.gridY;
                }

                int x = from.gridX;

                for (int y = start; y < end; y++) {
                    if ((world.getHighByte(x, y) & 4) != 0) {
                        return false;
                    }
                }
            } else {
                // For diagonal lines x runs from the left end to the right end, and the integer
                // division gives the line's row at each column, with y stepping through every row
                // in between. From 0,0 to 4,2 the rows are 0, 0, 1, 1, 2, so both end tiles are
                // checked too.
                int startX;
                int endX;
                int y;
                int step;
                if (dx > 0) {
                    startX = from.gridX;
                    endX = to.gridX;
                    y = from.gridY;
                    step = dy > 0 ? 1 : -1;
                } else {
                    startX = to.gridX;
                    endX = from.gridX;
                    y = to.gridY;
                    step = dy > 0 ? -1 : 1;
                }

                for (int x = startX; x <= endX; x++) {
                    int lineY = (dy * (x - to.gridX) + dx * to.gridY) / dx;

                    while (y != lineY) {
                        y += step;
                        if ((world.getHighByte(x, y) & 4) != 0) {
                            return false;
                        }
                    }

                    if ((world.getHighByte(x, lineY) & 4) != 0) {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * The fighter turns only when the blocked tile is the one directly ahead. patrolMode 1
     * decrements the direction with 0 wrapping to 3, mode 2 increments it with 3 wrapping to 0,
     * mode 3 uses the opposite direction, and mode 4 reverses along its waypoints.
     */
    private void steerAround(Fighter fighter, int targetX, int targetY) {
        int x = fighter.gridX;
        int y = fighter.gridY;
        switch (fighter.defaultDirection) {
            case 0:
                y--;
                break;
            case 1:
                x++;
                break;
            case 2:
                y++;
                break;
            case 3:
                x--;
                break;
        }

        if (x == targetX && y == targetY) {
            switch (fighter.patrolMode) {
                case 1:
                    fighter.defaultDirection--;
                    if (fighter.defaultDirection < 0) {
                        fighter.defaultDirection = 3;
                    }
                    return;
                case 2:
                    fighter.defaultDirection++;
                    if (fighter.defaultDirection > 3) {
                        fighter.defaultDirection = 0;
                    }
                    return;
                case 3:
                    fighter.defaultDirection = Direction.opposite(fighter.defaultDirection);
                    return;
                case 4:
                    flipPatrolDirection(fighter);
                    return;
                default:
                    return;
            }
        }
    }

    private void flipPatrolDirection(Fighter fighter) {
        // The index steps against the current route direction with wraparound, so with four
        // waypoints a forward patrol at index 0 turns toward index 3.
        if (fighter.patrolForward) {
            fighter.waypointIndex--;
            if (fighter.waypointIndex < 0) {
                fighter.waypointIndex = fighter.coordinates.length - 1;
            }
        } else {
            fighter.waypointIndex++;
            if (fighter.waypointIndex == fighter.coordinates.length) {
                fighter.waypointIndex = 0;
            }
        }

        // The route direction is reversed and the fighter turns toward the neighbouring waypoint.
        // patrolForward is flipped last so that the patrol step advances the same way afterward.
        fighter.defaultDirection = fighter.directionTo(fighter.coordinates[fighter.waypointIndex][0] & 255, fighter.coordinates[fighter.waypointIndex][1] & 255);
        fighter.patrolForward = !fighter.patrolForward;
    }

    /**
     * The current tile becomes the new origin. A waypoint patrol is downgraded to mode 3, which
     * walks the default direction and turns back when blocked instead of seeking waypoints.
     */
    private void rememberHome(Fighter fighter) {
        fighter.originX = fighter.gridX;
        fighter.originY = fighter.gridY;
        clearState(fighter);
        fighter.waypointIndex = 0;
        if (fighter.patrolMode == 4) {
            fighter.patrolMode = 3;
        }
    }

    /**
     * Each argument is 0 or 1, and the roll picks among the open sides in the order up, down,
     * left, right. With up, left and right open, a roll of 1 gives 0, 2 gives 3 and 3 gives 1.
     * When nothing is open, it returns 1.
     */
    private byte pickDirection(int up, int down, int left, int right) {
        int total;
        if ((total = up + down + left + right) == 0) {
            return 1;
        } else {
            int roll;
            if ((roll = GameScreen.randomRange(1, total)) <= up) {
                return 0;
            } else if (roll <= up + down) {
                return 2;
            } else if (roll <= up + down + left) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    /**
     * Only the first object in each tile's chain is checked. It counts if it is type 6 at frame 2
     * facing 1 with a range larger than its distance, so an object at column 2 with range 4 counts
     * for x 5. The other three counters mirror this for their own sides and facings.
     */
    private int countBlockersLeft(int x, int y) {
        int count = 0;

        for (int column = 0; column < x; column++) {
            int id;
            Fighter other;
            if ((id = world.getLayerTwo(column, y)) != 0 && (other = WorldState.get(id)).type == 6 && other.frameIndex == 2 && other.defaultDirection == 1 && x - column < other.range) {
                count++;
            }
        }

        return count;
    }

    private int countBlockersRight(int x, int y) {
        int count = 0;

        for (int column = x + 1; column < world.mapWidth; column++) {
            int id;
            Fighter other;
            if ((id = world.getLayerTwo(column, y)) != 0 && (other = WorldState.get(id)).type == 6 && other.frameIndex == 2 && other.defaultDirection == 3 && column - x < other.range) {
                count++;
            }
        }

        return count;
    }

    private int countBlockersUp(int x, int y) {
        int count = 0;

        for (int row = 0; row < y; row++) {
            int id;
            Fighter other;
            if ((id = world.getLayerTwo(x, row)) != 0 && (other = WorldState.get(id)).type == 6 && other.frameIndex == 2 && other.defaultDirection == 2 && y - row < other.range) {
                count++;
            }
        }

        return count;
    }

    private int countBlockersDown(int x, int y) {
        int count = 0;

        for (int row = y + 1; row < world.mapHeight; row++) {
            int id;
            Fighter other;
            if ((id = world.getLayerTwo(x, row)) != 0 && (other = WorldState.get(id)).type == 6 && other.frameIndex == 2 && other.defaultDirection == 0 && row - y < other.range) {
                count++;
            }
        }

        return count;
    }

    /**
     * Nothing happens until gravity is non-zero. A fighter in direction 0 moves away from the side
     * with more counted type-6 objects, so two on the left and none on the right gives direction
     * 1. Ties between the axes favour the vertical one.
     */
    private void steerByDensity(Fighter fighter) {
        if (fighter.gravity == 0) {
            return;
        } else {
            if (fighter.direction == 0) {
                int dx = countBlockersLeft(fighter.gridX, fighter.gridY) - countBlockersRight(fighter.gridX, fighter.gridY);
                int dy = countBlockersUp(fighter.gridX, fighter.gridY) - countBlockersDown(fighter.gridX, fighter.gridY);
                if (dx == 0 && dy == 0) {
                    return;
                }

                if (Math.abs(dx) > Math.abs(dy)) {
                    fighter.defaultDirection = dx > 0 ? (byte) 1 : (byte) 3;
                } else {
                    fighter.defaultDirection = dy > 0 ? (byte) 2 : (byte) 0;
                }

                GameLoop.steerUnit(fighter, fighter.defaultDirection);

                return;
            } else if (fighter.defaultDirection != 3 && fighter.defaultDirection != 1) {
                int dx;
                if ((dx = countBlockersLeft(fighter.gridX, fighter.gridY) - countBlockersRight(fighter.gridX, fighter.gridY)) != 0) {
                    // A perpendicular turn is only allowed once the sub-tile offset along the
                    // travelled axis is within one tick's movement of the tile centre (4). The
                    // offset then snaps to 4 so the turn lines up with the grid.
                    if (Math.abs(fighter.offsetY - 4) > fighter.ticks) {
                        return;
                    }

                    fighter.offsetY = 4;
                    fighter.defaultDirection = dx > 0 ? (byte) 1 : (byte) 3;
                }
            } else {
                int dy;
                if ((dy = countBlockersUp(fighter.gridX, fighter.gridY) - countBlockersDown(fighter.gridX, fighter.gridY)) != 0) {
                    if (Math.abs(fighter.offsetX - 4) > fighter.ticks) {
                        return;
                    }

                    fighter.offsetX = 4;
                    fighter.defaultDirection = dy > 0 ? (byte) 2 : (byte) 0;
                }
            }
        }

        GameLoop.steerUnit(fighter, fighter.defaultDirection);
    }

    /**
     * A three-tile strip beside the door is occupied if any tile's chain holds something besides
     * the door itself. Only the chain head is tested for being the door, so the door must come
     * first in its tile's chain to be skipped.
     */
    private boolean isDoorwayOccupied(Fighter fighter) {
        if (fighter.defaultDirection == 3 || fighter.defaultDirection == 1) {
            // Horizontal facing checks the three tiles below the fighter and vertical facing
            // checks the three tiles to its right. blockDoorway and updateDoor use the same
            // footprint, and the fighter's own entry is skipped.
            for (int y = fighter.gridY + 3; y > fighter.gridY; y--) {
                int id;
                if ((id = world.getLayerTwo(fighter.gridX, y)) == fighter.subState) {
                    id = world.getNextLink(id);
                }

                if (id != 0) {
                    return true;
                }
            }
        } else {
            for (int x = fighter.gridX + 2; x >= fighter.gridX; x--) {
                int id;
                if ((id = world.getLayerTwo(x, fighter.gridY)) == fighter.subState) {
                    id = world.getNextLink(id);
                }

                if (id != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Type 9 writes tile flag 13 and any other type writes 1, while updateDoor clears with 13.
     */
    private void blockDoorway(Fighter fighter) {
        int flag;
        if (fighter.type == 9) {
            flag = 13;
        } else {
            flag = 1;
        }

        if (fighter.defaultDirection == 3 || fighter.defaultDirection == 1) {
            for (int y = fighter.gridY + 3; y > fighter.gridY; y--) {
                world.setTileFlag(fighter.gridX, y, (byte) flag);
            }

            return;
        } else {
            for (int x = fighter.gridX + 2; x >= fighter.gridX; x--) {
                world.setTileFlag(x, fighter.gridY, (byte) flag);
            }

            return;
        }
    }

    /**
     * A close request on a type 9 door at frame other than 4 closes it to frame 4. On type 10 at a
     * frame other than 0 or 3, it starts frame 3 from the last animation frame. A blocked doorway
     * delays either close.
     */
    private void handleCloseDoor(PackedId event) {
        Fighter fighter;
        switch ((fighter = WorldState.get(event.valueB)).type) {
            case 9:
                if (fighter.frameIndex != 4) {
                    if (!isDoorwayOccupied(fighter)) {
                        blockDoorway(fighter);
                        fighter.frameIndex = 4;
                        return;
                    } else {
                        // The event is reposted unchanged, so closing is retried until the doorway
                        // is empty.
                        EventQueue.post(event.packed, event.valueB, event.valueC, event.valueD);
                        return;
                    }
                }

                return;
            case 10:
                if (fighter.frameIndex != 0 && fighter.frameIndex != 3) {
                    if (!isDoorwayOccupied(fighter)) {
                        blockDoorway(fighter);
                        fighter.frameIndex = 3;
                        AnimationCursor animation = fighter.currentFrame();
                        animation.setFrameIndex(animation.getFrameCount() - 1);
                        return;
                    } else {
                        EventQueue.post(event.packed, event.valueB, event.valueC, event.valueD);
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    /**
     * A type 9 door at frame 4 reopens to frame 0 at once. A type 10 door at frame 0 starts
     * opening at frame 2 from the first animation frame. Each plays a sound.
     */
    private void handleOpenDoor(PackedId event) {
        Fighter fighter;
        switch ((fighter = WorldState.get(event.valueB)).type) {
            case 9:
                if (fighter.frameIndex == 4) {
                    fighter.frameIndex = 0;
                    GameScreen.enqueueSound((byte) 3, (byte) 1);
                    return;
                }
                break;
            case 10:
                if (fighter.frameIndex == 0) {
                    fighter.frameIndex = 2;
                    GameScreen.enqueueSound((byte) 27, (byte) 1);
                    fighter.currentFrame().setFrameIndex(0);
                    return;
                }

                if (fighter.frameIndex == 3) {
                    // The current animation frame is kept across the state change so a partly
                    // closed door animates on from where it is.
                    int frame = fighter.currentFrame().frameIndex;
                    fighter.frameIndex = 2;
                    GameScreen.enqueueSound((byte) 27, (byte) 1);
                    fighter.currentFrame().setFrameIndex(frame);
                    return;
                }
        }
    }

    /**
     * Scans a 3x3 block around the door, and any object that is not a door counts. With gridX 5
     * and gridY 5, a door facing 0 or 2 scans x 5 to 7 and y 4 to 6, while one facing 1 or 3 scans
     * x 4 to 6 and y 6 to 8.
     */
    private boolean isSomeoneAtDoor(Fighter fighter) {
        int startX = fighter.gridX;
        int startY = fighter.gridY;
        if (fighter.defaultDirection != 3 && fighter.defaultDirection != 1) {
            --startY;
        } else {
            --startX;
            ++startY;
        }

        for (int y = startY + 2; y >= startY; --y) {
            for (int x = startX + 2; x >= startX; --x) {
                for (int id = world.getLayerTwo(x, y); id != 0; id = world.getNextLink(id)) {
                    Fighter other;
                    if ((other = WorldState.get(id)).type != 9 && other.type != 10) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Opening at frame 2 ends at frame 1 with the doorway tiles cleared, and closing at frame 3
     * ends at frame 0. Only type 9 then reacts to presence on its own, while type 10 changes only
     * through events. Frame 4, set by handleCloseDoor, is left alone here.
     */
    public final void updateDoor(Fighter fighter) {
        switch (fighter.frameIndex) {
            case 2:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 1;
                    // Clears the same tiles that blockDoorway set, in the same direction-dependent
                    // layout.
                    if (fighter.defaultDirection != 3 && fighter.defaultDirection != 1) {
                        for (int x = fighter.gridX + 2; x >= fighter.gridX; x--) {
                            this.world.clearTileFlag(x, fighter.gridY, (byte) 13);
                        }

                        break;
                    } else {
                        for (int y = fighter.gridY + 3; y > fighter.gridY; y--) {
                            this.world.clearTileFlag(fighter.gridX, y, (byte) 13);
                        }

                        break;
                    }
                }
                break;
            case 3:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 0;
                }
        }

        if (fighter.type == 9) {
            switch (fighter.frameIndex) {
                case 0:
                    if (isSomeoneAtDoor(fighter)) {
                        fighter.frameIndex = 2;
                        GameScreen.enqueueSound((byte) 23, (byte) 1);
                        fighter.currentFrame().setFrameIndex(0);
                        return;
                    }
                    break;
                case 1:
                    if (!isSomeoneAtDoor(fighter)) {
                        // The doorway is blocked as soon as closing starts, and the close
                        // animation starts from its last frame.
                        blockDoorway(fighter);
                        fighter.frameIndex = 3;
                        AnimationCursor animation = fighter.currentFrame();
                        animation.setFrameIndex(animation.getFrameCount() - 1);
                    }
                    break;
                case 3:
                    if (isSomeoneAtDoor(fighter)) {
                        int frame = fighter.currentFrame().frameIndex;
                        fighter.frameIndex = 2;
                        GameScreen.enqueueSound((byte) 23, (byte) 1);
                        fighter.currentFrame().setFrameIndex(frame);
                        return;
                    }
            }
        }
    }

    /**
     * Returns true when a character or a type 29 or 35 object from a side hostile to the fighter
     * shares its tile.
     */
    private boolean hasEnemyOnTile(Fighter fighter) {
        Fighter other = WorldState.get(world.getLayerTwo(fighter.gridX, fighter.gridY));
        // The loop stops on the first tile occupant that is of a matching kind and also on the
        // other side. It reads the first occupant before any null check, so the tile must hold at
        // least one object, such as the caller itself.
        while (!other.isCharacter() && other.type != 29 && other.type != 35 || !Constants.isHostile(fighter.side, other.side)) {
            if ((other = WorldState.get(world.getNextLink(other.subState))) == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Unlike hasEnemyOnTile, sides are not checked, and types 6, 55 and 56 also count. The first
     * occupant is read before any null check, so the tile must hold at least the fighter.
     */
    public final boolean isBlockedTile(Fighter fighter) {
        Fighter other = WorldState.get(world.getLayerTwo(fighter.gridX, fighter.gridY));
        while (!other.isCharacter() && other.type != 6 && other.type != 29 && other.type != 35 && other.type != 55 && other.type != 56) {
            if ((other = WorldState.get(world.getNextLink(other.subState))) == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Type 14 only advances from frame 1 to frame 2 when its animation ends. Other types cycle 0,
     * 1, 2, 3, 0: they start animating when their tile becomes occupied, hold at 2 while it stays
     * occupied, and animate back when it empties.
     */
    public final void updateStateMachine(Fighter fighter) {
        if (fighter.type == 14) {
            if (fighter.frameIndex == 1 && fighter.currentFrame().finished) {
                fighter.frameIndex = 2;
                return;
            }
        } else {
            switch (fighter.frameIndex) {
                case 0:
                    if (isBlockedTile(fighter)) {
                        fighter.frameIndex = 1;
                        fighter.currentFrame().setFrameIndex(0);
                        return;
                    }
                    break;
                case 1:
                    if (fighter.currentFrame().finished) {
                        fighter.frameIndex = 2;
                        return;
                    }
                    break;
                case 2:
                    if (!isBlockedTile(fighter)) {
                        fighter.frameIndex = 3;
                        fighter.currentFrame().setFrameIndex(0);
                        return;
                    }
                    break;
                case 3:
                    if (fighter.currentFrame().finished) {
                        fighter.frameIndex = 0;
                        return;
                    }
                    break;
            }
        }

    }

    /**
     * Frame 0 posts once another object shares the fighter's tile, checking the tile's first
     * occupant and the object linked after this fighter. For type 7, frame 2 counts damage down,
     * and the end of frame 3 reloads damage from hp, so hp is the hold time.
     */
    public final void updateIdle(Fighter fighter) {
        switch (fighter.frameIndex) {
            case 0:
                Fighter other = WorldState.get(this.world.getLayerTwo(fighter.gridX, fighter.gridY));
                do {
                    if (other.subState != fighter.subState) {
                        EventQueue.post(67108865, fighter.subState, 0, 0);
                        return;
                    }
                } while ((other = WorldState.get(this.world.getNextLink(fighter.subState))) != null);
                return;
            case 1:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 2;
                    return;
                }
                break;
            case 2:
                if (fighter.type == 7) {
                    --fighter.damage;
                    if (fighter.damage <= 0) {
                        fighter.frameIndex = 3;
                        fighter.currentFrame().setFrameIndex(0);
                        return;
                    }
                }
                break;
            case 3:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 0;
                    fighter.damage = fighter.hp;
                    return;
                }
        }

    }

    /**
     * Only the animated frames advance here, 1 to 2 and 3 to 0. Frames 0 and 2 change only through
     * other code.
     */
    public final void updateAlternate(Fighter fighter) {
        switch (fighter.frameIndex) {
            case 1:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 2;
                    return;
                }
                break;
            case 3:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 0;
                }
        }

    }

    /**
     * Same transitions as updateAlternate: frame 1 becomes 2 and frame 3 becomes 0 when their
     * animations finish.
     */
    public final void updateCooldown(Fighter fighter) {
        switch (fighter.frameIndex) {
            case 1:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 2;
                    return;
                }
                break;
            case 3:
                if (fighter.currentFrame().finished) {
                    fighter.frameIndex = 0;
                    return;
                }
        }

    }

    /**
     * Nothing spawns when the target cell's blockCounts entry is 0 or less, when both fighter and
     * owner are null, or when WorldState.acquire has no free object.
     */
    private void spawnObject(Fighter fighter, Fighter owner, int kind, int x, int y) {
        if (this.world.blockCounts[this.world.toCellY(y)][this.world.toCellX(x)] <= 0) {
            return;
        } else if (fighter == null && owner == null) {
            return;
        } else {
            Fighter effect;
            if ((effect = WorldState.acquire()) == null) {
                return;
            } else {
                if (owner != null) {
                    effect.owner = owner;
                    // Effects with an explicit owner take the side of spawned guards, and otherwise
                    // inherit the spawner's side.
                    effect.side = Constants.spawnedSide;
                } else {
                    effect.owner = fighter.owner;
                    effect.side = fighter.side;
                }

                effect.type = kind;
                effect.setPosition(x, y);
                effect.initFrameSet();
                // setTargetState runs before the kind setup, so any spawn with an owner starts in
                // mode 1 chasing it.
                setTargetState(effect, effect.owner);
                switch (kind) {
                    case 29:
                        // Both flag values include bit 256, which handleRemoved checks before
                        // respawning and updateEntity checks for type 37.
                        effect.flags = 274;
                        effect.speed = Constants.type29Speed;
                        effect.health = 1000;
                        effect.sightWidth = 3;
                        effect.sightRange = 5;
                        effect.alertSightRange = 7;
                        break;
                    case 37:
                        effect.flags = 258;
                        effect.speed = Constants.type37Speed;
                        effect.power = 1000;
                }

                // ticks starts at speed, and both directions start at 2 so that a return home
                // restores the same facing. The object is inserted into the map only after all
                // fields are set.
                effect.ticks = effect.speed;
                effect.defaultDirection = 2;
                effect.homeDirection = 2;
                this.world.insertObject(effect);

            }
        }
    }
}
