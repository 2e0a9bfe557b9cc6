/*
 * Drives the screens before play on one MIDlet started once for the whole class, pressing keys
 * through Game and reading the canvas's private fields by name. Each test ends back on the title
 * screen (state 1), because the next test starts from there. Screen changes are waited for with
 * Game.screen rather than checked at once, since the game changes screens on the host's thread,
 * not the test's.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens before play: loading, title menu, options and help. */
public class MenuTest {
    /**
     * Shared by every test and started only once in start(), so each test must hand the title
     * back.
     */
    private static Game game;

    @BeforeClass
    public static void start() throws Exception {
        game = Game.start();
    }

    @Test
    public void loadingReachesTheTitleWithArtAndHighScore() {
        Object[] img = (Object[]) game.value("img");
        // Image slots 0 to 22 must all be filled by the time loading reaches the title.
        for (int slot = 0; slot <= 22; slot++) assertNotNull("image slot " + slot, img[slot]);
        assertTrue(game.get("highScore") >= 20000);
    }

    @Test
    public void titleCursorGoesRoundAndFireOpensEachEntry() throws Exception {
        int up = game.key(Canvas.UP), down = game.key(Canvas.DOWN), fire = game.key(Canvas.FIRE);
        assertEquals(0, game.get("menuCursor"));
        // Up from entry 0 wraps round to entry 3, so the title menu has four entries.
        game.press(up);
        assertEquals(3, game.get("menuCursor"));
        game.press(down);
        // KEY_NUM8 moves down like the DOWN action and KEY_NUM2 moves up: from 1, two presses go
        // to 0 and then wrap to 3.
        game.press(Canvas.KEY_NUM8);
        assertEquals(1, game.get("menuCursor"));
        game.press(Canvas.KEY_NUM2);
        game.press(Canvas.KEY_NUM2);
        assertEquals(3, game.get("menuCursor"));
        game.press(down);
        assertEquals(0, game.get("menuCursor"));

        // Entry 1 opens options, and fire on the second options entry leads back to the title.
        game.press(down);
        game.press(fire);
        game.screen("options", 7);
        game.press(down);
        game.press(fire);
        game.screen("the title", 1);

        // Entry 2 opens help, and fire closes it again.
        game.press(down);
        game.press(down);
        game.press(fire);
        game.screen("help", 3);
        game.press(fire);
        game.screen("the title", 1);

        // Fire on entry 0 starts play in room 0; the soft key -6 pauses, and -7 leaves pause for
        // the title.
        game.play();
        assertEquals(0, game.get("stageIndex"));
        game.press(-6);
        game.screen("pause", 6);
        game.press(-7);
        game.screen("the title", 1);
    }

    @Test
    public void optionsTurnTheMusicOffAndOn() throws Exception {
        int down = game.key(Canvas.DOWN), fire = game.key(Canvas.FIRE);
        // The title tune is sound slot 0; the wait allows for the title only just having started
        // it.
        game.until("the title tune", () -> game.get("currentSound") == 0);
        assertTrue(game.playing(0));
        game.press(down);
        game.press(fire);
        game.screen("options", 7);
        // Fire on the first options entry flips musicOn and stops the tune; a second press turns
        // the music back on.
        game.press(fire);
        game.until("music off", "musicOn", 0);
        assertFalse(game.playing(0));
        game.press(fire);
        game.until("music on", "musicOn", 1);
        game.press(down);
        game.press(fire);
        game.screen("the title", 1);
        game.until("the title tune again", () -> game.get("currentSound") == 0);
        assertTrue(game.playing(0));
    }

    @Test
    public void helpScrollsBetweenItsEnds() throws Exception {
        int up = game.key(Canvas.UP), down = game.key(Canvas.DOWN);
        game.press(down);
        game.press(down);
        game.press(game.key(Canvas.FIRE));
        game.screen("help", 3);
        // Faster frames let the scroll reach each end well inside the timeout.
        game.fast();
        // Holding down scrolls the text until stateTimer reaches -120 at the bottom; the 100 ms
        // sleep checks that it stays clamped there. Holding up then climbs back to 0 and stops
        // there in the same way.
        game.hold(down);
        game.until("the bottom", "stateTimer", -120);
        Thread.sleep(100);
        assertEquals(-120, game.get("stateTimer"));
        game.release(down);
        game.hold(up);
        game.until("the top", "stateTimer", 0);
        Thread.sleep(100);
        assertEquals(0, game.get("stateTimer"));
        game.release(up);
        game.press(game.key(Canvas.FIRE));
        game.screen("the title", 1);
    }
}
