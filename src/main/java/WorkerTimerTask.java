import java.util.TimerTask;

/**
 * run delegates to the worker field, so it must be set before the task is scheduled.
 */
public final class WorkerTimerTask extends TimerTask {
    private final Thread worker = null;

    public final void run() {
        this.worker.run();
    }
}
