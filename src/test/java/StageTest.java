import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Play: the rooms of the stage, weapons, the final room and its boss, lives and pause. */
public class StageTest {
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    private int heldKey;
    private long deadline;

    @Before
    public void play() throws Exception {
        game.play();
        // One deadline for the whole test, five waits long, which walkTowards checks.
        deadline = System.currentTimeMillis() + 5 * Game.TIMEOUT;
    }

    @After
    public void leave() throws Exception {
        // A key still held would carry into toTitle and the next test.
        if (heldKey != 0) game.release(heldKey);
        heldKey = 0;
        game.toTitle();
    }

    /** Standing still in room 0, the auto-fire clears it; holding up walks into room 1. */
    private void walkIntoRoomOne() throws Exception {
        game.until("the wall of room 0 to fall", "stagePhase", 9);
        int up = game.key(Canvas.UP);
        game.hold(up);
        game.until("room 1", "stageIndex", 1);
        game.release(up);
    }

    @Test
    public void clearingARoomOpensTheNext() throws Exception {
        // Room 0 has one target and room 1 has four.
        assertEquals(1, game.get("targetsLeft"));
        walkIntoRoomOne();
        assertEquals(4, game.get("targetsLeft"));
    }

    /** Holds left or right until the player stands within 2 pixels of x. */
    private void walkTowards(int x) throws Exception {
        if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out walking to " + x);
        int px = game.get("playerX");
        // The 2-pixel dead band makes the player stop instead of stepping back and forth. The key
        // is pressed again only when the direction changes.
        int want = px < x - 2 ? game.key(Canvas.RIGHT) : px > x + 2 ? game.key(Canvas.LEFT) : 0;
        if (want != heldKey) {
            if (heldKey != 0) game.release(heldKey);
            if (want != 0) game.hold(want);
            heldKey = want;
        }
    }

    /** The x of the first live object of that type, or -1. */
    private int firstX(int type) {
        List<Integer> found = game.objects(type);
        return found.isEmpty() ? -1 : ((int[]) game.value("objectData"))[found.get(0) * 8 + 1];
    }

    @Test
    public void aCarrierShotDownDropsTheWeaponItCarries() throws Exception {
        walkIntoRoomOne();
        assertEquals(0, game.get("weapon"));
        // crouched, enemy shots pass over the player until the carrier comes
        int down = game.key(Canvas.DOWN);
        game.hold(down);
        game.until("a carrier", () -> firstX(18) >= 0);
        game.release(down);
        // a corridor shot from x lands at the back wall at 75 + 3x/8
        for (int x; (x = firstX(18)) >= 0; Thread.sleep(5)) walkTowards((x - 75) * 8 / 3);
        // Type 11 is the dropped weapon, which is picked up by walking onto it.
        for (int x; (x = firstX(11)) >= 0 && game.get("weapon") == 0; Thread.sleep(5)) walkTowards(x);
        assertEquals(3, game.get("weapon"));
    }

    /** Stands under each object of that type in turn, so the auto-fire goes straight up. */
    private void fightFromBelow(int type) throws Exception {
        for (int x; (x = firstX(type)) >= 0 && !game.is("bossDefeated"); Thread.sleep(5)) walkTowards(x);
    }

    @Test
    public void theFinalRoomsCoresBringTheBossWhoseFallStartsTheNextRound() throws Exception {
        game.until("the wall of room 0 to fall", "stagePhase", 9);
        // Jumps straight into room 8, the final room, without clearing rooms 1 to 7.
        game.enterRoom(8);
        // enough lives for a player who only stands under his targets, and a weapon to keep
        game.set("lives", 50);
        game.set("weapon", 11);
        // Three cores of type 24, then the two objects of type 36 that the test fights next.
        game.until("the three cores", () -> game.objects(24).size() == 3);
        fightFromBelow(24);
        assertEquals(0, game.get("targetsLeft"));
        assertEquals(2, game.objects(36).size());
        fightFromBelow(36);
        game.until("the boss's fall", () -> game.is("bossDefeated"));
        // Read before the next round, to check that the weapon survives into it.
        int weapon = game.get("weapon");
        game.screen("the next round's intro", 4);
        // The next round raises the difficulty to 1 and starts again at room 0.
        assertEquals(1, game.get("difficulty"));
        game.screen("the next round", 2);
        assertEquals(0, game.get("stageIndex"));
        assertEquals(weapon, game.get("weapon"));
    }

    @Test
    public void shotsCostLivesUntilGameOver() throws Exception {
        walkIntoRoomOne();
        int lives = game.get("lives");
        // Player state 6 is a hit.
        game.until("a hit", "playerState", 6);
        game.until("a life lost", "lives", lives - 1);
        game.screen("game over", 5);
        int score = game.get("score");
        assertTrue(score > 0);
        // The record is zeroed first, so the read below can only see what game over wrote: the
        // high score divided by 100.
        game.call("storeInt", false, "CONTRA1", 0);
        game.press(game.key(Canvas.FIRE));
        game.screen("the title", 1);
        assertEquals(0, game.get("score"));
        assertEquals(game.get("highScore") / 100, game.call("storeInt", true, "CONTRA1", -1));
    }

    @Test
    public void softKeysAndTheHostPauseAndResume() throws Exception {
        game.press(-6);
        game.screen("pause", 6);
        game.press(-6);
        game.screen("play", 2);
        game.press(-6);
        game.screen("pause", 6);
        game.press(-7);
        game.screen("the title", 1);

        game.play();
        // A pause from the host brings the same pause screen, which -6 leaves.
        MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
        game.screen("pause", 6);
        game.press(-6);
        game.screen("play", 2);
    }
}
