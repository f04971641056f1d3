import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Nsin the way the phone's runtime does, in MicroEmulator's headless host with an in-memory
 * record store on the README's 176x208 screen, and drives the canvas it shows while the game's own
 * thread runs it.
 */
public final class Emulator {
    public interface Condition {
        boolean holds();
    }

    public static Nsin start() throws Exception {
        return start("src/main/resources/nsin.jad");
    }

    public static Nsin start(String jad) throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "176", "208",
                "--appclassloader", "system", "Nsin", "--propertiesjad", jad});
        return (Nsin) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and ends the 6.5 s splash at once, then opens the main menu. */
    public static GameCanvas menu() throws Exception {
        GameCanvas canvas = start().gameCanvas;
        canvas.startTime -= 6500;
        waitFor("title", 5000, () -> canvas.state == 1);
        press(canvas, 53);
        waitFor("menu", 2000, () -> canvas.state == 2);
        return canvas;
    }

    /** Back to the main menu with no save and the cursor on New game, between tests. */
    public static void backToMenu(GameCanvas canvas) throws Exception {
        try {
            RecordStore.deleteRecordStore("nsin");
        } catch (Exception noStore) {
        }
        canvas.gameState.phase = 0;
        canvas.selection = 0;
        canvas.hardMode = false;
        canvas.state = 2;
        waitFor("menu frame", 2000, () -> !canvas.keyLocked);
    }

    /** From the main menu: New game, skip the intro, close the story dialog, until play. */
    public static void play(GameCanvas canvas) throws Exception {
        press(canvas, 53);
        waitFor("intro", 2000, () -> canvas.subState == 36);
        press(canvas, -6);
        waitFor("story dialog", 10000, () -> canvas.subState == 51);
        press(canvas, -6);
        waitFor("play", 2000, () -> canvas.subState == 34 && canvas.gameState.irisStep == 0);
    }

    /** One key press and release, then waits for the frame that takes the next key. */
    public static void press(GameCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        waitFor("key " + key + " handled", 3000, () -> !canvas.keyLocked);
    }

    /** Polls every 5 ms; fails the test with the message after the timeout. */
    public static void waitFor(String message, long timeoutMillis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + message);
            }
            Thread.sleep(5);
        }
    }

    public static Displayable current(Nsin midlet) {
        return midlet.display.getCurrent();
    }
}
