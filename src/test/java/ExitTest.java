import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The fourth title entry ends the MIDlet; it runs in a host of its own. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Game game = Game.start();
        // UP from the first entry wraps the cursor round to the fourth, which FIRE then opens.
        game.press(game.key(Canvas.UP));
        game.press(game.key(Canvas.FIRE));
        Game.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
