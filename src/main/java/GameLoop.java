/**
 * Runs one level's turn-based simulation over a single TileMap that the movement, action and AI
 * helpers share. loadLevel resets the event router and world state and then reads the level's map.
 * advanceTurn walks every occupied cell's unit chain and calls updateUnit once per unit;
 * updateUnit counts down timers, hands type-specific behaviour to MonsterAi and, in some states,
 * asks BoardController to move the piece. steerUnit and handleAction turn a direction or action
 * request into posted events according to the unit's direction field, and they reset the shared
 * idleCount that gates the idle animation.
 */
public final class GameLoop {
	public TileMap map = new TileMap(192, 256);
	public BoardController mover = new BoardController(map);
	public ActionResolver attacks = new ActionResolver(map);
	public MonsterAi rules = new MonsterAi(map);

	public GameLoop() {
		idleCount = 0;
	}

	/**
	 * Level 3 loads /3_0.map. EventRouter and WorldState are initialised before the map is read,
	 * and idleCount restarts, so the idle animation waits another 100 turns.
	 */
	public final void loadLevel(int level) {
		EventRouter.init(map);
		WorldState.init();
		map.load(new StringBuffer().append("/").append(level).append("_0.map").toString());
		idleCount = 0;
		System.gc();
	}

	// reset on player input; idle animations may start once it passes 100
	public static int idleCount;

	// updates every unit once, then clears the per-turn update flags
	public final void advanceTurn() {
	    ++ idleCount;

	    for (int y = map.blockCounts.length -1 ; y>= 0 ; --y) {
	        for (int x = map.blockCounts[y].length -1 ; x >= 0 ; --x) {
	            if (map.blockCounts[y][x] > 0) {
	                int id = map.getCellHead(x, y);
	                while(id != 0) {
	                    Fighter unit = WorldState.get(id);
	                    // The next id is read before updateUnit runs, because that update may
	                    // relink or remove this unit and so change its link.
	                    id = map.getNextInCell(id);
	                    // A unit moved into a cell that is scanned later still carries flag 0x80
	                    // and is skipped there, so each unit updates at most once per turn.
	                    updateUnit(unit);
	                }
	            }
	        }
	    }

	    // clear update flags
	    for (int y = map.blockCounts.length -1 ; y>= 0 ; --y) {
	        for (int x = map.blockCounts[y].length -1 ; x >= 0 ; --x) {
	            if (map.blockCounts[y][x] > 0) {
	            	int id = map.getCellHead(x, y);
	                while(id != 0) {
	                    Fighter unit;
	                	if ((unit = WorldState.get(id)) != null) {
	                    	// Clears the mark set by updateUnit for units still linked into a
	                    	// cell; units removed during this turn are not reached.
	                    	unit.flags &= ~0x80;
	                    }
	                    
	                    id = map.getNextInCell(id);
	                }
	            }
	        }
	    }
	    
	    WorldState.update();
	}

	/**
	 * Turns dir into a step event with code -2147483647 that carries a target column and row: 0
	 * decreases gridY, 1 increases gridX, 2 increases gridY and 3 decreases gridX. The direction
	 * field decides which id the event carries and whether the facing changes. Null units and
	 * units with direction 2 are ignored.
	 */
	public static final void steerUnit(Fighter unit, byte dir) {
	    if (unit == null || unit.direction == 2)
	        return;
	    
	    // Unless it is reversing, a character resets idleCount and steers only when both offsets
	    // are within ticks of 4. For example, offsetX 6 with ticks 1 gives |6 - 4| = 2, which
	    // exceeds 1, so the request is dropped.
	    if (unit.isCharacter() && dir != Direction.opposite(unit.defaultDirection)) {
	        idleCount = 0;

	        if (Math.abs(unit.offsetY - 4) > unit.ticks)
	            return;

	        if (Math.abs(unit.offsetX - 4) > unit.ticks)
	            return;
	    }

	    if (unit.type == 24) {
	        unit.defaultDirection = dir;
	    }
	    
	    int col = unit.gridX;
	    int row = unit.gridY;
	    
	    switch (dir) {
	        case 0:
	            row--;
	            // In states 5, 6 and 7, continuing in the current facing targets two cells away:
	            // gridY 10, dir 0 and facing 0 give row 8. Type 24 has already set its facing
	            // above, so it always qualifies.
	            if ((unit.direction == 5 || unit.direction == 7 || unit.direction == 6) && dir == unit.defaultDirection) {
	                row--;
	            }
	            
	            break;
	        case 1:
	            col++;
	            if ((unit.direction == 5 || unit.direction == 7 || unit.direction == 6) && dir == unit.defaultDirection) {
	                col++;
	            }
	            
	            break;
	        case 2:
	            row++;
	            if ((unit.direction == 5 || unit.direction == 7 || unit.direction == 6) && dir == unit.defaultDirection) {
	                row++;
	            }
	            
	            break;
	        case 3:
	            col--;
	            if ((unit.direction == 5 || unit.direction == 7 || unit.direction == 6) && dir == unit.defaultDirection) {
	                col--;
	            }
	            
	            break;
	    }
	    
	    // State 0 always turns and posts, and state 1 accepts only moves along its current axis.
	    // States 5 to 7 post gravity going forward and subState in reverse, without turning. Only
	    // state 5 plays sound 5, and only state 5 turns sideways, after calling unlinkPiece.
	    // States other than 0, 1 and 5 to 9 post nothing.
	    switch (unit.direction) {
	    	case 0:
	            unit.defaultDirection = dir;
	            EventQueue.post(-2147483647, unit.subState, col, row);
	            
	            break;
	    	case 1:
	            if (dir == unit.defaultDirection || dir == Direction.opposite(unit.defaultDirection)) {
	                unit.defaultDirection = dir;
	                EventQueue.post(-2147483647, unit.subState, col, row);
	            }
	            
	            break;
	        case 5:
	            if (dir == unit.defaultDirection) {
	                EventQueue.post(-2147483647, unit.gravity, col, row);
	                GameScreen.enqueueSound((byte) 5, (byte) 1);
	            }
	            else if (dir == Direction.opposite(unit.defaultDirection)) {
	                EventQueue.post(-2147483647, unit.subState, col, row);
	                GameScreen.enqueueSound((byte) 5, (byte) 1);
	            }
	            else {
	            	BoardController.unlinkPiece(unit, 0);
	                unit.defaultDirection = dir;
	                EventQueue.post(-2147483647, unit.subState, col, row);
	            }
	            
	            break;
	        case 6:
	            if (dir == unit.defaultDirection) {
	                EventQueue.post(-2147483647, unit.gravity, col, row);
	            }
	            else if (dir == Direction.opposite(unit.defaultDirection)) {
	                EventQueue.post(-2147483647, unit.subState, col, row);
	            }
	            
	            break;
	        case 7:
	            if (dir == unit.defaultDirection) {
	                EventQueue.post(-2147483647, unit.gravity, col, row);
	            }
	            else if (dir == Direction.opposite(unit.defaultDirection)) {
	                EventQueue.post(-2147483647, unit.subState, col, row);
	            }
	            
	            break;
	        case 8:
	        case 9:
	            // States 8 and 9 act only on a change of facing: the unit returns to state 0,
	            // turns, posts its step, and also posts event 16777248 with 0, 1, 0.
	            if (dir != unit.defaultDirection) {
	                unit.setDirection(0);
	                unit.defaultDirection = dir;
	                EventQueue.post(-2147483647, unit.subState, col, row);
	                EventQueue.post(16777248, 0, 1, 0);
	            }
	    }
	}
	
	/**
	 * Moves control to the partner through WorldState.solidObject and removes the unit from the
	 * map. The partner's slot 2 count rises by one but never above 3. Nothing happens without a
	 * partner or when the partner is in state 2.
	 */
	public final void selectUnit(Fighter unit) {
	    if (unit.partner == null || unit.partner.direction == 2)
	        return;
	    
	    unit.partner.slotCounts[2]++;
	    
	    if (3 < unit.partner.slotCounts[2])
	        unit.partner.slotCounts[2] = 3;
	    
	    map.relinkObject(unit);
	    map.removeObject(unit);
	    
	    WorldState.solidObject = unit.partner;
	}

	public final void handleAction(Fighter unit) {
	    // Type 19 skips everything below: control goes to its partner, and the unit enters state
	    // 3, where updateUnit counts it down.
	    if (unit.type == 19) {
	        this.map.relinkObject(unit);
	        unit.setDirection(3);
	        GameScreen.enqueueSound((byte)10, (byte)1);
	        WorldState.solidObject = unit.partner;
	        
	        return;
	    }
	    
	    if (unit.isCharacter()) {
	        idleCount = 0;

	        if (unit.frameIndex == 3)
	            unit.frameIndex = 0;
	    }
	    
	    switch (unit.direction) {
	        case 0:
	            int mask = 0;
	            
	            switch (unit.type) {
	                case 0:
	                    mask = 2;
	                    break;
	                case 1:
	                    mask = 4;
	                    break;
	                case 2:
	                    mask = 8;
	                    break;
	                default:
	                    return;
	            }
	            
	            
	            int[] rect;

	            for (int cx=(rect=WorldState.edgeRect(unit, 3, 1))[0]; cx < rect[0]+rect[2]; cx++) {
	                for (int cy=rect[1]; cy < rect[1]+rect[3]; cy++) {
	                	Fighter other = null;

	                    for (other = WorldState.get(this.map.getLayerTwo(cx, cy)) ; other != null; other = WorldState.get(this.map.getNextLink(other.subState))) {
	                        if ((other.flags & 0x20) != 0 || other.effects == null)
	                        	continue;
	                        
	                        for (int k = 0; k < other.effects.length; k++) {
	                        	ItemSlot effect = other.effects[k];

	                            // Only types 0, 1 and 2 get this far, with masks 2, 4 and 8. An
	                            // amount of 0x4000004 has bit 0x4000000 and bit 4, so it matches
	                            // type 1 but not type 0.
	                            if ((effect.amount & 0x4000000) == 0 || (effect.amount & mask) == 0)
	                            	continue;

	                            if (unit.frameIndex == 6) {
	                                unit.hp = 0;
	                                unit.frameIndex++;
	                                unit.setDirection(unit.direction);
	                            }

	                            // Only the first matching effect is posted, carrying the other
	                            // object's id and this unit's id; the action slot is then not
	                            // tried.
	                            EventQueue.post(0x4000000 | mask, other.subState, unit.subState, 0);

	                            return;
	                        }
	                    }
	                }
	            }
	            
	            // Without a match, slot 0 does nothing and kind 5 is handed to the partner. Other
	            // kinds post only when the slot still has a count and its counter is zero or
	            // below; updateUnit decrements that counter once per turn.
	            if (unit.actions != null) {
	                if (unit.activeSlot == 0)
	                    return;

	                if (unit.actions[unit.activeSlot].kind == 5 && unit.partner != null) {
	                    EventQueue.post(1073741824, unit.partner.subState, unit.activeSlot, 0);
	                    
	                    return;
	                }

    			if (unit.slotCounts[unit.activeSlot] != 0 && unit.counters[unit.activeSlot] <= 0) {
                        EventQueue.post(1073741824, unit.subState, unit.activeSlot, 0);
    			}
	            }
	            
	            break;
	        case 5:
	            BoardController.unlinkPiece(unit, 0);
	            break;
	        case 11:
	            // From 0 health this takes ten calls. At 1000, health is clamped, state 10 is set
	            // directly rather than through setDirection, and the owner moves to state 2.
	            unit.health += 100;
	            
	            if (unit.health >= 1000) {
	                unit.direction = 10;
	                unit.health = 1000;
	                unit.owner.setDirection(2);
	            }
	            
	            break;
	    }
	}
	
	/**
	 * Types 7 to 10, 14, 45 and 46 are handled by MonsterAi and type 44 by nothing; all of these
	 * return early. Other types decrement slot counters and hitBlink, then run either character
	 * regeneration and the idle animation or updateEntity. After that they resolve states 1, 2 and
	 * 3, and reach mover.updatePiece only in states 1, 4, 6 and 7.
	 */
	private void updateUnit(Fighter unit) {
	    if ((unit.flags & 0x80) != 0) /* already updated this turn */
	        return;
	    
	    unit.flags |= 0x80;
	    
	    switch (unit.type) {
	        case 0:
	            // Type 0 counts damage and hp down. When damage reaches zero, ticks is restored
	            // from speed; when hp reaches zero, the frame advances and the state is reapplied.
	            // A value already at zero stays there.
	            if (unit.damage > 0 && --unit.damage <= 0) {
	                unit.ticks = unit.speed;
	                GameScreen.enqueueSound((byte) 16, (byte) 1);
	            }
	            
	            if (unit.hp > 0 && --unit.hp <= 0) {
	                unit.frameIndex++;
	                unit.setDirection(unit.direction);
	                GameScreen.enqueueSound((byte) 24, (byte) 1);
	            }
	            
	            break;
	        case 6:
	            rules.updateAlternate(unit);
	            break;
	        case 7:
	        case 8:
	            rules.updateIdle(unit);
	            return;
	        case 9:
	        case 10:
	            rules.updateDoor(unit);
	            return;
	        case 14:
	        case 46:
	            rules.updateStateMachine(unit);
	            return;
	        case 44:
	            return;
	        case 45:
	            rules.updateCooldown(unit);
	            return;
	    }

	    if (unit.counters != null) {
	        for (int slot=0; slot < unit.counters.length; slot++) {
	            if (unit.counters[slot] > 0)
	                unit.counters[slot]--;
	        }
	    }
	    
	    if (unit.hitBlink > 0)
	        unit.hitBlink--;
	    
	    if (unit.isCharacter()) {
	        if (unit.health < 1000)
	            unit.health++;

	        // The idle animation needs state 0, a MapController.state other than 1, and idleCount
	        // above 100. From frame 0, a randomRange(1, 1000) result under 10 starts frame 3,
	        // which returns to frame 0 once it finishes.
	        if (unit.direction == 0 && MapController.state != 1 && idleCount > 100) {
			switch (unit.frameIndex) {
				case 0:
					if (GameScreen.randomRange(1, 1000) < 10) {
						unit.frameIndex = 3;
						unit.currentFrame().setFrameIndex(0);
					}

					break;
				case 3:
					if (unit.currentFrame().finished) {
						unit.frameIndex = 0;
					}

					break;
			}
	        }
	    }
	    else {
	        rules.updateEntity(unit);
	    }
	    
	    switch (unit.direction) {
	        case 1:
		        // Type 19 is relinked instead of moved once its anchor is 15 or more cells from
		        // its partner on either axis.
		        if (unit.type == 19 && (Math.abs(unit.anchorX - unit.partner.gridX) >= 15 || Math.abs(unit.anchorY - unit.partner.gridY) >= 15)) {
		            this.map.relinkObject(unit);
		            
		            return;
		        }
	    	
	    	break;
	        case 2:
		        BoardController.unlinkPiece(unit, 2);
		        AnimationCursor frame;

		        // Read as (frame present and unfinished) or character. Removal therefore waits for
		        // the animation to end, happens at once when there is no frame, and never happens
		        // here for characters.
		        if ((frame = unit.currentFrame()) != null && !frame.finished || unit.isCharacter()) {
		            return;
		        }

		        // Type 24 hands solidObject to a partner that is in state 10 (also resetting it to
		        // 0) or in state 2. Type 22 only resets a partner in state 10. Every other type
		        // posts two events with its own id before removal.
		        if (unit.type == 24) {
		            if (unit.partner.direction == 10) {
		                WorldState.solidObject = unit.partner;
		                WorldState.solidObject.setDirection(0);
		            } else if (unit.partner.direction == 2) {
		                WorldState.solidObject = unit.partner;
		            }
		        } else if (unit.type == 22) {
		            if (unit.partner.direction == 10)
		                unit.partner.setDirection(0);
		        } else {
		            EventQueue.post(67108928, unit.subState, 0, 0);
		            EventQueue.post(536870928, unit.subState, 0, 0);
		        }

		        this.map.removeObject(unit);
	    	return;
	        case 3:
		        if (unit.type == 19) {
		            // Plays frame 3 to its end and switches to frame 4. After that it counts
		            // damage down each turn and enters state 2, the removal path, when damage
		            // reaches zero.
		            if (unit.frameIndex == 3) {
		                if (unit.currentFrame().finished)
		                    unit.frameIndex = 4;
		            }
		            else if (--unit.damage <= 0) {
		                unit.setDirection(2);
		            }
		        }
		        else if (unit.currentFrame().finished) {
		            if (unit.type == 39) {
		                unit.frameIndex = 1;
		            }
		            else {
		                // Kind 4 plays sound 17 for type 1 and then falls into kinds 5 and 6,
		                // which ignore spawnAction's result. Kind 8 plays sound 20 and falls into
		                // kind 9, which enters state 10 only when spawnAction returns true.
		                switch (unit.actions[unit.activeSlot].kind) {
		                    case 4: {
		                        if (unit.type == 1) {
		                            GameScreen.enqueueSound((byte) 17, (byte) 1);
		                        }
		                    }
		                    case 5:
		                    case 6:
		                        unit.setDirection(0);
		                        attacks.spawnAction(unit, unit.actions[unit.activeSlot], 0, 0);
		                        
		                        break;
		                    case 8: {
		                        GameScreen.enqueueSound((byte) 20, (byte) 1);
		                    }
		                    case 9:
		                        if (attacks.spawnAction(unit, unit.actions[unit.activeSlot], 0, 0)) {
		                            unit.setDirection(10);
		                        }
		                        else {
		                            unit.setDirection(0);
		                        }
		                        
		                        break;
		                    case 10: {
		                        GameScreen.fireShot(unit);
		                        unit.setDirection(0);
		                        GameScreen.enqueueSound((byte) 19, (byte) 1);
		                        break;
		                    }
		                    default:
		                        unit.setDirection(0);
		                        break;
		                }
		                
		                // An emptied slot moves the selection on; when selectNextSlot(true)
		                // returns true, the HUD is redrawn and the flash restarts.
		                if (unit.slotCounts[unit.activeSlot] == 0 && GameScreen.selectNextSlot(true)) {
		                    GameScreen.invalidateHud();
		                    GameScreen.selectFlash = GameScreen.selectFlashLength;
		                }
		            }
		        }
		        
		        return;
	        case 4:
	        case 6:
	        case 7:
	        	break;
	        default:
	        	return;
	    }

	    mover.updatePiece(unit);
	}
}
