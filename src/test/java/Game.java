import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, as a phone would, and reaches
 * into its private canvas for keys and fields.
 */
final class Game {
    /**
     * Milliseconds each wait may take before it fails the test with an AssertionError.
     */
    static final long TIMEOUT = 120_000;

    final contra4 midlet;
    final Canvas canvas;

    private Game(contra4 midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static Game start() throws Exception {
        // The cast below only holds if contra4 comes from the same class loader as this test.
        Thread host = new Thread(() -> Headless.main(
                new String[] {"--rms", "memory", "--appclassloader", "system", "contra4"}));
        // A daemon thread, so the emulator's host does not keep the JVM alive once the tests end.
        host.setDaemon(true);
        host.start();
        until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof contra4);
        contra4 midlet = (contra4) MIDletBridge.getCurrentMIDlet();
        Field field = contra4.class.getDeclaredField("canvas");
        field.setAccessible(true);
        Game game = new Game(midlet, (Canvas) field.get(midlet));
        game.screen("the title", 1);
        return game;
    }

    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        // Polls every 5 ms; an interrupt fails the test rather than ending the wait quietly.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game shows that screen and has run its first frame there. */
    void screen(String what, int state) {
        // A set stateChanged flag means the screen was switched but has not run its first frame
        // yet.
        until(what, () -> get("screenState") == state && !is("stateChanged"));
    }

    void until(String what, String field, int value) {
        until(what + " (" + field + " " + value + ")", () -> get(field) == value);
    }

    private Field field(String name) {
        try {
            // Only fields declared on the canvas's own class are found, not those of its
            // superclasses.
            Field f = canvas.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    Object value(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int get(String name) {
        // Reading through Number lets byte, short and int fields all come back as int.
        return ((Number) value(name)).intValue();
    }

    boolean is(String name) {
        return (Boolean) value(name);
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            // Takes the first declared method with that name and argument count, so same-count
            // overloads are not told apart.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    void hold(int keyCode) throws Exception {
        call("keyPressed", keyCode);
    }

    void release(int keyCode) throws Exception {
        call("keyReleased", keyCode);
    }

    void press(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    /** Whether tune n of the game's Sound stand-ins is playing. */
    boolean playing(int n) throws Exception {
        Object sound = ((Object[]) value("sounds"))[n];
        Field f = sound.getClass().getDeclaredField("playing");
        f.setAccessible(true);
        return f.getBoolean(sound);
    }

    /** Runs frames faster once a screen has started; the game sets its own delay on each screen. */
    void fast() {
        set("frameDelay", 10);
    }

    /** Back to the title from play, pause or game over. */
    void toTitle() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (get("screenState") != 1) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out going back to the title");
            // Keys go only to a screen that has run its first frame. Play pauses on -6, pause
            // leaves on -7, and game over leaves on FIRE.
            if (!is("stateChanged")) {
                int state = get("screenState");
                if (state == 2) press(-6);
                else if (state == 6) press(-7);
                else if (state == 5) press(key(Canvas.FIRE));
            }
            Thread.sleep(20);
        }
        screen("the title", 1);
    }

    /** Does what the game does when the player walks into room n: the fields of that block. */
    void enterRoom(int n) {
        // The fields change together for any code that also locks the canvas.
        synchronized (canvas) {
            set("stagePhase", 0);
            set("bossActive", false);
            set("spawning", true);
            set("waveStep", 0);
            set("stageIndex", n);
            set("playerState", 3);
            set("playerY", get("playerY") - 24);
            set("playerTimer", 2);
            set("redrawNeeded", true);
            set("targetsLeft", (int) ((short[]) value("stageEnemyCounts"))[n]);
        }
    }

    /** The slots of the live objects of that type, in list order, read while the game runs. */
    List<Integer> objects(int type) {
        List<Integer> found = new ArrayList<>();
        int[] data = (int[]) value("objectData");
        int o = get("objectHead");
        // Each object has 8 ints: type at 0, x at 1, previous slot at 6 and next at 7. Slot 3's
        // type is data[24] and its next is data[31]. The count also bounds the walk while the game
        // changes the list.
        for (int c = get("objectCount"); c > 0 && o >= 0; c--, o = data[o * 8 + 7]) {
            if (data[o * 8] == type) found.add(o);
        }
        return found;
    }

    /** From the title: start, through the stage intro, until play runs. */
    void play() throws Exception {
        press(key(Canvas.FIRE));
        screen("the stage intro", 4);
        // Called again after play starts, because each screen sets its own delay.
        fast();
        screen("play", 2);
        fast();
    }
}
