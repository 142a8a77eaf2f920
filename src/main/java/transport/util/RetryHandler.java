/*
 * Repeats a start or stop callback on a backoff schedule until started or stopped is called. Each
 * attempt runs the callback on the given executor and schedules the next attempt on a shared
 * daemon timer. A generation counter is bumped whenever a sequence begins or ends, so a timer run
 * already firing can see that its sequence is over and do nothing. State changes happen under the
 * handler's monitor.
 */
package transport.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps trying to start (or stop) something until it reports that it did: the callback gets the
 * attempt number, and attempts are spaced by the backoff.
 */
public class RetryHandler {
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "RetryHandler");
        thread.setDaemon(true);
        return thread;
    });

    public interface IntCallback {
        void call(int attempt);
    }

    private final IntCallback startCallback;
    private final IntCallback stopCallback;
    private final Backoff backoff;
    private final Executor executor;
    private ScheduledFuture<?> pending;
    private int attempt;
    /**
     * A scheduled retry compares this with the value it captured when scheduled, since
     * cancel(false) cannot stop a run that has already begun.
     */
    private int generation;

    public RetryHandler(IntCallback startCallback, IntCallback stopCallback, Backoff.Parameters parameters, Executor executor) {
        this.startCallback = startCallback;
        this.stopCallback = stopCallback;
        this.backoff = new Backoff(parameters);
        this.executor = executor;
    }

    public synchronized void start() {
        begin(startCallback);
    }

    public synchronized void stop() {
        begin(stopCallback);
    }

    public synchronized void started() {
        done();
    }

    public synchronized void stopped() {
        done();
    }

    private void begin(IntCallback callback) {
        // Ends any sequence in progress, so a start after a stop (or the reverse) drops the
        // earlier callback, and its attempt count restarts at 1.
        done();
        attempt(callback);
    }

    private void attempt(IntCallback callback) {
        int number = ++attempt;
        // The callback runs on the executor, so it does not hold the lock or the timer thread. The
        // next retry is scheduled however long the callback takes.
        executor.execute(() -> callback.call(number));
        // Example with initial 1 s, factor 2 and max 10 s: attempt 1 runs at once, attempt 2 after
        // 1 s, then gaps of 2, 4 and 8 s, then 10 s from then on.
        long delay = (long) (backoff.next() * 1000);
        int current = generation;
        pending = TIMER.schedule(() -> {
            synchronized (RetryHandler.this) {
                if (current == generation) {
                    attempt(callback);
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Also resets the backoff and the attempt count, so the next start counts from attempt 1 with
     * the initial delay.
     */
    private void done() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
        attempt = 0;
        generation++;
        backoff.reset();
    }
}
