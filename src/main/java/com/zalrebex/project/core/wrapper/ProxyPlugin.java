package com.zalrebex.project.core.wrapper;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the media plugins that move audio and video between the app and the native core. Each
 * plugin gets its own id.
 */
public abstract class ProxyPlugin {
    private static final AtomicLong sLastId = new AtomicLong();
    private final long mId = sLastId.incrementAndGet();
    private volatile boolean mDeleted;

    public long getId() {
        return mId;
    }

    public abstract int getRate();

    /**
     * Marks the plugin released; nothing is pushed or pulled through it afterwards.
     */
    public void delete() {
        mDeleted = true;
    }

    public boolean isDeleted() {
        return mDeleted;
    }
}
