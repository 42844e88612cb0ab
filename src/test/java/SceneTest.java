/*
 * Plays the scripted scenes of levels 13 to 16 in one game, waiting in turn on the camera,
 * dialogs, fades, tiles, weather, guards and traps that the scripts drive. Tests b_ to d_ each
 * clear the level before with key 9 and wait for the next level to come into play. Name order
 * fixes the sequence: aa_ sorts between a_ and b_, so it runs on level 13 while the game is
 * paused. The last two tests check the script's modulo and text wrapping directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The scenes that the level scripts of stages 12 to 15 play, one level after the other. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {

    /**
     * Key 9 clears level 12, so the scenes start on level 13 once play (state 21) resumes.
     */
    @BeforeClass
    public static void toTheThirteenthLevel() {
        Phone.toLevel(12);
        Phone.digit(9);
        Phone.waitForState(3);
        Phone.waitUntil("the level", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 21;
            }
        });
    }

    static void waitFor(String what, Phone.Condition condition) {
        Phone.waitUntil(what, condition);
    }

    @Test
    public void a_theCameraPansTheBoxesShowTheirPagesACharacterWalksTheScreenShakesAndItSnows() {
        assertEquals(13, GameScreen.currentLevel);
        waitFor("the cinema bars", new Phone.Condition() {
            public boolean holds() {
                return MapController.state == 1;
            }
        });
        waitFor("the camera to pan over", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.player.mapView.scrollX > 40;
            }
        });
        // The dialog needs one FIRE per page, two here, before play resumes.
        Phone.waitForState(24);
        assertEquals("Radio", GameScreen.dialogTitle);
        assertEquals(2, GameScreen.dialogPages.length);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
        final Fighter first = WorldState.get(1);
        waitFor("the walk", new Phone.Condition() {
            public boolean holds() {
                return first.gridX == 6 && first.gridY == 12 && first.defaultDirection == 2;
            }
        });
        // By the end of the walk the camera is back at the left edge.
        assertEquals(0, GameScreen.player.mapView.scrollX);
        Phone.waitForState(24);
        Phone.press(Phone.FIRE);
        Phone.waitForState(21);
        waitFor("the shake", new Phone.Condition() {
            public boolean holds() {
                return SceneCamera.shaking;
            }
        });
        // both ways: the script's x and y ranges
        assertEquals(3, SceneCamera.shakeRangeX);
        assertEquals(3, SceneCamera.shakeRangeY);
        waitFor("the snow and the end of the scene", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.particleType == 0 && MapController.state == 0;
            }
        });
    }

    @Test
    public void aa_anInstructionChainedToAPendingTileEffectRunsInTheSameFrame() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(19);
        // a buffer of its own on the level's map and camera, which stand still in the pause
        Constructor<OpcodeBuffer> make = OpcodeBuffer.class.getDeclaredConstructor();
        make.setAccessible(true);
        OpcodeBuffer buffer = make.newInstance();
        // The new buffer takes the running buffer's screen and owner, so its instructions act on
        // the live level.
        buffer.screen = OpcodeBuffer.INSTANCE.screen;
        buffer.owner = OpcodeBuffer.INSTANCE.owner;
        buffer.allocate();
        Fighter first = WorldState.get(1);
        // Turns one quarter round, wrapping with & 3: a direction of 3 gives 0.
        int facing = (first.defaultDirection + 1) & 3;
        // A full instruction at the character's own cell comes first, then a pair that turns it,
        // which is the chained case the test names.
        buffer.emitFull(first.gridX, first.gridY, 0, false, false, false, (short) 0);
        buffer.emitPair(1, facing, true, (short) 0);
        buffer.start();
        buffer.update();
        // The direction is read after a single update and before resuming, so the turn must have
        // happened in that same frame.
        int turned = first.defaultDirection;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(21);
        assertEquals(facing, turned);
    }

    @Test
    public void b_theScreenFadesWhileThePartyMovesTilesChangeItRainsAndTheLeadChanges() {
        // Key 9 clears level 13, and the scene starts once level 14 is in play.
        Phone.digit(9);
        Phone.waitForState(3);
        Phone.waitUntil("the level", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 21 && GameScreen.currentLevel == 14;
            }
        });
        waitFor("the fade out", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.fadeState == 0 && GameScreen.fadeLevel == 15;
            }
        });
        final Fighter second = WorldState.get(2);
        final Fighter third = WorldState.get(3);
        waitFor("the wall tile", new Phone.Condition() {
            public boolean holds() {
                return (GameScreen.player.world.map.getTileFlags(12, 16) & 1) != 0;
            }
        });
        waitFor("the fade in", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.fadeState == -1;
            }
        });
        // The positions are checked only after the fade in is over.
        assertEquals(5, second.gridX);
        assertEquals(16, second.gridY);
        assertEquals(6, third.gridX);
        assertEquals(18, third.gridY);
        waitFor("the rain and the new leader", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.particleType == 1 && WorldState.solidObject == second;
            }
        });
        // By the time the lead changes, the wall flag at 12, 16 is clear again.
        assertEquals(0, GameScreen.player.world.map.getTileFlags(12, 16) & 1);
        waitFor("the first character to lead again", new Phone.Condition() {
            public boolean holds() {
                return WorldState.solidObject == WorldState.get(1);
            }
        });
    }

    @Test
    public void c_theScriptWorksTheGuardsAndDevicesRunsTheAlarmForItsTimeAndTheThirdLeaves() {
        Phone.digit(9);
        Phone.waitForState(3);
        Phone.waitUntil("the level", new Phone.Condition() {
            public boolean holds() {
                return GameScreen.gameState == 21 && GameScreen.currentLevel == 15;
            }
        });
        final Fighter door = WorldState.get(8);
        waitFor("the alarm", new Phone.Condition() {
            public boolean holds() {
                return MapController.cooldown > 0;
            }
        });
        waitFor("the alarm to end", new Phone.Condition() {
            public boolean holds() {
                return MapController.cooldown == 0;
            }
        });
        // typeTwoSlot drops to 0 once the third character has left.
        waitFor("the third character to leave", new Phone.Condition() {
            public boolean holds() {
                return WorldState.typeTwoSlot == 0;
            }
        });
        assertEquals(2, GameScreen.particleType);
        // When the wait ends, the door may be at either frame 3 or frame 0.
        assertTrue(door.frameIndex == 3 || door.frameIndex == 0);
        assertEquals(0, WorldState.get(5).flags & 64);
        assertEquals(0, WorldState.get(4).flags & 32);
    }

    @Test
    public void d_aTrapFailsTheLevel() {
        Phone.digit(9);
        Phone.waitForState(3);
        Phone.toPlay();
        assertEquals(16, GameScreen.currentLevel);
        // Walking onto 20, 12 on level 16 springs the trap, and the level fails in state 16.
        Phone.walkTo(20, 12);
        Phone.waitForState(16);
    }

    @Test
    public void e_theScriptsModuloKeepsTheSignOfTheDividend() throws Exception {
        Interpreter script = new Interpreter();
        script.allocate();
        // push -7, push 3, builtin 1 (modulo) with two arguments and one result
        script.codeCache = new int[][] {{-7 & 0xffff, 3, 17 << 24 | 1 << 16 | 2 << 8 | 1, -1}};
        script.cacheKeys = new int[] {0};
        script.callFunction(0, false);
        // -7 & 0xffff stores -7 as the 16-bit value 65529. Java's % gives -7 % 3 = -1, and the
        // result is read back as a short, so a modulo that dropped the sign would give 2.
        assertEquals(-1, (short) script.stack[0]);
    }

    @Test
    public void f_aBreakAfterTheSpaceThatWrapsALineEndsTheText() {
        TextRenderer font = GameScreen.fontSmall;
        // The given width fits "WAIT" exactly, so the space wraps the line, and the break marker
        // after it must not start a second, empty line.
        String[] lines = font.wrapLines("WAIT ^", font.measureWidth("WAIT"));
        assertEquals(1, lines.length);
        assertEquals("WAIT", lines[0]);
    }
}
