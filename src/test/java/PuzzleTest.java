/*
 * JUnit tests of the puzzle pieces in the level areas (blocks, plates, fields, pits, crates and
 * lamps) and of completing levels through to the end of the game. Units are found with find() or
 * created with unit(). Many checks poll state, partner, cooldown or death with until(), because
 * these change over game ticks. finishLevel1() and completeArea() chain the steps from a new game
 * through the area-complete scenes. lit() renders a frame offscreen to count the pixels of one
 * colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PuzzleTest extends Phone {
    // From a new game: level 1's goal, its exit, the area-complete screens (their scenes returned), the autosave in the hub.
    static String finishLevel1() {
        // Reaches area 2, steps onto (11,5) and leaves by (3,1). The left soft key in scene 30
        // then leads through scene 9 back to scene 24.
        toArea2();
        at(11, 5);
        hold(DOWN, 500);
        assertTrue(main.isLevelDone(1));
        at(3, 1);
        hold(UP, 300);
        String seen = completeArea();
        press(SOFT_LEFT);
        waitFor(9);
        waitFor(24);
        return seen;
    }

    static String completeArea() {
        // Waits for scene 24 to be left, then records each new scene while pressing FIRE, at most
        // 100 times, until scene 30. The level test expects " 42 16 22 26".
        for (int t = 0; t < 4000 && scene() == 24; t += 10) {
            pause(10);
        }
        String seen = "";
        for (int i = 0; i < 100 && scene() != 30; i++) {
            seen += seen.endsWith(" " + scene()) ? "" : " " + scene();
            press(FIRE);
        }
        waitFor(30);
        return seen;
    }

    static int lit(int color) {
        // Forces a full redraw into an offscreen image the size of the screen. It then counts the
        // pixels whose RGB, with alpha masked off, matches the colour in either palette row; 0
        // means none of that colour is shown.
        int w = main.screen.getWidth();
        int h = main.screen.getHeight();
        Image image = Image.createImage(w, h);
        synchronized (main.screen) {
            GameState.requestRedraw(true);
            GameState.render(image.getGraphics());
        }
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i] & 0xffffff;
            n += c == Palette.colors[0][color] || c == Palette.colors[1][color] ? 1 : 0;
        }
        return n;
    }

    @Test
    public void blocksSlideOneTileOverLevelFloorAndStopAtWallsAndSprites() {
        toArea2();
        Unit block = find(5);
        at(4, 2);
        hold(RIGHT, 600);
        // Positions are compared as packed fixed-point values, so the block must sit exactly on
        // the tile and not between tiles.
        assertEquals("the wall stops it", Main.toFixedPoint(5, 2), block.position);
        at(5, 1);
        hold(DOWN, 250);
        assertEquals(Main.toFixedPoint(5, 3), block.position);
        at(5, 2);
        hold(DOWN, 250);
        // After the second push down from (5,2), a long push right from (4,4) must leave the block
        // at (5,4).
        at(4, 4);
        hold(RIGHT, 800);
        assertEquals("the field stops it", Main.toFixedPoint(5, 4), block.position);
    }

    @Test
    public void platesLightTheirColourAndACreatureOnOnePutsItOut() throws Exception {
        toArea2();
        final Unit plate = find(8);
        assertFalse(main.isLit(0));
        pressPlate(3, 6, 0);
        // The lit plate has state 33, and it has 34 after the creature puts it out; flashColor is
        // the index of the lit colour, 0.
        assertEquals(33, plate.state);
        assertEquals("the HUD flashes red", 0, main.flashColor);
        unit(2, 3, 6, 0);
        until("the creature puts it out", () -> !main.isLit(0), 1000);
        assertEquals(34, plate.state);
    }

    @Test
    public void fieldsStopPressersTurnLiveBesideOneKillCreaturesAndOpen() throws Exception {
        toArea2();
        final Unit field = find(6);
        // The field goes from state 3 to 17 once the block is beside it, and to 0 once it opens,
        // when the item at (6,4) reads 43.
        assertEquals(3, field.state);
        at(5, 1);
        hold(DOWN, 250);
        assertEquals(Main.toFixedPoint(5, 3), find(5).position);
        until("the block beside it makes it live", () -> field.state == 17, 1000);
        at(1, 4);
        // A kind-2 unit with state 40 is placed at (9,4) with the player away at (1,4) and given
        // up to 8 s to die.
        final Unit creature = unit(2, 9, 4, 40);
        until("the live field destroys the creature", () -> creature.dead, 8000);
        pressPlate(3, 6, 0);
        until("its colour opens it", () -> field.state == 0 && main.itemAt(6, 4) == 43, 1000);
    }

    @Test
    public void aLitPitSwallowsWhatIsPushedInAndSinksWithIt() throws Exception {
        newGame();
        finishLevel1();
        at(7, 1);
        hold(UP, 300);
        play();
        waitState(1);
        assertEquals(3, main.currentArea);
        find(4).setState((byte) 0);
        final Unit pit = find(7);
        final Unit block = find(5);
        pressPlate(11, 6, 2);
        at(9, 6);
        hold(UP, 250);
        at(9, 5);
        hold(UP, 250);
        // After two pushes up, the block must pair with the pit, its cooldown must go below zero
        // and it must die within 3 s. The pit is then left unpaired in state 0.
        until("caught", () -> block.partner == pit, 1000);
        until("sinking", () -> block.cooldown < 0, 1000);
        until("gone", () -> block.dead, 3000);
        assertEquals(null, pit.partner);
        assertEquals(0, pit.state);
    }

    @Test
    public void lampsLightForLevelsDoneAndCratesBreak() throws Exception {
        newGame();
        pause(1000);
        // No pixel has colour 1 before a level is done. After finishLevel1 some pixels do, but
        // none have colour 2.
        assertEquals(0, lit(1));
        enterLevel();
        Unit crate = find(10);
        at(6, 2);
        hold(RIGHT, 60);
        press(GAME_A);
        assertTrue(crate.dead);
        boolean animation = false;
        for (int i = 0; i < Sprite.world.size(); i++) {
            Sprite s = (Sprite) Sprite.world.elementAt(i);
            // Breaking must add a sprite of type 0 and kind 2 to the world.
            animation |= s.type == 0 && s.kind == 2;
        }
        assertTrue("it breaks with its animation", animation);

        finishLevel1();
        pause(1000);
        assertTrue(lit(1) > 0);
        assertEquals(0, lit(2));
    }

    @Test
    public void levelsCompleteOpenTheNextDoorAndTheLastEndsTheGame() throws Exception {
        newGame();
        assertFalse(main.isLevelUnlocked(2));
        // finishLevel1 returns the scenes passed while completing the area.
        assertEquals(" 42 16 22 26", finishLevel1());
        assertTrue(main.isLevelUnlocked(2));
        assertTrue("saved in the hub", main.hasSave());
        assertTrue("goal and time bonus", main.score > 600);

        at(7, 1);
        hold(UP, 300);
        play();
        waitState(1);
        find(4).setState((byte) 0);
        at(5, 5);
        hold(UP, 1000);
        assertTrue(main.isLevelDone(2));
        at(1, 1);
        hold(UP, 300);
        completeArea();
        // After the last level, RIGHT in scene 30 leads to scene 6. The soft key then reaches
        // scene 40, where slot 0 reads Credits, and results() walks scenes 28, 27 and 41 back to
        // the menu.
        press(RIGHT);
        waitFor(6);
        press(SOFT_RIGHT);
        waitFor(40);
        assertEquals("Credits", GameState.getSlotLabel(0));
        press(FIRE);
        results();
    }
}
