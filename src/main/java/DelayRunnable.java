/**
 * Run on its own thread, sleeps 200 ms when the shared CommandCanvas.state is 1 or 2 and otherwise
 * returns at once; an interruption is swallowed.
 */
public final class DelayRunnable implements Runnable {
    public final void run() {
        try {
            if (CommandCanvas.state == 1) {
                Thread.sleep(200L);
                return;
            }
            if (CommandCanvas.state == 2) {
                Thread.sleep(200L);
                return;
            }
        } catch (Exception exception) {
        }
    }
}
