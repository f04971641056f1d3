/*
 * Each timer tick runs the worker's run method directly on the timer thread, without starting the
 * worker as a thread.
 */
import java.util.TimerTask;

public final class WorkerTimerTask extends TimerTask {
    public Thread worker;

    public final void run() {
        this.worker.run();
    }
}
