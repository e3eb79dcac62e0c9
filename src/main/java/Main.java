/*
 * Runs a tile-based action game as a MIDlet. It builds the Screen canvas and its thread, and hands
 * scene flow to GameState, which calls back into the public command, condition and show methods
 * here by scene and action number. Level data is parsed from /levels.txt into per-area terrain,
 * item and unit records. buildArea then turns one area into the live map and sprites. tickWorld
 * advances the sprites, and the draw methods paint a cached map image with sprites and a HUD over
 * it. Settings, best scores and an optional saved game share one RMS record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Positions are longs with x in the high 32 bits and y in the low 32. Each coordinate is fixed
 * point at 65536 per 16-pixel tile, so shifting right by 12 gives pixels.
 */
public final class Main extends MIDlet {
    // Scene, action, chain and transition tables, unit stats per kind, spawner parameters per subtype.
    private static final int[][][] tables = {
        {{0,0,0,-1,0,0,0,0},{0,0,0,3,0,11,0,0},{0,1500,0,18,0,0,0,0},{0,0,0,12,0,0,0,0},{0,0,0,3,0,19,0,14},{20,300,0,-1,0,0,0,0},
         {0,0,0,15,0,0,0,0},{2,300,1,-1,0,0,0,0},{0,0,1,11,0,0,0,0},{20,750,0,-1,0,0,0,0},{0,0,0,2,0,0,0,0},{0,2000,0,18,0,0,0,0},
         {0,0,0,14,2,0,0,0},{0,2000,0,18,0,0,0,0},{0,0,0,15,0,8,0,0},{0,2000,0,18,0,0,0,0},{0,2000,1,18,0,0,0,0},{9,300,1,-1,0,0,0,0},
         {0,0,0,18,1,23,0,0},{0,0,1,-1,0,0,21,0},{0,500,0,18,0,15,0,0},{0,0,0,18,1,0,0,0},{12,1500,1,18,0,0,0,0},{0,2000,1,18,0,26,0,0},
         {0,0,1,-1,0,18,1,7},{0,1500,0,1,0,5,0,0},{0,4000,0,18,0,0,0,0},{0,3000,0,18,0,0,0,0},{0,0,0,18,0,0,0,0},{0,0,0,-1,0,0,0,0},
         {0,0,0,4,0,0,0,13},{0,0,0,15,2,0,0,0},{0,50,0,-1,0,3,0,0},{0,0,0,12,0,0,0,0},{0,0,0,1,0,0,0,0},{0,0,0,18,1,0,0,0},
         {0,2000,0,18,1,0,0,10},{0,0,0,18,1,0,0,10},{0,1500,0,18,1,0,0,10},{0,0,0,18,0,19,0,0},{0,0,1,13,1,26,0,8},{0,5000,0,18,0,0,0,0},
         {0,2000,1,18,0,0,27,0},{0,0,0,12,0,0,0,0}},
        {{1},{0},{3},{0},{0},{3},{3},{0},{2},{0},{3},{3},{0},{3},{3},{1},{2},{2},{3},{2},{2},{2},{3},{3},{3},{3},{3},{3},{3},{3},{3}},
        {{5,23,34,0,0},{1,1,4,0,0},{2,19,32,0,0},{2,33,32,0,0},{5,2,34,0,0},{4,0,24,4,0},{4,0,19,4,0},{4,0,12,4,0},{4,0,4,4,0},
         {4,0,28,4,0},{5,6,10,0,0},{1,1,20,0,0},{1,27,24,0,0},{3,9,40,0,0},{5,24,10,0,0}},
        {{1,3,-2,0,0},{1,8,19,0,2},{1,16,47,0,0},{1,19,12,0,0},{1,20,29,0,0},{1,21,31,0,0},{1,15,8,0,0},{2,18,20,0,0},{2,22,20,0,0},
         {3,12,5,8,0},{3,6,1,6,0},{3,15,4,0,0},{4,3,-2,0,0},{4,8,20,0,0},{4,17,3,0,0},{4,19,21,0,0},{4,20,29,0,0},{4,21,31,0,0},
         {4,15,20,0,0},{5,22,54,0,0},{6,6,1,17,0},{6,15,55,0,0},{7,22,44,0,0},{8,11,46,0,0},{8,12,1,0,0},{8,0,43,0,0},{9,22,58,0,0},
         {10,1,5,0,0},{10,2,55,0,0},{10,15,55,0,0},{11,18,-3,16,0},{11,22,-3,16,0},{12,3,0,0,0},{12,5,0,0,0},{12,14,35,0,0},
         {12,15,1,0,0},{13,18,17,0,0},{13,22,17,0,0},{14,12,19,0,2},{14,15,28,0,0},{14,6,1,17,0},{15,18,8,0,0},{15,22,8,0,0},
         {16,18,22,0,0},{16,22,22,0,0},{17,22,48,0,0},{18,18,50,0,0},{19,18,48,0,0},{20,18,24,0,0},{20,22,24,0,0},{21,18,52,0,0},
         {22,18,26,0,0},{22,22,26,0,0},{23,18,15,0,0},{23,22,15,0,0},{24,9,4,0,0},{24,13,28,0,0},{24,15,3,0,0},{24,23,25,0,0},
         {24,24,42,0,0},{24,25,39,0,0},{24,26,37,0,0},{24,27,36,0,0},{24,28,38,0,0},{24,29,13,0,0},{24,30,57,0,0},{25,1,20,25,-1},
         {25,2,17,24,-1},{25,15,4,0,-1},{25,22,14,0,1},{26,18,30,0,0},{26,22,30,0,0},{27,18,41,0,0},{27,22,41,0,0},{28,18,56,0,0},
         {29,12,45,0,0},{29,0,45,0,0},{30,4,20,0,0},{30,10,5,0,0},{30,15,26,0,0},{31,3,0,0,0},{31,5,0,0,0},{31,15,45,0,0},
         {32,22,18,0,0},{33,12,32,6,0},{33,6,1,0,0},{33,15,1,0,0},{34,1,-1,0,0},{34,2,8,3,0},{34,3,8,3,0},{34,15,43,0,0},
         {35,18,51,0,0},{36,18,24,0,0},{36,22,24,0,0},{37,18,49,0,0},{38,18,24,0,0},{38,22,24,0,0},{39,18,20,0,0},{40,13,53,0,0},
         {40,7,31,0,-4},{41,18,1,17,0},{41,22,1,17,0},{42,18,16,0,0},{42,22,16,0,0},{43,12,11,0,0},{43,0,8,0,0}},
        {},
        {{-1,10,10,200,1,100,0,1},{-1,12,12,100,22,150,1,0},{-1,12,12,100,40,120,1,0},{-1,12,12,125,40,120,1,0},
         {-1,10,10,100,40,100,1,0},{-1,16,16,0,0,300,0,1},{-1,16,16,0,3,80,0,0},{-1,14,14,0,0,200,0,0},{-1,16,16,0,0,250,0,0},
         {-1,12,4,0,0,400,0,0},{-1,12,12,0,0,150,0,0},{-1,12,12,0,0,150,0,0},{-1,10,10,100,0,150,0,0}},
        {{1,30,1},{2,25,2},{3,20,2},{4,15,1}}
    };

    /**
     * getLabel returns null for any action at or past these 22 entries, and drawLabel then skips
     * it.
     */
    private static final String[] labels = {"Back", "Retry", "Skip", "OK", "Continue", "Prev", "Menu", "Credits", "Continue",
        "Pause", "Save", "Play", "OK", "Stats", "Open", "Back", "New game", "Quit", "Next", "Help", "Options", "About"};

    private static final String[] titles = {"", "Menu", "", "Quit", "Paused", "Saving", "Saved", "Loading", "PROGRAM", "Saving",
        "Error", "Goodbye", "Help", "Next area", "Game over", "", "Speed", "Loading", "Story", "Loading", "Get ready!", "Hints",
        "Score", "", "", "Ouch!", "Summary", "Results", "Stats", "Options", "Area complete", "About", "New game", "New game",
        "Error", "Help", "Note", "Message", "Alert", "Paused", "The end", "Best scores", "Time bonus", "Exit"};

    /**
     * showMessage maps ids 43 to 52 onto these ten texts in order.
     */
    private static final String[] messages = {"The orb hums: push the block to wake the field.",
        "The orb says: step on every plate of a colour to light it.", "The orb whispers: swing (1) to break crates.",
        "The orb says: missiles fly back when you swing at them.", "The orb says: the pit swallows what walks in once its colour is lit.",
        "The orb says: climb one step at a time.", "The orb says: the lamps show the levels you finished.",
        "The orb says: FIRE shows your stats.", "The orb says: the goal opens the way on.", "The orb says: well met, traveller."};

    /**
     * showMessage maps ids 56 to 60 onto these five texts in order.
     */
    private static final String[] hints = {"A red plate: step off to press it. Press every red plate to light red.",
        "A green plate: step off to press it. Press every green plate to light green.",
        "A blue plate: step off to press it. Press every blue plate to light blue.",
        "A yellow plate: step off to press it. Press every yellow plate to light yellow.",
        "A white plate: step off to press it. Press every white plate to light white."};

    /**
     * Help topic names; page indexes both this array and help, so the two must keep the same
     * length.
     */
    private static final String[] topics = {"Moving", "Fighting", "Puzzles", "Saving"};

    private static final String[] help = {
        "Walk with the arrows. You climb one step at a time, never two. Slow floor holds you back. Doors at the top of the hub lead to the levels; a locked door opens when the level before it is done. The exit of a level takes you back to the hub. Paths at the edge of a map lead on to the next part of a level.",
        "Press 1 to swing. A swing breaks crates, defeats the creatures in front of you and sends their missiles back. A rising creature can't be hit. Each hit you take costs health; at no health you lose a life.",
        "Push blocks by walking into them: a block slides one tile over level floor, and stops at walls and at anything in its way.\n\nPlates: step on a plate and off it again to press it. When every plate of a colour is pressed, that colour lights up: its fields open, its pits open and its spawners wake and spawn faster. A creature on a plate can put a lit colour out again.\n\nFields: an idle field stops you and your blocks. Next to you or a block it turns live, and a live field destroys the creatures that touch it.\n\nPits: a lit pit swallows whatever walks in, you too.",
        "The game saves in the hub. You can also save from the pause menu or when an area is complete. Continue in the main menu picks up the saved game."};

    private static final String[] about = {"PROGRAM\nAn action adventure for phones.", "Code and design\nThe Program team",
        "Thanks for playing!"};

    private static final String intro = "Long ago the lamps of the valley went dark. The spawners woke and filled the halls with creatures, and the doors of the hub sealed one by one.\n\nYou are the last keeper. Walk through the doors, find the goal of each level and light the lamps again.\n\nOn the way you will meet plates and fields, blocks and pits, and orbs that remember the old ways. Read them.\n\nPress FIRE to begin.";

    private static final String hintText = "Arrows: walk. 1: swing. FIRE: stats. Left soft key: pause. Right soft key: quit.\n\nFind the goal, then leave by the exit.";

    private static final String ending = "The last lamp burns again. The spawners fall silent and the creatures sink back into the dark.\n\nThe valley is safe, keeper. Thank you for playing.";

    /**
     * Also the number of health squares drawWorld paints, and the value health is reset to.
     */
    public static final int MAX_HEALTH = 5;

    /**
     * Shared by randomBelow.
     */
    private static final Random random = new Random();

    public Screen screen;
    public Graphics graphics;
    public Unit player;
    public TextPager pager;
    public boolean ready;

    public int currentArea;
    public int pathIndex;
    /**
     * Id of the modal message being shown, or -1 when there is none; clearMessage resets it.
     */
    public int pendingEvent = -1;
    public int health;
    public int bonus;
    public int deathTime;
    public int swingFrame;
    public int lastDeflect;
    public int flashColor;
    public int flashWidth;
    /**
     * Starts far below frames, so frames - flashStart is already at least 20 and no flash bar
     * shows until it is set.
     */
    public int flashStart = -99;
    public boolean secretFound;
    public int score;
    public int lives;
    public int done;
    public int kills;

    private int unlocked;
    private int cleared;
    private boolean finished;
    /**
     * True until loadWorld starts a game; loseLife, endGame and goToMenu set it again.
     */
    private boolean stopped = true;
    /**
     * Set by resetProgress so the next loadWorld skips loading the saved game; cleared once the
     * hub is built.
     */
    private boolean fresh;
    private boolean playing;
    private boolean swinging;
    private boolean sound = true;
    /**
     * The seven saved progress values in writeRecord order, or null when there is no saved game.
     */
    private int[] saved;
    /**
     * Best scores, highest first; endGame keeps the order.
     */
    private int[] best = new int[5];
    private GameClock playClock;
    private int levelStart;
    private int timeBonus;
    private int page;
    private int loadStep;
    private int animStart;
    /**
     * Starts far in the past so that the first hit after start is never inside the 2000-tick grace
     * period.
     */
    private int lastHit = -9999;
    /**
     * Last key action of any sign; stepSelection reads it.
     */
    private int lastKey;
    /**
     * Bit n is set while game action n is held.
     */
    private int held;
    private int frames;
    private String entry = "";
    private String hud = "";

    private int targetArea;
    /**
     * Forced entry point for the next buildArea, or -1 to let buildArea choose one; buildArea
     * resets it after use.
     */
    private long spawn = -1;
    /**
     * Where the player entered the current area, together with entryState, so restartLevel can put
     * the player back there.
     */
    private long arrival;
    private byte entryState = 1;
    /**
     * Tile the player last stood on; tickWorld compares against it to send release and press
     * events when the player moves.
     */
    private int pressX;
    private int pressY;
    private final Vector sinking = new Vector();

    /**
     * Area number per door number, filled from 'D' lines.
     */
    private int[] doors = new int[10];
    /**
     * Each entry is a pair of area numbers joined by that path, from 'P' lines.
     */
    private int[][] paths = new int[5][];
    private byte[][] areaTerrain = new byte[16][];
    private byte[][] areaItems = new byte[16][];
    private int[] areaWidth = new int[16];
    private int[] areaLevel = new int[16];
    private Vector[] areaUnits = new Vector[16];
    /**
     * Highest door number seen in the level file; isLocked treats levels 1 to this value as the
     * full set.
     */
    private int levels;

    private int mapW;
    private int mapH;
    /**
     * Shared with areaTerrain, while items is a fresh copy per entry, so item changes are lost
     * when the area is left.
     */
    private byte[] terrain;
    private byte[] items;
    /**
     * The whole map drawn once with a 24-pixel strip above row 0; drawTile updates single cells in
     * it.
     */
    private Image mapImage;
    private Graphics mapGraphics;
    private int camX;
    private int camY;
    /**
     * Text box origin and width, set by drawPacked and read by drawGlyphs.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // MIDlet

    public final void startApp() {
        // The canvas and its thread are made only on the first start; later starts after pauseApp
        // only restart the counter and show the screen again.
        if (screen == null) {
            screen = new Screen(this);
            GameState.init(this, screen);
            new Thread(screen).start();
        }
        GameState.startCounter();
        Display.getDisplay(this).setCurrent(screen);
    }

    public final void pauseApp() {
        GameState.stopCounter();
    }

    public final void destroyApp(boolean unconditional) {
        // Clears the screen's running flag.
        screen.running = false;
    }

    public final boolean hasScreen() {
        return screen != null;
    }

    public final void initGame() {
        GameState.init(this, screen);
    }

    // Tables and numbers

    public static final int getTableValue(int table, int row, int col) {
        // No bounds check: table 4 is empty, so any row of it throws.
        return tables[table][row][col];
    }

    public static final int getTableLength(int table) {
        return tables[table].length;
    }

    public static final long packPoint(int x, int y) {
        // y is masked to 32 bits so a negative y does not sign-extend over x. For example,
        // packPoint(1, -1) reads back as x 1 from bits 32 to 63 and y -1 from the low int.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    public static final int tileToFixed(int t) {
        // Tile centre in fixed point: tile 2 gives 2*65536+32768 = 163840, which is pixel 40 after
        // fixedToInt.
        return t * 65536 + 32768;
    }

    public static final long toFixedPoint(int tx, int ty) {
        return packPoint(tileToFixed(tx), tileToFixed(ty));
    }

    public static final int fixedToInt(int v) {
        // Fixed point to pixels: a 65536 tile >> 12 is 16 pixels.
        return v >> 12;
    }

    public static final int yOf(long p) {
        return (int) p;
    }

    public static final long subtractPoints(long a, long b) {
        // Componentwise a minus b; each half wraps as an int.
        return packPoint((int) (a >> 32) - (int) (b >> 32), (int) a - (int) b);
    }

    public static final long negatePoint(long p) {
        return packPoint(-(int) (p >> 32), -(int) p);
    }

    public static final int pointAngle(long d) {
        // atan2 takes y first. With y growing downward, (1,0) gives 0, (0,1) gives 90 and (0,-1)
        // gives -90, which becomes 270 below. The cast truncates toward zero.
        int deg = (int) Math.toDegrees(Math.atan2((int) d, (int) (d >> 32)));
        return (deg + 360) % 360;
    }

    public static final int angleTo(long a, long b) {
        // Angle of the vector from b to a, in degrees scaled by 4096.
        return pointAngle(subtractPoints(a, b)) << 12;
    }

    public static final int directionFlags(int dx, int dy) {
        // Direction bits: 1 up, 2 right, 4 down, 8 left. A diagonal sets two bits, for example dx
        // 1 and dy -1 give 3.
        return (dy < 0 ? 1 : 0) | (dx > 0 ? 2 : 0) | (dy > 0 ? 4 : 0) | (dx < 0 ? 8 : 0);
    }

    public static final int horizontalDelta(int d) {
        // If both right and left bits are set, right wins.
        return (d & 2) != 0 ? 1 : (d & 8) != 0 ? -1 : 0;
    }

    public static final int verticalDelta(int d) {
        // If both down and up bits are set, down wins.
        return (d & 4) != 0 ? 1 : (d & 1) != 0 ? -1 : 0;
    }

    public static final int rotateDirection(int d) {
        // Cycles 1, 2, 4, 8 and back to 1; 0 also gives 1. Mixed values below 8 are just shifted,
        // so 3 becomes 6.
        return d == 0 || d >= 8 ? 1 : d << 1;
    }

    public static final int reverseDirection(int d) {
        // Only single directions are flipped; 0 and mixed values come back unchanged.
        return d == 1 ? 4 : d == 4 ? 1 : d == 2 ? 8 : d == 8 ? 2 : d;
    }

    public static final boolean isSingleDirection(int d) {
        // True only for exactly one bit set, which is the power-of-two test.
        return d != 0 && (d & (d - 1)) == 0;
    }

    public static final int randomBelow(int n) {
        // The unsigned shift clears the sign bit, so the result lies in 0 to n-1. n must be
        // positive, or the modulo throws.
        return (random.nextInt() >>> 1) % n;
    }

    public static final int pingPong(int t, int n) {
        // Counts up to n and back down: with n 5, t 0 to 5 gives 0 to 5, and t 7 gives m 7, so
        // 10-7 = 3.
        int m = t % (2 * n);
        return m <= n ? m : 2 * n - m;
    }

    public static final int heightOf(byte t) {
        // Walls '#' and '=' tiles stand 2 levels high, ':' stands 1, and every other tile is 0.
        return t == '#' || t == '=' ? 2 : t == ':' ? 1 : 0;
    }

    public static final int layerLevel(int z) {
        // Height level of a fixed-point z, at 4096 per level.
        return z >> 12;
    }

    public static final boolean isStep(byte t) {
        return t == ':' || t == '=';
    }

    public static final boolean isSlowFloor(byte t) {
        return t == '~';
    }

    public static final boolean isPit(byte t) {
        return t == '_';
    }

    public static final boolean isDigit(byte t) {
        return t >= '0' && t <= '9';
    }

    public static final byte colorOf(byte code) {
        // Colour marks map to a colour index 8 below their code, and anything else gives -1.
        // drawTile uses the result as a Palette column.
        return (byte) (TileKinds.isColorMark(code) ? code - 8 : -1);
    }

    public static final int boxWidth(long box) {
        // Packed boxes hold x in bits 48-63, y in 32-47, width in 16-31 and height in 0-15.
        return (int) (box >> 16) & 0xffff;
    }

    public static final int boxHeight(long box) {
        return (int) box & 0xffff;
    }

    // Scenes: commands

    public final void tickPlayTime() {
        playClock.tick();
        // After the player dies, action 23 fires once more than 1500 ticks have passed since
        // deathTime.
        if (!player.isAlive() && GameState.getTicks() - deathTime > 1500) {
            GameState.performAction(23);
        }
    }

    public final void startLoading() {
        // && skips the level file when the record could not be read, and ready then stays false.
        ready = readRecord() && readLevels();
    }

    public final void resetProgress() {
        score = 0;
        lives = 3;
        kills = 0;
        done = 0;
        unlocked = 1;
        bonus = 0;
        finished = false;
        secretFound = false;
        // The new clock starts from the current counter value.
        playClock = new GameClock(GameState.getCounter());
        // Tells loadWorld to keep these fresh values instead of loading the save.
        fresh = true;
        updateHud();
    }

    public final void nextPage() {
        pager.step();
        GameState.requestRedraw(true);
    }

    public final void loseLife() {
        // Stops the game when the count reaches zero or below.
        if (--lives <= 0) {
            stopped = true;
        }
    }

    public final void abandonGame() {
        goToMenu();
    }

    public final void suspendGame() {
        playing = false;
    }

    public final void endGame() {
        stopped = true;
        // Inserts the score before the first lower entry, shifting the rest down and dropping the
        // last. With best {50,40,30,0,0} and score 35 the result is {50,40,35,30,0}. An equal
        // score does not displace an entry.
        for (int i = 0; i < best.length; i++) {
            if (score > best[i]) {
                System.arraycopy(best, i, best, i + 1, best.length - i - 1);
                best[i] = score;
                break;
            }
        }
        // false keeps the saved game as it is and only rewrites settings and best scores.
        writeRecord(false);
    }

    public final void startLevel() {
        ready = buildArea();
    }

    public final void clearMessage() {
        pendingEvent = -1;
    }

    public final void resetMenu() {
        page = 0;
        GameState.setSelection(0);
        playTrack(1);
    }

    public final void addTimeBonus() {
        // Moves all of the remaining bonus at once, while tickTimer moves it in steps.
        score += timeBonus;
        timeBonus = 0;
        updateHud();
    }

    public final void unlockNextLevel() {
        // Never lowers unlocked: clearing level 2 with unlocked 2 gives 3, and replaying level 1
        // later leaves it at 3.
        if (cleared >= unlocked) {
            unlocked = cleared + 1;
        }
    }

    public final void closeMenu() {
        playClock.start();
    }

    public final void redrawScreen() {
        drawMap();
        GameState.requestRedraw(true);
    }

    public final void exitApp() {
        screen.running = false;
        notifyDestroyed();
    }

    public final void goToMenu() {
        Sprite.clearWorld();
        player = null;
        stopped = true;
    }

    public final void resumeGame() {
        playing = true;
        playClock.start();
        clearKeysDown();
    }

    public final void pauseGame() {
        playClock.stop();
    }

    public final void saveGame() {
        ready = writeRecord(true);
    }

    // Loads the world one chunk a tick: first the progress (the save, unless a new game was set up), then the hub.
    public final void loadWorld() {
        // Step 0 restores progress unless resetProgress just set up a new game. Step 1 builds the
        // hub only if step 0 worked. Any other case, including a failed step 0, resets the counter
        // and fires action 18.
        if (loadStep == 0) {
            ready = fresh || loadGame();
        } else if (loadStep == 1 && ready) {
            fresh = false;
            stopped = false;
            player = null;
            // Clearing player and spawn makes buildArea create a new player and choose the entry
            // point itself.
            spawn = -1;
            enterArea((byte) 0, true);
            startLevel();
        } else {
            loadStep = 0;
            GameState.performAction(18);
            return;
        }
        // showWorldLoading shows loadStep*50 as a percentage.
        loadStep++;
    }

    public final void toggleSound() {
        sound = !sound;
        writeRecord(false);
        playTrack(6);
        GameState.requestRedraw(true);
    }

    public final void selectIntro() {
        entry = intro;
    }

    public final void enterHub() {
        player = null;
        spawn = -1;
        enterArea((byte) 0, true);
    }

    public final void restartLevel() {
        // The player comes back where and in the state in which it last entered this area, at full
        // health.
        player = new Unit(this, (byte) 0);
        player.setState(entryState);
        health = MAX_HEALTH;
        spawn = arrival;
        targetArea = currentArea;
        startLevel();
    }

    public final void resetAnim() {
        animStart = GameState.getTicks();
    }

    public final void tickTimer() {
        // Moves at most 25 points per call from the bonus to the score: 60 goes as 25, 25 and then
        // 10.
        int step = timeBonus < 25 ? timeBonus : 25;
        timeBonus -= step;
        score += step;
    }

    // Scenes: conditions and menus

    public final boolean isStopped() {
        return stopped;
    }

    public final boolean hasSave() {
        return saved != null;
    }

    public final boolean isLocked() {
        // << binds looser than +, so this is 1 << (levels+1), minus 2, which sets bits 1 to
        // levels. With levels 3 that is 14, and the check stays true until markAreaDone has set
        // all three bits.
        return done != (1 << levels + 1) - 2;
    }

    public final boolean canAdvance() {
        return pager != null && pager.hasMoreText();
    }

    public final boolean isRunning() {
        return playing;
    }

    public final String getLabel(int action) {
        return action < labels.length ? labels[action] : null;
    }

    public final int stepSelection(int cursor, int count, boolean wrap) {
        // LEFT steps back; RIGHT or key code -6 steps forward; any other key keeps the cursor.
        int next = cursor + (lastKey == Canvas.LEFT ? -1 : lastKey == Canvas.RIGHT || lastKey == -6 ? 1 : 0);
        // With wrap, 0 stepping left over 3 items gives (-1+3)%3 = 2; without it the cursor is
        // clamped to 0 to count-1. count must be positive.
        return wrap ? (next + count) % count : Math.max(0, Math.min(count - 1, next));
    }

    public final int getPageCount() {
        return GameState.getSceneId() == 12 ? topics.length : about.length;
    }

    public final int getPage() {
        return page;
    }

    public final void setPage(int value) {
        page = value;
    }

    public final TextPager loadText() {
        int scene = GameState.getSceneId();
        int w = screen.getWidth();
        pager = new TextPager(this);
        // Box at x 4, y 22, 8 pixels narrower than the screen and 44 shorter, packed as boxWidth
        // describes.
        pager.init(((long) 4 << 48) | ((long) 22 << 32) | ((w - 8) << 16) | (screen.getHeight() - 44), 0, 0);
        // Scene 35 shows the current help page, 21 the controls, 40 the ending; any other scene
        // shows entry, which selectIntro or showMessage set last.
        pager.setText(scene == 35 ? help[page] : scene == 21 ? hintText : scene == 40 ? ending : entry);
        return pager;
    }

    public final void attachGraphics(Graphics g) {
        graphics = g;
        g.setFont(font);
    }

    public final void detachGraphics() {
        graphics = null;
    }

    // Scenes: drawing

    private void show(String text) {
        Graphics g = graphics;
        int w = screen.getWidth();
        int h = screen.getHeight();
        int scene = GameState.getSceneId();
        g.setColor(0x102030);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        // titles is indexed by the scene id, so every id GameState reports needs an entry there.
        g.drawString(titles[scene], w / 2, 4, Graphics.TOP | Graphics.HCENTER);
        int y = 24;
        // measureLine always returns at least one character, so the loop advances until the text
        // is used up; null text draws nothing.
        for (int off = 0; text != null && off < text.length(); y += font.getHeight()) {
            int n = measureLine(0, w - 12, text, off);
            g.drawSubstring(text, off, trim(text, off, n), 8, y, Graphics.TOP | Graphics.LEFT);
            off += n;
        }
        // The pager is painted only for scenes whose table 0 row has 1 in column 4.
        if (pager != null && getTableValue(0, scene, 4) == 1) {
            pager.paint(g);
        }
        // Queued menu labels go below the text, and the selected one is highlighted.
        for (int i = 0; i < GameState.getQueueSize(); i++) {
            g.setColor(i == GameState.getSelection() ? 0xffff40 : 0xa0a0a0);
            g.drawString(GameState.getQueuedLabel(i), w / 2, y + 8 + i * (font.getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
        }
        softKeys(g, w, h);
    }

    private void softKeys(Graphics g, int w, int h) {
        g.setColor(0xffffff);
        // Slots 0, 1 and 3 go to the left, right and centre of the bottom edge; drawLabel skips
        // empty ones.
        drawLabel(g, GameState.getSlotLabel(0), 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
        drawLabel(g, GameState.getSlotLabel(1), w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
        drawLabel(g, GameState.getSlotLabel(3), w / 2, h - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private static void drawLabel(Graphics g, String label, int x, int y, int anchor) {
        if (label != null) {
            g.drawString(label, x, y, anchor);
        }
    }

    private static String clock(int ms) {
        // Milliseconds to m:ss, for example 65000 gives "1:05".
        int s = ms / 1000;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    private String stats() {
        return "Score " + score + "\nKills " + kills + "\nTime " + clock(playClock.ticks) + "\nLives " + lives
            + "\nSecret " + (secretFound ? "found" : "not found");
    }

    public final void showMainMenu() {
        show(null);
    }

    public final void showAreaBanner() {
        show(areaName(currentArea));
    }

    public final void showSave() {
        show("Save before quitting?");
    }

    public final void showPauseMenu() {
        show(null);
    }

    public final void showSaving() {
        show("Please wait...");
    }

    public final void showSaved() {
        show("Your progress is saved.");
    }

    public final void paintLoading() {
        show("Please wait...");
    }

    public final void showTitle() {
        // Blinks, switching text every 500 ticks.
        show(GameState.getTicks() / 500 % 2 == 0 ? "Press FIRE to play" : " ");
    }

    public final void showAutosave() {
        show("Saving your progress...");
    }

    public final void showSaveError() {
        show("The game could not be saved.");
    }

    public final void showSiteLink() {
        show("Thanks for playing PROGRAM.\nMore games from the Program team on our site.");
    }

    public final void showHelpTopics() {
        show("< " + topics[page] + " >\n" + (page + 1) + " of " + topics.length + "\nFIRE reads the topic.");
    }

    public final void showAreaCard() {
        show(areaName(targetArea));
    }

    public final void showGameOver() {
        show("Score " + score);
    }

    public final void showSplash() {
        show("\n\n       PROGRAM");
    }

    public final void showSpeed() {
        int time = playClock.ticks - levelStart;
        // Time spent in the current level since buildArea set levelStart: under one minute is
        // fast, under two is good.
        show(clock(time) + "\n" + (time < 60000 ? "Fast!" : time < 120000 ? "Good." : "Slow."));
    }

    public final void showAreaLoading() {
        show(areaName(targetArea));
    }

    public final void showStory() {
        show(null);
    }

    public final void showWorldLoading() {
        // loadStep is 0, 1 or 2 while the world loads, giving 0, 50 or 100 percent.
        show(loadStep * 50 + "%");
    }

    public final void showGetReady() {
        drawWorld();
        graphics.setColor(0xffff40);
        graphics.drawString(titles[20], screen.getWidth() / 2, screen.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public final void showHints() {
        show(null);
    }

    public final void showScore() {
        show("Score " + score);
    }

    public final void showStartup() {
        // Adds one dot every 400 ticks after resetAnim, cycling from none up to five.
        show("The Program team presents" + ".....".substring(0, (GameState.getTicks() - animStart) / 400 % 6));
    }

    public final void showPlay() {
        drawWorld();
        softKeys(graphics, screen.getWidth(), screen.getHeight());
    }

    public final void showLifeLost() {
        show("Lives left: " + lives);
    }

    public final void showSummary() {
        show(stats());
    }

    public final void showResults() {
        show(isLocked() ? "Final score " + score : "You lit every lamp!\nFinal score " + score);
    }

    public final void showStats() {
        show(stats());
    }

    public final void showOptions() {
        show("Sound: " + (sound ? "on" : "off") + "\nFIRE switches it.");
    }

    public final void showAreaComplete() {
        // After a level is cleared, a still-incomplete set means the next door is now open.
        show("Level " + cleared + " is done.\nScore " + score + (isLocked() ? "\nThe next door is open." : ""));
    }

    public final void showAbout() {
        show(about[page] + "\n\n< " + (page + 1) + " of " + about.length + " >");
    }

    public final void showNewGame() {
        show(null);
    }

    public final void showOverwrite() {
        show("Start again and overwrite the saved game?");
    }

    public final void showLoadError() {
        show("The game data could not be loaded.");
    }

    public final void showHelpText() {
        show(null);
    }

    public final void showWarning() {
        show(null);
    }

    public final void showNotice() {
        show(null);
    }

    public final void showAlert() {
        show(null);
    }

    public final void showPaused() {
        show("Press FIRE to go on.");
    }

    public final void showEnding() {
        show(null);
    }

    public final void showLeaderboard() {
        String s = "";
        for (int i = 0; i < best.length; i++) {
            s += (i + 1) + ".  " + best[i] + "\n";
        }
        show(s);
    }

    public final void showTimeBonus() {
        show("Bonus " + timeBonus + "\nScore " + score);
    }

    public final void showExit() {
        show("Quit the game?");
    }

    // Text boxes (TextPager)

    public final long getHoldTime(long last, int ms) {
        int now = GameState.getTicks();
        // Returns the current tick once at least ms has passed since last, otherwise -1.
        return now - last >= ms ? now : -1;
    }

    public final int selectGlyphStyle(int previous, String s, int offset, int cellWidth, int cellHeight) {
        return 0;
    }

    /**
     * Returns how many characters from offset make up the next line, counting a closing newline.
     * When a line gets too wide it breaks after the last space seen; without one, it breaks before
     * the character that overflowed. It never returns 0. For example, if "hello wor" fits and
     * "hello worl" does not, the space at 5 gives 6 characters, and trim drops the space when
     * drawing.
     */
    public final int measureLine(int style, int width, String s, int offset) {
        int space = -1;
        for (int i = offset; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                return i - offset + 1;
            }
            if (font.substringWidth(s, offset, i - offset + 1) > width) {
                // A space at offset itself doesn't count, and one character is returned even when
                // it alone is too wide, so callers always advance.
                return space > offset ? space - offset + 1 : i > offset ? i - offset : 1;
            }
            if (c == ' ') {
                space = i;
            }
        }
        return s.length() - offset;
    }

    private static int trim(String s, int offset, int n) {
        // Drops trailing spaces, newlines and other control characters from the drawn part only;
        // the caller still advances by the full count.
        while (n > 0 && s.charAt(offset + n - 1) <= ' ') {
            n--;
        }
        return n;
    }

    public final int getFontHeight(int style) {
        return font.getHeight();
    }

    public final void drawPacked(long box) {
        // Unsigned shift for x, so a top bit in the box does not turn x negative.
        boxX = (int) (box >>> 48);
        boxY = (int) (box >> 32) & 0xffff;
        boxW = boxWidth(box);
        graphics.setColor(0x203850);
        graphics.fillRect(boxX, boxY, boxW, boxHeight(box));
        // The clip stays set until flush restores the whole screen.
        graphics.setClip(boxX, boxY, boxW, boxHeight(box));
        graphics.setColor(0xffffff);
    }

    public final void drawGlyphs(Graphics g, String s, int offset, int y, short[] lengths, int first, int count, int cellWidth, int cellHeight, int anchor) {
        // Centred text is anchored at the middle of the box; any other anchor starts 2 pixels
        // inside its left edge.
        int x = anchor == (Graphics.TOP | Graphics.HCENTER) ? boxX + boxW / 2 : boxX + 2;
        // lengths holds one character count per line; offset moves past each full line, including
        // what trim drops.
        for (int i = first; i < first + count; i++) {
            g.drawSubstring(s, offset, trim(s, offset, lengths[i]), x, boxY + y, anchor);
            offset += lengths[i];
            y += font.getHeight();
        }
    }

    public final void flush() {
        graphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
    }

    // Input

    public final void keyDown(int action) {
        lastKey = action;
        // Non-positive codes are remembered in lastKey but never set a held bit.
        if (action > 0) {
            held |= 1 << action;
        }
    }

    public final void keyUp(int action) {
        // FIRE and GAME_A stay set after release, and only releaseKey or clearKeysDown clear them.
        // A short tap is therefore still seen by a later isKeyHeld.
        if (action != Canvas.FIRE && action != Canvas.GAME_A) {
            held &= ~(1 << action);
        }
    }

    public final boolean isKeyHeld(int action) {
        return (held >> action & 1) != 0;
    }

    public final void releaseKey(int action) {
        held &= ~(1 << action);
    }

    public final void clearKeysDown() {
        held = 0;
    }

    public final int getDirectionKey() {
        // Only one direction is reported, with up, then right, then down, then left taking
        // priority.
        return isKeyHeld(Canvas.UP) ? 1 : isKeyHeld(Canvas.RIGHT) ? 2 : isKeyHeld(Canvas.DOWN) ? 4 : isKeyHeld(Canvas.LEFT) ? 8 : 0;
    }

    public final int getFacing() {
        return player.moveDir;
    }

    public final void turnPlayer(int direction) {
        player.setDirection(direction);
    }

    public final void openMenu() {
        GameState.performAction(13);
    }

    public final void moveCamera(long p) {
        int vw = screen.getWidth();
        // The HUD bar takes the top 16 pixels.
        int vh = screen.getHeight() - 16;
        // Centres on the point in pixels, clamped to the map: with a 176-pixel screen and the
        // player at pixel 40, 40-88 = -48 is clamped to 0.
        camX = Math.max(0, Math.min(fixedToInt((int) (p >> 32)) - vw / 2, mapW * 16 - vw));
        // The lower clamp is -24 rather than 0 so the strip above row 0, where raised tiles of the
        // first row reach, can come into view.
        camY = Math.max(-24, Math.min(fixedToInt((int) p) - vh / 2, mapH * 16 - vh));
    }

    // The swing

    public final boolean isSwinging() {
        return swinging;
    }

    public final void nextSwingFrame() {
        // With 8 frames for animation 12, the swing ends after 4 calls.
        if (++swingFrame >= getFrameCount(12) / 2) {
            endSwing();
        }
    }

    public final void endSwing() {
        swinging = false;
        swingFrame = 0;
    }

    public final void swing() {
        // A swing in progress ignores further swings.
        if (swinging) {
            return;
        }
        swinging = true;
        swingFrame = 0;
        int d = player.moveDir;
        // The hit point lies 49152, three quarters of a tile, ahead of the player in its facing
        // direction.
        int fx = (int) (player.position >> 32) + horizontalDelta(d) * 49152;
        int fy = (int) player.position + verticalDelta(d) * 49152;
        for (int i = 0; i < Sprite.world.size(); i++) {
            Sprite s = (Sprite) Sprite.world.elementAt(i);
            // A sprite is hit when its centre lies within half a tile plus half its own offset of
            // the hit point on both axes; dead sprites and the player are skipped.
            if (s.dead || s == player || Math.abs((int) (s.position >> 32) - fx) >= 32768 + s.getOffsetX() / 2
                || Math.abs((int) s.position - fy) >= 32768 + s.getOffsetY() / 2) {
                continue;
            }
            // A spawner is destroyed and its cost goes to the score. A unit is hit only while
            // active and not defending.
            if (s instanceof Spawner) {
                ((Spawner) s).destroy();
                addBonus(((Spawner) s).getCost());
            } else if (s instanceof Unit && ((Unit) s).isActive() && !((Unit) s).isDefending()) {
                ((Unit) s).onSwingHit();
            }
        }
    }

    // Progress and HUD

    public final void hurtPlayer() {
        int now = GameState.getTicks();
        // After a hit, no further hit counts for 2000 ticks, and health never drops below zero.
        if (now - lastHit >= 2000 && health > 0) {
            lastHit = now;
            health--;
            updateHud();
        }
    }

    public final void addBonus(int points) {
        score += points;
        updateHud();
    }

    public final void addKill() {
        kills++;
    }

    public final void updateHud() {
        hud = "Score " + score;
    }

    public final boolean isLevelUnlocked(int n) {
        return n <= unlocked;
    }

    public final boolean isLevelDone(int n) {
        return n >= 0 && (done >> n & 1) != 0;
    }

    public final void markAreaDone(int area) {
        // cleared, the done bit and finished are read later by unlockNextLevel, isLocked and the
        // next return to the hub.
        cleared = areaLevel[area];
        done |= 1 << cleared;
        finished = true;
    }

    public final boolean isLit(int color) {
        // A colour counts as lit when no kind-8 unit of that colour is in a state other than 33. A
        // negative colour, or a colour with no such units, is always lit.
        for (int i = 0; color >= 0 && i < Sprite.world.size(); i++) {
            Sprite s = (Sprite) Sprite.world.elementAt(i);
            if (s.kind == 8 && s instanceof Unit && ((Unit) s).colorIndex == color && ((Unit) s).state != 33) {
                return false;
            }
        }
        return true;
    }

    public final boolean isUnlit(int color) {
        return !isLit(color);
    }

    public final void showMessage(int id, boolean modal) {
        // Ids 43-52 pick an orb message, 56-60 a plate hint, and 55 the locked-door text; every
        // other id gives the secret text.
        entry = id >= 43 && id <= 52 ? messages[id - 43] : id >= 56 && id <= 60 ? hints[id - 56]
            : id == 55 ? "The door is locked. Finish the level before it." : "You found a secret!";
        if (modal) {
            pendingEvent = id;
            // Modal ids open action 27 for 55-60, action 28 for 68, and action 26 for all others.
            GameState.performAction(id >= 55 && id <= 60 ? 27 : id == 68 ? 28 : 26);
        }
    }

    public final void playTrack(int track) {
        if (sound) {
            try {
                // MIDI note 60 plus three per track, 80 ms at volume 60.
                Manager.playTone(60 + track * 3, 80, 60);
            } catch (Exception e) {
                // Any failure turns sound off for the rest of the session.
                sound = false;
            }
        }
    }

    // Save

    private boolean writeRecord(boolean game) {
        // true snapshots the current progress as the saved game first; false writes the existing
        // snapshot, if any, unchanged.
        if (game) {
            saved = new int[] {done, unlocked, score, lives, kills, playClock.ticks, secretFound ? 1 : 0};
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Record layout: sound flag, five best scores, a has-save flag and then the seven
            // saved ints. readRecord reads in the same order.
            out.writeBoolean(sound);
            for (int i = 0; i < best.length; i++) {
                out.writeInt(best[i]);
            }
            out.writeBoolean(saved != null);
            for (int i = 0; saved != null && i < saved.length; i++) {
                out.writeInt(saved[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Program", true);
            // The store keeps one record: it is added the first time and overwritten as record 1
            // afterwards.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean readRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("Program", true);
            // An empty store leaves the defaults and still counts as success.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                sound = in.readBoolean();
                for (int i = 0; i < best.length; i++) {
                    best[i] = in.readInt();
                }
                // The 7 must match the length of the array written by writeRecord.
                saved = in.readBoolean() ? new int[7] : null;
                for (int i = 0; saved != null && i < saved.length; i++) {
                    saved[i] = in.readInt();
                }
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean loadGame() {
        if (saved == null) {
            return false;
        }
        // resetProgress also replaces playClock, whose ticks are then restored from the save.
        resetProgress();
        done = saved[0];
        unlocked = saved[1];
        score = saved[2];
        lives = saved[3];
        kills = saved[4];
        playClock.ticks = saved[5];
        secretFound = saved[6] != 0;
        updateHud();
        return true;
    }

    // Levels: /levels.txt (see its first lines)

    private boolean readLevels() {
        try {
            InputStream in = getClass().getResourceAsStream("/levels.txt");
            StringBuffer text = new StringBuffer();
            // Each byte becomes one char, so the file is read as single-byte text.
            for (int c = in.read(); c >= 0; c = in.read()) {
                text.append((char) c);
            }
            in.close();
            String s = text.toString();
            int area = 0;
            for (int at = 0; at < s.length();) {
                // Every line, the last one too, must end in '\n'; otherwise indexOf gives -1,
                // substring throws and the method returns false.
                int end = s.indexOf('\n', at);
                String line = s.substring(at, end);
                at = end + 1;
                char c = line.length() > 0 ? line.charAt(0) : ' ';
                // Only lines starting with D, P, A, U or T are parsed; any other line is skipped.
                int[] v = "DPAUT".indexOf(c) >= 0 ? numbers(line) : null;
                if (c == 'D') {
                    doors[v[0]] = v[1];
                    // levels ends as the highest door number, which isLocked uses.
                    levels = Math.max(levels, v[0]);
                } else if (c == 'P') {
                    paths[v[0]] = new int[] {v[1], v[2]};
                } else if (c == 'A') {
                    // An A line holds the area number, level, width and height. It is followed by
                    // height lines of terrain and height lines of items, each at least width
                    // characters long.
                    area = v[0];
                    areaLevel[area] = v[1];
                    areaWidth[area] = v[2];
                    areaUnits[area] = new Vector();
                    areaTerrain[area] = new byte[v[2] * v[3]];
                    areaItems[area] = new byte[v[2] * v[3]];
                    for (int i = 0; i < 2 * v[3]; i++) {
                        end = s.indexOf('\n', at);
                        for (int x = 0; x < v[2]; x++) {
                            char t = s.charAt(at + x);
                            if (i < v[3]) {
                                areaTerrain[area][i * v[2] + x] = (byte) t;
                            } else {
                                // Item characters are stored as their index in this lookup string,
                                // and characters not in it become 0.
                                areaItems[area][(i - v[3]) * v[2] + x] = (byte) Math.max(0, "  stuv  rgbywOo abcde*?0123456789     ABCDE".indexOf(t));
                            }
                        }
                        at = end + 1;
                    }
                } else if (c == 'U' || c == 'T') {
                    // U and T lines go to the area of the last A line, so they must follow it.
                    areaUnits[area].addElement(v);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // The numbers of a record line: up to four, their count at [4], the record's letter at [5].
    private static int[] numbers(String line) {
        int[] v = new int[6];
        // Numbers are separated by single spaces after the first token. With two spaces in a row
        // an empty string is parsed and throws.
        for (int at = line.indexOf(' '); at >= 0 && v[4] < 4;) {
            int end = line.indexOf(' ', at + 1);
            // For example, "A 3 2 20 12" gives {3, 2, 20, 12, 4, 'A'}.
            v[v[4]++] = Integer.parseInt(line.substring(at + 1, end < 0 ? line.length() : end));
            at = end;
        }
        v[5] = line.charAt(0);
        return v;
    }

    private String areaName(int area) {
        return area == 0 ? "The hub" : "Level " + areaLevel[area];
    }

    // Areas

    public final void enterArea(byte area, boolean direct) {
        targetArea = area;
        // A direct entry only records the target; the caller builds the area.
        if (direct) {
            return;
        }
        if (area == 0 && finished) {
            finished = false;
            // Bonus is whatever time is left of two minutes since levelStart, in hundredths: 45000
            // ticks used leaves 75000, giving 750. Overtime gives 0.
            timeBonus = Math.max(0, 120000 - playClock.ticks + levelStart) / 100;
            // Returning to the hub after a cleared level builds the hub at once and goes to action
            // 24, where the bonus is counted; other moves go through action 29.
            startLevel();
            GameState.performAction(24);
        } else {
            GameState.performAction(29);
        }
    }

    public final int areaForDoor(int n) {
        return doors[n];
    }

    public final byte areaForPath(int p) {
        // Returns the path's other end as seen from the current area.
        return (byte) (paths[p][0] == currentArea ? paths[p][1] : paths[p][0]);
    }

    public final long spawnPointOf(int area) {
        // Looks in the hub terrain for the digit tile of that area's level, giving -1 when there
        // is none.
        return find(0, areaTerrain[0], (byte) ('0' + areaLevel[area]), (byte) 0);
    }

    public final void setSpawnPoint(long p) {
        spawn = p;
    }

    public final int routeDirection(int tx, int ty) {
        // Distances to the right and bottom edges; tx and ty are already the distances to the left
        // and top.
        int right = mapW - 1 - tx;
        int down = mapH - 1 - ty;
        int least = Math.min(Math.min(tx, right), Math.min(ty, down));
        // Points toward the nearest edge, with ties going to right, then left, then top. In a
        // 20x10 map, tile (3,8) is 1 from the bottom, so the result is 4.
        return least == right ? 2 : least == tx ? 8 : least == ty ? 1 : 4;
    }

    private long find(int area, byte[] layer, byte a, byte b) {
        // Returns the centre of the first cell, in row order, holding either byte, or -1 when none
        // does.
        for (int i = 0; i < layer.length; i++) {
            if (layer[i] == a || layer[i] == b) {
                return toFixedPoint(i % areaWidth[area], i / areaWidth[area]);
            }
        }
        return -1;
    }

    private boolean buildArea() {
        int a = targetArea;
        // An area without an A line in the level file can't be built.
        if (areaTerrain[a] == null) {
            return false;
        }
        Sprite.clearWorld();
        sinking.removeAllElements();
        currentArea = a;
        mapW = areaWidth[a];
        mapH = areaTerrain[a].length / mapW;
        terrain = areaTerrain[a];
        // Items are copied from the stored layout, so changes made during a visit don't carry over
        // to the next entry.
        items = new byte[terrain.length];
        System.arraycopy(areaItems[a], 0, items, 0, items.length);
        // Used when no U line of kind 0 sets a start.
        long start = toFixedPoint(1, 1);
        for (int i = 0; i < areaUnits[a].size(); i++) {
            int[] v = (int[]) areaUnits[a].elementAt(i);
            if (v[5] == 'U' && v[0] == 0) {
                start = toFixedPoint(v[1], v[2]);
            } else if (v[5] == 'U') {
                Unit u = Unit.createAt(this, (byte) v[0], v[1], v[2], true);
                // The colour is taken from the fourth number only when the line has four numbers.
                u.colorIndex = (byte) (v[4] > 3 ? v[3] : u.colorIndex);
                u.setDirection(u.getTargetDirection());
            }
        }
        for (int i = 0; i < items.length; i++) {
            int x = i % mapW;
            int y = i / mapW;
            if (TileKinds.isSpawnerMark(items[i])) {
                // Spawner subtype is the item code minus 2; a T line with the same x and y sets
                // its colour.
                Spawner spawner = Spawner.create(this, (byte) (items[i] - 2), x, y);
                for (int j = 0; j < areaUnits[a].size(); j++) {
                    int[] v = (int[]) areaUnits[a].elementAt(j);
                    if (v[5] == 'T' && v[0] == x && v[1] == y) {
                        spawner.colorIndex = v[2];
                    }
                }
            } else if (TileKinds.isOrb(items[i])) {
                Unit.createAt(this, (byte) 11, x, y, true);
            }
        }
        if (player == null) {
            player = new Unit(this, (byte) 0);
            health = MAX_HEALTH;
        }
        // A forced spawn wins. Otherwise player state 6 enters at the first '/' tile, state 37 at
        // the item mark for pathIndex (or pathIndex + 22), and any other state at the area start.
        long p = spawn != -1 ? spawn
            : player.state == 6 ? find(a, terrain, (byte) '/', (byte) '/')
            : player.state == 37 ? find(a, items, (byte) pathIndex, (byte) (pathIndex + 22))
            : start;
        if (player.state == 6) {
            // Entering in state 6 starts the level timer used by showSpeed and the time bonus.
            levelStart = playClock.ticks;
        }
        spawn = -1;
        arrival = p;
        entryState = player.state;
        player.placeAt(p);
        player.prepare();
        player.activate();
        player.targetable = true;
        // Setting the press tile to the entry tile stops the first tickWorld from releasing or
        // pressing anything at the old area's coordinates.
        pressX = player.getTileX();
        pressY = player.getTileY();
        moveCamera(p);
        drawMap();
        updateHud();
        return true;
    }

    // Map

    public final byte getCell(int tx, int ty) {
        // Off-map cells read as wall, so edges always block.
        return tx < 0 || ty < 0 || tx >= mapW || ty >= mapH ? (byte) '#' : terrain[ty * mapW + tx];
    }

    public final byte itemAt(int tx, int ty) {
        return tx < 0 || ty < 0 || tx >= mapW || ty >= mapH ? 0 : items[ty * mapW + tx];
    }

    public final void setItem(int tx, int ty, byte value) {
        // Unchanged values skip the redraw.
        if (itemAt(tx, ty) != value) {
            items[ty * mapW + tx] = value;
            markCell(tx, ty);
        }
    }

    // Redraws the cached map where a tile changed: its column from that row down, as raised tiles below overlap the rows above.
    public final void markCell(int tx, int ty) {
        // Starts at row 0 when ty is -1, which pushBlock can pass.
        for (int y = Math.max(ty, 0); y < mapH; y++) {
            drawTile(tx, y);
        }
    }

    public final boolean isInsideMap(long p) {
        int x = (int) (p >> 32);
        int y = (int) p;
        return x >= 0 && y >= 0 && x < mapW * 65536 && y < mapH * 65536;
    }

    public final boolean isBlocked(int tx, int ty, int fx, int fy, int z) {
        byte t = getCell(tx, ty);
        // Blocks walls and tiles higher than the level z is at.
        return t == '#' || heightOf(t) > layerLevel(z);
    }

    public final boolean isBlocked(Unit unit, int tx, int ty, int fx, int fy, int z) {
        // Also blocks any tile whose height differs from the unit's level.
        return isBlockedFor(unit, tx, ty, fx, fy, z) || heightOf(getCell(tx, ty)) != layerLevel(z);
    }

    public final boolean isBlockedFor(Unit unit, int tx, int ty, int fx, int fy, int z) {
        byte t = getCell(tx, ty);
        // Units that can cross ignore all of this. Others are stopped by walls, by door digits of
        // locked levels and by climbs of more than one level: from level 0, ':' can be entered but
        // '=' cannot.
        return !unit.canCross() && (t == '#' || isDigit(t) && !isLevelUnlocked(t - '0') || heightOf(t) > layerLevel(z) + 1);
    }

    public final boolean blocksSight(int tx, int ty, int fx, int fy, int z) {
        return isBlocked(tx, ty, fx, fy, z);
    }

    // World

    public final Sprite getObjectAt(int tx, int ty) {
        return Sprite.firstInCell(tx, ty);
    }

    public final Unit findActorOfKind(int tx, int ty, int kind, int color) {
        for (Sprite s = getObjectAt(tx, ty); s != null; s = s.nextInCell()) {
            // A negative color matches any colour.
            if (s instanceof Unit && s.kind == kind && (color < 0 || ((Unit) s).colorIndex == color)) {
                return (Unit) s;
            }
        }
        return null;
    }

    public final Sprite findLiveSprite(int tx, int ty) {
        for (Sprite s = getObjectAt(tx, ty); s != null; s = s.nextInCell()) {
            if (s.isAlive()) {
                return s;
            }
        }
        return null;
    }

    // A unit at (tx, ty) walking in direction d bumped a block: it slides one tile on, over free and level floor.
    public final void pushBlock(int tx, int ty, int d) {
        // The block must be of kind 5, directly beyond the pusher in direction d.
        Unit block = findActorOfKind(tx + horizontalDelta(d), ty + verticalDelta(d), 5, -1);
        if (block == null || !block.canMove()) {
            return;
        }
        int x = block.getTileX() + horizontalDelta(d);
        int y = block.getTileY() + verticalDelta(d);
        long p = toFixedPoint(x, y);
        // The destination must be free for the block, at the same height as the block's current
        // tile and not occupied.
        if (isBlockedFor(block, x, y, (int) (p >> 32), (int) p, block.layer)
            || heightOf(getCell(x, y)) != heightOf(block.getTileType()) || block.isOccupied(p)) {
            return;
        }
        // Repaints the block's old column, from the row above it down, before the block moves.
        markCell(block.getTileX(), block.getTileY() - 1);
        block.setPosition(p);
    }

    public final void sink(Unit unit) {
        // A unit is only queued once.
        if (!sinking.contains(unit)) {
            sinking.addElement(unit);
            // The cooldown also serves as the vertical draw offset in lift and the actor draw
            // methods, so a sinking unit starts 12 pixels up.
            unit.cooldown = -12;
        }
    }

    public final void releaseUnit(Unit unit) {
        sinking.removeElement(unit);
        unit.die();
    }

    public final void tickWorld() {
        // Sprites move first; the checks below see their new positions.
        Sprite.tickAll();
        for (int i = 0; i < Sprite.world.size(); i++) {
            Sprite s = (Sprite) Sprite.world.elementAt(i);
            if (s.dead) {
                continue;
            }
            if (s instanceof Spawner) {
                ((Spawner) s).trySpawnChild();
            } else if (s instanceof Unit) {
                Unit u = (Unit) s;
                if (sinking.contains(u)) {
                    // Sinking units repaint their column each tick, since their drawn offset
                    // changes.
                    markCell(u.getTileX(), u.getTileY() - 1);
                }
                if (u.cooldown != 0 || sinking.contains(u)) {
                    u.tickCooldown();
                }
                // Only kind-8 units look at their own tile, and onHostNear is called once for each
                // hostile unit there.
                for (Sprite o = u.kind == 8 ? getObjectAt(u.getTileX(), u.getTileY()) : null; o != null; o = o.nextInCell()) {
                    if (o instanceof Unit && ((Unit) o).isHostile()) {
                        u.onHostNear();
                    }
                }
            }
        }
        // When the player changes tile, the old tile is released before the new one is pressed,
        // which is how plates see a step off.
        if (player.isAlive() && (player.getTileX() != pressX || player.getTileY() != pressY)) {
            player.onRelease(pressX, pressY);
            pressX = player.getTileX();
            pressY = player.getTileY();
            player.onPress(pressX, pressY);
        }
        // Removal comes last, after every loop above has finished walking the list.
        Sprite.sweep();
    }

    // Drawing the world: a cached map image, the sprites over it, the HUD

    private void drawMap() {
        // 24 extra pixels on top hold the raised faces of the first row; the translate puts row 0
        // at y 0.
        mapImage = Image.createImage(mapW * 16, mapH * 16 + 24);
        mapGraphics = mapImage.getGraphics();
        mapGraphics.setColor(0);
        mapGraphics.fillRect(0, 0, mapW * 16, mapH * 16 + 24);
        mapGraphics.translate(0, 24);
        for (int i = 0; i < terrain.length; i++) {
            drawTile(i % mapW, i / mapW);
        }
        for (int i = 0; i < Sprite.world.size(); i++) {
            if (Sprite.world.elementAt(i) instanceof Unit) {
                ((Unit) Sprite.world.elementAt(i)).lastPaintedFrame = -2;
            }
        }
    }

    private void drawTile(int tx, int ty) {
        Graphics g = mapGraphics;
        byte t = getCell(tx, ty);
        int level = heightOf(t);
        int x = tx * 16;
        // Raised tiles are drawn 12 pixels up per level with a side face below. For ':' at (2,3),
        // y is 36 and the face runs from 52 down to 64, the tile's normal bottom.
        int y = ty * 16 - level * 12;
        g.setColor(0x202028);
        g.fillRect(x, y + 16, 16, level * 12);
        g.setColor(t == '#' ? 0x707080 : t == ':' ? 0x4a6a4a : t == '=' ? 0x6a8a6a : t == '~' ? 0x2a4a7a : t == '_' ? 0x101010
            : t == '/' ? 0x90b0ff : isDigit(t) ? (isLevelUnlocked(t - '0') ? 0xc08040 : 0x604020) : 0x3a4a3a);
        g.fillRect(x, y, 16, 16);
        byte c = itemAt(tx, ty);
        int size = TileKinds.isSpawnerMark(c) ? 12 : TileKinds.isColorMark(c) ? 14 : c == 13 ? 8 : c == 14 ? 4 : c == 21 ? 10 : c == 43 ? 16 : 6;
        // Item 0, item 22 and orbs leave no mark, because orbs are drawn as units.
        if (c != 0 && c != 22 && !TileKinds.isOrb(c)) {
            g.setColor(TileKinds.isSpawnerMark(c) ? 0x402060 : TileKinds.isColorMark(c) ? Palette.colors[2][colorOf(c)]
                : TileKinds.isPickup(c) ? (c == 21 ? 0xffffff : 0xffd000) : c == 43 ? 0x2a3a2a : 0x80ffff);
            g.fillRect(x + 8 - size / 2, y + 8 - size / 2, size, size);
        }
    }

    private void drawWorld() {
        Graphics g = graphics;
        int w = screen.getWidth();
        g.setColor(0);
        g.fillRect(0, 0, w, screen.getHeight());
        // Moves the map so row 0 lands at screen y 16 - camY; the image is drawn at -24 because
        // its origin lies 24 pixels above row 0.
        g.translate(-camX, 16 - camY);
        g.drawImage(mapImage, 0, -24, Graphics.TOP | Graphics.LEFT);
        Sprite.drawAll(mapGraphics);
        g.translate(camX, camY - 16);
        frames++;
        g.setColor(0);
        g.fillRect(0, 0, w, 16);
        g.setColor(0xffffff);
        g.drawString(hud, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("x" + lives, w - 2, 2, Graphics.TOP | Graphics.RIGHT);
        for (int i = 0; i < MAX_HEALTH; i++) {
            g.setColor(i < health ? 0xff3030 : 0x402020);
            g.fillRect(w / 2 - 20 + i * 8, 5, 6, 6);
        }
        // For 20 frames after flashStart, a bar under the HUD grows 4 pixels per frame and
        // alternates between palettes 0 and 1.
        if (frames - flashStart < 20 && flashColor >= 0) {
            flashWidth += 4;
            g.setColor(Palette.colors[frames % 2][flashColor]);
            g.fillRect(0, 14, Math.min(flashWidth, w), 2);
        }
    }

    private static int color(int anim) {
        return anim < 11 ? (anim == 3 ? 0xff2020 : anim == 2 ? 0x906030 : anim == 1 ? 0xff8000 : 0xc0c0c0) : anim == 11 ? 0xffff80
            : anim == 24 ? 0xff40ff : anim == 30 ? 0xe0e0ff : anim <= 37 ? 0xe04040 : anim <= 44 ? 0xe09030 : anim <= 51 ? 0x40c040
            : anim == 52 ? 0x4080ff : anim == 53 ? 0xffff00 : anim == 55 ? 0x8040c0 : anim == 67 ? 0x906030 : 0x606060;
    }

    private void body(Sprite s, int color, int w, int h, int dy) {
        graphics.setColor(color);
        graphics.fillRect(s.getPixelX() - w / 2, s.getPixelY() - h / 2 + dy, w, h);
    }

    private static int lift(Sprite s) {
        return s instanceof Unit ? ((Unit) s).cooldown : 0;
    }

    public final int getFrameCount(int anim) {
        // Animations 11 and 12 have 8 frames, 31 to 51 have 4, and all others have 2.
        return anim == 11 || anim == 12 ? 8 : anim >= 31 && anim <= 51 ? 4 : 2;
    }

    public final int getFrames() {
        return frames;
    }

    public final void drawIfSet(Sprite s, int anim, int frame) {
        // A negative frame draws nothing.
        if (frame >= 0) {
            int key = s instanceof Unit && ((Unit) s).colorIndex >= 0 ? ((Unit) s).colorIndex : 5;
            // Animation 66 uses palette 2 on frame 0 and palette 0 on frame 1, and 60 and 61
            // alternate palettes 0 and 1. Other animations dim odd frames by XOR.
            int c = anim == 66 ? Palette.colors[2 - frame * 2][key] : anim == 60 || anim == 61 ? Palette.colors[frame % 2][key]
                : color(anim) ^ (frame & 1) * 0x202020;
            // Size comes from the sprite's offsets in pixels, at least 3, raised by the unit's
            // cooldown.
            body(s, c, Math.max(3, s.getOffsetX() >> 12), Math.max(3, s.getOffsetY() >> 12), lift(s));
        }
    }

    public final void setAnimation(Sprite s, int anim, int frame, int overlay, int overlayFrame) {
        // Each subtype shifts the colour, with a smaller overlay square on top.
        body(s, color(anim) + s.getSubtype() * 0x100010, 14, 14, 0);
        body(s, color(overlay) ^ overlayFrame * 0x404040, 8, 8, 0);
    }

    public final void drawActorOverlay(Unit u, int anim, int frame, int icon, int clock) {
        body(u, (u.kind == 3 ? 0xa040e0 : color(anim)) ^ (frame & 1) * 0x202020, u.getOffsetX() >> 12, u.getOffsetY() >> 12, u.cooldown);
        // The icon blinks, showing for 7 of every 10 clock values, 10 pixels above the body.
        if (icon >= 0 && clock % 10 < 7) {
            body(u, color(icon), 4, 4, u.cooldown - 10);
        }
    }

    public final void drawPlayerBody(Unit u, int anim, int frame, int overlay, int overlayFrame) {
        int dx = horizontalDelta(u.moveDir);
        int dy = verticalDelta(u.moveDir);
        // While swinging, the pointer reaches 4, 7, 10 or 13 pixels by frame % 4; otherwise it is
        // 2.
        int reach = anim == 12 ? 4 + frame % 4 * 3 : 2;
        int w = dx != 0 ? reach : 3;
        int h = dy != 0 ? reach : 3;
        body(u, (frame & 1) == 0 ? 0x40e0ff : 0x30b0d0, 10, 10, u.cooldown);
        graphics.setColor(anim == 12 ? 0xffffff : 0x103040);
        // Facing right at frame 2, the reach is 10, so a 10 by 3 bar runs from 5 to 15 pixels
        // right of the centre.
        graphics.fillRect(u.getPixelX() + dx * (5 + reach / 2) - w / 2, u.getPixelY() + dy * (5 + reach / 2) - h / 2 + u.cooldown, w, h);
    }

    public final void drawIconAt(Unit u, int anim, int frame, int overlay, int overlayFrame, int x, int y) {
        graphics.setColor(color(anim));
        graphics.fillRect(x - 3, y - 3, 6, 6);
    }

    public final void drawLamp(Unit u) {
        // A thin post drawn 4 pixels low.
        body(u, 0x505050, 4, 12, 4);
    }

    public final void drawPit(Unit u) {
        // Follows the cooldown offset, like sinking units.
        body(u, 0x000000, 14, 14, u.cooldown);
    }

    public final void drawBlock(Unit u) {
        // Two squares, the inner one darker.
        body(u, 0x909090, 16, 16, 0);
        body(u, 0x707070, 12, 12, 0);
    }
}
