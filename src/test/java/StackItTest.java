/*
 * Drives one running copy of the game from JUnit, reading and setting the static fields of
 * StackItCanvas directly and checking what the game writes to record stores "A", "B" and "C". The
 * emulator is started once and the canvas is kept in a static field, so every test inherits the
 * state the one before it left; for example c5 expects the two lives that c4 restored. Screen
 * changes go through press, which paints and sends raw key codes. Board set-ups go through drop,
 * and waitFor or waitState poll until the game's own thread has acted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Plays the game in a headless MicroEmulator, one job a test, in order: each test starts and ends
 * on the main menu. Keys and board set-ups run on the emulator's event thread, like the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StackItTest {

    /**
     * Raw key codes handed unchanged to keyPressed and keyReleased, both on the game canvas and on
     * Menu.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /**
     * Marks a cell with no stone; column pads every column with it, so board assertions compare
     * all twelve cells.
     */
    static final int E = -1979;
    /**
     * Set once by startEmulator and used by every test, so all tests act on the same game
     * instance.
     */
    static StackItCanvas canvas;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The canvas field is static, so a second class set-up in the same JVM reuses the running
        // emulator.
        if (canvas != null) {
            return;
        }
        // Record stores are kept in memory, so a run starts with none, and the device is 240 by
        // 307, the size press paints into.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "307", "StackItMidlet"});
        // startApp puts up a Form before the canvas, so waiting for the canvas to be current
        // avoids catching the Form.
        waitFor(() -> StackItMidlet.instance != null && display().getCurrent() instanceof StackItCanvas);
        canvas = (StackItCanvas) display().getCurrent();
    }

    static Display display() {
        return Display.getDisplay(StackItMidlet.instance);
    }

    /**
     * Runs r through callSerially so it cannot overlap the game's own event handling. The latch
     * blocks the caller until r has finished. If r throws, the latch is never counted down, and
     * the test fails on the ten-second await.
     */
    static void onEventThread(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> {
            r.run();
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Polls every 10 ms and fails with "timed out" once 15 seconds have passed.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Paints the current screen, then presses and releases a key on it. */
    static void press(int... codes) throws Exception {
        for (int code : codes) {
            // Read again for each code, because the key before may have switched between the
            // canvas and the high-score Menu.
            Displayable d = display().getCurrent();
            // Each key is preceded by a paint into an off-screen image of the device size, as it
            // would be on the phone.
            Image image = Image.createImage(240, 307);
            if (d instanceof Menu) {
                // Menu acts only in keyPressed, so no release is sent to it.
                onEventThread(() -> {
                    ((Menu) d).paint(image.getGraphics());
                    ((Menu) d).keyPressed(code);
                });
            } else {
                onEventThread(() -> {
                    canvas.paint(image.getGraphics());
                    canvas.keyPressed(code);
                });
                // held until the game has read it
                waitFor(() -> StackItCanvas.keyBits == 0);
                // The release comes only after keyBits has been cleared, so the game has already
                // seen the key as held.
                onEventThread(() -> canvas.keyReleased(code));
            }
        }
    }

    /**
     * Waits until the game's thread reaches the given sub-state number.
     */
    static void waitState(int state) throws Exception {
        waitFor(() -> StackItCanvas.currentSubState == state);
    }

    static DataInputStream record(String store, int id) throws Exception {
        // Opened without creating, so a store that was never written makes the test fail here.
        // Record ids start at 1.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static boolean storeExists(String name) {
        // listRecordStores gives null when no store exists, hence the null check.
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains(name);
    }

    static int[] column(int... cells) {
        // column(0, 1) gives {0, 1, E, E, ...}, twelve cells long; more than twelve arguments
        // would throw.
        int[] c = new int[12];
        Arrays.fill(c, E);
        System.arraycopy(cells, 0, c, 0, cells.length);
        return c;
    }

    /** Sets both columns, the queued pair and the holder row, then drops the pair with fire. */
    static void drop(int[] left, int[] right, int stoneLeft, int stoneRight, int row) throws Exception {
        onEventThread(() -> {
            // The arrays themselves become the board's columns, so later assertions see the game's
            // changes to them.
            StackItCanvas.board[0] = left;
            StackItCanvas.board[1] = right;
            StackItCanvas.stoneQueue[0] = stoneLeft;
            StackItCanvas.stoneQueue[1] = stoneRight;
            StackItCanvas.cursorRow = row;
        });
        press(FIRE);
        // Ends once boardSettled is true, dropTimer is positive and shakeTimer is not, which the
        // callers take to mean the drop and any clears are finished.
        waitFor(() -> StackItCanvas.dropTimer > 0 && StackItCanvas.boardSettled && StackItCanvas.shakeTimer <= 0);
    }

    static void newGame() throws Exception {
        // Puts the main-menu selection on row 1 directly, whatever was selected before.
        onEventThread(() -> StackItCanvas.menuIndex = 1);
        press(FIRE);
        waitState(0x0d);
        press(FIRE);
        waitState(5);
    }

    @Test
    public void a1StartAsksForSoundThenGoesThroughTheSplashesToTheMainMenu() throws Exception {
        waitState(0x13);
        onEventThread(() -> StackItCanvas.musicEnabled = StackItCanvas.soundEnabled = false);
        press(LSK);
        assertTrue(StackItCanvas.musicEnabled && StackItCanvas.soundEnabled);
        // Store "A" record 1 holds an int, the sound flag, a byte, the music flag, a byte and the
        // vibration flag, as b2 reads in full.
        DataInputStream a = record("A", 1);
        a.readInt();
        assertTrue(a.readBoolean());
        a.readByte();
        assertTrue(a.readBoolean());
        waitState(1);
        press(FIRE);
        waitState(2);
        press(FIRE);
        waitState(0x10);
        press(FIRE);
        waitState(3);
        assertEquals(1, StackItCanvas.menuIndex);
        // With no saved game, UP from row 1 wraps to row 5, and DOWN from 5 wraps back to 1.
        press(UP);
        assertEquals(5, StackItCanvas.menuIndex);
        press(DOWN);
        assertEquals(1, StackItCanvas.menuIndex);
    }

    @Test
    public void b1HelpPagesAndReturns() throws Exception {
        // DOWN moves the main menu from row 1 to row 2, which opens help.
        press(DOWN, FIRE);
        waitState(0x0b);
        assertEquals(0, canvas.infoPage);
        assertTrue(canvas.infoPageCount > 1);
        // Pressing DOWN as many times as there are pages stops on the last page, so paging does
        // not wrap.
        for (int i = 0; i < canvas.infoPageCount; i++) {
            press(DOWN);
        }
        assertEquals(canvas.infoPageCount - 1, canvas.infoPage);
        press(UP);
        assertEquals(canvas.infoPageCount - 2, canvas.infoPage);
        press(LSK);
        waitState(3);
        assertEquals(2, StackItCanvas.menuIndex);
    }

    @Test
    public void b2OptionsChangeStoreAndDiscard() throws Exception {
        // From row 2, DOWN reaches row 3, the options screen.
        press(DOWN, FIRE);
        waitState(8);
        onEventThread(() -> {
            StackItCanvas.optionIndex = 0;
            StackItCanvas.musicVolume = 100;
            StackItCanvas.sfxVolume = 0;
        });
        // UP from option 0 wraps to option 4, whose value stays at 0 under LEFT.
        press(UP);
        assertEquals(4, StackItCanvas.optionIndex);
        press(LEFT);
        assertEquals(0, StackItCanvas.sfxVolume);
        press(DOWN);
        assertEquals(0, StackItCanvas.optionIndex);
        boolean vibration = StackItCanvas.vibrationEnabled;
        boolean sound = StackItCanvas.soundEnabled;
        // RIGHT flips vibration on option 0 and sound on option 1. On option 2, music volume is
        // already 100 and stays there.
        press(RIGHT, DOWN, RIGHT, DOWN, RIGHT);
        assertEquals(100, StackItCanvas.musicVolume);
        // LEFT lowers music volume by 5, to 95, and FIRE on option 3 turns music off.
        press(LEFT, DOWN, FIRE);
        assertEquals(95, StackItCanvas.musicVolume);
        assertFalse(StackItCanvas.musicEnabled);
        assertEquals(!vibration, StackItCanvas.vibrationEnabled);
        assertEquals(!sound, StackItCanvas.soundEnabled);
        // RSK keeps the changes and writes them to store "A"; the LSK exit at the end of this test
        // leaves without keeping them.
        press(RSK);
        waitState(3);
        assertEquals(3, StackItCanvas.menuIndex);
        DataInputStream a = record("A", 1);
        a.readInt();
        assertEquals(!sound, a.readBoolean());
        assertEquals(0, a.readByte());
        assertFalse(a.readBoolean());
        assertEquals(95, a.readByte());
        assertEquals(!vibration, a.readBoolean());

        press(FIRE);
        waitState(8);
        onEventThread(() -> StackItCanvas.optionIndex = 0);
        press(RIGHT);
        assertEquals(vibration, StackItCanvas.vibrationEnabled);
        press(LSK);
        waitState(3);
        // Back to the value RSK stored earlier, so the change made with RIGHT was discarded.
        assertEquals(!vibration, StackItCanvas.vibrationEnabled);
        assertEquals(3, StackItCanvas.menuIndex);
    }

    @Test
    public void b3HighScoreTableScrollsAndGoesBack() throws Exception {
        // From row 3, DOWN reaches row 4, the high-score table, which shows on its own Menu
        // screen.
        press(DOWN, FIRE);
        waitFor(() -> display().getCurrent() instanceof Menu);
        Menu menu = canvas.menu;
        // With five rows and three visible, Menu.selectRow clamps at row 4 and sets topRow to 4 -
        // 3 + 1 = 2.
        press(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, menu.selectedRow);
        assertEquals(2, menu.topRow);
        press(UP, UP, UP, UP, UP);
        assertEquals(0, menu.selectedRow);
        assertEquals(0, menu.topRow);
        press(LSK);
        waitFor(() -> display().getCurrent() == canvas);
        waitState(3);
        assertEquals(4, StackItCanvas.menuIndex);
    }

    @Test
    public void c1PlaySwapsMovesAndDrops() throws Exception {
        onEventThread(() -> StackItCanvas.menuIndex = 1);
        press(FIRE);
        waitState(0x0d);
        // Level 0 starts with 50 cells to clear and a 7000 drop timer.
        assertEquals(50, StackItCanvas.cellsRemaining);
        assertEquals(7000, StackItCanvas.dropTimerMax);
        press(FIRE);
        waitState(5);

        onEventThread(() -> {
            StackItCanvas.stoneQueue[0] = 1;
            StackItCanvas.stoneQueue[1] = 2;
        });
        press(LEFT);
        // A swapTimer of -1 is taken as the end of the swap animation.
        waitFor(() -> StackItCanvas.swapTimer == -1);
        assertArrayEquals(new int[]{2, 1}, StackItCanvas.stoneQueue);

        press(DOWN);
        assertEquals(0, StackItCanvas.cursorRow);
        press(UP);
        assertEquals(1, StackItCanvas.cursorRow);
        waitFor(() -> StackItCanvas.scrollOffset == 0);
        onEventThread(() -> StackItCanvas.cursorRow = 11);
        // Row 11 is the top, so UP leaves the cursor there.
        press(UP);
        assertEquals(11, StackItCanvas.cursorRow);

        // Each stone goes in at the holder row, row 1, and the stones from that row up move one
        // higher: {0, 1} with 2 becomes {0, 2, 1}.
        drop(column(0, 1), column(1, 0), 2, 3, 1);
        assertArrayEquals(column(0, 2, 1), StackItCanvas.board[0]);
        assertArrayEquals(column(1, 3, 0), StackItCanvas.board[1]);

        // a fixed stone, as a random bomb would clear the column
        onEventThread(() -> {
            StackItCanvas.stoneQueue[0] = 3;
            // Letting the timer almost run out makes the game drop the queued pair by itself.
            // Stone 3 then lands in the first empty cell, row 3 of column 0.
            StackItCanvas.dropTimer = 40;
        });
        waitFor(() -> StackItCanvas.board[0][3] != E);
        // After the timed drop, the timer is reset to within 200 of its maximum.
        assertEquals(StackItCanvas.dropTimerMax, StackItCanvas.dropTimer, 200);
    }

    @Test
    public void c2MatchesClearAndScore() throws Exception {
        onEventThread(() -> {
            StackItCanvas.game_score = 0;
            StackItCanvas.cellsRemaining = 50;
        });
        // a run of three in each column: the right one scores with the left's combo of 3, times 4
        drop(column(1, 1), column(2, 2), 1, 2, 0);
        assertArrayEquals(column(), StackItCanvas.board[0]);
        assertArrayEquals(column(), StackItCanvas.board[1]);
        assertEquals(3 + 4 * 3, StackItCanvas.game_score);
        assertEquals(44, StackItCanvas.cellsRemaining);

        // Stone 0 at row 2 gives {0, 9, 0}, which clears, so the score rises by 3 from 15 to 18.
        drop(column(0, 9), column(), 0, 1, 2);
        assertArrayEquals(column(), StackItCanvas.board[0]);
        assertEquals(18, StackItCanvas.game_score);

        // a wildcard below a finished run does not count for the next colour
        drop(column(9, 0, 2), column(), 2, 1, 3);
        assertArrayEquals(column(9, 0, 2, 2), StackItCanvas.board[0]);
        assertEquals(18, StackItCanvas.game_score);

        // With stone 10 at row 3, only the bottom two cells stay. Five cells go, the score rises
        // by 5 to 23, and 41 remaining becomes 36.
        drop(column(0, 1, 2, 3, 0, 1), column(), 10, 1, 3);
        assertArrayEquals(column(0, 1), StackItCanvas.board[0]);
        assertEquals(23, StackItCanvas.game_score);
        assertEquals(36, StackItCanvas.cellsRemaining);
    }

    @Test
    public void c3LevelCompleteStartsTheNextLevel() throws Exception {
        onEventThread(() -> {
            StackItCanvas.currentLevel = 6;
            // Three remaining cells, so clearing one run of three ends level 6.
            StackItCanvas.cellsRemaining = 3;
        });
        drop(column(1, 1), column(), 1, 2, 0);
        waitState(6);
        assertEquals(7, StackItCanvas.currentLevel);
        press(FIRE);
        waitState(0x0d);
        // Level 7 needs 70 cells, and its timer is 7000 - 7 * 300 = 4900.
        assertEquals(70, StackItCanvas.cellsRemaining);
        assertEquals(7000 - 7 * 300, StackItCanvas.dropTimerMax);
        press(FIRE);
        waitState(5);
    }

    @Test
    public void c4PauseMenuResumesRestartsSavesAndContinues() throws Exception {
        press(LSK);
        waitState(0x11);
        assertEquals(0, StackItCanvas.menuIndex);
        press(FIRE);
        waitState(5);

        onEventThread(() -> StackItCanvas.game_score = 500);
        // Pause, move to the second row and confirm: the game restarts at level 0 with score 0.
        press(RSK, DOWN, FIRE);
        waitState(0x0d);
        assertEquals(0, StackItCanvas.currentLevel);
        assertEquals(0, StackItCanvas.game_score);
        press(FIRE);
        waitState(5);

        press(LSK, DOWN, DOWN, FIRE);
        waitState(0x12);
        onEventThread(() -> StackItCanvas.optionIndex = 0);
        boolean vibration = StackItCanvas.vibrationEnabled;
        // RIGHT flips vibration on pause-option row 0, and RSK stores it.
        press(RIGHT, RSK);
        waitState(0x11);
        DataInputStream a = record("A", 1);
        // Skips the int and the four one-byte fields before it: 4 + 1 + 1 + 1 + 1 = 8 bytes.
        a.skipBytes(8);
        assertEquals(!vibration, a.readBoolean());

        onEventThread(() -> {
            StackItCanvas.currentLevel = 2;
            StackItCanvas.livesLeft = 2;
            StackItCanvas.game_score = 1234;
            StackItCanvas.cursorRow = 3;
            StackItCanvas.board[0] = column(0, 1, 2);
            StackItCanvas.board[1] = column(3);
            StackItCanvas.stoneQueue[0] = 9;
            StackItCanvas.stoneQueue[1] = 10;
        });
        press(DOWN, DOWN, DOWN, FIRE);
        waitState(3);
        assertTrue(StackItCanvas.hasSaveGame);
        assertEquals(0, StackItCanvas.menuIndex);
        // with a saved game, "continue" is row 0 of the wrap
        press(UP);
        assertEquals(5, StackItCanvas.menuIndex);
        press(DOWN);
        assertEquals(0, StackItCanvas.menuIndex);

        // Emptied in memory before continuing, so the board asserted below must have been read
        // back from the save.
        onEventThread(() -> StackItCanvas.board[0] = column());
        press(FIRE);
        waitState(0x0d);
        assertEquals(2, StackItCanvas.currentLevel);
        assertEquals(7000 - 2 * 300, StackItCanvas.dropTimerMax);
        assertEquals(2, StackItCanvas.livesLeft);
        assertEquals(1234, StackItCanvas.game_score);
        assertEquals(3, StackItCanvas.cursorRow);
        assertArrayEquals(column(0, 1, 2), StackItCanvas.board[0]);
        assertArrayEquals(column(3), StackItCanvas.board[1]);
        assertArrayEquals(new int[]{9, 10}, StackItCanvas.stoneQueue);
        press(FIRE);
        waitState(5);
    }

    static void loseLife() throws Exception {
        // Eleven alternating stones plus stone 2 at row 0 fill all twelve cells of column 0
        // without any run of three.
        drop(column(0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0), column(), 2, 3, 0);
    }

    @Test
    public void c5LivesRunOutAndAHighScoreTakesAName() throws Exception {
        onEventThread(() -> StackItCanvas.game_score = 3000);
        assertEquals(2, StackItCanvas.livesLeft);
        loseLife();
        waitState(0x0c);
        assertEquals(1, StackItCanvas.livesLeft);
        press(FIRE);
        waitState(5);
        assertArrayEquals(column(), StackItCanvas.board[0]);
        assertEquals(3000, StackItCanvas.game_score);
        // The game keeps store "C" while a life is lost and deletes it on game over.
        assertTrue(storeExists("C"));
        loseLife();
        waitState(0x0f);
        assertFalse(storeExists("C"));

        press(FIRE);
        waitFor(() -> display().getCurrent() instanceof Menu);
        Menu menu = canvas.menu;
        // 3000 goes in at row 4 of five, so the four entries above it are at least 3000.
        assertEquals(4, menu.selectedRow);
        // RSK with an empty name is ignored, so the table stays on screen.
        press(RSK);
        assertTrue(display().getCurrent() instanceof Menu);
        // Two quick presses of 2 give the second character of key 2's label. LSK deletes the
        // single 6 and resets lastKey, so the next 6 begins a new character, which the third press
        // turns into that key's third character.
        press(Menu.KEY_NUM2, Menu.KEY_NUM2, Menu.KEY_NUM6, LSK, Menu.KEY_NUM6, Menu.KEY_NUM6, Menu.KEY_NUM6);
        // The name is only copied into the table when RSK confirms it.
        assertEquals("", canvas.scoreNames.elementAt(4));
        press(RSK);
        assertEquals("bo", canvas.scoreNames.elementAt(4));
        // saveScores rewrites the store one entry at a time, best first, so row 4 is record 5.
        DataInputStream b = record("B", 5);
        assertEquals("bo", b.readUTF());
        assertEquals(3000, b.readInt());
        assertEquals(3000, ((Integer) canvas.scoreValues.elementAt(4)).intValue());
        // With name entry over, FIRE leaves the table for row 4 of the main menu.
        press(FIRE);
        waitState(3);
        assertEquals(4, StackItCanvas.menuIndex);

        newGame();
        onEventThread(() -> {
            StackItCanvas.game_score = 0;
            StackItCanvas.livesLeft = 1;
        });
        loseLife();
        // A score of 0 does not make the table, so FIRE from game over returns straight to the
        // main menu, and no Menu remains.
        waitState(0x0f);
        press(FIRE);
        waitState(3);
        assertNull(canvas.menu);
        assertTrue(display().getCurrent() == canvas);
    }

    @Test
    public void z9ExitEndsTheMidlet() throws Exception {
        // Called directly on the event thread so that the check below runs only after the exit has
        // been handled.
        onEventThread(() -> {
            StackItCanvas.menuIndex = 5;
            canvas.keyPressed(FIRE);
        });
        // No MIDlet context remains once quitApp has called notifyDestroyed.
        assertNull(MIDletBridge.getMIDletContext(StackItMidlet.instance));
        assertEquals(0, StackItCanvas.currentSubState);
    }
}
