/*
 * Runs the real engine in MicroEmulator's headless host on a resizable 360×640 device with record
 * stores in memory. The tests share that one engine and its settings. Each test reaches private
 * fields (board, text, progress, goal) through reflection and polls in 20 ms steps for a settled
 * board or a given text screen. They fix cell types on the 8×8 board and tap a cell, then check
 * clearing, score, moves, level goals, game over, and saving and resuming a game.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.engine.core.runtime.Engine;

/**
 * Plays the game as the engine starts it in MicroEmulator's headless host. Boards are set up
 * between frames, holding the engine's lock.
 */
public class GameTest {

    /**
     * The board shown at start-up, captured before any test changes the game.
     */
    private static GameScreen started;

    @BeforeClass
    public static void start() throws Exception {
        // "--rms memory" keeps record stores in memory.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "360", "640",
                "app.engine.core.runtime.Engine"});
        started = settled();
    }

    /**
     * owner is null for static fields such as Engine.board.
     */
    private static Object get(Class type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static int progress(GameScreen board) throws Exception {
        return ((Integer) get(GameScreen.class, board, "progress")).intValue();
    }

    /**
     * Cubes still to clear on the level: 30 on a fresh level one.
     */
    private static int toClear(GameScreen board) throws Exception {
        return ((Integer) get(GameScreen.class, board, "goal")).intValue() - progress(board);
    }

    /** The board shown once every cell has settled. */
    private static GameScreen settled() throws Exception {
        // Up to 500 polls of 20 ms, about 10 s. The lock is held only while checking, so the frame
        // thread can run between polls.
        for (int i = 0; i < 500; i++) {
            synchronized (Engine.class) {
                GameScreen board = (GameScreen) get(Engine.class, null, "board");
                if (board != null && !board.isLocked()) {
                    return board;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no settled board");
    }

    /** Waits for the text screen that shows the given text. */
    private static void awaitText(String text) throws Exception {
        for (int i = 0; i < 1000; i++) {
            synchronized (Engine.class) {
                // Matches the expanded text exactly, "|" separators included.
                if (get(Engine.class, null, "board") == null && text.equals(get(Engine.class, null, "text"))) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("no view " + text);
    }

    private static GameScreen newGame() throws Exception {
        synchronized (Engine.class) {
            // Showing the main view leaves the current board; game.resume is cleared before the
            // default view opens.
            Engine.setView(Engine.lookup("view.main"));
            Engine.putString("game.resume", "");
            Engine.setView(Engine.defaultView());
        }
        return settled();
    }

    private static void softKey(int keyCode) {
        // Sends raw key codes through the emulator's display, so -6 reaches Engine as
        // LEFT_SOFT_KEY.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    /**
     * No two neighbours match but for the pair at cells 62 and 63; then the given cells get the
     * given type.
     */
    private static void setUp(GameScreen board, int[] cells, int type) {
        for (int i = 0; i < 64; i++) {
            // Type is (column + 2 × row) % 6, so row neighbours differ by 1 and column neighbours
            // by 2, and no two neighbours match. Setting cell 62 to 3 pairs it with cell 63, whose
            // formula value is 3.
            board.getCell(i).setType((i % 8 + i / 8 * 2) % 6);
        }
        board.getCell(62).setType(3);
        for (int i = 0; i < cells.length; i++) {
            board.getCell(cells[i]).setType(type);
        }
    }

    private static void tap(GameScreen board, int i) {
        synchronized (Engine.class) {
            // Taps the cell's centre in screen pixels, so it goes through Grid's hit test.
            board.pointerPressed(board.getCell(i).centerX(), board.getCell(i).centerY());
        }
    }

    private static int[] types(GameScreen board) {
        int[] types = new int[64];
        for (int i = 0; i < 64; i++) {
            types[i] = board.getCell(i).getType();
        }
        return types;
    }

    /** A new game set up as setUp says, with the given cell tapped. */
    private static GameScreen play(int[] cells, int type, int tapped) throws Exception {
        GameScreen board = newGame();
        synchronized (Engine.class) {
            setUp(board, cells, type);
            // Setup and tap share one lock, so no frame runs between them.
            tap(board, tapped);
        }
        return board;
    }

    /** How many cubes a tap clears. */
    private static int blast(int[] cells, int type, int tapped) throws Exception {
        play(cells, type, tapped);
        // progress counts cubes cleared since the new game began.
        return progress(settled());
    }

    @Test
    public void startOpensLevelOne() throws Exception {
        assertEquals(64, started.cellCount());
        for (int i = 0; i < 64; i++) {
            assertTrue(started.getCell(i).getType() >= 0 && started.getCell(i).getType() <= 5);
        }
        assertEquals(1, started.level);
        assertEquals(0, started.getScore());
        assertEquals(20, started.moveLimit - started.movesUsed);
        assertEquals(30, toClear(started));
    }

    @Test
    public void groupClearsAndLoneCubeStays() throws Exception {
        // Cells 56 to 58 become 4, whose neighbours 48 to 50 and 59 are 0, 1, 2 and 5, so the
        // group is exactly three.
        GameScreen board = play(new int[] {56, 57, 58}, 4, 57);
        int[] types = types(board);
        // Locked right after the tap because the popping and falling animations are running.
        assertTrue(board.isLocked());
        settled();
        assertEquals(3, board.getScore());
        assertEquals(1, board.movesUsed);
        assertEquals(27, toClear(board));
        for (int i = 0; i < 64; i++) {
            assertFalse(board.getCell(i).isRemoved());
            assertEquals(i, board.getCell(i).getIndex());
            if (i >= 8 || i % 8 >= 3) {
                // Clearing the bottom of columns 0 to 2 shifts those columns down one row, so each
                // cell holds the type from one row above. New cubes fill cells 0 to 2, so those
                // are skipped.
                assertEquals(i % 8 < 3 ? types[i - 8] : types[i], board.getCell(i).getType());
            }
        }
        types = types(board);
        // Cell 20 has no matching neighbour, so the tap must change nothing: no score, no move and
        // no types.
        tap(board, 20);
        Thread.sleep(200);
        assertFalse(board.isLocked());
        assertEquals(3, board.getScore());
        assertEquals(1, board.movesUsed);
        assertTrue(Arrays.equals(types, types(board)));
    }

    @Test
    public void bigGroupsMakeSpecialsThatBlast() throws Exception {
        // Each blast starts a new game, so the score reflects that one tap alone. Five in a row
        // leave type 6 at the tapped cell; a column of eight leaves type 7.
        assertEquals(5, blast(new int[] {56, 57, 58, 59, 60}, 5, 58));
        assertEquals(6, settled().getCell(58).getType());
        assertEquals(15, settled().getScore());
        assertEquals(8, blast(new int[] {0, 8, 16, 24, 32, 40, 48, 56}, 0, 56));
        assertEquals(7, settled().getCell(56).getType());
        assertEquals(48, settled().getScore());
        assertEquals(9, blast(new int[] {27}, 6, 27));
        assertEquals(63, settled().getScore());
        assertEquals(12, blast(new int[] {27, 28}, 6, 27));
    }

    @Test
    public void blastSizes() throws Exception {
        assertEquals(25, blast(new int[] {27}, 7, 27));
        // The same type 6 clears 9 cubes from the centre cell 27 but only 4 from corner cell 0.
        assertEquals(4, blast(new int[] {0}, 6, 0));
    }

    @Test
    public void goalGrowsByFiveToLevelSevenThenByOne() {
        // 30 at level 1 plus 5 a level gives 60 at level 7, then 61 at level 8.
        assertEquals(30, GameScreen.goalForLevel(1));
        assertEquals(60, GameScreen.goalForLevel(7));
        assertEquals(61, GameScreen.goalForLevel(8));
    }

    @Test
    public void levelCompleteConvertsMovesAndOpensNextLevel() throws Exception {
        GameScreen board = play(new int[] {0, 1, 2}, 5, 1);
        synchronized (Engine.class) {
            Field progress = GameScreen.class.getDeclaredField("progress");
            progress.setAccessible(true);
            // Forcing progress to the level-one goal of 30 with 11 of 20 moves used completes the
            // level.
            progress.setInt(board, 30);
            board.movesUsed = 11;
        }
        // The text comes from the level-complete view with level.next and level.clear expanded.
        awaitText("Level 2|Clear 35 cubes|Score 903");
        assertEquals("2", Engine.getString("level.next", ""));
        assertEquals("35", Engine.getString("level.clear", ""));
        int[] types = types(board);
        softKey(-6);
        GameScreen next = settled();
        assertEquals(2, next.level);
        assertEquals(903, next.getScore());
        assertEquals(20, next.moveLimit - next.movesUsed);
        assertEquals(35, toClear(next));
        // The next level keeps the previous board's cubes.
        assertTrue(Arrays.equals(types, types(next)));
    }

    @Test
    public void lastMoveShortOfGoalEndsGame() throws Exception {
        GameScreen board = play(new int[] {0, 1, 2}, 5, 1);
        synchronized (Engine.class) {
            // All 20 moves used while short of the goal.
            board.movesUsed = 20;
        }
        Thread.sleep(1500);
        assertTrue(board.isLocked());
        awaitText("Game over");
        // Game over clears game.resume and deletes the game_cache store.
        assertEquals("", Engine.getString("game.resume", "x"));
        String[] stores = RecordStore.listRecordStores();
        assertFalse(stores != null && Arrays.asList(stores).contains("game_cache"));
        softKey(-6);
        GameScreen next = settled();
        assertEquals(1, next.level);
        assertEquals(0, next.getScore());
        assertEquals(0, next.movesUsed);
    }

    @Test
    public void moveLeavingNoGroupEndsGame() throws Exception {
        GameScreen board = play(new int[] {0, 1, 2}, 5, 1);
        // While the new cubes drop in, the board is set to one with no group left.
        for (boolean refilled = false; !refilled; Thread.sleep(5)) {
            synchronized (Engine.class) {
                assertTrue(board.isLocked());
                refilled = !board.getCell(0).isRemoved() && !board.getCell(1).isRemoved()
                        && !board.getCell(2).isRemoved();
                if (refilled) {
                    setUp(board, new int[] {62}, 2);
                }
            }
        }
        awaitText("Game over");
        assertEquals(Boolean.TRUE, get(GameScreen.class, board, "noCombos"));
    }

    @Test
    public void menuMidMoveSavesAndPlayResumes() throws Exception {
        int[] types = types(play(new int[] {0, 1, 2}, 5, 1));
        // The left soft key during the move opens the instruction screen and sets game.resume to
        // "true"; pressing it again resumes the saved game.
        softKey(-6);
        awaitText("Tap a group of two or more|cubes of one colour");
        assertEquals("true", Engine.getString("game.resume", ""));
        softKey(-6);
        GameScreen resumed = settled();
        for (int i = 0; i < 64; i++) {
            assertFalse(resumed.getCell(i).isRemoved());
            if (i % 8 >= 3 || i >= 8) {
                assertEquals(types[i], resumed.getCell(i).getType());
            }
        }
        assertEquals(1, resumed.level);
        assertEquals(3, resumed.getScore());
        assertEquals(1, resumed.movesUsed);
    }

    @Test
    public void playableCubeShines() throws Exception {
        GameScreen board = newGame();
        synchronized (Engine.class) {
            for (int i = 0; i < 64; i++) {
                // With every cube one type, every cube is playable, and the test waits up to 5 s
                // for an effect to start.
                board.getCell(i).setType(0);
            }
        }
        for (int i = 0; i < 250 && !board.hasEffects(); i++) {
            Thread.sleep(20);
        }
        assertTrue(board.hasEffects());
    }
}
