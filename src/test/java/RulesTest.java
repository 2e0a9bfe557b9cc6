/*
 * Calls the canvas's private helpers directly through Game.call on the game as it stands at the
 * title, and checks their results and the fields they change. Tests that rewrite play state (the
 * object list, bullets, lives) hold the canvas's monitor for the whole block. Any game code that
 * synchronizes on the canvas therefore cannot run between the set-up and the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the screens rest on, called on the running game while it stands at the title. */
public class RulesTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    /**
     * Reads when read is true, with value as the default for a missing record, and writes value
     * otherwise; the result is the int that comes back.
     */
    private int storeInt(boolean read, String name, int value) throws Exception {
        return (Integer) game.call("storeInt", read, name, value);
    }

    @Test
    public void storeIntKeepsSixteenBitsInTheRecordStore() throws Exception {
        storeInt(false, "RULES", 1234);
        assertEquals(1234, storeInt(true, "RULES", 0));
        // Only the low 16 bits survive a round trip: 70000 - 65536 = 4464, and -1 comes back as
        // 65535.
        storeInt(false, "RULES", 70000);
        assertEquals(4464, storeInt(true, "RULES", 0));
        storeInt(false, "RULES", -1);
        assertEquals(65535, storeInt(true, "RULES", 0));
        // A record that does not exist yields the default that was passed in.
        assertEquals(77, storeInt(true, "NO RECORD", 77));
    }

    @Test
    public void padLeftRightAlignsNumbers() throws Exception {
        // Pads with spaces on the left up to the width; a longer string comes back whole, not cut.
        assertEquals("   500", game.call("padLeft", "500", 6));
        assertEquals("1234567", game.call("padLeft", "1234567", 6));
    }

    /**
     * Measures from (10, 20) to a point offset by (dx, dy), so only the offset matters.
     */
    private int angle(int dx, int dy) throws Exception {
        return (Integer) game.call("angleBetween", 10, 20, 10 + dx, 20 + dy);
    }

    @Test
    public void angleBetweenInEachQuadrant() throws Exception {
        // One turn is 64 steps: 0 points straight along +y, 16 along +x, 32 along -y and 48 along
        // -x, with the diagonals halfway between.
        assertEquals(0, angle(0, 4));
        assertEquals(16, angle(4, 0));
        assertEquals(32, angle(0, -4));
        assertEquals(48, angle(-4, 0));
        assertEquals(8, angle(3, 3));
        assertEquals(24, angle(3, -3));
        assertEquals(40, angle(-3, -3));
        assertEquals(56, angle(-3, 3));
        // Off the axes and diagonals, (80, 40) gives 12 and (-40, 80) gives 61.
        assertEquals(12, angle(80, 40));
        assertEquals(61, angle(-40, 80));
    }

    private int add(int type) throws Exception {
        return (Integer) game.call("addObject", type, 0, 0, 0, 0, 0);
    }

    @Test
    public void objectListLinksAndFreesSlots() throws Exception {
        synchronized (game.canvas) {
            // Each of the 60 slots takes eight ints: index 0 holds the type, 6 the previous slot
            // and 7 the next, and -1 ends the chain.
            int[] data = (int[]) game.value("objectData");
            // the list as play sets it up
            for (int c = 0; c < 60; c++) data[c * 8 + 6] = -1;
            game.set("objectCount", 0);
            game.set("objectHead", -1);
            game.set("objectTail", -1);

            // New objects take the lowest free slots in order and are linked on at the tail.
            int a = add(12), b = add(13), c = add(14);
            assertEquals(0, a);
            assertEquals(1, b);
            assertEquals(2, c);
            // Removing the middle slot links its neighbours to each other and records b's old
            // successor c in lastRemovedNext; removing b a second time leaves the count alone.
            game.call("removeObject", b);
            assertEquals(2, game.get("objectCount"));
            assertEquals(c, data[a * 8 + 7]);
            assertEquals(a, data[c * 8 + 6]);
            assertEquals(c, game.get("lastRemovedNext"));
            game.call("removeObject", b);
            assertEquals(2, game.get("objectCount"));

            // Removing the head moves objectHead on to its successor.
            game.call("removeObject", a);
            assertEquals(c, game.get("objectHead"));
            game.call("removeObject", c);
            assertEquals(0, game.get("objectCount"));

            // With all 60 slots taken, addObject returns -1 and the count stays at 60. Freeing
            // tail slot 59 moves objectTail back to 58, and the next add reuses 59 and stores its
            // type.
            for (int n = 0; n < 60; n++) assertEquals(n, add(11));
            assertEquals(-1, add(11));
            assertEquals(60, game.get("objectCount"));
            game.call("removeObject", 59);
            assertEquals(58, game.get("objectTail"));
            assertEquals(59, add(15));
            assertEquals(15, data[59 * 8]);
        }
    }

    @Test
    public void spawnBulletStopsAtFifteen() throws Exception {
        synchronized (game.canvas) {
            // Each bullet takes five shorts, and index 1 holds the first spawnBullet argument,
            // here the bullet's number.
            short[] bullets = (short[]) game.value("bulletData");
            // Sixteen spawns fill only 15 slots, and the sixteenth is dropped.
            for (int c = 0; c < 16; c++) game.call("spawnBullet", c, 100, 0, 0);
            assertEquals(15, game.get("bulletCount"));
            assertEquals(14, bullets[14 * 5 + 1]);
            // Killing bullet 3 frees its slot, and the next spawn fills that hole.
            game.call("killBullet", 3);
            game.call("spawnBullet", 99, 100, 0, 0);
            assertEquals(15, game.get("bulletCount"));
            assertEquals(99, bullets[3 * 5 + 1]);
        }
    }

    private boolean overlap(int... r) throws Exception {
        // The eight ints go in as separate Integer arguments so that Game.call finds the
        // eight-parameter method.
        Object[] args = new Object[8];
        for (int i = 0; i < 8; i++) args[i] = r[i];
        return (Boolean) game.call("rectsOverlap", args);
    }

    @Test
    public void rectsOverlapTestsTheSecondBoxAgainstTheFirst() throws Exception {
        assertTrue(overlap(0, 0, 20, 20, 15, 15, 10, 10));
        assertTrue(overlap(0, 0, 20, 20, -5, -5, 10, 10));
        // A tall, narrow second box crossing a flat first box still counts as an overlap.
        assertTrue(overlap(0, 10, 20, 4, 5, 0, 4, 30));
        assertFalse(overlap(0, 0, 20, 20, 25, 5, 4, 4));
        assertFalse(overlap(0, 0, 20, 20, 5, 25, 4, 4));
        // a second box wider than the first on both sides is not seen
        assertFalse(overlap(0, 0, 4, 4, -10, -10, 30, 30));
    }

    @Test
    public void loseLifeKeepsTheWeaponOnlyWhenTheBossFell() throws Exception {
        // With keepWeapon set, the first lost life keeps the weapon and clears the flag, and the
        // next one resets the weapon to 0; each call takes one life.
        synchronized (game.canvas) {
            game.set("lives", 3);
            game.set("weapon", 13);
            game.set("keepWeapon", true);
            game.call("loseLife");
            assertEquals(13, game.get("weapon"));
            assertFalse(game.is("keepWeapon"));
            assertEquals(2, game.get("lives"));
            game.call("loseLife");
            assertEquals(0, game.get("weapon"));
            assertEquals(1, game.get("lives"));
        }
    }
}
