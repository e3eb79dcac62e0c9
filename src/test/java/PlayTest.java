/*
 * JUnit tests of play in the hub and the first level's areas: walking and collision, moving
 * between areas, pickups and score, and the pause menu with saving and continuing. Each test
 * starts with newGame(), places the player with at() and moves by holding keys. It then checks the
 * tile, area, score or scene. The save test depends on the file record store outlasting exit() and
 * start().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends Phone {
    /**
     * Counts every live unit of one kind, where find() returns only the first.
     */
    static int count(int kind) {
        int n = 0;
        for (int i = 0; i < Sprite.world.size(); i++) {
            Sprite s = (Sprite) Sprite.world.elementAt(i);
            n += s instanceof Unit && s.kind == kind && !s.dead ? 1 : 0;
        }
        return n;
    }

    static void saveAndQuit() {
        // Goes from play to the pause menu in scene 4 and picks Quit. It then presses the left
        // soft key in scene 3 and the right one in scene 6, ending on the menu in scene 1.
        press(SOFT_LEFT);
        waitFor(4);
        choose("Quit");
        waitFor(3);
        press(SOFT_LEFT);
        waitFor(6);
        press(SOFT_RIGHT);
        waitFor(1);
    }

    @Test
    public void newGameAsksOverASaveThenStartsInTheHub() {
        newGame();
        saveAndQuit();
        // With a save present, New game first shows scene 33. LEFT there goes back to scene 1,
        // while FIRE goes on to scene 18.
        choose("New game");
        waitFor(33);
        press(LEFT);
        waitFor(1);
        choose("New game");
        waitFor(33);
        press(FIRE);
        waitFor(18);
        play();
        assertEquals(0, main.currentArea);
        tile(5, 3);
        assertTrue(Sprite.world.contains(main.player));
        assertEquals(0, main.score);
    }

    @Test
    public void walkingMeetsWallsHeightsCornersAndSlowFloor() {
        newGame();
        hold(RIGHT, 2500);
        tile(8, 3);

        at(4, 3);
        hold(LEFT, 400);
        tile(3, 3);
        // The same step left is allowed from row 3, where it sets the layer to 4096, but from row
        // 2 the player stays on tile (4,2).
        assertEquals(4096, main.player.layer);
        at(4, 2);
        hold(LEFT, 600);
        tile(4, 2);

        at(5, 6);
        int x = main.player.getPixelX();
        hold(RIGHT, 400);
        int normal = main.player.getPixelX() - x;
        at(7, 6);
        x = main.player.getPixelX();
        hold(RIGHT, 400);
        int slow = main.player.getPixelX() - x;
        // The 400 ms hold from (7,6) must cover under three quarters of the normal distance. For
        // example, with 40 pixels normally, 29 passes because 29*4 = 116 < 120.
        assertTrue(slow + " on slow floor, " + normal + " on floor", slow * 4 < normal * 3);

        synchronized (main.screen) {
            // x is pixel 2*16+14 = 46, shifted left 12 bits into fixed point, which is 14 pixels
            // into tile column 2 on row 1. Holding UP from there must still reach scene 13.
            main.player.setPosition(Main.packPoint((2 * 16 + 14) << 12, Main.tileToFixed(1)));
        }
        hold(UP, 600);
        waitFor(13);
    }

    @Test
    public void doorsExitsAndPathsLeadBetweenAreas() {
        newGame();
        at(7, 1);
        hold(UP, 300);
        waitFor(36);
        // Walking up at (7,1) shows scene 36 with moveDir 4.
        assertEquals(4, main.player.moveDir);
        play();

        enterLevel();
        assertEquals(1, main.currentArea);
        tile(1, 1);

        // The exit at (12,4) leads to area 2, and walking back left returns to area 1 on that same
        // tile.
        at(12, 4);
        hold(RIGHT, 300);
        play();
        waitState(1);
        assertEquals(2, main.currentArea);
        hold(RIGHT, 300);
        hold(LEFT, 800);
        play();
        waitState(1);
        assertEquals(1, main.currentArea);
        tile(12, 4);

        // Walking up from (1,1) leads back to the hub, onto tile (2,1) where enterLevel starts.
        at(1, 1);
        hold(UP, 300);
        play();
        waitState(1);
        assertEquals(0, main.currentArea);
        tile(2, 1);
    }

    @Test
    public void pickupsOrbsTheSecretAndTheGoal() {
        newGame();
        enterLevel();
        at(9, 3);
        hold(UP, 500);
        // The score adds up as 150 from the first pickup, 300 more at (2,7) for 450, and later the
        // goal raises the total to 1050.
        assertEquals(150, main.score);
        at(2, 7);
        hold(UP, 500);
        assertEquals(450, main.score);
        assertEquals(1, count(11));
        at(2, 7);
        hold(DOWN, 500);
        waitFor(37);
        play();
        // Scene 37 after stepping down at (2,7) removes the one kind-11 unit.
        assertEquals(0, count(11));

        at(12, 4);
        hold(RIGHT, 300);
        play();
        waitState(1);
        at(2, 6);
        hold(DOWN, 500);
        waitFor(38);
        play();
        assertTrue(main.secretFound);
        hold(UP, 400);
        hold(DOWN, 400);
        assertEquals(24, scene());

        at(11, 5);
        hold(DOWN, 500);
        assertTrue(main.isLevelDone(1));
        assertEquals(1050, main.score);
    }

    @Test
    public void pauseMenuAndASaveThatContinueRestoresAfterARestart() {
        newGame();
        press(SOFT_LEFT);
        waitFor(4);
        assertEquals("Continue,Quit,Help,Options,About", list());
        choose("Continue");
        play();
        enterLevel();
        at(9, 3);
        hold(UP, 500);
        saveAndQuit();

        // A new MIDlet is launched, so Continue must read back score 150 and area 0 from the
        // store.
        exit();
        start();
        title();
        press(SOFT_LEFT);
        waitFor(1);
        choose("Continue");
        play();
        assertEquals(150, main.score);
        assertEquals(0, main.currentArea);
    }
}
