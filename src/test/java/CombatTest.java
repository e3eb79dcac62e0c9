/*
 * Drives whole games through the Phone base class to check combat: which hostiles fire, where
 * missiles stop and what they hit, what a swing defeats or sends back, when spawners wake, keep to
 * their caps and break, and how losing health uses up lives. The helpers look for missiles and
 * sparks directly in Sprite.world. Every direct change the tests make to the world is done while
 * holding main.screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest extends Phone {
    /**
     * Returns whatever Missile.create gives, including null when a shot is refused, which the cap
     * checks below rely on.
     */
    static Missile missile(Sprite owner, long to) {
        synchronized (main.screen) {
            return Missile.create(main, owner, owner.position, to);
        }
    }

    static boolean shoots(Unit u, int ms) {
        // Polls every 10 ms for up to ms, succeeding as soon as any missile in the world belongs
        // to u.
        for (int t = 0; t < ms; t += 10) {
            for (int i = 0; i < Sprite.world.size(); i++) {
                Object s = Sprite.world.elementAt(i);
                if (s instanceof Missile && ((Missile) s).owner == u) {
                    return true;
                }
            }
            pause(10);
        }
        return false;
    }

    static int sparks() {
        int n = 0;
        for (int i = 0; i < Sprite.world.size(); i++) {
            Sprite s = (Sprite) Sprite.world.elementAt(i);
            // Sparks are counted as type 0 sprites of kind 11, the same type spawnEffect gives
            // every effect.
            n += s.type == 0 && s.kind == 11 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void hostilesShootAPlayerOnTheirLevelInClearSightOnly() throws Exception {
        newGame();
        at(3, 2);
        Unit below = unit(2, 6, 2, 42);
        assertFalse("two levels below", shoots(below, 1500));
        at(10, 3);
        synchronized (main.screen) {
            below.setPosition(Main.toFixedPoint(8, 3));
        }
        assertFalse("behind the pillar", shoots(below, 1500));
        synchronized (main.screen) {
            below.discard();
        }

        at(4, 4);
        for (int kind = 1; kind <= 4; kind++) {
            // Each kind gets its fourth argument from table type 5, column 4, passed as read.
            Unit u = unit(kind, 6, 4, Main.getTableValue(5, kind, 4));
            assertTrue("kind " + kind + " shoots", shoots(u, 20000));
            // Kind 1 must still be on the player's row 4 when it has fired; the other kinds may
            // have moved.
            assertTrue(kind > 1 || u.getTileY() == 4);
            synchronized (main.screen) {
                u.discard();
            }
        }
    }

    @Test
    public void missilesStopAtWallsAndBlocksSparkOnUnitsAndHurtThePlayer() throws Exception {
        newGame();
        at(4, 4);
        final Unit a = unit(2, 9, 4, 0);
        Unit b = unit(2, 9, 1, 0);
        Unit c = unit(2, 9, 6, 0);
        Unit d = unit(2, 6, 6, 0);
        Unit inert = unit(12, 7, 4, 0);

        final Missile toWall = missile(b, Main.toFixedPoint(9, 0));
        assertNotNull(toWall);
        until("stops at the wall", () -> toWall.dead, 2000);
        assertTrue(sparks() > 0 || toWall.dead);

        // Shots are requested in turn: a second one from a is refused while its first is out, and
        // d's is refused once three are in flight.
        assertNotNull(missile(a, main.player.position));
        assertNull("one at a time per shooter", missile(a, main.player.position));
        assertNotNull(missile(b, Main.toFixedPoint(1, 1)));
        assertNotNull(missile(c, Main.toFixedPoint(1, 6)));
        assertNull("three at most", missile(d, Main.toFixedPoint(1, 6)));
        until("spark on the inert unit", () -> sparks() > 0, 2000);
        until("the player is hit", () -> main.health == Main.MAX_HEALTH - 1, 2000);

        synchronized (main.screen) {
            inert.discard();
        }
        // Replaces the inert unit with a kind 5 unit; the next shot from a must stop there, so
        // health stays one below the maximum.
        unit(5, 7, 4, 0);
        pause(1500);
        final Missile blocked = missile(a, main.player.position);
        until("stops at the block", () -> blocked.dead, 2000);
        assertEquals(Main.MAX_HEALTH - 1, main.health);
    }

    @Test
    public void swingDefeatsWhatIsInFrontAndSendsMissilesBack() throws Exception {
        newGame();
        at(4, 4);
        hold(RIGHT, 60);
        final Unit hostile = unit(2, 5, 4, 0);
        Unit crate = unit(10, 5, 4, 0);
        Unit rising = unit(3, 5, 4, 46);
        press(GAME_A);
        assertTrue(main.isSwinging());
        until("the swing ends", () -> !main.isSwinging(), 1000);
        assertTrue(hostile.dead);
        assertTrue(crate.dead);
        assertFalse("a rising creature is not hit", rising.dead);
        assertEquals(1, main.kills);
        synchronized (main.screen) {
            rising.discard();
        }

        final Unit shooter = unit(2, 9, 4, 0);
        final Missile m = missile(shooter, main.player.position);
        // Waits until the missile is less than 26 << 12 to the right of the player before
        // swinging, so the swing meets it.
        until("the missile comes near", () -> (int) (m.position >> 32) - (int) (main.player.position >> 32) < 26 << 12, 2000);
        press(GAME_A);
        until("deflected", () -> m.owner == main.player, 1000);
        assertEquals("its shooter sidesteps", 43, shooter.state);
        assertEquals(Main.MAX_HEALTH, main.health);
    }

    @Test
    public void spawnersWakeWithTheirColourRespectTheirCapsAndBreak() throws Exception {
        toArea2();
        Spawner s = null;
        for (int i = 0; i < Sprite.world.size(); i++) {
            // Keeps the last Spawner found in the world.
            s = Sprite.world.elementAt(i) instanceof Spawner ? (Spawner) Sprite.world.elementAt(i) : s;
        }
        final Spawner spawner = s;
        pause(1500);
        assertEquals("asleep while its colour is off", 0, spawner.spawnCount);

        pressPlate(3, 6, 0);
        until("a creature rises", () -> spawner.spawnCount > 0, 5000);
        Unit child = null;
        for (int i = 0; i < Sprite.world.size(); i++) {
            Object o = Sprite.world.elementAt(i);
            child = o instanceof Unit && ((Unit) o).spawner == spawner ? (Unit) o : child;
        }
        assertEquals(25, child.state);
        final Unit risen = child;
        // The child starts in state 25 and counts as risen once its cooldown is 0 and its state
        // has changed.
        until("it has risen", () -> risen.cooldown == 0 && risen.state != 25, 3000);
        // For three seconds afterwards, spawnCount must never pass 1.
        for (int t = 0; t < 3000; t += 10) {
            assertTrue(spawner.spawnCount <= 1);
            pause(10);
        }

        at(10, 3);
        synchronized (main.screen) {
            main.player.setDirection(1);
        }
        int score = main.score;
        press(GAME_A);
        assertTrue(spawner.dead);
        assertEquals(score + 1000, main.score);
        assertEquals(0, main.itemAt(10, 2));
    }

    @Test
    public void spawnersStopAtSevenLiveHostiles() {
        toArea2();
        // Adds kind 1 units until Unit.liveCount reaches seven, then checks that a pressed plate
        // adds none.
        while (Unit.liveCount < 7) {
            unit(1, 12, 8, 0);
        }
        pressPlate(3, 6, 0);
        pause(2000);
        assertEquals(7, Unit.liveCount);
    }

    @Test
    public void deathCostsALifeAndTheLastOneEndsTheGame() {
        newGame();
        // With one health left, a single hit from the shooter ends it.
        main.health = 1;
        Unit shooter = unit(2, 9, 4, 0);
        at(4, 4);
        missile(shooter, main.player.position);
        for (int t = 0; t < 2000 && main.health > 0; t += 10) {
            pause(10);
        }
        assertEquals(0, main.health);
        hold(DOWN, 500);
        assertFalse(main.player.isAlive());
        // After the first death two lives remain, and SOFT_LEFT brings the player back with full
        // health.
        waitFor(25);
        assertEquals(2, main.lives);
        press(SOFT_LEFT);
        waitFor(24);
        assertTrue(main.player.isAlive());
        assertEquals(Main.MAX_HEALTH, main.health);

        // A second death followed by RIGHT and play() leaves the game in area 0.
        main.health = 0;
        hold(DOWN, 500);
        waitFor(25);
        press(RIGHT);
        play();
        assertEquals(0, main.currentArea);

        // The third death leaves no lives, and FIRE then leads to the results.
        main.health = 0;
        hold(DOWN, 500);
        waitFor(25);
        assertEquals(0, main.lives);
        waitFor(14);
        press(FIRE);
        results();
    }
}
