/*
 * Turns the two commands named in Resources into actions. Each chosen command stores its action
 * number in the shared static state, then starts a DelayRunnable thread that reads it. A one-time
 * platform check on first use can switch actions off for the whole run through Resources.enabled.
 * The canvas itself paints nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class CommandCanvas extends Canvas implements CommandListener {
    public static int state;

    private CommandCanvas() {
    }

    public CommandCanvas(WorkerTimerTask task) {
        this();
    }

    public final void paint(Graphics graphics) {
    }

    /**
     * Synchronized on this canvas, so concurrent commands take turns and the first-run check is
     * made once.
     */
    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (command == Resources.firstCommand) {
            this.doAction(Resources.firstAction);
        } else {
            if (command == Resources.secondCommand) {
                this.doAction(Resources.secondAction);
            }

        }
    }

    private void doAction(int state) {
        if (Resources.firstRun) {
            // The action is disabled on the GX25 and GX15 platforms.
            try {
                // A missing property gives null, and any failure while reading it is ignored;
                // either way actions stay enabled.
                String platform = System.getProperty("microedition.platform");
                if (platform != null &&
                        (platform.equals("GX25") || platform.equals("GX15"))) {
                    Resources.enabled = false;
                }
            } catch (Throwable ignored) {
            }

            Resources.firstRun = false;
        }

        if (Resources.enabled) {
            // The new thread reads this value later rather than receiving it as an argument, so
            // the static field carries it.
            CommandCanvas.state = state;
            DelayRunnable runnable = new DelayRunnable();
            new Thread(runnable).start();
        }
    }
}
