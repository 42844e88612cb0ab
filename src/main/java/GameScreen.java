/*
 * Runs a small-screen game as one static state machine: onUpdate latches the keys, then picks by
 * gameState the update and paint work for the splash, menus, two-option prompts, pause, loading
 * and play screens, while onRender keeps frames to at least 50 ms and plays the sounds queued
 * during the update. The loading states 2 and 3 perform one resource step per frame, keyed by
 * stateTimer, and then leave through setState. The play states 21 to 24 drive the map controller,
 * the event queue, a shot that flies back to its owner, particles, a fade overlay, a paged dialog
 * and an item HUD, and state 22 hosts two puzzles: a dial lock and a hexagonal connection map
 * solved by flood fill. Nearly all data sits in static fields shared by these paths. Transitions
 * should go through setState, because it resets selection, scrolling, arrows and keys and runs
 * each state's setup.
 */
import java.util.Random;

public final class GameScreen extends BaseScreen {

	// extra key mask that is reported as the fire key (key code 13)
	public static int keyBits = 0;
	/**
	 * Both stay 0 until applySettings sets 176 by 208, so any field initializer below that reads
	 * them sees 0.
	 */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int currentLevel;
	public static MapController player;
	/**
	 * Indexed by sound number in playSound and enqueueSound, so the array order is the numbering:
	 * index 29 is the last entry, the one the menus enqueue with a loop count of -1. Inserting a
	 * file shifts every later number.
	 */
	public static final String[] effectFiles = {
		"/Effect_MLock_PWD.mid", 
		"/Effect_MLock_Turn.mid", 
		"/Effect_SniperRifle_CD.mid", 
		"/EDoor_Unlock.mid", 
		"/System_Tip_Note.mid", 
		"/Effect_Box_Move.mid", 
		"/Effect_LockHandle_Turn.mid", 
		"/Effect_UnlockHandle_Turn.mid", 
		"/Effect_Fire.mid", 
		"/Effect_Setup.mid", 
		"/Effect_Puppet_Setup.mid", 
		"/Infrare_Open.mid", 
		"/Infrare_Close.mid", 
		"/System_Tip_Newskill.mid", 
		"/Alarm.mid", 
		"/Effect_SpeedShoe_Start.mid", 
		"/Effect_SpeedShoe_End.mid", 
		"/Effect_Crossbow_Fire.mid", 
		"/Effect_Explod.mid", 
		"/Effect_Boomerang_Throw.mid", 
		"/Effect_Lasso_Throw.mid", 
		"/RadioScreen_Move.mid", 
		"/Plane_Fly.mid", 
		"/EDoor_Open.mid", 
		"/Effect_Hide_End.mid", 
		"/HeadScreen_Move.mid", 
		"/Effect_Hide_Start.mid", 
		"/MDoor_Open.mid", 
		"/Plane_Land.mid", 
		"/Menu.mid"
	};
	/**
	 * One Task per effectFiles entry, built by initSounds; a null entry is skipped by the play,
	 * stop, volume and restart methods.
	 */
	public static Task[] sounds;
	/**
	 * Index of the last sound started by playSound, or -1 before any; restartSound replays it.
	 */
	public static int currentSound;
	/**
	 * Ten-entry FIFO of sound indices and loop counts, filled by enqueueSound during updates and
	 * emptied by drainQueue in onRender.
	 */
	public static byte[] queuedSounds;
	public static byte[] queuedLoops;
	public static int queueCount;
	public static boolean vibrationOn;
	/**
	 * Wall-clock start and length of the last onRender, used to sleep out the rest of a 50 ms
	 * frame.
	 */
	public long frameStartTime = 0L;
	public long frameDuration = 0L;
	public static Canvas screenGraphics;
	public static AnimationCursor alarmIcon;
	/**
	 * Vertical shift of the alarm icon; paintDialog sets it to the bottom edge of a top-sliding
	 * dialog so the icon moves below it, and back to 0 when no dialog shows.
	 */
	public static int alarmIconY;
	/**
	 * Indexed by fighter type * 4 + slot, so the 12 entries cover types 0 to 2 with four slots
	 * each.
	 */
	public static AnimationCursor[] slotIcons;
	public static AnimationCursor[] countIcons;
	/**
	 * Same indexing as slotIcons; only index 10 is filled, and paintSlot uses it for that index
	 * when the fighter has a partner.
	 */
	public static AnimationCursor[] slotIconsAlt;
	public static AnimationCursor badgeIcon;
	/**
	 * Evaluated at class initialization while screenWidth is still 0; applySettings assigns the
	 * real width.
	 */
	public static int hudWidth = screenWidth;
	public static int hudHeight = 32;
	public static int hudX = 0;
	public static int hudY = 0;
	public static int hudInnerX = 0;
	public static int hudInnerY = 0;
	public static int hudSpacing = 3;
	public static int boardWidth = 0;
	public static int boardHeight = 0;
	/**
	 * Counts frames while BoardController reports a nearby marker; paintHud derives the blink and
	 * the periodic vibration from it.
	 */
	public static int blinkCounter;
	public static AnimationCursor blinkSprite;
	public static int blinkX = 0;
	public static int blinkY = 10;
	public static boolean screenDirty;
	public static boolean hasItems;
	/**
	 * Frames left for the border flash; paintHud draws the border on frames where flashCounter %
	 * flashPeriod < flashOn and then decrements it, so with 5 and 3 it is on for three frames out
	 * of five.
	 */
	public static int flashCounter;
	public static int flashLength = 10;
	public static int flashPeriod = 5;
	public static int flashOn = 3;
	public static int flashBorder = 2;
	public static int flashColor = 16711680;
	/**
	 * While positive, paintHud repaints the active slot every frame; paintSlot lowers it by one
	 * for each slot it paints.
	 */
	public static int selectFlash;
	public static int selectFlashLength = 10;
	/**
	 * Values last drawn per HUD slot. paintHud compares them with the fighter each frame to find
	 * slots that need a repaint, and invalidateHud fills them with Integer.MIN_VALUE so every
	 * comparison differs.
	 */
	public static int[] prevAmounts;
	public static int[] prevCounters;
	public static int[] prevHp;
	public static int[] prevDamage;
	public static boolean prevHasPartner;
	/**
	 * Bits of the slots that currently have something to show, kept across frames; a full HUD
	 * repaint redraws these, while dirtyBits in paintHud covers only one frame's changes.
	 */
	public static int dirtyMask;
	/**
	 * Fighter id and argument of the running puzzle action, set by handleEvent case 4; selectedArg
	 * is sent back with every result event.
	 */
	public static int selectedSlot;
	public static int selectedArg;
	/**
	 * Puzzle phase in state 22: 0 while the actor's start animation plays, 1 while the player
	 * works the puzzle, 2 while the result is shown before the event is posted.
	 */
	public static int actionState;
	/**
	 * 0 selects the dial lock and 1 the hex map in updateAction and paintAction; cancelAction sets
	 * -1 so neither runs.
	 */
	public static int puzzleKind;
	public static AnimationCursor activeIcon;
	public static AnimationCursor idleIcon;
	public static AnimationCursor shootIcon;
	public static AnimationCursor exitIcon;
	public static AnimationCursor targetIcon;
	public static AnimationCursor defaultIcon;
	public static AnimationCursor pressIcon;
	public static AnimationCursor releaseIcon;
	public static AnimationCursor centerIcon;
	public static AnimationCursor[] digitIcons;
	public static AnimationCursor activeButton;
	/**
	 * Set once the cursor steps past the last dial; from then the confirm key checks all dials at
	 * once instead of moving the cursor.
	 */
	public static boolean cycleDone;
	public static boolean allMatch;
	public static int currentSlot;
	public static int currentLock;
	/**
	 * Per-dial angles in degrees. targetAngles moves in 18-degree steps on input and currentAngles
	 * follows it by 8 degrees a frame to animate the turn.
	 */
	public static short[] currentAngles;
	public static short[] targetAngles;
	// sine of 0..90 degrees, scaled by 256
	public static final short[] sinTable = {
		0, 4, 9, 13, 18, 22, 27, 31, 
		36, 40, 44, 49, 53, 58, 62, 66, 
		71, 75, 79, 83, 88, 92, 96, 100, 
		104, 108, 112, 116, 120, 124, 128, 132, 
		136, 139, 143, 147, 150, 154, 158, 161, 
		165, 168, 171, 175, 178, 181, 184, 187, 
		190, 193, 196, 199, 202, 204, 207, 210, 
		212, 215, 217, 219, 222, 224, 226, 228, 
		230, 232, 234, 236, 237, 239, 241, 242, 
		243, 245, 246, 247, 248, 249, 250, 251, 
		252, 253, 254, 254, 255, 255, 255, 256, 
		256, 256, 256
	};
	/**
	 * Slot of the actor that holds the lock tool, or -1 when it has none; it gates the tool icon,
	 * the exit icon and the item decrement on success.
	 */
	public static int activeSlotIndex;
	/**
	 * True from a dial turn until that dial settles on its matching position, so the match
	 * feedback fires once per turn.
	 */
	public static boolean rotating;
	public static int rotateDir;
	/**
	 * Kind bits of the goal cell the flood fill reached; updateAction posts one event for 1 and
	 * another for 2 or 3, and once 2 or 3 is latched later fills keep it.
	 */
	public static int goalKind;
	public static int mapWidth;
	public static int mapHeight;
	// cell bits: 0x3f exits, 0xf00 kind, 0x1000 reached, 0x2000 fixed
	public static short[][] cellGrid;
	/**
	 * Cell the flood fill starts from; cursorCol and cursorRow give the cell that rotates on
	 * input.
	 */
	public static int spawnCol;
	public static int spawnRow;
	public static int cursorCol;
	public static int cursorRow;
	/**
	 * Display rotation in degrees of the cursor cell while its turn animates; each rotate input
	 * moves angleTarget by 60.
	 */
	public static short angleOffset;
	public static short angleTarget;
	public static AnimationCursor tileWall;
	public static AnimationCursor tileFloor;
	public static AnimationCursor tileDoorA;
	public static AnimationCursor tileDoorB;
	public static AnimationCursor tileStairs;
	public static AnimationCursor tileNorth;
	public static AnimationCursor tileEast;
	public static AnimationCursor tileSouth;
	public static AnimationCursor tileWest;
	/**
	 * Ring buffer of packed cells for floodFill, one byte per map cell; queueHead is read,
	 * queueTail written and queueLen counts the entries.
	 */
	public static byte[] pathQueue;
	public static int queueLen;
	public static int queueHead;
	public static int queueTail;
	/**
	 * Frames the reached goal stays on screen before the result is posted; floodFill sets it to
	 * 20.
	 */
	public static int actionTimer;
	/**
	 * -1 idle, 0 in flight, 1 playing the impact animation; it also indexes shotIcons.
	 */
	public static int shotState;
	/**
	 * Shot position and velocity in 1/256 pixel units; homingX and homingY keep the last
	 * acceleration toward the owner.
	 */
	public static int shotX;
	public static int shotY;
	public static int shotVelX;
	public static int shotVelY;
	public static int homingX;
	public static int homingY;
	public static AnimationCursor[] shotIcons;
	public static Fighter shotSource;
	/**
	 * Frames left during which the smaller acceleration axis is multiplied by 16.
	 */
	public static int shotLife;
	/**
	 * Twenty particles stored in parallel arrays: position in pixels, fall speed, horizontal drift
	 * and size.
	 */
	public static short[] starX;
	public static short[] starY;
	public static byte[] starSpeed;
	public static byte[] starDrift;
	public static byte[] starSize;
	/**
	 * Wind shared by all particles: snowOffset is added to every drift and re-rolled from
	 * snowOffMin..snowOffMax whenever snowTimer runs out.
	 */
	public static boolean snowWave;
	public static int snowOffset;
	public static int snowTimer;
	public static int snowMinDrift;
	public static int snowMaxDrift;
	public static int snowTimerMin;
	public static int snowTimerMax;
	public static int snowOffMin;
	public static int snowOffMax;
	/**
	 * -1 turns particle update and paint off; 0, 1 and 2 pick the look set up by setParticleType.
	 */
	public static int particleType;
	/**
	 * fadeState -1 hides the overlay, 0 darkens and 1 lightens; fadeLevel 0..15 indexes
	 * fadeImages.
	 */
	public static Image2[] fadeImages;
	public static int fadeNextState;
	public static int fadeLevel;
	public static int fadeState;
	/**
	 * Frames left for the on-board message, or -1 for none; paintMessage counts it down.
	 */
	public static int messageTimer;
	public static String messageText;
	/**
	 * Also computed while boardWidth is 0; applySettings recomputes it as two thirds of the board
	 * width.
	 */
	public static int dialogWidth = boardWidth * 2 / 3;
	public static int dialogTextWidth;
	public static AnimationCursor[] dialogFrames;
	public static String dialogTitle;
	/**
	 * Wrapped lines per dialog page; firstLine..lastLine is the inclusive slice of the current
	 * page on screen.
	 */
	public static String[][] dialogPages;
	public static int dialogPage;
	public static int firstLine;
	public static int lastLine;
	public static int dialogMode;
	public static int dialogPhase;
	/**
	 * Digit read from a page that starts with '[' in showDialog, one per page.
	 */
	public static byte[] pageFlags;
	public static int dialogSlideY;
	public static int linesPerPage;
	/**
	 * Key bit masks: keysHeld is kept live by onKeyPressed and onKeyReleased, keysPrevious is the
	 * held state at the last latch, and keysPressed holds the bits that went down between two
	 * latches.
	 */
	private static int keysPressed;
	private static int keysPrevious;
	private static int keysHeld;
	public static final String appName;
	public static String[] textTable;
	public static String[] levelTexts;
	/**
	 * Furthest position reached; setPosition only raises it, and saveState stores it next to the
	 * current position.
	 */
	public static int bestWorld;
	public static int bestStage;
	public static int bestLevel;
	public static int curWorld;
	public static int curStage;
	public static int curLevel;
	/**
	 * World and stage picked in the stage list, filled by locateStage.
	 */
	public static int selectWorld;
	public static int selectStage;
	public static Random random;
	/**
	 * Current screen; prevState holds the one before the last setState. It is -2 at class load and
	 * -1 after construction, which onUpdate turns into the language menu.
	 */
	public static int gameState;
	public static int prevState;
	public static MeshLoader meshes;
	/**
	 * Row count of the options screen: menuBase rows when opened from pause, one more from the
	 * main menu when several languages exist.
	 */
	public static int menuBase;
	public static int menuCount;
	public static int selectedOption;
	public static boolean beatGame;
	public static boolean hasSave;
	/**
	 * Asks the main menu to reapply the volume and restart the menu music on its next update.
	 */
	public static boolean pendingRefresh;
	/**
	 * State that loading state 2 enters at its last step.
	 */
	public static int nextStateCode;
	public static Image2 titleImage;
	public static Image2 splashImage;
	public static Image2 splashTitleImage;
	/**
	 * Per-state counter, reused as splash countdown, loading step, help page, credits scroll
	 * position, prompt text id and dialog arrow clock.
	 */
	public static int stateTimer;
	public static AnimationCursor cursorIcon;
	public static AnimationCursor altCursorIcon;
	public static String[] creditLines;
	public static TextRenderer[] fonts;
	public static TextRenderer fontSmall;
	public static String leftSoftKeyText;
	public static String rightSoftKeyText;
	public static AnimationCursor panelSprite;
	public static AnimationCursor headerSprite;
	public static AnimationCursor footerSprite;
	public static AnimationCursor arrowUpIdle;
	public static AnimationCursor arrowDownIdle;
	public static AnimationCursor arrowUpPressed;
	public static AnimationCursor arrowDownPressed;
	public static int visibleRows;
	public static int scrollOffset;
	public static AnimationCursor arrowUp;
	public static AnimationCursor arrowDown;
	public static AnimationCursor activeAnim;
	/**
	 * State entered when the state 10 slide finishes.
	 */
	public static int afterAnimState;
	public static int animPhase;
	/**
	 * Slide animation of state 10: three positions in 1/256 pixel, each with its velocity and
	 * acceleration.
	 */
	public static int accelA;
	public static int velocityA;
	public static int posA;
	public static int accelB;
	public static int velocityB;
	public static int posB;
	public static int accelC;
	public static int velocityC;
	public static int posC;
	public static int savedState;
	public static int subtitleY;
	/**
	 * In demo mode, finishing a stage at or past demoStageLimit opens the demo end screen instead
	 * of the next stage.
	 */
	public static boolean demoMode;
	public static int demoStageLimit;
	public static int demoTextY;
	public static int demoTextWidth;
	/**
	 * Colors of three nested outlines drawn around the loading bar, each one pixel further in.
	 */
	public static final int[] progressColors;
	public static int progressWidth;
	/**
	 * Play state to return to from pause; savedGameState is the menu state restored from the
	 * resume screen 53.
	 */
	public static int returnState;
	public static int savedGameState;
	/**
	 * Text ids of the pause rows; the row index is the option handled in state 19.
	 */
	public static short[] pauseMenuTextIds;
	/**
	 * Main menu rows as indices into mainMenuTextIds, rebuilt by setState(6); menuTotal counts
	 * them and menuHead is the highlighted row.
	 */
	public static byte[] menuItems;
	public static int menuHead;
	public static int menuTotal;
	public static boolean hasPortal;
	public static boolean hasCommunity;
	/**
	 * Text id per main menu item; the item index is the selectedOption value acted on in state 6.
	 */
	public static final byte[] mainMenuTextIds;
	public static int dialogTop;
	public static int dialogY;
	/**
	 * Title text ids for prompts 11 to 18, indexed by gameState - 11; state 16 takes its title
	 * from stateTimer instead.
	 */
	public static final int[] confirmTextIds;
	public static int creditsWidth;
	public static int helpMarginX;
	public static int helpWidth;
	/**
	 * Rows in the stage list: stages up to the best one, or 16 once the game has been finished.
	 */
	public static int levelMenuCount;
	/**
	 * soundLevel indexes both arrays: soundLevels gives the volume passed to setVolume and
	 * soundLabelIds the text shown for that level.
	 */
	public static final int[] soundLabelIds;
	public static final int[] soundLevels;
	public static int soundLevel;
	/**
	 * cheatStep counts presses that matched cheatKeys in order; finishing the sequence toggles
	 * cheatEnabled.
	 */
	public static boolean cheatEnabled;
	public static int cheatStep;
	/**
	 * Each entry is a mask tested with isKeyPressed, so an entry that combines two key bits
	 * accepts either key.
	 */
	public static final int[] cheatKeys;
	private static Image2 bgFront;
	private static Image2 bgBack;
	private static Image2[] langIcons;
	private static Image2 okIcon;
	/**
	 * First of the five language rows shown; selectedLanguage is saved with the game and
	 * previousLanguage restores it when the menu is left by the back key.
	 */
	private static int langScroll;
	private static int selectedLanguage;
	private static int previousLanguage;
	/**
	 * Lowercase code of the chosen language; "cz" changes the dialog line count and text offset.
	 */
	public static String languageCode;

	static {
		// Runs at class load; the constructor later replaces gameState -2 with -1.
		keysPressed = 0;
		keysPrevious = 0;
		keysHeld = 0;
		appName = Platform.getVersion();
		gameState = -2;
		menuBase = 1;
		menuCount = 0;
		beatGame = false;
		subtitleY = 0;
		demoTextY = 0;
		demoTextWidth = 0;
		progressColors = new int[]{20070, 29839, 46533};
		progressWidth = 0;
		pauseMenuTextIds = new short[]{0, 1, 56, 50, 2};
		mainMenuTextIds = new byte[]{23, 24, 25, 95, 96, 56, 50, 26, 90};
		dialogTop = 0;
		dialogY = 0;
		confirmTextIds = new int[]{30, 29, 62, 63, 4, 5, 31, 31};
		creditsWidth = 0;
		helpMarginX = 0;
		helpWidth = 0;
		soundLabelIds = new int[]{54, 53};
		soundLevels = new int[]{0, 30};
		cheatEnabled = false;
		cheatKeys = new int[]{1024, 2048, 8, 131136, 131136, 128, 16388, 33024, 128, 2048};
		langScroll = 0;
		selectedLanguage = 0;
		previousLanguage = 0;
		languageCode = "";
	}

	/**
	 * Builds every Task up front; currentSound -1 keeps restartSound idle until something has
	 * played.
	 */
	public static final void initSounds() {
		sounds = new Task[effectFiles.length];
		for (int i = 0; i < effectFiles.length; i++) {
			sounds[i] = Platform.createSound(0, effectFiles[i]);
		}
		currentSound = -1;
	}

	/**
	 * Does nothing before initSounds or for a file whose Task is null; otherwise starts the sound
	 * with the given loop count and records it for restartSound.
	 */
	public static final void playSound(int soundIndex, int loops) {
		if (sounds == null) {
			return;
		}
		if (sounds[soundIndex] == null) {
			return;
		}
		sounds[soundIndex].setLoopCount(loops);
		sounds[soundIndex].play();
		currentSound = soundIndex;
	}

	public static final void stopSounds() {
		if (sounds == null) {
			return;
		}
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				sounds[i].stop();
			}
		}
	}

	/**
	 * Applies one volume to every loaded Task; setSoundLevel calls it with
	 * soundLevels[soundLevel], and pause calls it with 0.
	 */
	public static final void setVolume(int volume) {
		if (sounds == null) {
			return;
		}
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] != null) {
				sounds[i].setVolume(volume);
			}
		}
	}

	/**
	 * Replays the last sound after a return from pause or the resume screen, only when sound is on
	 * and currentSound names an existing Task.
	 */
	public static final void restartSound() {
		if (sounds == null) {
			return;
		}
		if (soundLevel == 0) {
			return;
		}
		if (currentSound < sounds.length && currentSound >= 0) {
			if (sounds[currentSound] == null) {
				return;
			}
			sounds[currentSound].play();
		}
	}

	public static final void initQueue() {
		queuedSounds = new byte[10];
		queuedLoops = new byte[10];
		queueCount = 0;
	}

	/**
	 * Returns false and drops the request when the queue is not allocated or already holds 10
	 * entries; accepted sounds play at the next drainQueue in onRender, not at once.
	 */
	public static final boolean enqueueSound(byte soundIndex, byte loops) {
		if (queuedSounds != null && queueCount < 10) {
			queuedSounds[queueCount] = soundIndex;
			queuedLoops[queueCount] = loops;
			queueCount++;
			return true;
		}
		return false;
	}

	/**
	 * With sound switched off the queued requests are discarded rather than kept for later, so
	 * nothing plays late when sound is turned back on.
	 */
	public static final void drainQueue() {
		if (queueCount == 0) {
			return;
		}
		if (soundLevel == 0) {
			queueCount = 0;
			return;
		}
		if (queuedSounds == null) {
			queueCount = 0;
			return;
		}
		for (int i = 0; i < queueCount; i++) {
			playSound(queuedSounds[i], queuedLoops[i]);
		}
		queueCount = 0;
	}

	/**
	 * Only forwards to the platform when the vibration setting is on; the menu load sets it off
	 * after reading the save.
	 */
	public static final void vibrate(int duration) {
		if (vibrationOn) {
			Platform.vibrate(duration);
		}
	}

	/**
	 * Handles game-level events by their low bits: 1 opens prompt 16, 2 advances to the next
	 * level, 4 starts a puzzle and 8 checks a group of switches.
	 */
	public final void handleEvent(PackedId event) {
		switch (event.getLowBits()) {
			case 1:
				stopSounds();
				setState(16);
				return;
			case 2:
				// Positions are 1-based. With 3 levels in the stage, curLevel 2 moves on to level
				// 3, while curLevel 3 falls through to the demo, stage and world checks below.
				if (curLevel + 1 <= levelsInStage(curWorld, curStage)) {
					setPosition(curWorld, curStage, curLevel + 1);
					setState(3);
					return;
				}
				// Checked after the level test, so a demo plays every level of its last stage
				// before ending.
				if (demoMode && curStage >= demoStageLimit) {
					setState(4);
					return;
				}
				if (curStage + 1 <= stageCount(curWorld)) {
					setPosition(curWorld, curStage + 1, 1);
					// setPosition has already raised the best position when the new one lies
					// further, so this saves when the new stage number is at least bestStage.
					if (curStage >= bestStage) {
						saveState();
					}
					setState(3);
					return;
				}
				if (curWorld + 1 <= worldCount()) {
					setPosition(curWorld + 1, 1, 1);
					if (curWorld >= bestWorld) {
						saveState();
					}
					setState(3);
					return;
				}
				// No further world: mark the game finished, reset the position to 1-1-1 and save,
				// then reload the menu through loading state 2 with a credits step queued.
				beatGame = true;
				resetLevelState();
				saveState();
				setState(2);
				nextStateCode = 9;
				pendingRefresh = true;
				return;
			case 4:
				selectedSlot = event.valueC;
				selectedArg = event.valueD;
				// valueB selects a row of actionParams whose two entries become the puzzle kind
				// and its argument.
				startAction(GameData.actionParams[event.valueB][0], GameData.actionParams[event.valueB][1]);
				return;
			case 8: {
				// four switch ids packed in valueB, two target ids packed in valueD
				int[] switchIds = {event.valueB & 0xff, event.valueB >> 8 & 0xff, event.valueB >> 16 & 0xff,
						event.valueB >> 24 & 0xff};
				int[] targetIds = {event.valueD & 0xff, event.valueD >> 8 & 0xff};
				// Counts only ids whose lookup gives an actor; types 7 and 8 count as engaged in
				// frames 1 or 2, and every other type never does.
				int engaged = 0;
				int total = 0;
				for (int i = 0; i < switchIds.length; i++) {
					Fighter actor;
					if ((actor = WorldState.get(switchIds[i])) != null) {
						total++;
						switch (actor.type) {
							case 7:
							case 8:
								if (actor.frameIndex != 2 && actor.frameIndex != 1) {
									break;
								}
								engaged++;
								break;
							default:
								break;
						}
					}
				}
				// With all engaged, type 7 switches become type 8. If no id resolved, engaged and
				// total are both 0 and the targets are triggered as well.
				if (engaged == total) {
					for (int i = 0; i < switchIds.length; i++) {
						Fighter actor;
						if ((actor = WorldState.get(switchIds[i])) != null) {
							switch (actor.type) {
								case 7:
									actor.type = 8;
									break;
								default:
									break;
							}
						}
					}
					for (int i = 0; i < targetIds.length; i++) {
						Fighter actor;
						if ((actor = WorldState.get(targetIds[i])) != null) {
							switch (actor.type) {
								case 6: {
									if (actor.frameIndex != 0 && actor.frameIndex != 3) {
										break;
									}
									actor.frameIndex = 1;
									// Direction 3 uses the direction 1 animation, so the frames
									// table needs entries only for the other directions.
									byte dir = actor.defaultDirection == 3 ? 1 : actor.defaultDirection;
									actor.frames[actor.frameIndex][dir].setFrameIndex(0);
									break;
								}
								case 9:
								case 10:
									// Targets of type 9 and 10 receive a posted event instead of
									// an animation change.
									EventQueue.post(536870920, targetIds[i], 0, 0);
									break;
								default:
									break;
							}
						}
					}
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Frame pacing: ticks the platform, plays the queued sounds and sleeps to fill 50 ms; a frame
	 * whose work took 12 ms sleeps 38 ms, one that took 50 ms or more does not sleep.
	 */
	public final void onRender() {
		frameStartTime = System.currentTimeMillis();
		Platform.tick();
		drainQueue();
		frameDuration = System.currentTimeMillis() - frameStartTime;
		if (frameDuration < 50L) {
			try {
				Thread.sleep(50L - frameDuration);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void onUpdate() {
		screenGraphics = Platform.getScreen();
		// Latched once per frame before any isKeyPressed call, so a press is seen for exactly one
		// update.
		latchKeys();
		switch (gameState) {
			// The constructor leaves -1, so the first update opens the language menu.
			case -1:
				setState(52);
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 26:
				// Menu, loading and prompt states share one path: logic, paint, then soft-key
				// labels chosen for the state.
				updateStateMachine();
				paintStateMachine();
				setSoftKeys(gameState);
				paintSoftKeys(screenGraphics, leftSoftKeyText, rightSoftKeyText);
				break;
			case 21:
				// The pause key saves this play state in returnState and mutes; the rest of the
				// frame is skipped.
				if (isKeyPressed(4096)) {
					setVolume(0);
					returnState = 21;
					setState(19);
					break;
				}
				// Cheat key posts an event and skips this frame's update and rendering.
				if (cheatEnabled && isKeyPressed(512)) {
					EventQueue.post(33554434, 0, 0, 0);
					break;
				}
				// Order matters: the controller updates first, then queued events run, then shot,
				// fade and particles update before anything is drawn, and the HUD, message and
				// fade are painted last so they sit on top.
				player.update();
				EventQueue.dispatchAll();
				updateShot();
				updateFadeOverlay();
				updateParticles();
				player.render();
				SceneCamera.tickSprites();
				paintParticles(screenGraphics);
				if (SceneCamera.fading) {
					SceneCamera.updateFade();
				}
				paintHud(screenGraphics);
				paintMessage(screenGraphics);
				paintFadeOverlay(screenGraphics);
				break;
			case 22:
				if (isKeyPressed(4096)) {
					setVolume(0);
					returnState = 22;
					setState(19);
					break;
				}
				// Only while the puzzle is interactive does this key abort it, posting an event
				// with selectedArg before returning to play.
				if (isKeyPressed(8192) && actionState == 1) {
					EventQueue.post(67108992, selectedArg, 0, 0);
					cancelAction();
					break;
				}
				switch (actionState) {
					case 0: {
						// Waits for the start animation set by startAction (frame 7 for the
						// type-zero slot, 6 otherwise): the puzzle opens once the actor has left
						// that frame or its animation finished, while the scene keeps rendering.
						Fighter actor = WorldState.get(selectedSlot);
						if (selectedSlot == WorldState.typeZeroSlot) {
							if (actor.frameIndex != 7) {
								actionState = 1;
							}
						} else if (actor.frameIndex != 6) {
							actionState = 1;
						}
						if (actor.currentFrame().finished) {
							actionState = 1;
						}
						updateParticles();
						player.render();
						SceneCamera.tickSprites();
						paintParticles(screenGraphics);
						if (SceneCamera.fading) {
							SceneCamera.updateFade();
						}
						paintHud(screenGraphics);
						break;
					}
					case 1:
					case 2:
						updateAction();
						paintAction(screenGraphics);
						break;
					default:
						break;
				}
				setSoftKeys(22);
				paintSoftKeys(screenGraphics, leftSoftKeyText, rightSoftKeyText);
				break;
			case 23:
				if (isKeyPressed(4096)) {
					setVolume(0);
					returnState = 23;
					setState(19);
					break;
				}
				// Either of these keys leaves slot selection back to play; otherwise left and
				// right cycle slots and the HUD is repainted in full every frame.
				if (!isKeyPressed(8192) && !isKeyPressed(262176)) {
					if (isKeyPressed(65552)) {
						selectNextSlot(false);
					} else if (isKeyPressed(131136)) {
						selectNextSlot(true);
					}
					invalidateHud();
					updateFadeOverlay();
					updateParticles();
					player.render();
					paintParticles(screenGraphics);
					paintHud(screenGraphics);
					paintMessage(screenGraphics);
					paintFadeOverlay(screenGraphics);
					break;
				}
				setState(21);
				break;
			case 24:
				if (isKeyPressed(4096)) {
					setVolume(0);
					returnState = 24;
					setState(19);
					break;
				}
				// Dialog state: the scene keeps animating behind the dialog, but the controller
				// and events are not updated.
				updateDialog();
				updateFadeOverlay();
				updateParticles();
				player.render();
				paintParticles(screenGraphics);
				if (SceneCamera.fading) {
					SceneCamera.updateFade();
				}
				paintDialog(screenGraphics);
				paintHud(screenGraphics);
				paintFadeOverlay(screenGraphics);
				break;
			// Language menu; paintLanguageMenu handles its input as well as drawing.
			case 52:
				paintLanguageMenu(screenGraphics);
				break;
			case 53:
				try {
					if (isKeyPressed(8192) || isKeyPressed(524288)) {
						// Restores the interrupted menu state by direct assignment, not setState,
						// so that state's selection and scroll survive the interruption.
						gameState = savedGameState;
						restartSound();
						setSoundLevel(soundLevel);
					}
				} catch (Exception ex) {
				}
				paintBackground(screenGraphics, false);
				fontSmall.drawLine(screenGraphics, getText(93), 0, screenHeight / 3, screenWidth, screenHeight, 2);
				fontSmall.drawLine(screenGraphics, getText(58), screenWidth - 3 - fontSmall.textWidth(getText(58)),
						screenHeight - 9, screenWidth, screenHeight, 1);
				break;
			default:
				break;
		}
		// Demo builds mark every frame with a text line once the small font exists.
		if (demoMode && fontSmall != null) {
			fontSmall.drawWrapped(screenGraphics, getText(97), 2, 2, screenWidth, screenHeight, 1);
		}
	}

	/**
	 * Sets the position to 1-1-1 and the best position too; setPosition alone would not lower
	 * best.
	 */
	public final void resetLevelState() {
		setPosition(1, 1, 1);
		bestWorld = 1;
		bestStage = 1;
		bestLevel = 1;
	}

	/**
	 * Loads the HUD sprites and resets the change-tracking arrays; called from level loading step
	 * 18.
	 */
	public final void loadSprites() {
		countIcons = new AnimationCursor[3];
		countIcons[0] = meshes.getFrame(606);
		countIcons[1] = meshes.getFrame(604);
		countIcons[2] = meshes.getFrame(605);
		badgeIcon = meshes.getFrame(449);
		meshes.getFrame(603);
		meshes.getFrame(603);
		meshes.getFrame(602);
		alarmIcon = meshes.getFrame(447);
		slotIcons = new AnimationCursor[12];
		slotIconsAlt = new AnimationCursor[12];
		slotIcons[1] = meshes.getFrame(622);
		slotIcons[0] = meshes.getFrame(624);
		slotIcons[3] = meshes.getFrame(623);
		slotIcons[5] = meshes.getFrame(628);
		slotIcons[6] = meshes.getFrame(630);
		slotIcons[8] = meshes.getFrame(626);
		slotIcons[9] = meshes.getFrame(629);
		slotIcons[10] = meshes.getFrame(632);
		slotIcons[2] = meshes.getFrame(631);
		slotIcons[7] = meshes.getFrame(627);
		slotIcons[11] = meshes.getFrame(633);
		slotIcons[4] = meshes.getFrame(634);
		slotIconsAlt[10] = meshes.getFrame(625);
		blinkSprite = meshes.getFrame(451);
		screenDirty = true;
		hasItems = false;
		prevCounters = new int[4];
		prevAmounts = new int[4];
		prevDamage = new int[4];
		prevHp = new int[4];
		prevHasPartner = false;
		dirtyMask = 0;
	}

	/**
	 * Forces a full HUD repaint next frame: screenDirty triggers the background redraw and the
	 * MIN_VALUE entries make every slot compare as changed.
	 */
	public static final void invalidateHud() {
		checkItems();
		screenDirty = true;
		for (int i = 0; i < 4; i++) {
			prevCounters[i] = Integer.MIN_VALUE;
			prevAmounts[i] = Integer.MIN_VALUE;
			prevDamage[i] = Integer.MIN_VALUE;
			prevHp[i] = Integer.MIN_VALUE;
		}
		prevHasPartner = false;
	}

	/**
	 * Uses the solid object, or its partner when it is not a character, and looks only at slots 1
	 * to 3; slot 0 never sets hasItems.
	 */
	public static final void checkItems() {
		Fighter actor;
		if (!(actor = WorldState.solidObject).isCharacter()) {
			actor = actor.partner;
		}
		hasItems = false;
		if (actor != null) {
			for (int i = 1; i < 4; i++) {
				if (actor.slotCounts[i] != 0) {
					hasItems = true;
					return;
				}
			}
		}
	}

	/**
	 * Draws the HUD with change tracking: overlays first, then per-slot comparisons that set dirty
	 * bits, then either a full repaint or only the changed slots.
	 */
	public final void paintHud(Canvas canvas) {
		canvas.setClip(0, 0, screenWidth, screenHeight);
		if (MapController.cooldown > 0) {
			alarmIcon.drawFrame(canvas, 10, 10 + alarmIconY, 0);
			alarmIcon.advance();
		}
		if (BoardController.hasNearbyMarker) {
			// Marker shows on 8 of every 10 frames and vibration fires every 50 frames, counting
			// from the first frame a marker is reported.
			if (blinkCounter % 10 < 8) {
				blinkSprite.drawFrame(canvas, blinkX, blinkY, 0);
			}
			if (blinkCounter % 50 == 0) {
				vibrate(500);
			}
			blinkCounter++;
		}
		if (flashCounter > 0) {
			if (flashCounter % flashPeriod < flashOn) {
				canvas.setColor(flashColor);
				canvas.fillRect(0, 0, boardWidth, flashBorder);
				canvas.fillRect(0, boardHeight - flashBorder, boardWidth, flashBorder);
				canvas.fillRect(0, flashBorder, flashBorder, boardHeight - 2 * flashBorder);
				canvas.fillRect(boardWidth - flashBorder, flashBorder, flashBorder, boardHeight - 2 * flashBorder);
			}
			flashCounter--;
		}
		byte dirtyBits = 0;
		Fighter playerObj;
		if (!(playerObj = WorldState.solidObject).isCharacter()) {
			playerObj = playerObj.partner;
		}
		// Falls back to the type-zero fighter when the solid object is not a character and has no
		// partner.
		if (playerObj == null) {
			playerObj = WorldState.get(WorldState.typeZeroSlot);
		}
		// Starts at type * 4 and grows by one per slot, so it equals the slotIcons index: type 0
		// slot 1 gives 1, type 0 slot 3 gives 3, type 2 slot 2 gives 10.
		int iconIndex = playerObj.type * 4;
		for (int i = 0; i < 4; i++) {
			// A changed count marks the slot dirty; a count that fell to 0 clears its bits and
			// forces a full repaint so the empty slot's icon is erased.
			if (playerObj.slotCounts[i] != prevAmounts[i]) {
				if (playerObj.slotCounts[i] == 0) {
					dirtyBits &= ~(1 << i);
					dirtyMask &= ~(1 << i);
					screenDirty = true;
					checkItems();
				} else {
					dirtyBits |= 1 << i;
					dirtyMask |= 1 << i;
				}
				prevAmounts[i] = playerObj.slotCounts[i];
			}
			switch (iconIndex) {
				case 1:
					// These slots also show a damage or hp bar, so changes in those values or in
					// the counter need a repaint too.
					if (playerObj.counters[i] == prevCounters[i] && playerObj.damage == prevDamage[i]) {
						break;
					}
					if (playerObj.slotCounts[i] == 0 && playerObj.damage <= 0) {
						dirtyBits &= ~(1 << i);
						dirtyMask &= ~(1 << i);
						screenDirty = true;
						checkItems();
					} else {
						dirtyBits |= 1 << i;
						dirtyMask |= 1 << i;
					}
					prevCounters[i] = playerObj.counters[i];
					prevDamage[i] = playerObj.damage;
					break;
				case 3:
					if (playerObj.counters[i] == prevCounters[i] && playerObj.hp == prevHp[i]) {
						break;
					}
					if (playerObj.slotCounts[i] == 0 && playerObj.hp <= 0) {
						dirtyBits &= ~(1 << i);
						dirtyMask &= ~(1 << i);
						screenDirty = true;
						checkItems();
					} else {
						dirtyBits |= 1 << i;
						dirtyMask |= 1 << i;
					}
					prevCounters[i] = playerObj.counters[i];
					prevHp[i] = playerObj.hp;
					break;
				case 10: {
					boolean hasPartner;
					// This slot depends on whether the fighter has a partner, since paintSlot then
					// uses the alternate icon.
					if ((hasPartner = playerObj.partner != null) != prevHasPartner) {
						if (playerObj.slotCounts[i] == 0 && !hasPartner) {
							dirtyBits &= ~(1 << i);
							dirtyMask &= ~(1 << i);
							screenDirty = true;
							checkItems();
						} else {
							dirtyBits |= 1 << i;
							dirtyMask |= 1 << i;
						}
						prevHasPartner = hasPartner;
					}
					break;
				}
				default:
					break;
			}
			iconIndex++;
		}
		// Full repaint: background, a line every 4 pixels, soft keys chosen by state and
		// controller state, then every slot in dirtyMask.
		if (screenDirty) {
			canvas.setColor(2635843);
			canvas.fillRect(hudX, hudY, hudWidth, hudHeight);
			canvas.setColor(30878);
			for (int i = 0; i < hudHeight; i += 4) {
				canvas.drawLine(hudX, hudY + i, hudX + hudWidth, hudY + i);
			}
			if (gameState == 21) {
				if (MapController.state == 5) {
					if (MapController.isCheat == 0) {
						paintSoftKeys(canvas, getText(3), getText(92));
					} else {
						paintSoftKeys(canvas, getText(3), null);
					}
				} else if (MapController.state == 1) {
					paintSoftKeys(canvas, getText(3), null);
				} else if (hasItems) {
					paintSoftKeys(canvas, getText(3), getText(21));
				} else {
					paintSoftKeys(canvas, getText(3), null);
				}
			} else if (gameState == 23) {
				paintSoftKeys(canvas, getText(3), getText(58));
			} else if (gameState == 24) {
				paintSoftKeys(canvas, getText(3), null);
			}
			for (int i = 0; i < 4; i++) {
				if ((dirtyMask & 1 << i) != 0 || playerObj.activeSlot == i && selectFlash > 0) {
					paintSlot(canvas, playerObj, i);
				}
			}
			screenDirty = false;
			return;
		}
		// Partial repaint: only this frame's changes plus the active slot while selectFlash runs.
		for (int i = 0; i < 4; i++) {
			if ((dirtyBits & 1 << i) != 0 || playerObj.activeSlot == i && selectFlash > 0) {
				paintSlot(canvas, playerObj, i);
			}
		}
	}

	/**
	 * Slots sit 36 + hudSpacing pixels apart: with spacing 3, slot 2 starts at hudInnerX + 78.
	 * Slot 0 never gets the highlight color.
	 */
	public final void paintSlot(Canvas canvas, Fighter fighter, int slot) {
		int x = hudInnerX + (36 + hudSpacing) * slot;
		int color;
		if (slot != 0 && fighter.activeSlot == slot) {
			color = 97269;
		} else {
			color = 7176071;
		}
		canvas.setColor(color);
		canvas.fillRect(x, hudInnerY, 36, 34);
		if (selectFlash > 0) {
			selectFlash--;
		}
		int iconIndex;
		if ((iconIndex = fighter.type * 4 + slot) == 10 && fighter.partner != null) {
			slotIconsAlt[iconIndex].drawFrame(canvas, x + 18, hudInnerY + 17, 0);
		} else {
			slotIcons[iconIndex].drawFrame(canvas, x + 18, hudInnerY + 17, 0);
			if (fighter.slotCounts[slot] > 0) {
				// Count drawn right-aligned near the cell's lower edge, e.g. "X3".
				String count = new StringBuffer().append("X").append(fighter.slotCounts[slot]).toString();
				fontSmall.drawLine(canvas, count, x + 36 - fontSmall.textWidth(count) - 8,
						hudInnerY + 34 - fontSmall.offset - 2, screenWidth, screenHeight, 1);
			}
		}
		String keyLabel;
		// Slots 1 to 3 show the labels "1", "3" and "7" on a badge; slot 0 has none.
		if (slot == 1) {
			keyLabel = "1";
		} else if (slot == 2) {
			keyLabel = "3";
		} else if (slot == 3) {
			keyLabel = "7";
		} else {
			keyLabel = null;
		}
		if (keyLabel != null) {
			badgeIcon.drawFrame(canvas, x + 5, hudInnerY + 5, 0);
			fontSmall.drawLine(canvas, keyLabel, x + 5 + 3, hudInnerY + 5 + 1, screenWidth, screenHeight, 1);
		}
		switch (iconIndex) {
			case 1:
				if (fighter.damage > 0) {
					// Bar 30 pixels tall, growing from the bottom in proportion to damage: damage
					// 5 of 10 draws 15 pixels.
					int bar = 30 * fighter.damage / fighter.actions[slot].damage;
					canvas.setColor(65280);
					canvas.fillRect(x + 36 - 4, hudInnerY + 2 + 30 - bar, 2, bar);
					break;
				}
				if (fighter.counters[slot] >= 0) {
					int bar;
					// Cooldown bar: the fill starts bar pixels down, so it shrinks as the counter
					// rises; counter 10 of cooldown 30 leaves 20 pixels. A cooldown of 0 draws the
					// full bar.
					if (fighter.actions[slot].cooldown > 0) {
						bar = 30 * fighter.counters[slot] / fighter.actions[slot].cooldown;
					} else {
						bar = 0;
					}
					canvas.setColor(65280);
					canvas.fillRect(x + 36 - 4, hudInnerY + 2 + bar, 2, 30 - bar);
				}
				break;
			case 3:
				if (fighter.hp > 0) {
					int bar = 30 * fighter.hp / fighter.actions[slot].damage;
					canvas.setColor(65280);
					canvas.fillRect(x + 36 - 4, hudInnerY + 2 + 30 - bar, 2, bar);
					break;
				}
				if (fighter.counters[slot] >= 0) {
					int bar;
					if (fighter.actions[slot].cooldown > 0) {
						bar = 30 * fighter.counters[slot] / fighter.actions[slot].cooldown;
					} else {
						bar = 0;
					}
					canvas.setColor(65280);
					canvas.fillRect(x + 36 - 4, hudInnerY + 2 + bar, 2, 30 - bar);
				}
				break;
			default:
				break;
		}
		// Outline marks the active slot during slot selection.
		if (gameState == 23 && fighter.activeSlot == slot) {
			canvas.setColor(6455807);
			canvas.drawRect(x, hudInnerY, 36, 34);
		}
	}

	/**
	 * Cycles through slots 1..3 only; slot 0 is never chosen here. It skips empty slots, stops
	 * after one cycle, and returns false without a change when slots 1..3 are all empty.
	 */
	public static final boolean selectNextSlot(boolean forward) {
		Fighter actor;
		if (!(actor = WorldState.solidObject).isCharacter()) {
			actor = actor.partner;
		}
		int activeSlot = actor.activeSlot;
		// At most three candidates are tried. Forward from slot 1 with counts 0, 0, 5 in slots 1
		// to 3: slot 2 is empty, slot 3 has items and is chosen.
		int tries = 3;
		if (forward) {
			do {
				if (++activeSlot >= 4) {
					activeSlot = 1;
				}
			} while (actor.slotCounts[activeSlot] == 0 && activeSlot != actor.activeSlot && --tries > 0);
		} else {
			do {
				if (--activeSlot < 1) {
					activeSlot = 3;
				}
			} while (actor.slotCounts[activeSlot] == 0 && activeSlot != actor.activeSlot && --tries > 0);
		}
		// Reached when the loop stopped on an empty slot; the active slot is then left unchanged.
		if (actor.slotCounts[activeSlot] == 0) {
			return false;
		}
		actor.activeSlot = activeSlot;
		return true;
	}

	public final void startAction(int kind, int arg) {
		// A character in direction 2 cannot start a puzzle; an event is posted instead and nothing
		// else changes.
		if (WorldState.solidObject.direction == 2 && WorldState.solidObject.isCharacter()) {
			EventQueue.post(33554433, 0, 0, 0);
			return;
		}
		puzzleKind = kind;
		actionState = 0;
		Fighter fighter = WorldState.get(selectedSlot);
		// The animation frame chosen here is what state 22 waits on while actionState is 0.
		if (selectedSlot == WorldState.typeZeroSlot) {
			fighter.frameIndex = 7;
		} else {
			fighter.frameIndex = 6;
		}
		fighter.currentFrame().setFrameIndex(0);
		switch (kind) {
			case 0:
				loadDialLock(arg);
				break;
			case 1:
				loadMap(arg);
				break;
			default:
				break;
		}
		setState(22);
	}

	/**
	 * Returns the actor to frame 0 and to play. puzzleKind -1 stops updateAction and paintAction
	 * from running either puzzle.
	 */
	public final void cancelAction() {
		WorldState.get(selectedSlot).frameIndex = 0;
		puzzleKind = -1;
		setState(21);
	}

	/**
	 * Runs one frame of the active puzzle in state 22; result events carry selectedArg and every
	 * path that ends the puzzle calls cancelAction.
	 */
	public final void updateAction() {
		switch (puzzleKind) {
			case 0:
				if (cheatEnabled && isKeyPressed(512)) {
					Fighter fighter;
					// Cheat win uses up one tool, as a real match does, then posts the match
					// event.
					if (activeSlotIndex >= 0 && (fighter = WorldState.get(selectedSlot)).slotCounts[activeSlotIndex] > 0) {
						fighter.slotCounts[activeSlotIndex]--;
					}
					EventQueue.post(67108896, selectedArg, 0, 0);
					cancelAction();
					return;
				}
				if (actionState == 2) {
					// Result phase: waits for the button animation, then posts the match or
					// mismatch event and leaves.
					if (activeButton.finished) {
						if (allMatch) {
							Fighter fighter;
							if (activeSlotIndex >= 0
									&& (fighter = WorldState.get(selectedSlot)).slotCounts[activeSlotIndex] > 0) {
								fighter.slotCounts[activeSlotIndex]--;
							}
							EventQueue.post(67108896, selectedArg, 0, 0);
						} else {
							EventQueue.post(67108880, selectedArg, 0, 0);
						}
						cancelAction();
					}
					activeButton.advance();
					return;
				}
				// Turns need the key held and the dial idle, so holding keeps stepping 18 degrees
				// (one of 20 positions) each time the previous turn finishes.
				if (isKeyHeld(131136) && targetAngles[currentSlot] == currentAngles[currentSlot] && !cycleDone) {
					targetAngles[currentSlot] += 18;
					rotating = true;
				} else if (isKeyHeld(65552) && targetAngles[currentSlot] == currentAngles[currentSlot] && !cycleDone) {
					targetAngles[currentSlot] -= 18;
					rotating = true;
				} else if (isKeyPressed(262176)) {
					// Before the cycle ends this key only moves the cursor to the next dial;
					// stepping past the last one sets cycleDone, and the next press checks every
					// dial.
					if (cycleDone) {
						allMatch = allSlotsMatch();
						if (allMatch) {
							activeButton = pressIcon;
							enqueueSound((byte) 7, (byte) 1);
						} else {
							activeButton = releaseIcon;
							enqueueSound((byte) 6, (byte) 1);
						}
						activeButton.setFrameIndex(0);
						actionState = 2;
					} else {
						currentSlot++;
						if (currentSlot >= currentAngles.length) {
							currentSlot = 0;
							cycleDone = true;
						}
					}
				}
				// Moves each dial 8 degrees a frame toward its target and clamps on overshoot: a
				// step of 18 shows 8, 16, 18.
				for (int i = 0; i < currentAngles.length; i++) {
					if (targetAngles[i] > currentAngles[i]) {
						currentAngles[i] += 8;
						if (targetAngles[i] < currentAngles[i]) {
							currentAngles[i] = targetAngles[i];
						}
					} else if (targetAngles[i] < currentAngles[i]) {
						currentAngles[i] -= 8;
						if (targetAngles[i] > currentAngles[i]) {
							currentAngles[i] = targetAngles[i];
						}
					}
				}
				if (activeSlotIndex >= 0) {
					if (activeIcon == shootIcon && activeIcon.finished) {
						activeIcon = idleIcon;
					}
					activeIcon.advance();
					// Feedback for a dial that settled on its match: vibration, sound 0 and the
					// tool's shoot animation; clearing rotating keeps it from repeating until the
					// next turn.
					if (!cycleDone && rotating && targetAngles[currentSlot] == currentAngles[currentSlot]
							&& slotMatches(currentSlot)) {
						vibrate(200);
						enqueueSound((byte) 0, (byte) 1);
						activeIcon = shootIcon;
						activeIcon.setFrameIndex(0);
						rotating = false;
						return;
					}
				}
				break;
			case 1:
				if (cheatEnabled && isKeyPressed(512)) {
					EventQueue.post(67108896, selectedArg, 0, 0);
					cancelAction();
					return;
				}
				if (actionState == 2) {
					// actionTimer was set by floodFill when a goal was reached; the result waits
					// until it runs down.
					if (actionTimer > 0) {
						actionTimer--;
						return;
					}
					switch (goalKind) {
						case 1:
							EventQueue.post(67108896, selectedArg, 0, 0);
							cancelAction();
							break;
						case 2:
							EventQueue.post(67108880, selectedArg, 0, 0);
							cancelAction();
							break;
						case 3:
							EventQueue.post(67108880, selectedArg, 0, 0);
							cancelAction();
							break;
						default:
							break;
					}
					return;
				}
				// Animates the cursor cell 20 degrees a frame toward ±60; one rotation takes three
				// frames of animation and is applied on the fourth.
				if (angleTarget > angleOffset) {
					angleOffset += 20;
					if (angleOffset > angleTarget) {
						angleOffset = angleTarget;
						return;
					}
					break;
				}
				if (angleTarget < angleOffset) {
					angleOffset -= 20;
					if (angleOffset < angleTarget) {
						angleOffset = angleTarget;
						return;
					}
					break;
				}
				// Applies the animated rotation to the cell's exit bits, then recomputes
				// reachability, which may move into the result phase.
				if (rotateDir != 0) {
					rotateCell(cursorCol, cursorRow, rotateDir);
					angleOffset = 0;
					angleTarget = 0;
					floodFill();
					rotateDir = 0;
				}
				// Rotation keys are read as held, so holding keeps rotating the cell, one
				// 60-degree step after another.
				if (isKeyHeld(2)) {
					angleTarget -= 60;
					rotateDir = -1;
				} else if (isKeyHeld(8) || isKeyHeld(262176)) {
					angleTarget += 60;
					rotateDir = 1;
				}
				if (isKeyPressed(131136)) {
					// Moves right past fixed cells; if none is free before the edge, the cursor
					// returns to its start column.
					int startCol = cursorCol;
					do {
						cursorCol++;
						if (cursorCol >= mapWidth) {
							cursorCol = startCol;
							break;
						}
					} while ((cellGrid[cursorRow][cursorCol] & 0x2000) != 0);
					angleOffset = 0;
					angleTarget = 0;
					return;
				}
				if (isKeyPressed(65552)) {
					int startCol = cursorCol;
					do {
						cursorCol--;
						if (cursorCol < 0) {
							cursorCol = startCol;
							break;
						}
					} while ((cellGrid[cursorRow][cursorCol] & 0x2000) != 0);
					angleOffset = 0;
					angleTarget = 0;
					return;
				}
				if (isKeyPressed(16388)) {
					int startRow = cursorRow;
					do {
						cursorRow--;
						if (cursorRow < 0) {
							cursorRow = startRow;
							break;
						}
					} while ((cellGrid[cursorRow][cursorCol] & 0x2000) != 0);
					angleOffset = 0;
					angleTarget = 0;
					return;
				}
				if (isKeyPressed(33024)) {
					int startRow = cursorRow;
					do {
						cursorRow++;
						if (cursorRow >= mapHeight) {
							cursorRow = startRow;
							break;
						}
					} while ((cellGrid[cursorRow][cursorCol] & 0x2000) != 0);
					angleOffset = 0;
					angleTarget = 0;
				}
				break;
			default:
				break;
		}
	}

	public final void paintAction(Canvas canvas) {
		switch (puzzleKind) {
			case 0: {
				canvas.setColor(0);
				canvas.fillRect(0, 0, screenWidth, screenHeight);
				// Dials are spread across a 300-pixel layout: 3 dials give a spacing of 75 and
				// centers at 75, 150 and 225.
				int spacing = 300 / (currentAngles.length + 1);
				int focusX;
				int focusY;
				if (cycleDone) {
					focusX = 150;
					focusY = 190;
				} else {
					focusX = spacing + currentSlot * spacing;
					focusY = 90;
				}
				// Shifts the layout so the focus point, the current dial or the button after the
				// cycle, sits at the screen center.
				int left = screenWidth / 2 - focusX;
				int top = screenHeight / 2 - focusY;
				canvas.setColor(2896192);
				canvas.fillRect(left + 10, top + 10, 280, 240);
				centerIcon.drawFrame(canvas, left + 150, top + 130, 0);
				activeButton.drawFrame(canvas, left + 150, top + 130 + 60, 0);
				if (cycleDone) {
					// Marker placed above the button, half the default button height plus 10
					// pixels up.
					targetIcon.drawFrame(canvas, left + 150, top + 130 + 60
							- (meshes.frameBounds[defaultIcon.sequence][3]
									- meshes.frameBounds[defaultIcon.sequence][1]) / 2 - 10, 0);
				}
				int dialX = left + spacing;
				int dialY = top + 90;
				for (int i = 0; i < currentAngles.length; i++) {
					canvas.setColor(3034204);
					canvas.fillArc(dialX - 35, dialY - 35, 70, 70, 0, 360);
					canvas.setColor(70943);
					canvas.fillArc(dialX - 32, dialY - 32, 64, 64, 0, 360);
					canvas.setColor(1322812);
					canvas.fillArc(dialX - 16, dialY - 16, 32, 32, 0, 360);
					paintDial(canvas, dialX, dialY, currentAngles[i]);
					if (i == currentSlot && !cycleDone) {
						targetIcon.drawFrame(canvas, dialX, dialY - 42, 0);
						// Clears the tool icon's bounds below the dial before drawing, since its
						// frames are drawn over earlier pixels.
						if (activeIcon != null) {
							short x0 = activeIcon.getBounds()[0];
							short y0 = activeIcon.getBounds()[1];
							int width = activeIcon.getBounds()[2] - x0;
							int height = activeIcon.getBounds()[3] - y0;
							canvas.setColor(0);
							canvas.fillRect(dialX + x0, dialY + y0 + 42, width, height);
							activeIcon.drawFrame(canvas, dialX, dialY + 42, 0);
						}
					}
					dialX += spacing;
				}
				// Exit icon appears only when the actor holds the tool.
				if (activeSlotIndex >= 0) {
					exitIcon.drawFrame(canvas, screenWidth - 10, 10, 0);
					exitIcon.advance();
					return;
				}
				break;
			}
			case 1:
				canvas.setColor(0);
				canvas.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				paintMap(canvas, screenWidth / 2, screenHeight / 2);
				break;
			default:
				break;
		}
	}

	public final void loadLockSprites() {
		idleIcon = meshes.getFrame(467);
		shootIcon = meshes.getFrame(468, false);
		exitIcon = meshes.getFrame(443);
		targetIcon = meshes.getFrame(329);
		defaultIcon = meshes.getFrame(453, false);
		pressIcon = meshes.getFrame(469, false);
		releaseIcon = meshes.getFrame(470, false);
		centerIcon = meshes.getFrame(452);
		digitIcons = new AnimationCursor[10];
		for (int i = 0; i < digitIcons.length; i++) {
			// Digit frames 330 to 339 hold the dial labels 0 to 9; paintDial reads their bounds
			// from the same numbers.
			digitIcons[i] = meshes.getFrame(330 + i);
		}
	}

	public final void loadDialLock(int lockIndex) {
		// Each dial starts at (dialStart - dialOffset) * 18 degrees, which slotMatches reads back
		// as position dialOffset; target equals current so nothing animates on open.
		byte[] dials = GameData.lockDials[lockIndex];
		currentLock = lockIndex;
		currentAngles = new short[dials.length];
		targetAngles = new short[dials.length];
		for (int i = 0; i < dials.length; i++) {
			byte dial = dials[i];
			currentAngles[i] = (short) stepToDegrees(GameData.dialStart[dial] - GameData.dialOffset[dial]);
			targetAngles[i] = currentAngles[i];
		}
		currentSlot = 0;
		cycleDone = false;
		rotating = false;
		allMatch = false;
		activeButton = defaultIcon;
		activeSlotIndex = -1;
		activeIcon = null;
		Fighter fighter;
		// Only a type 0 actor with a nonzero count in slot 0 gets the tool.
		if ((fighter = WorldState.get(selectedSlot)).type == 0 && fighter.slotCounts[0] != 0) {
			activeSlotIndex = 0;
			activeIcon = idleIcon;
		}
	}

	/**
	 * Stops at the first dial that does not match.
	 */
	public final boolean allSlotsMatch() {
		boolean match = true;
		for (int i = 0; i < currentAngles.length; i++) {
			if (!slotMatches(i)) {
				match = false;
				break;
			}
		}
		return match;
	}

	public final boolean slotMatches(int slot) {
		byte dial = GameData.lockDials[currentLock][slot];
		// Reads a dial as start * 18 minus its current angle, in 18-degree steps. With dialStart 5
		// and current 36 degrees: 90 - 36 = 54, step 3, so it matches when dialTarget is 3.
		return degreesToStep(stepToDegrees(GameData.dialStart[dial]) - currentAngles[slot]) == GameData.dialTarget[dial];
	}

	// returns sin(degrees) scaled by 256
	public static final int sinDegrees(int degrees) {
		// Folds the angle into 0..90 for the quarter-wave table: 300 becomes 90 - 30 = 60 with a
		// negative sign, giving -sinTable[60]. Cosine is read as sinDegrees(angle + 90).
		int sign = 1;
		if ((degrees %= 360) < 0) {
			degrees += 360;
		}
		if (degrees > 270) {
			degrees = 90 - (degrees - 270);
			sign = -1;
		} else if (degrees > 180) {
			degrees -= 180;
			sign = -1;
		} else if (degrees > 90) {
			degrees = 90 - (degrees - 90);
		}
		return sign * sinTable[degrees];
	}

	public final void paintDial(Canvas canvas, int centerX, int centerY, int angle) {
		// The -90 puts tick 0 at the top, since a negative sine moves up the screen.
		angle -= 90;
		canvas.setColor(12439762);
		for (int i = 0; i < 20; i++) {
			int inner;
			// Radii come from scaled products shifted by 16: 5760 and 6560 give inner ends at 22.5
			// and 25.6 pixels, so every fifth tick is longer; outer ends are at 32 pixels.
			if (i % 5 == 0) {
				inner = 5760;
			} else {
				inner = 6560;
			}
			int sin = sinDegrees(angle);
			int cos = sinDegrees(angle + 90);
			canvas.drawLine(centerX + (inner * cos >> 16), centerY + (inner * sin >> 16), centerX + (32 * cos >> 8),
					centerY + (32 * sin >> 8));
			if (inner == 5760) {
				// Labels sit 16 pixels from the center at ticks 0, 5, 10 and 15; two-digit labels
				// are built from two digit frames placed side by side.
				int labelX = centerX + (4096 * cos >> 16);
				int labelY = centerY + (4096 * sin >> 16);
				if (i < 10) {
					digitIcons[i].drawFrame(canvas, labelX, labelY, 0);
				} else {
					int ones = i % 10;
					int tens = i / 10;
					int tensWidth = meshes.frameBounds[330 + tens][2] - meshes.frameBounds[330 + tens][0];
					digitIcons[tens].drawFrame(canvas, labelX - tensWidth / 2, labelY, 0);
					int onesWidth = meshes.frameBounds[330 + ones][2] - meshes.frameBounds[330 + ones][0];
					digitIcons[ones].drawFrame(canvas, labelX + onesWidth / 2, labelY, 0);
				}
			}
			angle += 18;
		}
	}

	public final int stepToDegrees(int step) {
		return step * 18;
	}

	/**
	 * Normalizes into 0..359 before dividing, so -18 degrees becomes 342 and position 19.
	 */
	public final int degreesToStep(int degrees) {
		int normalized;
		if ((normalized = degrees % 360) < 0) {
			normalized += 360;
		}
		return normalized / 18;
	}

	public final void allocateMap() {
		// One byte per cell; pushMapByte refuses entries once the buffer is full.
		pathQueue = new byte[mapWidth * mapHeight];
		resetMapQueue();
	}

	public final void resetMapQueue() {
		queueLen = 0;
		queueHead = 0;
		queueTail = queueHead;
	}

	public final boolean isQueueEmpty() {
		return queueLen == 0;
	}

	public final boolean pushMapByte(byte cell) {
		// Rejects the push when full; the tail wraps to index 0 at the end of the array.
		if (queueLen >= pathQueue.length) {
			return false;
		}
		pathQueue[queueTail] = cell;
		queueTail++;
		if (queueTail >= pathQueue.length) {
			queueTail = 0;
		}
		queueLen++;
		return true;
	}

	public final byte popMapByte() {
		// An empty queue returns -1; floodFill only pops after isQueueEmpty says there is an
		// entry.
		if (queueLen <= 0) {
			return -1;
		}
		byte cell = pathQueue[queueHead];
		queueHead++;
		if (queueHead >= pathQueue.length) {
			queueHead = 0;
		}
		queueLen--;
		return cell;
	}

	// marks every cell connected to the spawn cell; queue entries are packed as col << 4 | row
	public final void floodFill() {
		// Scratch neighbor coordinates, written by each direction case before use.
		int col = 0;
		int row = 0;
		resetMapQueue();
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				cellGrid[i][j] &= ~0x1000;
			}
		}
		// Packing uses four bits per coordinate, so columns and rows must stay within 0..15.
		pushMapByte((byte) (spawnCol << 4 | spawnRow & 0xf));
		while (!isQueueEmpty()) {
			byte cell = popMapByte();
			int cellCol = cell >> 4 & 0xf;
			int cellRow = cell & 0xf;
			short exits = cellGrid[cellRow][cellCol];
			int kind = (exits & 0xf00) >> 8;
			// Cells are marked when popped, not when pushed, so a cell can be queued more than
			// once before its first visit.
			cellGrid[cellRow][cellCol] |= 0x1000;
			// A goal of kind 2 or 3, once latched, is kept; kind 1 is replaced by any later
			// nonzero kind. Latching also starts the 20-frame result phase.
			if (kind != 0 && goalKind != 3 && goalKind != 2) {
				goalKind = kind;
				actionState = 2;
				actionTimer = 20;
			}
			// Even rows are drawn half a cell to the right, so their neighbors are (+1,0),
			// (+1,+1), (0,+1), (-1,0), (0,-1) and (+1,-1) for directions 0 to 5.
			if (cellRow % 2 == 0) {
				for (int dir = 0; dir < 6; dir++) {
					if ((exits >> dir & 1) != 0) {
						boolean blocked = false;
						switch (dir) {
							case 0:
								if ((col = cellCol + 1) >= mapWidth) {
									blocked = true;
									break;
								}
								row = cellRow;
								break;
							case 1:
								col = cellCol + 1;
								if ((row = cellRow + 1) < mapHeight && col < mapWidth) {
									break;
								}
								blocked = true;
								break;
							case 2:
								if ((row = cellRow + 1) >= mapHeight) {
									blocked = true;
									break;
								}
								col = cellCol;
								break;
							case 3:
								if ((col = cellCol - 1) < 0) {
									blocked = true;
									break;
								}
								row = cellRow;
								break;
							case 4:
								if ((row = cellRow - 1) < 0) {
									blocked = true;
									break;
								}
								col = cellCol;
								break;
							case 5:
								col = cellCol + 1;
								if ((row = cellRow - 1) >= 0 && col < mapWidth) {
									break;
								}
								blocked = true;
								break;
							default:
								blocked = true;
								break;
						}
						if (!blocked) {
							// A link needs matching exits on both sides: direction 1 requires the
							// neighbor's exit 4. Cells already reached are not queued again.
							int opposite = (dir + 3) % 6;
							if ((cellGrid[row][col] >> opposite & 1) != 0
									&& ((cellGrid[row][col] & 0xf000) >> 12 & 1) == 0) {
								pushMapByte((byte) (col << 4 | row & 0xf));
							}
						}
					}
				}
				continue;
			}
			// Odd rows use the mirrored offsets: (+1,0), (0,+1), (-1,+1), (-1,0), (-1,-1) and
			// (0,-1).
			for (int dir = 0; dir < 6; dir++) {
				if ((exits >> dir & 1) != 0) {
					boolean blocked = false;
					switch (dir) {
						case 0:
							if ((col = cellCol + 1) >= mapWidth) {
								blocked = true;
								break;
							}
							row = cellRow;
							break;
						case 1:
							if ((row = cellRow + 1) >= mapHeight) {
								blocked = true;
								break;
							}
							col = cellCol;
							break;
						case 2:
							col = cellCol - 1;
							row = cellRow + 1;
							if (col >= 0 && row < mapHeight) {
								break;
							}
							blocked = true;
							break;
						case 3:
							if ((col = cellCol - 1) < 0) {
								blocked = true;
								break;
							}
							row = cellRow;
							break;
						case 4:
							col = cellCol - 1;
							row = cellRow - 1;
							if (col >= 0 && row >= 0) {
								break;
							}
							blocked = true;
							break;
						case 5:
							if ((row = cellRow - 1) < 0) {
								blocked = true;
								break;
							}
							col = cellCol;
							break;
						default:
							blocked = true;
							break;
					}
					if (!blocked) {
						int opposite = (dir + 3) % 6;
						if ((cellGrid[row][col] >> opposite & 1) != 0
								&& ((cellGrid[row][col] & 0xf000) >> 12 & 1) == 0) {
							pushMapByte((byte) (col << 4 | row & 0xf));
						}
					}
				}
			}
		}
	}

	// rotates the six exit bits of a cell by the given number of steps
	public final void rotateCell(int col, int row, int steps) {
		short cell;
		// Fixed cells never rotate.
		if (((cell = cellGrid[row][col]) & 0x2000) != 0) {
			return;
		}
		int exits = cell & 0x3f;
		int shifted;
		int wrapped;
		// Rotates the six bits circularly. Exits 0b100001 by +1: shifted 0b1000010, wrapped 1,
		// result 0b000011. By -1: 0b000011 gives shifted 1, wrapped 0b1100000, masked result
		// 0b100001.
		if (steps > 0) {
			wrapped = ((shifted = exits << steps) & ~0x3f) >> 6;
		} else {
			int count = -steps;
			wrapped = exits << 6 - count;
			shifted = exits >> count;
		}
		cellGrid[row][col] &= ~0x3f;
		cellGrid[row][col] |= (shifted | wrapped) & 0x3f;
	}

	public final void loadMapSprites() {
		tileWall = meshes.getFrame(454);
		tileFloor = meshes.getFrame(457);
		tileDoorA = meshes.getFrame(458);
		tileDoorB = meshes.getFrame(459);
		tileStairs = meshes.getFrame(460);
		tileNorth = meshes.getFrame(461);
		tileEast = meshes.getFrame(462);
		tileSouth = meshes.getFrame(463);
		tileWest = meshes.getFrame(464);
	}

	public final void loadMap(int mapIndex) {
		short[] layout;
		// Layout: width, height, spawn column and row, cursor column and row, then the cells row
		// by row from index 6.
		mapWidth = (layout = GameData.mapLayouts[mapIndex])[0];
		mapHeight = layout[1];
		cellGrid = new short[mapHeight][mapWidth];
		allocateMap();
		// goalKind is reset before the first floodFill so that a goal latched in an earlier map
		// does not carry over.
		goalKind = 0;
		for (int i = 0; i < mapHeight; i++) {
			for (int j = 0; j < mapWidth; j++) {
				cellGrid[i][j] = layout[6 + j + i * mapWidth];
			}
		}
		cursorCol = layout[4];
		cursorRow = layout[5];
		spawnCol = layout[2];
		spawnRow = layout[3];
		floodFill();
	}

	public final void paintMap(Canvas canvas, int centerX, int centerY) {
		tileWall.drawFrame(canvas, centerX, centerY, 0);
		// Cells are 24 pixels apart across and 20 down, with 12 extra pixels for the row shift; a
		// 5-wide map starts 66 pixels left of the center.
		int left = centerX - (mapWidth * 24 + 12 >> 1);
		int top = centerY - (mapHeight * 20 + 12 >> 1);
		int y = top + 12;
		for (int row = 0; row < mapHeight; row++) {
			// Even rows shift half a cell right, which is the geometry the flood fill's neighbor
			// offsets assume.
			int x = left + 12 + (row % 2 == 0 ? 12 : 0);
			for (int col = 0; col < mapWidth; col++) {
				short cell;
				// Cells with no exits are blank and only advance x.
				if (((cell = cellGrid[row][col]) & 0x3f) == 0) {
					x += 24;
				} else {
					int kind = (cell & 0xf00) >> 8;
					boolean reached = ((cell & 0xf000) >> 12 & 1) != 0;
					short angle;
					int color;
					// The cursor cell gets its own color and turns by the animated angle; other
					// cells are colored by goal kind, reached state and spawn.
					if (cursorCol == col && cursorRow == row) {
						angle = angleOffset;
						color = 16449329;
					} else {
						angle = 0;
						if (kind == 3) {
							if (reached) {
								color = 16712710;
							} else {
								color = 7014409;
							}
						} else if (kind == 2) {
							if (reached) {
								color = 16720685;
							} else {
								color = 7014409;
							}
						} else if (kind == 1) {
							color = 11416953;
						} else if (spawnCol == col && spawnRow == row) {
							color = 11416953;
						} else {
							color = 8178439;
						}
					}
					canvas.setColor(color);
					canvas.fillArc(x - 12, y - 12, 24, 24, 0, 360);
					// Goal cells of kind 2 and 3 draw no exit spokes.
					if (kind != 3 && kind != 2) {
						for (int dir = 0; dir < 6; dir++) {
							if ((cell >> dir & 1) != 0) {
								int lineAngle;
								// Each exit is a 12-pixel spoke at 60 degrees per direction, with
								// dark edges one pixel above and below.
								int sin = sinDegrees(lineAngle = dir * 60 + angle);
								int dx = 12 * sinDegrees(lineAngle + 90) >> 8;
								int dy = 12 * sin >> 8;
								if (reached) {
									int lineColor = 15881368;
									// During the result phase reached spokes blink, visible on
									// three frames out of five.
									if (actionState == 2) {
										if (actionTimer % 5 < 3) {
											canvas.setColor(4769941);
											canvas.drawLine(x, y - 1, x + dx, y + dy - 1);
											canvas.drawLine(x, y + 1, x + dx, y + dy + 1);
											canvas.setColor(lineColor);
											canvas.drawLine(x, y, x + dx, y + dy);
										}
									} else {
										canvas.setColor(4769941);
										canvas.drawLine(x, y - 1, x + dx, y + dy - 1);
										canvas.drawLine(x, y + 1, x + dx, y + dy + 1);
										canvas.setColor(lineColor);
										canvas.drawLine(x, y, x + dx, y + dy);
									}
								} else {
									int lineColor = 13428915;
									canvas.setColor(4769941);
									canvas.drawLine(x, y - 1, x + dx, y + dy - 1);
									canvas.drawLine(x, y + 1, x + dx, y + dy + 1);
									canvas.setColor(lineColor);
									canvas.drawLine(x, y, x + dx, y + dy);
								}
							}
						}
						x += 24;
					} else {
						x += 24;
					}
				}
			}
			y += 20;
		}
	}

	public static final void initShot() {
		shotIcons = new AnimationCursor[2];
		shotIcons[0] = meshes.getFrame(253);
		shotIcons[1] = meshes.getFrame(254, false);
		shotState = -1;
		shotSource = null;
	}

	public static final void fireShot(Fighter fighter) {
		// Speed is the active action's ticks in 1/256 pixel units; angle is direction * 90 - 90,
		// so direction 0 gives -90 and moves up, direction 1 gives 0 and moves right.
		int speed = fighter.actions[fighter.activeSlot].ticks << 8;
		int angle;
		int sin = sinDegrees(angle = fighter.defaultDirection * 90 - 90);
		shotVelX = speed * sinDegrees(angle + 90) >> 8;
		shotVelY = speed * sin >> 8;
		shotX = fighter.getPixelX() << 8;
		shotY = fighter.getPixelY() << 8;
		// Moves the start to the edge of the fighter's 8-pixel cell on the side it faces, e.g.
		// direction 1 starts at gridX * 8 + 8.
		switch (fighter.defaultDirection) {
			case 0:
				shotY = (fighter.gridY << 3) - 1 << 8;
				break;
			case 1:
				shotX = (fighter.gridX << 3) + 8 << 8;
				break;
			case 2:
				shotY = (fighter.gridY << 3) + 8 << 8;
				break;
			case 3:
				shotX = (fighter.gridX << 3) - 1 << 8;
				break;
			default:
				break;
		}
		homingX = 0;
		homingY = 0;
		shotSource = fighter;
		shotState = 0;
		shotLife = 50;
	}

	public final void updateShot() {
		switch (shotState) {
			case 0: {
				// Position >> 8 gives pixels and a further >> 3 gives the 8-pixel cell, so >> 11
				// maps straight to a cell.
				int tileX = shotX >> 11;
				int tileY = shotY >> 11;
				int hitId;
				if ((hitId = player.world.map.getLayerTwo(tileX, tileY)) > 0) {
					Fighter hit;
					switch ((hit = WorldState.get(hitId)).type) {
						case 7:
						case 8:
							if (hit.frameIndex == 0) {
								EventQueue.post(67108865, hit.subState, 0, 0);
							}
							break;
						case 21:
						case 29:
						case 37:
						case 38:
							// These actor types take damage equal to the owner's active action
							// power.
							player.world.attacks.applyDamage(shotSource, hit, shotSource.actions[shotSource.activeSlot].power);
							break;
						default:
							break;
					}
				}
				// Bit 8 of the cell's high byte stops the shot and plays the impact animation.
				if ((player.world.map.getHighByte(tileX, tileY) & 8) != 0) {
					shotState = 1;
					return;
				}
				// The owner's current pixel position in the same 1/256 units, the point the shot
				// returns to.
				int homeX = (shotSource.gridX << 3) + shotSource.offsetX << 8;
				int homeY = (shotSource.gridY << 3) + shotSource.offsetY << 8;
				int dx = homeX - shotX;
				int dy = homeY - shotY;
				// keep flying until the shot has come back close to its owner
				if (dx == 0 && dy == 0 || ((dx > 0 ? 1 : 0) ^ (shotVelX > 0 ? 1 : 0)) != 0
						|| ((dy > 0 ? 1 : 0) ^ (shotVelY > 0 ? 1 : 0)) != 0 || shotX <= homeX - 4096
						|| shotX >= homeX + 4096 || shotY <= homeY - 4096 || shotY >= homeY + 4096) {
					// Otherwise the shot ends: it is within 16 pixels (4096 units) of the owner on
					// both axes, not on the exact point, and moving toward the owner on both axes.
					int distance;
					if ((distance = approxDistance(dx, dy)) == 0) {
						homingX = 0;
						homingY = 0;
					} else {
						// Pulls toward the owner by 128 units (half a pixel per frame per frame)
						// minus drag against the velocity: at speed 1024, drag is (8 * 1024) >> 8
						// = 32.
						homingX = dx * 128 / distance;
						homingY = dy * 128 / distance;
						int speed;
						if ((speed = approxDistance(shotVelX, shotVelY)) != 0) {
							int drag = (2 * speed >> 8) * speed >> 8;
							homingX += -shotVelX * drag / speed;
							homingY += -shotVelY * drag / speed;
						}
					}
					int accelX = homingX;
					int accelY = homingY;
					// For the first 50 frames the smaller axis is amplified 16 times, bending the
					// path toward the axis with less pull.
					if (shotLife > 0) {
						if (Math.abs(accelX) > Math.abs(accelY)) {
							accelY *= 16;
						} else {
							accelX *= 16;
						}
						shotLife--;
					}
					shotVelX += accelX;
					shotVelY += accelY;
					shotX += shotVelX;
					shotY += shotVelY;
					shotIcons[shotState].advance();
					return;
				}
				shotState = -1;
				return;
			}
			case 1:
				// Impact animation plays once, then the shot goes idle.
				if (shotIcons[shotState].finished) {
					shotState = -1;
					return;
				}
				shotIcons[shotState].advance();
				break;
			default:
				break;
		}
	}

	public static final void initParticles() {
		starX = new short[20];
		starY = new short[20];
		starSpeed = new byte[20];
		starDrift = new byte[20];
		starSize = new byte[20];
		particleType = -1;
	}

	/**
	 * Sets the ranges for a type and scatters the 20 particles randomly over the board with random
	 * drift, speed and size.
	 */
	public static final void setParticleType(int type) {
		particleType = type;
		int minSpeed;
		int maxSpeed;
		int minSize;
		int maxSize;
		switch (type) {
			case 0:
				snowMinDrift = 3;
				minSpeed = 6;
				snowMaxDrift = 6;
				maxSpeed = 11;
				minSize = 1;
				maxSize = 2;
				snowTimerMin = 200;
				snowTimerMax = 280;
				snowOffMin = -6;
				snowOffMax = 6;
				snowWave = true;
				break;
			case 1:
				snowMinDrift = 0;
				minSpeed = 10;
				snowMaxDrift = 1;
				maxSpeed = 15;
				minSize = 2;
				maxSize = 5;
				snowTimerMin = 10;
				snowTimerMax = 20;
				snowOffMin = -2;
				snowOffMax = 2;
				snowWave = true;
				break;
			case 2:
				snowMinDrift = 8;
				minSpeed = 2;
				snowMaxDrift = 12;
				maxSpeed = 8;
				minSize = 1;
				maxSize = 2;
				snowTimerMin = 400;
				snowTimerMax = 500;
				snowOffMin = 2;
				snowOffMax = 5;
				snowWave = true;
				break;
			default:
				return;
		}
		for (int i = 0; i < 20; i++) {
			starX[i] = (short) randomRange(0, boardWidth - 1);
			starY[i] = (short) randomRange(0, boardHeight - 1);
			starDrift[i] = (byte) randomRange(snowMinDrift, snowMaxDrift);
			starSpeed[i] = (byte) randomRange(minSpeed, maxSpeed);
			starSize[i] = (byte) randomRange(minSize, maxSize);
		}
	}

	public static final void updateParticles() {
		if (particleType == -1) {
			return;
		}
		int randomBits = 0;
		if (snowWave) {
			// Wind changes after a random number of frames, e.g. every 200 to 280 frames for type
			// 0.
			if (snowTimer > 1) {
				snowTimer--;
			} else {
				snowTimer = randomRange(snowTimerMin, snowTimerMax);
				snowOffset = randomRange(snowOffMin, snowOffMax);
			}
		}
		for (int i = 0; i < 20; i++) {
			// One draw of 31 random bits covers 7 stars.
			if (i % 7 == 0) {
				// Re-drawn at particles 0, 7 and 14.
				randomBits = randomRange(0, Integer.MAX_VALUE);
			}
			// Of the 16 nibble values, 3 raise the drift, 4 lower it and the rest keep it; the
			// drift is then clamped to its type's range.
			int nibble = randomBits & 0xf;
			randomBits >>= 4;
			if (nibble > 12) {
				starDrift[i]++;
			} else if (nibble < 4) {
				starDrift[i]--;
			}
			starDrift[i] = (byte) clampValue(starDrift[i], snowMinDrift, snowMaxDrift);
			starX[i] += starDrift[i] + snowOffset;
			// Particles wrap horizontally across the board and restart at the top after falling
			// past it.
			if (starX[i] < 0) {
				starX[i] += boardWidth;
			} else if (starX[i] > boardWidth) {
				starX[i] -= boardWidth;
			}
			starY[i] += starSpeed[i];
			if (starY[i] > boardHeight) {
				starY[i] = 0;
			}
		}
	}

	public static final void paintParticles(Canvas canvas) {
		if (particleType == -1) {
			return;
		}
		// Clipped to the board above the HUD, then the full-screen clip is restored for later
		// drawing.
		canvas.setClip(0, 0, boardWidth, boardHeight - 2);
		switch (particleType) {
			case 0:
				canvas.setColor(16777215);
				for (int i = 0; i < 20; i++) {
					canvas.fillRect(starX[i], starY[i], starSize[i], starSize[i]);
				}
				break;
			case 1:
				canvas.setColor(7717375);
				for (int i = 0; i < 20; i++) {
					// Type 1 is drawn as a streak behind each particle, its length scaled by size
					// / 10 of the motion.
					int dx = (starDrift[i] + snowOffset) * starSize[i] / 10;
					int dy = starSpeed[i] * starSize[i] / 10;
					canvas.drawLine(starX[i], starY[i], starX[i] - dx, starY[i] - dy);
				}
				break;
			case 2:
				canvas.setColor(16763471);
				for (int i = 0; i < 20; i++) {
					canvas.fillRect(starX[i], starY[i], starSize[i], starSize[i]);
				}
				break;
			default:
				break;
		}
		canvas.setClip(0, 0, screenWidth, screenHeight);
	}

	// builds 16 translucent black 8x8 tiles, one per fade level
	public static final void createFadeImages() {
		// Alpha byte is level * 16 + 15 over black: level 0 gives 15, level 7 gives 127, level 15
		// gives 255. Rows 1 to 7 copy row 0.
		fadeImages = new Image2[16];
		for (int level = 0; level < 16; level++) {
			int[] pixels = new int[64];
			int index = 0;
			for (int row = 0; row < 8; row++) {
				if (row == 0) {
					for (int k = 0; k < 8; k++) {
						pixels[index++] = level << 28 | 0xf000000;
					}
				} else {
					for (int k = 0; k < 8; k++) {
						pixels[index++] = pixels[k];
					}
				}
			}
			fadeImages[level] = Platform.createRgbImage(pixels, 8, 8);
		}
	}

	public static final void paintFade(Canvas canvas, int level) {
		// Tiles the whole screen with the 8x8 image of the given level.
		Image2 tile = fadeImages[level];
		for (int y = 0; y < screenHeight; y += 8) {
			for (int x = 0; x < screenWidth; x += 8) {
				canvas.drawImage(tile, x, y, 20);
			}
		}
	}

	public static final void updateFadeOverlay() {
		// Darkening stops at level 15 and stays there until startFadeIn; lightening to 0 hides the
		// overlay and enters fadeNextState when it is not negative.
		switch (fadeState) {
			case 0:
				fadeLevel++;
				if (fadeLevel >= 16) {
					fadeLevel = 15;
				}
				// HUD is invalidated every fade frame so it is redrawn under the changing overlay.
				invalidateHud();
				break;
			case 1:
				fadeLevel--;
				if (fadeLevel < 0) {
					fadeLevel = 0;
					fadeState = -1;
					if (fadeNextState >= 0) {
						setState(fadeNextState);
					}
				}
				invalidateHud();
				return;
			default:
				break;
		}
	}

	/**
	 * Starts darkening the screen; the state to enter once startFadeIn has lightened it again is
	 * kept in fadeNextState.
	 */
	public static final void startFadeOut(int nextState) {
		fadeNextState = nextState;
		fadeState = 0;
	}

	public static final void startFadeIn() {
		fadeState = 1;
	}

	public static final void paintFadeOverlay(Canvas canvas) {
		if (fadeState == -1) {
			return;
		}
		paintFade(canvas, fadeLevel);
	}

	public static final void clearMessage() {
		messageTimer = -1;
	}

	/**
	 * Null text is ignored; a new message replaces the old one and shows for 50 frames.
	 */
	public static final void showMessage(String text) {
		if (text == null) {
			return;
		}
		messageText = text;
		messageTimer = 50;
	}

	public static final void hideMessage() {
		messageTimer = -1;
	}

	public static final void paintMessage(Canvas canvas) {
		if (messageTimer < 0) {
			return;
		}
		fontSmall.drawWrapped(canvas, messageText, 0, 5, boardWidth, boardHeight, 2);
		messageTimer--;
	}

	public final void initDialog() {
		dialogMode = -1;
		dialogFrames = new AnimationCursor[2];
	}

	public final void paintDialog(Canvas canvas) {
		// No dialog: the alarm icon returns to its normal place.
		if (dialogMode == -1) {
			alarmIconY = 0;
			return;
		}
		String title = dialogTitle;
		int lineHeight = fontSmall.offset;
		int gap = 5;
		int width = dialogTextWidth;
		int titleWidth;
		int titleHeight;
		if (title != null) {
			titleWidth = width;
			titleHeight = fontSmall.textHeight(dialogTitle, width);
		} else {
			titleWidth = 0;
			titleHeight = 0;
			gap = 0;
			title = null;
		}
		String[] lines;
		int bodyWidth;
		int bodyHeight;
		if (dialogPages != null) {
			if (dialogPage >= dialogPages.length) {
				lines = null;
			} else {
				lines = dialogPages[dialogPage];
			}
			// Body height covers just the visible slice: 2 lines of height 10 give 20, and the box
			// adds 18 pixels of margin plus the title and gap.
			int lineCount = lastLine - firstLine + 1;
			bodyWidth = width;
			bodyHeight = lineCount * lineHeight;
		} else {
			bodyWidth = 0;
			bodyHeight = 0;
			gap = 0;
			lines = null;
		}
		int boxWidth = (bodyWidth == 0 ? titleWidth : bodyWidth) + 10 + 8;
		int boxHeight = titleHeight + gap + bodyHeight + 10 + 8;
		int frameWidth;
		int frameHeight;
		// Without a frame sprite the box is sized to the text; initDialog creates the array with
		// empty entries.
		if (dialogFrames[dialogMode] != null) {
			short[] bounds;
			frameWidth = (bounds = dialogFrames[dialogMode].getBounds())[2] - bounds[0];
			frameHeight = bounds[3] - bounds[1];
		} else {
			frameWidth = boxWidth;
			frameHeight = boxHeight;
		}
		int boxX;
		int boxY;
		switch (dialogMode) {
			case 0:
				// Mode 0 centers on the board.
				boxX = boardWidth / 2 - (frameWidth >> 1);
				boxY = boardHeight / 2 - (frameHeight >> 1);
				canvas.setColor(0);
				canvas.fillRect(boxX, boxY, frameWidth, frameHeight);
				break;
			case 1:
				if (boxWidth >= boardWidth) {
					boxX = 0;
				} else {
					boxX = boardWidth / 2 - (boxWidth >> 1);
				}
				// Mode 1 slides down from the top: its text stays hidden until slideY reaches the
				// frame height, and the box never moves below y 0.
				if ((boxY = dialogSlideY - frameHeight) < 0) {
					lines = null;
				}
				if (boxY >= 0) {
					boxY = 0;
				}
				canvas.setColor(0);
				canvas.fillRect(boxX, boxY, frameWidth, frameHeight);
				alarmIconY = boxY + frameHeight;
				break;
			default:
				return;
		}
		int textX = boxX + 5 + 4;
		int textY = boxY + 5 + 4;
		// Czech text in mode 0 is raised 3 pixels; showDialog also gives it one line per page.
		if (languageCode.equals("cz") && dialogMode == 0) {
			textY -= 3;
		}
		int lineX = textX;
		int lineY = textY + titleHeight + gap;
		if (dialogFrames[dialogMode] != null) {
			dialogFrames[dialogMode].drawFrame(canvas, boxX, boxY, 0);
		}
		if (title != null) {
			fontSmall.drawWrapped(canvas, title, textX, textY, titleWidth, titleHeight, 2);
		}
		// Lines are hidden while a mode 1 dialog slides out (phase 2). The arrow below bobs one
		// pixel, five frames down and five up.
		if (dialogPhase != 2 && lines != null) {
			for (int i = firstLine; i <= lastLine; i++) {
				fontSmall.drawLine(screenGraphics, lines[i], lineX, lineY, bodyWidth, bodyHeight, 1);
				lineY += lineHeight;
			}
			screenGraphics.setColor(4849663);
			int bounce;
			if (stateTimer % 10 < 5) {
				bounce = 1;
			} else {
				bounce = 0;
			}
			paintArrow(screenGraphics, 1, boxX + frameWidth - 5 - 2, boxY + frameHeight - 5 - 2 + bounce);
			stateTimer++;
		}
	}

	// pages in text are separated by '|'; a page may start with "[n" to set its flag
	public static final void showDialog(int mode, String title, String text, int posX, int posY) {
		// Opens a dialog, splits text into pages and wraps them, then shows the first slice; modes
		// 0 and 1 enter state 24, any other mode leaves the state unchanged.
		dialogMode = mode;
		dialogTitle = title;
		dialogPages = null;
		dialogSlideY = 0;
		dialogPhase = 1;
		switch (mode) {
			case 0:
				if (languageCode.equals("cz")) {
					linesPerPage = 1;
				} else {
					linesPerPage = 2;
				}
				dialogTextWidth = dialogWidth - 8 - 10;
				setState(24);
				break;
			case 1:
				linesPerPage = 3;
				dialogTextWidth = 158;
				setState(24);
				break;
			default:
				linesPerPage = -1;
				dialogTextWidth = -1;
				break;
		}
		dialogPage = 0;
		firstLine = 0;
		lastLine = 0;
		if (text != null) {
			int from = 0;
			int pageCount = 0;
			int length = text.length();
			int separator;
			// Counts pages by '|' separators: "a|b" gives 2 while "a|" gives 1, since a trailing
			// separator starts no page.
			do {
				from = (separator = text.indexOf('|', from)) + 1;
				pageCount++;
			} while (separator >= 0 && from < length);
			dialogPages = new String[pageCount][];
			pageFlags = new byte[pageCount];
			int wrapWidth = dialogTextWidth;
			int pageLines = linesPerPage;
			int start = 0;
			int page = 0;
			do {
				int end;
				if ((end = text.indexOf('|', start)) < 0) {
					end = length;
				}
				// For "[1]Hi|Bye" the first page gets flag 1 and text "Hi": the digit is parsed
				// and the character after it skipped.
				if (text.charAt(start) == '[') {
					start++;
					pageFlags[page] = Byte.parseByte(text.substring(start, start + 1));
					start += 2;
				}
				dialogPages[page] = fontSmall.wrapLines(text.substring(start, end), wrapWidth);
				start = end + 1;
			} while (++page < pageCount);
			int remaining;
			if ((remaining = dialogPages[dialogPage].length - firstLine) > pageLines) {
				lastLine = pageLines - 1;
			} else {
				lastLine = remaining - 1;
			}
		}
		invalidateHud();
		hideMessage();
	}

	public final void closeDialog() {
		// Only modes 0 and 1 entered state 24, so only they return to play.
		switch (dialogMode) {
			case 0:
			case 1:
				setState(21);
				break;
			default:
				break;
		}
		dialogMode = -1;
		dialogTitle = null;
		dialogPages = null;
		invalidateHud();
	}

	public final void updateDialog() {
		switch (dialogMode) {
			case 0:
			case 1:
				if (isKeyPressed(262176)) {
					// Clears keys so the same press is not read again by other checks this frame.
					clearKeys();
					String[][] pages = dialogPages;
					firstLine = lastLine + 1;
					if (firstLine >= pages[dialogPage].length) {
						dialogPage++;
						if (dialogPage >= pages.length) {
							// After the last page mode 0 closes at once; mode 1 steps back onto
							// its last line and slides out first.
							if (dialogMode != 1) {
								closeDialog();
								return;
							}
							firstLine--;
							dialogPage--;
							dialogPhase = 2;
						} else {
							firstLine = 0;
						}
					}
					int pageLines = linesPerPage;
					lastLine = firstLine;
					int remaining;
					if ((remaining = dialogPages[dialogPage].length - firstLine) > pageLines) {
						lastLine += pageLines - 1;
					} else {
						lastLine += remaining - 1;
					}
				}
				if (dialogMode == 1) {
					// Slides in 10 pixels a frame up to 85, then waits; sliding out closes the
					// dialog once it is back at 0.
					if (dialogPhase == 1) {
						dialogSlideY += 10;
						if (dialogSlideY > 85) {
							dialogSlideY = 85;
							dialogPhase = 0;
							return;
						}
					} else if (dialogPhase == 2) {
						dialogSlideY -= 10;
						if (dialogSlideY < 0) {
							dialogSlideY = 0;
							closeDialog();
							return;
						}
					}
				}
				return;
			default:
				return;
		}
	}

	/**
	 * Maps key codes 1 to 20 onto bits; the masks tested elsewhere combine two of them, e.g.
	 * 262176 is 0x20 | 0x40000 and fires for key 6 or key 16. Key 13 sets keyBits when nonzero,
	 * else 0x80000, the bit tested as 524288.
	 */
	public final void onKeyPressed(int key) {
		int held = keysHeld;
		switch (key) {
			case 1:
				held |= 1;
				break;
			case 2:
				held |= 2;
				break;
			case 3:
				held |= 4;
				break;
			case 4:
				held |= 8;
				break;
			case 5:
				held |= 0x10;
				break;
			case 6:
				held |= 0x20;
				break;
			case 7:
				held |= 0x40;
				break;
			case 8:
				held |= 0x80;
				break;
			case 9:
				held |= 0x100;
				break;
			case 10:
				held |= 0x200;
				break;
			case 11:
				held |= 0x400;
				break;
			case 12:
				held |= 0x800;
				break;
			case 13:
				if (keyBits != 0) {
					held |= keyBits;
					break;
				}
				held |= 0x80000;
				break;
			case 14:
				held |= 0x1000;
				break;
			case 15:
				held |= 0x2000;
				break;
			case 16:
				held |= 0x40000;
				break;
			case 17:
				held |= 0x4000;
				break;
			case 18:
				held |= 0x8000;
				break;
			case 19:
				held |= 0x10000;
				break;
			case 20:
				held |= 0x20000;
				break;
			default:
				break;
		}
		keysHeld = held;
	}

	/**
	 * Clears the same bit that onKeyPressed set for the key, including the keyBits mapping of key
	 * 13.
	 */
	public final void onKeyReleased(int key) {
		int held = keysHeld;
		switch (key) {
			case 1:
				held &= ~1;
				break;
			case 2:
				held &= ~2;
				break;
			case 3:
				held &= ~4;
				break;
			case 4:
				held &= ~8;
				break;
			case 5:
				held &= ~0x10;
				break;
			case 6:
				held &= ~0x20;
				break;
			case 7:
				held &= ~0x40;
				break;
			case 8:
				held &= ~0x80;
				break;
			case 9:
				held &= ~0x100;
				break;
			case 10:
				held &= ~0x200;
				break;
			case 11:
				held &= ~0x400;
				break;
			case 12:
				held &= ~0x800;
				break;
			case 13:
				if (keyBits != 0) {
					held &= ~keyBits;
					break;
				}
				held &= ~0x80000;
				break;
			case 14:
				held &= ~0x1000;
				break;
			case 15:
				held &= ~0x2000;
				break;
			case 16:
				held &= ~0x40000;
				break;
			case 17:
				held &= ~0x4000;
				break;
			case 18:
				held &= ~0x8000;
				break;
			case 19:
				held &= ~0x10000;
				break;
			case 20:
				held &= ~0x20000;
				break;
			default:
				break;
		}
		keysHeld = held;
	}

	// keys that went down since the previous frame
	public static final void latchKeys() {
		// Held 0b11 after 0b01 yields pressed 0b10; a key held across frames reports a press only
		// once.
		keysPressed = ~keysPrevious & keysHeld;
		keysPrevious = keysHeld;
	}

	public static final void clearKeys() {
		// Clearing keysHeld means a key still held through a state change is not reported until it
		// is released and pressed again.
		keysPressed = 0;
		keysPrevious = 0;
		keysHeld = 0;
	}

	public static final boolean isKeyHeld(int mask) {
		return (keysHeld & mask) != 0;
	}

	public static final void setKeyLatch(int mask) {
		// Removes bits held under the old mapping before replacing it, so key 13 does not stay
		// down. setState gives each state its mapping, e.g. play maps key 13 to 4096, the pause
		// key.
		keysHeld &= ~keyBits;
		keyBits = mask;
	}

	public static final boolean isKeyPressed(int mask) {
		return (keysPressed & mask) != 0;
	}

	public static final boolean anyKeyPressed() {
		return keysPressed != 0;
	}

	public static final void exitApp() {
		// Exiting goes through the platform's flushBuffer call.
		Platform.flushBuffer();
	}

	public final void clearTexts() {
		textTable = null;
		levelTexts = null;
	}

	/**
	 * Fills a 101-entry table. Entries 0 to 22 and 23 to 49 are alternately read or skipped by
	 * their length prefix, depending on inGame; 50 to 100 are always read.
	 */
	public static final void loadTexts(boolean inGame) {
		try {
			textTable = new String[101];
			DataReader reader;
			(reader = Platform.openResource(new StringBuffer().append("/text__")
					.append(LocaleConfig.languages[selectedLanguage].toLowerCase()).toString())).readHeader();
			int i;
			if (inGame) {
				for (i = 0; i <= 22; i++) {
					textTable[i] = reader.readString();
				}
				for (; i <= 49; i++) {
					reader.skip(reader.readInt());
				}
			} else {
				for (i = 0; i <= 22; i++) {
					reader.skip(reader.readInt());
				}
				for (; i <= 49; i++) {
					textTable[i] = reader.readString();
				}
			}
			for (; i <= 100; i++) {
				textTable[i] = reader.readString();
			}
			reader.close();
			// Entry 49 is loaded only for the menu set; its '*' is replaced with appName. A
			// failure leaves the table partly filled with nulls.
			if (textTable[49] != null) {
				int index = textTable[49].indexOf('*');
				textTable[49] = new StringBuffer().append(textTable[49].substring(0, index)).append(appName)
						.append(textTable[49].substring(index + 1)).toString();
			}
		} catch (Exception ex) {
		}
	}

	public static final String getText(int index) {
		// Ids outside 0..100, such as the -1 from setSoftKeys, give null, which callers treat as
		// no text.
		if (index >= 0 && index < 101) {
			return textTable[index];
		}
		return null;
	}

	public static final void loadLevelTexts(int level) {
		DataReader reader;
		int count;
		// Resource name is "/" + level + "_0__" + lowercase language code; it starts with the
		// string count.
		levelTexts = new String[count = (reader = Platform.openResource(new StringBuffer().append("/").append(level)
				.append("_0").append("__").append(LocaleConfig.languages[selectedLanguage].toLowerCase()).toString()))
				.readInt()];
		for (int i = 0; i < count; i++) {
			levelTexts[i] = reader.readString();
		}
		reader.close();
	}

	public static final String getLevelText(int index) {
		if (index >= 0 && index < levelTexts.length) {
			return levelTexts[index];
		}
		return null;
	}

	public final void setPosition(int world, int stage, int level) {
		// Only a further position raises the best; the current position and currentLevel are
		// always set. Arguments are 1-based.
		if (positionIndex(world, stage, level) > positionIndex(bestWorld, bestStage, bestLevel)) {
			bestWorld = world;
			bestStage = stage;
			bestLevel = level;
		}
		curWorld = world;
		curStage = stage;
		curLevel = level;
		currentLevel = GameData.levels[world - 1][stage - 1][level - 1];
	}

	public final int worldCount() {
		return GameData.levels.length;
	}

	public final int stageCount(int world) {
		return GameData.levels[world - 1].length;
	}

	public final int levelsInStage(int world, int stage) {
		return GameData.levels[world - 1][stage - 1].length;
	}

	/**
	 * Counts levels in all earlier worlds and stages, then adds level. With world 1 stages of 3
	 * and 2 levels, world 2 stage 1 level 2 gives 5 + 2 = 7.
	 */
	public final int positionIndex(int world, int stage, int level) {
		int index = 0;
		for (int w = 1; w < world; w++) {
			int stages = stageCount(w);
			for (int s = 1; s <= stages; s++) {
				index += levelsInStage(w, s);
			}
		}
		for (int s = 1; s < stage; s++) {
			index += levelsInStage(world, s);
		}
		return index + level;
	}

	/**
	 * 1-based running stage number, used as the row count of the stage list.
	 */
	public final int stageIndex(int world, int stage) {
		int index = 0;
		for (int w = 1; w < world; w++) {
			index += stageCount(w);
		}
		return index + stage;
	}

	/**
	 * Inverse of stageIndex: with 2 stages in world 1 and 3 in world 2, index 3 gives world 2
	 * stage 3 - (5 - 3) = 1.
	 */
	public final void locateStage(int index) {
		int total = 0;
		for (int w = 1; w <= worldCount(); w++) {
			int stages = stageCount(w);
			if ((total += stages) >= index) {
				selectWorld = w;
				selectStage = stages - (total - index);
				return;
			}
		}
	}

	public final void saveState() {
		byte[] data;
		(data = new byte[9])[0] = (byte) curWorld;
		// Record 1 layout: current world, stage, level; best world, stage, level; vibration;
		// language; finished flag.
		data[1] = (byte) curStage;
		data[2] = (byte) curLevel;
		data[3] = (byte) bestWorld;
		data[4] = (byte) bestStage;
		data[5] = (byte) bestLevel;
		data[6] = vibrationOn ? (byte) 1 : (byte) 0;
		data[7] = (byte) selectedLanguage;
		data[8] = beatGame ? (byte) 1 : (byte) 0;
		Platform.writeRecord(1, data, data.length);
		hasSave = true;
	}

	public static final void loadState() {
		byte[] data;
		if ((data = Platform.readRecord(1)) != null) {
			curWorld = data[0];
			curStage = data[1];
			curLevel = data[2];
			bestWorld = data[3];
			bestStage = data[4];
			bestLevel = data[5];
			hasSave = true;
			vibrationOn = data[6] == 1;
			selectedLanguage = data[7];
			// Scrolls the language list so the saved choice is among the five visible rows:
			// language 7 makes the first row at least 3.
			if (langScroll < selectedLanguage - 5 + 1) {
				langScroll = selectedLanguage - 5 + 1;
			}
			beatGame = data[8] == 1;
			return;
		}
		hasSave = false;
	}

	/**
	 * Inclusive range, with bounds swapped when given in reverse; randomRange(5, 8) gives one of
	 * four values.
	 */
	public static final int randomRange(int min, int max) {
		if (max == min) {
			return min;
		}
		if (max < min) {
			int swap = min;
			min = max;
			max = swap;
		}
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	public static final int clampValue(int value, int min, int max) {
		if (value > max) {
			return max;
		}
		if (value < min) {
			return min;
		}
		return value;
	}

	// octagonal approximation of sqrt(dx * dx + dy * dy)
	public static final int approxDistance(int dx, int dy) {
		// Estimate within a few percent of the true length: (100, 100) gives 137 for 141.4, (3, 4)
		// gives 6 for 5.
		if (dx < 0) {
			dx = -dx;
		}
		if (dy < 0) {
			dy = -dy;
		}
		int min = dx > dy ? dy : dx;
		return dx + dy - (min >> 1) - (min >> 2) + (min >> 3);
	}

	public static final void paintArrow(Canvas canvas, int direction, int x, int y) {
		// One-pixel apex plus two wider rows; direction 1 puts the rows above, so the tip points
		// down, as used for the dialog's more marker.
		canvas.drawLine(x, y, x, y);
		switch (direction) {
			case 0:
				canvas.drawLine(x - 1, y + 1, x + 1, y + 1);
				canvas.drawLine(x - 2, y + 2, x + 2, y + 2);
				return;
			case 1:
				canvas.drawLine(x - 1, y - 1, x + 1, y - 1);
				canvas.drawLine(x - 2, y - 2, x + 2, y - 2);
				return;
			case 2:
				canvas.drawLine(x + 1, y - 1, x + 1, y + 1);
				canvas.drawLine(x + 2, y - 2, x + 2, y + 2);
				return;
			case 3:
				canvas.drawLine(x - 1, y - 1, x - 1, y + 1);
				canvas.drawLine(x - 2, y - 2, x - 2, y + 2);
				break;
			default:
				break;
		}
	}

	public GameScreen() {
		// -1 makes the first onUpdate open the language menu.
		gameState = -1;
		stateTimer = 0;
	}

	/**
	 * Fixed 176 by 208 layout: the HUD takes the bottom 48 pixels, leaving a 176 by 160 board, and
	 * subtitleY becomes 182 capped to 178.
	 */
	public final void applySettings() {
		screenWidth = 176;
		screenHeight = 208;
		hudWidth = screenWidth;
		hudHeight = 48;
		boardWidth = screenWidth;
		boardHeight = screenHeight - hudHeight;
		dialogWidth = boardWidth * 2 / 3;
		blinkX = boardWidth - 10;
		blinkY = 10;
		hudX = screenWidth / 2 - hudWidth / 2;
		hudY = screenHeight - hudHeight;
		hudInnerX = hudX + 10;
		hudInnerY = hudY + 5;
		hudSpacing = 3;
		creditsWidth = screenWidth - 40;
		demoTextWidth = screenWidth * 2 / 3;
		helpMarginX = screenWidth / 14;
		helpWidth = screenWidth - helpMarginX * 2;
		progressWidth = screenWidth - 20;
		dialogTop = screenHeight / 2 - 102 + 50;
		dialogY = screenHeight / 2 - 102 + 102 + 30;
		demoTextY = screenHeight / 2 - 50;
		subtitleY = screenHeight * 7 / 8;
		if (subtitleY > screenHeight - 30) {
			subtitleY = screenHeight - 30;
		}
	}

	public static final void setState(int state) {
		// Runs on every transition: remembers the old state, resets selection, scroll, arrows and
		// keys, then does the new state's setup.
		prevState = gameState;
		gameState = state;
		selectedOption = 0;
		scrollOffset = 0;
		arrowDown = arrowDownIdle;
		arrowUp = arrowUpIdle;
		clearKeys();
		switch (state) {
			case 0:
				// Splash countdown from 140; the first image shows above 50.
				stateTimer = 140;
				titleImage = Platform.loadImage(0, "/disney.png");
				splashImage = Platform.loadImage(0, "/enorbus.png");
				return;
			case 1:
				pendingRefresh = false;
				setVolume(soundLevels[1]);
				enqueueSound((byte) 29, (byte) -1);
				return;
			case 2:
				break;
			case 3:
				setKeyLatch(0);
				break;
			case 4:
				setKeyLatch(0);
				stateTimer = 0;
				stopSounds();
				return;
			case 5:
				setKeyLatch(0);
				return;
			case 6:
				setKeyLatch(8192);
				visibleRows = 4;
				menuHead = 0;
				menuTotal = 0;
				// "continue" needs a save past level 2, "select level" needs it too or a finished game
				for (int i = 0; i < mainMenuTextIds.length; i++) {
					// Item 2 appears when a save past level 2 exists, otherwise only once the game
					// is finished. Items 3 and 4 need their URLs. Item 0 always passes and is
					// first, matching selectedOption 0.
					if ((i != 1 || hasSave && currentLevel > 2)
							&& (i == 2 && (!hasSave || currentLevel <= 2) ? beatGame
									: (i != 3 || hasPortal) && (i != 4 || hasCommunity))) {
						menuItems[menuTotal] = (byte) i;
						menuTotal++;
					}
				}
				return;
			case 7:
				setKeyLatch(8192);
				return;
			case 8:
				setKeyLatch(8192);
				stateTimer = 0;
				return;
			case 9:
				setKeyLatch(8192);
				stateTimer = screenHeight - 15;
				creditLines = fontSmall.wrapLines(getText(49), creditsWidth);
				return;
			case 11:
				return;
			case 12:
			case 13:
			case 14:
			case 15:
				setKeyLatch(0);
				selectedOption = 1;
				return;
			case 16:
				setKeyLatch(0);
				// Picks which of texts 5 to 8 the prompt shows as its title.
				stateTimer = randomRange(5, 8);
				return;
			case 17:
			case 18:
				setKeyLatch(0);
				return;
			case 19:
				stopSounds();
				setKeyLatch(0);
				return;
			case 20:
				setKeyLatch(8192);
				visibleRows = 4;
				return;
			case 21:
			case 23:
			case 24:
				// Play, slot selection and dialog map key 13 to pause and start with a full HUD
				// repaint.
				setKeyLatch(4096);
				invalidateHud();
				return;
			case 22:
				setKeyLatch(4096);
				return;
			case 52:
				setKeyLatch(0);
				initLanguageMenu();
				return;
			default:
				return;
		}
		// Reached only by states 2 and 3, the loading states, whose steps count from 0.
		stateTimer = 0;
	}

	/**
	 * Drops media, fonts, texts and level data and resets the interpreter and opcode buffer; sound
	 * Tasks stay, only stopped.
	 */
	public final void releaseResources() {
		stopSounds();
		queuedLoops = null;
		queuedSounds = null;
		if (meshes != null) {
			meshes.clearData();
		}
		titleImage = null;
		splashImage = null;
		splashTitleImage = null;
		fonts = null;
		fontSmall = null;
		clearTexts();
		if (player != null) {
			player.flush();
		}
		if (EventRouter.interpreter != null) {
			EventRouter.interpreter.reset();
		}
		if (OpcodeBuffer.INSTANCE != null) {
			OpcodeBuffer.INSTANCE.reset();
		}
	}

	/**
	 * Menu loading, one step per frame from stateTimer 0 to 18; the progress bar divides by 18 to
	 * match. An exception skips the increment, so that step runs again next frame.
	 */
	public final void onMenuLoadStep() {
		try {
			switch (stateTimer) {
				case 2:
					EventQueue.initialize(this);
					random = new Random(System.currentTimeMillis());
					fadeState = -1;
					menuItems = new byte[mainMenuTextIds.length];
					initSounds();
					if (meshes == null) {
						meshes = new MeshLoader("a");
						meshes.loadHeader();
					}
					// Runs after initSounds and the first MeshLoader setup, so those survive while
					// earlier fonts and texts are dropped.
					releaseResources();
					fontSmall = new TextRenderer();
					fontSmall.init(2, 1, Platform.loadImage(0, "/font_s.png"));
					fontSmall.setOffset(1);
					loadTexts(false);
					break;
				case 3:
					titleImage = Platform.loadImage(0, new StringBuffer().append("/title__")
							.append(LocaleConfig.languages[selectedLanguage].toLowerCase()).append(".png").toString());
					bgFront = Platform.loadImage(0, "/bg1.png");
					bgBack = Platform.loadImage(0, "/bg2.png");
					headerSprite = meshes.getFrame(593);
					panelSprite = meshes.getFrame(607);
					arrowUpIdle = meshes.getFrame(608);
					arrowDownIdle = meshes.getFrame(612);
					arrowUpPressed = meshes.getFrame(609, false);
					arrowDownPressed = meshes.getFrame(613, false);
					meshes.getFrame(619, false);
					break;
				case 4:
					if (prevState == 0) {
						splashImage = Platform.loadImage(0, "/splash.png");
						splashTitleImage = Platform.loadImage(0, new StringBuffer().append("/splashTitle__")
								.append(LocaleConfig.languages[selectedLanguage].toLowerCase()).append(".png")
								.toString());
						// Only coming from the splash reads the save and restores the saved
						// position; vibration then starts off regardless of the save.
						loadState();
						vibrationOn = false;
						if (hasSave && curWorld != 0) {
							setPosition(curWorld, curStage, curLevel);
						}
					}
					cursorIcon = meshes.getFrame(610);
					altCursorIcon = meshes.getFrame(594);
					break;
				case 5:
					meshes.setBatchDivisor(10);
					meshes.loadModel();
					hasPortal = false;
					if (LocaleConfig.portalUrl != null) {
						hasPortal = true;
					}
					hasCommunity = false;
					if (LocaleConfig.communityUrl != null) {
						hasCommunity = true;
					}
					break;
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					meshes.prepareBounds();
					break;
				case 16:
					fonts = new TextRenderer[2];
					fonts[0] = new TextRenderer();
					fonts[0].init(1, 3, Platform.loadImage(0, "/font_b_n.png"));
					fonts[0].setOffset(2);
					fonts[1] = new TextRenderer();
					fonts[1].init(0, 2, Platform.loadImage(0, "/font_b_h.png"));
					fonts[1].setOffset(2);
					break;
				case 17:
					initQueue();
					break;
				case 18:
					if (nextStateCode == 6) {
						enterState(0, 6);
						break;
					}
					setState(nextStateCode);
					break;
				default:
					break;
			}
			System.gc();
			Thread.sleep(30L);
			stateTimer++;
		} catch (Exception ex) {
		}
	}

	/**
	 * Level loading in 27 steps, matched by the progress bar; fonts and in-game texts come first,
	 * then level data, sprites, fade images, level texts and the script, ending in play state 21.
	 */
	public final void onLevelLoadStep() {
		try {
			switch (stateTimer) {
				case 2:
					releaseResources();
					System.gc();
					Thread.sleep(30L);
					fontSmall = new TextRenderer();
					fontSmall.init(2, 1, Platform.loadImage(0, "/font_s.png"));
					fontSmall.setOffset(1);
					loadTexts(true);
					break;
				case 3:
					SceneCamera.createBuffer();
					GameData.init();
					player = new MapController();
					break;
				case 4:
					player.loadLevel(currentLevel);
					break;
				case 5: {
					// The map header byte chooses the tile set prefix for the index, palette and
					// data files.
					String prefix = new StringBuffer().append("t").append(SceneCamera.readHeaderByte(
							new StringBuffer().append("/").append(currentLevel).append("_0.map").toString())).toString();
					PngSpriteCache cache = new PngSpriteCache(new StringBuffer().append(prefix).append("i").toString(),
							new StringBuffer().append(prefix).append("p").toString(),
							new StringBuffer().append(prefix).append("d").toString());
					MeshLoader levelMeshes;
					(levelMeshes = new MeshLoader(new StringBuffer().append(prefix).append("a").toString(), cache))
							.loadHeader();
					levelMeshes.getFrame(0);
					levelMeshes.setBatchDivisor(1);
					levelMeshes.loadModel();
					levelMeshes.prepareBounds();
					player.mapView.tileImages = cache.imageObjects;
					break;
				}
				case 6:
					for (int i = 0; i < GameData.levelSprites[currentLevel].length; i++) {
						meshes.getFrame(GameData.levelSprites[currentLevel][i]);
					}
					initShot();
					initParticles();
					clearMessage();
					break;
				case 7:
					meshes.setBatchDivisor(10);
					meshes.loadModel();
					break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
					meshes.prepareBounds();
					break;
				case 18:
					altCursorIcon = meshes.getFrame(594);
					initDialog();
					loadMapSprites();
					loadLockSprites();
					loadSprites();
					meshes.spriteCache.colorMode = 0;
					meshes.setBatchDivisor(2);
					meshes.loadModel();
					break;
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					meshes.prepareBounds();
					break;
				case 24:
					// Pool index 0 is skipped.
					for (int i = 1; i < WorldState.objectPool.length; i++) {
						WorldState.objectPool[i].updateFrames();
					}
					createFadeImages();
					break;
				case 25:
					loadLevelTexts(currentLevel);
					break;
				case 26:
					OpcodeBuffer.INSTANCE.allocate();
					EventRouter.interpreter.load("/gfgvm.app");
					break;
				case 27:
					player.startLevelScript(currentLevel);
					setState(21);
					setSoundLevel(soundLevel);
					break;
				default:
					break;
			}
			System.gc();
			Thread.sleep(30L);
			stateTimer++;
		} catch (Exception ex) {
		}
	}

	public final void updateStateMachine() {
		switch (gameState) {
			case 0:
				try {
					// A press before the switch jumps to the second image at 50; at 0, or a press
					// later, loading state 2 starts with the title screen queued.
					if (stateTimer == 0 || isKeyPressed(262176)) {
						if (stateTimer > 50) {
							stateTimer = 50;
						} else {
							titleImage = null;
							splashImage = null;
							System.gc();
							Thread.sleep(50L);
							setState(2);
							enqueueSound((byte) 29, (byte) -1);
							nextStateCode = 1;
						}
					}
					stateTimer--;
					return;
				} catch (Exception ex) {
					return;
				}
			case 1:
				try {
					if (isKeyPressed(262176)) {
						splashImage = null;
						splashTitleImage = null;
						System.gc();
						Thread.sleep(50L);
						// Title screen: this key opens the main menu, the other exits.
						enterState(0, 6);
					} else if (isKeyPressed(524288)) {
						exitApp();
					}
					stateTimer++;
					return;
				} catch (Exception ex) {
					return;
				}
			case 2:
				// During menu loading this key exits only when loading came straight from the
				// splash.
				if (isKeyPressed(524288)) {
					if (prevState == 0) {
						exitApp();
						return;
					}
					break;
				}
				onMenuLoadStep();
				return;
			case 3:
				onLevelLoadStep();
				return;
			case 4:
				// Demo end screen: waits out stateTimer, then one key opens the demo URL if one is
				// configured and another exits.
				if (stateTimer > 0) {
					stateTimer--;
				} else if (!isKeyPressed(262176) && !isKeyPressed(4096)) {
					if (isKeyPressed(8192)) {
						exitApp();
					}
				} else {
					if (LocaleConfig.demoUrl == null) {
						return;
					}
					String url = LocaleConfig.demoUrl;
					try {
						Platform.openUrl(url);
					} catch (Exception ex) {
					}
				}
				if (isKeyPressed(524288)) {
					exitApp();
					return;
				}
				break;
			case 5:
				if (!isKeyPressed(262176) && !isKeyPressed(4096)) {
					if (isKeyPressed(8192)) {
						setState(13);
						return;
					}
					if (isKeyPressed(524288)) {
						exitApp();
						return;
					}
					break;
				}
				setState(11);
				return;
			case 6:
				if (pendingRefresh) {
					setSoundLevel(soundLevel);
					enqueueSound((byte) 29, (byte) -1);
					pendingRefresh = false;
				}
				updateCheat();
				if (arrowDown == arrowDownPressed) {
					if (arrowDown.finished) {
						arrowDown.setFrameIndex(0);
						arrowDown = arrowDownIdle;
					}
				} else {
					arrowDown = arrowDownIdle;
				}
				if (arrowUp == arrowUpPressed) {
					if (arrowUp.finished) {
						arrowUp.setFrameIndex(0);
						arrowUp = arrowUpIdle;
					}
				} else {
					arrowUp = arrowUpIdle;
				}
				// Up wraps to the last row and scrolls so it is visible; selectedOption takes the
				// item id, not the row.
				if (isKeyPressed(16388)) {
					menuHead--;
					if (menuHead < 0) {
						menuHead = menuTotal - 1;
						scrollOffset = menuTotal - visibleRows;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					} else if (menuHead < scrollOffset) {
						scrollOffset--;
					}
					selectedOption = menuItems[menuHead];
					arrowUp = arrowUpPressed;
					return;
				}
				// Down wraps to row 0, or scrolls one row when the highlight passes the visible
				// window.
				if (isKeyPressed(33024)) {
					menuHead++;
					if (menuHead >= menuTotal) {
						menuHead = 0;
						scrollOffset = 0;
					} else if (menuHead >= scrollOffset + visibleRows) {
						scrollOffset++;
					}
					selectedOption = menuItems[menuHead];
					arrowDown = arrowDownPressed;
					return;
				}
				if (!isKeyPressed(262176) && !isKeyPressed(4096)) {
					if (isKeyPressed(8192)) {
						setState(13);
						return;
					}
					break;
				}
				// Item 0 continues when a save past level 2 exists (asking first through prompt
				// 12), else starts a new game from 1-1-1.
				if (selectedOption == 0) {
					if (hasSave && currentLevel > 2) {
						enterState(1, 12);
						return;
					}
					resetLevelState();
					saveState();
					enterState(1, 3);
					return;
				}
				if (selectedOption == 1) {
					setPosition(bestWorld, bestStage, 1);
					enterState(1, 3);
					return;
				}
				if (selectedOption == 2) {
					enterState(2, 20);
					// Stage list shows stages up to the best one, or all 16 once finished.
					levelMenuCount = stageIndex(bestWorld, bestStage);
					if (beatGame) {
						levelMenuCount = 16;
					}
					selectedOption = 0;
					return;
				}
				if (selectedOption == 3) {
					enterState(1, 17);
					return;
				}
				if (selectedOption == 4) {
					enterState(1, 18);
					return;
				}
				if (selectedOption == 5) {
					if (LocaleConfig.languages.length != 1) {
						menuCount = menuBase + 1;
					}
					enterState(2, 7);
					return;
				}
				if (selectedOption == 6) {
					enterState(1, 8);
					return;
				}
				if (selectedOption == 7) {
					enterState(1, 9);
					return;
				}
				if (selectedOption == 8) {
					enterState(1, 13);
					return;
				}
				break;
			case 7:
				// Options: both rows only exist with several languages; confirm on row 0 cycles
				// the sound level, otherwise opens the language menu.
				if (isKeyPressed(33024) && LocaleConfig.languages.length != 1) {
					selectedOption++;
					if (selectedOption >= menuCount) {
						selectedOption = 0;
						return;
					}
					break;
				}
				if (isKeyPressed(16388) && LocaleConfig.languages.length != 1) {
					selectedOption--;
					if (selectedOption < 0) {
						selectedOption = menuCount - 1;
						return;
					}
					break;
				}
				if (!isKeyPressed(262176) && !isKeyPressed(4096)) {
					if (isKeyPressed(8192)) {
						if (prevState == 19) {
							setState(19);
							return;
						}
						enqueueSound((byte) 29, (byte) -1);
						enterState(2, 6);
						return;
					}
					break;
				}
				if (selectedOption == 0) {
					cycleSoundLevel(true);
					// Sound off stops everything; from pause only a short tip sound confirms the
					// change, while in the main menu the menu music restarts.
					if (soundLevel == 0) {
						stopSounds();
						return;
					}
					if (prevState == 19) {
						setSoundLevel(soundLevel);
						enqueueSound((byte) 4, (byte) 1);
						return;
					}
					setSoundLevel(soundLevel);
					enqueueSound((byte) 29, (byte) -1);
					return;
				}
				if (selectedOption == 1) {
					setState(52);
					return;
				}
				setState(52);
				return;
			case 8:
				if (isKeyPressed(8192)) {
					if (prevState == 19) {
						setState(19);
						return;
					}
					enterState(0, 6);
					return;
				}
				// Help pages 0 to 14 step forward on these keys and wrap to 0.
				if (!isKeyPressed(4096) && !isKeyPressed(262176)) {
					break;
				}
				stateTimer++;
				if (stateTimer >= 15) {
					stateTimer = 0;
					return;
				}
				break;
			case 9:
				if (isKeyPressed(8192)) {
					enterState(0, 6);
				}
				// Credits scroll up 2 pixels a frame; paintStateMachine restarts them once all
				// lines pass y 15.
				stateTimer -= 2;
				return;
			case 10: {
				// bit 1: header still moving, bit 2: footer still moving
				byte pending = 3;
				// pending reaches 0 only when the first part assigns 2, dropping bit 0, and the
				// second part clears the bit with value 2.
				if (animPhase == 0) {
					velocityA += accelA;
					posA += velocityA;
					if (velocityA < 0) {
						velocityA = 0;
						accelA = 0;
						posA = screenWidth / 2 - 88 + 88 << 8;
					} else if (velocityA == 0) {
						if (activeAnim.finished) {
							pending = 2;
						} else {
							activeAnim.advance();
						}
					}
					velocityB += accelB;
					posB += velocityB;
					if (velocityB > 0) {
						velocityB = 0;
						accelB = 0;
						posB = screenWidth / 2 - 88 + 111 << 8;
					} else if (velocityB == 0) {
						pending &= ~2;
					}
					velocityC += accelC;
					posC += velocityC;
					if (velocityC > 0) {
						velocityC = 0;
						accelC = 0;
						posC = screenHeight << 8;
					} else if (velocityC == 0) {
						pending &= ~4;
					}
					if (pending == 0) {
						activeAnim = panelSprite;
						setState(afterAnimState);
						return;
					}
					break;
				}
				if (activeAnim.finished) {
					velocityA += accelA;
					posA += velocityA;
					if (velocityA > 0) {
						velocityA = 0;
						accelA = 0;
						posA = 0 - activeAnim.getBounds()[2] << 8;
					} else if (velocityA == 0) {
						pending = 2;
					}
				} else {
					activeAnim.advance();
				}
				velocityB += accelB;
				posB += velocityB;
				if (velocityB < 0) {
					velocityB = 0;
					accelB = 0;
					short[] bounds = headerSprite.getBounds();
					posB = screenWidth + Math.abs(bounds[0]) << 8;
				} else if (velocityB == 0) {
					pending &= ~2;
				}
				velocityC += accelC;
				posC += velocityC;
				if (velocityC < 0) {
					velocityC = 0;
					accelC = 0;
					short[] bounds = footerSprite.getBounds();
					posC = screenHeight + (bounds[3] - bounds[1]) << 8;
				} else if (velocityC == 0) {
					pending &= ~4;
				}
				if (pending == 0) {
					if (animPhase == 2) {
						int keepState = savedState;
						enterState(0, afterAnimState);
						savedState = keepState;
						return;
					}
					activeAnim = panelSprite;
					setState(afterAnimState);
					return;
				}
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				// Two-option prompts: up and down toggle between options 0 and 1.
				if (isKeyPressed(16388)) {
					selectedOption--;
					if (selectedOption < 0) {
						selectedOption = 1;
						return;
					}
					break;
				}
				if (isKeyPressed(33024)) {
					selectedOption++;
					if (selectedOption > 1) {
						selectedOption = 0;
						return;
					}
					break;
				}
				if (!isKeyPressed(262176) && !isKeyPressed(4096) && !isKeyPressed(524288)) {
					break;
				}
				// The back key chooses option 1, except in prompt 11 where it exits.
				if (isKeyPressed(524288)) {
					if (gameState == 11) {
						exitApp();
						return;
					}
					selectedOption = 1;
				}
				switch (gameState) {
					case 11:
						if (isKeyPressed(524288)) {
							exitApp();
							return;
						}
						// Sound prompt: option 0 turns sound on, option 1 off, then the splash
						// starts.
						if (selectedOption == 0) {
							setSoundLevel(1);
						} else {
							setSoundLevel(0);
						}
						setState(0);
						break;
					case 12:
						if (selectedOption == 0) {
							resetLevelState();
							saveState();
							setState(3);
							break;
						}
						enterState(0, 6);
						break;
					case 13:
						if (selectedOption == 0) {
							if (demoMode && prevState != 5) {
								setState(4);
								break;
							}
							exitApp();
							break;
						}
						// Declining exit returns to the previous screen, or to the main menu when
						// the slide came from it.
						if (prevState == 10 && savedState == 6) {
							enterState(0, 6);
							break;
						}
						setState(prevState);
						break;
					case 14:
						if (selectedOption == 0) {
							// Quitting to the menu reloads it through loading state 2, with
							// pendingRefresh restarting the music.
							setState(2);
							nextStateCode = 6;
							pendingRefresh = true;
							break;
						}
						setState(19);
						break;
					case 15:
						if (selectedOption == 0) {
							setState(3);
							break;
						}
						setState(19);
						break;
					case 16:
						if (selectedOption == 0) {
							setState(3);
							break;
						}
						setState(2);
						nextStateCode = 6;
						pendingRefresh = true;
						break;
					case 17:
						if (selectedOption == 0) {
							String url = LocaleConfig.portalUrl;
							try {
								Platform.openUrl(url);
							} catch (Exception ex) {
							}
							enterState(0, 6);
							break;
						}
						enterState(0, 6);
						break;
					case 18:
						if (selectedOption == 0) {
							String url = LocaleConfig.communityUrl;
							try {
								Platform.openUrl(url);
							} catch (Exception ex) {
							}
						}
						enterState(0, 6);
						break;
					default:
						break;
				}
				return;
			case 19:
				if (isKeyPressed(16388)) {
					selectedOption--;
					if (selectedOption < 0) {
						selectedOption = pauseMenuTextIds.length - 1;
						return;
					}
					break;
				}
				if (isKeyPressed(33024)) {
					selectedOption++;
					if (selectedOption >= pauseMenuTextIds.length) {
						selectedOption = 0;
						return;
					}
					break;
				}
				if (!isKeyPressed(262176) && !isKeyPressed(4096) && !isKeyPressed(524288)) {
					break;
				}
				// The back key resumes play, as option 0 does.
				if (isKeyPressed(524288)) {
					selectedOption = 0;
				}
				if (selectedOption == 0) {
					setSoundLevel(soundLevel);
					setState(returnState);
					clearKeys();
					return;
				}
				if (selectedOption == 1) {
					setState(15);
					return;
				}
				if (selectedOption == 2) {
					stopSounds();
					if (LocaleConfig.languages.length != 1) {
						menuCount = menuBase;
					}
					setState(7);
					return;
				}
				if (selectedOption == 3) {
					setState(8);
					return;
				}
				if (selectedOption == 4) {
					setState(14);
					return;
				}
				if (selectedOption == 5) {
					setState(13);
					return;
				}
				break;
			case 20:
				stateTimer++;
				if (arrowDown == arrowDownPressed) {
					if (arrowDown.finished) {
						arrowDown.setFrameIndex(0);
						arrowDown = arrowDownIdle;
					}
				} else {
					arrowDown = arrowDownIdle;
				}
				if (arrowUp == arrowUpPressed) {
					if (arrowUp.finished) {
						arrowUp.setFrameIndex(0);
						arrowUp = arrowUpIdle;
					}
				} else {
					arrowUp = arrowUpIdle;
				}
				if (isKeyPressed(33024)) {
					selectedOption++;
					if (selectedOption >= levelMenuCount) {
						selectedOption = 0;
						scrollOffset = 0;
					} else if (selectedOption >= scrollOffset + visibleRows) {
						scrollOffset++;
					}
					arrowDown = arrowDownPressed;
					return;
				}
				if (isKeyPressed(16388)) {
					selectedOption--;
					if (selectedOption < 0) {
						selectedOption = levelMenuCount - 1;
						scrollOffset = levelMenuCount - visibleRows;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					} else if (selectedOption < scrollOffset) {
						scrollOffset--;
					}
					arrowUp = arrowUpPressed;
					return;
				}
				if (!isKeyPressed(262176) && !isKeyPressed(4096)) {
					if (isKeyPressed(8192)) {
						enterState(2, 6);
						return;
					}
					break;
				}
				// Row 0 is stage index 1, so locateStage gets selectedOption + 1 and play starts
				// at level 1 of that stage.
				locateStage(selectedOption + 1);
				setPosition(selectWorld, selectStage, 1);
				enterState(1, 3);
				return;
			case 26:
				if (!isKeyPressed(8192) && !isKeyPressed(524288)) {
					break;
				}
				// Assigned directly, so the play state's setState setup does not run again.
				gameState = returnState;
				break;
			default:
				break;
		}
	}

	public final void paintStateMachine() {
		switch (gameState) {
			case 0:
				if (stateTimer <= 50) {
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
					screenGraphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
				} else {
					screenGraphics.setColor(16777215);
					screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
					screenGraphics.drawImage(titleImage, screenWidth / 2, screenHeight / 2, 3);
				}
				if (isKeyPressed(524288)) {
					exitApp();
					return;
				}
				break;
			case 1:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				screenGraphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, 3);
				screenGraphics.drawImage(splashTitleImage, screenWidth / 2, screenHeight / 2 - 60, 3);
				// Prompt text blinks, visible on 7 of every 10 frames.
				if (stateTimer % 10 > 2) {
					fontSmall.drawLine(screenGraphics, getText(27), 0, subtitleY, screenWidth, screenHeight, 2);
					return;
				}
				break;
			case 2: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				// Bar width grows with the step: at step 9 of 18 and width 156 it is 78 pixels.
				int barW = progressWidth * stateTimer / 18;
				int barY = screenHeight - 15 - 6;
				screenGraphics.setColor(647641);
				screenGraphics.fillRect(10, barY, barW, 6);
				for (int j = 0; j < progressColors.length; j++) {
					screenGraphics.setColor(progressColors[j]);
					screenGraphics.drawRect(10 + j, barY + j, barW - j * 2, 6 - j * 2);
				}
				if (fontSmall != null) {
					fontSmall.drawLine(screenGraphics, getText(61), 0, barY - fontSmall.offset - 2, screenWidth,
							screenHeight, 2);
					return;
				}
				break;
			}
			case 3: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				int barW = progressWidth * stateTimer / 27;
				int barY = screenHeight - 15 - 6;
				screenGraphics.setColor(647641);
				screenGraphics.fillRect(10, barY, barW, 6);
				for (int j = 0; j < progressColors.length; j++) {
					screenGraphics.setColor(progressColors[j]);
					screenGraphics.drawRect(10 + j, barY + j, barW - j * 2, 6 - j * 2);
				}
				if (fontSmall != null) {
					fontSmall.drawLine(screenGraphics, getText(61), 0, barY - fontSmall.offset - 2, screenWidth,
							screenHeight, 2);
					return;
				}
				break;
			}
			case 4: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				int demoTextTop = demoTextY;
				String demoText = LocaleConfig.demoMessage;
				fontSmall.drawWrapped(screenGraphics, demoText, 0, demoTextTop, screenWidth, screenHeight, 2);
				return;
			}
			case 5: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				String demoText = getText(32);
				fontSmall.drawWrapped(screenGraphics, demoText, (screenWidth - demoTextWidth) / 2, 50, demoTextWidth,
						screenHeight, 2);
				return;
			}
			case 6: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				paintPlayerSlots();
				activeAnim.advance();
				headerSprite.advance();
				int rowHeight = fonts[1].offset;
				// Rows start at 83 on a 208-pixel screen and only rows inside the scroll window
				// are drawn; the selected one uses fonts[1] and the cursor.
				int rowY = screenHeight / 2 - 102 + 107 - 26;
				int endRow;
				if ((endRow = scrollOffset + visibleRows) > menuTotal) {
					endRow = menuTotal;
				}
				for (int row = scrollOffset; row < endRow; row++) {
					byte item = menuItems[row];
					String menuString = getText(mainMenuTextIds[item]);
					if (item == selectedOption) {
						cursorIcon.drawFrame(screenGraphics, screenWidth / 2, rowY + (rowHeight >> 1), 0);
						cursorIcon.advance();
						fonts[1].drawLine(screenGraphics, menuString, 0, rowY, screenWidth, screenHeight, 2);
					} else {
						fonts[0].drawLine(screenGraphics, menuString, 0, rowY, screenWidth, screenHeight, 2);
					}
					rowY += rowHeight;
				}
				arrowUp.drawFrame(screenGraphics, screenWidth / 2 - 88 + 88, screenHeight / 2 - 102 + 107, 0);
				arrowUp.advance();
				arrowDown.drawFrame(screenGraphics, screenWidth / 2 - 88 + 88, screenHeight / 2 - 102 + 107, 0);
				arrowDown.advance();
				return;
			}
			case 7: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				if (prevState == 19) {
					int rowH = fontSmall.offset;
					int offY = screenHeight / 2 - rowH;
					altCursorIcon.drawFrame(screenGraphics, screenWidth / 2, offY + selectedOption * rowH + (rowH >> 1), 0);
					altCursorIcon.advance();
					String soundText = new StringBuffer().append(getText(51)).append(getText(55)).append(" ")
							.append(getText(soundLabelIds[soundLevel])).toString();
					fontSmall.drawLine(screenGraphics, soundText, 0, offY, screenWidth, screenHeight, 2);
					return;
				}
				paintPlayerSlots();
				activeAnim.advance();
				headerSprite.advance();
				int rowHeight = fonts[1].offset;
				int selectedTextY = screenHeight / 2 - 102 + 107 - 26;
				cursorIcon.drawFrame(screenGraphics, screenWidth / 2,
						selectedTextY + selectedOption * rowHeight + (rowHeight >> 1), 0);
				cursorIcon.advance();
				if (selectedOption == 0) {
					String soundText = new StringBuffer().append(getText(51)).append(getText(55)).append(" ")
							.append(getText(soundLabelIds[soundLevel])).toString();
					fonts[1].drawLine(screenGraphics, soundText, 0, selectedTextY, screenWidth, screenHeight, 2);
					int rowY = selectedTextY + rowHeight;
					if (LocaleConfig.languages.length != 1) {
						fonts[0].drawLine(screenGraphics, getText(99), 0, rowY, screenWidth, screenHeight, 2);
						return;
					}
					break;
				}
				if (selectedOption == 1) {
					String soundText = new StringBuffer().append(getText(51)).append(getText(55)).append(" ")
							.append(getText(soundLabelIds[soundLevel])).toString();
					fonts[0].drawLine(screenGraphics, soundText, 0, selectedTextY, screenWidth, screenHeight, 2);
					int rowY = selectedTextY + rowHeight;
					if (LocaleConfig.languages.length != 1) {
						fonts[1].drawLine(screenGraphics, getText(99), 0, rowY, screenWidth, screenHeight, 2);
						return;
					}
					break;
				}
				String soundText = new StringBuffer().append(getText(51)).append(getText(55)).append(" ")
						.append(getText(soundLabelIds[soundLevel])).toString();
				fonts[0].drawLine(screenGraphics, soundText, 0, selectedTextY, screenWidth, screenHeight, 2);
				int rowY = selectedTextY + rowHeight;
				if (LocaleConfig.languages.length != 1) {
					fonts[1].drawLine(screenGraphics, getText(99), 0, rowY, screenWidth, screenHeight, 2);
					return;
				}
				break;
			}
			case 8: {
				int textWidth = helpWidth;
				int marginX = helpMarginX;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				String title;
				// Title by page: 0 uses text 66, pages 1 and 2 use 67, page 3 uses 68, later pages
				// 69; the body of page n is text 70 + n.
				if (stateTimer == 0) {
					title = getText(66);
				} else if (stateTimer != 1 && stateTimer != 2) {
					if (stateTimer == 3) {
						title = getText(68);
					} else if (stateTimer != 15 && stateTimer != 16) {
						title = getText(69);
					} else {
						title = "";
					}
				} else {
					title = getText(67);
				}
				fontSmall.drawLine(screenGraphics, title, 0, 20, screenWidth, screenHeight, 2);
				int offY = 20 + (fontSmall.offset << 1);
				String strMainText = getText(70 + stateTimer);
				if (textWidth > 240) {
					fontSmall.drawWrapped(screenGraphics, strMainText, (screenWidth - 240) / 2, offY, 240, screenHeight, 1);
				} else {
					fontSmall.drawWrapped(screenGraphics, strMainText, marginX, offY, textWidth, screenHeight, 1);
				}
				fontSmall.drawLine(screenGraphics, new StringBuffer().append("").append(stateTimer + 1).toString(), 0,
						screenHeight - 6 - fontSmall.offset, screenWidth, screenHeight, 2);
				return;
			}
			case 9: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				int lineHeight = fontSmall.offset;
				// Restarts the scroll from the bottom once the whole block has passed above y 15.
				if (stateTimer + lineHeight * creditLines.length < 15) {
					stateTimer = screenHeight - 15;
				}
				int textY = stateTimer;
				if (demoMode) {
					fontSmall.drawLine(screenGraphics, getText(97), 20, stateTimer, creditsWidth, screenHeight, 2);
				}
				for (int i = 0; i < creditLines.length; i++) {
					int lineY;
					if ((lineY = textY + i * lineHeight) >= -lineHeight && lineY <= screenHeight) {
						String line = creditLines[i];
						fontSmall.drawLine(screenGraphics, line, 20, textY + i * lineHeight, creditsWidth, screenHeight, 2);
					}
				}
				break;
			}
			case 10:
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				paintPlayerSlots();
				return;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18: {
				int titleY = dialogTop;
				int titleW = screenWidth;
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				if (gameState != 11) {
					paintBackground(screenGraphics, false);
				}
				int charHeight = fontSmall.charHeight();
				int lineH = fontSmall.offset;
				if (gameState == 11) {
					screenGraphics.setColor(13224921);
					screenGraphics.drawLine(screenWidth / 2 - 20, dialogY + selectedOption * lineH - 1, screenWidth / 2 + 20,
							dialogY + selectedOption * lineH - 1);
					screenGraphics.drawLine(screenWidth / 2 - 20, dialogY + (selectedOption + 1) * lineH - 1,
							screenWidth / 2 + 20, dialogY + (selectedOption + 1) * lineH - 1);
				} else if (altCursorIcon == null) {
					screenGraphics.setColor(13224921);
					screenGraphics.drawLine(screenWidth / 2 - 20, dialogY + selectedOption * lineH - 1, screenWidth / 2 + 20,
							dialogY + selectedOption * lineH - 1);
					screenGraphics.drawLine(screenWidth / 2 - 20, dialogY + (selectedOption + 1) * lineH - 1,
							screenWidth / 2 + 20, dialogY + (selectedOption + 1) * lineH - 1);
				} else {
					altCursorIcon.drawFrame(screenGraphics, screenWidth / 2,
							dialogY + selectedOption * lineH + (lineH - charHeight >> 1), 0);
					altCursorIcon.advance();
				}
				String menuTitle;
				if (gameState == 16) {
					menuTitle = getText(stateTimer);
				} else {
					// Prompt 16 shows its random title and texts 22 and 2 as options; the others
					// use their confirmTextIds title with texts 64 and 65.
					menuTitle = getText(confirmTextIds[gameState - 11]);
				}
				fontSmall.drawWrapped(screenGraphics, menuTitle, 0, titleY, titleW, screenHeight, 2);
				int firstItemY = dialogY;
				String firstItem;
				if (gameState == 16) {
					firstItem = getText(22);
				} else {
					firstItem = getText(64);
				}
				fontSmall.drawWrapped(screenGraphics, firstItem, 0, firstItemY, screenWidth, screenHeight, 2);
				int secondItemY = firstItemY + lineH;
				String secondItem;
				if (gameState == 16) {
					secondItem = getText(2);
				} else {
					secondItem = getText(65);
				}
				fontSmall.drawWrapped(screenGraphics, secondItem, 0, secondItemY, screenWidth, screenHeight, 2);
				return;
			}
			case 19: {
				screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				int lineH = fontSmall.offset;
				// Pause rows are 1.5 line heights apart, centered on the screen, with the title
				// two lines above.
				int y = screenHeight / 2 - (lineH * pauseMenuTextIds.length >> 1);
				altCursorIcon.drawFrame(screenGraphics, screenWidth / 2,
						y + selectedOption * (lineH + lineH / 2) + (lineH >> 1), 0);
				altCursorIcon.advance();
				int titleY = y - (lineH << 1);
				String title = getText(93);
				fontSmall.drawLine(screenGraphics, title, 0, titleY, screenWidth, screenHeight, 2);
				for (int i = 0; i < pauseMenuTextIds.length; i++) {
					String label = getText(pauseMenuTextIds[i]);
					int labelY = y + i * (lineH + lineH / 2);
					fontSmall.drawLine(screenGraphics, label, 0, labelY, screenWidth, screenHeight, 2);
				}
				break;
			}
			case 20: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				paintBackground(screenGraphics, false);
				paintPlayerSlots();
				activeAnim.advance();
				headerSprite.advance();
				int rowHeight = fonts[1].offset;
				int listTop = screenHeight / 2 - 102 + 107 - 26;
				cursorIcon.drawFrame(screenGraphics, screenWidth / 2,
						listTop + (selectedOption - scrollOffset) * rowHeight + (rowHeight >> 1), 0);
				cursorIcon.advance();
				int endRow;
				if ((endRow = scrollOffset + visibleRows) > levelMenuCount) {
					endRow = levelMenuCount;
				}
				int offsetY = listTop;
				for (int i = scrollOffset; i < endRow; i++) {
					// Stage rows use texts from 33 on, one per stage index.
					String menuString = getText(33 + i);
					if (selectedOption == i) {
						fonts[1].drawLine(screenGraphics, menuString, 0, offsetY, screenWidth, screenHeight, 2);
					} else {
						fonts[0].drawLine(screenGraphics, menuString, 0, offsetY, screenWidth, screenHeight, 2);
					}
					offsetY += rowHeight;
				}
				if (levelMenuCount > 1) {
					arrowUp.drawFrame(screenGraphics, screenWidth / 2 - 88 + 88, screenHeight / 2 - 102 + 107, 0);
					arrowUp.advance();
					arrowDown.drawFrame(screenGraphics, screenWidth / 2 - 88 + 88, screenHeight / 2 - 102 + 107, 0);
					arrowDown.advance();
					return;
				}
				break;
			}
			case 26: {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
				int lineH = fontSmall.offset;
				String title = getText(93);
				fontSmall.drawLine(screenGraphics, title, 0, screenHeight / 2 - (lineH >> 1), screenWidth, screenHeight, 2);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Left label 3 pixels from the left edge, right label right-aligned 3 pixels from the right
	 * edge; a null label draws nothing.
	 */
	public static final void paintSoftKeys(Canvas canvas, String left, String right) {
		if (left != null) {
			fontSmall.drawLine(canvas, left, 3, screenHeight - 9, screenWidth, screenHeight, 1);
		}
		if (right != null) {
			fontSmall.drawLine(canvas, right, screenWidth - 3 - fontSmall.textWidth(right), screenHeight - 9,
					screenWidth, screenHeight, 1);
		}
	}

	/**
	 * Unset keys stay -1, which getText turns into null, so that side of the bar stays empty.
	 */
	public static final void setSoftKeys(int state) {
		int leftKey = -1;
		int rightKey = -1;
		switch (state) {
			case 4:
				if (stateTimer <= 0) {
					if (LocaleConfig.demoUrl != null) {
						leftKey = 94;
					}
					rightKey = 90;
				}
				break;
			case 5:
				leftKey = 24;
				rightKey = 90;
				break;
			case 6:
				leftKey = 59;
				rightKey = 90;
				break;
			case 7:
				leftKey = 59;
				rightKey = 58;
				break;
			case 8:
				leftKey = 57;
				rightKey = 60;
				break;
			case 9:
				rightKey = 58;
				break;
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
				leftKey = 59;
				break;
			case 19:
				leftKey = 59;
				break;
			case 20:
				leftKey = 59;
				rightKey = 58;
				break;
			case 22:
				leftKey = 3;
				if (actionState == 1) {
					rightKey = 92;
				}
				break;
			case 26:
				rightKey = 58;
				break;
			default:
				break;
		}
		leftSoftKeyText = getText(leftKey);
		rightSoftKeyText = getText(rightKey);
	}

	public static final void paintPlayerSlots() {
		// Resets posA to the centered position on every call, so these screens draw the panel at
		// the center.
		posA = screenWidth / 2 - 88 + 88 << 8;
		int x = posA >> 8;
		activeAnim.drawFrame(screenGraphics, x, screenHeight / 2 - 102 + 107, 0);
		headerSprite.drawFrame(screenGraphics, x, screenHeight / 2 - 102 + 30, 0);
		screenGraphics.drawImage(titleImage, x - 90, screenHeight / 2 - 102 + 30 - 18, 20);
	}

	/**
	 * The phase argument is not read; every entry uses panelSprite and setState.
	 */
	public static final void enterState(int phase, int state) {
		activeAnim = panelSprite;
		setState(state);
	}

	/**
	 * With two levels, forward toggles between 0 and 1.
	 */
	public static final void cycleSoundLevel(boolean forward) {
		if (forward) {
			soundLevel++;
			if (soundLevel >= soundLevels.length) {
				soundLevel = 0;
				return;
			}
		} else {
			soundLevel--;
			if (soundLevel < 0) {
				soundLevel = soundLevels.length - 1;
			}
		}
	}

	public static final void setSoundLevel(int level) {
		int clamped;
		// Clamps to the table: setSoundLevel(1) gives volume 30, and any larger level is treated
		// as 1.
		soundLevel = clamped = clampValue(level, 0, soundLevels.length - 1);
		setVolume(soundLevels[clamped]);
	}

	// a fixed key sequence in the main menu toggles cheat mode
	public static final void updateCheat() {
		// Frames without a press keep the progress; a press of any key outside the expected mask
		// restarts it.
		if (!anyKeyPressed()) {
			return;
		}
		if (isKeyPressed(cheatKeys[cheatStep])) {
			cheatStep++;
			if (cheatStep >= cheatKeys.length) {
				cheatStep = 0;
				cheatEnabled = !cheatEnabled;
				return;
			}
		} else {
			cheatStep = 0;
		}
	}

	public final void onPause() {
		// Held keys are dropped because releases may be missed while paused.
		clearKeys();
		stopSounds();
	}

	public final void onResume() {
		// Play states go to the pause menu, remembering which one to return to.
		if (gameState == 21 || gameState == 22 || gameState == 23 || gameState == 24) {
			returnState = gameState;
			setState(19);
		}
		// Menu screens, and some screens opened from the main menu, switch to resume screen 53,
		// which restores them on a key press.
		if (gameState == 6 || gameState == 10 || gameState == 1 || prevState != 19 && gameState == 7
				|| prevState == 7 && gameState == 52 || (prevState == 6 || prevState == 10 && savedState == 6)
						&& (gameState == 12 || gameState == 8 || gameState == 9 || gameState == 7 || gameState == 20
								|| gameState == 13 || gameState == 17 || gameState == 18)) {
			savedGameState = gameState;
			gameState = 53;
		}
	}

	public final void onEnter() {
		applySettings();
	}

	public static final void paintBackground(Canvas canvas, boolean withOverlay) {
		if (bgFront == null) {
			return;
		}
		// Tiles outward from the center column both ways: width 176 and tile 40 give 3 columns per
		// side, drawn at 88, 128, 168 and at 48, 8, -32.
		int tileWidth = bgFront.getWidth();
		int tileHeight = bgFront.getHeight();
		int centerX;
		int columns = (centerX = screenWidth >> 1) / tileWidth + 1;
		int rows = screenHeight / tileHeight + 1;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				canvas.drawImage(bgFront, centerX + j * tileWidth, i * tileHeight, 20);
				canvas.drawImage(bgFront, centerX - j * tileWidth - tileWidth, i * tileHeight, 20);
			}
			if (withOverlay) {
				canvas.drawImage(bgBack, centerX, i * tileHeight, 17);
			}
		}
	}

	/**
	 * With one language only the demo strings load. Without icons, when a save exists on first
	 * start, paintLanguageMenu confirms the saved language at once.
	 */
	private static void initLanguageMenu() {
		previousLanguage = selectedLanguage;
		LocaleConfig.loadConfig();
		loadState();
		if (LocaleConfig.languages.length == 1) {
			LocaleConfig.loadDemoStrings(selectedLanguage);
			return;
		}
		loadState();
		if (hasSave && prevState == -1) {
			return;
		}
		langIcons = new Image2[LocaleConfig.languages.length];
		for (int i = 0; i < LocaleConfig.languages.length; i++) {
			langIcons[i] = Platform.loadImage(0, new StringBuffer().append("/__")
					.append(LocaleConfig.languages[i].toLowerCase()).append(".png").toString());
		}
		okIcon = Platform.loadImage(0, "/ok.png");
	}

	private void paintLanguageMenu(Canvas canvas) {
		canvas.setClip(0, 0, screenWidth, screenHeight);
		canvas.setColor(0);
		canvas.fillRect(0, 0, screenWidth, screenHeight);
		// Navigation runs only with several languages, a reason to ask and no confirm key;
		// otherwise the choice is applied below.
		if (LocaleConfig.languages.length != 1 && (!hasSave || prevState != -1) && !isKeyPressed(262176)
				&& !isKeyPressed(4096)) {
			if (!isKeyPressed(8192)) {
				if (isKeyPressed(524288)) {
					// Back restores the earlier language and returns by direct assignment, or
					// exits on first start.
					selectedLanguage = previousLanguage;
					if (prevState != -1) {
						gameState = prevState;
						setKeyLatch(8192);
					} else {
						exitApp();
					}
					if (langIcons != null) {
						langIcons = null;
						System.gc();
					}
				} else if (isKeyPressed(16388)) {
					// Moving above row 0 wraps to the last language and scrolls to show the last
					// five: with 8 languages, row 7 and scroll 3.
					selectedLanguage--;
					if (langScroll > selectedLanguage) {
						langScroll = selectedLanguage;
					}
					if (selectedLanguage < 0) {
						selectedLanguage = LocaleConfig.languages.length - 1;
						langScroll = LocaleConfig.languages.length - 5;
						if (langScroll < 0) {
							langScroll = 0;
						}
					}
				} else if (isKeyPressed(33024)) {
					selectedLanguage++;
					if (langScroll < selectedLanguage - 5 + 1) {
						langScroll = selectedLanguage - 5 + 1;
					}
					if (selectedLanguage > LocaleConfig.languages.length - 1) {
						selectedLanguage = 0;
						langScroll = 0;
					}
				}
			}
		} else {
			LocaleConfig.loadDemoStrings(selectedLanguage);
			applyLanguagePack();
			titleImage = Platform.loadImage(0, new StringBuffer().append("/title__")
					.append(LocaleConfig.languages[selectedLanguage].toLowerCase()).append(".png").toString());
			// Applies the chosen language: pack, title, font and menu texts, then goes back, or to
			// the demo screen or the sound prompt on first start, and saves.
			languageCode = LocaleConfig.languages[selectedLanguage].toLowerCase();
			if (PlatformMIDlet.instance.getAppProperty("DemoMode") == null) {
				demoMode = LocaleConfig.demoMode;
			} else {
				demoMode = Platform.isDemoMode();
			}
			if (demoMode) {
				demoStageLimit = 2;
			}
			fontSmall = new TextRenderer();
			fontSmall.init(2, 1, Platform.loadImage(0, "/font_s.png"));
			fontSmall.setOffset(1);
			loadTexts(false);
			if (prevState != -1) {
				gameState = prevState;
				setKeyLatch(8192);
			} else if (demoMode) {
				gameState = 5;
			} else {
				gameState = 11;
			}
			if (langIcons != null) {
				langIcons = null;
				System.gc();
			}
			saveState();
		}
		if (langIcons == null) {
			return;
		}
		// Five 25-pixel rows centered vertically: on a 208-pixel screen they start at y 41.
		int startY = screenHeight - 125 >> 1;
		for (int id = 0; id < 5 && id + langScroll <= LocaleConfig.languages.length - 1; id++) {
			int offset = (25 - langIcons[id + langScroll].getHeight()) / 2;
			canvas.drawImage(langIcons[id + langScroll], screenWidth >> 1, startY + offset + id * 25, 17);
			// Selected language is framed by lines above and below its icon.
			if (selectedLanguage == id + langScroll) {
				canvas.setColor(16777215);
				int iconWidth = langIcons[id + langScroll].getWidth();
				canvas.drawLine((screenWidth - iconWidth) / 2, startY + id * 25, (screenWidth + iconWidth) / 2,
						startY + id * 25);
				canvas.drawLine((screenWidth - iconWidth) / 2, startY + (id + 1) * 25, (screenWidth + iconWidth) / 2,
						startY + (id + 1) * 25);
			}
		}
		canvas.setColor(39372);
		paintTriangleUp(canvas, screenWidth / 2 - 5, startY - 14, 10, 10);
		paintTriangleDown(canvas, screenWidth / 2 - 5, startY + 125 + 4, 10, 10);
		canvas.drawImage(okIcon, 3, screenHeight - 3, 36);
	}

	/**
	 * Only languages with a pack entry change anything; the pack resource is closed after use.
	 */
	private static void applyLanguagePack() {
		if (!LanguagePack.hasPack(LocaleConfig.languages[selectedLanguage].toLowerCase())) {
			return;
		}
		DataReader dataReader;
		LanguagePack.apply(dataReader = Platform.openResource(LanguagePack.packPath),
				LocaleConfig.languages[selectedLanguage].toLowerCase());
		dataReader.close();
	}

	private static final void paintTriangleUp(Canvas canvas, int x, int y, int width, int height) {
		// Width 10 gives spans 9, 7, 5, 3 and 1, each one pixel further in, drawn from the bottom
		// row up so the tip points up.
		int row = 0;
		for (int span = width - 1; span >= 0; span -= 2) {
			canvas.drawLine(row + x, y + height - row - 2, x + row + span, y + height - row - 2);
			row++;
		}
	}

	private static final void paintTriangleDown(Canvas canvas, int x, int y, int width, int height) {
		// Same spans drawn from the top row down, so the tip points down.
		int row = 0;
		for (int span = width - 1; span >= 0; span -= 2) {
			canvas.drawLine(row + x, row + y, row + x + span, row + y);
			row++;
		}
	}

	public final void onExit() {
		// Saves progress and settings when the application exits.
		saveState();
	}
}
