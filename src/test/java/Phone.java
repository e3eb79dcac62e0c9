/*
 * Static helpers that the test classes share by inheritance. They launch the MIDlet, press keys on
 * its screen with fixed timings, and poll the game's scene, menu and player state until a wanted
 * value appears. The Main instance lives in one static field, so tests in every class act on the
 * same game; start() replaces it only after its loop has stopped. Waits are measured in wall-clock
 * milliseconds and polled in 10 ms steps, so each helper blocks the test thread while the game
 * moves on. The helpers build on each other: title() feeds newGame(), which feeds the level
 * helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real MIDlet in the emulator, headless, and plays it through the phone's keys.
public class Phone {
    /**
     * The negative values are the key codes the screen receives for the directions, fire and the
     * soft keys. GAME_A is the code of the character '1', which is 49.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, GAME_A = '1';

    static Main main;

    static void start() {
        if (main == null) {
            // Only before the first launch in this JVM is the emulator folder under the user's
            // home removed, so no record store from an earlier run is read. Later relaunches keep
            // it, and the save tests depend on that.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        if (main == null || !main.screen.running) {
            Headless.main(new String[] {"--usesystemclassloader", "--quiet", "--rms", "file", "Main"});
            main = (Main) MIDletBridge.getCurrentMIDlet();
        }
    }

    /**
     * Deletes depth first, because File.delete removes a folder only when it is empty. listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so the helpers need no throws clause and an interrupted wait
            // fails the test.
            throw new RuntimeException(e);
        }
    }

    static void press(int key) {
        hold(key, 60);
    }

    /**
     * The key stays down for ms milliseconds, and another 60 ms pass after release so consecutive
     * presses arrive apart. The movement tests use the hold time to set how far the player goes.
     */
    static void hold(int key, int ms) {
        main.screen.keyPressed(key);
        pause(ms);
        main.screen.keyReleased(key);
        pause(60);
    }

    static int scene() {
        return GameState.getSceneId();
    }

    /**
     * Reports whether the scene came within ms milliseconds but does not fail; newGame uses it for
     * a scene that is not always shown.
     */
    static boolean reached(int scene, int ms) {
        for (int t = 0; t < ms && scene() != scene; t += 10) {
            pause(10);
        }
        return scene() == scene;
    }

    static void waitFor(int scene) {
        assertTrue("scene " + scene + " (now " + scene() + ")", reached(scene, 8000));
    }

    static String list() {
        String s = "";
        // Joins the queued labels with commas in queue order, so labels A, B, C give "A,B,C" and
        // an empty queue gives "".
        for (int i = 0; i < GameState.getQueueSize(); i++) {
            s += (i > 0 ? "," : "") + GameState.getQueuedLabel(i);
        }
        return s;
    }

    static void choose(String label) {
        // Relies on DOWN wrapping past the last entry to reach any listed label; FIRE then picks
        // it.
        while (!label.equals(GameState.getQueuedLabel(GameState.getSelection()))) {
            press(DOWN);
        }
        press(FIRE);
    }

    // The title screen, quitting a running game first.
    static void title() {
        start();
        // From scene 24, the right soft key and then LEFT lead through scene 3 back to scene 1
        // before the reset.
        if (scene() == 24) {
            press(SOFT_RIGHT);
            waitFor(3);
            press(LEFT);
            waitFor(1);
        }
        // After the locked reset, FIRE is pressed through scenes 23 and 15 to reach scene 8.
        synchronized (main.screen) {
            main.initGame();
        }
        waitFor(23);
        press(FIRE);
        waitFor(15);
        press(FIRE);
        waitFor(8);
    }

    static void newGame() {
        title();
        press(SOFT_LEFT);
        waitFor(1);
        choose("New game");
        // Scene 33 is given only 300 ms and is confirmed with FIRE only if it shows.
        if (reached(33, 300)) {
            press(FIRE);
        }
        waitFor(18);
        while (scene() == 18) {
            press(FIRE);
        }
        waitFor(24);
    }

    // Presses FIRE through the scenes between areas until play resumes.
    static void play() {
        // Waits up to 4 s for scene 24 to be left so a late transition is not missed. It then
        // presses FIRE at most 100 times until scene 24 returns.
        for (int t = 0; t < 4000 && scene() == 24; t += 10) {
            pause(10);
        }
        for (int i = 0; i < 100 && scene() != 24; i++) {
            press(FIRE);
        }
        waitFor(24);
    }

    static void waitState(int state) {
        for (int t = 0; t < 5000 && main.player.state != state; t += 10) {
            pause(10);
        }
        assertEquals(state, main.player.state);
    }

    // Enters door 1 of the hub and walks out of the level's exit.
    static void enterLevel() {
        at(2, 1);
        hold(UP, 400);
        play();
        waitState(1);
    }

    // A new game, through door 1 and along the path to the second area of level 1.
    static void toArea2() {
        newGame();
        enterLevel();
        at(12, 4);
        hold(RIGHT, 300);
        play();
        waitState(1);
    }

    // Steps onto a plate from above, reads its hint and steps off again: its colour is on.
    static void pressPlate(int x, int y, int color) {
        // Starting one tile above the plate, holding DOWN steps onto it and must bring scene 36.
        // UP then steps back off before the colour is checked.
        at(x, y - 1);
        hold(DOWN, 500);
        waitFor(36);
        play();
        hold(UP, 500);
        assertTrue(main.isLit(color));
    }

    static Unit unit(int kind, int x, int y, int state) {
        // The unit is created and given its state under the screen lock, like every other state
        // change the helpers make.
        synchronized (main.screen) {
            Unit u = Unit.createAt(main, (byte) kind, x, y, true);
            u.setState((byte) state);
            return u;
        }
    }

    /**
     * Returns the first live unit of the kind in world order, or null when there is none.
     */
    static Unit find(int kind) {
        for (int i = 0; i < Sprite.world.size(); i++) {
            Sprite s = (Sprite) Sprite.world.elementAt(i);
            if (s instanceof Unit && s.kind == kind && !s.dead) {
                return (Unit) s;
            }
        }
        return null;
    }

    /**
     * Polls every 10 ms for up to ms milliseconds, then asserts the condition once more, so a
     * condition that turns true at the deadline still passes.
     */
    static void until(String what, java.util.concurrent.Callable<Boolean> test, int ms) throws Exception {
        for (int t = 0; t < ms && !test.call(); t += 10) {
            pause(10);
        }
        assertTrue(what, test.call());
    }

    // From the stats: the results, the best scores, the menu.
    static void results() {
        waitFor(28);
        press(FIRE);
        waitFor(27);
        press(FIRE);
        waitFor(41);
        press(FIRE);
        waitFor(1);
    }

    static void exit() {
        title();
        press(SOFT_RIGHT);
        waitFor(43);
        press(FIRE);
        waitFor(11);
        press(FIRE);
        // screen.running turning false is what makes start() relaunch.
        assertTrue("the loop ended", !main.screen.running);
    }

    /**
     * Creates the store if it is absent, returns record 1 or null when it holds no records, and
     * closes the store before returning.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Program", true);
        byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
        store.closeRecordStore();
        return data;
    }

    static void at(int x, int y) {
        synchronized (main.screen) {
            main.player.setPosition(Main.toFixedPoint(x, y));
        }
    }

    static void tile(int x, int y) {
        // Compares the tile as an "x,y" string so a failure shows both coordinates.
        assertEquals("tile", x + "," + y, main.player.getTileX() + "," + main.player.getTileY());
    }
}
