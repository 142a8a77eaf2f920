package com.zalrebex.project.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A named background thread that runs the posted runnables one after another, in order.
 */
public class DispatchQueue {
    private final ExecutorService executor;

    public DispatchQueue(final String name) {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public void postRunnable(Runnable runnable) {
        executor.execute(runnable);
    }
}
