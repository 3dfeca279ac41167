/*
 * Runs a two-column block-stacking game on a fixed 240 by 307 canvas, along with its splash
 * screens, menus, options, help pages, sound and stored data. A state machine in currentSubState
 * drives control. run() is rescheduled through callSerially and processes at most one frame per 40
 * ms, advancing timers or calling updateFrame during play. keyPressed and keyReleased pass each
 * key first to the menu handler and then to the game handler for the current state. paint calls
 * the game, menu and splash painters in turn, and each draws only the states it knows. Nearly all
 * game values are static fields shared by these paths, so initLevelValues must size the grid and
 * build the sprites before drawGameScreen or update use them. Settings, a saved game and the score
 * table are kept in three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the display can call run() serially once per frame, and PlayerListener so
 * sound-effect players report when playback starts and ends.
 */
public final class StackItCanvas extends GameCanvas implements Runnable, PlayerListener {

    /**
     * Image drawn centred behind the splash, loading and menu screens; run sets it to null and
     * collects garbage before loading the next one, so two large images are not held at once.
     */
    public static Image backgroundImage;

    /**
     * Shared by the random helpers; nextInt() % range keeps the sign of nextInt(), which is why
     * chef_getAbsRndNumber exists.
     */
    public static final Random random = new Random();
    /**
     * Shared scratch buffer reset with setLength(0) before each use; readResource also leaves a
     * whole file's text here, so one use must be finished before the next painter or loader reuses
     * it.
     */
    public static final StringBuffer textBuffer = new StringBuffer();

    /**
     * Indexed by the byte ids passed to loadImages, so an id must be below 12. Index 0 is the
     * ten-digit strip, 2 and 3 are the holder top and base, 4 and 5 are background tiles, and 7
     * holds the markers.
     */
    public Image[] images = new Image[12]; // preloaded image cache
    public int imageCount = 0;             // total image count during startup
    public int loadedIndex = 0;            // current loading progress
    /**
     * Filled only by cachedString; lookupString itself never caches, so painters that call it
     * rescan the text resource on every frame.
     */
    public Hashtable stringCache = new Hashtable();

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Baseline plus two pixels, used as the row unit for every panel, tab and banner, so all menu
     * geometry scales with the device font.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;

    // application state ids
    private static final int STATE_SPLASH_INTRO = 0x00000001;
    /**
     * A currentSubState of 0 matches none of these ids. It is set when a separate Menu screen
     * takes the display, so paint draws nothing for that state and run stops rescheduling itself.
     */
    private static final int STATE_DEMO_INTRO = 0x00000002;
    private static final int STATE_MAIN_MENU = 0x00000003;
    private static final int STATE_MAIN_GAME = 0x00000005;
    private static final int STATE_NEXT_LEVEL = 0x00000006;
    private static final int STATE_OPTIONS_MENU = 0x00000008;
    private static final int STATE_SCORE_ENTRY = 0x00000009;
    private static final int STATE_HELP_VIEW = 0x0000000b;
    private static final int STATE_LIFE_LOST = 0x0000000c;
    private static final int STATE_LEVEL_READY = 0x0000000d;
    private static final int STATE_PAUSED = 0x0000000e;
    private static final int STATE_GAME_OVER = 0x0000000f;
    private static final int STATE_LOADING = 0x00000010;
    private static final int STATE_PAUSE_MENU = 0x00000011;
    private static final int STATE_GAME_OPTIONS = 0x00000012;
    private static final int STATE_SOUND_PROMPT = 0x00000013;
    private static final int STATE_LEVEL_INFO = 0x00000014;

    // panel colors
    private static final int PANEL_COLOR = 0xB6D3D1;
    private static final int HIGHLIGHT_COLOR = 0xF3B14D;

    /**
     * Holds one of the STATE ids or 0 and is read by run, paint and both key handlers. stateTimer
     * counts down 40 per processed frame, so 3000 lasts 75 frames, and lastFrameTime throttles
     * run.
     */
    public static int currentSubState;
    // splash/loading countdown in ms
    public static int stateTimer = 3000;
    // time of the last processed frame
    private static long lastFrameTime = 0L;

    // raw key codes
    public static int gameAction = 9999;
    /**
     * Direction bits collected between updates: 2 up, 4 left, 0x20 right, 0x40 down, 0x100 fire.
     * handleGameKey sets them, keyReleased clears them per key, and update reads and zeroes them
     * once a frame.
     */
    public static int keyBits = 0;
    /**
     * True between keyPressed and keyReleased; updateKeyState can only set the *_FIRST flags while
     * it is true, so releasing any key clears all of them.
     */
    public static boolean key_start = false;
    public static int keyCode = 0;
    /**
     * Recomputed by updateKeyState from the last key code and gameAction; codes -6 and -7 of
     * either sign set LSK_FIRST and RSK_FIRST.
     */
    public static boolean LSK_FIRST;
    public static boolean RSK_FIRST;
    public static boolean FIRE_FIRST;
    public static boolean LEFT_FIRST;
    public static boolean RIGHT_FIRST;
    public static boolean UP_FIRST;
    public static boolean DOWN_FIRST;

    /**
     * drawBackground sets panelX to 48 and panelInset to 96, so panels are 144 px wide and
     * centred. Banners and menu rows read these values, so they depend on the last drawBackground
     * call.
     */
    public int panelX = 0;
    public int panelInset = 0;
    public int screenWidth = 240;

    // persistence
    public static RecordStore settingsStore = null;
    /**
     * settingsStore opens store "A" and saveStore opens store "C"; both are reopened and closed
     * around each access rather than kept open.
     */
    public static RecordStore saveStore = null;
    /**
     * Parallel to scoreValues; index i of both vectors is one entry, so every change must touch
     * both (scoreSwap and sortScores do).
     */
    public Vector scoreNames = new Vector();
    public Vector scoreValues = new Vector();

    // effects
    public int[] fx_x = new int[200];
    /**
     * These arrays form a particle pool of 200 slots; a slot is free when fx_x holds -1979.
     * Velocities are in tenths of a pixel per frame, because effects_move adds vel / 10.
     */
    public int[] fx_y = new int[200];
    public int[] fx_velx = new int[200];
    public int[] fx_vely = new int[200];
    public int[] fx_accx = new int[200];
    public int[] fx_accy = new int[200];
    public int[] fx_color = new int[200];
    public int[] fx_size = new int[200];
    public int[] fx_life = new int[200];

    // sound
    public static boolean soundEnabled;
    /**
     * Percentage from 0 to 100, changed in steps of 5 by the options screen and passed straight to
     * VolumeControl.setLevel.
     */
    public static byte sfxVolume;
    /**
     * Priority of the last effect started; playSfx refuses a new effect of equal or lower priority
     * while any channel is marked started.
     */
    private int lastSoundPriority = 0;
    /**
     * Two effect channels. sfxPaths holds the resource loaded on each channel and sfxStarted is
     * set and cleared by playerUpdate.
     */
    private Player sfxPlayers[] = new Player[2];
    private String sfxPaths[] = new String[2];
    private boolean sfxStarted[] = new boolean[2];

    // music
    public static boolean musicEnabled;
    /**
     * Percentage from 0 to 100 in steps of 5; setMusicVolume applies it to a live player, and
     * playMusic applies it when a new player starts.
     */
    public static byte musicVolume;
    private Player musicPlayer = null;

    // vibration
    public static boolean vibrationEnabled;

    // menus
    public Menu menu = null;
    /**
     * menuW is 230, the canvas width less menuX on both sides; createMenu and drawMenuFrame both
     * use these values, so the frame and the Menu area line up.
     */
    public int menuX = 5;
    public int menuW = 240 - (2 * menuX);

    // sprite keys
    public Sprite[] sprites = null;

    /**
     * Set once the twelve images are loaded, so returning to the loading state does not reload
     * them.
     */
    public static boolean assetsLoaded = false;
    /**
     * Refreshed by showMainMenu. When it is false, main menu item 0 is hidden, and both wrapping
     * and the default selection start at 1.
     */
    public static boolean hasSaveGame;
    /**
     * Height of the HUD strip, the digit image height plus 6, set in initLevelValues; the grid is
     * drawn from this y downward.
     */
    public static int topMargin;

    // level data
    public static Image levelImage;
    /**
     * Used only by drawIntroLevel; levelCount is also stored as the first int of the settings
     * record.
     */
    public static int levelImageIndex;
    public static int levelCount;

    // move flags
    public static boolean POS_LEFT;
    /**
     * Snapshot of keyBits taken at the start of update, so each press is acted on in at most one
     * frame.
     */
    public static boolean POS_RIGHT;
    public static boolean POS_UP;
    public static boolean POS_DOWN;
    public static boolean POS_FIRE;

    // hud/grid values
    public static int livesLeft;
    public static int numberWidth;
    public static int numberHeight;
    public static int blockWidth;
    public static int blockHeight;
    public static int leftColumnX;
    public static int rightColumnX;
    public static int baseY;
    public static int stackX;
    /**
     * Row where the next pair is inserted, from 0 at the bottom to 11; up raises it and down
     * lowers it.
     */
    public static int cursorRow;
    /**
     * Pixel offset that animates the holder moving half a block. updateTimers steps it one pixel
     * toward 0, and update does nothing while it is non-zero.
     */
    public static int scrollOffset;
    public static int leftRailX;
    public static int rightRailX;
    /**
     * railColor is the outline shade of the holder rails; railColors and centerColors give the
     * inner shades drawn next to it.
     */
    public static int railColor = 0;
    public static int[] railColors = new int[]{16777206, 12764360, 9279137};
    public static int[] centerColors = new int[]{12764360, 8753310};
    public static int sparkX;
    public static int sparkY;
    public static int holderWidth;
    public static int holderHeight;
    public static int baseHeight;
    public static int markerWidth;
    public static int markerHeight;
    /**
     * Width of the background tile image; drawGameScreen steps by it in both directions, so the
     * tiles are treated as square.
     */
    public static int tileSize;
    public static int timerBarHeight;
    public static int currentLevel;
    /**
     * Milliseconds left before the pair drops by itself, counted down by 40 per frame from
     * dropTimerMax; it also sets the width of the timer bar.
     */
    public static int dropTimer;
    public static int dropTimerMax;
    /**
     * Set by updateTimers when dropTimer runs out, and consumed by the next update as if fire had
     * been pressed.
     */
    public static boolean NEED_BLOCK = false;
    /**
     * Cells still to clear this level. Every cleared block decrements it, and the level ends when
     * it reaches 0 or below once all animations are idle.
     */
    public static int cellsRemaining;
    /**
     * Two columns of 12 rows with index 0 at the bottom and -1979 for an empty cell. Values 0 to 8
     * are colours, 9 is the wildcard and 10 is the bomb, which are also frame numbers in
     * tileSprite.
     */
    public static int[][] board = new int[2][12];
    /**
     * The next stones for the left and right column, shown on either side of the holder and
     * inserted together on a drop.
     */
    public static int[] stoneQueue = new int[2];
    /**
     * False means the next update must scan both columns for matches; it stays false while each
     * scan finds one, so chained matches resolve one per column per frame.
     */
    public static boolean boardSettled;
    /**
     * -1 is idle. A left or right press sets it to 200, and updateTimers swaps the queued stones
     * when it reaches exactly 0 and then sets it back to -1.
     */
    public static int swapTimer;
    /**
     * Set to 200 on each drop; while it is above 0 the preview stones are hidden and lightning is
     * drawn.
     */
    public static int dropFlashTimer;
    /**
     * Blocks cleared so far in the current chain of matches; matchTiles adds it to the run length
     * to choose the multiplier, and it is reset when a scan finds nothing.
     */
    public static int comboCount;
    /**
     * The HUD strip above topMargin is repainted only while this is set; addPoints,
     * initLevelValues, game_start and hideNotify set it.
     */
    public static boolean hudDirty;
    /**
     * Swings between -2 and 2 one step per update; wobbleDir 2 counts up and any other value
     * counts down.
     */
    public static int wobble;
    public static int wobbleDir;
    public static int game_score;
    /**
     * Set to 240 by a run worth six or more and counted down by 40 per frame, which switches the
     * grid background between a flat fill and the images[5] tiles.
     */
    public static int flashTimer;
    /**
     * Set to 400 by every match; while it is above 0, drawGameScreen offsets the board by a random
     * -1 to 1 pixels in each direction.
     */
    public static int shakeTimer;

    // palettes for the block tiles
    public static int[] tileEdgeColors = new int[]{4230431, 2066829, 6362449, 1397089, 9248627, 9264415, 4088085, 6366485, 5581600, 7763574, 0};
    /**
     * Each palette has 11 entries indexed by block type 0 to 10, and game_loadSprites paints tile
     * i with entry i of each.
     */
    public static int[] tileFillColors = new int[]{10543762, 9623010, 10953870, 2396071, 14848710, 14862738, 7317284, 10959652, 5384730, 14474460,
            2960685};
    public static int[] tileInnerColors = new int[]{12119979, 11265519, 12991663, 3977414, 15707095, 15718827, 9356860, 12996924, 7816240, 15395562,
            6974058};
    public static int[] tileShadeColors = new int[]{4230431, 2066829, 6362449, 1397089, 9248627, 9264415, 4088085, 6366485, 5581600, 7763574, 0};

    // score pop ups
    public static int[] popupX = new int[20];
    /**
     * Twenty parallel popup slots; a slot is free when popupX holds -1979. createPopup sets life
     * to 15, and each paint moves a popup up 2 px and takes one life.
     */
    public static int[] popupY = new int[20];
    public static int[] popupPoints = new int[20];
    public static int[] popupMultiplier = new int[20];
    public static int[] popupLife = new int[20];

    // info screen paging
    public Vector infoLines;
    /**
     * infoLinesPerPage and infoPageCount are computed when the help item is chosen; infoPage runs
     * from 0 to infoPageCount - 1.
     */
    public int infoLinesPerPage;
    public int infoPage;
    public int infoPageCount;

    // menu and item indices
    public static int menuIndex;
    /**
     * Row selected on the options screens, 0 to 4 in the order drawOptionDisplay draws them.
     * menuIndex is shared by the main and pause menus, so each entry point resets it.
     */
    public static int optionIndex;
    /**
     * The text order given in the constructor fixes the index each item has in selectMainMenuItem
     * and selectPauseMenuItem.
     */
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;

    // block tiles strip and its sprite
    public Image tiles = null;
    /**
     * One row of 11 frames cut from tiles, so setFrame takes a block value directly.
     */
    public Sprite tileSprite = null;

    /**
     * Loads images one by one, updating loadedIndex and forcing a repaint and serviceRepaints
     * before each load so the progress bar advances. A missing or broken image leaves its slot
     * null without any message.
     */
    private void loadImages(byte[] ids) {
        int length = ids.length;
        imageCount = length;
        for (int i = 0; i < length; i++) {
            loadedIndex = i;
            repaintScreen();
            serviceRepaints();
            // Collects garbage before each decode so the previous image's temporary memory is
            // freed before the next allocation.
            System.gc();
            try {
                images[ids[i]] = Image.createImage("/" + ids[i] + ".png");
            } catch (Exception e) {
            }
        }
    }

    private void initAssets() {
        // starts menu music before assets finish loading
        startMenuMusic();
        // Ids 0 to 11 fill every slot of images, so the other code can index any of the twelve
        // once assetsLoaded is true.
        loadImages(new byte[]{0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b});
        // Set even when some loads failed, because loadImages swallows each exception.
        assetsLoaded = true;
    }

    /**
     * Reads the resource "/s.b", laid out as an int count followed by that many pairs of UTF
     * strings (key, value). It scans linearly and returns the first matching value trimmed. A
     * missing key, a count of zero, a missing resource or a read error all give null, because
     * exceptions are caught as Throwable.
     */
    private String lookupString(String key) {
        DataInputStream dis = null;
        InputStream is = null;

        try {
            is = this.getClass().getResourceAsStream("/s.b");
            dis = new DataInputStream(is);

            int size = dis.readInt();
            // Stops after count pairs; a key beyond the count or a count of 0 falls through to the
            // null at the end.
            while (size > 0) {
                String name = dis.readUTF();
                String value = dis.readUTF();
                if (name.equals(key)) {
                    return value.trim();
                }
                size--;
            }
        } catch (Throwable e) {
            return null;
        } finally {
            // Only the raw stream is closed; the early return inside the loop still passes through
            // this finally block.
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable e) {
                }
            }
        }
        return null;
    }

    /**
     * A null result is not cached, as the table can't hold it, so a missing key is looked up again.
     */
    private String cachedString(String key) {
        // A key is only in the table after a non-null lookup, so a hit always returns a value that
        // was found.
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        String s = lookupString(key);
        if (s != null) {
            stringCache.put(key, s);
        }
        return s;
    }

    /**
     * Maps effect index 0, 1 or 2 to a WAV resource. Any other index gives an empty path, which
     * makes createPlayer fail inside playSfx's catch, so nothing plays.
     */
    private static String game_sfx(int index) {
        if (index == 0) {
            return "/p.wav";
        }
        if (index == 1) {
            return "/e.wav";
        }
        if (index == 2) {
            return "/b.wav";
        }
        return "";
    }

    /**
     * Called when a sound option changes: stops the music, then tries effect 0 at priority 0 with
     * the new settings. playSfx returns at once if sound is off or any effect is still marked
     * started.
     */
    private void resetSound() {
        stopMusic();
        playSfx(0, 0, 0);
    }

    /**
     * Starts the menu tune only when no player is in the STARTED state, so repeated calls from
     * showMainMenu do not restart it. A loop count of -1 makes the MIDI player loop indefinitely.
     */
    private void startMenuMusic() {
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    /**
     * Greedy word wrap on spaces. Each word is measured with font and adds its width plus 7 px for
     * the gap. A word that would pass maxWidth, or a standalone "\n" token, closes the current
     * line before that word. For example, with maxWidth 214 and words 100 and 110 px wide, the
     * running width after the first is 107, and 107 + 110 exceeds 214, so the second word starts a
     * new line.
     */
    private static Vector wrapText(String s, int maxWidth) {
        Vector lines = new Vector();

        int w = 0;

        int oldStart = 0;
        int start = 0;
        int end = 0;
        // The appended space gives the last word a delimiter, so indexOf finds it and the final
        // check at the end picks it up.
        s += " ";
        while ((end = s.indexOf(" ", start)) != -1) {

            int len = font.stringWidth(s.substring(start, end));
            // A newline counts only when it stands alone between spaces; one glued to a word is
            // measured as part of that word.
            if (w + len > maxWidth || s.substring(start, end).equals("\n")) {
                // Pieces that are only whitespace are dropped, so several "\n" tokens in a row do
                // not produce empty lines.
                if (!s.substring(oldStart, start).trim().equals("")) {
                    lines.addElement(s.substring(oldStart, start));
                }
                // A "\n" token is dropped by starting the next line after it, while an overflowing
                // word starts the next line itself.
                if (s.substring(start, end).equals("\n")) {
                    oldStart = end;
                } else {
                    oldStart = start;
                }

                w = 0;
            }
            start = end + 1;
            // Adds the width of the word just passed plus the gap even right after a break, so the
            // new line's width includes that first word.
            w += len + 7;

        }
        if (!s.substring(oldStart, start).trim().equals("")) {
            lines.addElement(s.substring(oldStart, start));
        }

        return lines;
    }

    // convenience: draw text centered horizontally within current clip
    private static void chef_drawString(String str, int y, Graphics g) {
        // Centres within the current clip, so callers set the clip to the box they want the text
        // centred in.
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(str)) / 2;
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // center a string using the canvas width
    private static void chef_drawString(String str, int y, Graphics g, Canvas parent) {
        // Adds the clip x to the canvas width before halving, so the text is centred on the canvas
        // only when the clip starts at 0.
        int x = (g.getClipX() + parent.getWidth() - font.stringWidth(str)) / 2;
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // draw text flush left inside current clip
    private static void chef_drawLString(String str, int y, Graphics g) {
        // Three pixels of padding from the clip's left edge; chef_drawRString keeps the same
        // padding on the right.
        int x = g.getClipX() + 3;
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // draw text flush right inside current clip
    private static void chef_drawRString(String str, int y, Graphics g) {
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(str) - 3);
        g.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    // draw a numeric string using the 0-9 digit sprites
    private void chef_drawNumber(String number, int x, int y, Graphics g) {
        // images[0] is a strip of ten equal digit frames, 0 to 9 from left to right. Each digit is
        // drawn by clipping to one frame at x and drawing the strip shifted left by index frames.
        // For example, with an 80 px strip each frame is 8 px wide, so "12" draws 1 at x and then
        // 2 at x + 9 with the strip at x + 9 - 16.
        Image n = images[0];
        int w = images[0].getWidth() / 10;
        int h = images[0].getHeight();
        int index = 0;

        for (int c = 0; c < number.length(); c++) {
            if ((index = "0123456789".indexOf(number.charAt(c))) < 0) {
                // Characters other than digits leave a 3 px gap and draw nothing.
                x += 3;
            } else {
                // The clip is left on the last digit drawn, so callers reset it before drawing
                // anything else.
                g.setClip(x, y, w, h);
                g.drawImage(n, x - w * index, y, Graphics.LEFT | Graphics.TOP);
                x += w + 1;
            }
        }
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars by hand. A lead byte below 0xE0
     * takes one continuation byte and any higher lead takes two. For example, bytes C3 A9 give
     * (0x03 << 6) | 0x29 = 0xE9. The char array is sized to the byte count, which is enough
     * because each char consumes at least one byte.
     */
    private static String decodeUtf8(byte[] data) {
        int length = data.length;
        char[] chars = new char[length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            int ch = data[i] & 0xff;
            if (ch >= 128) {
                if (ch < 224) {
                    i++;
                    ch = (ch & 0x1f) << 6 | data[i] & 0x3f;
                } else {
                    i++;
                    int high = (ch & 0xf) << 12 | (data[i] & 0x3f) << 6;
                    i++;
                    ch = high | data[i] & 0x3f;
                    // skip the byte order mark
                    if (ch == 0xFEFF) {
                        continue;
                    }
                }
            }
            chars[count++] = (char) ch;
        }
        return new String(chars, 0, count);
    }

    /**
     * Frame loop. Each state that keeps animating calls callSerially again, so the loop stops as
     * soon as a branch returns or breaks without doing so.
     */
    public final void run() {
        Thread.yield();

        // If less than 40 ms have passed since the last processed frame, the call only reschedules
        // itself. Timers subtract a fixed 40 per processed frame, so every frame counts as 40 ms
        // whatever the real interval was.
        if ((System.currentTimeMillis() - lastFrameTime) < 40) {
            Display.getDisplay(StackItMidlet.instance).callSerially(this);
            return;
        }

        // stop the loop while another screen is shown
        if (Display.getDisplay(StackItMidlet.instance).getCurrent() != this) {
            return;
        }

        switch (currentSubState) {

            case STATE_SPLASH_INTRO:
                // 3000 counted down by 40 lasts 75 frames, after which the next image is loaded
                // and the timer is rearmed for the next state.
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    backgroundImage = null;
                    System.gc();
                    backgroundImage = loadImage("/p.png");
                    currentSubState = STATE_DEMO_INTRO;
                    stateTimer = 3000;
                    repaintScreen();
                }
                Display.getDisplay(StackItMidlet.instance).callSerially(this);

                break;

            case STATE_DEMO_INTRO:
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    backgroundImage = null;
                    System.gc();
                    backgroundImage = loadImage("/s.png");
                    currentSubState = STATE_LOADING;
                    stateTimer = 3000;
                    repaintScreen();
                }
                Display.getDisplay(StackItMidlet.instance).callSerially(this);

                break;

            case STATE_MAIN_GAME:
                // let game update handle gameplay
                updateFrame();
                repaintScreen();
                Display.getDisplay(StackItMidlet.instance).callSerially(this);

                break;

            case STATE_LEVEL_READY:
                repaintScreen();
                Display.getDisplay(StackItMidlet.instance).callSerially(this);

                break;

            case STATE_LOADING:
                // Loading happens synchronously inside this frame, so the loading screen's
                // progress comes from the repaints forced inside loadImages.
                if (assetsLoaded == false) {
                    startMenuMusic();
                    initAssets();
                }

                // wait in loading screen before showing menu
                if (stateTimer > 0) {
                    stateTimer -= 40;
                    Display.getDisplay(StackItMidlet.instance).callSerially(this);

                    break;
                }
                // showMainMenu schedules the next run itself, so this path returns without
                // updating lastFrameTime.
                showMainMenu();

                return;
            default:
                break;
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * The flags are true only while key_start is set. Soft keys match by raw code, and the other
     * keys match either their keypad number or the game action found in keyPressed.
     */
    private static void updateKeyState(int code) {
        LSK_FIRST = (key_start && Math.abs(code) == Math.abs(-6));
        RSK_FIRST = (key_start && Math.abs(code) == Math.abs(-7));
        FIRE_FIRST = (key_start && (code == KEY_NUM5 || gameAction == FIRE));
        LEFT_FIRST = (key_start && (code == KEY_NUM4 || gameAction == LEFT));
        RIGHT_FIRST = (key_start && (code == KEY_NUM6 || gameAction == RIGHT));
        UP_FIRST = (key_start && (code == KEY_NUM2 || gameAction == UP));
        DOWN_FIRST = (key_start && (code == KEY_NUM8 || gameAction == DOWN));
    }

    /**
     * 9999 matches no keypad number and no game action, so every flag becomes false even while
     * key_start is still true.
     */
    private void consumeKey() {
        keyCode = 9999;
        gameAction = 9999;
        updateKeyState(9999);
    }

    /**
     * Clears the stored key and flags, repaints and schedules run. Because keyPressed calls
     * handleGameKey right after handleMenuKey, the cleared gameAction leaves the game handler
     * matching only keypad numbers for the same press.
     */
    private void resetKeysAndRepaint() {
        consumeKey();
        repaint();
        Display.getDisplay(StackItMidlet.instance).callSerially(this);
    }

    /**
     * In play, a press only sets bits in keyBits for update to act on; in the interstitial states,
     * it performs the transition directly.
     */
    private void handleGameKey(int code) {
        updateKeyState(code);
        switch (currentSubState) {
            case STATE_MAIN_GAME:
                // diagonal keys set two directions at once
                if (code == KEY_NUM9) {
                    keyBits = keyBits | 0x40 | 0x20;
                    keyBits &= ~6;
                } else if (code == KEY_NUM3) {
                    keyBits = keyBits | 2 | 0x20;
                    keyBits &= ~0x44;
                } else if (code == KEY_NUM7) {
                    keyBits = keyBits | 0x40 | 4;
                    keyBits &= ~0x22;
                } else if (code == KEY_NUM1) {
                    keyBits = keyBits | 2 | 4;
                    keyBits &= ~0x60;
                } else if (code != KEY_NUM8 && gameAction != DOWN) {
                    if (code != KEY_NUM2 && gameAction != UP) {
                        if (code != KEY_NUM4 && gameAction != LEFT) {
                            if (code != KEY_NUM6 && gameAction != RIGHT) {
                                if (code == KEY_NUM5 || gameAction == FIRE) {
                                    keyBits += 0x100;
                                }
                            } else {
                                keyBits |= 0x20;
                                keyBits &= ~4;
                            }
                        } else {
                            keyBits |= 4;
                            keyBits &= ~0x20;
                        }
                    } else {
                        keyBits |= 2;
                    }
                } else {
                    keyBits |= 0x40;
                }
                // Either soft key during play opens the pause menu.
                if (!LSK_FIRST && !RSK_FIRST) {
                    break;
                }
                showSubMenu();
                return;
            case STATE_NEXT_LEVEL:
                // currentLevel was already incremented by updateTimers, so startLevel builds the
                // next level.
                if (!RSK_FIRST && !FIRE_FIRST) {
                    break;
                }
                startLevel();
                repaintScreen();
                Display.getDisplay(StackItMidlet.instance).callSerially(this);
                return;
            case STATE_LIFE_LOST:
                // Fire resets the board, timers and cells remaining for the same level and resumes
                // play without the ready banner; score and lives are kept.
                if (FIRE_FIRST) {
                    initLevelValues();
                    currentSubState = STATE_MAIN_GAME;
                    resetKeysAndRepaint();
                    return;
                }
                break;
            case STATE_LEVEL_READY:
                if (FIRE_FIRST) {
                    currentSubState = STATE_MAIN_GAME;
                    resetKeysAndRepaint();
                    return;
                }
                break;
            case STATE_PAUSED:
                if (!RSK_FIRST && !FIRE_FIRST) {
                    break;
                }
                // Sprites are freed before startLevel, which rebuilds them through
                // initLevelValues, so the board is redrawn from a fresh level setup.
                releaseBuffers();
                startLevel();
                repaintScreen();
                Display.getDisplay(StackItMidlet.instance).callSerially(this);
                return;
            case STATE_GAME_OVER:
                if (!RSK_FIRST && !FIRE_FIRST) {
                    break;
                }
                releaseBuffers();
                // Game over always removes the saved game, so the continue entry disappears.
                game_delete_save();
                createMenu();
                // The Menu screen is shown only when the score qualifies. showMainMenu runs either
                // way, so the canvas is already in the main-menu state when it becomes current
                // again.
                if (menu.isHighScore(game_score)) {
                    menu.insertScore(game_score);
                    Display.getDisplay(StackItMidlet.instance).setCurrent(menu);
                    menu.show();
                    Thread.yield();
                } else {
                    menu = null;
                    collectGarbage();
                }
                showMainMenu();
                // Set after showMainMenu. Since the save was just deleted, this normally selects
                // index 1.
                menuIndex = hasSaveGame ? 0 : 1;
                return;
            default:
                break;
        }
    }

    private void refreshKeyState(int code) {
        updateKeyState(code);
    }

    /**
     * Soft-key codes are not passed to getGameAction, so for them gameAction stays 9999 and only
     * the raw code identifies them.
     */
    public final void keyPressed(int code) {
        key_start = true;
        keyCode = code;
        gameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            gameAction = getGameAction(keyCode);
        }
        // The menu handler runs first. A state it sets is what handleGameKey's switch sees for the
        // same press.
        handleMenuKey(keyCode);
        handleGameKey(keyCode);
    }

    /**
     * Runs after key_start is cleared but before the flags are recomputed, so FIRE_FIRST still
     * holds its value from the press.
     */
    private void handleKeyReleased(int code) {
        switch (currentSubState) {
            case STATE_SPLASH_INTRO:
            case STATE_DEMO_INTRO:
            case STATE_LOADING:
                if (FIRE_FIRST) {
                    stateTimer = 0;
                    return;
                }
                break;
            case STATE_SOUND_PROMPT:
                // Code -6 turns music and effects on and -7 turns them off; either choice is saved
                // and starts the splash sequence with a fresh 3000 ms timer.
                if (Math.abs(code) == Math.abs(-6)) {
                    musicEnabled = true;
                    soundEnabled = true;
                    option_save();
                    currentSubState = STATE_SPLASH_INTRO;
                    stateTimer = 3000;
                }
                if (Math.abs(code) == Math.abs(-7)) {
                    musicEnabled = false;
                    soundEnabled = false;
                    option_save();
                    currentSubState = STATE_SPLASH_INTRO;
                    stateTimer = 3000;
                }
                // Any other released key leaves the prompt up but still repaints and restarts the
                // loop.
                resetKeysAndRepaint();
                return;
            default:
                break;
        }
    }

    /**
     * Acts on the item at menuIndex. Items that hand the display to another screen set
     * currentSubState to 0, which tells handleMenuKey not to repaint the canvas.
     */
    private void selectMainMenuItem() {
        if (menuIndex == 0) {
            stopMusic();
            // No return follows, so the later checks run but cannot match; game_load leaves the
            // state at level ready.
            game_load();
        }
        if (menuIndex == 1) {
            stopMusic();
            restart();
            return;
        }
        if (menuIndex == 2) {
            infoLines = null;
            System.gc();
            readResource("/ins.d");
            // Lines per page fit the 307 px height less two rows, minus one. For example, with
            // rowHeight 15 that is 277 / 15 - 1 = 17, and 40 lines then need 40 / 17 = 2 pages
            // plus one for the 6 left over, so 3 pages.
            int rowHeight = lineHeight + 1;
            infoLinesPerPage = (307 - 2 * rowHeight) / rowHeight - 1;
            // An empty or missing help resource leaves textBuffer empty, giving no lines and a
            // page count of 0.
            infoLines = wrapText(textBuffer.toString(), 214);
            infoPageCount = infoLines.size() / infoLinesPerPage + (infoLines.size() % infoLinesPerPage > 0 ? 1 : 0);
            infoPage = 0;
            currentSubState = STATE_HELP_VIEW;
            return;
        }
        if (menuIndex == 3) {
            currentSubState = STATE_OPTIONS_MENU;
            return;
        }
        if (menuIndex == 4) {
            // State 0 stops the canvas loop while the Menu screen is current; returnToMenu brings
            // the canvas back.
            currentSubState = 0;
            createMenu();
            Display.getDisplay(StackItMidlet.instance).setCurrent(menu);
            menu.show();
            Thread.yield();
            return;
        }
        if (menuIndex == 5) {
            currentSubState = 0;
            StackItMidlet.quitApp();
        }
    }

    /**
     * menuIndex follows the order of pauseMenuItems: resume, restart from level 0, options during
     * play, then save and leave.
     */
    private void selectPauseMenuItem() {
        if (menuIndex == 0) {
            currentSubState = STATE_MAIN_GAME;
            repaintScreen();
            Display.getDisplay(StackItMidlet.instance).callSerially(this);
        }
        if (menuIndex == 1) {
            releaseBuffers();
            currentLevel = 0;
            // game_start also sets currentLevel to 0, starts a new score with 3 lives and shows
            // the ready banner.
            game_start();
            repaintScreen();
            Display.getDisplay(StackItMidlet.instance).callSerially(this);
        }
        if (menuIndex == 2) {
            currentSubState = STATE_GAME_OPTIONS;
            repaintScreen();
            Display.getDisplay(StackItMidlet.instance).callSerially(this);
        }
        if (menuIndex == 3) {
            // The game is saved before the sprites are released. Once the save succeeds,
            // showMainMenu finds the save, so the continue entry (index 0) is selected.
            game_save();
            releaseBuffers();
            stopMusic();
            showMainMenu();
            menuIndex = hasSaveGame ? 0 : 1;
        }
    }

    private void handleMenuKey(int code) {
        updateKeyState(code);
        switch (currentSubState) {
            case STATE_MAIN_MENU:
                if (UP_FIRST) {
                    // Upward wrap goes from the first visible item (0, or 1 without a save) to the
                    // last item. Downward wrap below returns to that same first visible item.
                    if (menuIndex > (hasSaveGame ? 0 : 1)) {
                        menuIndex--;
                    } else {
                        menuIndex = mainMenuItems.size() - 1;
                    }
                    resetKeysAndRepaint();
                    return;
                }
                if (DOWN_FIRST) {
                    menuIndex = menuIndex < mainMenuItems.size() - 1 ? menuIndex + 1 : hasSaveGame ? 0 : 1;
                    resetKeysAndRepaint();
                    return;
                }
                if (FIRE_FIRST) {
                    selectMainMenuItem();
                    // selectMainMenuItem sets state 0 when another screen took the display; in
                    // that case no repaint or rescheduling is done here.
                    if (currentSubState != 0) {
                        resetKeysAndRepaint();
                        return;
                    }
                }
                break;
            case STATE_OPTIONS_MENU:
            case STATE_GAME_OPTIONS:
                // Up and down do not return, so the later checks still run for the same press, but
                // the press sets only one direction flag.
                if (UP_FIRST) {
                    if (optionIndex > 0) {
                        optionIndex--;
                    } else {
                        optionIndex = 4;
                    }
                    resetKeysAndRepaint();
                }
                if (DOWN_FIRST) {
                    if (optionIndex < 4) {
                        optionIndex++;
                    } else {
                        optionIndex = 0;
                    }
                    resetKeysAndRepaint();
                }
                if (RIGHT_FIRST) {
                    // Right, left and fire all toggle the on/off rows. Right and left step the
                    // volumes by 5, stopping at 0 and 100, and fire leaves the volumes unchanged.
                    if (optionIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (currentSubState == STATE_OPTIONS_MENU) {
                            startMenuMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (optionIndex == 3) {
                        soundEnabled = !soundEnabled;
                        resetSound();
                    }
                    if (optionIndex == 4) {
                        if (sfxVolume < 100) {
                            sfxVolume += 5;
                        }
                        resetSound();
                    }
                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    resetKeysAndRepaint();
                }
                if (LEFT_FIRST) {
                    if (optionIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (currentSubState == STATE_OPTIONS_MENU) {
                            startMenuMusic();
                        }
                    }
                    if (optionIndex == 2) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (optionIndex == 3) {
                        soundEnabled = !soundEnabled;
                    }
                    if (optionIndex == 4) {
                        if (sfxVolume > 0) {
                            sfxVolume -= 5;
                        }
                        resetSound();
                    }
                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                    }
                    resetKeysAndRepaint();
                }
                if (FIRE_FIRST) {
                    if (optionIndex == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    if (optionIndex == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (currentSubState == STATE_OPTIONS_MENU) {
                            startMenuMusic();
                        }
                    }
                    if (optionIndex == 3) {
                        soundEnabled = !soundEnabled;
                    }
                    resetKeysAndRepaint();
                }
                // Whichever options screen was open, selection returns to its caller: the main
                // menu with the options entry (index 3) selected, or the pause menu.
                if (LSK_FIRST) {
                    // discard changes by reloading the stored options
                    stopMusic();
                    options_load();
                    if (currentSubState == STATE_OPTIONS_MENU) {
                        menuIndex = 3;
                        showMainMenu();
                    }
                    if (currentSubState == STATE_GAME_OPTIONS) {
                        showSubMenu();
                    }
                    resetKeysAndRepaint();
                }
                if (RSK_FIRST) {
                    // Writes the current options to record 1 of store "A", then returns to the
                    // screen the options were opened from.
                    option_save();
                    if (currentSubState == STATE_OPTIONS_MENU) {
                        menuIndex = 3;
                        showMainMenu();
                    }
                    if (currentSubState == STATE_GAME_OPTIONS) {
                        showSubMenu();
                        return;
                    }
                }
                break;
            case STATE_SCORE_ENTRY:
                // Any key in this state hands the display to a new Menu screen.
                currentSubState = 0;
                createMenu();
                Display.getDisplay(StackItMidlet.instance).setCurrent(menu);
                menu.show();
                Thread.yield();
                break;
            case STATE_HELP_VIEW:
                if (DOWN_FIRST) {
                    // Paging stops at both ends instead of wrapping; an extra press at either end
                    // does nothing.
                    if (infoPage < infoPageCount - 1) {
                        infoPage++;
                        resetKeysAndRepaint();
                        return;
                    }
                    break;
                }
                if (UP_FIRST) {
                    if (infoPage > 0) {
                        infoPage--;
                        resetKeysAndRepaint();
                        return;
                    }
                    break;
                }
                if (!FIRE_FIRST && !LSK_FIRST) {
                    break;
                }
                // Leaving help reselects its menu entry, index 2.
                menuIndex = 2;
                showMainMenu();
                resetKeysAndRepaint();
                return;
            case STATE_PAUSE_MENU:
                if (UP_FIRST) {
                    // The pause menu wraps in both directions, and showSubMenu always opens it on
                    // item 0.
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = pauseMenuItems.size() - 1;
                    }
                    resetKeysAndRepaint();
                }
                if (DOWN_FIRST) {
                    if (menuIndex < pauseMenuItems.size() - 1) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                    resetKeysAndRepaint();
                }
                if (FIRE_FIRST) {
                    selectPauseMenuItem();
                    resetKeysAndRepaint();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the bits a matching press set: releasing 9 clears down and right (0x60), 3 clears up
     * and right (0x22), 7 clears down and left (0x44) and 1 clears up and left (6).
     */
    public final void keyReleased(int code) {
        gameAction = 9999;
        if (Math.abs(code) != Math.abs(-6) && Math.abs(code) != Math.abs(-7)) {
            gameAction = getGameAction(code);
        }
        if (code == KEY_NUM9) {
            keyBits &= ~0x60;
        } else if (code == KEY_NUM3) {
            keyBits &= ~0x22;
        } else if (code == KEY_NUM7) {
            keyBits &= ~0x44;
        } else if (code == KEY_NUM1) {
            keyBits &= ~6;
        } else if (code != KEY_NUM8 && gameAction != DOWN) {
            if (code != KEY_NUM2 && gameAction != UP) {
                if (code != KEY_NUM4 && gameAction != LEFT) {
                    if (code != KEY_NUM6 && gameAction != RIGHT) {
                        if (code == KEY_NUM5 || gameAction == FIRE) {
                            keyBits &= ~0x100;
                        }
                    } else {
                        keyBits &= ~0x20;
                    }
                } else {
                    keyBits &= ~4;
                }
            } else {
                keyBits &= ~2;
            }
        } else {
            keyBits &= ~0x40;
        }
        // key_start is cleared before handleKeyReleased so that handler still sees the press-time
        // flags; refreshKeyState then recomputes them, all false.
        key_start = false;
        handleKeyReleased(code);
        refreshKeyState(code);
    }

    /**
     * Draws a jagged line by stepping along the longer axis in 8.8 fixed point. Every few steps (a
     * random count below lightness), it draws a segment from the last point to the current
     * position jittered by -3 to 3 px. For example, from (0,0) to (100,20) there are 100 steps,
     * with skx = 256 (1 px) and sky = 51 (about 0.2 px) per step. The two points must differ,
     * since steps of 0 would divide by zero.
     */
    private static void drawLightning(Graphics g, int lightness, int startx, int starty, int endx, int endy) {
        int distx = endx - startx;
        int disty = endy - starty;
        int steps = (Math.abs(distx) > Math.abs(disty)) ? Math.abs(distx) : Math.abs(disty);
        int nc = chef_getAbsRndNumber(lightness);
        //distance/totalSteps..precision shift
        int skx = ((((distx << 8) << 8) / (steps << 8)));
        int sky = ((((disty << 8) << 8) / (steps << 8)));
        int sx = startx << 8;
        int sy = starty << 8;
        g.drawLine(startx, starty, startx, starty);
        for (int l = 1; l <= steps; l++) {
            sx += skx;
            sy += sky;
            if (nc > 0) {
                nc--;
            } else {
                nc = chef_getAbsRndNumber(lightness);
                int newx = (sx >> 8) + chef_getRndNumber(4);
                int newy = (sy >> 8) + chef_getRndNumber(4);
                g.drawLine(startx, starty, newx, newy);
                startx = newx;
                starty = newy;
            }
        }
    }

    private void repaintScreen() {
        repaint();
    }

    /**
     * Draws only the splash, demo, loading and sound-prompt states; paint calls it last, so these
     * screens cover anything drawn before.
     */
    private void paint_splash(Graphics g) {
        switch (currentSubState) {
            case STATE_SPLASH_INTRO:
            case STATE_DEMO_INTRO:
                g.setColor(0x00000000);
                g.fillRect(0, 0, 240, 307);
                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 240 / 2, 307 / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;

            case STATE_LOADING:
                g.setColor(0x00000000);
                g.fillRect(0, 0, 240, 307);

                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, 240 / 2, 307 / 2, Graphics.HCENTER | Graphics.VCENTER);
                }

                // The bar is drawn while loading is in progress, with width loadedIndex /
                // (imageCount - 1) of 240 in 8.8 fixed point. For example, with index 5 of 12, (5
                // << 16) / (11 << 8) = 116, and 116 * 61440 >> 16 = 108 px.
                if (imageCount > 0 && loadedIndex < imageCount - 1) {

                    g.setColor(0x00000000);
                    g.fillRect(0, 307 - lineHeight - 2, 240, lineHeight + 2);

                    // progress bar width in 8.8 fixed point
                    int progress = (loadedIndex << 8 << 8) / ((imageCount - 1) << 8) * (240 << 8) >> 8 >> 8;

                    g.setColor(HIGHLIGHT_COLOR);
                    g.fillRect(0, 307 - lineHeight - 2, progress, lineHeight + 2);
                    g.setColor(0x00000000);

                    // The label is drawn across the whole width and then again clipped to the
                    // filled part of the bar.
                    chef_drawString(lookupString("37"), 307 - lineHeight - 1, g, this);
                    g.setClip(0, 0, progress, 307);

                    g.setColor(0);
                    chef_drawString(lookupString("37"), 307 - lineHeight - 1, g, this);

                    g.setColor(0x00000000);
                    g.drawRect(0, 307 - lineHeight - 2, 240, lineHeight + 2);
                }

                break;

            case STATE_SOUND_PROMPT:
                g.setColor(0x00000000);
                g.fillRect(0, 0, 240, 307);
                g.setColor(0x00ffffff);
                // Centred prompt, with the two soft-key labels drawn flush left and flush right on
                // the bottom row, matching the -6 and -7 handling in handleKeyReleased.
                chef_drawString(lookupString("42"), (307 - lineHeight) / 2, g);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("43"));
                chef_drawLString(textBuffer.toString(), 307 - lineHeight - 1, g);
                textBuffer.setLength(0);
                textBuffer.append(lookupString("44"));
                chef_drawRString(textBuffer.toString(), 307 - lineHeight - 1, g);
                return;
            default:
                break;
        }
    }

    /**
     * Draws menu overlays. The pause menu and in-game options skip drawBackground because
     * paint_game has already drawn the board under them.
     */
    private void paint_menu(Graphics g) {
        switch (currentSubState) {
            case STATE_MAIN_MENU:
                drawBackground(g);
                drawMainMenu(g);
                return;

            case STATE_OPTIONS_MENU:
                drawBackground(g);
                drawOptionDisplay(g);
                break;

            case STATE_HELP_VIEW:
                drawBackground(g);
                drawHelp(g);
                return;

            case STATE_PAUSE_MENU:
                drawPauseMenu(g);
                return;

            case STATE_GAME_OPTIONS:
                drawOptionDisplay(g);
                return;

            case STATE_LEVEL_INFO:
                drawIntroLevel(g);
                return;
            default:
                break;
        }
    }

    //command bar

    private void tab_blank(Graphics g, String s, boolean left) {
        // Draws a 96 px tab on the bottom row, either at x 0 or at x 144 so it ends at the right
        // edge. The clip is left set to the tab.
        int height = lineHeight + 2;
        int offset = left ? 0 : 144;
        g.setClip(0, 0, 240, 307);

        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(offset, 307 - height, 96, height);
        g.setClip(offset, 307 - height, 96, height);
        g.setColor(0x00000000);
        chef_drawString(s.toLowerCase(), 307 - height + 1, g);
        g.setColor(0x00000000);
        g.drawRect(offset, 307 - height, 95, height - 1);
    }

    private void tab_left(Graphics g) {
        tab_blank(g, lookupString("29"), true);
    }

    //title bar

    private void paint_banner(Graphics g, String s) {
        // Centres a one-row banner in the area below the HUD. For example, with lineHeight 14 and
        // topMargin 16 the text row starts at (307 - 14 + 16) / 2 = 154.
        int mo = (307 - lineHeight + topMargin) / 2;
        g.setColor(0x00000000);
        g.drawRect(panelX - 2, mo - 2, 240 - panelInset + 3, lineHeight + 3);
        g.drawRect(panelX - 1, mo - 3, 240 - panelInset + 1, lineHeight + 5);

        g.setColor(PANEL_COLOR);
        g.setClip(0, 0, 240, 307);
        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(panelX, mo - 1, 240 - panelInset, lineHeight + 2);
        g.setColor(0x00E78F0E);
        g.drawLine(panelX, mo - 1, 240 - panelX - 1, mo - 1);
        g.setColor(0x00000000);
        chef_drawString(s.toLowerCase(), mo, g);
    }

    private void drawBackground(Graphics g) {
        // Besides clearing the screen, this sets the panel geometry that every menu, row and
        // banner painter uses.
        panelX = 48;
        panelInset = panelX * 2;
        g.setClip(0, 0, 240, 307);
        g.setColor(0x00000000);
        g.fillRect(0, 0, 240, 307);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 240 / 2, 307 / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private void paint_row(Graphics g, String label, int y, int x, int w) {
        // Writes the title row's label flush left with PANEL_COLOR over the dark title strip,
        // clipped to the panel width.
        g.setClip(x, 0, w, 307);
        textBuffer.setLength(0);
        textBuffer.append(label.toLowerCase());
        g.setColor(PANEL_COLOR);
        chef_drawLString(textBuffer.toString(), y + 1, g);
    }

    private void paint_two_row(Graphics g, String label, int y) {
        paint_row(g, label, y, panelX, 240 - panelInset);
    }

    private void paint_row_color(Graphics g, String text, int row, boolean flag) {
        // The selected row gets the highlight fill; other rows get the panel fill. Both draw a
        // separator line under the centred text.
        if (flag) {
            g.setColor(HIGHLIGHT_COLOR);
            g.fillRect(panelX, row - 2, 240 - panelInset, lineHeight + 2);
            g.setColor(0x00E78F0E);
            g.drawLine(panelX, row - 2, 240 - panelX - 1, row - 2);
            g.setColor(0x00000000);
        } else {
            g.setColor(PANEL_COLOR);
            g.fillRect(panelX, row - 1, 240 - panelInset, lineHeight + 1);
            g.setColor(0x00E6F5F3);
            g.drawLine(panelX, row - 2, 240 - panelX - 1, row - 2);
            g.setColor(0);
        }
        chef_drawString(text.toLowerCase(), row, g);
        g.setColor(0x00000000);
        g.drawLine(panelX, row + lineHeight, 240 - panelX, row + lineHeight);
    }

    /**
     * Label flush left and value flush right on one row; the clip is restored between them because
     * chef_drawLString itself does not change it.
     */
    private void paint_line(Graphics g, String label, String text, int row, boolean flag) {
        g.setClip(panelX, 0, 240 - panelInset, 307);
        g.setColor(0x00E6F5F3);
        g.drawLine(panelX, row - 1, 240 - panelX - 1, row - 1);
        g.setColor(0x00000000);
        if (flag) {
            g.setColor(HIGHLIGHT_COLOR);
            g.fillRect(panelX, row - 1, 240 - panelInset, lineHeight + 1);
            g.setColor(0x00E78F0E);
            g.drawLine(panelX, row - 1, 240 - panelX - 1, row - 1);
            g.setColor(0x00000000);
        }
        chef_drawLString(label.toLowerCase(), row, g);
        g.setClip(panelX, 0, 240 - panelInset, 307);

        chef_drawRString(text.toLowerCase(), row, g);
        g.setColor(0x00000000);

        g.drawLine(panelX, row + lineHeight, 240 - panelX, row + lineHeight);
        g.setColor(0x00000000);
    }

    private void drawMainMenu(Graphics g) {
        int itemCount = mainMenuItems.size();
        int rowHeight = lineHeight + 3;
        // The panel holds one title row plus one row per item. For example, with 6 items and
        // rowHeight 15 it is 104 px, or 89 px without a save, and then starts at (307 - 89) / 2 =
        // 109.
        int fullHeight = itemCount * rowHeight + rowHeight - 1;
        // the continue entry is hidden without a saved game
        int panelHeight = fullHeight - (hasSaveGame ? 0 : rowHeight);
        int panelY = (307 - panelHeight) / 2;
        g.setColor(0x00000000);
        g.drawRect(panelX - 2, panelY - 1, 240 - panelInset + 3, panelHeight + 1);
        g.drawRect(panelX - 1, panelY - 2, 240 - panelInset + 1, panelHeight + 3);

        g.setColor(PANEL_COLOR);
        g.fillRect(panelX, panelY, 240 - panelInset, panelHeight);
        g.setColor(0x00000000);
        g.fillRect(panelX, panelY, 240 - panelInset + 1, rowHeight);

        paint_two_row(g, lookupString("12"), panelY);

        int rowY = panelY + rowHeight;
        rowY++;
        g.setClip(0, 0, 240, 307);

        for (int i = 0; i < itemCount; i++) {
            // Item 0 gets no row when there is no save, so the remaining items move up one row.
            if (i >= (hasSaveGame ? 0 : 1)) {
                paint_row_color(g, mainMenuItems.elementAt(i).toString(), rowY, i == menuIndex);
                rowY += rowHeight;
            }
        }

    }

    private void drawIntroLevel(Graphics g) {
        g.setClip(0, 0, 240, 307);
        g.setColor(PANEL_COLOR);
        g.fillRect(0, 0, 240, 307);

        // With a positive levelCount, the level picture is loaded only on first use and kept in
        // levelImage; a count of 0 shows a banner instead.
        if (levelCount > 0) {

            // load level image as needed
            if (levelImage == null) {
                try {
                    levelImage = Image.createImage("/b" + levelImageIndex + ".png");
                } catch (Exception e) {
                }
            }
            g.drawImage(levelImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            textBuffer.setLength(0);
            // The right tab reads index + 1 over the total, so index 0 of 10 shows 1/10.
            textBuffer.append((levelImageIndex + 1));
            textBuffer.append("/");
            textBuffer.append(levelCount);

            int len = font.stringWidth(textBuffer.toString()) + 4;
            g.setColor(0x00555555);
            g.fillRect(0, 307 - lineHeight - 2, len, lineHeight + 2);

            g.setColor(0x00ffffff);
            tab_blank(g, textBuffer.toString(), false);
        } else {
            paint_banner(g, lookupString("36"));
        }
        tab_left(g);

    }

    private void drawHelp(Graphics g) {
        // Shows infoLinesPerPage lines from infoPage onward, and the panel shrinks on a short last
        // page. For example, with 40 lines at 17 per page, page 2 starts at 34 and sizes the panel
        // for 6 lines plus the title.
        int start = infoPage * infoLinesPerPage;
        int total = infoLines.size();
        int ys = lineHeight + 1;
        int panelHeight = (infoLinesPerPage + 1) * ys + 2;
        if (total - start < infoLinesPerPage) {
            panelHeight = ((total - start) + 1) * ys;
        }
        g.setClip(0, 0, 240, 307);

        g.setColor(0x00000000);
        g.drawRect(8, 4, 223, panelHeight + 2);
        g.drawRect(9, 3, 221, panelHeight + 4);

        g.setColor(PANEL_COLOR);
        g.fillRect(10, 5, 220, panelHeight + 1);

        g.setColor(0x00000000);

        g.fillRect(10, 5, 220, ys + 1);
        paint_row(g, lookupString("17"), 5, 10, 220);

        int top = ys + 2;
        g.setClip(0, 0, 240, 307);
        g.setColor(0x00000000);
        for (int i = start; i < total && i < start + infoLinesPerPage; i++) {
            g.drawString((String) infoLines.elementAt(i), 13, 5 + top + (i - start) * ys, Graphics.LEFT | Graphics.TOP);
        }
        tab_left(g);
        // The page counter is shown only when there is more than one page.
        if (infoPageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(infoPage + 1);
            textBuffer.append("/");
            textBuffer.append(infoPageCount);
            tab_blank(g, textBuffer.toString(), false);
        }
    }

    private void drawOptionDisplay(Graphics g) {
        int rowHeight = lineHeight + 2;
        tab_left(g);
        tab_blank(g, lookupString("28"), false);

        g.setClip(panelX, 0, 240 - panelX, 307);

        // title row plus five option rows
        int panelHeight = 6 * rowHeight;

        int panelY = (307 - panelHeight) / 2;
        g.setClip(0, 0, 240, 307);
        g.setColor(0x00000000);
        g.drawRect(panelX - 2, panelY - 1, 240 - panelInset + 3, panelHeight + 1);
        g.drawRect(panelX - 1, panelY - 2, 240 - panelInset + 1, panelHeight + 3);

        g.setColor(PANEL_COLOR);
        g.fillRect(panelX, panelY, 240 - panelInset, panelHeight);
        g.setColor(0x00000000);
        g.fillRect(panelX, panelY, 240 - panelInset, rowHeight);

        paint_two_row(g, lookupString("16"), panelY);

        int rowY = panelY + (rowHeight + 1);

        // Row k is highlighted when its y lies between selectedY and selectedY + rowHeight. With
        // rows rowHeight apart and selectedY one pixel above row optionIndex, only k ==
        // optionIndex passes.
        int selectedY = rowY + optionIndex * rowHeight - 1;
        g.setColor(0x00000000);
        paint_line(g, lookupString("23"), vibrationEnabled ? lookupString("30") : lookupString("31"), rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;

        paint_line(g, lookupString("24"), musicEnabled ? lookupString("30") : lookupString("31"), rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;

        paint_line(g, lookupString("25"), musicVolume + "%", rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;

        paint_line(g, lookupString("26"), soundEnabled ? lookupString("30") : lookupString("31"), rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
        rowY += rowHeight;

        paint_line(g, lookupString("27"), sfxVolume + "%", rowY, rowY >= selectedY && rowY <= selectedY + rowHeight);
    }

    private void drawPauseMenu(Graphics g) {
        // The title row plus one row per pause item; unlike the main menu, every item is always
        // shown.
        int rowCount = pauseMenuItems.size() + 1;
        int rowHeight = lineHeight + 3;
        int panelHeight = rowCount * rowHeight;

        int panelY = (307 - panelHeight) / 2;
        g.setClip(0, 0, 240, 307);
        g.setColor(0x00000000);
        g.drawRect(panelX - 2, panelY - 1, 240 - panelInset + 3, panelHeight);
        g.drawRect(panelX - 1, panelY - 2, 240 - panelInset + 1, panelHeight + 2);

        g.setColor(PANEL_COLOR);
        g.fillRect(panelX, panelY, 240 - panelInset, panelHeight - 1);
        g.setColor(0x00000000);
        g.fillRect(panelX, panelY, 240 - panelInset, rowHeight);

        paint_two_row(g, lookupString("13"), panelY);

        int rowY = panelY + (rowHeight + 1);
        for (int i = 0; i < rowCount - 1; i++) {
            paint_row_color(g, pauseMenuItems.elementAt(i).toString(), rowY, i == menuIndex);
            rowY += rowHeight;
        }

    }

    /**
     * During the pause menu and in-game options, the board is drawn first and paint_menu then
     * draws the panel over it; the paused state shows the background and a banner instead of the
     * board.
     */
    private void paint_game(Graphics g) {

        switch (currentSubState) {
            case STATE_MAIN_GAME:
            case STATE_PAUSE_MENU:
            case STATE_GAME_OPTIONS:
                drawGameScreen(g);
                return;

            case STATE_NEXT_LEVEL:
                drawGameScreen(g);
                paint_nextLevel(g);
                return;

            case STATE_LIFE_LOST:
                drawGameScreen(g);
                paint_lifeLost(g);
                return;

            case STATE_LEVEL_READY:
                drawGameScreen(g);
                paint_banner(g, lookupString("38"));
                return;

            case STATE_PAUSED:
                paint_pause(g);
                break;

            case STATE_GAME_OVER:
                drawGameScreen(g);
                paint_gameOver(g);
                return;
            default:
                break;
        }
    }

    private void drawGameScreen(Graphics g) {
        g.setClip(0, 0, 240, 307);

        // Centres the digit strip vertically in the HUD strip.
        int numberY = (topMargin - numberHeight) / 2;
        // The HUD is redrawn only while hudDirty is set; the grid below topMargin is redrawn on
        // every paint.
        if (hudDirty) {
            g.setClip(0, 0, 240, topMargin);
            g.setColor(0x002E464D);
            g.fillRect(0, 0, 240, topMargin);

            g.setColor(0x00546E74);
            g.fillRect(0, 0, 240, 1);
            g.fillRect(0, topMargin - 1, 240, 1);

            g.setColor(0x000F1D22);
            g.fillRect(0, 1, 240, 1);

            // lives left
            g.drawImage(images[11], 7, topMargin / 2, Graphics.HCENTER | Graphics.VCENTER);
            textBuffer.setLength(0);
            textBuffer.append(livesLeft);
            chef_drawNumber(textBuffer.toString(), 14, numberY, g);

            g.setClip(0, 0, 240, 307);
            // cells still to clear
            g.drawImage(images[9], 62, topMargin / 2, Graphics.HCENTER | Graphics.VCENTER);

            // Negative values, possible when a last match clears more cells than remain, are shown
            // as 0.
            int val = cellsRemaining >= 0 ? cellsRemaining : 0;
            textBuffer.setLength(0);
            textBuffer.append(val);
            chef_drawNumber(textBuffer.toString(), 70, numberY, g);

            g.setClip(0, 0, 240, 307);
            // level
            g.drawImage(images[10], 125, topMargin / 2 + 1, Graphics.HCENTER | Graphics.VCENTER);
            textBuffer.setLength(0);
            textBuffer.append((currentLevel + 1));
            chef_drawNumber(textBuffer.toString(), 132, numberY, g);

            // score
            textBuffer.setLength(0);
            textBuffer.append(game_score);
            // Right-aligns the score assuming each character is one digit frame wide, with one
            // frame of margin. For example, score 1234 with 8 px digits starts at 240 - 5 * 8 =
            // 200.
            int scoreX = 240 - ((textBuffer.length() + 1) * numberWidth);
            chef_drawNumber(textBuffer.toString(), scoreX, numberY, g);

            hudDirty = false;
        }

        // draw grid area

        g.setClip(0, topMargin, 240, 307);
        int shakeX = 0;
        int shakeY = 0;

        // flashTimer falls by 40 per frame from 240, so a paint sees 200 (flat fill), then 160,
        // 120 and 80 (images[5] tiles), then 40 (flat fill), and finally 0 (normal tiles).
        if (flashTimer == 0) {
            for (int i = 0; i < 240; i += tileSize) {
                for (int j = topMargin; j < 307; j += tileSize) {
                    g.drawImage(images[4], i, j, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else if (flashTimer > 160 || flashTimer < 80) {
            g.setColor(railColors[0]);
            g.fillRect(0, topMargin, 240, 307);
        } else {
            for (int i = 0; i < 240; i += tileSize) {
                for (int j = topMargin; j < 307; j += tileSize) {
                    g.drawImage(images[5], i, j, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // screen shake after a match
        if (shakeTimer > 0) {
            shakeX = chef_getAbsRndNumber(2) - chef_getAbsRndNumber(2);
            shakeY = chef_getAbsRndNumber(2) - chef_getAbsRndNumber(2);
        }
        // drop timer bar
        g.setColor(0x00ACDAD9);
        // Width is dropTimer / dropTimerMax of 240 px in 8.8 fixed point. For example, 3500 of
        // 7000 gives (3500 << 16) / (7000 << 8) = 128, and 128 * 61440 >> 16 = 120 px.
        g.fillRect(0, topMargin, (dropTimer << 8 << 8) / (dropTimerMax << 8) * (240 << 8) >> 8 >> 8, timerBarHeight);

        // draw both columns; rows at and above the cursor are lifted by half a block
        int offsetRotate = 0;
        for (int i = 0; i < 12; i++) {
            // Rows at and above the cursor are lifted by half a block, opening the gap where the
            // holder sits.
            if (i >= cursorRow) {
                offsetRotate = blockHeight / 2;
            }
            // left column block
            int leftVal = board[0][i];
            if (leftVal != -1979) {
                tileSprite.setFrame(leftVal);
                // Row i sits at baseY - i * (blockHeight + 1). For example, with blockHeight 19
                // and baseY 287, row 2 is at 247.
                tileSprite.setPosition(leftColumnX + shakeX, baseY - i * (blockHeight + 1) - offsetRotate + shakeY);
                tileSprite.paint(g);
            }

            // right column block
            int rightVal = board[1][i];
            if (rightVal != -1979) {
                tileSprite.setFrame(rightVal);
                tileSprite.setPosition(rightColumnX + shakeX, baseY - i * (blockHeight + 1) - offsetRotate + shakeY);
                tileSprite.paint(g);
            }
        }

        // holder that carries the next pair of stones
        int holderY = baseY - cursorRow * (blockHeight + 1) + blockHeight / 2 + shakeY;
        g.drawImage(images[2], stackX + shakeX, holderY - holderHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[3], stackX + shakeX, holderY + blockHeight - scrollOffset, Graphics.TOP | Graphics.LEFT);

        // left rail
        int offset = 0;
        // Each rail is made of single-pixel vertical lines; holders wider than 42 and 54 px get
        // extra shade lines, and the closing line moves out by the running offset.
        g.setColor(railColor);
        g.drawLine(stackX + leftRailX, holderY - scrollOffset, stackX + leftRailX, holderY + blockHeight - scrollOffset);
        offset++;
        g.setColor(railColors[0]);
        g.drawLine(stackX + leftRailX + 1, holderY - scrollOffset, stackX + leftRailX + 1, holderY + blockHeight - scrollOffset);
        if (holderWidth > 42) {
            offset++;
            g.setColor(railColors[1]);
            g.drawLine(stackX + leftRailX + 2, holderY - scrollOffset, stackX + leftRailX + 2, holderY + blockHeight - scrollOffset);
        }
        if (holderWidth > 54) {
            offset++;
            g.setColor(railColors[2]);
            g.drawLine(stackX + leftRailX + offset, holderY - scrollOffset, stackX + leftRailX + offset, holderY + blockHeight - scrollOffset);
        }
        offset++;
        g.setColor(railColor);
        g.drawLine(stackX + leftRailX + offset, holderY - scrollOffset, stackX + leftRailX + offset, holderY + blockHeight - scrollOffset);

        // right rail
        offset = 0;
        g.setColor(railColor);
        g.drawLine(stackX + rightRailX, holderY - scrollOffset, stackX + rightRailX, holderY + blockHeight - scrollOffset);
        if (holderWidth > 42) {
            offset++;
            g.setColor(railColors[0]);
            g.drawLine(stackX + rightRailX + 1, holderY - scrollOffset, stackX + rightRailX + 1, holderY + blockHeight - scrollOffset);
        }
        offset++;
        g.setColor(railColors[1]);
        g.drawLine(stackX + rightRailX + offset, holderY - scrollOffset, stackX + rightRailX + offset, holderY + blockHeight - scrollOffset);
        if (holderWidth > 54) {
            offset++;
            g.setColor(railColors[2]);
            g.drawLine(stackX + rightRailX + offset, holderY - scrollOffset, stackX + rightRailX + offset, holderY + blockHeight - scrollOffset);
        }
        offset++;
        g.setColor(railColor);
        g.drawLine(stackX + rightRailX + offset, holderY - scrollOffset, stackX + rightRailX + offset, holderY + blockHeight - scrollOffset);

        // center highlight column
        g.setColor(railColor);
        g.drawLine(stackX + holderWidth / 2 - 2, holderY - scrollOffset, stackX + holderWidth / 2 - 2, holderY + blockHeight - scrollOffset);
        g.setColor(centerColors[0]);
        g.drawLine(stackX + holderWidth / 2 - 1, holderY - scrollOffset, stackX + holderWidth / 2 - 1, holderY + blockHeight - scrollOffset);
        g.setColor(centerColors[1]);
        g.drawLine(stackX + holderWidth / 2, holderY - scrollOffset, stackX + holderWidth / 2, holderY + blockHeight - scrollOffset);
        g.setColor(railColor);
        g.drawLine(stackX + holderWidth / 2 + 1, holderY - scrollOffset, stackX + holderWidth / 2 + 1, holderY + blockHeight - scrollOffset);

        // if there is free space below, extend the rails to the bottom
        if (holderY + blockHeight + baseHeight < 307) {
            int railTop = holderY + blockHeight + baseHeight - scrollOffset;
            // left rail
            offset = 0;
            g.setColor(railColor);
            g.drawLine(stackX + leftRailX, railTop, stackX + leftRailX, 307);
            offset++;
            g.setColor(railColors[0]);
            g.drawLine(stackX + leftRailX + 1, railTop, stackX + leftRailX + 1, 307);
            if (holderWidth > 42) {
                offset++;
                g.setColor(railColors[1]);
                g.drawLine(stackX + leftRailX + 2, railTop, stackX + leftRailX + 2, 307);
            }
            if (holderWidth > 54) {
                offset++;
                g.setColor(railColors[2]);
                g.drawLine(stackX + leftRailX + offset, railTop, stackX + leftRailX + offset, 307);
            }
            offset++;
            g.setColor(railColor);
            g.drawLine(stackX + leftRailX + offset, railTop, stackX + leftRailX + offset, 307);
            // right rail
            offset = 0;
            g.setColor(railColor);
            g.drawLine(stackX + rightRailX, railTop, stackX + rightRailX, 307);
            if (holderWidth > 42) {
                offset++;
                g.setColor(railColors[0]);
                g.drawLine(stackX + rightRailX + 1, railTop, stackX + rightRailX + 1, 307);
            }
            offset++;
            g.setColor(railColors[1]);
            g.drawLine(stackX + rightRailX + offset, railTop, stackX + rightRailX + offset, 307);
            if (holderWidth > 54) {
                offset++;
                g.setColor(railColors[2]);
                g.drawLine(stackX + rightRailX + offset, railTop, stackX + rightRailX + offset, 307);
            }
            offset++;
            g.setColor(railColor);
            g.drawLine(stackX + rightRailX + offset, railTop, stackX + rightRailX + offset, 307);
        }

        // draw next-queue preview stones
        if (dropFlashTimer == 0) {
            if (stoneQueue[0] != -1979) {
                tileSprite.setFrame(stoneQueue[0]);
                tileSprite.setPosition(stackX - blockWidth / 5 * 3 + shakeX, holderY - scrollOffset);
                tileSprite.paint(g);
            }
            if (stoneQueue[1] != -1979) {
                tileSprite.setFrame(stoneQueue[1]);
                tileSprite.setPosition(stackX + holderWidth - blockWidth / 5 * 2 + shakeX, holderY - scrollOffset);
                tileSprite.paint(g);
            }
        }

        // lightning effect while stones are swapped or dropped
        if (swapTimer > 0 || dropFlashTimer > 0) {
            // Three bolts join the spark point to each stone slot and the two slots to each other.
            g.setColor(0x0000FFFF);
            drawLightning(g, 3, stackX + sparkX, holderY - holderHeight + sparkY, stackX - blockWidth / 5 * 3 + blockWidth / 2, holderY + blockHeight / 2);
            drawLightning(g, 3, stackX + sparkX, holderY - holderHeight + sparkY, stackX + holderWidth - blockWidth / 5 * 2 + blockWidth / 2, holderY + blockHeight / 2);
            drawLightning(g, 3, stackX - blockWidth / 5 * 3 + blockWidth / 2, holderY + blockHeight / 2, stackX + holderWidth - blockWidth / 5 * 2 + blockWidth / 2, holderY + blockHeight / 2);
        }
        // danger line above the topmost row
        int limitY = baseY - 11 * (blockHeight + 1) + shakeY;
        g.setColor(0xff0000);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(shakeX, limitY, 240 + shakeX, limitY);
        g.setStrokeStyle(Graphics.SOLID);

        // draw danger markers
        sprites[7].setFrame(0);
        sprites[7].setPosition(shakeX, limitY - markerHeight / 2);
        sprites[7].paint(g);
        sprites[7].setFrame(1);
        sprites[7].setPosition(240 - markerWidth + shakeX, limitY - markerHeight / 2);
        sprites[7].paint(g);

        // particle effects
        effect_draw(g);

        // score multiplier pop ups
        int popupCount = popupX.length;
        g.setColor(0xffffff);
        for (int i = 0; i < popupCount; i++) {
            if (popupX[i] != -1979) {
                int tx = popupX[i];
                int ty2 = popupY[i];
                textBuffer.setLength(0);
                textBuffer.append(popupPoints[i]);
                textBuffer.append("x");
                textBuffer.append(popupMultiplier[i]);
                g.drawString(textBuffer.toString(), tx, ty2, Graphics.TOP | Graphics.LEFT);
                popupY[i] -= 2;
                popupLife[i]--;
                if (popupLife[i] <= 0) {
                    popupX[i] = -1979;
                }
            }
        }

    }

    private void paint_nextLevel(Graphics g) {
        g.setColor(0x00000000);
        paint_banner(g, lookupString("39"));
    }

    private void paint_pause(Graphics g) {
        drawBackground(g);
        g.setClip(0, 0, 240, 307);
        paint_banner(g, lookupString("41"));
        textBuffer.setLength(0);
        textBuffer.append(lookupString("15"));
        tab_blank(g, textBuffer.toString().toLowerCase(), false);

    }

    private void paint_gameOver(Graphics g) {
        g.setClip(0, 0, 240, 307);
        paint_banner(g, lookupString("40"));
        textBuffer.setLength(0);
        textBuffer.append(lookupString("15"));
        tab_blank(g, textBuffer.toString().toLowerCase(), false);
    }

    private void paint_lifeLost(Graphics g) {
        g.setColor(0x00000000);
        paint_banner(g, lookupString("46"));
    }

    /**
     * All three painters run for every state; each ignores states it does not own, and the splash
     * painter runs last.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        paint_game(g);
        paint_menu(g);
        paint_splash(g);
    }

    /**
     * Defaults used before the settings store is read and whenever reading it fails.
     */
    private static void options_reset() {
        soundEnabled = true;
        sfxVolume = 25;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
    }

    /**
     * Record layout: int levelCount, boolean sound, byte effect volume, boolean music, byte music
     * volume, boolean vibration. The record is added only to an empty store, so it is the store's
     * first record, id 1, which option_save overwrites.
     */
    private static void option_create() {
        try {
            settingsStore = RecordStore.openRecordStore("A", true);
            if (settingsStore.getNumRecords() == 0) {
                // create settings
                ByteArrayOutputStream cios = new ByteArrayOutputStream();
                DataOutputStream dios = new DataOutputStream(cios);
                dios.writeInt(levelCount);
                dios.writeBoolean(soundEnabled);
                dios.writeByte(sfxVolume);
                dios.writeBoolean(musicEnabled);
                dios.writeByte(musicVolume);
                dios.writeBoolean(vibrationEnabled);
                settingsStore.addRecord(cios.toByteArray(), 0, cios.toByteArray().length);
            }
            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the first enumerated record in the layout written by option_create. Any failure, such
     * as a missing store (opened without create), resets the defaults and creates the store with
     * them.
     */
    private void options_load() {
        boolean init = false;

        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration enRec = settingsStore.enumerateRecords(null, null, false);
            int id = enRec.nextRecordId();
            byte[] buffer = settingsStore.getRecord(id);
            DataInputStream dios = new DataInputStream(new ByteArrayInputStream(buffer));
            levelCount = dios.readInt();
            soundEnabled = dios.readBoolean();
            sfxVolume = dios.readByte();
            musicEnabled = dios.readBoolean();
            musicVolume = dios.readByte();
            vibrationEnabled = dios.readBoolean();

            settingsStore.closeRecordStore();
        } catch (Exception e) {
            init = true;
            try {
                settingsStore.closeRecordStore();
            } catch (Exception e1) {
            }
        }

        if (init) {
            options_reset();
            option_create();
        }
    }

    /**
     * Overwrites record 1 with the same layout; if the store or record does not exist, the
     * exception is swallowed and nothing is saved.
     */
    private static void option_save() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bios = new ByteArrayOutputStream();
            DataOutputStream dios = new DataOutputStream(bios);
            dios.writeInt(levelCount);
            dios.writeBoolean(soundEnabled);
            dios.writeByte(sfxVolume);
            dios.writeBoolean(musicEnabled);
            dios.writeByte(musicVolume);
            dios.writeBoolean(vibrationEnabled);

            settingsStore.setRecord(1, bios.toByteArray(), 0, bios.toByteArray().length);

            settingsStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Save layout: byte level, int score, byte cursor row, int drop timer, int cells remaining, 12
     * ints for the left column, 12 ints for the right column, the two queued stone ints, then byte
     * lives left.
     * game_load_high must read the fields in this same order.
     */
    private static void game_save_high(DataOutputStream dios) throws IOException {
        // Level, cursor row and lives are written as signed bytes, so they round-trip only within
        // -128 to 127.
        dios.writeByte(currentLevel);
        dios.writeInt(game_score);
        dios.writeByte(cursorRow);
        dios.writeInt(dropTimer);
        dios.writeInt(cellsRemaining);

        // Write the board
        for (int i = 0; i < 12; i++) {
            dios.writeInt(board[0][i]);
        }
        for (int i = 0; i < 12; i++) {
            dios.writeInt(board[1][i]);
        }

        // Write the queued stones
        dios.writeInt(stoneQueue[0]);
        dios.writeInt(stoneQueue[1]);
        dios.writeByte(livesLeft);
    }

    /**
     * The old store is deleted first, so the new record is the only one; on failure the store is
     * deleted again, so game_hassave reports no save.
     */
    private void game_save() {
        game_delete_save();
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            ByteArrayOutputStream bios = new ByteArrayOutputStream();
            DataOutputStream dios = new DataOutputStream(bios);
            game_save_high(dios);

            saveStore.addRecord(bios.toByteArray(), 0, bios.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception e) {
            game_delete_save();
            return;
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A missing store throws, and that exception is ignored, so this can be called whether or not
     * a save exists.
     */
    private static void game_delete_save() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception e1) {
        }
    }

    private static void game_load_high(DataInputStream dios) throws IOException {
        currentLevel = dios.readByte();
        // dropTimerMax is not stored; it is rebuilt from the loaded level.
        dropTimerMax = getTickMax();
        game_score = dios.readInt();
        cursorRow = dios.readByte();
        dropTimer = dios.readInt();
        cellsRemaining = dios.readInt();

        for (int i = 0; i < 12; i++) {
            board[0][i] = dios.readInt();
        }
        for (int i = 0; i < 12; i++) {
            board[1][i] = dios.readInt();
        }
        stoneQueue[0] = dios.readInt();
        stoneQueue[1] = dios.readInt();
        livesLeft = dios.readByte();
    }

    /**
     * game_start first builds a level 0 setup, with sprites, sizes and the ready banner; the saved
     * fields then overwrite level, score, board and lives. With no save, the fresh game remains.
     */
    private void game_load() {
        releaseBuffers();
        game_start();
        try {
            saveStore = RecordStore.openRecordStore("C", false);

            RecordEnumeration enSave = saveStore.enumerateRecords(null, null, false);

            int id = enSave.nextRecordId();
            byte[] buffer = saveStore.getRecord(id);
            DataInputStream dios = new DataInputStream(new ByteArrayInputStream(buffer));

            game_load_high(dios);

            saveStore.closeRecordStore();
        } catch (Exception e) {
            return;
        } finally {
            if (saveStore != null) {
                try {
                    saveStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * True only when store "C" opens and holds at least one record; the store is closed and the
     * field cleared on every path.
     */
    private static boolean game_hassave() {
        boolean isSave;
        try {
            saveStore = RecordStore.openRecordStore("C", false);

            RecordEnumeration enSave = saveStore.enumerateRecords(null, null, false);

            isSave = enSave.numRecords() > 0;
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception exx) {
            isSave = false;
        }
        if (saveStore != null) {
            try {
                saveStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        saveStore = null;
        System.gc();

        return isSave;
    }

    private void clearScores() {
        scoreNames.removeAllElements();
        scoreValues.removeAllElements();
    }

    /**
     * Seeds five placeholder entries so the table is never empty; game_load_scores replaces them
     * only when store "B" has records.
     */
    private void defaultScores() {
        clearScores();
        addScore("player", 1000);
        addScore("player", 5000);
        addScore("player", 10000);
        addScore("player", 15000);
        addScore("player", 20000);
        sortScores(scoreValues, scoreNames);
    }

    private void addScore(String name, int score) {
        scoreNames.addElement(name);
        scoreValues.addElement(new Integer(score));
    }

    /**
     * Swaps entry first with entry sec in both parallel vectors, so names stay with their scores.
     */
    private static void scoreSwap(Vector score1, Vector name1, int first, int sec) {
        Integer scoreValue1 = (Integer) score1.elementAt(first);
        Integer scoreValue2 = (Integer) score1.elementAt(sec);
        String nameValue1 = (String) name1.elementAt(first);
        String nameValue2 = (String) name1.elementAt(sec);

        score1.setElementAt(scoreValue2, first);
        name1.setElementAt(nameValue2, first);
        score1.setElementAt(scoreValue1, sec);
        name1.setElementAt(nameValue1, sec);
        System.gc();
    }

    /**
     * Exchange sort into descending order, then keeps the top five. For example, [1000, 5000] has
     * 5000 > 1000 at i 0, j 1, giving [5000, 1000].
     */
    private void sortScores(Vector scores, Vector names) {
        for (int i = 0; i < scores.size() - 1; ++i) {
            for (int j = i + 1; j < scores.size(); ++j) {
                Integer curScoreVal = (Integer) scores.elementAt(i);
                Integer nextScoreVal = (Integer) scores.elementAt(j);
                if (nextScoreVal.intValue() > curScoreVal.intValue()) {
                    scoreSwap(scores, names, i, j);
                }
            }
        }
        // keep only the best five
        if (scores.size() > 5) {
            do {
                scores.removeElementAt(5);
                names.removeElementAt(5);
            } while (scores.size() > 5);
        }
    }

    /**
     * Each record in store "B" holds a UTF name followed by an int score. A missing store raises
     * RecordStoreException, which returns and keeps the defaults.
     */
    private void game_load_scores() {
        RecordStore rs = null;
        ByteArrayInputStream bytein = null;
        DataInputStream din = null;
        try {
            rs = RecordStore.openRecordStore("B", false);
            if (rs.getNumRecords() > 0) {
                // The defaults are cleared only once the store is known to hold records, then
                // replaced by every stored entry and sorted.
                clearScores();
                try {
                    RecordEnumeration re = rs.enumerateRecords(null, null, false);
                    do {
                        byte[] record = rs.getRecord(re.nextRecordId());
                        bytein = new ByteArrayInputStream(record);
                        din = new DataInputStream(bytein);
                        din.reset();
                        String recordName = din.readUTF();
                        int recordScore = din.readInt();
                        addScore(recordName, recordScore);
                        bytein = null;
                        din = null;
                    } while (re.hasNextElement());
                    System.gc();
                    sortScores(scoreValues, scoreNames);
                } catch (RecordStoreNotOpenException rsnoex) {
                }
            }
        } catch (IOException ioex) {
            return;
        } catch (RecordStoreException rsex) {
            return;
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (IOException e) {
                }
            }
            if (bytein != null) {
                try {
                    bytein.close();
                } catch (IOException e) {
                }
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Takes the first free slot and gives it a life of 5 to 9 frames. Returns the slot, or -1 when
     * all 200 are in use, in which case the particle is dropped.
     */
    private int effect_new(int fx, int fy, int fvelx, int fvely, int faccx, int faccy, int size, int color) {
        for (int i = 0; i < fx_x.length; i++) {
            if (fx_x[i] == -1979) {
                fx_x[i] = fx;
                fx_y[i] = fy;
                fx_velx[i] = fvelx;
                fx_vely[i] = fvely;
                fx_accx[i] = faccx;
                fx_accy[i] = faccy;
                fx_size[i] = size;
                fx_color[i] = color;
                fx_life[i] = 5 + chef_getAbsRndNumber(5);
                return i;
            }
        }
        return -1;
    }

    /**
     * Each frame moves a particle by vel / 10, truncated toward zero, then adds the acceleration.
     * For example, velx 25 moves 2 px. A slot is freed on the call after its life reaches 0.
     */
    private void effects_move() {
        for (int i = 0; i < fx_x.length; i++) {
            if (fx_x[i] != -1979) {
                if (fx_life[i] <= 0) {
                    fx_x[i] = -1979;
                } else {
                    fx_life[i]--;
                    fx_x[i] += (fx_velx[i] / 10);
                    fx_y[i] += (fx_vely[i] / 10);
                    fx_velx[i] += (fx_accx[i]);
                    fx_vely[i] += (fx_accy[i]);
                }
            }
        }
    }

    private void effect_draw(Graphics g) {
        for (int i = 0; i < fx_x.length; i++) {
            if (fx_x[i] != -1979) {
                g.setColor(fx_color[i]);
                // Draws a square of fx_size centred on the particle position.
                int hw = fx_size[i] / 2;
                g.fillRect(fx_x[i] - hw, fx_y[i] - hw, fx_size[i], fx_size[i]);
            }
        }

    }

    /**
     * updateTimers uses this count to hold back life and level checks while particles are still
     * flying.
     */
    private int effect_count() {
        return countNonEmpty(fx_x);
    }

    public final void playerUpdate(Player player, String event, Object eventData) {

        // use event text for start/end detection
        if (event == PlayerListener.STARTED) {
            for (int i = 0; i < 2; i++) {
                if (player == sfxPlayers[i]) {
                    sfxStarted[i] = true;
                }
            }

        }
        if (event == PlayerListener.END_OF_MEDIA) {
            for (int i = 0; i < 2; i++) {
                if (player == sfxPlayers[i]) {
                    sfxStarted[i] = false;
                }
            }
        }
    }

    /**
     * Plays effect index on one of two channels. A player is reused when the channel already holds
     * the same path; string literals are interned, so repeated calls for one index compare equal.
     */
    private void playSfx(int channel, int index, int priority) {
        if (!soundEnabled) {
            return;
        }

        String snd = game_sfx(index);

        try {
            // If a sound of equal or higher priority is already playing, skip this one
            for (int i = 0; i < 2; i++) {
                // While any channel is marked started, only a strictly higher priority than the
                // last one played gets through. For example, playSfx(1, 1, 1) during another
                // priority-1 effect is skipped, and resetSound's priority 0 then never plays.
                if (sfxPlayers[i] != null && sfxStarted[i] && priority <= lastSoundPriority) {
                    return;
                }
            }

            // A different effect on this channel closes the old player before a new one is
            // created.
            if (sfxPaths[channel] != snd && sfxPlayers[channel] != null) {
                stopPlayer(sfxPlayers[channel]);
                closePlayer(sfxPlayers[channel]);
                sfxPlayers[channel] = null;
            }

            if (sfxPlayers[channel] == null) {
                sfxPaths[channel] = snd;
                sfxPlayers[channel] = Manager.createPlayer(this.getClass().getResourceAsStream(snd), "audio/x-wav");
                sfxPlayers[channel].addPlayerListener(this);
                sfxPlayers[channel].realize();
                sfxPlayers[channel].prefetch();
            } else {
                stopPlayer(sfxPlayers[channel]);
            }

            ((VolumeControl) sfxPlayers[channel].getControl("VolumeControl")).setLevel(sfxVolume);
            sfxPlayers[channel].start();

            lastSoundPriority = priority;
        } catch (Exception e) {
        }

    }

    /**
     * Always replaces the current player: stops and releases it, then builds, realizes and
     * prefetches a new MIDI player and sets its volume before starting.
     */
    private void playMusic(String snd, int loop) {
        if (!musicEnabled) {
            return;
        }

        stopMusic();
        try {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(snd), "audio/midi");

            musicPlayer.realize();
            musicPlayer.prefetch();
            // set the volume from musicVolume (0-100)
            setMusicVolume(musicVolume);
            musicPlayer.setLoopCount(loop);
            musicPlayer.start();
        } catch (Exception e) {
        }

    }

    /**
     * Only affects a live player; otherwise the value takes effect when playMusic next starts one.
     */
    private void setMusicVolume(int vol) {
        if (musicPlayer != null) {
            ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(vol);
        }
    }

    /**
     * True only while the music player exists and is in the STARTED state.
     */
    private boolean isMusicPlaying() {
        if (musicPlayer == null) {
            return false;
        }
        if ((musicPlayer.getState() & Player.STARTED) == Player.STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing while vibration is turned off; errors from the display are ignored.
     */
    private static void vibrate(int duration) {
        if (vibrationEnabled) {
            try {
                Display.getDisplay(StackItMidlet.instance).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops, deallocates and closes the player, then drops it; does nothing when no player exists.
     */
    public final void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
                collectGarbage();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops a started player, then blocks in a loop until its state is no longer STARTED.
     */
    private static void stopPlayer(Player player) {
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception ee) {
                }
            }
            // wait until the player has really stopped
            while (player.getState() == Player.STARTED) {
            }
        }
    }

    private static void closePlayer(Player player) {
        player.close();
    }

    private void createMenu() {
        // The menu height is rounded down to whole lines of 194 px. For example, lineHeight 14
        // gives 13 * 14 = 182, placed at y (307 - 182) / 2 = 62. Codes -6 and -7 are the same
        // soft-key codes updateKeyState checks.
        int menuHeight = 194 / lineHeight * lineHeight;
        menu = new Menu("StackIt", this, font, -6, -7, 1, menuX, (307 - menuHeight) / 2, menuW, menuHeight);
        menu.setListY(menu.titleHeight + lineHeight + 3 + 1);
        menu.setListHeight(menu.listY + (getMenuPadding() << 1) + font.getHeight() + 2);
        menu.topRow = 0;
        menu.selectedRow = 0;
        menu.hintX = menuX + 10;
        menu.hintY = 307 - menuHeight + 3 * font.getHeight() + lineHeight + 3;
        menu.hintWidth = menuW - 20;
        menu.backgroundColor = HIGHLIGHT_COLOR;
    }

    /**
     * Uses the same rounded height as createMenu and adds one title row above it, so the frame
     * surrounds the Menu area.
     */
    public final void drawMenuFrame(Graphics g) {
        drawBackground(g);

        int menuHeight = 194 / lineHeight * lineHeight;
        int menuY = (307 - menuHeight) / 2;
        int frameHeight = menuHeight + (lineHeight + 3);
        int frameY = menuY - (lineHeight + 3);
        g.setColor(0x00000000);
        g.drawRect(menuX - 2, frameY - 1, menuW + 3, frameHeight + 1);
        g.drawRect(menuX - 1, frameY - 2, menuW + 1, frameHeight + 3);

        g.setColor(PANEL_COLOR);
        g.fillRect(menuX, frameY, menuW, frameHeight);
        g.setColor(0x00000000);
        g.fillRect(menuX, frameY, menuW + 1, lineHeight + 3);
        paint_two_row(g, lookupString("32"), frameY);
        g.setColor(0x00000000);
        g.setClip(0, 0, 240, 307);
    }

    public final void drawPanelBox(Graphics g, int x, int y, int width, int height) {
        g.setColor(HIGHLIGHT_COLOR);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(0x00000000);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x00000000);

    }

    public final void drawLeftButton(Graphics gc, String text) {
        tab_blank(gc, text, true);
    }

    public final void drawRightButton(Graphics gc, String text) {
        tab_blank(gc, text, false);
    }

    /**
     * Focus takes precedence over the enabled flag when choosing the fill.
     */
    public final void drawButton(Graphics gc, int x, int y, int width, int height, boolean enabled, boolean focused) {
        if (focused) {
            gc.setColor(HIGHLIGHT_COLOR);
        } else if (enabled) {
            gc.setColor(0x00649A9B);
        } else {
            gc.setColor(PANEL_COLOR);
        }

        gc.fillRect(x + 2, y + 2, width - 4, height - 4);
        gc.setColor(0x00000000);
    }

    public final int getMenuPadding() {
        return 3;
    }

    public final int getBorderWidth() {
        return 3;
    }

    public final int getShadowOffset() {
        return 3;
    }

    /**
     * Maps option 0 to 12 to text keys through the cache, so each label is read from the resource
     * once; any other option gives null.
     */
    public final String getMenuLabel(int option) {
        switch (option) {
            case 0:
                return cachedString("11");
            case 1:
                return cachedString("10");
            case 2:
                return cachedString("9");
            case 3:
                return cachedString("8");
            case 4:
                return cachedString("7");
            case 5:
                return cachedString("6");
            case 6:
                return cachedString("5");
            case 7:
                return cachedString("4");
            case 8:
                return cachedString("3");
            case 9:
                return cachedString("2");
            case 10:
                return cachedString("29");
            case 11:
                return cachedString("1");
            case 12:
                return cachedString("0");
            default:
                return null;
        }
    }

    /**
     * Puts the canvas back, drops the Menu screen and reselects main menu item 4, the entry that
     * opened it.
     */
    public final void returnToMenu() {
        Display.getDisplay(StackItMidlet.instance).setCurrent(this);
        menu = null;
        collectGarbage();
        menuIndex = 4;
        showMainMenu();
    }

    public StackItCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which all input
        // handling relies on.
        super(false);
        this.setFullScreenMode(true);
        menuIndex = 0;
        optionIndex = 0;
        // Defaults are set first so any value options_load cannot read is still defined; a
        // successful load overwrites them.
        options_reset();
        options_load();
        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(lookupString("15"));
        this.mainMenuItems.addElement(lookupString("14"));
        this.mainMenuItems.addElement(lookupString("17"));
        this.mainMenuItems.addElement(lookupString("16"));
        this.mainMenuItems.addElement(lookupString("19"));
        this.mainMenuItems.addElement(lookupString("20"));

        this.pauseMenuItems = new Vector();
        this.pauseMenuItems.addElement(lookupString("15"));
        this.pauseMenuItems.addElement(lookupString("21"));
        this.pauseMenuItems.addElement(lookupString("16"));
        this.pauseMenuItems.addElement(lookupString("22"));

        // Placeholder scores are seeded first and then replaced by stored ones, if any.
        defaultScores();
        game_load_scores();
        // The canvas starts at the sound prompt; the loop begins when showNotify first schedules
        // run.
        currentSubState = STATE_SOUND_PROMPT;
    }

    private static void collectGarbage() {
        System.gc();
    }

    /**
     * Returns null on any failure, so callers such as the splash painter check for null before
     * drawing.
     */
    private static Image loadImage(String path) {
        Image sprite;
        try {
            sprite = Image.createImage(path);
        } catch (Throwable ex) {
            sprite = null;
        }
        return sprite;
    }

    /**
     * Restarts the frame loop that run stopped when the canvas was hidden.
     */
    public final void showNotify() {
        repaintScreen();
        serviceRepaints();
        Display.getDisplay(StackItMidlet.instance).callSerially(this);
    }

    /**
     * Leaving the canvas during play opens the pause menu, and marks the HUD for repainting on
     * return.
     */
    public final void hideNotify() {
        // pause the game when the canvas gets hidden
        if (currentSubState == STATE_MAIN_GAME) {
            hudDirty = true;
            showSubMenu();
        }
    }

    private static void deleteContents(Object[] buffer) {
        if (buffer == null) {
            return;
        }
        int size = buffer.length;
        for (int i = 0; i < size; i++) {
            buffer[i] = null;
        }
    }

    /**
     * Drops the level sprites. drawGameScreen needs sprites[7], so the board must not be painted
     * until initLevelValues rebuilds them; every caller switches state or starts a level right
     * after.
     */
    private void releaseBuffers() {
        deleteContents(sprites);
        sprites = null;
        System.gc();
    }

    private void restart() {
        game_start();
    }

    /**
     * New game from level 0 with score 0 and 3 lives; the music is stopped, and startLevel builds
     * the level and shows the ready banner.
     */
    private void game_start() {
        stopMusic();
        currentLevel = 0;
        game_score = 0;
        livesLeft = 3;
        hudDirty = true;
        startLevel();
    }

    /**
     * Reads the whole resource into textBuffer through a reader, then turns it back into bytes and
     * decodes them with decodeUtf8. The result is left in textBuffer; a missing resource leaves it
     * empty.
     */
    private void readResource(String res) {
        textBuffer.setLength(0);
        try {
            InputStream istrm = this.getClass().getResourceAsStream(res);
            InputStreamReader reader = new InputStreamReader(istrm);
            int readInt = reader.read();
            while (readInt != -1) {
                textBuffer.append((char) readInt);
                readInt = reader.read();
            }
            reader.close();
            System.gc();
        } catch (Exception exx) {
        }
        String decoded = decodeUtf8(textBuffer.toString().getBytes());
        textBuffer.setLength(0);
        textBuffer.append(decoded);
        System.gc();
    }

    /**
     * Resets every level value, then waits in the ready state until fire is pressed.
     */
    private void startLevel() {
        System.gc();
        initLevelValues();
        currentSubState = STATE_LEVEL_READY;
        repaintScreen();
        Display.getDisplay(StackItMidlet.instance).callSerially(this);
    }

    private static int chef_getRndNumber(int range) {
        // Result lies in -(range - 1) to range - 1; the sign comes from nextInt().
        return random.nextInt() % range;
    }

    private static int chef_getAbsRndNumber(int range) {
        // Result lies in 0 to range - 1. For example, range 2 gives 0 or 1.
        return Math.abs(random.nextInt() % range);
    }

    private void showMainMenu() {
        hasSaveGame = game_hassave();
        // Moves the selection off the hidden continue entry when no save exists.
        if (menuIndex == 0 && !hasSaveGame) {
            menuIndex = 1;
        }
        startMenuMusic();
        currentSubState = STATE_MAIN_MENU;
        repaintScreen();
        serviceRepaints();
        Display.getDisplay(StackItMidlet.instance).callSerially(this);
    }

    private void showSubMenu() {
        // Always opens the pause menu on its first item.
        menuIndex = 0;
        currentSubState = STATE_PAUSE_MENU;
        repaintScreen();
        Display.getDisplay(StackItMidlet.instance).callSerially(this);
    }

    private static Sprite createSprite(Image image, int cols, int rows) {
        Sprite s;
        try {
            // Frame size is the image size divided by the column and row counts; a null image or a
            // bad size gives a null sprite.
            int bwidth = image.getWidth() / cols;
            int bheight = image.getHeight() / rows;
            s = new Sprite(image, bwidth, bheight);
        } catch (Exception e) {
            s = null;
        }
        return s;
    }

    private static void fillEmpty(int[] array) {
        int size = array.length;
        for (int i = 0; i < size; i++) {
            // -1979 is the empty marker every grid, pool and popup array is tested against.
            array[i] = -1979;
        }
    }

    /**
     * A column is full when this returns 12 for it.
     */
    private static int countNonEmpty(int[] array) {
        int count = 0;
        for (int value : array) {
            if (value != -1979) {
                count++;
            }
        }
        return count;
    }

    private static void swapValues(int[] array, int a, int b) {
        int tmp = array[a];
        array[a] = array[b];
        array[b] = tmp;
    }

    /**
     * Shifts the cells from index upward by one, dropping the top cell, then stores value at
     * index; an index past the end is ignored. For example, [a, b, c, -] with x at 1 becomes [a,
     * x, b, c].
     */
    private static void insertValue(int[] array, int value, int index) {
        if ((array.length - 1) < index) {
            return;
        }
        for (int i = array.length - 2; i >= index; i--) {
            array[i + 1] = array[i];
        }
        array[index] = value;
    }

    /**
     * Moves non-empty cells down to the lowest indices in their original order. For example, [-,
     * a, -, b] becomes [a, b, -, -]. In update this makes an inserted stone fall onto the stack
     * below it.
     */
    private static void compactColumn(int[] array) {
        int j = 0;
        int size = array.length;
        for (int i = 0; i < size; i++) {
            if (array[i] != -1979) {
                if (j != i) {
                    array[j] = array[i];
                    array[i] = -1979;
                }
                j++;
            }
        }
    }

    private void game_loadSprites() {
        // sprites[1] has 11 columns by 4 rows of frames. Frames i, i+11, i+22 and i+33 are the four
        // corners of block type i.
        sprites = new Sprite[12];
        // corner decorations: four frames per block color
        sprites[1] = createSprite(images[1], 11, 4);
        // danger markers, left and right
        sprites[7] = createSprite(images[7], 2, 1);

        // Holder, base, tile and marker sizes come from the loaded images, so these images must be
        // present before a level starts.
        holderWidth = images[2].getWidth();
        holderHeight = images[2].getHeight();
        baseHeight = images[3].getHeight();
        tileSize = images[4].getWidth();
        markerWidth = sprites[7].getWidth();
        markerHeight = sprites[7].getHeight();

        // rail and spark offsets for the supported holder widths
        switch (holderWidth) {
            case 40:
                leftRailX = 14;
                rightRailX = 23;
                sparkX = 20;
                sparkY = 3;
                break;
            case 42:
                leftRailX = 15;
                rightRailX = 24;
                sparkX = 21;
                sparkY = 12;
                break;
            case 54:
                leftRailX = 19;
                rightRailX = 31;
                sparkX = 27;
                sparkY = 15;
                break;
            case 72:
                leftRailX = 27;
                rightRailX = 40;
                sparkX = 36;
                sparkY = 18;
                break;
            default:
                break;
        }

        // build a horizontal strip with one tile per block type
        int max = 0;
        int h = 0;
        if (sprites[1] != null) {
            max = sprites[1].getWidth();
            h = sprites[1].getHeight();
        }
        // blockWidth and blockHeight must already be set; initLevelValues sets them before calling
        // this method.
        tiles = Image.createImage(blockWidth * 11, blockHeight);
        Graphics tileGraphics = tiles.getGraphics();
        for (int i = 0; i < 11; i++) {
            int x = i * blockWidth;
            // fill background & borders of tile
            tileGraphics.setColor(tileFillColors[i]);
            tileGraphics.fillRect(x, 0, blockWidth, blockHeight);
            tileGraphics.setColor(tileEdgeColors[i]);
            tileGraphics.drawLine(x, 0, x + blockWidth, 0);
            tileGraphics.drawLine(x, 0, x, blockHeight);
            tileGraphics.setColor(tileInnerColors[i]);
            tileGraphics.drawRect(x + 1, 1, blockWidth - 3, blockHeight - 3);
            tileGraphics.setColor(tileShadeColors[i]);
            tileGraphics.drawLine(x, blockHeight - 1, x + blockWidth - 1, blockHeight - 1);
            tileGraphics.drawLine(x + blockWidth - 1, blockHeight - 1, x + blockWidth - 1, 0);
            // draw corner frames from sprites[1] if present
            if (sprites[1] != null) {
                sprites[1].setFrame(i);
                sprites[1].setPosition(x, 0);
                sprites[1].paint(tileGraphics);
                sprites[1].setFrame(i + 11);
                sprites[1].setPosition(x + blockWidth - max, 0);
                sprites[1].paint(tileGraphics);
                sprites[1].setFrame(i + 22);
                sprites[1].setPosition(x, blockHeight - h);
                sprites[1].paint(tileGraphics);
                sprites[1].setFrame(i + 33);
                sprites[1].setPosition(x + blockWidth - max, blockHeight - h);
                sprites[1].paint(tileGraphics);
            }
            // icons for the wildcard (9) and bomb (10) tiles
            if (i == 9 && images[8] != null) {
                int xo = (blockWidth - images[8].getWidth()) / 2;
                int yo = (blockHeight - images[8].getHeight()) / 2;
                tileGraphics.drawImage(images[8], x + xo, yo, Graphics.TOP | Graphics.LEFT);
            } else if (i == 10) {
                int xo = (blockWidth - images[6].getWidth()) / 2;
                int yo = (blockHeight - images[6].getHeight()) / 2;
                tileGraphics.drawImage(images[6], x + xo, yo, Graphics.TOP | Graphics.LEFT);
            }
        }
        // create sprite from that combined image; one row of 11 frames
        tileSprite = createSprite(tiles, 11, 1);
    }

    private void board_reset() {
        fillEmpty(board[0]);
        fillEmpty(board[1]);
        boardSettled = false;
        // Initial stones are only plain colours, 0 to getColorCount() - 1; bombs and wildcards
        // appear only after drops.
        stoneQueue[0] = chef_getAbsRndNumber(getColorCount());
        stoneQueue[1] = chef_getAbsRndNumber(getColorCount());
    }

    // number of block colors in play
    private static int getColorCount() {
        int param = 4;
        if (currentLevel >= 5) {
            param++;						// 5
        }
        if (currentLevel >= 10) {
            param++;						// 6
        }
        if (currentLevel >= 15) {
            param++;						// 7
        }
        if (currentLevel >= 20) {
            param++;						// 8
        }

        return param;
    }

    private static int calculateLevelWorth() {
        // number of cells to clear in the current level
        int worth = 50 + currentLevel * 10;
        int bonus = (currentLevel / 5) * 50;
        worth -= bonus;
        int m = 20;
        if (currentLevel - m > 0) {
            worth += (currentLevel - m) * 10;
        }
        return worth;
    }

    /**
     * Milliseconds before the stones drop by themselves. For example, level 0 gives 7000 and level
     * 20 gives 1000. From level 23 on it stays at 100.
     */
    private static int getTickMax() {
        return Math.max(7000 - currentLevel * 300, 100);
    }

    private void initLevelValues() {
        // initialize graphics metrics and grid state
        numberWidth = images[0].getWidth() / 10;
        numberHeight = images[0].getHeight();
        topMargin = numberHeight + 6;
        blockWidth = 30;
        leftColumnX = 30 - blockWidth / 2;
        rightColumnX = 180 + blockWidth / 2;
        // twelve rows at 80% of the free height
        blockHeight = (((307 - topMargin) / 12 << 8) / 10 * 8) >> 8;
        baseY = 307 - blockHeight - 1;
        timerBarHeight = blockHeight / 3;
        // The timer bar is at least one pixel high even for very small blocks.
        timerBarHeight = timerBarHeight == 0 ? 1 : timerBarHeight;

        board_reset();
        fillEmpty(popupX);
        fillEmpty(popupY);
        fillEmpty(popupPoints);
        fillEmpty(popupMultiplier);
        fillEmpty(popupLife);

        // timer limits based on level
        dropTimerMax = getTickMax();
        dropTimer = dropTimerMax;
        cellsRemaining = calculateLevelWorth();

        // prepare sprite tiles
        game_loadSprites();

        // holder centered on screen
        stackX = 120 - holderWidth / 2;

        cursorRow = 0;
        scrollOffset = 0;
        comboCount = 0;
        // -1 marks the swap as idle; 0 would trigger a swap on the next timer update.
        swapTimer = -1;
        dropFlashTimer = 0;
        flashTimer = 0;
        shakeTimer = 0;
        hudDirty = true;
    }

    /**
     * Marks the HUD dirty so the new score is drawn.
     */
    private static void addPoints(int val) {
        game_score += val;
        hudDirty = true;
    }

    // returns the first row of a run of three equal blocks (9 is a wildcard), or -1979
    private static int findMatch(int[] list) {
        // Scans upward from row 0 until the first empty cell. current tracks the colour of the
        // run. A wildcard extends any run, and a new colour restarts the count at 1 plus the
        // wildcards directly below it. For example, [2, 9, 3, 3] returns 1: the wildcard counts
        // toward 2, then 3 restarts at 2 and the next 3 makes three.
        int size = list.length;
        int starPos = 0;
        int wildCount = 0;
        int matchSize = 0;
        int current = list[0];
        for (int j = 0; j < size && list[j] != -1979; j++) {
            if (current == 9) {
                current = list[j];
            }
            if (list[j] == 9) {
                starPos = 1;
                wildCount++;
            }
            if (list[j] != 9 && starPos != 0) {
                starPos = 0;
            }
            if (current != list[j] && starPos == 0) {
                matchSize = wildCount + 1;
                wildCount = 0;
            } else if (++matchSize == 3) {
                return j + 1 - matchSize;
            }
            if (list[j] != 9) {
                current = list[j];
                wildCount = 0;
            }
        }
        return -1979;
    }

    /**
     * Spawns ten particles with velocity -3 to 3 times speed on each axis. The acceleration has
     * the velocity's sign, so they speed up outward; a zero velocity gets -1.
     */
    private void createBurst(int center_x, int center_y, int speed) {
        for (int i = 0; i < 10; i++) {
            int vx = chef_getRndNumber(4) * speed;
            int vy = chef_getRndNumber(4) * speed;
            effect_new(center_x, center_y, vx, vy, vx <= 0 ? -1 : 1, vy <= 0 ? -1 : 1, 2 + chef_getAbsRndNumber(3), 0xF3F48C);
        }
    }

    /**
     * Fills the first free slot; when all 20 are in use the popup is dropped.
     */
    private static void createPopup(int px, int py, int points, int multiplier) {
        // look for an empty slot; a slot is free when its x value is -1979
        int size = popupX.length;
        int j = 0;
        while (j < size) {
            if (popupX[j] != -1979) {
                j++;
                continue;
            }
            popupX[j] = px;
            popupY[j] = py;
            popupPoints[j] = points;
            popupMultiplier[j] = multiplier;
            popupLife[j] = 15;
            return;
        }
    }

    /**
     * Clears upward from matchRow while a cell equals the run colour or is a wildcard, so runs
     * longer than three are cleared whole. A leading wildcard takes the colour of the next cell.
     */
    private int matchTiles(int[] column, int matchRow, int colX, int combo) {
        int totPoints = 0;

        int zlen = column.length;
        int col = column[matchRow];
        for (int row = matchRow; row < zlen; row++) {
            // star tile wild
            if (col == 9) {
                col = column[row];
            }
            if (column[row] != col && column[row] != 9) {
                break;
            }
            cellsRemaining--;
            totPoints++;
            column[row] = -1979;
        }
        shakeTimer = 400;
        int points = 1;
        // The multiplier depends on run length plus the chain so far. For example, 3 cleared with
        // combo 0 scores 3 * 1, while 3 cleared with combo 3 reaches 6, scores 3 * 4 = 12 and
        // starts the flash.
        if (totPoints + combo >= 6) {
            flashTimer = 240;
            points = 4;
            vibrate(300);
        } else if (totPoints + combo >= 5) {
            points = 3;
            vibrate(200);
        } else if (totPoints + combo >= 4) {
            points = 2;
            vibrate(150);
        } else {
            vibrate(100);
        }

        addPoints(totPoints * points);
        createPopup(colX, baseY - matchRow * (blockHeight + 1), totPoints, points);
        createBurst(colX + blockWidth / 2, baseY - matchRow * (blockHeight + 1) - blockHeight / 2, 10);
        playSfx(1, 1, 1);

        return totPoints;
    }

    /**
     * Finds the nearest bomb at or below stoneRow, since compacting may have dropped it lower, and
     * clears two rows on each side of it. For example, a bomb at row 0 clears rows 0 to 2. Each
     * cleared cell is worth one point, with no multiplier.
     */
    private int clearBomb(int[] column, int stoneRow, int colX) {
        int totPoints = 0;
        for (int i = stoneRow; i >= 0; i--) {
            if (column[i] == 10) {
                stoneRow = i;
                break;
            }
        }

        // the bomb clears two rows on each side
        for (int i = stoneRow - 2; i <= stoneRow + 2; i++) {
            if (i >= 0 && i < 12 && column[i] != -1979) {
                cellsRemaining--;
                column[i] = -1979;
                totPoints++;
            }
        }
        addPoints(totPoints);
        vibrate(300);
        createBurst(colX + blockWidth / 2, baseY - stoneRow * (blockHeight + 1) - blockHeight / 2, 15);
        playSfx(1, 1, 1);

        return totPoints;
    }

    /**
     * One logic step. It runs only during play and only once the holder has finished scrolling, so
     * moves and drops never happen mid-animation.
     */
    private void update() {

        if (currentSubState != STATE_MAIN_GAME) {
            return;
        }

        // if the holder is in the middle of scrolling, skip logic for now.
        if (scrollOffset != 0) {
            return;
        }
        if (wobbleDir == 2) {
            if (wobble < 2) {
                wobble++;
            } else {
                wobbleDir = 3;
            }
        } else if (wobble > -2) {
            wobble--;
        } else {
            wobbleDir = 2;
        }
        POS_LEFT = (keyBits & 0x0004) != 0;
        POS_RIGHT = (keyBits & 0x0020) != 0;
        POS_UP = (keyBits & 0x0002) != 0;
        POS_DOWN = (keyBits & 0x0040) != 0;
        POS_FIRE = (keyBits & 0x0100) != 0;

        // keyBits is zeroed after the snapshot, so a held key acts once; moving again needs a new
        // press.
        keyBits = 0;
        // left or right swaps the two queued stones
        if (POS_LEFT) {
            swapTimer = 200;
        }
        if (POS_RIGHT) {
            swapTimer = 200;
        }
        // The cursor moves one row per press within 0 to 11, starting a half-block scroll that
        // updateTimers winds back to 0.
        if (POS_UP && cursorRow < 11) {
            scrollOffset = -(blockHeight / 2);
            cursorRow++;
        }

        if (POS_DOWN && cursorRow > 0) {
            scrollOffset = blockHeight / 2;
            cursorRow--;
        }

        // A drop comes from fire or from the drop timer running out. Each stone is inserted at the
        // cursor row of its own column and then falls onto the stack.
        if (POS_FIRE || NEED_BLOCK) {
            insertValue(board[0], stoneQueue[0], cursorRow);
            compactColumn(board[0]);

            // A bomb goes off as soon as it lands, and its cleared count joins the current chain.
            if (stoneQueue[0] == 10) {
                comboCount += clearBomb(board[0], cursorRow, leftColumnX);
                compactColumn(board[0]);
            }

            insertValue(board[1], stoneQueue[1], cursorRow);
            compactColumn(board[1]);

            if (stoneQueue[1] == 10) {
                comboCount += clearBomb(board[1], cursorRow, rightColumnX);
                compactColumn(board[1]);
            }

            stoneQueue[0] = chef_getAbsRndNumber(getColorCount());
            stoneQueue[1] = chef_getAbsRndNumber(getColorCount());

            // occasionally replace one stone with a bomb or a wildcard
            if (chef_getAbsRndNumber(10) == 0) {
                stoneQueue[chef_getAbsRndNumber(2)] = chef_getAbsRndNumber(2) == 0 ? 10 : 9;
            }

            dropFlashTimer = 200;
            boardSettled = false;
            dropTimer = dropTimerMax;
            NEED_BLOCK = false;
        }

        if (!boardSettled) {
            boardSettled = true;

            // scan for runs
            int matchRow;

            // At most one match per column is cleared per frame; boardSettled stays false so the
            // next frame rescans, and the chain count grows until a scan finds nothing.
            if ((matchRow = findMatch(board[0])) != -1979) {
                comboCount += matchTiles(board[0], matchRow, leftColumnX, comboCount);
                compactColumn(board[0]);
                boardSettled = false;
            }

            if ((matchRow = findMatch(board[1])) != -1979) {
                comboCount += matchTiles(board[1], matchRow, rightColumnX, comboCount);
                compactColumn(board[1]);
                boardSettled = false;
            }

            if (boardSettled) {
                comboCount = 0;
            }
        }
    }

    private void updateTimers() {
        // Both visual timers count down by 40 and are clamped back to 0 the frame after going
        // negative.
        if (flashTimer < 0) {
            flashTimer = 0;
        } else if (flashTimer > 0) {
            flashTimer -= 40;
        }

        if (shakeTimer < 0) {
            shakeTimer = 0;
        } else if (shakeTimer > 0) {
            shakeTimer -= 40;
        }
        // drop the queued stones automatically when the timer runs out
        if (dropTimer > 0) {
            dropTimer -= 40;
        } else {
            dropTimer = dropTimerMax;
            NEED_BLOCK = true;
        }
        // 200 ms takes five frames to reach 0; the swap then happens once and the timer returns to
        // idle at -1.
        if (swapTimer > 0) {
            swapTimer -= 40;
        } else if (swapTimer == 0) {
            swapValues(stoneQueue, 0, 1);
            swapTimer = -1;
        }
        if (dropFlashTimer > 0) {
            dropFlashTimer -= 40;
        }

        // The scroll moves one pixel per frame toward 0, and values of -1 and 1 snap to 0. For
        // example, -9 reaches 0 after 8 frames.
        if (scrollOffset > 0) {
            scrollOffset--;
        } else if (scrollOffset < 0) {
            scrollOffset++;
        }
        if (scrollOffset == -1 || scrollOffset == 1) {
            scrollOffset = 0;
        }

        // can't interact if particles flying
        if (effect_count() > 0) {
            return;
        }

        // a full column costs a life
        if (countNonEmpty(board[0]) == 12 || countNonEmpty(board[1]) == 12) {
            livesLeft--;
            if (livesLeft == 0) {
                currentSubState = STATE_GAME_OVER;
                game_delete_save();
                repaintScreen();
                Display.getDisplay(StackItMidlet.instance).callSerially(this);
                return;
            }
            currentSubState = STATE_LIFE_LOST;
        }
        // make sure animations have finished before going to next level
        if (flashTimer <= 0 && shakeTimer <= 0 && dropFlashTimer <= 0 && swapTimer <= 0) {
            if (cellsRemaining <= 0) {
                // next level
                currentLevel++;
                currentSubState = STATE_NEXT_LEVEL;
                repaintScreen();
                Display.getDisplay(StackItMidlet.instance).callSerially(this);
                return;
            }
            return;
        }
    }

    /**
     * Game logic runs before the timers, so a drop requested by NEED_BLOCK happens on the frame
     * after the timer expires, and particles move last.
     */
    private void updateFrame() {
        update();
        updateTimers();
        effects_move();
    }
}
