/*
 * Runs a small game on an MIDP Canvas. run() loops on its own thread, calling updateAndDraw about
 * every 90 ms; that method advances a state machine held in the static byte state and draws the
 * current screen into an offscreen image, which paint then copies to the display before adding
 * per-state overlays. keyPressed turns raw key codes into action codes and queues up to four of
 * them, and each state handler takes them out with popKey. A level is built across consecutive
 * ticks of state 11 from resource files, and play then runs through states 12 to 14, with
 * progress, best results and key bindings written to a record store in four ordered sections and
 * MIDI tracks played through one Player at a time. Every field is static, so the game thread, the
 * key callbacks and paint all read and write the same state.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Extends Canvas to receive keys and paint. Implements Runnable so a thread can run the game loop
 * in run(), and PlayerListener so playerUpdate learns when a one-shot music track ends.
 */
public class cGame extends Canvas implements Runnable, PlayerListener
{
    /**
     * The MIDlet that owns this canvas, set by the constructor. It is used to read the SiteURL
     * property, to make the platform request in state 19 and to destroy the application when run()
     * ends.
     */
    static Simbad midlet = null;
    /**
     * The single canvas object, set by the constructor. playMusic registers it as listener on each
     * new Player, so it must be set before any music plays.
     */
    static cGame instance = null;

    // ---- Mutable game state fields ----
    static byte state;
    /**
     * setState fills this with the state being left, and returnToPrevious goes back to it. Only
     * one step is kept: returning also goes through setState, which stores the state just left, so
     * two returns in a row swap between the same two states.
     */
    static byte previousState;
    /** record store holding the saved progress */
    static RecordStore recordStore = null;

    // ---- Audio state ----
    /** music on/off [0] */
    static boolean[] soundEnabled;
    /**
     * Best score per level, indexed by level number minus 1. The value -1 means the level has
     * never been won. loadRecords counts the other entries into completedCount, and level select
     * in state 6 lets the player pick only levels whose entry is not -1.
     */
    static short[] bestScores;
    /**
     * Best time per level in timer units, with the same indexing as bestScores. It defaults to
     * 999, so the first won run with any smaller timer replaces it.
     */
    static short[] bestTimes;
    /** number of levels completed */
    static byte completedCount;

    // ---- Input state ----
    /** last key read or held */
    static int lastKey;
    /**
     * Four-slot FIFO of translated key codes. keyQueueSize holds the index of the newest entry and
     * is -1 when the queue is empty, so at most four presses wait; keyPressed drops further
     * presses until popKey frees a slot.
     */
    static int[] keyQueue;
    /** top index of key queue */
    static int keyQueueSize;

    // ---- Key binding configuration (defaults: number keys) ----
    /** up key code */
    static int keyUpCode;
    /** down key code */
    static int keyDownCode;
    /** left key code */
    static int keyLeftCode;
    /** right key code */
    static int keyRightCode;
    /** fire key code */
    static int keyFireCode;

    // ---- Cached UI elements ----
    /** loaded text strings for current screen */
    static Vector textLines;
    /**
     * Texts for the in-game screens. They are loaded once in state 11 and, unlike textLines, are
     * not cleared by setState, so they stay available across levels. State 14 reads entries 1 and
     * 2, and the pause menu reads entries 4 to 9 as menuIndex plus 4.
     */
    static Vector ingameTexts = null;

    // ---- Character metrics tables (font rendering) ----
    static final byte[] charWidthTable = new byte[] { 6, 5, 6, 5, 5, 4, 6, 5, 4, 5, 6, 4, 6, 5, 5, 7, 5, 7, 5, 6, 6, 5, 6, 6, 6, 6, 6, 5, 5, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 6 };
    /**
     * Same 49-slot layout as charWidthTable: charMetric reads this table for type 3 and the other
     * one for type 4. Both are indexed through charIndex, so every index it yields must lie
     * between 0 and 48.
     */
    static final byte[] charWidthTableB = new byte[] { 9, 8, 9, 9, 9, 8, 9, 10, 7, 8, 9, 8, 12, 10, 10, 9, 8, 9, 9, 7, 9, 9, 9, 13, 10, 9, 7, 7, 7, 5, 5, 5, 5, 7, 8, 7, 8, 7, 7, 8, 7, 7, 8, 5, 7, 7, 7, 5, 8 };

    // ---- Image cache (indexed by resource ID) ----
    /** up to 32 sprite/image resources */
    static Image[] images;

    // ---- Rendering ----
    static Point2D camera;
    /** camera position before the last update */
    static Point2D previousCamera;
    /** main frame buffer */
    static Graphics offscreenGraphics = null;
    /**
     * Frame buffer for all drawing done by updateAndDraw through offscreenGraphics. paint copies
     * it to the screen first and then adds the overlays of the current state.
     */
    static Image offscreenImage;
    /** secondary buffer */
    static Graphics altGraphics = null;
    /**
     * A second screen-sized image, created in initBuffers together with its Graphics in
     * altGraphics.
     */
    static Image altImage;
    /** animation blink phase: 0 or 1 */
    static byte blinkPhase = 0;
    /** true = repaint after each frame */
    static boolean repaintFlag = true;

    // ---- Audio playback ----
    /** currently playing MIDI player */
    static Player musicPlayer;
    /** currently playing MIDI ID (-1=none) */
    static byte currentMusic = -1;

    // ---- State machine flags ----
    /** dirty flag for needing screen redraw */
    static boolean needRedraw = true;
    /** frame counter within the current state */
    static short stateTimer = 0;
    /** selected menu item */
    static byte menuIndex = 0;

    // ---- Episode/level navigation ----
    /** 1 = playing the campaign, 0 = replaying a single level */
    static byte campaignMode;
    /** hero of the saved campaign, -1 = no saved game */
    static byte savedHero;
    /** level to continue from */
    static byte levelIndex;
    /**
     * The hero picked in state 5, or savedHero when continuing. It is copied into savedHero when a
     * campaign level completes, and it is the frame drawn on the level-complete screen.
     */
    static byte chosenHero;
    /** current level number, starting at 1 */
    static byte currentLevel;
    /** current level name string */
    static String levelTitle = "";
    /**
     * Play time of the current attempt, reset to 0 when play starts in state 12. run() adds one
     * each time frameAccum reaches 1000 ms while state is 13, so it counts roughly seconds of
     * active play; the pause and result screens do not advance it.
     */
    static short timer;
    /**
     * Score of the current attempt. It is reset to 0 together with timer when play starts, and
     * state 14 compares it with bestScores for the level.
     */
    static short score;
    /** duration of the last frame in ms */
    static long frameTime;

    // ---- World/entities ----
    static cWorld world;
    /** player reference ([0]) */
    static cObject player;
    /** object that blocks the target until it is destroyed */
    static cObject specialObject;
    /** game objects: [0]=player */
    static cObject[] gameObjects;
    /** target position to reach */
    static Point2D targetPoint;

    // ---- Animation frames ----
    /** number of frames of each object type's states */
    static byte[][] frameCounts;
    /**
     * Indexed by object type (13 slots), then state, then frame (at most two per state). Each
     * frame holds its width and height, read as single bytes from /res/a<type>.bin. A slot stays
     * null when the level has no objects of that type.
     */
    static byte[][][][] frameSizes;
    /**
     * Same shape as frameSizes: each frame's x and y inside the sheet, read as 4-byte integers and
     * narrowed to bytes.
     */
    static byte[][][][] frameOffsets;

    // ---- Screen positioning ----
    /** screen dimensions */
    static int screenWidth;
    /**
     * Read once in initBuffers. Layouts place rows at tenths of this height; for example, 3 *
     * (screenHeight / 10) is 60 on a 208-pixel screen.
     */
    static int screenHeight;
    /** border sizes around the play area */
    static int hudX;
    /**
     * hudX and hudY are the widths of the side strips and the top and bottom strips that
     * drawBorder paints around a centred 128x128 play area. initBuffers sets each one to 14 plus
     * half the space left over in that direction.
     */
    static int hudY;

    // ---- Persistent flags ----
    /** saved flag byte 1 */
    static byte savedFlagA;
    /** saved flag byte 2 */
    static byte savedFlagB;
    /** true=waiting text, false=URL link */
    static boolean infoMode;
    /** SiteURL property; the address is between '<' and '>' */
    static String siteUrl;
    /**
     * UTF-8 texts for state 19. Row 0 is the panel title, row 1 is the text shown while the
     * request is being made, and row 2 is the text shown above the address when the address is
     * displayed instead.
     */
    public static final byte[][] messages = new byte[][]
    {
        {68,79,87,78,76,79,65,68},
        {87,65,73,84,32,87,69,32,65,82,69,32,65,67,67,69,83,83,73,78,71,32,84,79,32,87,69,66,83,73,84,69},
        {71,69,84,32,77,79,82,69,32,71,65,77,69,83},
        {104,116,116,112,58,47,47,119,97,112,46,101,120,97,109,112,108,101,63,97,107,61,48,48,48,48},
        {104,116,116,112,58,47,47,119,97,112,46,101,120,97,109,112,108,101,63},
        {97,107,61,48,48,48,48}
    };

    // ---- Timing ----
    /** accumulated frame time */
    static int frameAccum = 0;
    /** frames counted in the current second */
    static byte fpsCounter = 0;
    /** cached font height (-1=uninit) */
    static byte fontHeight = -1;

    // ---- Render cache strings ----
    static String hudLabel = null;
    /**
     * The soft-key labels are decoded from Texts on first use and then reused for every paint.
     */
    static String leftSoftKeyLabel = null;
    static String rightSoftKeyLabel = null;
    /**
     * Pixel width of the right label, cached so that drawRightSoftKey can place the label's right
     * end 3 pixels from the screen edge.
     */
    static byte rightSoftKeyWidth = 0;

    // ---- MIDI control phase ----
    /** 1 while a one-shot track is playing */
    static byte musicBusy = 0;

    // ---- Progress bar ----
    /** loading progress */
    static short progress = 0;
    /** per-item progress increment */
    static short progressStep = -1;
    /** max progress value */
    static short progressMax = -1;

    // ---- I/O ----
    static InputStream resourceStream = null;
    /** object array index counter */
    static byte objectIndex;

    /**
     * Only stores references and reads SiteURL; the screen sizes and buffers are set later by
     * initBuffers on the game thread. Any exception is swallowed, so siteUrl may remain null.
     */
    public cGame(Simbad app)
    {
        try
        {
            cGame.midlet = app;
            // getAppProperty returns null when the descriptor has no such attribute. A null
            // siteUrl makes the main menu skip item 4, the item that opens state 19.
            cGame.siteUrl = cGame.midlet.getAppProperty("SiteURL");
            // Must be set before playMusic runs, because playMusic registers this object as
            // listener on every new Player.
            instance = this;
        }
        catch (Exception x) {}
    }

    /**
     * Called at the start of run(), before the first tick, so every drawing path can count on the
     * sizes and buffers being set.
     */
    final void initBuffers()
    {
        cGame.keyQueue = new int[4];
        // -1 marks the queue as empty; popKey returns -10000 for as long as it stays below 0.
        cGame.keyQueueSize = -1;

        // The sizes are read only once. The buffers and every layout assume that the canvas keeps
        // this size afterwards.
        cGame.screenWidth = getWidth();
        cGame.screenHeight = getHeight();

        // Margins that centre a 128x128 area: on a 176x208 screen areaX is 24 and areaY is 40. On
        // a screen smaller than 128 in one direction, that margin would be negative, so it is
        // clamped to 0.
        int areaX = (cGame.screenWidth - 128) / 2;
        int areaY = (cGame.screenHeight - 128) / 2;
        if (areaX < 0) { areaX = 0; }
        if (areaY < 0) { areaY = 0; }

        // With the margins above, hudX is 38 and hudY is 54, so drawBorder leaves a 100x100 window
        // in the middle of a 176x208 screen.
        cGame.hudX = 14 + areaX;
        cGame.hudY = 14 + areaY;

        // Both images match the screen size, so copying the buffer at (0, 0) in paint covers the
        // whole display.
        cGame.offscreenImage = Image.createImage(cGame.screenWidth, cGame.screenHeight);
        cGame.offscreenGraphics = cGame.offscreenImage.getGraphics();
        cGame.altImage = Image.createImage(cGame.screenWidth, cGame.screenHeight);
        cGame.altGraphics = cGame.altImage.getGraphics();
    }

    /**
     * The game thread body. Each pass is one tick of update and drawing, padded to at least 90 ms.
     * The loop ends only when state is set to -1, which states 18 and 19 do.
     */
    public final void run()
    {
        initBuffers();
        while (cGame.state != -1)
        {
            long startTime = System.currentTimeMillis();
            // All drawing done during a tick goes to the offscreen buffer; the screen itself is
            // drawn only in paint.
            Graphics g = cGame.offscreenGraphics;
            try
            {
                // Exceptions from a tick are swallowed so the loop keeps running. The state
                // handler simply runs again on the next tick, with whatever state it left behind.
                updateAndDraw(g, cGame.repaintFlag);
            }
            catch (Exception x) {}
            // repaint only queues a paint request. paint runs later on the display thread and
            // copies whatever the buffer holds at that time.
            if (cGame.repaintFlag)
            {
                repaint();
            }
            // blinkPhase alternates 0, 1, 0, 1 from tick to tick. drawPulse and the target marker
            // in paint use it to swap between black and white, which makes them flash.
            cGame.blinkPhase += 1;
            if (cGame.blinkPhase > 1)
            {
                cGame.blinkPhase = 0;
            }
            long now = System.currentTimeMillis();
            long elapsed = now - startTime;
            long sleepTime;
            // Pads a short tick to 90 ms. For example, 30 ms of work gives a 60 ms sleep, while a
            // tick of 90 ms or more, such as the 2-second holds in state 0, gets no sleep.
            if (elapsed < 90L)
            {
                sleepTime = 90L - elapsed;
            }
            else
            {
                sleepTime = 0;
            }
            try
            {
                if (sleepTime > 0)
                {
                    Thread.sleep(sleepTime);
                }
            }
            catch (Exception x) {}
            // frameTime counts the sleep as requested, not as measured: 30 ms of work plus a 60
            // ms sleep gives 90, even if the sleep ran longer.
            cGame.frameTime = now + sleepTime - startTime;
            // A timer step takes whole ticks until the sum reaches 1000, and the excess is
            // dropped. At 90 ms per tick, eleven ticks give 990 and the twelfth gives 1080, which
            // resets both counters, so at that pace the timer steps every 1080 ms.
            cGame.frameAccum += cGame.frameTime;
            if (cGame.frameAccum < 1000)
            {
                cGame.fpsCounter++;
            }
            else
            {
                cGame.frameAccum = 0;
                cGame.fpsCounter = 0;
                // Only gameplay advances the level timer.
                if (cGame.state == 13)
                {
                    cGame.timer++;
                }
            }
        }
        // Reached after state becomes -1. It frees the level data and image 10, then asks the
        // MIDlet to shut down; the catch keeps a failure here from escaping the thread.
        try
        {
            unloadLevel();
            releaseImage(10);
            midlet.destroyApp(false);
        }
        catch (Exception x) {}
    }

    /**
     * Moves the camera to (targetX, targetY) and keeps the old position in previousCamera, then
     * clamps each axis to the world's min/max. Min is applied before max, so if a world's max is
     * below its min, the max wins.
     */
    static final void clampCamera(int targetX, int targetY)
    {
        previousCamera.set(cGame.camera);
        cGame.camera.set(targetX, targetY);
        // Each test uses the requested target, not the value already clamped. For a world whose x
        // range is 0 to 500, a target x of -20 gives 0 and a target of 600 gives 500.
        if (targetX < cGame.world.minX)
        {
            cGame.camera.x = cGame.world.minX;
        }
        if (targetY < cGame.world.minY)
        {
            cGame.camera.y = cGame.world.minY;
        }
        if (targetX > cGame.world.maxX)
        {
            cGame.camera.x = cGame.world.maxX;
        }
        if (targetY > cGame.world.maxY)
        {
            cGame.camera.y = cGame.world.maxY;
        }
    }

    /**
     * Turns a world position into screen pixels so that the camera point lands at the screen
     * centre. With the camera at (100, 50) on a 176x208 screen, the world point (110, 60) maps to
     * (98, 114). The result is a new Point2D, and the camera is not changed.
     */
    static final Point2D toScreen(Point2D vec)
    {
        Point2D dest = new Point2D(vec);
        dest.x -= cGame.camera.x;
        dest.y -= cGame.camera.y;
        dest.x += cGame.screenWidth >> 1;
        dest.y += cGame.screenHeight >> 1;
        return dest;
    }

    /**
     * Same mapping as toScreen, taking the coordinates as two ints.
     */
    static final Point2D worldToScreen(int x, int y)
    {
        Point2D dest = new Point2D(x, y);
        dest.x -= cGame.camera.x;
        dest.y -= cGame.camera.y;
        dest.x += cGame.screenWidth >> 1;
        dest.y += cGame.screenHeight >> 1;
        return dest;
    }

    /**
     * Sets the defaults first and then lets loadRecords overwrite them from the store. Records are
     * read in ID order and the loading exception is caught, so if loading fails part way, fields
     * read before the failure hold stored values and the rest keep these defaults.
     */
    static final void initGame()
    {
        try
        {
            cGame.savedFlagA = 0;
            cGame.savedFlagB = 0;
            // One sound flag. This count must match the records written by saveRecords(1) and
            // read by loadRecords.
            cGame.soundEnabled = new boolean[1];
            for (int i = 0; i < cGame.soundEnabled.length; i += 1)
            {
                cGame.soundEnabled[i] = false;
            }
            // Must start at 0 here, because loadRecords only ever adds to it.
            cGame.completedCount = 0;
            // Ten levels. The record layout assumes exactly 10 scores followed by 10 times.
            cGame.bestScores = new short[10];
            cGame.bestTimes = new short[10];
            // -1 marks a level as not won, and 999 leaves room for any real time to improve on it.
            for (int i = 0; i < cGame.bestScores.length; i += 1)
            {
                cGame.bestScores[i] = -1;
                cGame.bestTimes[i] = 999;
            }
            // -1 tells the play menu (state 2) that there is no campaign to continue.
            cGame.savedHero = -1;
            cGame.levelIndex = 1;
            // The defaults are Canvas.KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6 and KEY_NUM5, codes
            // 50, 56, 52, 54 and 53. These are the same codes that mapKeyCode gives for the up,
            // down, left, right and fire game actions.
            cGame.keyUpCode = 50;
            cGame.keyDownCode = 56;
            cGame.keyLeftCode = 52;
            cGame.keyRightCode = 54;
            cGame.keyFireCode = 53;
            // openStore swallows its own failure. In that case recordStore stays null and
            // loadRecords throws; the exception is caught below and the defaults remain.
            openStore();
            try
            {
                loadRecords();
            }
            catch (Exception x) {}
            closeStore();
        }
        catch (Exception x) {}
    }

    /**
     * The second argument creates the store if it does not exist yet, so a first run gets an empty
     * store. loadRecords then fails on the missing record 1 and the defaults stay. Errors are
     * swallowed, so callers cannot tell whether recordStore is usable.
     */
    static final void openStore() throws Exception
    {
        try
        {
            cGame.recordStore = RecordStore.openRecordStore("SimbadC", true);
        }
        catch (Exception e) {}
    }

    /**
     * Errors, including a null recordStore, are swallowed here.
     */
    static final void closeStore() throws Exception
    {
        try
        {
            cGame.recordStore.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * listRecordStores returns null when the suite owns no record stores at all, and then there is
     * nothing to delete. Deleting the store lets saveRecords build a new one whose record IDs
     * begin again at 1.
     */
    static final void deleteStore() throws Exception
    {
        try
        {
            if (RecordStore.listRecordStores() != null)
            {
                RecordStore.deleteRecordStore("SimbadC");
            }
        }
        catch (Exception e) {}
    }

    /**
     * Writes progress in four sections that must run in order 1, 2, 3, 4. Section 1 deletes and
     * reopens the store, 2 and 3 append to it, and 4 appends and closes it. Section 0 writes
     * nothing. Records get their IDs in write order, which loadRecords relies on: ID 1 sound flag;
     * 2-11 best scores; 12-21 best times; 22 savedHero; 23 levelIndex; 24-28 the up, down, left,
     * right and fire key codes; 29 savedFlagA; 30 savedFlagB.
     */
    static final void saveRecords(int section) throws Exception
    {
        // A failing addRecord throws out of this method. States 11 and 17 call it inside
        // updateAndDraw, so such an exception ends that tick in run()'s catch.
        switch (section)
        {
            case 0:
            {
                return;
            }
            case 1:
            {
                // Deleting and reopening the store first makes the next addRecord get ID 1, which
                // matches the fixed IDs that loadRecords reads.
                deleteStore();
                openStore();
                for (int i = 0; i < cGame.soundEnabled.length; i++)
                {
                    byte val = 0;
                    if (cGame.soundEnabled[i])
                    {
                        val = 1;
                    }
                    // Every value is stored as its decimal text and parsed back with
                    // Integer.parseInt: the flag true becomes "1", and a score of -1 becomes "-1".
                    byte[] buf = String.valueOf(val).getBytes();
                    cGame.recordStore.addRecord(buf, 0, buf.length);
                }
                break;
            }
            case 2:
            {
                for (int i = 0; i < cGame.bestScores.length; i++)
                {
                    byte[] buf = String.valueOf(cGame.bestScores[i]).getBytes();
                    cGame.recordStore.addRecord(buf, 0, buf.length);
                }
                break;
            }
            case 3:
            {
                for (int i = 0; i < cGame.bestTimes.length; i++)
                {
                    byte[] buf = String.valueOf(cGame.bestTimes[i]).getBytes();
                    cGame.recordStore.addRecord(buf, 0, buf.length);
                }
                break;
            }
            case 4:
            {
                byte[] buf = String.valueOf(cGame.savedHero).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.levelIndex).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.keyUpCode).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.keyDownCode).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.keyLeftCode).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.keyRightCode).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.keyFireCode).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.savedFlagA).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                buf = String.valueOf(cGame.savedFlagB).getBytes();
                cGame.recordStore.addRecord(buf, 0, buf.length);

                // The store stays open between sections, and section 4 is the only one that closes
                // it. Sections 2 to 4 therefore need section 1 to have run first.
                closeStore();
                break;
            }
        }
    }

    /**
     * Reads records by fixed ID rather than by enumeration, so it depends on the exact layout that
     * saveRecords writes. getRecord throws for a missing ID and parseInt throws for bad text;
     * initGame catches either one and keeps what was read so far.
     */
    static final void loadRecords() throws Exception
    {
        // 400 bytes is room for any of the short decimal strings that saveRecords writes.
        byte[] buffer = new byte[400];
        int len = 0;
        int value = 0;
        // A loop over the single ID 1. Only the stored value 1 turns the sound flag on; any other
        // number turns it off.
        for (int i = 1; i <= 1; i++)
        {
            len = cGame.recordStore.getRecord(i, buffer, 0);
            value = Integer.parseInt(new String(buffer, 0, len));
            if (value == 1)
            {
                cGame.soundEnabled[i - 1] = true;
            }
            else
            {
                cGame.soundEnabled[i - 1] = false;
            }
        }
        // IDs 2 to 11 fill bestScores[0..9]. Each entry other than -1 adds one to completedCount,
        // so stored scores of 0 and 120, with -1 for the other eight levels, give completedCount
        // 2.
        for (int i = 2; i < 12; i++)
        {
            len = cGame.recordStore.getRecord(i, buffer, 0);
            value = Integer.parseInt(new String(buffer, 0, len));
            cGame.bestScores[i - 2] = (short)value;
            if (cGame.bestScores[i - 2] != -1)
            {
                cGame.completedCount++;
            }
        }
        // IDs 12 to 21 fill bestTimes[0..9].
        for (int i = 12; i < 22; i++)
        {
            len = cGame.recordStore.getRecord(i, buffer, 0);
            value = Integer.parseInt(new String(buffer, 0, len));
            cGame.bestTimes[i - 12] = (short)value;
        }
        // idx walks through IDs 22 to 30, in the same order that saveRecords section 4 writes
        // them.
        int idx = 22;
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.savedHero = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.levelIndex = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.keyUpCode = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.keyDownCode = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.keyLeftCode = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.keyRightCode = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.keyFireCode = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.savedFlagA = (byte)Integer.parseInt(new String(buffer, 0, len));
        len = cGame.recordStore.getRecord(idx++, buffer, 0);
        cGame.savedFlagB = (byte)Integer.parseInt(new String(buffer, 0, len));
    }

    /**
     * Returns next key from queue.
     * -10000 = empty.
     */
    public static final synchronized int popKey()
    {
        // Returns -10000 when keyQueueSize is below 0. No state handler matches that value, so it
        // means "no key". Otherwise it returns the oldest press, slot 0, records it in lastKey,
        // moves the later presses down one slot and lowers keyQueueSize by one.
        if (cGame.keyQueueSize < 0)
        {
            return -10000;
        }
        cGame.lastKey = cGame.keyQueue[0];
        // Moves slots 1 to 3 down by one. Only the first keyQueueSize + 1 slots hold live entries,
        // so the old value left in slot 3 is never returned.
        System.arraycopy(cGame.keyQueue, 1, cGame.keyQueue, 0, 3);
        cGame.keyQueueSize -= 1;
        return cGame.lastKey;
    }

    /**
     * Empties the queue and forgets the held key. It is called whenever play starts, pauses or
     * ends, so presses made on one screen are not acted on by the next.
     */
    public static final synchronized void clearKeys()
    {
        for (int i = 0; i < 4; i++)
        {
            cGame.keyQueue[i] = -1;
        }
        cGame.lastKey = -10000;
        cGame.keyQueueSize = -1;
    }

    /**
     * Maps a game action to its default number key code.
     */
    public static final int mapKeyCode(int keyCode)
    {
        // Any other action, including 0 for a key with no game action, yields -10000. keyPressed
        // still queues that value, but every state handler treats it as no key.
        switch (keyCode)
        {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            case Canvas.FIRE:
                return 53;
            default:
                return -10000;
        }
    }

    /**
     * Key press handler. Turns soft keys into -6/-7, other keys into
     * number key codes, then (outside the key setup screen) into the
     * configured actions: up=1, left=2, right=5, down=6, fire=8.
     */
    public final void keyPressed(int key)
    {
        try
        {
            // Codes of 35 and above, which include the standard number, star and pound keys, keep
            // their raw value. Only lower codes, which cover the device-specific negative ones,
            // are translated here.
            if (key < 35)
            {
                switch (key)
                {
                    // Codes 22 and -22 become the back code -7 when getGameAction reports no
                    // action (0); otherwise they are treated as the game action they map to. Codes
                    // 21 and -21 below work the same way but become the confirm code -6.
                    case -22:
                    case 22:
                    {
                        if (getGameAction(key) == 0)
                        {
                            key = -7;
                            break;
                        }
                        key = mapKeyCode(getGameAction(key));
                        break;
                    }
                    case -21:
                    case 21:
                    {
                        if (getGameAction(key) == 0)
                        {
                            key = -6;
                            break;
                        }
                        key = mapKeyCode(getGameAction(key));
                        break;
                    }
                    // -6 and -7 pass through unchanged: the state handlers treat -6 like fire
                    // (confirm) and -7 as back.
                    case -7:
                    case -6:
                    {
                        break;
                    }
                    // -4 becomes -7 only when the device reports it as FIRE; otherwise it is
                    // mapped by its game action. Below, -1 becomes -6 under the same test.
                    case -4:
                    {
                        if (getGameAction(key) == FIRE)
                        {
                            key = -7;
                            break;
                        }
                        key = mapKeyCode(getGameAction(key));
                        break;
                    }
                    case -1:
                    {
                        if (getGameAction(key) == FIRE)
                        {
                            key = -6;
                            break;
                        }
                        key = mapKeyCode(getGameAction(key));
                        break;
                    }
                    // Any other low code is mapped by its game action. For example, a code that
                    // getGameAction reports as LEFT becomes 52, which the binding step below turns
                    // into action 2 as long as keyLeftCode is still 52.
                    default:
                    {
                        key = mapKeyCode(getGameAction(key));
                        break;
                    }
                }
            }
            // The key setup screen (state 10) needs raw codes to store as bindings, so the
            // translation to actions is skipped there.
            if (state != 10)
            {
                // The results 1, 2, 5, 6 and 8 equal Canvas.UP, LEFT, RIGHT, DOWN and FIRE. The
                // first matching binding wins, and a key that matches no binding keeps its code.
                if (key == cGame.keyLeftCode)
                {
                    key = 2;
                }
                else
                {
                    if (key == cGame.keyRightCode)
                    {
                        key = 5;
                    }
                    else
                    {
                        if (key == cGame.keyFireCode)
                        {
                            key = 8;
                        }
                        else
                        {
                            if (key == cGame.keyUpCode)
                            {
                                key = 1;
                            }
                            else
                            {
                                if (key == cGame.keyDownCode)
                                {
                                    key = 6;
                                }
                            }
                        }
                    }
                }
            }
            // Locks the same Class object that the static synchronized methods popKey and
            // clearKeys use, so adding a key cannot interleave with a removal on the game thread.
            // When four keys are already waiting, the press is dropped.
            synchronized (cGame.class)
            {
                if (cGame.keyQueueSize < 3)
                {
                    cGame.keyQueueSize += 1;
                    cGame.keyQueue[cGame.keyQueueSize] = key;
                }
            }
            // During play, lastKey tracks the key currently held: it is set here on press and
            // reset by keyReleased. State 13 checks it for the pause key -6.
            if (cGame.state == 13)
            {
                cGame.lastKey = key;
            }
        }
        catch (Exception x) {}
    }

    /**
     * Key release handler. During gameplay: clears lastKey.
     */
    public final void keyReleased(int key)
    {
        // Only play tracks held keys; in other states lastKey keeps whatever popKey last set.
        if (cGame.state == 13)
        {
            cGame.lastKey = -10000;
        }
    }

    /**
     * Read big-endian int (4 bytes).
     */
    static final int readInt(InputStream in) throws IOException
    {
        // Java evaluates the operands left to right, so the first byte read becomes the most
        // significant. For example, the bytes 00 00 01 2C give 300.
        return (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
    }

    /**
     * Load text strings from embedded text data. Returns Vector of
     * String.
     */
    static final Vector loadTexts(int textLocation) throws Exception
    {
        // Callers pass the current state number, so each screen gets its own list. In the menus,
        // entry 0 serves as the title and the later entries as items or pages. Each entry is
        // decoded as UTF-8, which is why the method may throw.
        Vector result = new Vector();
        for (int i = 0; i < Texts.screenTexts[textLocation].length; i++)
        {
            result.addElement(new String(Texts.screenTexts[textLocation][i], "UTF-8"));
        }
        return result;
    }

    // ---- String conversion and text width ----

    /**
     * Maps a char to an index in the width lookup table.
     */
    static final int charIndex(char c)
    {
        int dest = 0;
        // Layout of the width tables: A to N are 0 to 13 and Ñ is 14. O to Z shift up by one to 15
        // to 26. Then < > , ; . : take 27 to 32, digits 1 to 9 take 33 to 41, 0 is 42, - is 43, ¿
        // is 44, ? is 45, ¡ is 46, ! is 47 and space is 48.
        switch (c)
        {
            case '0':
                dest = 42;
                break;
            case '1':
                dest = 33;
                break;
            case '2':
                dest = 34;
                break;
            case '3':
                dest = 35;
                break;
            case '4':
                dest = 36;
                break;
            case '5':
                dest = 37;
                break;
            case '6':
                dest = 38;
                break;
            case '7':
                dest = 39;
                break;
            case '8':
                dest = 40;
                break;
            case '9':
                dest = 41;
                break;
            case '?':
                dest = 45;
                break;
            case '!':
                dest = 47;
                break;
            case '\u00a1':
                dest = 46;
                break;
            case '\u00bf':
                dest = 44;
                break;
            case '-':
                dest = 43;
                break;
            case '<':
                dest = 27;
                break;
            case '>':
                dest = 28;
                break;
            case ':':
                dest = 32;
                break;
            case '.':
                dest = 31;
                break;
            case ',':
                dest = 29;
                break;
            case ';':
                dest = 30;
                break;
            case ' ':
                dest = 48;
                break;
            case '\u00d1':
                dest = 14;
                break;
            default:
                // 'C' gives 2, and 'P' gives 15 + 1 = 16. Any character not listed above also goes
                // through this arithmetic, so 'a' gives 32 + 1 = 33, which is the slot of '1'.
                dest = c - 'A';
                if (dest > 13)
                {
                    dest += 1;
                }
                break;
        }
        return dest;
    }

    /**
     * Returns character width from table 4 or table 3.
     */
    static final int charMetric(char c, int type)
    {
        int index = charIndex(c);
        // Any type other than 4 or 3 gives width 0.
        switch (type)
        {
            case 4:
                return charWidthTable[index];
            case 3:
                return charWidthTableB[index];
        }
        return 0;
    }

    /**
     * Returns total pixel width of a string (system font).
     */
    static final int textWidth(String str, int type)
    {
        // The width is the sum of charWidth over every character, measured in the small plain
        // system font.
        int result = 0;
        int charCount = str.length();
        Font currFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < charCount; i++)
        {
            result += currFont.charWidth(str.charAt(i));
        }
        return result;
    }

    /**
     * Returns total pixel width of a string (system font with
     * spacing).
     */
    static final int textWidthSpaced(String str, int spacing)
    {
        int result = 0;
        int charCount = str.length();
        Font currFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < charCount; i++)
        {
            result += currFont.charWidth(str.charAt(i)) + spacing;
        }
        return result;
    }

    /**
     * Draws text with alignment; outlined except during gameplay.
     * align: -1=left, 0=right, 1=center.
     */
    static final void drawText(Graphics g, String str, int x, int y, int charSpacing, int align)
    {
        // fontHeight is computed once and then shared with drawWrappedText and drawPanel.
        if (cGame.fontHeight == -1)
        {
            Font currFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            cGame.fontHeight = (byte)currFont.getHeight();
        }
        // The width is measured with the system font at spacing 0, while the text is drawn in the
        // proportional font set below.
        int wordLength = textWidthSpaced(str, 0);
        Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(textFont);
        // Align 0 puts the end of the text at x, and align 1 centres the text on x, so a 40-pixel
        // text centred on 88 starts at 68. Any other value, such as -1, leaves x as the left edge.
        switch (align)
        {
            case 0:
            {
                x -= wordLength;
                break;
            }
            case 1:
            {
                x -= wordLength >> 1;
                break;
            }
        }
        // Outside play, the text is drawn four times in black, shifted one pixel left, right, up
        // and down, and then once in white on top, which gives a black outline. In play, a single
        // white pass is drawn.
        if (cGame.state != 13)
        {
            g.setColor(0);
            g.drawString(str, x - 1, y, Graphics.LEFT|Graphics.TOP);
            g.drawString(str, x + 1, y, Graphics.LEFT|Graphics.TOP);
            g.drawString(str, x, y - 1, Graphics.LEFT|Graphics.TOP);
            g.drawString(str, x, y + 1, Graphics.LEFT|Graphics.TOP);
            g.setColor(16777215);
            g.drawString(str, x, y, Graphics.LEFT|Graphics.TOP);
        }
        else
        {
            g.setColor(16777215);
            g.drawString(str, x, y, Graphics.LEFT|Graphics.TOP);
        }
    }

    /**
     * Draws word-wrapped text centred on the screen. Returns Y
     * position after last drawn line.
     */
    static final int drawWrappedText(Graphics g, String txt, int x, int y, int width, int charSpacing, int align)
    {
        // str holds the line being built. str1 keeps the line as it stood at the last space that
        // still fit, and that is where a break is made when a later word overflows.
        String str = "";
        String str1 = "";
        int wordLength = 0;
        if (cGame.fontHeight == -1)
        {
            Font currFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            cGame.fontHeight = (byte)currFont.getHeight();
        }
        // Consecutive lines are lineHeight + 1 apart, so with a 12-pixel font they are 15 pixels
        // apart.
        int lineHeight = cGame.fontHeight + 2;
        // The widest line allowed before a break is the given width minus 2.
        int maxWidth = width - 2;
        // Every line is positioned relative to the screen centre, so with align 1 each line is
        // centred on the screen.
        int centerX = cGame.screenWidth >> 1;
        int i = 0;
        char currentChar = 0;
        while (true)
        {
            // The text must have at least one character, since charAt fails on an empty string.
            currentChar = txt.charAt(i++);
            // i has already moved past currentChar, so this branch runs when currentChar is the
            // last character.
            if (i >= txt.length())
            {
                // the last character is handled together with the final line
                if (wordLength > maxWidth)
                {
                    // The line overflowed. The part that fit, up to the last break point, is drawn
                    // first, and the remaining words plus the last character go on the next line.
                    if (str1.length() > 0)
                    {
                        drawText(g, str1, centerX, y, charSpacing, align);
                        String rest = str.substring(str1.length() + 1) + currentChar + " ";
                        y += lineHeight + 1;
                        drawText(g, rest, centerX, y, charSpacing, align);
                    }
                    else
                    {
                        // No break point was recorded. The line is split at its last space if
                        // there is one; otherwise the whole unbroken text is drawn on one line,
                        // even though it is too wide.
                        String line = str + currentChar;
                        if (line.lastIndexOf(' ') != -1)
                        {
                            drawText(g, line.substring(0, line.lastIndexOf(' ')), centerX, y, charSpacing, align);
                            y += lineHeight + 1;
                            drawText(g, line.substring(line.lastIndexOf(' ') + 1, line.length()), centerX, y, charSpacing, align);
                        }
                        else
                        {
                            drawText(g, line, centerX, y, charSpacing, align);
                        }
                    }
                }
                else
                {
                    drawText(g, str + currentChar, centerX, y, charSpacing, align);
                }
                // Returns the y just below the text. With a 12-pixel font, a single line drawn at
                // y = 60 returns 77, that is y + fontHeight + 5.
                return (short)(y + lineHeight + 2 + 1);
            }
            // Overflow is checked only at a space or at the last character, so lines break between
            // words and never inside one.
            if (currentChar == ' ')
            {
                if (wordLength > maxWidth)
                {
                    // Draws the part up to the saved break point, then carries the words after it,
                    // plus this space, onto the new line and measures their width again.
                    if (str1.length() > 0)
                    {
                        drawText(g, str1, centerX, y, charSpacing, align);
                        y += lineHeight + 1;
                        str = str.substring(str1.length() + 1);
                        str = str + " ";
                        wordLength = textWidthSpaced(str, 0);
                        str1 = "";
                    }
                    else
                    {
                        // With no saved break point, the break is made at the last space already
                        // in str, and the last word moves to the new line.
                        if (str.lastIndexOf(' ') != -1)
                        {
                            drawText(g, str.substring(0, str.lastIndexOf(' ')), centerX, y, charSpacing, align);
                            y += lineHeight + 1;
                            str = str.substring(str.lastIndexOf(' ') + 1, str.length());
                            str = str + " ";
                            wordLength = textWidthSpaced(str, 0);
                            str1 = "";
                        }
                        else
                        {
                            // A single word wider than the line is drawn on its own, and the next
                            // line starts empty.
                            drawText(g, str, centerX, y, charSpacing, align);
                            y += lineHeight + 1;
                            str = "";
                            wordLength = 0;
                            str1 = "";
                        }
                    }
                }
                else
                {
                    // The line still fits, so this space becomes the new break point. Its width
                    // comes from charMetric table 4 rather than from the font.
                    str1 = str;
                    str = str + " ";
                    wordLength += charMetric(' ', 4);
                }
            }
            else
            {
                // Every other character is appended and its font width added, so wordLength tracks
                // the width of str.
                str = str + currentChar;
                wordLength += textWidthSpaced(currentChar + "", 0);
            }
        }
    }

    // ---- Sprite loading and drawing ----

    /**
     * Allocates the images[] cache array.
     */
    static final void initImages() throws Exception
    {
        // 32 slots, indexed 0 to 31. A null slot means the image is not loaded, and drawSprite
        // skips such slots.
        cGame.images = new Image[32];
        for (int i = 0; i < 32; i++)
        {
            cGame.images[i] = null;
        }
    }

    /**
     * Loads a single image from /res/im<id>.png.
     */
    static final void loadImage(int index) throws Exception
    {
        // The path is built from the index; for example, index 10 gives /res/im10.png. createImage
        // throws when the resource is missing, and callers usually catch that.
        cGame.images[index] = Image.createImage("/res/im" + index + ".png");
    }

    /**
     * Loads image if not already in cache; images 3, 4 and 28 are
     * never loaded.
     */
    static final void ensureImage(int index) throws Exception
    {
        if ((index != 3) && (index != 4))
        {
            if (index == 28)
            {
                return;
            }
            // A cached image is not loaded again, so state handlers can call this every time a
            // screen is entered.
            if (cGame.images[index] == null)
            {
                loadImage(index);
            }
        }
    }

    /**
     * Frees cached image and runs garbage collector.
     */
    static final void releaseImage(int index)
    {
        if (cGame.images[index] != null)
        {
            cGame.images[index] = null;
            // Garbage collection runs only when a slot was actually freed, so releasing an empty
            // slot costs nothing.
            System.gc();
        }
    }

    /**
     * Sprite renderer:
     *   0, 27-31 -> centred on the screen
     *   1, 23-26 -> centred horizontally at y
     *   2, 5-9   -> one 16x16 frame of a sheet at (x, y)
     */
    static final void drawSprite(Graphics g, int resourceId, int x, int y, int frameIndex)
    {
        // Drawing an image that was never loaded, or that was already released, is skipped
        // silently.
        if (cGame.images[resourceId] == null)
        {
            return;
        }
        switch (resourceId)
        {
            case 0:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            {
                // The whole screen is the clip, and the image is centred both ways, so a 120x60
                // image on a 176x208 screen lands at (28, 74).
                g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                g.drawImage(cGame.images[resourceId], (cGame.screenWidth / 2) - (cGame.images[resourceId].getWidth() / 2), (cGame.screenHeight / 2) - (cGame.images[resourceId].getHeight() / 2), Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 1:
            case 23:
            case 24:
            case 25:
            case 26:
            {
                g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                // Centred horizontally only; y is the top edge.
                g.drawImage(cGame.images[resourceId], (cGame.screenWidth / 2) - (cGame.images[resourceId].getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 2:
            {
                // The sheet is a grid of 16x16 cells, four per column: frameIndex >> 2 is the
                // column and frameIndex % 4 is the row. For frame 6 (column 1, row 2), the sheet
                // is drawn at (x - 16, y - 32), so the cell at (16, 32) shows through the 16x16
                // clip at (x, y).
                int clipX = x;
                int clipW = 16;
                int clipY = y;
                int clipH = 16;
                // The clip is trimmed to the screen: at x = -5 it starts at 0 and is 11 pixels
                // wide. A cell that crosses the right or bottom edge is narrowed the same way.
                if (x < 0)
                {
                    clipX = 0;
                    clipW = 16 + x;
                }
                if (y < 0)
                {
                    clipY = 0;
                    clipH = 16 + y;
                }
                if (clipX + clipW > cGame.screenWidth)
                {
                    clipW = cGame.screenWidth - clipX;
                }
                if (clipY + clipH > cGame.screenHeight)
                {
                    clipH = cGame.screenHeight - clipY;
                }
                g.setClip(clipX, clipY, clipW, clipH);
                int column = frameIndex >> 2;
                int row = frameIndex % 4;
                g.drawImage(cGame.images[resourceId], x - (column * 16), y - (row * 16), Graphics.LEFT | Graphics.TOP);
                break;
            }
            // Sheets 5 to 9 use the same 16x16 cell grid and clipping as sheet 2.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            {
                int clipX = x;
                int clipW = 16;
                int clipY = y;
                int clipH = 16;
                if (x < 0)
                {
                    clipX = 0;
                    clipW = 16 + x;
                }
                if (y < 0)
                {
                    clipY = 0;
                    clipH = 16 + y;
                }
                if (clipX + clipW > cGame.screenWidth)
                {
                    clipW = cGame.screenWidth - clipX;
                }
                if (clipY + clipH > cGame.screenHeight)
                {
                    clipH = cGame.screenHeight - clipY;
                }
                g.setClip(clipX, clipY, clipW, clipH);
                int column = frameIndex >> 2;
                int row = frameIndex % 4;
                g.drawImage(cGame.images[resourceId], x - (column * 16), y - (row * 16), Graphics.LEFT | Graphics.TOP);
                break;
            }
        }
        // The clip is reset to the full screen so that drawing after this call is not confined to
        // the last cell.
        g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
    }

    /**
     * Draws sprite with explicit bounding box (center-bottom
     * anchor). Skips if completely off-screen.
     */
    static final void drawObjectSprite(Graphics g, int resourceId, Point2D origin, Point2D size, Point2D offset)
    {
        // origin is the bottom centre of the box, so an origin of (100, 120) with size (16, 24)
        // gives a box starting at (92, 96). The sheet is drawn at that corner minus offset, so the
        // part of the sheet at offset lands inside the box.
        int left = origin.x - (size.x >> 1);
        int width = size.x;
        int top = origin.y - size.y;
        int height = size.y;
        // A box lying entirely outside the screen is skipped; a box that only touches an edge
        // still counts as visible.
        if ((left + width < 0) || (left > cGame.screenWidth))
        {
            return;
        }
        if ((top + height < 0) || (top > cGame.screenHeight))
        {
            return;
        }
        // Trims the clip to the screen, so setClip never gets a rectangle that starts off the top
        // or left edge.
        if (left < 0)
        {
            width = size.x + left;
            left = 0;
        }
        if (top < 0)
        {
            height = size.y + top;
            top = 0;
        }
        if (left + width > cGame.screenWidth)
        {
            width = cGame.screenWidth - left;
        }
        if (top + height > cGame.screenHeight)
        {
            height = cGame.screenHeight - top;
        }
        g.setClip(left, top, width, height);
        switch (resourceId)
        {
            // Resource IDs 18 to 22 take their pixels from image 10 rather than from their own
            // slots; any other ID uses its own slot.
            case 18:
            {
                g.drawImage(cGame.images[10], (origin.x - (size.x >> 1)) - offset.x, (origin.y - size.y) - offset.y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 19:
            {
                g.drawImage(cGame.images[10], (origin.x - (size.x >> 1)) - offset.x, (origin.y - size.y) - offset.y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 20:
            {
                g.drawImage(cGame.images[10], (origin.x - (size.x >> 1)) - offset.x, (origin.y - size.y) - offset.y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 21:
            {
                g.drawImage(cGame.images[10], (origin.x - (size.x >> 1)) - offset.x, (origin.y - size.y) - offset.y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 22:
            {
                g.drawImage(cGame.images[10], (origin.x - (size.x >> 1)) - offset.x, (origin.y - size.y) - offset.y, Graphics.LEFT | Graphics.TOP);
                break;
            }
            default:
            {
                g.drawImage(cGame.images[resourceId], (origin.x - (size.x >> 1)) - offset.x, (origin.y - size.y) - offset.y, Graphics.LEFT | Graphics.TOP);
                break;
            }
        }
    }

    /**
     * Draws border around game area.
     */
    static final void drawBorder(Graphics g, int border, int innerBorder)
    {
        // Colour 136 is RGB 0x000088. With hudX 38 and hudY 54 on a 176x208 screen, the four
        // strips leave the 100x100 window in the middle uncovered.
        g.setColor(136);
        g.fillRect(0, 0, border, cGame.screenHeight);
        g.fillRect(0, 0, cGame.screenWidth, innerBorder);
        g.fillRect(cGame.screenWidth - border, 0, border, cGame.screenHeight);
        g.fillRect(0, cGame.screenHeight - innerBorder, cGame.screenWidth, innerBorder);
    }

    /**
     * Draws an animated pulsing circle at the given world position.
     */
    final void drawPulse(Graphics g, Point2D pos)
    {
        // Draws a filled circle around pos whose size follows stateTimer. From 0 to 16 it grows
        // from 16 to 32 pixels across, from 17 to 31 it shrinks from 31 to 17, and from 32 to 47
        // it shrinks from 16 to 1; from 48 on, nothing is drawn. Each phase keeps the circle
        // centred on pos.
        Point2D pt = toScreen(pos);
        // The colour swaps every tick with blinkPhase, so the circle flashes.
        if (cGame.blinkPhase == 0)
        {
            g.setColor(0);
        }
        else
        {
            g.setColor(16777215);
        }
        if (cGame.stateTimer <= 16)
        {
            g.fillArc(pt.x - 8 - (cGame.stateTimer >> 1), pt.y - 8 - (cGame.stateTimer >> 1), 16 + cGame.stateTimer, 16 + cGame.stateTimer, 0, 360);
        }
        if ((cGame.stateTimer > 16) && (cGame.stateTimer < 32))
        {
            g.fillArc(pt.x - 16 + ((cGame.stateTimer - 16) / 2), pt.y - 16 + ((cGame.stateTimer - 16) / 2), 32 - (cGame.stateTimer - 16), 32 - (cGame.stateTimer - 16), 0, 360);
        }
        if ((cGame.stateTimer >= 32) && (cGame.stateTimer < 48))
        {
            g.fillArc(pt.x - 8 + ((cGame.stateTimer - 32) / 2), pt.y - 8 + ((cGame.stateTimer - 32) / 2), 16 - (cGame.stateTimer - 32), 16 - (cGame.stateTimer - 32), 0, 360);
        }
    }

    /**
     * Draws the HUD text shown during play.
     */
    static final void drawHudLabel(Graphics g)
    {
        try
        {
            // The bottom edge of the centred 128-pixel area. On a 208-pixel screen this is 168,
            // which puts the label at y = 153.
            int areaBottom = cGame.screenHeight - ((cGame.screenHeight - 128) >> 1);
            if (cGame.hudLabel == null)
            {
                // Decoded from Texts once, then kept in hudLabel for later frames.
                cGame.hudLabel = new String(Texts.hudText, "UTF-8");
                textWidth(cGame.hudLabel, 4);
            }
            drawText(g, cGame.hudLabel, 1, areaBottom - 15, 2, -1);
        }
        catch (Exception x) {}
    }

    /**
     * Draws the left soft-key label.
     */
    static final void drawLeftSoftKey(Graphics g)
    {
        try
        {
            int areaBottom = cGame.screenHeight - ((cGame.screenHeight - 128) >> 1);
            g.setColor(0);
            if (cGame.leftSoftKeyLabel == null)
            {
                cGame.leftSoftKeyLabel = new String(Texts.softKeys[0], "UTF-8");
                textWidth(cGame.leftSoftKeyLabel, 4);
            }
            drawText(g, cGame.leftSoftKeyLabel, 1, areaBottom - 15, 2, -1);
        }
        catch (Exception x) {}
    }

    /**
     * Draws the right soft-key label, right-aligned.
     */
    static final void drawRightSoftKey(Graphics g)
    {
        try
        {
            int areaBottom = cGame.screenHeight - ((cGame.screenHeight - 128) >> 1);
            g.setColor(0);
            if (cGame.rightSoftKeyLabel == null)
            {
                cGame.rightSoftKeyLabel = new String(Texts.softKeys[1], "UTF-8");
                // The width is cached on first use, together with the label.
                cGame.rightSoftKeyWidth = (byte)textWidth(cGame.rightSoftKeyLabel, 4);
            }
            // Places the label so that its right end sits 3 pixels from the screen edge.
            drawText(g, cGame.rightSoftKeyLabel, cGame.screenWidth - cGame.rightSoftKeyWidth - 3, areaBottom - 15, 2, -1);
        }
        catch (Exception x) {}
    }

    /**
     * Handles hideNotify event.
     * During gameplay: switches to the pause menu.
     */
    public final void hideNotify()
    {
        try
        {
            // Only play is interrupted. When the canvas is hidden during state 13, the game goes
            // to the pause menu (state 16) and drops queued keys, so play does not continue
            // unseen.
            if (cGame.state != 13)
            {
                return;
            }
            cGame.needRedraw = true;
            setState((byte)16);
            clearKeys();
        }
        catch (Exception e) {}
    }

    /**
     * Copies the frame buffer to the screen and draws the overlays
     * of the current state.
     */
    public final void paint(Graphics g)
    {
        // Runs on the display thread whenever a repaint request is served, and reads the shared
        // state without taking any lock.
        try
        {
            try
            {
                if (offscreenImage != null)
                {
                    // The buffer is copied first. The overlays below are drawn only on the screen,
                    // so they are not kept in the buffer and are redrawn on every paint.
                    g.drawImage(offscreenImage, 0, 0, Graphics.LEFT|Graphics.TOP);
                }
            }
            catch (Exception e) {}
            switch (cGame.state)
            {
                // Level intro (state 12). While world.fullRedraw is 1, only the buffer is shown.
                // menuIndex is -1 during the intro animation and becomes 0 once updateAndDraw has
                // drawn the description into the buffer; the overlays then stop, so they do not
                // cover the text.
                case 12:
                {
                    if (cGame.world.fullRedraw == 1)
                    {
                        return;
                    }
                    if (cGame.menuIndex != 0)
                    {
                        drawPulse(g, cGame.player.pos);
                        // The player appears only after 16 ticks, once drawPulse's growing phase
                        // is over. The other objects are drawn after it, from the last slot down
                        // to slot 1.
                        if (cGame.stateTimer > 16)
                        {
                            cGame.gameObjects[0].draw(g);
                        }
                        for (int i = cGame.gameObjects.length - 1; i >= 1; i--)
                        {
                            if (cGame.gameObjects[i] != null)
                            {
                                cGame.gameObjects[i].draw(g);
                            }
                        }
                        g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                        drawBorder(g, cGame.hudX, cGame.hudY);
                    }
                    return;
                }
                case 13:
                {
                    // During play, unless world.fullRedraw is 1, the target marker and all objects
                    // are drawn, last slot first, so the player in slot 0 ends up on top.
                    if (cGame.world.fullRedraw != 1)
                    {
                        try
                        {
                            Point2D screenMarker = null;
                            // The target marker appears only once no blocking object remains, and
                            // only when it lies within 16 pixels of the visible screen.
                            if (cGame.specialObject == null)
                            {
                                screenMarker = toScreen(cGame.targetPoint);
                                if ((screenMarker.x + 16 >= 0) && (screenMarker.x - 16 <= cGame.screenWidth) && (screenMarker.y + 16 >= 0) && (screenMarker.y - 16 <= cGame.screenHeight))
                                {
                                    if (cGame.blinkPhase == 0)
                                    {
                                        g.setColor(0);
                                    }
                                    else
                                    {
                                        g.setColor(16777215);
                                    }
                                    g.fillArc(screenMarker.x - 8, screenMarker.y - 8, 16, 16, 0, 360);
                                }
                            }
                            for (int i = cGame.gameObjects.length - 1; i >= 0; i--)
                            {
                                if (cGame.gameObjects[i] != null)
                                {
                                    cGame.gameObjects[i].draw(g);
                                }
                            }
                        }
                        catch (Exception e) {}
                        g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                        drawBorder(g, cGame.hudX, cGame.hudY);
                        drawHudLabel(g);
                        // One icon per health point, at most three, each an 8x8 clip placed 10
                        // pixels after the previous one. Image 10 is drawn 15 pixels left of and
                        // 52 pixels above each clip's corner, so every icon shows the 8x8 part of
                        // image 10 at (15, 52).
                        if (cGame.player.health > 0)
                        {
                            g.setClip(10, 2, 8, 8);
                            g.drawImage(cGame.images[10], -5, -50, Graphics.LEFT | Graphics.TOP);
                            if (cGame.player.health > 1)
                            {
                                g.setClip(10 + 10, 2, 8, 8);
                                g.drawImage(cGame.images[10], 10 - 5, -50, Graphics.LEFT | Graphics.TOP);
                                if (cGame.player.health > 2)
                                {
                                    g.setClip(10 + 20, 2, 8, 8);
                                    g.drawImage(cGame.images[10], 20 - 5, -50, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }
                    else
                    {
                        // While world.fullRedraw is 1, only the border and the health icons are
                        // drawn over the buffer.
                        g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                        drawBorder(g, cGame.hudX, cGame.hudY);
                        if (cGame.player.health > 0)
                        {
                            g.setClip(10, 2, 8, 8);
                            g.drawImage(cGame.images[10], -5, -50, Graphics.LEFT | Graphics.TOP);
                            if (cGame.player.health > 1)
                            {
                                g.setClip(10 + 10, 2, 8, 8);
                                g.drawImage(cGame.images[10], 10 - 5, -50, Graphics.LEFT | Graphics.TOP);
                                if (cGame.player.health > 2)
                                {
                                    g.setClip(10 + 20, 2, 8, 8);
                                    g.drawImage(cGame.images[10], 20 - 5, -50, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }
                    return;
                }
                case 14:
                {
                    // Result screen (state 14). After a win, the pulse marks the target; the
                    // player is drawn only for the first 16 ticks, so it disappears once the pulse
                    // reaches full size.
                    if (cGame.world.fullRedraw == 1)
                    {
                        break;
                    }
                    // Besides giving the result, checkWinState can clear specialObject here when
                    // the blocker's state is -1.
                    if (checkWinState() == 1)
                    {
                        drawPulse(g, cGame.targetPoint);
                    }
                    if (cGame.stateTimer <= 16)
                    {
                        cGame.player.draw(g);
                    }
                    return;
                }
                case 0:
                {
                    // The boot sequence (state 0) shows the left label only once its sound
                    // question is up, from tick 8 on.
                    if (cGame.stateTimer > 7)
                    {
                        drawLeftSoftKey(g);
                    }
                    return;
                }
                case 11:
                {
                    return;
                }
                case 15:
                {
                    // After tick 4, once the level-complete screen is drawn.
                    if (cGame.stateTimer > 4)
                    {
                        drawLeftSoftKey(g);
                    }
                    return;
                }
                case 16:
                {
                    drawLeftSoftKey(g);
                    return;
                }
                // Every other state shows both soft-key labels.
                default:
                {
                    drawLeftSoftKey(g);
                    drawRightSoftKey(g);
                    return;
                }
            }
        }
        catch (Exception x) {}
    }

    // ---- MIDI music playback ----

    /**
     * Creates a player for /res/s<id>.mid that plays once.
     */
    static final void playMusic(int resourceId) throws Exception
    {
        // "m".getClass() is String.class, whose getResourceAsStream looks up the absolute path in
        // the application jar; track 9, for example, loads /res/s9.mid.
        cGame.musicPlayer = Manager.createPlayer("m".getClass().getResourceAsStream("/res/s" + resourceId + ".mid"), "audio/midi");
        // The track plays once. prefetch acquires the player's resources so that start can begin
        // at once, and the listener lets playerUpdate see the end of the track.
        cGame.musicPlayer.setLoopCount(1);
        cGame.musicPlayer.prefetch();
        cGame.musicPlayer.addPlayerListener(instance);
    }

    /**
     * Stops and closes current MIDI player.
     * @param resourceId unused
     */
    static final void stopMusic(int resourceId) throws Exception
    {
        // Stopping and closing release the player before a new one is created, so no more than one
        // player exists at a time.
        if (cGame.musicPlayer != null)
        {
            cGame.musicPlayer.stop();
            cGame.musicPlayer.close();
            cGame.musicPlayer = null;
            System.gc();
        }
    }

    /**
     * Plays a track if sound is enabled. Tracks 9, 10 and 11 block
     * further changes until they have finished.
     */
    static final void changeMusic(int trackId, int playOnce)
    {
        try
        {
            // With sound off, no track is started or changed.
            if (!cGame.soundEnabled[0])
            {
                return;
            }
            // While track 9, 10 or 11 is playing, every request is ignored until playerUpdate
            // clears musicBusy; tracks asked for during that time are simply not played.
            if (cGame.musicBusy != 1)
            {
                // A different track replaces the player. Asking again for the same track reuses
                // the player, stopping it before starting it again.
                if (cGame.currentMusic != trackId)
                {
                    stopMusic(-1);
                    playMusic(trackId);
                }
                else
                {
                    cGame.musicPlayer.stop();
                }
                cGame.musicPlayer.start();
                cGame.currentMusic = (byte)trackId;
                // These level-start tracks block further changes until they end.
                if ((cGame.currentMusic == 9) || (cGame.currentMusic == 10) || (cGame.currentMusic == 11))
                {
                    cGame.musicBusy = 1;
                }
            }
        }
        catch (Exception e) {}
    }

    /**
     * Completion handler. If END_OF_MEDIA and one-shot track:
     * sets musicBusy=0.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // Only the end of one of tracks 9 to 11 clears musicBusy; other events and other tracks
        // change nothing.
        if (event == PlayerListener.END_OF_MEDIA)
        {
            if ((currentMusic == 9) || (currentMusic == 10) || (currentMusic == 11))
            {
                cGame.musicBusy = 0;
            }
        }
    }

    // ---- State machine ----
    static final void setState(byte newState)
    {
        // stateTimer returns to 0, and updateAndDraw adds one before dispatching, so the new
        // state's handler first runs with stateTimer 1, which is where most states load their
        // texts. Clearing textLines lets states 1 to 3, which load only when it is null, load
        // again; menuIndex also restarts at 0.
        cGame.needRedraw = true;
        cGame.previousState = cGame.state;
        cGame.state = newState;
        cGame.stateTimer = 0;
        if (cGame.textLines != null)
        {
            textLines.removeAllElements();
            textLines = null;
        }
        cGame.menuIndex = 0;
    }

    /**
     * Goes through setState, so the state returned to starts again from tick 1 with menuIndex 0.
     */
    static final void returnToPrevious()
    {
        setState(cGame.previousState);
    }

    // ---- Progress bar ----
    static final void resetProgress()
    {
        // The -1 markers make the next drawLoading call size the bar afresh.
        cGame.progress = 0;
        cGame.progressStep = -1;
        cGame.progressMax = -1;
    }

    /**
     * Draws the loading text and advances the progress bar by one
     * step; the bar is split into 'step' parts.
     */
    static final void drawLoading(Graphics g, int step, int total, boolean fillBackground) throws Exception
    {
        // The increment is fixed on the first call after a reset, and later calls with a different
        // step keep it. On a 176-pixel screen with step 4, progressMax is 156 and each call adds
        // 39.
        if (((cGame.progressMax == -1) && (cGame.progressStep == -1)) || (cGame.progressMax < 0))
        {
            cGame.progress = 0;
            cGame.progressMax = (short)(cGame.screenWidth - 20);
            cGame.progressStep = (short)(cGame.progressMax / step);
        }
        if (fillBackground)
        {
            g.setColor(136);
            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
        }
        // On state 0's first tick the label is drawn in plain white with drawString; at all other
        // times it is drawn with the outlined drawText.
        if ((cGame.state == 0) && (cGame.stateTimer == 1))
        {
            g.setColor(16777215);
            g.drawString(new String(Texts.loading, "UTF-8"), (cGame.screenWidth / 2) - 20, cGame.screenHeight - 40, Graphics.LEFT|Graphics.TOP);
        }
        else
        {
            drawText(g, new String(Texts.loading, "UTF-8"), cGame.screenWidth / 2, cGame.screenHeight - 40, 0, 1);
        }
        g.setColor(0x8C7E74);
        g.drawRect(10, cGame.screenHeight - 20, cGame.screenWidth - 20, 10);
        // Each call advances the fill by one step. With 39 per step, the fill is 36, 75, 114 and
        // 153 pixels wide after one to four calls, which stays inside the 156-pixel frame.
        cGame.progress = (short)(cGame.progress + cGame.progressStep);
        g.fillRect(10 + 2, cGame.screenHeight - 20 + 3, (cGame.progress - 3), 5);
    }

    // ---- UI drawing helpers ----

    /**
     * Draws a 20 pixel high bar at y with the given text.
     * align: 1=centered, otherwise left.
     * withArrows: draw arrows at both ends.
     * withImage: use image 26 as background when loaded.
     * Returns the vertical text offset inside the bar.
     */
    static final short drawPanel(Graphics g, String text, int alignMode, int y, int textColor, int align, boolean withArrows, boolean withImage)
    {
        int panelColor = 0x8C7E74;
        int panelWidth = cGame.screenWidth;
        // A full-screen clip keeps an earlier sprite clip from cutting the bar.
        g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
        // Image 26 replaces the plain bar only when it is loaded and withImage is set.
        if ((cGame.images[26] != null) && withImage)
        {
            drawSprite(g, 26, 0, y, 0);
        }
        else
        {
            g.setColor(panelColor);
            g.fillRect(0, y, panelWidth, 20);
            g.setColor(16777215);
            g.drawRect(0, y, panelWidth - 1, 20);
        }
        // Centres the font in the 20-pixel bar, rounding up: a 13-pixel font gives 7 / 2 + 1 = 4,
        // and a 14-pixel font gives 3. fontHeight is read as cached, so while it is still -1 the
        // offset is 10 + 1 = 11.
        int textOffset = (20 - cGame.fontHeight) / 2;
        if (textOffset <= 0)
        {
            textOffset = 1;
        }
        if ((20 - cGame.fontHeight) % 2 == 1)
        {
            textOffset += 1;
        }
        if (textOffset < 0)
        {
            textOffset = 1;
        }
        // An empty text draws only the bar. State 9 uses this to get a highlight bar and its text
        // offset.
        if (text.length() > 0)
        {
            switch (align)
            {
                case 0:
                {
                    drawText(g, text, 0, y + textOffset, 2, align);
                    break;
                }
                case 1:
                {
                    drawText(g, text, panelWidth / 2, y + textOffset, 2, align);
                    break;
                }
                default:
                {
                    drawText(g, text, 0, y + textOffset, 2, align);
                    break;
                }
            }
        }
        // The arrows come from sheet 2, frame 2 at the left end and frame 1 at the right end.
        // While that sheet is not loaded, the characters < and > are drawn instead.
        if (withArrows)
        {
            if (cGame.images[2] == null)
            {
                drawText(g, "<", 4, y + textOffset, 2, -1);
                drawText(g, ">", panelWidth - 10, y + textOffset, 2, -1);
            }
            else
            {
                drawSprite(g, 2, 0, y + 2, 2);
                drawSprite(g, 2, panelWidth - 16, y + 2, 1);
            }
        }
        // Callers add this value to the bar's y to place their own text at the same height.
        return (short)textOffset;
    }

    // ---- Level loading ----

    /**
     * Loads one part (1 to 4, in order) of a level's object data
     * from the same stream, which is closed after part 4.
     */
    static final void loadLevel(String resourcePath, int section) throws IOException
    {
        // The same stream stays in resourceStream between calls, so the parts must run in the
        // order 1, 2, 3, 4 with nothing else reading the stream; state 11 runs one part per tick.
        switch (section)
        {
            case 1:
            {
                // String.class resolves the absolute path from the jar root.
                cGame.resourceStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                // Frame tables for the 13 object types are allocated here, and filled only for the
                // types present in the level.
                cGame.frameCounts = new byte[13][];
                cGame.frameSizes = new byte[13][][][];
                cGame.frameOffsets = new byte[13][][][];
                cGame.specialObject = null;
                // The file starts with the total object count, which sizes gameObjects and must
                // cover every object read in all four parts. The player's four ints follow.
                int objectCount = readInt(cGame.resourceStream);
                cGame.gameObjects = new cObject[objectCount];
                cGame.objectIndex = 0;
                int x = readInt(cGame.resourceStream);
                int y = readInt(cGame.resourceStream);
                int x2 = readInt(cGame.resourceStream);
                int y2 = readInt(cGame.resourceStream);
                // The player (type 0) has 21 states, each with up to 2 frames.
                cGame.frameCounts[0] = new byte[21];
                cGame.frameSizes[0] = new byte[21][2][2];
                cGame.frameOffsets[0] = new byte[21][2][2];
                loadFrames("/res/a0.bin", 0, 21);
                cGame.gameObjects[cGame.objectIndex] = new cObject((byte)0, x, y, Point2D.facing(new Point2D(x, x2), new Point2D(y, y2)), (byte)3, (byte)3, -1, (byte)3);
                cGame.player = cGame.gameObjects[cGame.objectIndex];
                // The camera starts on the player.
                cGame.camera = new Point2D(cGame.gameObjects[cGame.objectIndex].pos);
                cGame.previousCamera = new Point2D(cGame.camera);
                // Called twice on purpose. The first call stores the unclamped start in
                // previousCamera, the second stores the clamped one, so the level starts with camera
                // and previousCamera equal.
                clampCamera(cGame.camera.x, cGame.camera.y);
                clampCamera(cGame.camera.x, cGame.camera.y);
                // objectIndex is the next free slot, and every object created takes one.
                cGame.objectIndex++;
                try
                {
                    // Image 10 is loaded with the player. paint's health icons and
                    // drawObjectSprite's IDs 18 to 22 also draw from it.
                    ensureImage(10);
                }
                catch (Exception e) {}
                break;
            }
            case 2:
            {
                // Each group of objects is a count followed by four ints per object. Frame data
                // and the image are loaded only when the count is positive, so the tables of
                // absent types stay null. Types 1 to 4 use image 10 + type.
                int count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[1] = new byte[9];
                    cGame.frameSizes[1] = new byte[9][2][2];
                    cGame.frameOffsets[1] = new byte[9][2][2];
                    loadFrames("/res/a1.bin", 1, 9);
                    try
                    {
                        ensureImage(11);
                    }
                    catch (Exception e) {}
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    // The objects of types 1 and 2 differ only in type and in the first argument
                    // to initPatrol, 64 and 48.
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)1, x, y, Point2D.facing(new Point2D(x, x2), new Point2D(y, y2)), (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)64, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[2] = new byte[9];
                    cGame.frameSizes[2] = new byte[9][2][2];
                    cGame.frameOffsets[2] = new byte[9][2][2];
                    loadFrames("/res/a2.bin", 2, 9);
                    try
                    {
                        ensureImage(12);
                    }
                    catch (Exception e) {}
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)2, x, y, Point2D.facing(new Point2D(x, x2), new Point2D(y, y2)), (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)48, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                break;
            }
            case 3:
            {
                // Part 3 reads types 3 and 4, then one block whose entries are skipped, then types
                // 11, 12, 8, 9 and 10, in that order; the file must follow the same order.
                int count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[3] = new byte[9];
                    cGame.frameSizes[3] = new byte[9][2][2];
                    cGame.frameOffsets[3] = new byte[9][2][2];
                    loadFrames("/res/a3.bin", 3, 9);
                    try
                    {
                        ensureImage(13);
                    }
                    catch (Exception e) {}
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)3, x, y, Point2D.facing(new Point2D(x, x2), new Point2D(y, y2)), (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)48, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[4] = new byte[9];
                    cGame.frameSizes[4] = new byte[9][2][2];
                    cGame.frameOffsets[4] = new byte[9][2][2];
                    loadFrames("/res/a4.bin", 4, 9);
                    try
                    {
                        ensureImage(14);
                    }
                    catch (Exception e) {}
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)4, x, y, Point2D.facing(new Point2D(x, x2), new Point2D(y, y2)), (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)48, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                // entries of this block are skipped
                count = readInt(cGame.resourceStream);
                for (int i = 0; i < count; i++)
                {
                    readInt(cGame.resourceStream);
                    readInt(cGame.resourceStream);
                    readInt(cGame.resourceStream);
                    readInt(cGame.resourceStream);
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[11] = new byte[2];
                    cGame.frameSizes[11] = new byte[2][2][2];
                    cGame.frameOffsets[11] = new byte[2][2][2];
                    loadFrames("/res/a11.bin", 11, 2);
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    // Types 8 to 12 get a fixed facing of 4 and load no image here.
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)11, x, y, (byte)4, (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)0, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[12] = new byte[2];
                    cGame.frameSizes[12] = new byte[2][2][2];
                    cGame.frameOffsets[12] = new byte[2][2][2];
                    loadFrames("/res/a12.bin", 12, 2);
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)12, x, y, (byte)4, (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)0, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[8] = new byte[2];
                    cGame.frameSizes[8] = new byte[2][2][2];
                    cGame.frameOffsets[8] = new byte[2][2][2];
                    loadFrames("/res/a8.bin", 8, 2);
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)8, x, y, (byte)4, (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)0, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[9] = new byte[2];
                    cGame.frameSizes[9] = new byte[2][2][2];
                    cGame.frameOffsets[9] = new byte[2][2][2];
                    loadFrames("/res/a9.bin", 9, 2);
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)9, x, y, (byte)4, (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)0, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[10] = new byte[2];
                    cGame.frameSizes[10] = new byte[2][2][2];
                    cGame.frameOffsets[10] = new byte[2][2][2];
                    loadFrames("/res/a10.bin", 10, 2);
                }
                for (int i = 0; i < count; i++)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)10, x, y, (byte)4, (byte)3, (byte)1, 112, (byte)2);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)0, x, y, x2, y2);
                    cGame.objectIndex++;
                }
                break;
            }
            case 4:
            {
                // Part 4 reads types 6 and 7, which use images 16 and 17. When a count is
                // positive, exactly one entry is read for that type.
                int count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[6] = new byte[14];
                    cGame.frameSizes[6] = new byte[14][2][2];
                    cGame.frameOffsets[6] = new byte[14][2][2];
                    loadFrames("/res/a6.bin", 6, 14);
                    try
                    {
                        ensureImage(16);
                    }
                    catch (Exception e) {}
                }
                if (count > 0)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)6, x, y, (byte)4, (byte)5, (byte)1, 3584, (byte)3);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)512, x, y, x2, y2);
                    // This object becomes the blocker that checkWinState waits on. If both types
                    // are present, the type 7 object, which is read later, is the one kept.
                    cGame.specialObject = cGame.gameObjects[cGame.objectIndex];
                    cGame.objectIndex++;
                }
                count = readInt(cGame.resourceStream);
                if (count > 0)
                {
                    cGame.frameCounts[7] = new byte[14];
                    cGame.frameSizes[7] = new byte[14][2][2];
                    cGame.frameOffsets[7] = new byte[14][2][2];
                    loadFrames("/res/a7.bin", 7, 14);
                    try
                    {
                        ensureImage(17);
                    }
                    catch (Exception e) {}
                }
                if (count > 0)
                {
                    int x = readInt(cGame.resourceStream);
                    int y = readInt(cGame.resourceStream);
                    int x2 = readInt(cGame.resourceStream);
                    int y2 = readInt(cGame.resourceStream);
                    cGame.gameObjects[cGame.objectIndex] = new cObject((byte)7, x, y, (byte)4, (byte)8, (byte)1, 3584, (byte)4);
                    cGame.gameObjects[cGame.objectIndex].initPatrol((short)512, x, y, x2, y2);
                    cGame.specialObject = cGame.gameObjects[cGame.objectIndex];
                    cGame.objectIndex++;
                }
                // The last two ints of the file give the target position.
                int targetX = readInt(cGame.resourceStream);
                int targetY = readInt(cGame.resourceStream);
                cGame.targetPoint = new Point2D(targetX, targetY);
                try
                {
                    // Closing ends the level stream; resourceStream stays null until part 1 opens
                    // the next one.
                    cGame.resourceStream.close();
                    cGame.resourceStream = null;
                    System.gc();
                }
                catch (Exception e) {}
                break;
            }
        }
    }

    /**
     * File layout: one leading byte that is skipped; then stateCount bytes, each giving one state's
     * frame count; then, per state and per frame, two 4-byte ints (narrowed to bytes, into
     * frameOffsets) and two single bytes (into frameSizes). Each count must be at most 2, the size
     * of the arrays loadLevel allocates.
     */
    static final void loadFrames(String path, int type, int stateCount) throws IOException
    {
        InputStream input = path.getClass().getResourceAsStream(path);
        input.read();
        for (int k = 0; k < stateCount; k++)
        {
            // All frame counts come first, then the frame data, so the counts decide how many
            // records follow.
            cGame.frameCounts[type][k] = (byte)(input.read()&0xFF);
        }
        for (int k = 0; k < stateCount; k++)
        {
            for (int j = 0; j < cGame.frameCounts[type][k]; j++)
            {
                cGame.frameOffsets[type][k][j][0] = (byte)readInt(input);
                cGame.frameOffsets[type][k][j][1] = (byte)readInt(input);
                cGame.frameSizes[type][k][j][0] = (byte)(input.read()&0xFF);
                cGame.frameSizes[type][k][j][1] = (byte)(input.read()&0xFF);
            }
        }
        input.close();
    }

    /**
     * Frees the per-level images 5 to 9 and 11 to 22, the world, the frame tables and every
     * object. Image 10 is kept, so restarting a level does not reload it; callers that leave play
     * release it themselves.
     */
    static final void unloadLevel()
    {
        releaseImage(5);
        releaseImage(6);
        releaseImage(7);
        releaseImage(8);
        releaseImage(9);
        releaseImage(11);
        releaseImage(12);
        releaseImage(13);
        releaseImage(14);
        releaseImage(15);
        releaseImage(16);
        releaseImage(17);
        releaseImage(18);
        releaseImage(19);
        releaseImage(20);
        releaseImage(21);
        releaseImage(22);
        if (cGame.world != null)
        {
            cGame.world.release();
        }
        try
        {
            cGame.world = null;
        }
        catch (Exception e) {}
        try
        {
            cGame.frameCounts = null;
        }
        catch (Exception e) {}
        try
        {
            cGame.frameSizes = null;
        }
        catch (Exception e) {}
        try
        {
            cGame.frameOffsets = null;
        }
        catch (Exception e) {}
        // Each object is released and its slot cleared. The catch lets a failure skip only that
        // one object.
        if (cGame.gameObjects != null)
        {
            for (int k = 0; k < cGame.gameObjects.length; k++)
            {
                if (cGame.gameObjects[k] != null)
                {
                    try
                    {
                        cGame.gameObjects[k].release();
                        cGame.gameObjects[k] = null;
                    }
                    catch (Exception e) {}
                }
            }
        }
        System.gc();
    }

    /**
     * Returns 0 if the player is gone, 1 if the target is reached,
     * -1 otherwise.
     */
    static final byte checkWinState()
    {
        // A player whose state is -1 means the attempt is lost.
        if (cGame.player.state == -1)
        {
            return 0;
        }
        // While a blocker exists, the target cannot be reached. When the blocker's state turns -1,
        // the reference is cleared and this call still returns -1, so the target is first checked
        // on the next call.
        if (cGame.specialObject != null)
        {
            if (cGame.specialObject.state == -1)
            {
                cGame.specialObject = null;
            }
        }
        else
        {
            // Being within 16 units of the target, as measured by Point2D.distanceTo, counts as
            // reaching it.
            if (cGame.targetPoint.distanceTo(cGame.player.pos.x, cGame.player.pos.y) < 16)
            {
                return 1;
            }
        }
        return -1;
    }

    /**
     * One tick: counts stateTimer up, runs the handler for the current state and, when doRepaint
     * and needRedraw are both set, draws the state's screen into g. stateTimer stops at 10 here;
     * states 1, 12, 14 and 17 add one more per tick themselves once it reaches 10, so their
     * counter keeps climbing.
     */
    public static final void updateAndDraw(Graphics g, boolean doRepaint) throws Exception
    {
        if (cGame.stateTimer < 10)
        {
            cGame.stateTimer++;
        }
        switch (cGame.state)
        {
            // Boot (state 0). Ticks 1 to 7 each do one loading step, with 2-second holds on ticks
            // 4, 5 and 7 that block the game thread. From tick 8 on, it asks whether to play
            // sound.
            case 0:
            {
                switch (cGame.stateTimer)
                {
                    case 1:
                    {
                        initImages();
                        // ensureImage ignores ID 4, so only the cache is set up here.
                        ensureImage(4);
                        cGame.needRedraw = true;
                        break;
                    }
                    case 2:
                    {
                        cGame.needRedraw = true;
                        break;
                    }
                    case 3:
                    {
                        // Image 29 is shown on tick 3, replaced by image 0 on tick 4, and that in
                        // turn by image 1 on tick 5.
                        ensureImage(29);
                        cGame.needRedraw = true;
                        break;
                    }
                    case 4:
                    {
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (Exception e) {}
                        releaseImage(29);
                        ensureImage(0);
                        cGame.needRedraw = true;
                        break;
                    }
                    case 5:
                    {
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (Exception e) {}
                        textLines = loadTexts(cGame.state);
                        releaseImage(0);
                        ensureImage(1);
                        // Sheet 2 and bar image 26 are used by the menus that follow.
                        ensureImage(2);
                        ensureImage(26);
                        cGame.needRedraw = true;
                        break;
                    }
                    case 6:
                    {
                        // Loads the saved progress and bindings once the menu images are ready.
                        initGame();
                        cGame.needRedraw = true;
                        break;
                    }
                    case 7:
                    {
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (Exception e) {}
                        // The second option is highlighted first.
                        cGame.menuIndex = 1;
                        cGame.needRedraw = true;
                        break;
                    }
                    default:
                    {
                        switch (popKey())
                        {
                            case -6:
                            case 8:
                            {
                                // Option 0 turns sound on and option 1 turns it off; either way,
                                // the main menu follows. The choice stays only in memory until
                                // saveRecords writes it.
                                if (cGame.menuIndex == 0)
                                {
                                    cGame.soundEnabled[0] = true;
                                }
                                else
                                {
                                    cGame.soundEnabled[0] = false;
                                }
                                setState((byte)1);
                                return;
                            }
                            // Left picks option 0 and right picks option 1.
                            case 2:
                            {
                                cGame.menuIndex = 0;
                                cGame.needRedraw = true;
                                break;
                            }
                            case 5:
                            {
                                cGame.menuIndex = 1;
                                cGame.needRedraw = true;
                                break;
                            }
                        }
                        break;
                    }
                }
                // Drawing happens on the same tick. Ticks 1 to 3 show the loading bar, ticks 3 to
                // 6 show the splash images on white or black, and later ticks show the question
                // with both options.
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    switch (cGame.stateTimer)
                    {
                        case 1:
                        {
                            // This first drawLoading call fixes the step at 6, so the later calls
                            // that pass 4 still advance by one sixth of the bar.
                            drawLoading(g, 6, 0, true);
                            return;
                        }
                        case 2:
                        {
                            drawLoading(g, 4, 0, true);
                            return;
                        }
                        case 3:
                        {
                            drawLoading(g, 4, 0, true);
                            g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                            g.setColor(16777215);
                            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                            drawSprite(g, 29, 0, 0, 0);
                            return;
                        }
                        case 4:
                        {
                            g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                            g.setColor(16777215);
                            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                            drawSprite(g, 0, 0, 0, 0);
                            return;
                        }
                        case 5:
                        {
                            g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                            drawSprite(g, 1, 0, 0, 0);
                            return;
                        }
                        case 6:
                        {
                            g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                            g.setColor(0);
                            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                            drawSprite(g, 1, 0, 0, 0);
                            return;
                        }
                        default:
                        {
                            g.setColor(136);
                            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                            // Entry 0 is the question, and entries 1 and 2 are the two options;
                            // the highlighted option gets a 23x20 box behind it.
                            drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, (cGame.screenHeight / 2) - 15, 2, 1, true, true);
                            if (cGame.menuIndex == 0)
                            {
                                g.setColor(0x8C7E74);
                                g.fillRect((cGame.screenWidth / 2) - 20 - 5, (cGame.screenHeight / 2) + 14, 23, 20);
                                drawText(g, (String)textLines.elementAt(1), (cGame.screenWidth / 2) - 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 0) ? 0 : 2, -1);
                            }
                            else
                            {
                                drawText(g, (String)textLines.elementAt(1), (cGame.screenWidth / 2) - 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 0) ? 0 : 2, -1);
                            }
                            if (cGame.menuIndex == 1)
                            {
                                g.setColor(0x8C7E74);
                                g.fillRect((cGame.screenWidth / 2) + 15, (cGame.screenHeight / 2) + 14, 23, 20);
                                drawText(g, (String)textLines.elementAt(2), (cGame.screenWidth / 2) + 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 1) ? 0 : 2, -1);
                                return;
                            }
                            drawText(g, (String)textLines.elementAt(2), (cGame.screenWidth / 2) + 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 1) ? 0 : 2, -1);
                            return;
                        }
                    }
                }
                break;
            }
            // Main menu (state 1). Tick 1 starts track 0 and loads the items.
            case 1:
            {
                if (cGame.stateTimer == 1)
                {
                    if (textLines == null)
                    {
                        changeMusic(0, 1);
                        ensureImage(1);
                        textLines = loadTexts(cGame.state);
                        cGame.menuIndex = 0;
                        cGame.needRedraw = true;
                    }
                }
                else
                {
                    // Once stateTimer reaches 10 it keeps counting each tick. After 80 idle ticks,
                    // the item bar is hidden and only the title image is shown; any key then sets
                    // the counter back to 10, bringing the bar back without acting on the key. At
                    // 160, track 0 is requested again.
                    if (cGame.stateTimer >= 10)
                    {
                        cGame.stateTimer++;
                    }
                    if (cGame.stateTimer >= 80)
                    {
                        cGame.needRedraw = true;
                        if (cGame.stateTimer == 160)
                        {
                            changeMusic(0, 1);
                        }
                        int key = popKey();
                        if (key != -10000)
                        {
                            cGame.stateTimer = 10;
                        }
                    }
                    else
                    {
                        switch (popKey())
                        {
                            // The back key leads to the exit question (state 18).
                            case -7:
                            {
                                setState((byte)18);
                                return;
                            }
                            case -6:
                            case 8:
                            {
                                // Track 2 plays on every confirm and track 1 on every move,
                                // throughout the menus.
                                changeMusic(2, 1);
                                // Items 0 to 5 lead to the play menu (2), the options (9), state
                                // 7, state 8, the site request (19) and the exit question (18).
                                switch (cGame.menuIndex)
                                {
                                    case 0:
                                    {
                                        setState((byte)2);
                                        return;
                                    }
                                    case 1:
                                    {
                                        setState((byte)9);
                                        return;
                                    }
                                    case 2:
                                    {
                                        setState((byte)7);
                                        return;
                                    }
                                    case 3:
                                    {
                                        setState((byte)8);
                                        return;
                                    }
                                    case 4:
                                    {
                                        setState((byte)19);
                                        return;
                                    }
                                    case 5:
                                    {
                                        setState((byte)18);
                                        return;
                                    }
                                }
                                break;
                            }
                            case 2:
                            {
                                changeMusic(1, 1);
                                // Moves wrap around the list. Without a SiteURL, item 4 is stepped
                                // over, so moving up from 5 gives 3 and moving down from 3 gives
                                // 5.
                                cGame.menuIndex -= 1;
                                // item 4 opens the site and is skipped without a SiteURL
                                if (cGame.siteUrl == null)
                                {
                                    if (cGame.menuIndex == 4)
                                    {
                                        cGame.menuIndex = 3;
                                    }
                                }
                                if (cGame.menuIndex < 0)
                                {
                                    cGame.menuIndex = (byte)(textLines.size()-1);
                                }
                                cGame.needRedraw = true;
                                break;
                            }
                            case 5:
                            {
                                changeMusic(1, 1);
                                cGame.menuIndex++;
                                if (cGame.siteUrl == null)
                                {
                                    if (cGame.menuIndex == 4)
                                    {
                                        cGame.menuIndex = 5;
                                    }
                                }
                                if (cGame.menuIndex >= textLines.size())
                                {
                                    cGame.menuIndex = 0;
                                }
                                cGame.needRedraw = true;
                                break;
                            }
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawSprite(g, 1, 0, 0, 0);
                    if (cGame.stateTimer < 80)
                    {
                        // Only the selected item is shown, in a bar with arrows at 70% of the
                        // screen height.
                        drawPanel(g, (String)textLines.elementAt(cGame.menuIndex), cGame.screenWidth / 2, (7 * (cGame.screenHeight / 10)) + 3, 0, 1, true, true);
                        return;
                    }
                }
                break;
            }
            // State 2, play menu. Item 0 starts the campaign (campaignMode 1): with a saved game
            // (savedHero not -1) it asks whether to continue (state 3), otherwise it shows the
            // story (state 4). Item 1 opens level select for replays.
            case 2:
            {
                if (cGame.stateTimer == 1)
                {
                    if (textLines == null)
                    {
                        textLines = loadTexts(cGame.state);
                        cGame.menuIndex = 0;
                        cGame.needRedraw = true;
                    }
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            setState((byte)1);
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            switch (cGame.menuIndex)
                            {
                                case 0:
                                {
                                    cGame.campaignMode = 1;
                                    if (cGame.savedHero != -1)
                                    {
                                        setState((byte)3);
                                        return;
                                    }
                                    setState((byte)4);
                                    return;
                                }
                                case 1:
                                {
                                    cGame.campaignMode = 0;
                                    setState((byte)6);
                                    return;
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex -= 1;
                            if (cGame.menuIndex < 0)
                            {
                                cGame.menuIndex = (byte)(textLines.size()-1);
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                        case 5:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex++;
                            if (cGame.menuIndex >= textLines.size())
                            {
                                cGame.menuIndex = 0;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawSprite(g, 1, 0, 0, 0);
                    drawPanel(g, (String)textLines.elementAt(cGame.menuIndex), cGame.screenWidth / 2, (7 * (cGame.screenHeight / 10)) + 3, 0, 1, true, true);
                    return;
                }
                break;
            }
            // Continue prompt (state 3), with the second option highlighted first.
            case 3:
            {
                if (cGame.stateTimer == 1)
                {
                    if (textLines == null)
                    {
                        textLines = loadTexts(cGame.state);
                        cGame.menuIndex = 1;
                        cGame.needRedraw = true;
                    }
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            returnToPrevious();
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            // Option 0 starts over: the completed count, saved hero and level
                            // return to their initial values, and the story (state 4) follows.
                            if (cGame.menuIndex == 0)
                            {
                                cGame.completedCount = 0;
                                cGame.savedHero = -1;
                                cGame.levelIndex = 1;
                                setState((byte)4);
                                return;
                            }
                            // Continuing reuses the saved hero and level and goes straight to
                            // loading.
                            cGame.chosenHero = cGame.savedHero;
                            // levelIndex is 11 after the last level is won, because state 15
                            // stores currentLevel after increasing it; this cap starts such a
                            // campaign again at level 10.
                            if (cGame.levelIndex > 10)
                            {
                                cGame.levelIndex = 10;
                            }
                            cGame.currentLevel = cGame.levelIndex;
                            setState((byte)11);
                            return;
                        }
                        // Up or left selects option 0; down or right selects option 1.
                        case 1:
                        case 2:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex = 0;
                            cGame.needRedraw = true;
                            break;
                        }
                        case 5:
                        case 6:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex = 1;
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, 0, 2, 1, true, true);
                    // The selected option is drawn inside a bar, and the other option as plain
                    // text.
                    if (cGame.menuIndex == 0)
                    {
                        drawPanel(g, (String)textLines.elementAt(1), cGame.screenWidth / 2, 5 * (cGame.screenHeight / 10), (cGame.menuIndex == 0) ? 0 : 2, 1, false, false);
                    }
                    else
                    {
                        drawText(g, (String)textLines.elementAt(1), cGame.screenWidth / 2, 5 * (cGame.screenHeight / 10), (cGame.menuIndex == 0) ? 0 : 2, 1);
                    }
                    if (cGame.menuIndex == 1)
                    {
                        drawPanel(g, (String)textLines.elementAt(2), cGame.screenWidth / 2, 7 * (cGame.screenHeight / 10), (cGame.menuIndex == 1) ? 0 : 2, 1, false, false);
                        return;
                    }
                    drawText(g, (String)textLines.elementAt(2), cGame.screenWidth / 2, 7 * (cGame.screenHeight / 10), (cGame.menuIndex == 1) ? 0 : 2, 1);
                    return;
                }
                break;
            }
            // Story pages (state 4). Entry 0 is the title and entries 1 onward are the pages,
            // shown one per confirm.
            case 4:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            setState((byte)1);
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            cGame.menuIndex++;
                            // With 4 entries, pages 1 to 3 are shown for menuIndex 0 to 2; the
                            // third confirm makes menuIndex 3, which moves on to hero selection.
                            if (cGame.menuIndex >= textLines.size() - 1)
                            {
                                cGame.campaignMode = 1;
                                setState((byte)5);
                                return;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, 0, 0, 1, false, true);
                    g.setColor(0x8C7E74);
                    g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                    drawWrappedText(g, (String)textLines.elementAt(cGame.menuIndex + 1), 20, 3 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                    return;
                }
                break;
            }
            // State 5. Confirming copies the choice into chosenHero. In campaign mode it also goes
            // into savedHero and play starts from level 1; in replay mode currentLevel was already
            // set by level select.
            case 5:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    switch (popKey())
                    {
                        // Back returns to the screen that state 5 was entered from, either the
                        // story (4) or level select (6).
                        case -7:
                        {
                            returnToPrevious();
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            cGame.chosenHero = cGame.menuIndex;
                            if (cGame.campaignMode == 1)
                            {
                                cGame.savedHero = cGame.chosenHero;
                                cGame.levelIndex = 1;
                                cGame.currentLevel = cGame.levelIndex;
                            }
                            setState((byte)11);
                            return;
                        }
                        case 2:
                        {
                            changeMusic(1, 1);
                            // Both moves keep menuIndex at 0: left stops at 0, and right turns any
                            // value of 1 or more back to 0.
                            cGame.menuIndex -= 1;
                            if (cGame.menuIndex < 0)
                            {
                                cGame.menuIndex = 0;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                        case 5:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex++;
                            if (cGame.menuIndex >= 1)
                            {
                                cGame.menuIndex = 0;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    g.setColor(0x8C7E74);
                    g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                    String line = (String)textLines.elementAt(1);
                    // The first 7 characters of entry 1 are the label and the rest is the
                    // description, so the entry must be at least 7 characters long.
                    String label = line.substring(0, 7);
                    String description = line.substring(7, line.length());
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, 0, 0, 1, false, true);
                    drawText(g, label, 10, 3 * (cGame.screenHeight / 10), 0, -1);
                    // The choice is shown as its frame from sheet 2.
                    drawSprite(g, 2, cGame.screenWidth - 20, 3 * (cGame.screenHeight / 10), cGame.menuIndex);
                    drawWrappedText(g, description, 20, 6 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                    return;
                }
                break;
            }
            // Level select (state 6), cycling through the 10 levels in both directions.
            case 6:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            setState((byte)1);
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            // Only a won level (best score not -1) can be replayed; choosing it
                            // sets currentLevel and goes to hero selection in replay mode.
                            // Confirming a level that has not been won does nothing.
                            if (cGame.bestScores[cGame.menuIndex] != -1)
                            {
                                changeMusic(2, 1);
                                cGame.currentLevel = (byte)(cGame.menuIndex + 1);
                                cGame.campaignMode = 0;
                                setState((byte)5);
                                return;
                            }
                            break;
                        }
                        case 2:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex -= 1;
                            if (cGame.menuIndex < 0)
                            {
                                cGame.menuIndex = 9;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                        case 5:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex++;
                            if (cGame.menuIndex >= 10)
                            {
                                cGame.menuIndex = 0;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    g.setColor(0x8C7E74);
                    g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, 0, 0, 1, true, true);
                    drawText(g, new String(Texts.levelNames[cGame.menuIndex], "UTF-8"), 2, 3 * (cGame.screenHeight / 10), 0, -1);
                    // Level n's frame in sheet 2 is 0 for level 1 and n + 1 for the others, the
                    // same frame that state 11 shows while loading that level.
                    if (cGame.menuIndex == 0)
                    {
                        drawSprite(g, 2, cGame.screenWidth - 20, 3 * (cGame.screenHeight / 10) - 8, 0);
                    }
                    else
                    {
                        drawSprite(g, 2, cGame.screenWidth - 20, 3 * (cGame.screenHeight / 10) - 8, cGame.menuIndex + 2);
                    }
                    // A won level shows its description; any other level shows the not-completed
                    // text.
                    if (cGame.bestScores[cGame.menuIndex] != -1)
                    {
                        drawWrappedText(g, new String(Texts.levelDescriptions[cGame.menuIndex], "UTF-8"), 20, 5 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                        return;
                    }
                    drawText(g, new String(Texts.notCompleted, "UTF-8"), cGame.screenWidth / 2, 6 * (cGame.screenHeight / 10), 0, 1);
                    return;
                }
                break;
            }
            // Paged text (state 7), opened from the main menu or the pause menu. Back and
            // confirming the last page both return there.
            case 7:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            returnToPrevious();
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            cGame.menuIndex++;
                            if (cGame.menuIndex >= textLines.size() - 1)
                            {
                                returnToPrevious();
                                return;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, 0, 0, 1, false, true);
                    g.setColor(0x8C7E74);
                    g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                    String s = ((String)textLines.elementAt(cGame.menuIndex + 1));
                    // A page without '&' is shown as wrapped text.
                    if (s.indexOf("&") == -1)
                    {
                        drawWrappedText(g, s, 20, 3 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                        return;
                    }
                    // segments: "<yOffset>%<x or -1 to wrap>$<text>&"
                    int position = 3 * (cGame.screenHeight / 10);
                    int k = 0;
                    int textX = 0;
                    // Each segment moves position down by its yOffset, then either wraps its text
                    // from there, taking the returned y, or draws one line at its x and moves down
                    // 17. For "10%-1$Hi there&5%30$Go&", the first segment wraps from 10 pixels
                    // below the start, and the second is drawn at x 30, 5 pixels below the wrapped
                    // text. Text after the last '&' is not drawn.
                    while (s.indexOf("&") != -1)
                    {
                        k = s.indexOf("&");
                        position += Integer.parseInt(s.substring(0, s.indexOf("%")));
                        textX = Integer.parseInt(s.substring(s.indexOf("%") + 1, s.indexOf("$")));
                        if (textX == -1)
                        {
                            position = drawWrappedText(g, s.substring(s.indexOf("$") + 1, k), 20, position, cGame.screenWidth, 2, 1);
                        }
                        else
                        {
                            drawText(g, s.substring(s.indexOf("$") + 1, k), textX, position, 2, -1);
                            position += 17;
                        }
                        s = s.substring(k + 1, s.length());
                    }
                }
                break;
            }
            // Paged text (state 8). Back and the last page both return to the main menu; this is
            // also the screen that state 17 leads to after the last level.
            case 8:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            setState((byte)1);
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            cGame.menuIndex++;
                            if (cGame.menuIndex >= textLines.size() - 1)
                            {
                                setState((byte)1);
                                return;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, 0, 0, 1, false, false);
                    g.setColor(0x8C7E74);
                    g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                    drawWrappedText(g, (String)textLines.elementAt(cGame.menuIndex + 1), 20, 3 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                }
                return;
            }
            // Options (state 9). Item 0 toggles sound and item 1 opens key setup.
            case 9:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            // A loaded world means the options were opened from the pause menu, so
                            // back returns there.
                            if (cGame.world != null)
                            {
                                setState((byte)16);
                                return;
                            }
                            setState((byte)1);
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            cGame.needRedraw = true;
                            switch (cGame.menuIndex)
                            {
                                case 0:
                                {
                                    // The flag changes only in memory; it is written by the next
                                    // saveRecords section 1.
                                    cGame.soundEnabled[0] = !cGame.soundEnabled[0];
                                    return;
                                }
                                case 1:
                                {
                                    setState((byte)10);
                                    return;
                                }
                                case 2:
                                {
                                    if (cGame.world != null)
                                    {
                                        setState((byte)16);
                                        return;
                                    }
                                    setState((byte)1);
                                    return;
                                }
                                default:
                                {
                                    return;
                                }
                            }
                        }
                        case 1:
                        case 2:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex -= 1;
                            // Moves wrap between items 0 and 1.
                            if (cGame.menuIndex < 0)
                            {
                                cGame.menuIndex = 1;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                        case 5:
                        case 6:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex++;
                            if (cGame.menuIndex > 1)
                            {
                                cGame.menuIndex = 0;
                            }
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    g.setColor(0x8C7E74);
                    g.fillRect(2, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth - 4, cGame.screenHeight - ((2 * (cGame.screenHeight / 10)) + 4 + 12));
                    drawPanel(g, (String)textLines.elementAt(0), 64, 0, 0, 1, true, true);
                    // The selected row gets an empty bar behind its text, placed with the offset
                    // that drawPanel returns. Entry 3 is the sound label, followed by entry 1 or 2
                    // for on or off, and entry 4 is the key-setup label.
                    if (cGame.menuIndex == 0)
                    {
                        short textOffset = drawPanel(g, "", 10, 36, 0, 1, false, true);
                        drawText(g, (String)textLines.elementAt(3), 10, 36 + textOffset, (cGame.menuIndex == 0) ? 0 : 2, -1);
                        drawText(g, (String)textLines.elementAt((cGame.soundEnabled[0]) ? 1 : 2), 88, 36 + textOffset, (cGame.menuIndex == 0) ? 0 : 2, -1);
                    }
                    else
                    {
                        drawText(g, (String)textLines.elementAt(3), 10, 36, (cGame.menuIndex == 0) ? 0 : 2, -1);
                        drawText(g, (String)textLines.elementAt((cGame.soundEnabled[0]) ? 1 : 2), 88, 36, (cGame.menuIndex == 0) ? 0 : 2, -1);
                    }
                    if (cGame.menuIndex == 1)
                    {
                        short textOffset = drawPanel(g, "", 10, 72, 0, 1, false, true);
                        drawText(g, (String)textLines.elementAt(4), 10, 72 + textOffset, (cGame.menuIndex == 1) ? 0 : 2, -1);
                        return;
                    }
                    drawText(g, (String)textLines.elementAt(4), 10, 72, (cGame.menuIndex == 1) ? 0 : 2, -1);
                    return;
                }
                break;
            }
            // Key setup (state 10) asks for up, down, left, right and fire in turn. keyPressed
            // does not turn keys into actions here, so the raw or game-action-mapped code is
            // stored, and soft keys can be bound as well.
            case 10:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    // -10000, from an empty queue or from a key with no game action, is ignored.
                    int key = popKey();
                    if (key != -10000)
                    {
                        // a key already assigned to an earlier action is rejected
                        switch (cGame.menuIndex)
                        {
                            case 0:
                            {
                                cGame.keyUpCode = key;
                                break;
                            }
                            case 1:
                            {
                                // For example, with up bound to 50, pressing 50 again for down is
                                // rejected, and the down prompt stays on screen.
                                if (cGame.keyUpCode != key)
                                {
                                    cGame.keyDownCode = key;
                                    break;
                                }
                                key = -10000;
                                break;
                            }
                            case 2:
                            {
                                if ((cGame.keyUpCode != key) && (cGame.keyDownCode != key))
                                {
                                    cGame.keyLeftCode = key;
                                    break;
                                }
                                key = -10000;
                                break;
                            }
                            case 3:
                            {
                                if ((cGame.keyUpCode != key) && (cGame.keyDownCode != key) && (cGame.keyLeftCode != key))
                                {
                                    cGame.keyRightCode = key;
                                    break;
                                }
                                key = -10000;
                                break;
                            }
                            case 4:
                            {
                                if ((cGame.keyUpCode != key) && (cGame.keyDownCode != key) && (cGame.keyLeftCode != key) && (cGame.keyRightCode != key))
                                {
                                    cGame.keyFireCode = key;
                                    break;
                                }
                                key = -10000;
                                break;
                            }
                        }
                        // An accepted key moves on to the next prompt, and after fire the previous
                        // screen returns. The new bindings are saved only by the next saveRecords.
                        if (key != -10000)
                        {
                            cGame.menuIndex++;
                            cGame.needRedraw = true;
                            if (cGame.menuIndex > 4)
                            {
                                returnToPrevious();
                                return;
                            }
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    g.setColor(0x8C7E74);
                    g.fillRect(2, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth - 4, cGame.screenHeight - ((2 * (cGame.screenHeight / 10)) + 4 + 12));
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, 0, 0, 1, true, true);
                    // Entries 1 to 5 are the prompts.
                    drawText(g, (String)textLines.elementAt(cGame.menuIndex + 1), cGame.screenWidth / 2, 4 * (cGame.screenHeight / 10), 0, 1);
                    return;
                }
                break;
            }
            // Level loading (state 11) does one step per tick, so the progress bar can be drawn
            // between steps.
            case 11:
            {
                switch (cGame.stateTimer)
                {
                    case 1:
                    {
                        resetProgress();
                        cGame.needRedraw = true;
                        break;
                    }
                    case 2:
                    {
                        // Frees the menu images before the level data is loaded.
                        releaseImage(2);
                        releaseImage(26);
                        releaseImage(1);
                        // Loaded only once, then kept across levels.
                        if (ingameTexts == null)
                        {
                            ingameTexts = loadTexts(cGame.state);
                        }
                        // currentLevel runs from 1 to 10, and the level name is at index
                        // currentLevel - 1.
                        cGame.levelTitle = new String(Texts.levelNames[cGame.currentLevel - 1], "UTF-8");
                        break;
                    }
                    case 3:
                    {
                        // Each level gets its own cWorld parameters; levels 1 to 4 share the same
                        // set.
                        switch (cGame.currentLevel)
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            {
                                cGame.world = new cWorld(5, 0, 0, 0, 0);
                                break;
                            }
                            case 5:
                            {
                                cGame.world = new cWorld(6, 0, 0, 0, 1);
                                break;
                            }
                            case 6:
                            {
                                cGame.world = new cWorld(7, 1, 1, 1, 0);
                                break;
                            }
                            case 7:
                            {
                                cGame.world = new cWorld(7, 0, 0, 1, 0);
                                break;
                            }
                            case 8:
                            {
                                cGame.world = new cWorld(8, 7, 7, 9, 4);
                                break;
                            }
                            case 9:
                            {
                                cGame.world = new cWorld(8, 7, 7, 9, 7);
                                break;
                            }
                            case 10:
                            {
                                cGame.world = new cWorld(9, 0, 0, 0, 1);
                                break;
                            }
                        }
                        // Level 3, for example, reads its tiles from /res/l3.bin and its objects
                        // from /res/m3.bin.
                        cGame.world.load("/res/l" + cGame.currentLevel + ".bin");
                        break;
                    }
                    case 4:
                    {
                        // Ticks 4 to 7 each read one part of the object file and write one save
                        // section, so progress is saved in full every time a level loads, with the
                        // current savedHero and levelIndex.
                        loadLevel("/res/m" + cGame.currentLevel + ".bin", 1);
                        saveRecords(1);
                        cGame.needRedraw = true;
                        break;
                    }
                    case 5:
                    {
                        loadLevel("/res/m" + cGame.currentLevel + ".bin", 2);
                        saveRecords(2);
                        break;
                    }
                    case 6:
                    {
                        loadLevel("/res/m" + cGame.currentLevel + ".bin", 3);
                        saveRecords(3);
                        cGame.needRedraw = true;
                        break;
                    }
                    default:
                    {
                        loadLevel("/res/m" + cGame.currentLevel + ".bin", 4);
                        saveRecords(4);
                        // The world's tile image is loaded last, and then the intro begins with
                        // world.fullRedraw set to 1.
                        ensureImage(cGame.world.tileImage);
                        cGame.world.fullRedraw = 1;
                        setState((byte)12);
                        break;
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    drawLoading(g, 4, 0, true);
                    // From tick 2 on, the bar shows "level:title" and the level's frame from sheet
                    // 2.
                    if (cGame.stateTimer > 1)
                    {
                        drawPanel(g, cGame.currentLevel + ":" + cGame.levelTitle, (cGame.screenWidth / 2) - 5, 3 * (cGame.screenHeight / 10), 2, 1, false, true);
                        if (cGame.currentLevel == 1)
                        {
                            drawSprite(g, 2, (cGame.screenWidth / 2) - 8, cGame.screenHeight / 10, 0);
                            return;
                        }
                        drawSprite(g, 2, (cGame.screenWidth / 2) - 8, cGame.screenHeight / 10, cGame.currentLevel + 1);
                        return;
                    }
                }
                break;
            }
            // Level intro (state 12).
            case 12:
            {
                if (cGame.stateTimer >= 10)
                {
                    cGame.stateTimer++;
                }
                switch (cGame.stateTimer)
                {
                    // The intro starts with menuIndex -1 and no pending keys. Before the first
                    // frame is drawn, this loop runs each object's move with these arguments until
                    // it returns nonzero.
                    case 1:
                    {
                        cGame.world.refreshPending = 1;
                        clearKeys();
                        cGame.needRedraw = true;
                        cGame.menuIndex = -1;
                        for (int i = 1; i < cGame.gameObjects.length; i++)
                        {
                            if (cGame.gameObjects[i] != null)
                            {
                                // Each non-player object repeats move until it returns nonzero.
                                while (cGame.gameObjects[i].move((byte)2, (byte)1, true, (byte)4) == 0) {}
                            }
                        }
                        break;
                    }
                    default:
                    {
                        // From tick 48, when drawPulse has finished, the objects keep updating
                        // until the player's state is 0 or 1. Then the description is drawn once
                        // and the game waits for a confirm.
                        if (cGame.stateTimer >= 48)
                        {
                            if ((cGame.player.state != 0) && (cGame.player.state != 1))
                            {
                                cGame.needRedraw = true;
                                for (int i = 0; i < cGame.gameObjects.length; i++)
                                {
                                    if (cGame.gameObjects[i] != null)
                                    {
                                        cGame.gameObjects[i].update();
                                    }
                                }
                                clampCamera(cGame.player.pos.x, cGame.player.pos.y);
                                break;
                            }
                            if (cGame.menuIndex == -1)
                            {
                                cGame.menuIndex = 1;
                                cGame.needRedraw = true;
                            }
                            switch (popKey())
                            {
                                case -6:
                                case 8:
                                {
                                    // A confirm starts play: score and timer are reset, and the
                                    // track depends on the level, 9 for levels 1 to 5, 10 for
                                    // levels 6 and 7, and 11 for levels 8 to 10.
                                    cGame.world.refreshPending = 1;
                                    clearKeys();
                                    cGame.score = 0;
                                    cGame.timer = 0;
                                    if (cGame.currentLevel < 6)
                                    {
                                        changeMusic(9, 1);
                                    }
                                    else if (cGame.currentLevel < 8)
                                    {
                                        changeMusic(10, 1);
                                    }
                                    else if (cGame.currentLevel < 11)
                                    {
                                        changeMusic(11, 1);
                                    }
                                    cGame.world.fullRedraw = 1;
                                    cGame.needRedraw = true;
                                    setState((byte)13);
                                    break;
                                }
                            }
                            break;
                        }
                        // Before tick 48 the camera follows the player, and fire skips straight to
                        // tick 48.
                        cGame.needRedraw = true;
                        clampCamera(cGame.player.pos.x, cGame.player.pos.y);
                        if (popKey() == 8)
                        {
                            cGame.stateTimer = 48;
                        }
                        break;
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    if (cGame.stateTimer == 1)
                    {
                        g.setColor(136);
                        g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                        cGame.world.render();
                        return;
                    }
                    // With menuIndex -1 only the world is rendered. With 1, the description is
                    // drawn over the scene once and menuIndex is set to 0, which also stops
                    // paint's overlays.
                    switch (cGame.menuIndex)
                    {
                        case -1:
                        {
                            cGame.world.render();
                            return;
                        }
                        case 1:
                        {
                            cGame.menuIndex = 0;
                            cGame.world.render();
                            for (int i = cGame.gameObjects.length - 1; i >= 0; i--)
                            {
                                if (cGame.gameObjects[i] != null)
                                {
                                    cGame.gameObjects[i].draw(g);
                                }
                            }
                            g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                            drawBorder(g, cGame.hudX, cGame.hudY);
                            g.setColor(0x8C7E74);
                            g.fillRect(0, 3 * (cGame.screenHeight / 10) + 4, cGame.screenWidth, cGame.screenHeight);
                            drawWrappedText(g, new String(Texts.levelDescriptions[cGame.currentLevel - 1], "UTF-8"), 20, 4 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                            break;
                        }
                    }
                    cGame.world.render();
                    return;
                }
                break;
            }
            // Play (state 13). When lastKey is the left soft key -6, the pause menu opens.
            case 13:
            {
                if (cGame.lastKey == -6)
                {
                    cGame.needRedraw = true;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    setState((byte)16);
                    clearKeys();
                    return;
                }
                // Every object updates each tick, and then the camera follows the player.
                for (int i = 0; i < cGame.gameObjects.length; i++)
                {
                    if (cGame.gameObjects[i] != null)
                    {
                        cGame.gameObjects[i].update();
                    }
                }
                clampCamera(cGame.player.pos.x, cGame.player.pos.y);
                byte result = checkWinState();
                // A result ends play: track 4 plays after a loss and track 3 after a win, the
                // final frame is drawn with the border, and the result screen follows.
                if (result != -1)
                {
                    if (result == 0)
                    {
                        changeMusic(4, 1);
                    }
                    else
                    {
                        changeMusic(3, 1);
                    }
                    cGame.world.fullRedraw = 1;
                    cGame.world.render();
                    g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawBorder(g, cGame.hudX, cGame.hudY);
                    clearKeys();
                    setState((byte)14);
                    return;
                }
                cGame.world.render();
                return;
            }
            // State 14, result. In replay mode, confirming stores a win's bests and returns to
            // level select. In campaign mode a loss reloads the same level, and a win stores the
            // bests and goes to state 15.
            case 14:
            {
                if (cGame.stateTimer >= 10)
                {
                    cGame.stateTimer++;
                }
                switch (cGame.stateTimer)
                {
                    case 1:
                    {
                        cGame.needRedraw = true;
                        break;
                    }
                    default:
                    {
                        switch (popKey())
                        {
                            case -6:
                            case 8:
                            {
                                changeMusic(2, 1);
                                if (cGame.campaignMode == 0)
                                {
                                    // A lower time and a higher score win, and only a won run
                                    // counts. Since bestScores starts at -1, any stored score of
                                    // 0 or more marks the level completed.
                                    if (checkWinState() != 0 && cGame.timer < cGame.bestTimes[cGame.currentLevel - 1])
                                    {
                                        cGame.bestTimes[cGame.currentLevel - 1] = cGame.timer;
                                    }
                                    if (checkWinState() != 0 && cGame.score > cGame.bestScores[cGame.currentLevel - 1])
                                    {
                                        cGame.bestScores[cGame.currentLevel - 1] = cGame.score;
                                    }
                                    unloadLevel();
                                    releaseImage(10);
                                    ensureImage(2);
                                    ensureImage(26);
                                    setState((byte)6);
                                    return;
                                }
                                // Asked again here, checkWinState returns 0 for a loss and 1 for a
                                // win, because a win can only be found after specialObject has
                                // been cleared.
                                switch (checkWinState())
                                {
                                    case 0:
                                    {
                                        setState((byte)11);
                                        return;
                                    }
                                    case 1:
                                    case 2:
                                    {
                                        if (cGame.timer < cGame.bestTimes[cGame.currentLevel - 1])
                                        {
                                            cGame.bestTimes[cGame.currentLevel - 1] = cGame.timer;
                                        }
                                        if (cGame.score > cGame.bestScores[cGame.currentLevel - 1])
                                        {
                                            cGame.bestScores[cGame.currentLevel - 1] = cGame.score;
                                        }
                                        setState((byte)15);
                                        break;
                                    }
                                }
                                return;
                            }
                        }
                        break;
                    }
                }
                // The camera keeps following the player while the result is shown.
                clampCamera(cGame.player.pos.x, cGame.player.pos.y);
                if (cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    cGame.world.render();
                    // Objects are drawn from the last slot down to slot 1. The player is drawn by
                    // paint instead, and only for the first 16 ticks.
                    for (int i = cGame.gameObjects.length - 1; i >= 1; i--)
                    {
                        if (cGame.gameObjects[i] != null)
                        {
                            cGame.gameObjects[i].draw(g);
                        }
                    }
                    g.setClip(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawBorder(g, cGame.hudX, cGame.hudY);
                    g.setColor(136);
                    g.fillRect(0, (cGame.screenHeight / 10) - 5, cGame.screenWidth, 15);
                    // Entry 1 is drawn unless checkWinState reports the player gone, in which case
                    // entry 2 is drawn.
                    if (checkWinState() != 0)
                    {
                        drawPanel(g, (String)ingameTexts.elementAt(1), cGame.screenWidth / 2, cGame.screenHeight / 10, 0, 1, false, true);
                        return;
                    }
                    drawPanel(g, (String)ingameTexts.elementAt(2), cGame.screenWidth / 2, cGame.screenHeight / 10, 0, 1, false, true);
                    return;
                }
                break;
            }
            // Level complete (state 15).
            case 15:
            {
                switch (cGame.stateTimer)
                {
                    case 1:
                    {
                        // There is no break here: tick 1 also sets needRedraw, like ticks 2 and 3,
                        // so the loading bar is drawn on each of them.
                        resetProgress();
                    }
                    case 2:
                    case 3:
                    {
                        cGame.needRedraw = true;
                        break;
                    }
                    case 4:
                    {
                        unloadLevel();
                        textLines = loadTexts(cGame.state);
                        // Levels 1 to 5 use background image 23, and later levels use image 24.
                        if (cGame.currentLevel < 6)
                        {
                            ensureImage(23);
                        }
                        else
                        {
                            ensureImage(24);
                        }
                        cGame.needRedraw = true;
                        break;
                    }
                    default:
                    {
                        switch (popKey())
                        {
                            case -6:
                            case 8:
                            {
                                changeMusic(2, 1);
                                // savedHero and levelIndex are updated here, but they reach the
                                // store only when the next level's loading (state 11) or the
                                // ending (state 17) saves.
                                cGame.savedHero = cGame.chosenHero;
                                cGame.currentLevel++;
                                cGame.levelIndex = cGame.currentLevel;
                                // After level 10 the ending (state 17) follows; otherwise the next
                                // level loads.
                                if (cGame.currentLevel > 10)
                                {
                                    releaseImage(10);
                                    releaseImage(23);
                                    releaseImage(24);
                                    System.gc();
                                    setState((byte)17);
                                    return;
                                }
                                releaseImage(23);
                                releaseImage(24);
                                System.gc();
                                setState((byte)11);
                                return;
                            }
                        }
                        break;
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    switch (cGame.stateTimer)
                    {
                        case 1:
                        case 2:
                        case 3:
                        {
                            drawLoading(g, 5, 0, true);
                            return;
                        }
                        default:
                        {
                            g.setColor(136);
                            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                            g.setColor(0x8C7E74);
                            g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                            if (cGame.currentLevel < 6)
                            {
                                drawSprite(g, 23, 0, (2 * (cGame.screenHeight / 10)) + 4, 0);
                            }
                            else
                            {
                                drawSprite(g, 24, 0, (2 * (cGame.screenHeight / 10)) + 4, 0);
                            }
                            if (cGame.stateTimer > 1)
                            {
                                drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, cGame.screenHeight / 10, 0, 1, false, true);
                                drawSprite(g, 2, (cGame.screenWidth / 2) - 8, 4 * (cGame.screenHeight / 10), cGame.chosenHero);
                                // Shows the stored best score and best time for the level just
                                // won, which already include this run.
                                drawText(g, (String)textLines.elementAt(1) + " " + cGame.bestScores[cGame.currentLevel - 1], cGame.screenWidth / 2, 6 * (cGame.screenHeight / 10), 2, 1);
                                drawText(g, (String)textLines.elementAt(2) + " " + cGame.bestTimes[cGame.currentLevel - 1], cGame.screenWidth / 2, 7 * (cGame.screenHeight / 10), 2, 1);
                                return;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            // Pause menu (state 16), with items wrapping from 0 to 5.
            case 16:
            {
                switch (popKey())
                {
                    case -6:
                    case 8:
                    {
                        // Drops keys pressed in the menu so they do not reach the next screen.
                        clearKeys();
                        changeMusic(2, 1);
                        switch (cGame.menuIndex)
                        {
                            // Resume returns to play with world.fullRedraw set to 1; the level and
                            // its objects stay as they were.
                            case 0:
                            {
                                cGame.needRedraw = true;
                                cGame.world.refreshPending = 1;
                                cGame.world.fullRedraw = 1;
                                clearKeys();
                                setState((byte)13);
                                return;
                            }
                            // Restart unloads the level and loads it again from state 11.
                            case 1:
                            {
                                unloadLevel();
                                setState((byte)11);
                                return;
                            }
                            case 2:
                            {
                                setState((byte)7);
                                return;
                            }
                            case 3:
                            {
                                setState((byte)9);
                                return;
                            }
                            // Quit to the main menu frees the level and image 10, and reloads the
                            // menu images 2 and 26.
                            case 4:
                            {
                                unloadLevel();
                                releaseImage(10);
                                ensureImage(2);
                                ensureImage(26);
                                setState((byte)1);
                                return;
                            }
                            case 5:
                            {
                                setState((byte)18);
                                return;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        cGame.needRedraw = true;
                        cGame.menuIndex -= 1;
                        if (cGame.menuIndex < 0)
                        {
                            cGame.menuIndex = 5;
                        }
                        changeMusic(1, 1);
                        break;
                    }
                    case 5:
                    {
                        cGame.needRedraw = true;
                        cGame.menuIndex++;
                        if (cGame.menuIndex >= 6)
                        {
                            cGame.menuIndex = 0;
                        }
                        changeMusic(1, 1);
                        break;
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    // The items are ingameTexts entries 4 to 9.
                    drawPanel(g, (String)ingameTexts.elementAt(cGame.menuIndex + 4), cGame.screenWidth / 2, (5 * (cGame.screenHeight / 10)) + 3, 0, 1, true, true);
                    return;
                }
                break;
            }
            // Ending (state 17).
            case 17:
            {
                if (cGame.stateTimer >= 10)
                {
                    cGame.stateTimer++;
                }
                switch (cGame.stateTimer)
                {
                    case 1:
                    {
                        resetProgress();
                        cGame.needRedraw = true;
                        break;
                    }
                    case 2:
                    {
                        textLines = loadTexts(cGame.state);
                        cGame.needRedraw = true;
                        break;
                    }
                    case 3:
                    {
                        // Saves all four sections across ticks 3 and 4, so the finished campaign,
                        // with levelIndex 11, is stored.
                        saveRecords(1);
                        saveRecords(2);
                        ensureImage(25);
                        cGame.needRedraw = true;
                        break;
                    }
                    case 4:
                    {
                        saveRecords(3);
                        saveRecords(4);
                        cGame.needRedraw = true;
                        break;
                    }
                    default:
                    {
                        switch (popKey())
                        {
                            case -6:
                            case 8:
                            {
                                releaseImage(25);
                                ensureImage(2);
                                ensureImage(26);
                                // A confirm frees the ending image, reloads the menu images and
                                // shows state 8.
                                setState((byte)8);
                                return;
                            }
                        }
                        break;
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    switch (cGame.stateTimer)
                    {
                        case 1:
                        case 2:
                        case 3:
                        {
                            drawLoading(g, 4, 0, true);
                            return;
                        }
                        default:
                        {
                            g.setColor(136);
                            g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                            drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, cGame.screenHeight / 10, 0, 1, false, true);
                            g.setColor(0x8C7E74);
                            g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                            drawSprite(g, 25, 0, (2 * (cGame.screenHeight / 10)) + 4, 0);
                            drawWrappedText(g, (String)textLines.elementAt(1), 20, 3 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                            break;
                        }
                    }
                }
                break;
            }
            // Exit question (state 18). menuIndex 0 means yes, and it is the first selection.
            case 18:
            {
                if (cGame.stateTimer == 1)
                {
                    textLines = loadTexts(cGame.state);
                    cGame.needRedraw = true;
                }
                else
                {
                    switch (popKey())
                    {
                        case -7:
                        {
                            returnToPrevious();
                            return;
                        }
                        case -6:
                        case 8:
                        {
                            changeMusic(2, 1);
                            if (cGame.menuIndex == 0)
                            {
                                // state is set directly rather than through setState. run() sees
                                // -1 once this tick ends and shuts down, and the exit message is
                                // drawn during this same tick.
                                cGame.state = -1;
                                cGame.needRedraw = true;
                                break;
                            }
                            returnToPrevious();
                            return;
                        }
                        case 2:
                        {
                            changeMusic(1, 1);
                            // Left selects yes (0) and right selects no (1).
                            cGame.menuIndex = 0;
                            cGame.needRedraw = true;
                            break;
                        }
                        case 5:
                        {
                            changeMusic(1, 1);
                            cGame.menuIndex = 1;
                            cGame.needRedraw = true;
                            break;
                        }
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    if (cGame.state == -1)
                    {
                        g.setColor(136);
                        g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                        drawText(g, new String(Texts.exitMessage, "UTF-8"), cGame.screenWidth / 2, cGame.screenHeight - 40, 0, 1);
                        return;
                    }
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    drawPanel(g, (String)textLines.elementAt(0), cGame.screenWidth / 2, (cGame.screenHeight / 2) - 20, 2, 1, true, true);
                    if (cGame.menuIndex == 0)
                    {
                        g.setColor(0x8C7E74);
                        g.fillRect((cGame.screenWidth / 2) - 20 - 5, (cGame.screenHeight / 2) + 14, 23, 20);
                        drawText(g, (String)textLines.elementAt(1), (cGame.screenWidth / 2) - 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 0) ? 0 : 2, -1);
                    }
                    else
                    {
                        drawText(g, (String)textLines.elementAt(1), (cGame.screenWidth / 2) - 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 0) ? 0 : 2, -1);
                    }
                    if (cGame.menuIndex == 1)
                    {
                        g.setColor(0x8C7E74);
                        g.fillRect((cGame.screenWidth / 2) + 15, (cGame.screenHeight / 2) + 14, 23, 20);
                        drawText(g, (String)textLines.elementAt(2), (cGame.screenWidth / 2) + 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 1) ? 0 : 2, -1);
                        return;
                    }
                    drawText(g, (String)textLines.elementAt(2), (cGame.screenWidth / 2) + 20, (cGame.screenHeight / 2) + 20, (cGame.menuIndex == 1) ? 0 : 2, -1);
                    return;
                }
                break;
            }
            // State 19 opens the address found between '<' and '>' in SiteURL. Tick 1 shows the
            // waiting text and tick 2 makes the request. When platformRequest returns true, the
            // MIDlet has to exit for the request to proceed, so state becomes -1. When it returns
            // false or throws, the address is shown instead, and a soft key or fire then exits.
            case 19:
            {
                switch (cGame.stateTimer)
                {
                    case 1:
                    {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        infoMode = true;
                        cGame.needRedraw = true;
                        break;
                    }
                    case 2:
                    {
                        infoMode = false;
                        cGame.needRedraw = true;
                        try
                        {
                            // infoMode goes back to true and needRedraw to false, so the waiting
                            // screen stays up while the request is made, and it remains if the
                            // request succeeds.
                            infoMode = true;
                            cGame.needRedraw = false;
                            // The address is the text between the first '<' and the first '>' in
                            // SiteURL.
                            String url = cGame.siteUrl.substring(cGame.siteUrl.indexOf("<") + 1, cGame.siteUrl.indexOf(">"));
                            if (cGame.midlet.platformRequest(url)) {
                                cGame.state = -1;
                                cGame.needRedraw = true;
                            } else {
                                infoMode = false;
                                cGame.needRedraw = true;
                            }
                        } catch (ConnectionNotFoundException e) {
                            infoMode = false;
                            cGame.needRedraw = true;
                        } catch (Exception e) {
                            infoMode = false;
                            cGame.needRedraw = true;
                        }
                        break;
                    }
                    default:
                    {
                        if (!infoMode)
                        {
                            switch (popKey())
                            {
                                case -7:
                                {
                                    cGame.state = -1;
                                    cGame.needRedraw = true;
                                    return;
                                }
                                case -6:
                                case 8:
                                {
                                    cGame.state = -1;
                                    cGame.needRedraw = true;
                                    return;
                                }
                            }
                        }
                        break;
                    }
                }
                if (doRepaint && cGame.needRedraw)
                {
                    cGame.needRedraw = false;
                    g.setColor(136);
                    g.fillRect(0, 0, cGame.screenWidth, cGame.screenHeight);
                    if (infoMode)
                    {
                        drawPanel(g, new String(messages[0], "UTF-8"), cGame.screenWidth / 2, cGame.screenHeight / 10, 0, 1, false, false);
                        g.setColor(0x8C7E74);
                        g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                        drawWrappedText(g, new String(messages[1], "UTF-8"), 20, 3 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                        return;
                    }
                    drawPanel(g, new String(messages[0], "UTF-8"), cGame.screenWidth / 2, cGame.screenHeight / 10, 0, 1, false, false);
                    g.setColor(0x8C7E74);
                    g.fillRect(0, (2 * (cGame.screenHeight / 10)) + 4, cGame.screenWidth, cGame.screenHeight);
                    drawWrappedText(g, new String(messages[2], "UTF-8"), 20, 3 * (cGame.screenHeight / 10), cGame.screenWidth, 2, 1);
                    // The same address is drawn below the text of row 2.
                    drawText(g, cGame.siteUrl.substring(cGame.siteUrl.indexOf("<") + 1, cGame.siteUrl.indexOf(">")), cGame.screenWidth / 2, 5 * (cGame.screenHeight / 10) + 4, 2, 1);
                    return;
                }
                break;
            }
        }
    }
}
