/**
 * Drives one map screen each tick. In normal play it moves the selected unit from held keys and
 * scrolls the view to keep that unit visible. In aim mode (state 5) it runs a crosshair with
 * inertia, random wandering, a vertical kick after each shot and a hit test against the object
 * pool. update and render run every frame, onMessage takes events routed from EventQueue, and
 * grabActor and releaseHeldActor enter and leave aim mode. Almost all state is static, so it is
 * shared by every instance and reset by the constructor; aim coordinates are pixels times 256.
 */
public final class MapController
{
	public GameLoop world;
	public SceneCamera mapView;
	public static final int SCROLL_SPEED_X = TileMap.halfSigned(32);
	public static final int SCROLL_SPEED_Y = TileMap.halfSigned(32);
	/**
	 * Pixel offsets from the view's left and top edges that bound a 48-pixel central box; set by
	 * computeScrollBounds and read by updateViewport.
	 */
	private int scrollMarginX;
	private int scrollLimitX;
	private int scrollMarginY;
	private int scrollLimitY;
	/**
	 * While true, update skips updateViewport, so a scroll started by scrollToEdge is not
	 * overridden.
	 */
	private boolean pinned;
	/**
	 * 0 accepts movement input, 1 holds input while a fade runs, 5 is aim mode; update does
	 * nothing for any other value.
	 */
	public static int state;
	public static int cooldown;
	public static int idleTicks;
	/**
	 * Aim camera position in pixels times 256, kept within half a view of focusX/focusY and inside
	 * the map.
	 */
	public static int cameraX;
	public static int cameraY;
	public static int panX;
	public static int panY;
	public static int panVelX;
	public static int panVelY;
	/**
	 * Crosshair offset from the camera, moved toward targetCursorX/Y by stepX/stepY on each tick.
	 */
	public static int cursorX;
	public static int cursorY;
	public static int targetCursorX;
	public static int targetCursorY;
	public static int stepX;
	public static int stepY;
	/**
	 * Kick height after a shot; it is subtracted from the Y of the camera centre, the crosshair
	 * and the hit point.
	 */
	public static int jumpHeight;
	public static int jumpVelocity;
	public static int jumpState;
	public static Fighter activeActor;
	public static Fighter shooter;
	public static byte facing;
	public static int focusX;
	public static int focusY;
	/**
	 * Ticks left before another shot is allowed; firing sets it to Constants.reloadTicks.
	 */
	public static int transitionTimer;
	/**
	 * When nonzero, aim mode ignores ammunition, credits damage to no shooter, and cannot be left
	 * by key or by a selection message.
	 */
	public static int isCheat;
	/**
	 * Point of the last shot in pixels times 256, or -1 while no hit mark is shown.
	 */
	public static int targetX;
	public static int targetY;

	public MapController()
	{
		cooldown = 0;
		idleTicks = 0;
		state = 0;
		// no hit mark until the aim mode fires
		targetX = -1;
		targetY = -1;
		// Binds the shared OpcodeBuffer to this instance's world and camera, so the most recently
		// built controller owns it.
		world = new GameLoop();
		mapView = new SceneCamera(world);
		OpcodeBuffer.INSTANCE.owner = world;
		OpcodeBuffer.INSTANCE.screen = mapView;
	}

	public final void flush()
	{
		// The map is null until a level has loaded.
		if (world.map != null)
			world.map.clearData();
		mapView.controllerFree();
	}

	public final void update()
	{
		// The tick counter advances on every call, including when the early branch below returns.
		Clock.tick += 1;
		// While the selected unit is a character in direction 2, only the camera runs, and the
		// turn, opcodes and input do not advance.
		if ((WorldState.solidObject.direction == 2) && (WorldState.solidObject.isCharacter()))
		{
			mapView.update();
			if (state == 1)
			{
				state = 0;
				GameScreen.invalidateHud();
				SceneCamera.startFade(false);
			}
			if (!isOutsideView())
			{
				// Idle time counts only while the unit is in view; from the 41st such tick on, a
				// message is posted on every tick.
				idleTicks += 1;
				if (idleTicks > 40)
					EventQueue.post(33554433, 0, 0, 0);
			} else
				updateViewport();
			return;
		}
		world.advanceTurn();
		OpcodeBuffer.INSTANCE.update();
		mapView.update();
		// Auto-scroll is skipped while the opcode buffer waits, while pinned by scrollToEdge, and
		// in aim mode, where the aim camera moves the view.
		if ((!OpcodeBuffer.INSTANCE.waiting) && (!pinned) && (state != 5))
			updateViewport();
		// When cooldown reaches zero, sounds stop; onMessage sets it to 1 for a stop on the next
		// tick, or to a length taken from the message.
		if (cooldown > 0)
		{
			cooldown -= 1;
			if (cooldown == 0)
				GameScreen.stopSounds();
		}
		switch (state)
		{
		case 0:
			handleInput();
			break;
		case 1:
			break;
		case 5:
			// A successful switch or key 8192 leaves aim mode, and the tick then ends at once
			// because shooter and activeActor are now null.
			if (isCheat == 0)
			{
				boolean switched = false;
				if (GameScreen.isKeyPressed(1))
					switched = switchActor();
				if ((GameScreen.isKeyPressed(8192)) || (switched))
				{
					releaseHeldActor();
					return;
				}
			}
			panVelX = 0;
			panVelY = 0;
			// Only one direction applies per tick, in this priority order, and firing is checked
			// only when no direction is held.
			if (GameScreen.isKeyHeld(131136))
				panVelX = Constants.moveSpeed;
			else if (GameScreen.isKeyHeld(65552))
				panVelX = -Constants.moveSpeed;
			else if (GameScreen.isKeyHeld(16388))
				panVelY = -Constants.moveSpeed;
			else if (GameScreen.isKeyHeld(33024))
				panVelY = Constants.moveSpeed;
			else
			{
				panVelX = 0;
				panVelY = 0;
				// The shot is refused with sound 2 while reloading, or when not cheating and the
				// shooter's slot 0 is empty.
				if (GameScreen.isKeyPressed(262176))
					if ((transitionTimer > 0) || ((isCheat == 0) && (shooter.slotCounts[0] == 0)))
						GameScreen.enqueueSound((byte) 2, (byte) 1);
					else
					{
						// The hit point is the crosshair's world position, raised by the current
						// kick height.
						targetX = (cameraX + cursorX);
						targetY = (cameraY + cursorY - jumpHeight);
						SceneCamera.targetSpriteIndex = GameScreen.randomRange(0, 2);
						SceneCamera.targetSprites[SceneCamera.targetSpriteIndex].setFrameIndex(0);
						int hitX = targetX >> 8;
						int hitY = targetY >> 8;
						// strike every hittable object whose current frame covers the target point
						for (int index = 1; index < WorldState.objectPool.length; index++)
						{
							Fighter other = WorldState.objectPool[index];
							// Index 0 of the pool is never tested, and objects on the shooter's own
							// side are skipped.
							if ((Constants.sameGroup(shooter.side, other.side)) || (other.frames == null))
								continue;
							AnimationCursor frame = other.currentFrame();
							if ((frame == null) || (other.type == 18))
								continue;
							if (other.type == 17)
								continue;
							short[] bounds = frame.getBounds();
							int px = other.getPixelX();
							int py = other.getPixelY();
							// Bounds are min X, min Y, max X and max Y relative to the object's
							// pixel position, with the max exclusive; with px 100 and X bounds 4
							// to 20, X hits run from 104 to 119.
							if ((hitX >= px + bounds[0]) && (hitX < px + bounds[2]) && (hitY >= py + bounds[1]) && (hitY < py + bounds[3]))
								if (isCheat == 0)
									world.attacks.applyDamage(shooter, other, 1000);
								else
									world.attacks.applyDamage(null, other, 1000);
						}
						// Setting jumpState to 0 with jumpImpulse starts the kick; slot 0 is
						// decremented only while positive, so cheat shots at zero ammunition leave
						// it at zero.
						jumpState = 0;
						jumpVelocity = Constants.jumpImpulse;
						if (shooter.slotCounts[0] > 0)
							shooter.slotCounts[0] -= 1;
						transitionTimer = Constants.reloadTicks;
						// Frame 2 plays once, and is set back to 1 further down when it finishes.
						activeActor.frameIndex = 2;
						activeActor.currentFrame().setFrameIndex(0);
						GameScreen.enqueueSound((byte) 8, (byte) 1);
					}
			}
			int clampedX = GameScreen.clampValue(panX + panVelX, -Constants.maxSpeed, Constants.maxSpeed);
			int clampedY = GameScreen.clampValue(panY + panVelY, -Constants.maxSpeed, Constants.maxSpeed);
			// Friction opposes the clamped pan speed in proportion to it: with maxSpeed 1000,
			// friction 100, panX 500 and no input, frictionX is -50 and panX becomes 450.
			int frictionX = Constants.friction * -clampedX / Constants.maxSpeed;
			int frictionY = Constants.friction * -clampedY / Constants.maxSpeed;
			panX += panVelX + frictionX;
			panX = GameScreen.clampValue(panX, -Constants.maxSpeed, Constants.maxSpeed);
			// A speed inside the dead zone on either side snaps to zero, since proportional
			// integer friction can leave a small residue.
			if (panX > 0)
			{
				if (panX < Constants.deadZone)
					panX = 0;
			} else if ((panX != 0) && (panX > -Constants.deadZone))
				panX = 0;
			panY += panVelY + frictionY;
			panY = GameScreen.clampValue(panY, -Constants.maxSpeed, Constants.maxSpeed);
			if (panY > 0)
			{
				if (panY < Constants.deadZone)
					panY = 0;
			} else if ((panY != 0) && (panY > -Constants.deadZone))
				panY = 0;
			int nextX = cameraX;
			nextX += panX;
			// The camera may stray at most half a view from the focus, and reaching that limit
			// also cancels the pan momentum on that axis.
			if (nextX < focusX - Constants.viewWidth / 2)
			{
				nextX = focusX - Constants.viewWidth / 2;
				panVelX = 0;
				panX = 0;
			} else if (nextX > focusX + Constants.viewWidth / 2)
			{
				nextX = focusX + Constants.viewWidth / 2;
				panVelX = 0;
				panX = 0;
			}
			// mapWidth << 11 is the map width in tiles times 8 pixels times 256, which is the map
			// edge in these units.
			cameraX = GameScreen.clampValue(nextX, 0, world.map.mapWidth << 11);
			int nextY = cameraY;
			nextY += panY;
			if (nextY < focusY - Constants.viewHeight / 2)
			{
				nextY = focusY - Constants.viewHeight / 2;
				panVelY = 0;
				panY = 0;
			} else if (nextY > focusY + Constants.viewHeight / 2)
			{
				nextY = focusY + Constants.viewHeight / 2;
				panVelY = 0;
				panY = 0;
			}
			cameraY = GameScreen.clampValue(nextY, 0, world.map.mapHeight << 11);
			int dx = cameraX - focusX;
			// Comparing dy-dx with dy+dx splits the plane along the diagonals: dx 300 and dy 100
			// give -200 and 400, so the facing is 1 (positive X); dy above |dx| gives 2, and a
			// dominant negative dx gives 3.
			int dy = cameraY - focusY;
			// turn the actor towards the quadrant the camera is looking at
			if (dy - dx > 0)
			{
				if (dy + dx > 0)
					activeActor.defaultDirection = ((byte) 2);
				else
					activeActor.defaultDirection = ((byte) 3);
			} else if (dy + dx > 0)
				activeActor.defaultDirection = ((byte) 1);
			else
				activeActor.defaultDirection = 0;
			// A new wander target is picked only once the crosshair is within half a cursorSize of
			// the current one.
			if ((cursorX > targetCursorX - Constants.cursorSize / 2) && (cursorX <= targetCursorX + Constants.cursorSize / 2) && (cursorY > targetCursorY - Constants.cursorSize / 2) && (cursorY <= targetCursorY + Constants.cursorSize / 2))
			{
				// pick a new wander point for the cursor, sized by the zone the camera is in
				int zone = 0;
				// The first zone whose box around the focus contains the camera wins; the boxes
				// are stored as full width and height, hence the halving.
				for (; zone < Constants.targetWidths.length; zone++)
				{
					if (cameraX < focusX - (Constants.targetWidths[zone] >> 1))
						continue;
					if (cameraX > focusX + (Constants.targetWidths[zone] >> 1))
						continue;
					if (cameraY < focusY - (Constants.targetHeights[zone] >> 1))
						continue;
					if (cameraY > focusY + (Constants.targetHeights[zone] >> 1))
						continue;
					break;
				}
				targetCursorX = GameScreen.randomRange(-(Constants.targetRadii[zone] >> 1), Constants.targetRadii[zone] >> 1);
				targetCursorY = GameScreen.randomRange(-(Constants.targetRadii[zone] >> 1), Constants.targetRadii[zone] >> 1);
				int deltaX = targetCursorX - cursorX;
				int deltaY = targetCursorY - cursorY;
				// A zero distance happens when the new target equals the cursor; there is then no
				// step to take.
				int distance = GameScreen.approxDistance(deltaX, deltaY);
				if (distance == 0)
				{
					stepX = 0;
					stepY = 0;
				} else
				{
					// The crosshair then moves about targetSpeeds[zone] per tick toward the
					// target: a delta of (300, 400) with a distance of 500 and a speed of 10 gives
					// steps of 6 and 8.
					stepX = (Constants.targetSpeeds[zone] * deltaX / distance);
					stepY = (Constants.targetSpeeds[zone] * deltaY / distance);
				}
			}
			cursorX += stepX;
			cursorY += stepY;
			// State 0 drives jumpHeight down by riseGravity, with speed capped at maxFallSpeed,
			// until it goes below zero; state 1 then pulls it back up with fallGravity until it
			// passes zero, where it rests in state -1, which does nothing.
			switch (jumpState)
			{
			case 0:
				jumpVelocity += -Constants.riseGravity;
				if (jumpVelocity < -Constants.maxFallSpeed)
					jumpVelocity = -Constants.maxFallSpeed;
				jumpHeight += jumpVelocity;
				if (jumpHeight < 0)
					jumpState = 1;
				break;
			case 1:
				jumpVelocity += Constants.fallGravity;
				jumpHeight += jumpVelocity;
				if (jumpHeight > 0)
				{
					jumpVelocity = 0;
					jumpHeight = 0;
					jumpState = -1;
				}
				break;
			default:
				break;
			}
			// The view follows the aim camera, shifted by the kick and converted to pixels.
			mapView.centerOn(cameraX >> 8, cameraY - jumpHeight >> 8, Constants.aimFollowSpeed, Constants.aimFollowSpeed);
			// The hit mark animation runs once and clears the target when it finishes.
			if ((targetX >= 0) && (targetY >= 0))
			{
				SceneCamera.targetSprites[SceneCamera.targetSpriteIndex].advance();
				if (SceneCamera.targetSprites[SceneCamera.targetSpriteIndex].finished)
				{
					targetX = -1;
					targetY = -1;
				}
			}
			if ((activeActor.frameIndex == 2) && (activeActor.currentFrame().finished))
				activeActor.frameIndex = 1;
			// Both branches end the tick; markerOff animates while reloading and markerOn once a
			// shot is ready, which matches the flag that render passes to drawMarker.
			if (transitionTimer > 0)
			{
				transitionTimer -= 1;
				SceneCamera.markerOff.advance();
				return;
			}
			SceneCamera.markerOn.advance();
			return;
		}
	}

	/**
	 * Enters aiming mode: marks the shooter with flag 64, keeps the actor's facing to restore
	 * later, and starts the camera ahead of the actor.
	 */
	public final void grabActor(Fighter shooter, Fighter actor, int cheat)
	{
		state = 5;
		GameScreen.invalidateHud();
		shooter.flags |= 64;
		MapController.shooter = shooter;
		actor.frameIndex = 1;
		activeActor = actor;
		facing = actor.defaultDirection;
		isCheat = cheat;
		transitionTimer = 0;
		focusX = (actor.getPixelX() << 8);
		focusY = (actor.getPixelY() << 8);
		panX = 0;
		panY = 0;
		panVelX = 0;
		panVelY = 0;
		// The focus is the actor's position scaled by 256, and the camera starts ahead of it in
		// the facing direction by 51/256 of half the view: viewHeight 1000 gives 500*51>>8 = 99.
		cameraX = focusX;
		cameraY = focusY;
		switch (facing)
		{
		case 0:
			cameraY -= (Constants.viewHeight / 2 * 51 >> 8);
			break;
		case 1:
			cameraX += (Constants.viewWidth / 2 * 51 >> 8);
			break;
		case 2:
			cameraY += (Constants.viewHeight / 2 * 51 >> 8);
			break;
		case 3:
			cameraX -= (Constants.viewWidth / 2 * 51 >> 8);
			break;
		}
		cursorX = 0;
		cursorY = 0;
		targetCursorX = 0;
		targetCursorY = 0;
		stepX = 0;
		stepY = 0;
		// jumpState -1 means no kick is in progress.
		jumpState = -1;
		jumpHeight = 0;
		jumpVelocity = 0;
		targetX = -1;
		targetY = -1;
	}

	/**
	 * Undoes grabActor. It needs shooter and activeActor to be non-null, so it must only run
	 * in state 5.
	 */
	public final void releaseHeldActor()
	{
		state = 0;
		GameScreen.invalidateHud();
		// -65 clears only bit 64, the bit that grabActor set.
		shooter.flags &= -65;
		activeActor.frameIndex = 0;
		// Restores the facing saved by grabActor, because aim mode turns defaultDirection to
		// follow the camera.
		activeActor.defaultDirection = facing;
		shooter = null;
		activeActor = null;
		targetX = -1;
		targetY = -1;
	}

	public final void render()
	{
		mapView.renderFrame();
		// The marker is drawn as ready only when update's firing test would pass: no reload
		// pending, and either cheat mode or ammunition in slot 0.
		if (state == 5)
			if ((transitionTimer <= 0) && ((isCheat != 0) || (shooter.slotCounts[0] != 0)))
				mapView.drawMarker(GameScreen.screenGraphics, cameraX + cursorX >> 8, cameraY + cursorY - jumpHeight >> 8, true);
			else
				mapView.drawMarker(GameScreen.screenGraphics, cameraX + cursorX >> 8, cameraY + cursorY - jumpHeight >> 8, false);
	}

	public final void loadLevel(int level)
	{
		world.loadLevel(level);
		// The camera is set up only after world.loadLevel, then focused on the selected unit's
		// tile with that unit's ticks as scroll speed; computeScrollBounds has to run before
		// updateViewport reads the margins.
		mapView.init();
		mapView.focusTile(WorldState.solidObject.gridX, WorldState.solidObject.gridY);
		mapView.setSpeedX(WorldState.solidObject.ticks);
		mapView.setSpeedY(WorldState.solidObject.ticks);
		computeScrollBounds();
		System.gc();
	}

	public final void startLevelScript(int level)
	{
		// Level ids start at 1. A function of -1 in the table means the level has no script.
		if (level - 1 < Constants.levelFunctions.length)
			try
			{
				if (Constants.levelFunctions[(level - 1)] != -1)
					EventRouter.interpreter.callFunction(Constants.levelFunctions[(level - 1)], false);
			} catch (Exception e)
			{
				// Any exception from the script call is printed and swallowed, so level start
				// continues.
				e.printStackTrace();
			}
	}

	public final void handleInput()
	{
		// Held directions are tested first and the first match returns, so direction 3 beats 0, 1
		// and 2, and any held direction hides every pressed key on that tick.
		if (GameScreen.isKeyHeld(65552))
		{
			tryMoveTo((byte) 3);
			return;
		}
		if (GameScreen.isKeyHeld(16388))
		{
			tryMoveTo((byte) 0);
			return;
		}
		if (GameScreen.isKeyHeld(131136))
		{
			tryMoveTo((byte) 1);
			return;
		}
		if (GameScreen.isKeyHeld(33024))
		{
			tryMoveTo((byte) 2);
			return;
		}
		if (GameScreen.isKeyPressed(262176))
		{
			interactWithTarget();
			return;
		}
		if (GameScreen.isKeyPressed(138))
		{
			// Slot keys act on the selected unit, or on its partner if it is not a character; slot
			// 1 or 2 comes from keys 2 or 8, otherwise slot 3, and it is taken only if it is
			// non-empty and the unit's direction is not 3.
			Fighter fighter = WorldState.solidObject;
			if (!fighter.isCharacter())
				fighter = fighter.partner;
			if (fighter != null)
			{
				int slot;
				if (GameScreen.isKeyPressed(2))
					slot = 1;
				else if (GameScreen.isKeyPressed(8))
					slot = 2;
				else
					slot = 3;
				if ((fighter.slotCounts[slot] != 0) && (fighter.direction != 3))
				{
					fighter.activeSlot = slot;
					GameScreen.invalidateHud();
					GameScreen.selectFlash = GameScreen.selectFlashLength;
				}
			}
			return;
		}
		if (GameScreen.isKeyPressed(8192))
		{
			openContextMenu();
			return;
		}
		if (GameScreen.isKeyPressed(2048))
		{
			if ((GameScreen.cheatEnabled))
				return;
		} else if (GameScreen.isKeyPressed(1024))
		{
			if ((GameScreen.cheatEnabled))
				return;
		} else if ((GameScreen.isKeyPressed(1)) && (switchActor()))
			return;
	}

	public final void onMessage(PackedId message)
	{
		switch (message.getLowBits())
		{
		// A selection change during a fade (state 1) is reposted, so it is retried on each
		// dispatch until the fade ends.
		case 64:
			if (state == 1)
			{
				EventQueue.post(message.packed, message.valueB, message.valueC, message.valueD);
				return;
			}
			// Dropped when the selected unit is in direction 2; in aim mode it first leaves aim,
			// unless cheating, in which case it is dropped.
			if (WorldState.solidObject.direction != 2)
			{
				if (state == 5)
				{
					if (isCheat != 0)
						return;
					releaseHeldActor();
				}
				// A type 19 unit is passed to world.selectUnit before the selection leaves it, as
				// switchActor also does.
				if (WorldState.solidObject.type == 19)
					world.selectUnit(WorldState.solidObject);
				WorldState.solidObject = WorldState.get(message.valueB);
				GameScreen.invalidateHud();
				return;
			}
			break;
		case 2:
			// valueC names the actor to aim with and valueB becomes isCheat; the shooter is the
			// selected character or its partner.
			Fighter fighter = WorldState.solidObject;
			if (!fighter.isCharacter())
				fighter = fighter.partner;
			Fighter target = WorldState.get(message.valueC);
			grabActor(fighter, target, message.valueB);
			break;
		case 4:
			// Ends a fade started by low bits 1; state returns to 0 only if it was 1, so aim mode
			// survives.
			if (state == 1)
				state = 0;
			GameScreen.invalidateHud();
			SceneCamera.startFade(false);
			break;
		case 1:
			state = 1;
			GameScreen.invalidateHud();
			SceneCamera.startFade(true);
			break;
		case 32:
			// A nonzero valueC releases the pin; otherwise valueB is the side passed to
			// scrollToEdge, and auto-scroll stays off.
			if (message.valueC != 0)
			{
				pinned = false;
				return;
			}
			scrollToEdge(message.valueB);
			pinned = true;
			break;
		case 16:
			cooldown = 1;
			break;
		case 8:
			GameScreen.enqueueSound((byte) 14, (byte) -1);
			// The sound stops once update counts this cooldown down to zero.
			cooldown = message.valueB;
		}
	}

	private void openContextMenu()
	{
		GameScreen.invalidateHud();
		if (!GameScreen.hasItems)
			return;
		Fighter fighter = WorldState.solidObject;
		if (!fighter.isCharacter())
			fighter = fighter.partner;
		// A slot must be chosen again if none is active, or if the active one among slots 1 to 3
		// is empty.
		boolean reselect = fighter.activeSlot == 0;
		int i = 1;
		for (; i < 4; i++)
			if ((fighter.slotCounts[i] == 0) && (fighter.activeSlot == i))
			{
				reselect = true;
				break;
			}
		// A unit in direction 3 gets no menu, although the HUD has already been invalidated.
		if (fighter.direction == 3)
			return;
		if (reselect)
			GameScreen.selectNextSlot(true);
		GameScreen.setState(23);
	}

	private void interactWithTarget()
	{
		world.handleAction(WorldState.solidObject);
	}

	public final void tryMoveTo(byte dir)
	{
		if ((isOutsideView()) || (WorldState.solidObject.direction == 4))
			return;
		// Moving past the visible edge is refused: with scrollX 80 the leftmost tile is 10, so a
		// unit at gridX 10 cannot go in direction 3, and with boardWidth 176 the rightmost tile is
		// (80+175)>>3 = 31.
		switch (dir)
		{
		case 3:
			if (WorldState.solidObject.gridX <= mapView.scrollX >> 3)
				return;
			break;
		case 0:
			if (WorldState.solidObject.gridY <= mapView.scrollY >> 3)
				return;
			break;
		case 1:
			if (WorldState.solidObject.gridX >= mapView.scrollX + GameScreen.boardWidth - 1 >> 3)
				return;
			break;
		case 2:
			if (WorldState.solidObject.gridY >= mapView.scrollY + GameScreen.boardHeight - 1 >> 3)
				return;
			break;
		default:
			return;
		}
		GameLoop.steerUnit(WorldState.solidObject, dir);
	}

	private boolean switchActor()
	{
		if (WorldState.solidObject.type == 19)
			world.selectUnit(WorldState.solidObject);
		if ((WorldState.solidObject == null) || (WorldState.solidObject.direction == 2))
			return false;
		Object candidate = null;
		// Selection cycles through the three slots: zero to one, one to two, anything else to
		// zero, each with the next slot in the cycle as fallback.
		if (WorldState.solidObject.subState == WorldState.typeZeroSlot)
			candidate = findTarget(WorldState.typeOneSlot, WorldState.typeTwoSlot);
		else if (WorldState.solidObject.subState == WorldState.typeOneSlot)
			candidate = findTarget(WorldState.typeTwoSlot, WorldState.typeZeroSlot);
		else
			candidate = findTarget(WorldState.typeZeroSlot, WorldState.typeOneSlot);
		if (candidate == null)
			return false;
		// Bit 1 of flags marks the selected unit and moves with the selection.
		WorldState.solidObject.flags &= -2;
		((Fighter) candidate).flags |= 1;
		WorldState.solidObject = ((Fighter) candidate);
		// For a type 0 unit in direction 8 or 9, the view scrolls to the edge on its facing side,
		// recentres along the other axis, and stays pinned; otherwise auto-scroll resumes.
		if ((WorldState.solidObject.type == 0) && ((WorldState.solidObject.direction == 9) || (WorldState.solidObject.direction == 8)))
		{
			scrollToEdge(((Fighter) candidate).defaultDirection);
			if ((WorldState.solidObject.defaultDirection == 0) || (WorldState.solidObject.defaultDirection == 2))
				mapView.scrollHorizontal(WorldState.solidObject.getPixelX() - (GameScreen.boardWidth >> 1) - mapView.scrollX, SCROLL_SPEED_X);
			else
				mapView.scrollVertical(WorldState.solidObject.getPixelY() - (GameScreen.boardHeight >> 1) - mapView.scrollY, SCROLL_SPEED_Y);
			pinned = true;
		} else
		{
			pinned = false;
		}
		GameScreen.invalidateHud();
		return true;
	}

	private Fighter findTarget(int first, int second)
	{
		Fighter fighter;
		// Returns the first slot's unit unless it is absent or carries flag 0x20; in that case
		// returns the second slot's unit, or null if that one is absent or flagged too.
		if (((fighter = WorldState.get(first)) == null) || ((fighter.flags & 0x20) != 0))
		{
			fighter = WorldState.get(second);
			if (fighter != null)
				if ((fighter.flags & 0x20) == 0);
			else
				fighter = null;
		}
		return fighter;
	}

	private boolean isOutsideView()
	{
		// Compares the unit's tile with the visible tile range; shifting pixel scroll values right
		// by 3 gives tile indices here.
		return (WorldState.solidObject.gridX < mapView.scrollX >> 3) || (WorldState.solidObject.gridY < mapView.scrollY >> 3) || (WorldState.solidObject.gridX > mapView.scrollX + GameScreen.boardWidth - 1 >> 3) || (WorldState.solidObject.gridY > mapView.scrollY + GameScreen.boardHeight - 1 >> 3);
	}

	private void updateViewport()
	{
		// An off-screen unit is recentred at the fixed scroll speed; otherwise the view follows at
		// the unit's own speed, stepping 8 pixels whenever the unit reaches the edge of the
		// central box.
		if (isOutsideView())
		{
			mapView.centerOn(WorldState.solidObject.getPixelX(), WorldState.solidObject.getPixelY(), SCROLL_SPEED_X, SCROLL_SPEED_Y);
			return;
		}
		if (mapView.speedX != WorldState.solidObject.ticks)
			mapView.setSpeedX(WorldState.solidObject.ticks);
		if (mapView.speedY != WorldState.solidObject.ticks)
			mapView.setSpeedY(WorldState.solidObject.ticks);
		if (WorldState.solidObject.getPixelX() <= scrollMarginX + mapView.scrollX)
			mapView.scrollHorizontal(-8, WorldState.solidObject.ticks);
		else if (WorldState.solidObject.getPixelX() >= scrollLimitX + mapView.scrollX)
			mapView.scrollHorizontal(8, WorldState.solidObject.ticks);
		if (WorldState.solidObject.getPixelY() <= scrollMarginY + mapView.scrollY)
			mapView.scrollVertical(-8, WorldState.solidObject.ticks);
		else if (WorldState.solidObject.getPixelY() >= scrollLimitY + mapView.scrollY)
			mapView.scrollVertical(8, WorldState.solidObject.ticks);
	}

	private void computeScrollBounds()
	{
		// The box is 48 pixels, centred on the board: a boardWidth of 176 gives a margin of 64 and
		// a limit of 112 from scrollX.
		scrollMarginX = (GameScreen.boardWidth - 48 >>> 1);
		scrollLimitX = (scrollMarginX + 48);
		scrollMarginY = (GameScreen.boardHeight - 48 >>> 1);
		scrollLimitY = (scrollMarginY + 48);
	}

	private void scrollToEdge(int side)
	{
		// Each offset is target scroll minus current scroll: side 0 puts pixelY+8 on the board's
		// bottom, 2 puts the unit 16 pixels below the top, 3 puts pixelX+8 on the right edge, and
		// 1 puts it 8 pixels from the left; off-screen units scroll at the fixed speed.
		int offset;
		switch (side)
		{
		case 0:
			offset = WorldState.solidObject.getPixelY() + 8 - mapView.scrollY - GameScreen.boardHeight;
			mapView.scrollVertical(offset, isOutsideView() ? SCROLL_SPEED_Y : WorldState.solidObject.ticks);
			break;
		case 2:
			offset = WorldState.solidObject.getPixelY() - mapView.scrollY - 16;
			mapView.scrollVertical(offset, isOutsideView() ? SCROLL_SPEED_Y : WorldState.solidObject.ticks);
			break;
		case 3:
			offset = WorldState.solidObject.getPixelX() + 8 - mapView.scrollX - GameScreen.boardWidth;
			mapView.scrollHorizontal(offset, isOutsideView() ? SCROLL_SPEED_X : WorldState.solidObject.ticks);
			break;
		case 1:
			offset = WorldState.solidObject.getPixelX() - mapView.scrollX - 8;
			mapView.scrollHorizontal(offset, isOutsideView() ? SCROLL_SPEED_X : WorldState.solidObject.ticks);
			break;
		}
	}
}
