import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Nsin the way the phone's runtime does, in MicroEmulator's headless host with an in-memory
 * record store, and waits on what the running game shows.
 */
public final class Emulator {
    public static Nsin start() throws Exception {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Nsin",
                "--propertiesjad", "src/main/resources/nsin.jad"});
        return (Nsin) MIDletBridge.getCurrentMIDlet();
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls every 10 ms; fails the test with the message after the timeout. */
    public static void waitFor(String message, long timeoutMillis, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + message);
            }
            Thread.sleep(10);
        }
    }

    public static Displayable current(Nsin midlet) {
        return midlet.display.getCurrent();
    }
}
