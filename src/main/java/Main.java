/*
 * Runs a MIDP game from launch to exit. A loader thread picks a locale, then loads fonts, sprites,
 * MIDI players, saved settings, text and integer tables; after that a frame-loop thread calls tick
 * about every 75 ms. Each frame, while holding this object's monitor, Engine.updateFrame runs and
 * the input bits gathered by the key callbacks are released. The update method moves the
 * priority-sorted actor list, eases the camera and applies the round rules of modes 0 to 2. All
 * draw methods share graphicsCtx and a stack of translated clip rectangles that paintFrame resets.
 * Positions are 24.8 fixed-point x/y pairs packed into one long, and angles are whole degrees
 * looked up in a quarter-wave sine table.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the MIDlet, the Runnable for up to three kinds of thread, and the soft-key listener;
 * run() decides which job to do by the identity of the calling thread.
 */
public class Main extends MIDlet implements Runnable, CommandListener {
    private static final String emptyText = new String();
    /**
     * Minimum time in milliseconds, counted from the start of runGame, that the loading screens
     * stay up; runGame sleeps off any remainder of 100 ms or more.
     */
    private static long splashDelay = 2000;
    /**
     * Once non-null, tick stops the frame loop instead of running another frame.
     */
    protected volatile String errorMessage;
    protected GameCanvas canvas;
    protected Display display;

    /**
     * gameStarted becomes true only at the end of runGame, and splashDone once a locale is known;
     * paint, the key handlers and the lifecycle methods branch on these two flags.
     */
    private volatile boolean gameStarted, splashDone;
    /**
     * gameThread holds the loader thread until runGame ends, and runGame then clears it. When
     * run() executes on commandThread, it is routed to onAux.
     */
    private volatile Thread gameThread;
    volatile Thread commandThread;

    private boolean painted;
    private Image splashImage;
    private long startMillis;
    protected Graphics graphicsCtx;
    protected int clipWidth, clipHeight;
    /**
     * Saved viewport entries. resetViewport seeds two ints (base width and height). Each
     * pushViewport adds six: translation x and y, the x and y added to translateX/translateY,
     * width and height. That leaves room for eleven nested pushes.
     */
    private int[] clipStack = new int[12 * 6];
    private int stackTop, translateX, translateY;

    private long[] timers = new long[10];
    private String lastText = "";
    private int currentSound = -1;
    private Player currentPlayer = null;

    /**
     * Indexed by sound id. Several ids can share one Player when the audio data names an earlier
     * slot. In playerFlags, bit 0 marks music and bit 1 marks a looping sound.
     */
    private final Player[] players = new Player[17];
    private final byte[] playerFlags = new byte[17];
    /**
     * Persisted settings bits as canPlay reads them: bit 0 allows non-music sounds and bit 1
     * allows music.
     */
    private byte toggleBits;

    /**
     * Localized strings by id, 69 slots, filled by readTextTable; eventLabel reads them from slot
     * 49 onward.
     */
    private final String[] textTable = new String[7 * 9 + 6];
    private final int[] textIds = new int[7 * 9 + 6];
    private String textPath;

    // Sine of 0..90 degrees, 16.16 fixed point
    protected static final int[] SIN_TABLE = {
        0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380,
        12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415,
        23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772, 32768,
        33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126,
        42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203,
        50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175, 56756,
        57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584,
        61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540,
        64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526, 65536
    };
    private static Random random = new Random();

    /**
     * Shared scratch buffer for whole resources, sprite images and the save record. It holds at
     * most 16000 bytes, and each user overwrites what the previous one left.
     */
    protected final byte[] resourceBuffer = new byte[8000 * 2];
    private static Object[] fontTable = new Object[6];

    /**
     * The last four digit keys, one hexadecimal nibble each; see handleCheat.
     */
    private int cheatCode;

    /**
     * The pressed sets are filled by keyPressed and read during a frame. The released sets collect
     * releases, and releaseKeys applies them only after Engine.updateFrame, so a tap shorter than
     * one frame is still seen once. Non-negative key codes use pressedKeys; negative codes use the
     * Neg pair, indexed by absolute value.
     */
    private long pressedActions, releasedActions;
    private long pressedKeys, pressedNegKeys;
    private long releasedKeys, releasedNegKeys;
    private int lastKey;
    private long lastKeyTime;

    /**
     * Integer tables loaded from /tables and stored row-major; tableStride holds each table's
     * column count.
     */
    private static int[][] tables;
    private static int[] tableStride;

    /**
     * Head of a doubly linked actor list kept in ascending priority order by insertSorted.
     */
    private Actor actorHead;
    private boolean stopRequested;
    protected Stopwatch playClock = new Stopwatch();

    private final static int[] TAN_TABLE = {
        0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556,
        12739, 13930, 15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853,
        25157, 26478, 27818, 29179, 30560, 31964, 33392, 34846, 36327, 37837,
        39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991,
        56970, 59009, 61113, 63287, 65536
    };

    /**
     * Identity token for the frame loop. gameLoop keeps running only while its own thread is
     * stored here, so storing null or a new thread ends the old loop after its current sleep.
     */
    private volatile Thread repaintThread;

    private Command cmdLeft, cmdRight;

    /**
     * Monitor for the locale handshake: the loader waits on it in chooseLocale, and confirmLocale,
     * reached from the key handler, notifies it.
     */
    private static final Object localeLock = new String();
    private int langCount;
    private String locale;
    private int langIndex;
    /**
     * Display names for the locale menu, comma-separated. langCount comes from appLocales, and
     * drawLocaleMenu shows that many names from here, in order.
     */
    private final static String localeChoices = "English,简体中文,Spanish,Franch,Italiano";
    /**
     * Comma-separated locale codes that the app accepts; confirmLocale maps a menu row to the
     * entry at the same position.
     */
    private final static String appLocales = "en";

    private final static byte[] emptyBytesA = toBytes("");
    private final static byte[] emptyBytesB = toBytes("");
    private final static byte[] emptyBytesC = toBytes("");
    private final static byte[] iendBytes = toBytes("IEND");
    private final static byte[] emptyBytesD = toBytes("");
    private final static byte[] pltBytes = new byte[196];

    static {
        pltBytes[0] = 80;
        pltBytes[1] = 76;
        pltBytes[2] = 84;
        pltBytes[3] = 69;
    }

    private static int imageMode = 1;

    private final static String[] defaultEntries = {" 0", "", "", "", "", "", "", "", "", ""};
    private int cursorStart;
    private String inputText = "";

    /**
     * Inner square tested by isInInnerZone, with corners at plus or minus 70 pixels in 24.8 fixed
     * point (70 << 8 = 17920).
     */
    final static int[] zoneX = {17920, -17920, -17920, 17920};
    final static int[] zoneY = {17920, 17920, -17920, -17920};
    /**
     * Arena square tested by isInsideArena and drawn by drawOutline, with corners at plus or minus
     * 90 pixels (90 << 8 = 23040).
     */
    final static int[] shapeX = {23040, -23040, -23040, 23040};
    final static int[] shapeY = {23040, 23040, -23040, -23040};

    /**
     * playTime at the start of the current classic round; remainingTime measures from it.
     */
    private int roundStart;
    private int timeLimit;
    private int lives;
    /**
     * Ambushers created by startAmbush and not yet caught. computeScore subtracts this count, and
     * onAmbusherCaught starts the next round when it falls to zero.
     */
    private int idleAmbushers;
    private int round;
    private int score;
    int lastScore;
    private int bestScore;
    private boolean newRecord;
    /**
     * Packed 24.8 camera centre, eased toward the runners by updateCamera and read by
     * drawBackground and drawShadow.
     */
    private long camera;
    /**
     * Room for three runners, filled in order by addRunner; unitCount is the number in use.
     */
    private Runner[] runners = new Runner[3];
    private int unitCount;
    /**
     * Current game mode: -1 when reset, 0 set by startClassic, 1 by setRaceMode, 2 by
     * setCatchMode.
     */
    private int mode = -1;
    private Seeker seeker;

    private static final int[] PLAYER_COLORS = {16724736, 6711039, 16776960};
    private static final int[] OUTLINE_COLORS = {16777215, 16777215, 0};

    private final WrappedText listBox = new WrappedText();
    private final WrappedText messageBox = new WrappedText();
    private final WrappedText promptBox = new WrappedText();
    /**
     * Sprite slots by the id stored in each /outfits entry; draw code reads fixed slots, and
     * several slots are tested for null before use.
     */
    private final Sprite[] sprites = new Sprite[45];
    private int playerCount = 1;
    private int menuIndex = 0;
    /**
     * drawLives compares shownLives with the live count to notice a lost life, and records when it
     * happened in lifeLostTime.
     */
    private int shownLives;
    private int lifeLostTime;
    /**
     * Time of the last menu move; drawModeIcons reveals the selected label relative to it.
     */
    private int selectTick;
    private Image backgroundTile;
    private Image titleImage;
    /**
     * drawLives draws the heart icons only while this is true; many state changes set it.
     */
    boolean dirty = true;
    private int menuFont;
    private int listSelection;
    /**
     * Screen translation used for the arena in drawBackground; drawShadow and drawVignette reuse
     * it.
     */
    private int viewX;
    private int viewY;
    private boolean lifeBlink = false;

    public Main() {
        // Runs on the thread that creates the MIDlet. It sets up the display, the canvas and the
        // splash image, and loads the tables before startApp can start the loader.
        init();
        onCreate();
        loadTables();
        prepare();
        bindListener();
    }

    protected final void destroyApp(boolean unconditional) {
        // Saving, stopping the loop and stopping sound happen only once the game has started;
        // exitApp also comes through here.
        if (gameStarted) {
            writeSave();
            Engine.resetClock();
            clearThread();
            stopSound();
            onStop();
        }
    }

    protected final void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
        // On a resume after pauseApp, Engine resumes and a new frame-loop thread starts. On the
        // first call the loader thread starts instead, and the null check keeps a second loader
        // from starting while one runs.
        if (gameStarted) {
            Engine.resume();
            startThread();
        } else {
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        }
    }

    protected final void pauseApp() {
        // Stops the frame loop by clearing repaintThread; the loop ends after its current sleep.
        if (gameStarted) {
            Engine.pause();
            stopThread();
        }
    }

    final synchronized void onShow() {
        // Synchronized like paint, the key handlers and runFrame's update block, so it never
        // overlaps them.
        Engine.markDirty(true);
        if (gameStarted) {
            resumeMusic();
        }
    }

    final synchronized void onHide() {
        // Both input sets are cleared so no key stays down while hidden; pauseGame then sends
        // command 7 and stops sound.
        if (gameStarted) {
            clearPressed();
            clearHeld();
            pauseGame();
        }
    }

    public final void run() {
        // A single run() serves the loader, the command thread and the frame loop; any thread that
        // is neither gameThread nor commandThread is treated as a loop thread.
        Thread currentThread = Thread.currentThread();
        if (currentThread == gameThread) {
            runGame();
        } else if (currentThread == commandThread) {
            onAux();
        } else {
            gameLoop();
        }
    }

    final synchronized void paint(Graphics graphics, int width, int height) {
        // Three phases: Engine rendering once started, otherwise the splash after a locale is
        // chosen, otherwise the locale menu.
        if (gameStarted) {
            paintScreen(graphics, width, height);
        } else {
            if (splashDone) {
                drawSplash(graphics, width, height);
            } else {
                drawLocaleMenu(graphics, width, height);
            }
        }
        painted = true;
    }

    final void exitApp() {
        destroyApp(true);
        notifyDestroyed();
    }

    final void init() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
        // Loaded here so the splash can be drawn as soon as runGame marks splashDone.
        splashImage = loadImage("/splash.png");
    }

    // Splash and locale utility methods
    private final void drawSplash(Graphics graphics, int width, int height) {
        // The splash is drawn once and the reference dropped, so later paints before gameStarted
        // leave the screen as it was.
        if (splashImage != null) {
            clearScreen(graphics, width, height);
            graphics.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
            splashImage = null;
        }
    }

    private final void clearScreen(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
    }

    // Thread entry for loading resources and starting game thread
    private final void runGame() {
        // Any exception while loading is swallowed, which leaves gameStarted false and the loading
        // screens in place.
        try {
            // Start time for the minimum splash duration computed after loading.
            startMillis = System.currentTimeMillis();
            // Blocks until a locale is known, from the device or from the locale menu; loadText
            // needs it to build the text path.
            chooseLocale();
            // From here on, paint shows the splash instead of the locale menu.
            splashDone = true;
            // A canvas refresh is requested between loading steps while this thread keeps loading.
            pumpPainter();
            loadFonts();
            loadImages();
            pumpPainter();
            loadAudio();
            pumpPainter();
            // Defaults are set before loadSave, so a saved settings byte replaces them, while a
            // missing record keeps both sound kinds on.
            initFlags();
            loadSave();
            pumpPainter();
            loadText();
            cueIntro();
            pumpPainter();
            Engine.init(this, canvas);
            // Example: if loading took 1500 ms, remaining is 500 and the thread sleeps 500 ms;
            // after 1950 ms, remaining is 50, below 100, and there is no sleep.
            long remaining = splashDelay - (System.currentTimeMillis() - startMillis);
            if (remaining >= 100) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException ignored) {
                }
            }
            onStart();
            // Set before the loop thread starts, so tick, paint and the key handlers take the
            // in-game path from the first frame.
            gameStarted = true;
            gameThread = null;
            Engine.resume();
            startThread();
            canvas.flush();
        } catch (Exception ignored) {
        }
    }

    final boolean isGameStarted() {
        return gameStarted;
    }

    final boolean isSplashDone() {
        return splashDone;
    }

    final void tick() {
        // The frame runs only while no error is recorded; with an error the loop is stopped on its
        // next check.
        if (errorMessage == null) {
            runFrame();
            onTick();
        } else {
            clearThread();
            log("Error", errorMessage);
        }
    }

    private final void pumpPainter() {
        canvas.flush();
    }

    // Frame and clip management
    public final void paintFrame(Graphics graphics) {
        // Must run before any draw method in a frame: it sets the context they share and resets
        // the clip stack to the 176 by 210 base.
        graphicsCtx = graphics;
        resetViewport();
    }

    public final void clearGraphics() {
        graphicsCtx = null;
    }

    protected final void pushClip(int x, int y, int width, int height) {
        // The origin moves to (x, y) and the clip covers width by height there. Every push needs a
        // matching popViewport before the frame ends, or the stack and the Graphics translation
        // drift.
        pushViewport(x, y, width, height, x, y);
    }

    private final void pushViewport(int translateXPos, int translateYPos, int width, int height, int clipTranslateX, int clipTranslateY) {
        clipStack[stackTop++] = translateXPos;
        clipStack[stackTop++] = translateYPos;
        clipStack[stackTop++] = clipTranslateX;
        clipStack[stackTop++] = clipTranslateY;
        clipStack[stackTop++] = width;
        clipWidth = width;
        clipStack[stackTop++] = height;
        clipHeight = height;
        // Graphics.translate accumulates, so nested pushes are relative to the enclosing viewport.
        // Example: pushClip(10, 83, ...) then pushClip(5, 5, ...) puts the origin at (15, 88).
        graphicsCtx.translate(translateXPos, translateYPos);
        graphicsCtx.setClip(0, 0, width, height);
        translateX += clipTranslateX;
        translateY += clipTranslateY;
    }

    protected final void popViewport() {
        // Skips the popped entry's width and height; the next four reads come back in reverse push
        // order.
        stackTop -= 2;
        int addedY = clipStack[--stackTop];
        int addedX = clipStack[--stackTop];
        int translateYValue = clipStack[--stackTop];
        int translateXValue = clipStack[--stackTop];
        // The enclosing size is read from the two slots now on top; at the outermost level these
        // are the 176 and 210 seeded by resetViewport.
        clipHeight = clipStack[stackTop - 1];
        clipWidth = clipStack[stackTop - 2];
        graphicsCtx.translate(-translateXValue, -translateYValue);
        // The clip is restored to the whole enclosing viewport, not to any smaller clip set inside
        // it.
        graphicsCtx.setClip(0, 0, clipWidth, clipHeight);
        translateX -= addedX;
        translateY -= addedY;
    }

    protected final void fillClip(int color) {
        graphicsCtx.setColor(color);
        graphicsCtx.fillRect(0, 0, clipWidth, clipHeight);
    }

    // Color utility methods
    protected static final int greenOf(int color) {
        // Example: 0x12AB34 gives 0xAB, which is 171.
        return (color & 0xff00) >> 8;
    }

    protected static final int blueOf(int color) {
        return color & 0xff;
    }

    // Text rendering helpers
    final void drawText(Object font, String text, int x, int y, int anchor) {
        graphicsCtx.setFont((Font) font);
        // MIDP drawString does not accept VCENTER, so it is replaced by TOP and y moves up by half
        // of fontHeight. Example: y 100 with a fontHeight of 14 draws top-anchored at 93.
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
            y -= fontHeight(font) / 2;
        }
        graphicsCtx.drawString(text, x, y, anchor);
    }

    private final void resetViewport() {
        // Seeds the stack with the base size, which popViewport reads back when the last pushed
        // entry is removed.
        stackTop = 0;
        translateX = 0;
        translateY = 0;
        clipStack[stackTop++] = 176;
        clipWidth = 176;
        clipStack[stackTop++] = 210;
        clipHeight = 210;
    }

    // Audio playback helpers
    public final void applyPending() {
        // Called after the settings bits change: a sound that is playing but no longer allowed is
        // stopped.
        if (currentPlayer != null && !canPlay(currentSound)) {
            stopSound();
        }
        // Allowed looping music is restarted; clearing currentSound first keeps playSound's
        // already-playing shortcut from returning early.
        if (isLoopingMusic(currentSound) && canPlay(currentSound)) {
            int targetSound = currentSound;
            currentSound = -1;
            playSound(targetSound);
        }
    }

    public final void stopSound() {
        // Errors from stop are ignored and currentPlayer is cleared either way. currentSound keeps
        // the last id, so applyPending can start it again.
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Throwable ignored) {
            }
        }
        currentPlayer = null;
    }

    public final void playSound(int id) {
        // Asking for the looping music that is already playing leaves it running instead of
        // restarting it.
        if (currentSound == id && isLoopingMusic(currentSound) && currentPlayer != null) {
            return;
        }
        // Ids without a loaded player are ignored, and currentSound is left untouched.
        if (players[id] == null) {
            return;
        }
        stopSound();
        // currentSound is recorded even when the settings forbid playback, so applyPending can
        // start the music later once it is enabled.
        currentSound = id;
        if (!canPlay(id)) {
            return;
        }
        try {
            currentPlayer = players[id];
            currentPlayer.start();
        } catch (Throwable ignored) {
        }
    }

    public final void loadAudio() {
        InputStream inputStream = null;
        // A media or I/O error ends loading; players already set stay usable, and later ids stay
        // null.
        try {
            inputStream = getClass().getResourceAsStream("/audio");
            if (inputStream == null) {
                return;
            }
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // Layout: an unsigned byte count, then a presence flag per id. Present entries hold a
            // looping flag, a slot byte (-1 for inline data), an optional unsigned-short length
            // with MIDI bytes, and a flags byte. There must be no more than 17 ids.
            int soundCount = dataInputStream.readUnsignedByte();
            for (int i = 0; i < soundCount; i++) {
                // Absent entries carry no further bytes and keep a null player with flags 0.
                if (!dataInputStream.readBoolean()) {
                    continue;
                }
                boolean looping = dataInputStream.readBoolean();
                byte slot = dataInputStream.readByte();
                if (slot == -1) {
                    byte[] data = new byte[dataInputStream.readUnsignedShort()];
                    readAll(dataInputStream, data);
                    Player player = Manager.createPlayer(
                            new ByteArrayInputStream(data),
                            "audio/midi");
                    // A loop count of -1 repeats without end; 1 plays once.
                    player.setLoopCount(looping ? -1 : 1);
                    // Realizing and prefetching at load time moves that setup out of playSound.
                    player.realize();
                    player.prefetch();
                    players[i] = player;
                } else {
                    // A non-negative slot reuses an earlier id's Player, so both ids start and
                    // stop the same object; sharing works only if that earlier slot was already
                    // loaded.
                    players[i] = players[slot];
                }
                int slotFlags = dataInputStream.readUnsignedByte();
                // Bit 1 is forced from the looping flag; the other bits come as stored, with bit 0
                // marking music.
                playerFlags[i] = (byte) (slotFlags | (looping ? 2 : 0));
            }
            dataInputStream.close();
        } catch (MediaException ignored) {
        } catch (IOException ignored) {
        }
    }

    private final boolean canPlay(int id) {
        if (!isFlagSet(-1)) {
            return false;
        }
        // Music needs settings bit 1, all other sounds need bit 0, and flag -1 is always on.
        if (isMusic(id)) {
            return isFlagSet(1);
        }
        return isFlagSet(0);
    }

    private final boolean isLoopingMusic(int id) {
        // -1 means nothing has been requested; it is tested first because playerFlags[-1] would
        // throw.
        if (id != -1 && isMusic(id) && isLooping(id)) {
            return true;
        }
        return false;
    }

    private final boolean isMusic(int id) {
        if ((playerFlags[id] & 0x1) == 1) {
            return true;
        }
        return false;
    }

    private final boolean isLooping(int id) {
        if ((playerFlags[id] & 0x2) != 0) {
            return true;
        }
        return false;
    }

    private void readAll(DataInputStream dataInputStream, byte[] data) throws IOException {
        // Reads until the array is full or a read returns 0 or -1. total is advanced at the top of
        // each pass by the previous read. Example: a 300-byte array filled by reads of 200 and 100
        // stops on the third pass, after a zero-length read, with total 300.
        int total = 0;
        int read = 0;
        while (true) {
            total += read;
            read = dataInputStream.read(data, total, data.length - total);
            if (total >= data.length || read <= 0) {
                break;
            }
        }
    }

    // Persistent flag helpers
    public final boolean isFlagSet(int flag) {
        // -1 is a flag that always reports set; canPlay uses it as its first test.
        if (flag == -1) {
            return true;
        }
        if ((toggleBits & (1 << flag)) != 0) {
            return true;
        }
        return false;
    }

    public final void toggleFlag(int flag) {
        // Example: with both bits set (3), toggleFlag(0) leaves 2.
        toggleBits ^= 1 << flag;
    }

    public final int readFlags(byte[] data, int offset) {
        // Replaces every bit from one byte and returns the next offset. writeFlags is its inverse,
        // and the save record puts this byte before the four score bytes.
        toggleBits = data[offset++];
        return offset;
    }

    public final int writeFlags(byte[] data, int offset) {
        data[offset++] = toggleBits;
        return offset;
    }

    void initFlags() {
        // Turns on music (bit 1) and other sounds (bit 0) before any saved byte is read.
        toggleBits |= 1 << 1;
        toggleBits |= 1 << 0;
    }

    // Text table access
    final String textByIndex(int index) {
        return textTable[index];
    }

    final String eventLabel(int index) {
        // Example: eventLabel(3) returns textTable[52].
        return textTable[index + 7 * 7];
    }

    final void loadText() {
        // Example: locale "en" reads the resource "/en".
        this.textPath = "/" + getLocale();
        readTextTable();
    }

    private final void readTextTable() {
        try {
            // Layout: an unsigned-short count, then per entry an id, two unsigned shorts that are
            // skipped, and a string in DataInputStream's modified UTF-8. Ids must be below 69; ids
            // not present stay null.
            DataInputStream dataInputStream = new DataInputStream(
                    getClass().getResourceAsStream(this.textPath));
            int entryCount = dataInputStream.readUnsignedShort();
            for (int i = 0; i < entryCount; i++) {
                int id = dataInputStream.readUnsignedShort();
                dataInputStream.readUnsignedShort(); // extra field, ignored
                dataInputStream.readUnsignedShort(); // extra field, ignored
                String value = dataInputStream.readUTF();
                // A repeated id overwrites the earlier string.
                textTable[id] = value;
            }
            dataInputStream.close();
        } catch (IOException ignored) {
        }
    }

    // Fixed-point helpers
    static final int shiftLeft8(int v) {
        // Pixel to 24.8 fixed point: 3 becomes 768.
        return v << 8;
    }

    static final int toCell(int v) {
        // 24.8 back to pixels, rounding toward negative infinity: 255 gives 0, -1 gives -1.
        return v >> 8;
    }

    static final int randomBelow(int bound) {
        // Takes the absolute value of a random int modulo bound; bound must be positive.
        return abs(random.nextInt()) % bound;
    }

    static final int abs(int v) {
        return v < 0 ? -v : v;
    }

    static final int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    static final int minInt(int a, int b) {
        return a < b ? a : b;
    }

    static final int cosScaled(int angle, int scale) {
        // Uses cos(a) = sin(a + 90). Example: cosScaled(0, 30) becomes sinScaled(90, 30), which
        // takes the second branch at index 90 and returns 30.
        return sinScaled(angle + 90, scale);
    }

    static final int sinScaled(int angle, int scale) {
        long result = 0;
        // Any int angle is first reduced to 0..359; the table covers one quadrant, and the other
        // three are mirrored or negated.
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        switch (angle / 90) {
            case 0:
                result = SIN_TABLE[angle];
                break;
            case 1:
                result = SIN_TABLE[180 - angle];
                break;
            case 2:
                result = -1 * SIN_TABLE[angle - 180];
                break;
            case 3:
                result = -1 * SIN_TABLE[360 - angle];
                break;
        }
        // Table values are 16.16, so the product is shifted right 16. Example: sinScaled(30, 100)
        // = 32768 * 100 >> 16 = 50, and sinScaled(210, 100) takes the third branch and gives -50.
        return (int) (result * scale >> 16);
    }

    static final int addAngle(int angle, int delta) {
        // Normalizes to 0..359 by whole turns. Example: 350 plus 20 gives 10, and 0 plus -30 gives
        // 330.
        for (angle += delta; angle < 0; angle += 360) {
        }
        for (; angle >= 360; angle -= 360) {
        }
        return angle;
    }

    static final int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    static final boolean withinRange(int x1, int y1, int x2, int y2, int radius) {
        // Squares are taken in long so 24.8 distances do not overflow; a distance equal to radius
        // counts as within. Example: offsets 300 and 400 with radius 500 give 250000 <= 250000,
        // true.
        long dx = x1 - x2;
        long dy = y1 - y2;
        if (dx * dx + dy * dy <= (long) radius * radius) {
            return true;
        }
        return false;
    }

    static final byte[] toBytes(String text) {
        // Keeps only the low byte of each char, so only characters up to 255 survive unchanged.
        byte[] data = new byte[text.length()];
        for (int i = 0; i < text.length(); i++) {
            data[i] = (byte) (0xff & text.charAt(i));
        }
        return data;
    }

    static final void log(String message, String detail) {
    }

    static long packLong(int hi, int lo) {
        // x goes in the high 32 bits and y in the low 32. y is masked so a negative y does not
        // fill the high word with sign bits. Example: packLong(1, -1) is 0x00000001FFFFFFFF, and
        // highWord and lowWord give back 1 and -1.
        return ((long) hi << 32) | ((long) lo & 0xffffffffL);
    }

    static long polar(int angle, int length) {
        // y is negated because screen y grows downward, so angle 90 points up. Example: polar(90,
        // 256) gives x 0 and y -256.
        return packLong(cosScaled(angle, length), -sinScaled(angle, length));
    }

    static int highWord(long value) {
        return (int) (value >> 32);
    }

    static int lowWord(long value) {
        return (int) (value & 0xffffffffL);
    }

    static long add(long a, long b) {
        // Each word is added separately and repacked, so no carry crosses between x and y.
        return packLong(highWord(a) + highWord(b), lowWord(a) + lowWord(b));
    }

    static long subtract(long a, long b) {
        return packLong(highWord(a) - highWord(b), lowWord(a) - lowWord(b));
    }

    static long scale(long value, int scale) {
        // scale is 24.8, so 256 keeps the vector and 128 halves each component.
        return packLong(mulFixed(highWord(value), scale), mulFixed(lowWord(value), scale));
    }

    static long divide(long value, int divisor) {
        // Integer division per component, truncating toward zero; divisor must not be 0.
        return packLong(highWord(value) / divisor, lowWord(value) / divisor);
    }

    static final boolean withinRange(long a, long b, int radius) {
        return withinRange(highWord(a), lowWord(a), highWord(b), lowWord(b), radius);
    }

    // Polygon hit-test helper (even-odd rule)
    static final boolean pointInPolygon(int[] xs, int[] ys, int px, int py) {
        int vertexCount = xs.length;
        // Fewer than three vertices enclose nothing.
        if (vertexCount <= 2) {
            return false;
        }
        // Counts crossings of a ray from (px, py) toward increasing x; an odd count means inside.
        int intersects = 0;
        int prevX = xs[vertexCount - 1];
        int prevY = ys[vertexCount - 1];
        for (int i = 0; i < vertexCount; i++) {
            int currX = xs[i];
            int currY = ys[i];
            edge: {
                // Horizontal edges are skipped, since they never cross a horizontal ray.
                if (currY != prevY) {
                    int minX;
                    if (currX < prevX) {
                        // The edge lies wholly at or left of the point, so it cannot cross the
                        // ray.
                        if (px >= prevX) {
                            break edge;
                        }
                        minX = currX;
                    } else {
                        if (px >= currX) {
                            break edge;
                        }
                        minX = prevX;
                    }
                    int edgeX;
                    int edgeY;
                    if (currY < prevY) {
                        // The y range is half-open: the lower endpoint counts and the upper does
                        // not, so a ray through a shared vertex is counted once.
                        if (py < currY || py >= prevY) {
                            break edge;
                        }
                        // An edge wholly right of the point must cross the ray right of it.
                        if (px < minX) {
                            intersects++;
                            break edge;
                        }
                        edgeX = px - currX;
                        edgeY = py - currY;
                    } else {
                        if (py < prevY || py >= currY) {
                            break edge;
                        }
                        if (px < minX) {
                            intersects++;
                            break edge;
                        }
                        edgeX = px - prevX;
                        edgeY = py - prevY;
                    }
                    // The edge's x at height py, relative to the lower endpoint, is edgeY times
                    // dx/dy in 24.8, and the crossing counts when it lies right of the point. dy
                    // cannot be zero here because horizontal edges were skipped.
                    if (edgeX < mulFixed(divFixed(edgeY, prevY - currY), prevX - currX)) {
                        intersects++;
                    }
                }
            }
            prevX = currX;
            prevY = currY;
        }
        // Example: (0, 0) in the shapeX/shapeY square crosses only the edge at x 23040, one
        // crossing, so the result is true.
        if ((intersects & 1) != 0) {
            return true;
        }
        return false;
    }

    // Sprite asset loading
    final void loadSprites(Sprite[] output, String path) {
        try {
            // I/O errors end loading silently; entries already read stay in output.
            DataInputStream dataInputStream = new DataInputStream(
                    getClass().getResourceAsStream(path));
            readSpriteTable(output, dataInputStream);
            dataInputStream.close();
        } catch (IOException ignored) {
        }
    }

    final Image loadImage(String path) {
        // The whole file must fit in resourceBuffer, 16000 bytes; the image is decoded from the
        // bytes actually read.
        int length = readResource(path);
        return imageFromBytes(resourceBuffer, length);
    }

    final byte[] loadBytes(String path) {
        // Copies out of the shared buffer so the result survives later loads.
        int length = readResource(path);
        byte[] data = new byte[length];
        System.arraycopy(resourceBuffer, 0, data, 0, length);
        return data;
    }

    final int readInto(DataInputStream stream, byte[] buffer, int offset, int length) throws IOException {
        // readFully throws EOFException if the stream ends early, unlike readAll, which stops
        // quietly.
        stream.readFully(buffer, offset, length);
        return length;
    }

    private final int readResource(String path) {
        // One read call fills resourceBuffer. count is what that call returned, or 0 when an
        // IOException occurred.
        int count = 0;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            count = stream.read(resourceBuffer);
            stream.close();
        } catch (IOException ignored) {
        }
        return count;
    }

    private final void readSpriteTable(Sprite[] output, DataInputStream dataInputStream) throws IOException {
        // Sprite resource layout: an image table first, then a one-byte entry count and that many
        // entries, each naming an image by its index in the table.
        Object[] images = readImageTable(dataInputStream);
        int count = dataInputStream.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            readSpriteEntry(output, dataInputStream, images);
        }
    }

    private Object[] readImageTable(DataInputStream dataInputStream) throws IOException {
        // Each image record has a one-byte field that is skipped, then an unsigned-short length
        // and the image bytes. These are decoded in resourceBuffer, so each image must fit in
        // 16000 bytes.
        Object[] images = new Object[dataInputStream.readUnsignedByte()];
        for (int i = 0; i < images.length; i++) {
            dataInputStream.readUnsignedByte();
            images[i] = readImage(dataInputStream, resourceBuffer);
        }
        return images;
    }

    private final Image readImage(DataInputStream dataInputStream, byte[] buffer) throws IOException {
        int length = dataInputStream.readUnsignedShort();
        readInto(dataInputStream, buffer, 0, length);
        return imageFromBytes(buffer, length);
    }

    private final void readSpriteEntry(Sprite[] output, DataInputStream dataInputStream, Object[] images) throws IOException {
        // Entry layout: sprite id, anchor, frame duration, signed x and y offsets, frame width and
        // height, a skipped byte, image index, and an unsigned-short length of extra data, where 0
        // gives null. A later entry with the same id replaces an earlier one.
        int spriteId = dataInputStream.readUnsignedByte();
        int anchor = dataInputStream.readUnsignedByte();
        int frameDuration = dataInputStream.readUnsignedByte();
        byte offsetX = dataInputStream.readByte();
        byte offsetY = dataInputStream.readByte();
        int frameWidth = dataInputStream.readUnsignedByte();
        int frameHeight = dataInputStream.readUnsignedByte();
        dataInputStream.readUnsignedByte(); // ignored
        Object image = images[dataInputStream.readUnsignedByte()];
        int dataLen = dataInputStream.readUnsignedShort();
        byte[] data = dataLen == 0 ? null : new byte[dataLen];
        if (data != null) {
            readInto(dataInputStream, data, 0, data.length);
        }
        output[spriteId] = new Sprite(image, offsetX, offsetY, frameWidth, frameHeight, anchor, frameDuration, data);
    }

    // Font setup and text layout helpers
    protected final void loadFonts() {
        // Argument bits follow makeFont: 8 is system plain small, 9 system bold small, 17 system
        // bold large. Slots 3 to 5 are filled later by loadImages.
        fontTable[0] = makeFont(8);
        fontTable[1] = makeFont(9);
        fontTable[2] = makeFont(17);
    }

    final void setFontSlot(int index, Object font) {
        fontTable[index] = font;
    }

    Font makeFont(int value) {
        // Splits one int into Font.getFont's three arguments: mask 96 for the face, mask 7 for the
        // style, mask 24 for the size, matching the MIDP constant values. Example: 17 gives face
        // 0, style 1 (bold), size 16 (large).
        return Font.getFont(
                value & 96,
                value & 7,
                value & 24);
    }

    final void drawFontText(int fontIndex, String text, int x, int y, int anchor) {
        // The index is taken modulo 6 so any non-negative index names a slot; empty slots fall
        // back to slot 1 in fontAt.
        drawText(fontAt(fontIndex % fontTable.length), text, x, y, anchor);
    }

    final int textWidth(int fontIndex, String text) {
        return stringWidth(text, fontAt(fontIndex));
    }

    /**
     * Stores each line's start offset in offsets and returns the line count, so offsets needs room
     * for every line. A line ends at the character breakPos returns, and the next line starts one
     * character after it, skipping that separator.
     */
    static final int wrapLines(char[] text, int length, int lineWidth, short[] offsets,
                               Object font, int linesPerPage) {
        int offsetCount = 0;
        for (int i = 0; i < length; ) {
            offsets[offsetCount++] = (short) i;
            int nextIndex = breakPos(text, length, i, lineWidth, font);
            if (offsetCount % linesPerPage == 1) {
                while (nextIndex == i && text[i] == '|') {
                    nextIndex = breakPos(text, length, ++i, lineWidth, font);
                }
            }
            i = nextIndex + 1;
        }
        return offsetCount;
    }

    /**
     * Returns the index of the character that ends the line beginning at start. '|' forces a
     * break; space and '-' are break candidates unless followed by ':', '?' or '!'. The result is
     * text.length if the text runs out first.
     */
    static final int breakPos(char[] text, int length, int start, int lineWidth, Object font) {
        int lastBreak = -1;
        int currentWidth = 0;
        int dashWidth = charWidth('-', font);
        for (int i = start; i < length; i++) {
            char ch = text[i];
            // a leading section mark is skipped
            if (i == start && ch == '\u00a7') {
                continue;
            }
            if (ch == '|') {
                return i;
            }
            // '_' adds no width of its own and is a candidate only while a '-' would still fit on
            // the line.
            if (ch == '_') {
                if (currentWidth + dashWidth <= lineWidth) {
                    lastBreak = i;
                }
            } else {
                if (ch == ' ' || ch == '-') {
                    // A space or '-' before ':', '?' or '!' is not a candidate, which keeps that
                    // punctuation on the same line as the word before it.
                    if (i < length - 1) {
                        char next = text[i + 1];
                        if (next != ':' && next != '?' && next != '!') {
                            lastBreak = i;
                        }
                    } else {
                        lastBreak = i;
                    }
                }
                currentWidth += charWidth(ch, font);
            }
            // Once the width is reached, the line breaks at the last candidate; with none since
            // start, it splits just before the current character, never before start. Example:
            // lineWidth 30 and 6-pixel letters with no spaces reach 30 at index 4 and return 3.
            if (currentWidth >= lineWidth) {
                if (lastBreak < start) {
                    return maxInt(i - 1, start);
                }
                return lastBreak;
            }
        }
        return text.length;
    }

    private static final int charWidth(char ch, Object font) {
        return ((Font) font).charWidth(ch);
    }

    static final int stringWidth(String text, Object font) {
        return ((Font) font).stringWidth(text);
    }

    static final Object fontAt(int i) {
        // An empty slot falls back to slot 1, which loadFonts always fills.
        Object font = fontTable[i];
        if (font == null) {
            font = fontTable[1];
        }
        return font;
    }

    static final int fontHeight(Object font) {
        // The average of the baseline position and the full height, plus one; drawText shifts by
        // half of it to imitate vertical centring. Example: baseline 12 and height 15 give 14.
        return (((Font) font).getBaselinePosition() + ((Font) font).getHeight()) / 2 + 1;
    }

    // Input state helpers
    final int actionMask() {
        // Reports one direction, the first of up, down, left, right that is pressed, as 1, 4, 8 or
        // 2; a diagonal resolves to the earlier of its two.
        if (isPressed(Canvas.UP)) {
            return 1;
        }
        if (isPressed(Canvas.DOWN)) {
            return 4;
        }
        if (isPressed(Canvas.LEFT)) {
            return 8;
        }
        if (isPressed(Canvas.RIGHT)) {
            return 2;
        }
        return 0;
    }

    final boolean isHeld(int keyCode) {
        // Negative codes are looked up by absolute value in the second set; keyPressed records
        // codes only within -63..63.
        if (keyCode >= 0) {
            if ((pressedKeys & (1L << keyCode)) > 0) {
                return true;
            }
            return false;
        }
        if ((pressedNegKeys & (1L << -keyCode)) > 0) {
            return true;
        }
        return false;
    }

    final boolean isPressed(int action) {
        if ((pressedActions & (1L << action)) > 0) {
            return true;
        }
        return false;
    }

    final void clearPressed() {
        pressedActions = 0;
    }

    final void clearHeld() {
        pressedKeys = 0;
        pressedNegKeys = 0;
    }

    final int lastKeyCode() {
        return lastKey;
    }

    final void releaseKeys() {
        // Applies the releases gathered since the last frame. runFrame calls it after
        // Engine.updateFrame, so a key pressed and released between two frames still reads as
        // pressed for one frame.
        pressedActions &= ~releasedActions;
        releasedActions = 0;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        pressedNegKeys &= ~releasedNegKeys;
        releasedNegKeys = 0;
    }

    /**
     * Moves a list index with up (minus one) and down (plus one), wrapping or clamping at the
     * ends. Example: index 0 of size 4 becomes 3 on up with wrap, and stays 0 without.
     */
    final int wrapIndex(int index, int size, boolean wrap) {
        switch (actionMask()) {
            case 1:
                index--;
                if (index < 0) {
                    index = wrap ? size - 1 : 0;
                }
                // Clearing every pressed action makes one press move the index exactly one step.
                clearPressed();
                break;
            case 4:
                index++;
                if (index > size - 1) {
                    index = wrap ? 0 : size - 1;
                }
                clearPressed();
                break;
        }
        return index;
    }

    // Canvas callbacks
    final synchronized void keyPressed(int keyCode) {
        int action;
        // Before the game starts, keys only drive the locale menu, and only while that menu is
        // shown; during the splash they are ignored.
        if (!isGameStarted()) {
            if (!isSplashDone()) {
                action = canvas.getGameAction(keyCode);
                if (action == Canvas.DOWN) {
                    nextLocale();
                } else if (action == Canvas.UP) {
                    prevLocale();
                } else if (action == Canvas.FIRE || action == Canvas.RIGHT || keyCode == 0 || keyCode == 0) {
                    confirmLocale();
                }
            }
            return;
        }
        // joinPlayer reads lastKey to see which key joined; keyReleased resets it to 0.
        this.lastKey = keyCode;
        lastKeyTime = Engine.currentTime();
        if (keyCode >= 0 && keyCode <= 63) {
            pressedKeys |= (1L << keyCode);
        } else if (keyCode < 0 && keyCode >= -63) {
            pressedNegKeys |= (1L << -keyCode);
        }
        if (blocksKey(keyCode)) {
            return;
        }
        action = canvas.getGameAction(keyCode);
        if (action != 0) {
            // Game actions are small positive constants, so the int shift stays within the mask.
            pressedActions |= 1 << action;
        }
        // Digits reach handleCheat before any menu or Engine handling can consume the key.
        handleCheat(keyCode);
        // An Engine list gets the key first, then the Engine's fire handling; a key neither one
        // claims is sent as command 17.
        if (routeKey(keyCode)) {
            return;
        }
        if (action != 0 && Engine.handleFire(action)) {
            return;
        }
        Engine.sendCommand(17);
    }

    final synchronized void keyReleased(int keyCode) {
        if (!isGameStarted()) {
            return;
        }
        // Releases are only recorded here; the pressed bits stay set until releaseKeys runs after
        // the next frame update.
        this.lastKey = 0;
        if (keyCode >= 0 && keyCode <= 63) {
            releasedKeys |= (1L << keyCode);
        } else if (keyCode < 0 && keyCode >= -63) {
            releasedNegKeys |= (1L << -keyCode);
        }
        int action = canvas.getGameAction(keyCode);
        if (action != 0) {
            releasedActions |= (1L << action);
        }
    }

    private final boolean routeKey(int keyCode) {
        // Without an Engine list, keys pass through to the other handlers.
        if (Engine.listSize() == 0) {
            return false;
        }
        int currentValue = Engine.getSelection();
        // wrapIndex consumes an up or down press; a changed index means the key was used for
        // navigation.
        int newValue = wrapIndex(Engine.getSelection(), Engine.listSize(), true);
        if (newValue != currentValue) {
            Engine.select(newValue);
            return true;
        }
        if (isPressed(Canvas.FIRE)) {
            Engine.activateSelected();
            return true;
        }
        return false;
    }

    final void handleCheat(int keyCode) {
        // '#' submits the collected code and starts over.
        if (keyCode == '#') {
            checkUnlock(cheatCode);
            cheatCode = 0;
        } else if (keyCode >= '0' && keyCode <= '9') {
            // Each digit becomes one hex nibble and the mask keeps the last four. Example: 1, 2,
            // 3, 4, 5 leaves 0x2345.
            cheatCode <<= 4;
            cheatCode |= keyCode - '0';
            cheatCode &= 0xffff;
        }
    }

    final void loadSave() {
        try {
            // Record 1 holds the settings byte, then the best score as four big-endian bytes; an
            // empty store keeps the defaults. Any failure, including a record too large for
            // resourceBuffer, calls onLoadFailed.
            RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();
                return;
            }
            // The record is copied into the shared buffer, so it has to be parsed before anything
            // else loads into it.
            recordStore.getRecord(1, resourceBuffer, 0);
            int offset = readFlags(resourceBuffer, 0);
            readScore(resourceBuffer, offset);
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
            onLoadFailed();
        }
    }

    final void writeSave() {
        try {
            // Written in the same layout loadSave reads. The store is created on the first save,
            // and record 1 is overwritten after that; any error loses the save silently.
            int offset = writeFlags(resourceBuffer, 0);
            offset = writeScore(resourceBuffer, offset);
            RecordStore recordStore = RecordStore.openRecordStore("gamedata", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(resourceBuffer, 0, offset);
            } else {
                recordStore.setRecord(1, resourceBuffer, 0, offset);
            }
            recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    // Level data access
    static final int rowCount(int table) {
        // Example: a table of 12 ints with 3 columns has 4 rows, and tableValue(t, 2, 1) reads
        // index 3 * 2 + 1 = 7.
        return tables[table].length / tableStride[table];
    }

    static final int tableValue(int table, int row, int col) {
        return tables[table][tableStride[table] * row + col];
    }

    final void loadTables() {
        // Layout: a table count, then per table a column count, one byte width per column, a row
        // count, and row-major values of the given byte widths.
        byte[] data = loadBytes("/tables");
        int offset = 0;
        // Counts are signed bytes, so tables, columns and rows must each stay at or below 127.
        byte tableCount = data[offset++];
        tables = new int[tableCount][];
        tableStride = new int[tableCount];
        for (int i = 0; i < tableCount; i++) {
            byte columnCount = data[offset++];
            byte[] columnWidths = new byte[columnCount];
            for (int col = 0; col < columnCount; col++) {
                columnWidths[col] = data[offset++];
            }
            byte rowCount = data[offset++];
            int[] grid = new int[rowCount * columnCount];
            int gridIndex = 0;
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < columnCount; col++) {
                    int value = 0;
                    // Values are big-endian, and the first byte keeps its sign, so they
                    // sign-extend. Example: width 2 with bytes 0xFF, 0x38 gives -1, then (-1 << 8)
                    // | 0x38 = -200; width 0 gives 0.
                    for (int byteIndex = 0; byteIndex < columnWidths[col]; byteIndex++) {
                        int shifted = value << 8;
                        int part = data[offset++];
                        if (byteIndex > 0) {
                            part &= 0xff;
                        }
                        value = shifted | part;
                    }
                    grid[gridIndex++] = value;
                }
            }
            tables[i] = grid;
            tableStride[i] = columnCount;
        }
    }

    // Actor list
    final Actor firstActor() {
        return actorHead;
    }

    final void tickActors() {
        // Cleared before the walk, which stops as soon as the flag is true after an actor's tick.
        stopRequested = false;
        for (Actor current = actorHead; current != null; current = current.getNext()) {
            current.tick();
            if (stopRequested) {
                return;
            }
        }
    }

    final void releaseActors() {
        // Relies on remove() taking the head out of the list; otherwise this loop would never end.
        while (actorHead != null) {
            actorHead.remove();
        }
    }

    final void addActor(Actor actor) {
        // Hook first, then insertion searching from the head, then activation.
        onActorAdded(actor);
        insertSorted(actor, null, actorHead);
        actor.activate();
    }

    final void removeActor(Actor actor) {
        onActorRemoved(actor);
        unlinkActor(actor);
        actor.deactivate();
    }

    /**
     * Places actor between insertBefore and nextActor, which may be any adjacent pair used as a
     * hint. The first loop walks forward past lower priorities and the second walks back past
     * higher ones. Among equal priorities the newest goes first. Example: 1, 3, 5 plus a new 3
     * gives 1, 3 (new), 3, 5.
     */
    final void insertSorted(Actor actor, Actor insertBefore, Actor nextActor) {
        int priority = actor.getPriority();
        for (; nextActor != null && nextActor.getPriority() < priority; nextActor = nextActor.getNext()) {
            insertBefore = nextActor;
        }
        for (; insertBefore != null && insertBefore.getPriority() > priority; insertBefore = insertBefore.getPrev()) {
            nextActor = insertBefore;
        }
        Actor.link(insertBefore, actor);
        Actor.link(actor, nextActor);
        // Nothing before it means it is the new head.
        if (insertBefore == null) {
            actorHead = actor;
        }
    }

    final void unlinkActor(Actor actor) {
        // The head moves on before the neighbours are joined, so the list never starts at an
        // unlinked actor.
        if (actor == actorHead) {
            actorHead = actor.getNext();
        }
        Actor.link(actor.getPrev(), actor.getNext());
    }

    final int playTime() {
        return playClock.getElapsed();
    }

    public final void onActorAdded(Actor actor) {
    }

    public final void onActorRemoved(Actor actor) {
    }

    public final void onActorMoved(Actor actor, long position) {
    }

    // Fixed-point math helpers (24.8)
    static int mulFixed(int a, int b) {
        // Product taken in long, then shifted back. Example: mulFixed(384, 512) = 768, that is 1.5
        // times 2.0 = 3.0.
        return (int) (((long) a * b) >> 8);
    }

    static int divFixed(int a, int b) {
        // Dividend shifted up in long before dividing. Example: divFixed(768, 512) = 384, that is
        // 3.0 / 2.0 = 1.5. A divisor of 0 throws ArithmeticException.
        return (int) (((long) a << 8) / b);
    }

    // Image helpers
    static final void drawImage(Graphics graphics, Object image, int x, int y, int anchor, int transform) {
        Image imageObject = (Image) image;
        // With a non-zero transform the whole image goes through drawRegion anchored top-left; the
        // anchor argument only applies when transform is 0.
        if (transform == 0) {
            graphics.drawImage(imageObject, x, y, anchor);
        } else {
            graphics.drawRegion(
                    imageObject,
                    0,
                    0,
                    imageObject.getWidth(),
                    imageObject.getHeight(),
                    transform,
                    x,
                    y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    static final Image imageFromBytes(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    static final void drawRegion(Graphics graphics, int x, int y, int tileWidth, int tileHeight, Object image, int tileIndex, int transform) {
        // Tiles are numbered row by row across the image. Example: a 64-pixel-wide image with
        // 16-pixel tiles has 4 columns, so tile 5 is read from x 16, one tile height down.
        int cols = Sprite.getImageWidth(image) / tileWidth;
        int srcX = tileIndex % cols * tileWidth;
        int srcY = tileIndex / cols * tileHeight;
        graphics.drawRegion(
                (Image) image,
                srcX,
                srcY,
                tileWidth,
                tileHeight,
                transform,
                x,
                y,
                Graphics.TOP | Graphics.LEFT);
    }

    public final void onCreate() {
    }

    public final void startThread() {
        // A new thread also ends any previous loop, since that loop's thread no longer matches
        // repaintThread.
        repaintThread = new Thread(this);
        repaintThread.start();
    }

    public final void stopThread() {
        repaintThread = null;
    }

    public final void clearThread() {
        repaintThread = null;
    }

    public final void gameLoop() {
        try {
            Thread currentThread = Thread.currentThread();
            // Re-checked once per frame, so clearing or replacing repaintThread ends this loop
            // after its current sleep.
            while (currentThread == repaintThread) {
                long startTime = System.currentTimeMillis();
                tick();
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                try {
                    // Aims at 75 ms per frame and always sleeps at least 10 ms. Example: a 30 ms
                    // tick sleeps 45 ms, and a 70 ms tick sleeps 10 ms.
                    Thread.sleep(maxInt(10, 75 - elapsed));
                } catch (InterruptedException ignored) {
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final void paintScreen(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        Engine.render(graphics);
    }

    public final void runFrame() {
        // Holds the monitor that paint and the key callbacks also take, so input bits cannot
        // change in the middle of an update.
        synchronized (this) {
            Engine.updateClock();
            Engine.updateFrame();
            releaseKeys();
        }
        canvas.flush();
    }

    public final void bindListener() {
        canvas.setCommandListener(this);
    }

    public final boolean blocksKey(int keyCode) {
        return false;
    }

    public final void refreshCommands() {
        // Old commands are removed and rebuilt from Engine.label, where null means no command on
        // that side.
        if (cmdRight != null) {
            canvas.removeCommand(cmdRight);
        }
        cmdRight = null;
        if (cmdLeft != null) {
            canvas.removeCommand(cmdLeft);
        }
        cmdLeft = null;
        String rightLabel = Engine.label(1);
        String leftLabel = Engine.label(0);
        if (leftLabel != null) {
            // With two commands the left one is typed ITEM and the right one BACK; a lone left
            // command is BACK.
            cmdLeft = new Command(leftLabel, rightLabel != null ? Command.ITEM : Command.BACK, 0);
            canvas.addCommand(cmdLeft);
        }
        if (rightLabel != null) {
            cmdRight = new Command(rightLabel, Command.BACK, 0);
            canvas.addCommand(cmdRight);
        }
    }

    public final void onTick() {
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        // Soft keys are ignored until the game has started, then sent to Engine as 0 for left and
        // 1 for right.
        if (!isGameStarted()) {
            return;
        }
        if (command != null) {
            if (command == cmdLeft) {
                Engine.sendSoftKey(0);
            } else if (command == cmdRight) {
                Engine.sendSoftKey(1);
            }
        }
    }

    public final String getLocale() {
        return locale;
    }

    public final void chooseLocale() {
        countLocales();
        // detectLocale returns null when the device locale is missing or not listed in appLocales.
        locale = detectLocale();
        if (locale == null) {
            // The flush lets paint show the locale menu while this thread waits.
            canvas.flush();
            synchronized (localeLock) {
                // The loop re-checks locale, so a wakeup without a choice goes back to waiting.
                do {
                    try {
                        localeLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                } while (locale == null);
            }
        }
    }

    /**
     * Rows are the font height plus 2, shrunk to fit 210 pixels, and the list is centred
     * vertically; the selected row gets a grey bar with black text. Example: font height 16 and
     * one entry give 18-pixel rows starting at height / 2 - 9.
     */
    public final void drawLocaleMenu(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int rowHeight = minInt(font.getHeight() + 2, 210 / (langCount == 0 ? 1 : langCount));
        graphics.setFont(font);
        int start = 0;
        int currentY = height / 2 - langCount * rowHeight / 2;
        for (int i = 0; i < langCount; i++) {
            if (langIndex == i) {
                graphics.setColor(0x999999);
                graphics.fillRect(0, currentY, width, rowHeight);
                graphics.setColor(0);
            } else {
                graphics.setColor(0x999999);
            }
            // Names are separated by commas in localeChoices; the name for row i runs from after
            // the i-th comma to the next one.
            int end = localeChoices.indexOf(',', start);
            if (end == -1) {
                end = localeChoices.length();
            }
            graphics.drawSubstring(
                    localeChoices,
                    start,
                    end - start,
                    width / 2,
                    currentY + 1,
                    Graphics.HCENTER | Graphics.TOP);
            currentY += rowHeight;
            start = end + 1;
        }
    }

    public final void nextLocale() {
        // Wraps from the last row to the first; prevLocale wraps the other way.
        langIndex++;
        if (langIndex >= langCount) {
            langIndex = 0;
        }
        canvas.flush();
    }

    public final void prevLocale() {
        langIndex--;
        if (langIndex < 0) {
            langIndex = langCount - 1;
        }
        canvas.flush();
    }

    /**
     * Turns langIndex into a code from appLocales by stepping over one comma-separated entry per
     * decrement. It stores the code in locale and wakes the loader waiting in chooseLocale;
     * langIndex ends at 0.
     */
    public final void confirmLocale() {
        int start = 0;
        while (true) {
            int end = appLocales.indexOf(',', start);
            if (end == -1) {
                end = appLocales.length();
            }
            if (langIndex == 0) {
                locale = appLocales.substring(start, end);
                synchronized (localeLock) {
                    localeLock.notifyAll();
                }
                return;
            }
            langIndex--;
            start = end + 1;
        }
    }

    private String detectLocale() {
        // MIDP reports the device locale here, such as "en-US". The part before '-' or '_' is
        // kept, so "en-US" and "en_GB" both give "en".
        String sysLocale = System.getProperty("microedition.locale");
        if (sysLocale == null || sysLocale.equals("")) {
            return null;
        }
        int separator = sysLocale.indexOf('-');
        if (separator == -1) {
            separator = sysLocale.indexOf('_');
        }
        if (separator != -1) {
            sysLocale = sysLocale.substring(0, separator);
        }
        // A code is accepted when it occurs anywhere in appLocales; otherwise null makes
        // chooseLocale show the menu.
        if (sysLocale.equals("") || appLocales.indexOf(sysLocale) == -1) {
            return null;
        }
        return sysLocale;
    }

    private void countLocales() {
        // One more entry than there are commas in appLocales.
        langCount = 1;
        for (int i = appLocales.indexOf(',', 0); i != -1; i = appLocales.indexOf(',', i + 1)) {
            langCount++;
        }
    }

    public final void onStart() {
    }

    public final void onStop() {
    }

    public final void onAux() {
    }

    public final int entryCount() {
        return 0;
    }

    public final String entryScore(int index) {
        return null;
    }

    public final String entryName(int index) {
        return null;
    }

    public final String entryRank(int index) {
        return null;
    }

    public final String summaryText() {
        return null;
    }

    public final String detailText() {
        return null;
    }

    public final int optionCount() {
        return 0;
    }

    public final String optionText(int index) {
        return null;
    }

    public final int rankValue() {
        return 0;
    }

    // Text line with a blinking cursor
    final void drawInputLine(int font, int textColor, int cursorColor) {
        graphicsCtx.setColor(textColor);
        drawFontText(font, inputText, 0, clipHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        int now = getTime();
        // The cursor blinks in 500 ms halves. For non-empty text it first appears once 1000 ms
        // have passed since cursorStart. Example: 1200 ms gives 1200 / 500 = 2, even and past
        // 1000, so it is shown.
        if ((now - cursorStart) / 500 % 2 == 0 && (inputText.length() == 0 || now - cursorStart >= 1000)) {
            graphicsCtx.setColor(cursorColor);
            // Placed one pixel right of the text, or at 0 for empty text.
            int cursorX = inputText.equals("") ? 0 : textWidth(font, inputText) + 1;
            graphicsCtx.fillRect(cursorX, 1, 4, clipHeight - 2);
        }
    }

    final boolean isNewRecord() {
        return newRecord;
    }

    final int maxPhases() {
        switch (mode) {
            case 2:
                return 2;
            default:
                return 3;
        }
    }

    final int maxPoints() {
        // Score a runner must reach for checkRoundWinners to award a round; mode 0 has no such
        // limit.
        switch (mode) {
            case 0:
                return Integer.MAX_VALUE;
            case 2:
                return 10;
            default:
                return 4;
        }
    }

    final int startPoints() {
        // Mode 2 runners start from 10, and checkRoundLosers ends a round for any runner back at
        // 0.
        switch (mode) {
            case 2:
                return 10;
            default:
                return 0;
        }
    }

    final boolean isPushOutMode() {
        // False only in mode 2; drawBackground then draws the arena outline.
        switch (mode) {
            case 2:
                return false;
            default:
                return true;
        }
    }

    final Seeker getSeeker() {
        return seeker;
    }

    final int gameMode() {
        return mode;
    }

    final void setGameMode(int mode) {
        this.mode = mode;
    }

    final int getTimeLimit() {
        return timeLimit;
    }

    final int remainingTime() {
        // Never negative. Example: a limit of 14300 with 5000 ms since roundStart leaves 9300.
        return maxInt(0, timeLimit - (playTime() - roundStart));
    }

    final int getRound() {
        return round;
    }

    final int getLives() {
        return lives;
    }

    final int getScore() {
        return score;
    }

    final int getBestScore() {
        return bestScore;
    }

    final int cameraX() {
        return highWord(camera);
    }

    final int cameraY() {
        return lowWord(camera);
    }

    final Runner runnerAt(int index) {
        return runners[index];
    }

    final int runnerCount() {
        return unitCount;
    }

    final void addRunner(Runner runner) {
        // Fills the next free slot of three.
        runners[unitCount] = runner;
        unitCount++;
    }

    public final void prepare() {
    }

    final void resetGame() {
        // The clock is reset and actors released before the counts and the seeker are cleared;
        // mode goes back to -1 last.
        playClock.reset();
        releaseActors();
        unitCount = 0;
        idleAmbushers = 0;
        seeker = null;
        onReset();
        mode = -1;
    }

    final void onMenuEnter() {
        playSound(2);
    }

    final void clearArena() {
        releaseActors();
        dirty = true;
    }

    final void clearActors() {
        releaseActors();
    }

    final void playResultSound() {
        playSound(7);
    }

    final void leaveGame() {
        playSound(15);
        clearActors();
    }

    final void pauseTimer() {
        playClock.pause();
    }

    final void resumeTimer() {
        playClock.start();
    }

    final void onMenuReturn() {
        playSound(2);
    }

    final void startClassic() {
        // The single runner is bound to the 5 key. The first startRound then lowers timeLimit by
        // 700, so round 1 lasts 14300 ms.
        Runner.create(this, 0, Canvas.KEY_NUM5, false);
        timeLimit = 15000;
        round = 0;
        lives = 3;
        dirty = true;
        score = 0;
        newRecord = false;
        mode = 0;
        // Each playSound stops the current player, so the second call replaces the first whenever
        // id 2 has a player.
        playSound(11);
        playSound(2);
        updateCamera();
    }

    final void restartMatch() {
        resetRunners();
        round = 0;
        updateCamera();
    }

    final void retry() {
        playSound(2);
        restartMatch();
    }

    final void addPlayer(int keyCode) {
        dirty = true;
        Runner.create(this, unitCount, keyCode, false);
        updateCamera();
    }

    final void addComputerPlayer() {
        dirty = true;
        Runner.create(this, unitCount, 0, true);
        updateCamera();
    }

    final void startRound() {
        dirty = true;
        // Every runner is prepared for the round before the mode-specific step runs.
        prepareRunners();
        switch (mode) {
            case 0:
                nextClassicRound();
                break;
            case 1:
                playSound(6);
                nextRaceRound();
                break;
            case 2:
                playSound(6);
                nextCatchRound();
                break;
        }
    }

    private final void resetRunners() {
        for (int i = unitCount - 1; i >= 0; i--) {
            runners[i].resetMatch();
        }
    }

    private final void prepareRunners() {
        for (int i = unitCount - 1; i >= 0; i--) {
            runners[i].prepareRound();
        }
    }

    private final void nextClassicRound() {
        // Each classic round adds one more ambusher without removing any uncaught ones.
        round++;
        roundStart = playTime();
        startAmbush();
        // The limit shrinks by 700 ms per round down to a floor of 2300. Example: the 18th round
        // gets 2400 ms, and the 19th and later get 2300.
        timeLimit -= 700;
        if (timeLimit < 2300) {
            timeLimit = 2300;
        }
    }

    private final void nextRaceRound() {
        round++;
    }

    private final void nextCatchRound() {
        round++;
        // Catch mode creates a new seeker each round.
        seeker = Seeker.create(this);
    }

    private final void gameOver() {
        playSound(4);
        Engine.sendCommand(18);
    }

    final void computeScore() {
        // Example: round 5 with 2 ambushers still uncaught scores 5 - 2 + 1 = 4.
        score = round - idleAmbushers + 1;
    }

    final int commitScore() {
        // Only a strictly higher score sets the new record.
        if (score > bestScore) {
            newRecord = true;
            bestScore = score;
        }
        lastScore = score;
        return score;
    }

    final boolean allRunnersActive() {
        // True when there are no runners at all.
        for (int i = 0; i < unitCount; i++) {
            if (!runners[i].active) {
                return false;
            }
        }
        return true;
    }

    final void reviveRunner() {
        // Only the first inactive runner is placed and re-added per call.
        for (int i = 0; i < unitCount; i++) {
            Actor actor = runners[i];
            if (!actor.active) {
                actor.seekPosition();
                addActor(actor);
                updateCamera();
                return;
            }
        }
    }

    final void update() {
        // Order matters: the clock runs first, actors move, the camera follows, and only then are
        // the round rules checked against the new positions.
        playClock.update();
        tickActors();
        updateCamera();
        checkRoundEnd();
    }

    private final void checkRoundEnd() {
        switch (mode) {
            case 0:
                checkClassic();
                break;
            case 1:
                checkRace();
                break;
            case 2:
                checkCatch();
                break;
        }
    }

    private final void checkClassic() {
        // When time runs out a life is lost; at zero lives the game ends, otherwise a new round
        // starts with one more ambusher.
        if (remainingTime() == 0) {
            decLives();
            if (lives == 0) {
                gameOver();
            } else {
                startRound();
            }
        }
    }

    private final void checkRace() {
        checkRoundWinners();
    }

    private final void checkCatch() {
        checkRoundLosers();
    }

    public final int readScore(byte[] data, int offset) {
        // Big-endian, four bytes; the masks stop the sign of each byte from spreading. Example:
        // bytes 0, 0, 1, 2 give 258.
        int best = (data[offset++] << 24) & 0xff000000;
        best |= (data[offset++] << 16) & 0xff0000;
        best |= (data[offset++] << 8) & 0xff00;
        best |= data[offset++] & 0xff;
        bestScore = best;
        return offset;
    }

    public final int writeScore(byte[] data, int offset) {
        return writeInt(data, offset, bestScore);
    }

    private final int writeInt(byte[] data, int offset, int value) {
        // Big-endian inverse of readScore; returns the offset after the four bytes.
        data[offset++] = (byte) ((value & 0xff000000) >> 24);
        data[offset++] = (byte) ((value & 0xff0000) >> 16);
        data[offset++] = (byte) ((value & 0xff00) >> 8);
        data[offset++] = (byte) ((value & 0xff));
        return offset;
    }

    final int distSquared(long point) {
        // Squares in int, unlike length, which works in long.
        int x = highWord(point);
        int y = lowWord(point);
        return x * x + y * y;
    }

    // Length of a 24.8 vector; the squared length is taken in long, as it overflows int
    final int length(long point) {
        long x = highWord(point);
        long y = lowWord(point);
        return (int) Math.sqrt(x * x + y * y);
    }

    final void onPointsChanged() {
        dirty = true;
    }

    final boolean isInsideArena(long point) {
        return pointInPolygon(shapeX, shapeY, highWord(point), lowWord(point));
    }

    final boolean isInInnerZone(long point) {
        return pointInPolygon(zoneX, zoneY, highWord(point), lowWord(point));
    }

    // Moves the camera halfway towards the average runner position
    private final void updateCamera() {
        long total = packLong(0, 0);
        // count starts at 1, so the origin joins the average as an extra point. Example: one
        // runner looking ahead to x 200 gives an average of 100, and a camera at 0 moves to 50.
        int count = 1;
        for (int i = 0; i < unitCount; i++) {
            total = add(total, runners[i].getLookAhead());
            count++;
        }
        long average = divide(total, count);
        // Halving the distance each frame eases the camera toward the target instead of jumping.
        camera = divide(add(camera, average), 2);
    }

    final boolean isFreePosition(Actor actor, long position) {
        for (Actor other = firstActor(); other != null; other = other.getNext()) {
            // 0x0800 is 8 pixels in 24.8, added to both weights.
            int radius = other.weight() + actor.weight() + 0x0800;
            // A position is blocked only by an actor within that radius that is not ready; ready
            // actors never block.
            if (withinRange(other.position, position, radius) && !other.isReady()) {
                return false;
            }
        }
        return true;
    }

    final void onAmbusherCaught(Ambusher ambusher, Runner runner) {
        Counter.spawn(this, 0, ambusher.position, 0);
        // The counter value packs the runner's score in the low 16 bits and the player in the high
        // 16, as drawPoints unpacks it.
        Counter.spawn(
                this,
                2,
                ambusher.position,
                runner.getScore() | (runner.getPlayer() << 16)).runner = runner;
        playSound(13);
        idleAmbushers--;
        if (idleAmbushers == 0) {
            // Catching the last ambusher of a round restores one life, up to 3, and starts the
            // next round.
            if (lives < 3) {
                incLives();
            }
            startRound();
        }
    }

    private final void startAmbush() {
        Ambusher.create(this);
        idleAmbushers++;
    }

    private final void decLives() {
        dirty = true;
        lives--;
    }

    private final void incLives() {
        dirty = true;
        lives++;
    }

    Runner findMatchWinner() {
        // Scanned from the last runner down; a tie with the best so far clears the leader, and a
        // later higher count can set one again. Two or more round wins are needed. Example: wins
        // 2, 2, 0 give null, while 1, 1, 2 give the third runner.
        Runner leader = null;
        int best = 0;
        for (int i = unitCount - 1; i >= 0; i--) {
            Runner runner = runners[i];
            int wins = runner.getRoundWins();
            if (wins > best) {
                leader = runner;
                best = wins;
            } else if (wins == best) {
                leader = null;
            }
        }
        if (best >= 2) {
            return leader;
        }
        return null;
    }

    Runner findMatchLoser() {
        // Same scan as findMatchWinner, applied to round losses.
        Runner leader = null;
        int best = 0;
        for (int i = unitCount - 1; i >= 0; i--) {
            Runner runner = runners[i];
            int losses = runner.getRoundLosses();
            if (losses > best) {
                leader = runner;
                best = losses;
            } else if (losses == best) {
                leader = null;
            }
        }
        if (best >= 2) {
            return leader;
        }
        return null;
    }

    private final void checkRoundWinners() {
        // Every runner that reaches the limit in the same frame wins the round, and command 20 is
        // sent once.
        boolean updated = false;
        for (int i = unitCount - 1; i >= 0; i--) {
            Runner runner = runners[i];
            if (runner.getScore() >= maxPoints()) {
                runner.winRound();
                updated = true;
            }
        }
        if (updated) {
            Engine.sendCommand(20);
        }
    }

    private final void checkRoundLosers() {
        // Every runner at zero points loses the round, and command 20 is sent once.
        boolean updated = false;
        for (int i = unitCount - 1; i >= 0; i--) {
            Runner runner = runners[i];
            if (runner.getScore() == 0) {
                runner.loseRound();
                updated = true;
            }
        }
        if (updated) {
            Engine.sendCommand(20);
        }
    }

    public void onLoadFailed() {
    }

    final int screenId() {
        return Engine.getState();
    }

    final int getTime() {
        return Engine.currentTime();
    }

    final int timeInState() {
        return Engine.getTimeSinceStart();
    }

    public void cueIntro() {
        playSound(2);
    }

    final void onClassicPause() {
        pauseTimer();
    }

    final void onClassicUpdate() {
        update();
    }

    final void onClassicResume() {
        resumeTimer();
    }

    final void onClassicEvent(int event) {
    }

    final void onMatchPause() {
        pauseTimer();
    }

    final void onMatchUpdate() {
        update();
    }

    final void onMatchResume() {
        resumeTimer();
    }

    final void onMatchEvent(int event) {
    }

    final boolean noLeader() {
        // True only when neither a match winner nor a match loser is decided yet.
        if (findMatchWinner() == null && findMatchLoser() == null) {
            return true;
        }
        return false;
    }

    final boolean allPlayersJoined() {
        if (runnerCount() >= playerCount) {
            return true;
        }
        return false;
    }

    final boolean allDone() {
        return allRunnersActive();
    }

    final boolean fewerThanThree() {
        if (runnerCount() < 3) {
            return true;
        }
        return false;
    }

    final boolean isFrozen() {
        return false;
    }

    final void cycleTitleMenu() {
        cycleMenu();
    }

    private final void cycleMenu() {
        // Right moves to the next of four entries and left to the previous, wrapping; resetting
        // selectTick restarts the label reveal in drawModeIcons.
        int mask = actionMask();
        if (mask == 2) {
            menuIndex++;
            if (menuIndex > 3) {
                menuIndex = 0;
            }
            clearPressed();
            selectTick = getTime();
        }
        if (mask == 8) {
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 3;
            }
            clearPressed();
            selectTick = getTime();
        }
    }

    final void cyclePlayerCount() {
        // Cycles 1, 2, 3 with right and back with left, wrapping at both ends.
        int mask = actionMask();
        if (mask == 2) {
            playerCount++;
            if (playerCount > 3) {
                playerCount = 1;
            }
            clearPressed();
            selectTick = getTime();
        }
        if (mask == 8) {
            playerCount--;
            if (playerCount < 1) {
                playerCount = 3;
            }
            clearPressed();
            selectTick = getTime();
        }
    }

    final void confirmMenu() {
        playSound(3);
        // Menu entries 0 to 3 become commands 22 to 25.
        sendCommand(menuIndex + 22);
    }

    final void toggleSound() {
        // Each bit flips, so from the default of both on this turns music and other sounds off
        // together.
        toggleFlag(1);
        toggleFlag(0);
        applyPending();
    }

    final void startSolo() {
        playerCount = 1;
        addPlayer(Canvas.KEY_NUM5);
        playSound(9);
    }

    final void joinPlayer() {
        int keyCode = lastKeyCode();
        // Only digit keys, '#' and '*' can join, and a key already bound to a runner is ignored; a
        // new runner is bound to the key and command 19 is sent.
        if (keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*') {
            for (int i = runnerCount() - 1; i >= 0; i--) {
                if (keyCode == runnerAt(i).getKey()) {
                    return;
                }
            }
            addPlayer(keyCode);
            playSound(9);
            sendCommand(19);
            return;
        }
    }

    final void setCatchMode() {
        dirty = true;
        setGameMode(2);
    }

    final void setRaceMode() {
        dirty = true;
        setGameMode(1);
    }

    final void onReset() {
    }

    public final void loadTitle() {
        titleImage = loadImage("/title.png");
    }

    public final void loadImages() {
        // Sprites load before buildBackground, which reads sprites[9]. makeFont(1) is system bold
        // medium and makeFont(0) system plain medium, for slots 5 and 4.
        loadSprites(sprites, "/outfits");
        loadTitle();
        buildBackground();
        setFontSlot(5, makeFont(1));
        setFontSlot(4, makeFont(0));
        setFontSlot(3, makeFont(17));
        menuFont = 1;
        listBox.setup(4, 8, 164, 174, menuFont, 10066329, 0);
        messageBox.setup(8, 14, 137, 80, menuFont, 39389, 0);
        promptBox.setup(19, 93, 140, 45, menuFont, 39389, 0);
    }

    public final void pauseGame() {
        // Command 7 goes to Engine before the sound is stopped.
        sendCommand(7);
        stopSound();
    }

    public final void resumeMusic() {
        playSound(2);
    }

    public final void drawLogo() {
        // A white screen with sprites[19] at (88, 91).
        fillFrame(0xffffff);
        sprites[19].drawFrame(graphicsCtx, 88, 91);
    }

    public final void drawScrollScreen() {
        drawBackground();
        drawListPanel();
        endFrame();
    }

    public final void drawTitleMenu() {
        // Screen drawers share one pattern: the background, which also draws the arena, then
        // overlays, then endFrame.
        drawBackground();
        drawTitle();
        drawModeIcons();
        endFrame();
    }

    public final void drawTitleMenuReturn() {
        drawBackground();
        drawTitle();
        drawModeIcons();
        endFrame();
    }

    public final void drawTitleMessage() {
        drawBackground();
        drawTitle();
        drawMessageBox(true);
        endFrame();
    }

    public final void drawTitleConfirm() {
        drawBackground();
        drawTitle();
        drawMessageBox(true);
        endFrame();
    }

    public final void drawTitleNotice() {
        drawBackground();
        drawTitle();
        drawMessageBox(true);
        endFrame();
    }

    public final void drawOutBanner() {
        drawBackground();
        drawBanner(textByIndex(15));
        drawHud();
        endFrame();
    }

    public final void drawPlay() {
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawHelp() {
        clearBackground();
        drawListPanel();
        endFrame();
    }

    public final void drawPlayRefresh() {
        dirty = true;
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawPausedBanner() {
        drawBackground();
        drawHud();
        drawBanner(textByIndex(19));
        endFrame();
    }

    public final void drawPlayMessage() {
        drawBackground();
        drawMessageBox(true);
        endFrame();
    }

    public final void drawPlayNotice() {
        drawBackground();
        drawMessageBox(true);
        endFrame();
    }

    public final void drawGameOver() {
        drawBackground();
        drawHeadline(textByIndex(14));
        drawPanel();
        drawScoreSummary();
        endFrame();
    }

    public final void drawReadyBanner() {
        drawBackground();
        drawHud();
        drawBanner(textByIndex(18));
        endFrame();
    }

    public final void drawPlayRunning() {
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawRoundResults() {
        drawBackground();
        drawHud();
        drawHeadline(textByIndex(11));
        drawResults();
        endFrame();
    }

    public final void drawJoinPrompt() {
        drawBackground();
        drawHud();
        drawJoinBox();
        endFrame();
    }

    public final void drawJoinWaiting() {
        drawBackground();
        drawHud();
        drawWaitingPlayers();
        endFrame();
    }

    public final void drawPlayerSelect() {
        drawBackground();
        drawTitle();
        drawPlayerSlots();
        endFrame();
    }

    public final void drawAbout() {
        clearBackground();
        drawListPanel();
        endFrame();
    }

    public final void drawGoBanner() {
        drawBackground();
        drawHud();
        drawBanner(textByIndex(18));
        endFrame();
    }

    public final void drawPlayStart() {
        dirty = true;
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawMatchResults() {
        drawBackground();
        // The headline reads text 12 when a match winner exists, otherwise text 13.
        drawHeadline(findMatchWinner() != null ? textByIndex(12) : textByIndex(13));
        drawResults();
        endFrame();
    }

    public final void drawPlayResumed() {
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawModeBanner() {
        drawBackground();
        drawHud();
        // Mode 1 shows text 16; every other mode shows text 17.
        if (gameMode() == 1) {
            drawBanner(textByIndex(16));
        } else {
            drawBanner(textByIndex(17));
        }
        endFrame();
    }

    public final void drawPlayTick() {
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawPlayEnding() {
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawPlayEnded() {
        drawBackground();
        drawHud();
        endFrame();
    }

    public final void drawScores() {
        clearBackground();
        drawListPanel();
        endFrame();
    }

    public final void drawSettings() {
        clearBackground();
        drawListPanel();
        endFrame();
    }

    public final void drawCredits() {
        clearBackground();
        drawListPanel();
        endFrame();
    }

    public final void drawInstructions() {
        clearBackground();
        drawListPanel();
        endFrame();
    }

    public final void drawNameEntry() {
        drawBackground();
        drawTitle();
        drawPromptFrame();
        promptBox.paint(graphicsCtx);
        // The full-screen clip is set again because promptBox may leave its own clip.
        graphicsCtx.setClip(0, 0, 176, 210);
        sprites[34].drawCell(graphicsCtx, 16, 167, 0);
        graphicsCtx.setClip(0, 0, 176, 210);
        int lineHeight = fontHeight(fontAt(menuFont)) + 1;
        // The input line sits in a clip one text line plus two pixels below the prompt's top at
        // 93.
        pushClip(19, 93 + lineHeight + 2, 140, lineHeight);
        drawInputLine(menuFont, 0, 0);
        popViewport();
        endFrame();
    }

    public final void drawMessage() {
        drawBackground();
        drawMessageBox(false);
        endFrame();
    }

    public final void drawOptionMenu() {
        drawBackground();
        drawMessageBox(false);
        drawOptions();
        endFrame();
    }

    public final void drawPopup() {
        drawBackground();
        drawMessageBox(true);
        endFrame();
    }

    private final void drawTitle() {
        // Drops the sprites[19] reference, which only drawLogo uses, once a title screen is drawn.
        if (sprites[19] != null) {
            sprites[19] = null;
        }
        if (titleImage != null) {
            graphicsCtx.drawImage(titleImage, 88, 1, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private final void drawPlayerSlots() {
        drawPromptFrame();
        graphicsCtx.setColor(39389);
        promptBox.paint(graphicsCtx);
        if (playerCount < 3) {
            // The arrow bobs 0 to 4 pixels right of the next free slot, following the absolute
            // sine of time / 3.
            sprites[37].drawFrame(graphicsCtx, 14 + playerCount * 35 + abs(sinScaled(getTime() / 3, 4)), 167);
        }
        drawWaitingPlayers();
    }

    private final void drawWaitingPlayers() {
        graphicsCtx.setClip(0, 0, 176, 210);
        int joined = runnerCount();
        // Draws an icon for each slot not yet joined, packed from x 16 at 35-pixel steps. Example:
        // 3 players with 1 joined draw slot 2 at x 51 and slot 1 at x 16.
        for (int i = playerCount - 1; i >= joined; i--) {
            sprites[24 + i].drawFrame(graphicsCtx, 16 + (i - joined) * 35, 167);
        }
        graphicsCtx.setClip(0, 0, 176, 210);
    }

    private final void drawJoinBox() {
        drawPromptFrame();
        promptBox.paint(graphicsCtx);
        drawWaitingPlayers();
    }

    private final void drawPromptFrame() {
        // The clip is 15 pixels taller than the 50-pixel bubble, leaving room for the tail below
        // it.
        pushClip(10, 83, 157, 65);
        drawBubble(10, 83, 157, 50);
        popViewport();
    }

    private final void drawBubble(int x, int y, int width, int height) {
        // A white rounded rectangle: three fills leave the corners open, edge lines are drawn, and
        // the four corner cells go on top. The tail sprite sits at x 40 on the bottom edge.
        graphicsCtx.setColor(16777215);
        Sprite corner = sprites[35];
        int cornerWidth = corner.getWidth();
        int cornerHeight = corner.getHeight();
        graphicsCtx.fillRect(cornerWidth, 0, width - cornerWidth * 2, cornerHeight);
        graphicsCtx.fillRect(0, cornerHeight, width, height - cornerHeight * 2);
        graphicsCtx.fillRect(cornerWidth, height - cornerHeight, width - cornerWidth * 2, cornerHeight);
        graphicsCtx.setColor(12250367);
        graphicsCtx.drawLine(cornerWidth, 0, width - cornerWidth, 0);
        graphicsCtx.drawLine(cornerWidth, height - 1, width - cornerWidth, height - 1);
        graphicsCtx.drawLine(0, cornerHeight, 0, height - cornerHeight);
        graphicsCtx.drawLine(width - 1, cornerHeight, width - 1, height - cornerHeight);
        corner.drawCell(graphicsCtx, 0, 0, 0);
        corner.drawCell(graphicsCtx, width - cornerWidth, 0, 1);
        corner.drawCell(graphicsCtx, 0, height - cornerHeight, 2);
        corner.drawCell(graphicsCtx, width - cornerWidth, height - cornerHeight, 3);
        sprites[36].drawFrame(graphicsCtx, 40, height - 1);
    }

    private final void drawPanel() {
        // A 160 by 120 panel at (8, 49). Edge tiles use cells 4 to 7 and corners cells 0 to 3, and
        // the fills leave 5-pixel corners open for them.
        pushClip(8, 49, 160, 120);
        graphicsCtx.setColor(16763921);
        graphicsCtx.fillRect(5, 0, 150, 5);
        graphicsCtx.fillRect(0, 5, 160, 110);
        graphicsCtx.fillRect(5, 115, 150, 5);
        Sprite border = sprites[20];
        int borderWidth = border.getWidth();
        int borderHeight = border.getHeight();
        for (int i = 1; i < 160 / borderWidth - 1; i++) {
            border.drawCell(graphicsCtx, i * borderWidth, 0, 4);
            border.drawCell(graphicsCtx, i * borderWidth, 120 - borderHeight, 6);
        }
        for (int i = 1; i < 120 / borderHeight - 1; i++) {
            border.drawCell(graphicsCtx, 0, i * borderHeight, 5);
            border.drawCell(graphicsCtx, 160 - borderWidth, i * borderHeight, 7);
        }
        border.drawCell(graphicsCtx, 0, 0, 0);
        border.drawCell(graphicsCtx, 160 - borderWidth, 0, 1);
        border.drawCell(graphicsCtx, 0, 120 - borderHeight, 2);
        border.drawCell(graphicsCtx, 160 - borderWidth, 120 - borderHeight, 3);
        popViewport();
    }

    private final void drawOptions() {
        int count = menuSize();
        int lineHeight = fontHeight(fontAt(menuFont)) + 1 + 2;
        // The box grows upward so its bottom stays at y 114. Example: 3 items of 17 pixels start
        // at y 63.
        int y = 114 - count * lineHeight;
        graphicsCtx.setColor(16777215);
        graphicsCtx.fillRect(18, y, 137, count * lineHeight);
        int selected = selectedOption();
        for (int i = 0; i < count; i++) {
            if (i == selected) {
                graphicsCtx.setColor(39389);
                graphicsCtx.drawRect(18, y, 137, lineHeight);
            }
            String label = menuItem(i);
            graphicsCtx.setColor(0);
            drawFontText(menuFont, label, 86, y + 2, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
    }

    private final void drawModeIcons() {
        graphicsCtx.setClip(0, 0, 176, 210);
        graphicsCtx.setColor(0);
        int x = 40;
        for (int i = 0; i < 4; i++) {
            // Icons stagger 3 pixels per step, and the selected one sits 6 pixels lower.
            int y = i * 3;
            if (menuIndex == i) {
                y += 140;
            } else {
                y += 134;
            }
            String label;
            // Entry 3 shows cell 5 and text 24 while music (bit 1) is off.
            if (i == 3 && !isFlagSet(1)) {
                sprites[31].drawCell(graphicsCtx, x, y, 5);
                label = textByIndex(24);
            } else {
                label = textByIndex(29 + i);
                sprites[31].drawCell(graphicsCtx, x, y, i);
            }
            if (menuIndex == i) {
                if (screenId() == 1) {
                    int bounce = abs(sinScaled(timeInState() / 2, 6));
                    sprites[33].drawCell(graphicsCtx, x, y - 15 - bounce, 0);
                }
                int shown = getTime() - this.selectTick;
                // Example: 420 ms after selection reveals (420 - 300) / 60 = 2 letters.
                if (shown > 300) {
                    // label is revealed letter by letter
                    String part = label.substring(0, minInt(label.length(), (shown - 300) / 60));
                    int textX = x;
                    int halfWidth = stringWidth(part, fontAt(4)) / 2;
                    // The label's centre is kept so the text stays within x 1..174.
                    if (textX + halfWidth > 174) {
                        textX = 174 - halfWidth;
                    }
                    if (textX - halfWidth < 1) {
                        textX = 1 + halfWidth;
                    }
                    drawFontText(4, part, textX, y - 24, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
            x += 32;
        }
        graphicsCtx.setClip(0, 0, 176, 210);
    }

    private final void drawScoreSummary() {
        // Every translate here is undone at the end, so callers keep their origin.
        graphicsCtx.translate(16, 49);
        int currentScore = getScore();
        int best = getBestScore();
        graphicsCtx.setColor(0);
        drawFontText(4, textByIndex(2), 3, 32, Graphics.VCENTER | Graphics.LEFT);
        drawFontText(4, textByIndex(0), 3, 51, Graphics.VCENTER | Graphics.LEFT);
        graphicsCtx.setColor(4474077);
        drawFontText(5, String.valueOf(currentScore), 144, 32, Graphics.VCENTER | Graphics.RIGHT);
        drawFontText(5, String.valueOf(best), 144, 51, Graphics.VCENTER | Graphics.RIGHT);
        graphicsCtx.setColor(0);
        if (isNewRecord()) {
            drawFontText(menuFont, textByIndex(10), 3, 70, Graphics.VCENTER | Graphics.LEFT);
        }
        graphicsCtx.translate(-16, -49);
    }

    private final void drawResults() {
        drawPanel();
        graphicsCtx.translate(16, 49);
        int y = 25;
        for (int i = 0; i < runnerCount(); i++) {
            Runner runner = runnerAt(i);
            int player = runner.getPlayer();
            // Rows are 34 pixels apart from y 25, and rows 1 and 2 are nudged sideways by -5 and
            // 3.
            int shift = i == 1 ? -5 : i == 2 ? 3 : 0;
            int highlightBase = 24;
            // The match loser and the match winner get a coloured bar and an overlay sprite; other
            // runners use sprites 21 onward by player.
            if (findMatchLoser() == runner) {
                graphicsCtx.setColor(15636753);
                graphicsCtx.fillRect(-3, y - 6, 150, 12);
                sprites[highlightBase + player].drawFrame(graphicsCtx, 31 + shift, y);
                sprites[30].drawFrame(graphicsCtx, 31 + shift, y);
            } else if (findMatchWinner() == runner) {
                graphicsCtx.setColor(16777045);
                graphicsCtx.fillRect(-3, y - 6, 150, 12);
                sprites[highlightBase + player].drawFrame(graphicsCtx, 31 + shift, y);
                sprites[29].drawFrame(graphicsCtx, 31 + shift, y);
            } else {
                sprites[21 + player].drawFrame(graphicsCtx, 31 + shift, y);
            }
            // Win marks and loss marks are each drawn from x 75 in 17-pixel steps.
            for (int mark = runner.getRoundWins() - 1; mark >= 0; mark--) {
                sprites[27].drawFrame(graphicsCtx, 75 + mark * 17, y);
            }
            for (int mark = runner.getRoundLosses() - 1; mark >= 0; mark--) {
                sprites[28].drawFrame(graphicsCtx, 75 + mark * 17, y);
            }
            y += 34;
        }
        graphicsCtx.translate(-16, -49);
    }

    private final void drawHeadline(String text) {
        drawCenteredLine(text, 36);
    }

    private final void drawCenteredLine(String text, int y) {
        drawOutlined(text, 88, y);
    }

    private final void drawBanner(String text) {
        drawOutlined(text, 88, 91);
    }

    private final void drawOutlined(String text, int x, int y) {
        // Four copies offset by one pixel form the outline, then the centre copy goes on top in
        // the fill colour.
        graphicsCtx.setColor(16776960);
        drawFontText(3, text, x - 1, y, Graphics.VCENTER | Graphics.HCENTER);
        drawFontText(3, text, x + 1, y, Graphics.VCENTER | Graphics.HCENTER);
        drawFontText(3, text, x, y - 1, Graphics.VCENTER | Graphics.HCENTER);
        drawFontText(3, text, x, y + 1, Graphics.VCENTER | Graphics.HCENTER);
        graphicsCtx.setColor(15641088);
        drawFontText(3, text, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }

    private final void drawListPanel() {
        pushClip(0, 0, 176, 210);
        fillClip(16777215);
        listBox.paint(graphicsCtx);
        drawScrollBar(170, 2, 5, 179, listBox.getPage(), listBox.getPageCount(), 10066329);
        popViewport();
    }

    private final void drawMessageBox(boolean animated) {
        graphicsCtx.setClip(0, 0, 176, 210);
        // progress runs 0 to 1000 over the first second, sliding the sprite from x -16 to 16.
        // Example: 500 ms gives 16 * 2 * 500 / 1000 - 16 = 0.
        int progress = animated ? minInt(timeInState(), 1000) : 1000;
        int x = progress * 16 * 2 / 1000 - 16;
        sprites[34].drawCell(graphicsCtx, x, 167, progress);
        // The bubble appears after 1200 ms, or at once when not animated; an arrow shows when more
        // pages follow.
        if (timeInState() > 1200 || !animated) {
            pushClip(10, 20, 157, 115);
            drawBubble(10, 20, 157, 100);
            if (boxForScreen() != null && messageBox.getPageCount() > messageBox.getPage() + 1) {
                sprites[39].drawCell(graphicsCtx, 78, 95, 0);
            }
            messageBox.paint(graphicsCtx);
            popViewport();
        }
        graphicsCtx.setClip(0, 0, 176, 210);
    }

    private final void drawScrollBar(int x, int y, int width, int height, int position, int count, int color) {
        // Nothing is drawn for a single page. Example: height 179, 3 pages, page 1 gives a thumb
        // at y 2 + 175 / 3 = 60, 57 pixels tall.
        if (count < 2) {
            return;
        }
        graphicsCtx.setColor(color);
        graphicsCtx.drawLine(x + width / 2, 0, x + width / 2, height - 1);
        int thumbY = 2 + (height - 4) * position / count;
        int thumbHeight = height / count - 2;
        graphicsCtx.fillRect(x, thumbY, width, thumbHeight);
    }

    private final void endFrame() {
    }

    private final void clearBackground() {
        // Black fill only when Engine reports a full redraw is needed.
        if (Engine.isRedrawNeeded()) {
            fillFrame(0);
        }
    }

    private final void fillFrame(int color) {
        graphicsCtx.setColor(color);
        graphicsCtx.fillRect(0, 0, 176, 210);
    }

    private final void drawBackground() {
        graphicsCtx.setClip(0, 0, 176, 210);
        clearBackground();
        int tileHeight = sprites[9].getHeight();
        // The tile scrolls one pixel every 50 ms along the diagonal, cycling every 8 tile heights.
        int scroll = getTime() / 50 % (8 * tileHeight);
        int height = backgroundTile.getHeight();
        int width = backgroundTile.getWidth();
        for (int y = -scroll; y < 210; y += height) {
            for (int x = -scroll; x < 176; x += width) {
                graphicsCtx.drawImage(backgroundTile, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        int phase = getTime() / 20;
        // The camera centre lands on screen point (88, 91), plus a small sway of up to 8 pixels in
        // x and 4 in y.
        viewX = 88 - toCell(cameraX()) + cosScaled(phase, 8);
        viewY = 91 - toCell(cameraY()) + sinScaled(phase * 2, 4);
        graphicsCtx.translate(viewX, viewY);
        if (!isPushOutMode()) {
            drawOutline();
        }
        sprites[3].drawFrame(graphicsCtx, 0, 0);
        drawShadows();
        drawActors();
        drawPointers();
        // Screen 27 also marks the last runner added.
        if (screenId() == 27) {
            drawMarker();
        }
        graphicsCtx.translate(-viewX, -viewY);
        if (sprites[41] != null) {
            drawVignette();
        }
        graphicsCtx.setClip(0, 0, 176, 210);
    }

    private final void drawVignette() {
        int dx = viewX - 88;
        int dy = viewY - 91;
        // The view offset is clamped to 35 pixels and mapped to 90 degrees, so the four corner
        // shades move up to 40 pixels. Example: an offset of 35 gives sinScaled(90, 40) = 40.
        int clampedX = maxInt(-35, minInt(dx, 35));
        int clampedY = maxInt(-35, minInt(dy, 35));
        int angleX = clampedX * 90 / 35;
        int angleY = clampedY * 90 / 35;
        int offsetX = sinScaled(angleX, 40);
        int offsetY = sinScaled(angleY, 40);
        Sprite shade = sprites[41];
        int halfWidth = shade.getWidth() / 2;
        int halfHeight = shade.getHeight() / 2;
        shade.drawCell(graphicsCtx, offsetX - 40 + halfWidth, offsetY - 40 + halfHeight, 0);
        shade.drawCell(graphicsCtx, offsetX + 176 + 40 - halfWidth, offsetY - 40 + halfHeight, 1);
        shade.drawCell(graphicsCtx, offsetX + 176 + 40 - halfWidth, offsetY + 210 + 40 - halfHeight, 2);
        shade.drawCell(graphicsCtx, offsetX - 40 + halfWidth, offsetY + 210 + 40 - halfHeight, 3);
    }

    private final void drawMarker() {
        int count = runnerCount();
        if (count == 0) {
            return;
        }
        Actor last = runnerAt(count - 1);
        int x = toCell(last.getX());
        int y = toCell(last.getY());
        // Blinks between cells 0 and 1 every 300 ms.
        int frame = getTime() / 300 % 2;
        sprites[11].drawCell(graphicsCtx, x, y, frame);
    }

    private final void drawOutline() {
        graphicsCtx.setColor(16777215);
        // Vertex count taken from zoneX, which has the same four entries as shapeX.
        int length = zoneX.length;
        for (int i = 0; i < length; i++) {
            int x1 = toCell(shapeX[i]);
            int y1 = toCell(shapeY[i]);
            int x2 = toCell(shapeX[(i + 1) % length]);
            int y2 = toCell(shapeY[(i + 1) % length]);
            graphicsCtx.drawLine(x1, y1, x2, y2);
        }
    }

    private final void drawHud() {
        // Only mode 0 shows lives and the time bar.
        if (gameMode() == 0) {
            drawLives();
            drawTimeBar();
        }
    }

    private final void drawTimeBar() {
        // Example: 7150 ms left of 14300 gives 106 * 7150 / 14300 = 53 pixels.
        int barWidth = Math.min(106 * remainingTime() / getTimeLimit(), 106);
        graphicsCtx.setColor(16711680);
        Sprite frame = sprites[13];
        graphicsCtx.fillRect(63, 7, barWidth, frame.getHeight() - 2);
        frame.drawFrame(graphicsCtx, 61, 6);
    }

    private final void drawLives() {
        graphicsCtx.setColor(11141120);
        int x = 4;
        int y = 4;
        int currentLives = getLives();
        for (int i = currentLives; i >= 1; i--) {
            // Hearts are 18 pixels apart from x 4.
            if (dirty) {
                sprites[7].drawFrame(graphicsCtx, x, y);
            }
            x += 18;
        }
        if (currentLives != shownLives) {
            if (currentLives < shownLives) {
                lifeLostTime = getTime();
            } else {
                lifeLostTime = 0;
            }
            shownLives = currentLives;
        }
        // For 800 ms after a life is lost, cell 1 of the heart sprite shows in the slot just past
        // the remaining hearts. Example: going from 3 to 2 lives draws hearts at 4 and 22 and the
        // flashing cell at 40.
        if (getTime() - lifeLostTime < 800) {
            sprites[7].drawCell(graphicsCtx, x, y, 1);
            lifeBlink = true;
        } else if (lifeBlink) {
            graphicsCtx.setColor(0);
            graphicsCtx.fillRect(x, 0, 18, 0);
            lifeBlink = false;
        }
    }

    private final void drawShadows() {
        for (int i = runnerCount() - 1; i >= 0; i--) {
            Runner runner = runnerAt(i);
            if (runner.active) {
                runner.drawShadow();
            }
        }
    }

    private final void drawActors() {
        for (Actor actor = firstActor(); actor != null; actor = actor.getNext()) {
            actor.draw();
        }
    }

    final void drawShadow(Actor actor, int unused) {
        // Shadows move by half the view sway plus a parallax term of x / 35 and y / 36, so they
        // drift away from the arena centre.
        int x = toCell(actor.getX()) + (viewX - (88 - toCell(cameraX()))) / 2;
        int y = toCell(actor.getY()) + (viewY - (91 - toCell(cameraY()))) / 2;
        sprites[4].drawFrame(graphicsCtx, x + x / 35, y + y / 36);
    }

    final void drawFinishedRunner(Runner runner) {
        int x = toCell(runner.getX());
        int y = toCell(runner.getY());
        // Three cells over the first second in the state; after that nothing is drawn.
        int frame = 3 * runner.timeInState() / 1000;
        if (frame < 3) {
            sprites[10].drawCell(graphicsCtx, x, y, frame);
        }
    }

    final void drawRunner(Runner runner) {
        int x = toCell(runner.getX());
        int y = toCell(runner.getY());
        // 16 directions, rounded to nearest: frame = (4 * angle + 45) / 90. Example: 90 degrees
        // gives 4. Idle runners add timeInState, so they spin.
        int frame = (4 * (runner.getAngle() + (runner.isIdle() ? timeInState() : 0)) + 45) / 90;
        sprites[runner.getPlayer()].drawCell(graphicsCtx, x, y, frame);
    }

    final void drawSeeker(Seeker seeker) {
        int x = toCell(seeker.getX());
        int y = toCell(seeker.getY());
        // 8 directions, rounded; each direction has two cells that alternate every 60 ms. Example:
        // heading 90 gives direction 2 and cells 4 and 5.
        int frame = (4 * seeker.getHeading() + 90) / 180;
        int spriteIndex = seeker.getTarget() == null ? 14 : 15 + seeker.getTarget().getPlayer();
        sprites[spriteIndex].drawCell(graphicsCtx, x, y, frame * 2 + getTime() / 60 % 2);
    }

    final void drawAmbusher(Ambusher ambusher) {
        int x = toCell(ambusher.getX());
        int y = toCell(ambusher.getY());
        sprites[5].drawFrame(graphicsCtx, x, y);
    }

    final void drawEngagedAmbusher(Ambusher ambusher) {
        int x = toCell(ambusher.getX());
        int y = toCell(ambusher.getY());
        sprites[5].drawCell(graphicsCtx, x, y, 1);
    }

    final void drawFootstep(Counter counter) {
        int x = toCell(counter.getX());
        int y = toCell(counter.getY());
        sprites[6].drawFrame(graphicsCtx, x, y);
    }

    final void drawBurst(Counter counter) {
        int x = toCell(counter.getX());
        int y = toCell(counter.getY());
        // Three cells across the lifetime; the last holds once age reaches it.
        int frame = 3 * counter.getAge() / counter.getLifetime();
        if (frame > 2) {
            frame = 2;
        }
        sprites[8].drawCell(graphicsCtx, x, y, frame);
    }

    // Floating score digits, drawn right to left
    final void drawPoints(Counter counter) {
        int x = toCell(counter.getX());
        int y = toCell(counter.getY());
        // Unpacks the value built in onAmbusherCaught: player in the high 16 bits, points in the
        // low 16.
        int player = counter.getValue() >> 16;
        int points = counter.getValue() & 0xffff;
        // The number rises up to 40 pixels over its lifetime.
        int rise = -40 * counter.getAge() / counter.getLifetime();
        if (sprites[42] != null) {
            // Example: 125 draws 5 at x, 2 at x - 10 and 1 at x - 20; zero draws nothing.
            for (; points > 0; points /= 10) {
                int digit = points % 10;
                sprites[42 + player].drawCell(graphicsCtx, x, y + rise, digit);
                x -= 10;
            }
            return;
        }
        if (sprites[40] != null) {
            for (; points > 0; points /= 10) {
                int digit = points % 10;
                sprites[40].drawCell(graphicsCtx, x, y + rise, digit + counter.runner.index * 10);
                x -= 10;
            }
            return;
        }
        // Without digit sprites, the text is outlined in OUTLINE_COLORS and filled in
        // PLAYER_COLORS for the player.
        String text = String.valueOf(points);
        graphicsCtx.setFont((Font) fontAt(5));
        graphicsCtx.setColor(OUTLINE_COLORS[player]);
        graphicsCtx.drawString(text, x - 1, y + rise, Graphics.BOTTOM | Graphics.HCENTER);
        graphicsCtx.drawString(text, x + 1, y + rise, Graphics.BOTTOM | Graphics.HCENTER);
        graphicsCtx.drawString(text, x, y + rise + 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphicsCtx.drawString(text, x, y + rise - 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphicsCtx.setColor(PLAYER_COLORS[player]);
        graphicsCtx.drawString(text, x, y + rise, Graphics.BOTTOM | Graphics.HCENTER);
    }

    final void drawHit(Counter counter) {
        int x = toCell(counter.getX());
        int y = toCell(counter.getY());
        int frame = counter.getValue();
        sprites[18].drawCell(graphicsCtx, x, y, frame);
    }

    final void drawBump(Counter counter) {
        int x = toCell(counter.getX());
        int y = toCell(counter.getY());
        sprites[38].drawFrame(graphicsCtx, x, y);
    }

    private final void drawPointers() {
        for (int i = runnerCount() - 1; i >= 0; i--) {
            if (!runnerAt(i).isDone()) {
                drawPointer(runnerAt(i));
            }
        }
    }

    private final void drawPointer(Runner runner) {
        if (!runner.active) {
            return;
        }
        int angle = runner.getAngle();
        // A dot 30 pixels from the runner in its facing direction; y is subtracted because screen
        // y grows downward.
        int x = toCell(runner.getX()) + cosScaled(angle, 30);
        int y = toCell(runner.getY()) - sinScaled(angle, 30);
        graphicsCtx.setColor(PLAYER_COLORS[runner.getPlayer()]);
        graphicsCtx.fillArc(x - 3, y - 3, 6, 6, 0, 360);
    }

    final void sendCommand(int command) {
        Engine.sendCommand(command);
    }

    public final void checkUnlock(int code) {
        // The four-nibble code collected by handleCheat is compared with one fixed value.
        if (code == 13942) {
            Engine.sendCommand(20);
        }
    }

    public final int menuSize() {
        // Screen 6 lists the options; other screens use Engine's list size.
        switch (screenId()) {
            case 6:
                return optionCount();
            default:
                return Engine.listSize();
        }
    }

    public final int selectedOption() {
        switch (screenId()) {
            case 6:
                return listSelection;
            default:
                return 0;
        }
    }

    public final void setSelectedOption(int selection) {
        switch (screenId()) {
            case 6:
                this.listSelection = selection;
                break;
            default:
                break;
        }
    }

    public final WrappedText currentBox() {
        // boxForScreen returns null on screens it does not list, so this suits only the listed
        // screens.
        WrappedText box = boxForScreen();
        box.setText(boxText());
        return box;
    }

    private final String menuItem(int index) {
        switch (screenId()) {
            case 6:
                return optionText(index);
            default:
                return null;
        }
    }

    // Pre-renders the tiled background pattern
    private final void buildBackground() {
        // Builds a square of count by count frames in which cell (row, col) uses frame row + col,
        // giving diagonal bands. Example: 4 frames of 8 by 8 give a 32 by 32 image.
        Sprite tile = sprites[9];
        int count = tile.getFrameCount();
        int width = tile.getWidth();
        int height = tile.getHeight();
        backgroundTile = Image.createImage(count * width, count * height);
        Graphics graphics = backgroundTile.getGraphics();
        for (int row = 0; row < count; row++) {
            for (int col = 0; col < count; col++) {
                tile.drawCell(graphics, col * width, row * height, row + col);
            }
        }
    }

    private final WrappedText boxForScreen() {
        // Maps Engine screen ids to the box whose text boxText supplies; other ids get null.
        switch (screenId()) {
            case 3:
            case 4:
            case 5:
            case 9:
            case 12:
            case 23:
            case 24:
                return messageBox;
            case 7:
            case 8:
            case 11:
            case 14:
            case 19:
            case 26:
            case 32:
                return listBox;
            case 10:
            case 16:
            case 25:
                return promptBox;
            default:
                return null;
        }
    }

    private final String boxText() {
        switch (screenId()) {
            case 3:
                return textByIndex(47);
            case 4:
                return textByIndex(48);
            // The '$' in the template is replaced by the best score. Example: "A$B" with 42 gives
            // "A42B"; the template must contain a '$'.
            case 5: {
                String template = textByIndex(42);
                int marker = template.indexOf('$');
                return new StringBuffer(template.substring(0, marker)).append(getBestScore())
                        .append(template.substring(marker + 1)).toString();
            }
            case 7:
                return buildScoreTable(false);
            case 8:
                return summaryText();
            case 9:
                return detailText();
            case 10:
                return textByIndex(66);
            case 11:
                return buildScoreTable(true);
            case 12:
                return summaryText();
            case 14:
                return textByIndex(25);
            case 16:
                return textByIndex(9);
            case 19:
                return textByIndex(34);
            case 23:
                return textByIndex(43);
            case 24:
                return textByIndex(45);
            case 25:
                // The '|' after the colon forces a line break in breakPos.
                return new StringBuffer(textByIndex(26 + runnerCount())).append(":|").append(textByIndex(6)).toString();
            case 26:
                return textByIndex(41);
            case 32:
                // Mode 1 reads text 35 and mode 2 text 36.
                return textByIndex(35 + gameMode() - 1);
            default:
                return null;
        }
    }

    private String buildScoreTable(boolean withRank) {
        // Starts with the mark that breakPos skips at a line start. Lines end with '|', and a
        // doubled '|' leaves an empty line. Each entry reads rank, ". ", name, " : ", points.
        StringBuffer buffer = new StringBuffer();
        buffer.append('\u00a7');
        buffer.append(textByIndex(68));
        buffer.append('|');
        buffer.append('|');
        if (withRank) {
            buffer.append(textByIndex(67));
            buffer.append(' ');
            buffer.append(rankValue());
            buffer.append('|');
            buffer.append('|');
        }
        int count = entryCount();
        for (int i = 0; i < count; i++) {
            String rank = entryRank(i);
            String name = entryName(i);
            String points = entryScore(i);
            buffer.append(rank);
            buffer.append(". ");
            buffer.append(name);
            buffer.append(" : ");
            buffer.append(points);
            buffer.append('|');
        }
        return buffer.toString();
    }
}
