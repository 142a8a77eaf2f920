/*
 * Runs a task after each schedule call, on one daemon timer thread shared by every BackoffTimer,
 * then hands it to the caller's executor so the task does not run on the timer thread. schedule
 * and cancel are synchronized and share the pending future and the next delay.
 */
package transport.timing;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task after a delay that grows with each schedule: initialSeconds, then multiplied by
 * factor each time, until cancel resets it. The task itself runs on the given executor.
 */
public class BackoffTimer {
    /**
     * Static, so all timers share this thread; handing the task to the executor keeps a slow task
     * from delaying other timers.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "BackoffTimer");
        thread.setDaemon(true);
        return thread;
    });

    private final Runnable task;
    private final double factor;
    private final double initialSeconds;
    private final Executor executor;
    private double nextSeconds;
    private ScheduledFuture<?> pending;

    public BackoffTimer(Runnable task, double factor, double initialSeconds, Executor executor) {
        this.task = task;
        this.factor = factor;
        this.initialSeconds = initialSeconds;
        this.executor = executor;
        this.nextSeconds = initialSeconds;
    }

    public synchronized void schedule() {
        if (pending != null) {
            // Scheduling again replaces any pending run, so at most one is queued per timer.
            // cancel(false) does not interrupt a run that has already begun.
            pending.cancel(false);
        }
        // Example: initial 1.5 with factor 2 gives 1500, 3000, then 6000 ms, truncated to whole
        // milliseconds and with no upper bound.
        long delay = (long) (nextSeconds * 1000);
        nextSeconds *= factor;
        pending = TIMER.schedule(() -> executor.execute(task), delay, TimeUnit.MILLISECONDS);
    }

    public synchronized void cancel() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        nextSeconds = initialSeconds;
    }
}
