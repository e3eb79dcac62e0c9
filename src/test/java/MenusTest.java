/*
 * JUnit tests that drive the menus with Phone's key helpers and, after each key, check the scene
 * id, the queued menu labels and the selection that the game reports. Every test except the first
 * begins with title(). The first calls start() and initGame() itself so it can watch the startup
 * scenes in order. All tests share the one static MIDlet kept by Phone, so each one ends by
 * waiting for a known scene. The exit test relaunches the MIDlet so later tests still find it
 * running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest extends Phone {
    @Test
    public void startLoadsThenShowsTheSplashesAndTheTitle() {
        start();
        // initGame runs under the screen's lock, the same monitor Phone takes around its own
        // changes to game state.
        synchronized (main.screen) {
            main.initGame();
        }
        String seen = "";
        // Polls every 10 ms, for up to 8 s or until scene 8, and appends a scene only when it
        // differs from the last one recorded. For example, polls seeing 7, 7, 23, 23, 15 build " 7
        // 23 15".
        for (int t = 0; t < 8000 && scene() != 8; t += 10) {
            if (!seen.endsWith(" " + scene())) {
                seen += " " + scene();
            }
            pause(10);
        }
        assertEquals(" 7 23 15", seen);
        waitFor(8);
        assertTrue(main.ready);
    }

    @Test
    public void menuMovesTheSelectionAndOffersContinueOnlyWithASave() {
        title();
        press(SOFT_LEFT);
        waitFor(1);
        assertEquals("New game,Help,Options,About", list());
        // From the first of four entries UP wraps to index 3, and DOWN from 3 wraps back to 0.
        press(UP);
        assertEquals(3, GameState.getSelection());
        press(DOWN);
        assertEquals(0, GameState.getSelection());
        press(SOFT_RIGHT);
        waitFor(8);

        // newGame() restarts from the title. The soft keys that follow pass scenes 3 and 6, and
        // the menu then lists Continue first.
        newGame();
        press(SOFT_RIGHT);
        waitFor(3);
        press(SOFT_LEFT);
        waitFor(6);
        press(SOFT_RIGHT);
        waitFor(1);
        assertEquals("Continue,New game,Help,Options,About", list());
    }

    @Test
    public void helpTopicsFlipAndTheirTextsPage() {
        title();
        press(SOFT_LEFT);
        waitFor(1);
        choose("Help");
        waitFor(12);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, main.getPage());
        // Three LEFT presses from page 2 give 1, then 0, then wrap to 3, so the help has four
        // pages.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertEquals(3, main.getPage());
        // Three RIGHT presses from 3 give 0, 1, 2, so FIRE opens the topic on page 2.
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitFor(35);
        assertTrue("the puzzle topic is longer than the screen", main.canAdvance());
        // canAdvance depends on how long a direction is held: 100 ms of DOWN turns it false, and
        // 600 ms of UP turns it true again.
        hold(DOWN, 100);
        assertFalse(main.canAdvance());
        hold(UP, 600);
        assertTrue(main.canAdvance());
        press(FIRE);
        assertFalse(main.canAdvance());
        press(FIRE);
        waitFor(12);
        press(SOFT_RIGHT);
        waitFor(1);

        choose("About");
        waitFor(31);
        // One RIGHT on the About text gives page 1.
        press(RIGHT);
        assertEquals(1, main.getPage());
        press(FIRE);
        waitFor(1);
    }

    @Test
    public void soundOptionIsKeptInTheSaveAndReadBackAtTheNextStart() throws Exception {
        title();
        press(SOFT_LEFT);
        waitFor(1);
        choose("Options");
        waitFor(29);
        press(FIRE);
        // record() reads the first byte of record 1. Each FIRE on the option flips it, so two
        // presses restore the starting value.
        byte sound = record()[0];
        press(FIRE);
        assertNotEquals(sound, record()[0]);
        press(FIRE);
        assertEquals(sound, record()[0]);

        // A new MIDlet is launched against the same file-based record store. One FIRE must
        // therefore differ from the value that was stored before the restart.
        exit();
        start();
        title();
        press(SOFT_LEFT);
        choose("Options");
        waitFor(29);
        press(FIRE);
        assertNotEquals("toggled from the value read back", sound, record()[0]);
        press(SOFT_RIGHT);
        waitFor(1);
    }

    @Test
    public void exitAsksThenShowsTheSiteAndEndsTheMidlet() {
        title();
        press(SOFT_RIGHT);
        waitFor(43);
        press(SOFT_RIGHT);
        waitFor(8);
        exit();
        pause(200);
        // Once exit() has run, the emulator no longer reports this instance as current. start()
        // relaunches because the loop has stopped.
        assertNotEquals(main, MIDletBridge.getCurrentMIDlet());
        start();
        waitFor(23);
    }
}
