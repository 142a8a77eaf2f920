/*
 * Each entry carries the time it was last added. The first add starts a daemon timer that checks
 * every 500 ms and removes entries older than the timeout. The timer stops itself once the list is
 * empty. The delegate is told about expired entries after the lock is released.
 */
package com.zalrebex.project.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds entries (typing, recording …) that expire responseTimeOutTime seconds after they were last
 * added; adding an equal entry again renews it. The delegate is told about each expired entry.
 */
public class RepeatTimer {
    private final RepeatTimerDelegate delegate;
    private final List<RepeatTimerObject> repeatObjects = new ArrayList<>();
    /**
     * Read by expire on each tick, so a change also applies to entries already held.
     */
    private long responseTimeOutTime = 5;
    private Timer timer;

    public RepeatTimer(RepeatTimerDelegate delegate) {
        this.delegate = delegate;
    }

    public long getResponseTimeOutTime() {
        return responseTimeOutTime;
    }

    public void setResponseTimeOutTime(long seconds) {
        this.responseTimeOutTime = seconds;
    }

    /** A copy of the live entries. */
    public synchronized List<RepeatTimerObject> getRepeatObjects() {
        return new ArrayList<>(repeatObjects);
    }

    public synchronized int getSize() {
        return repeatObjects.size();
    }

    public synchronized void addObject(RepeatTimerObject object) {
        // Removing an equal entry first leaves a renewed one in the list once, at the end, with a
        // fresh time.
        repeatObjects.remove(object);
        object.setCreateTime(System.currentTimeMillis());
        repeatObjects.add(object);
        if (timer == null) {
            // Being a daemon thread, the timer does not keep the process alive. Its first check
            // runs after 500 ms.
            timer = new Timer("RepeatTimer", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    expire();
                }
            }, 500, 500);
        }
    }

    /** Drops every entry without telling the delegate. */
    public synchronized void resset() {
        repeatObjects.clear();
        stopTimer();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void expire() {
        List<RepeatTimerObject> expired = new ArrayList<>();
        synchronized (this) {
            // With a timeout of 5 and now at 12000 ms, the limit is 7000: an entry added at 7000
            // expires, while one added at 7001 waits for the next tick.
            long limit = System.currentTimeMillis() - responseTimeOutTime * 1000;
            for (RepeatTimerObject object : repeatObjects) {
                if (object.getCreateTime() <= limit) expired.add(object);
            }
            repeatObjects.removeAll(expired);
            // The timer is cancelled and nulled here, so the next addObject starts a new one.
            if (repeatObjects.isEmpty()) stopTimer();
        }
        for (RepeatTimerObject object : expired) {
            // Runs on the timer thread outside the lock, so the delegate can call back into this
            // object.
            delegate.onFinish(object);
        }
    }
}
