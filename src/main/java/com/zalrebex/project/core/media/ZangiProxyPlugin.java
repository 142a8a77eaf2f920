package com.zalrebex.project.core.media;

import com.zalrebex.project.core.wrapper.ProxyPlugin;

/**
 * App side of a media plugin: its id and state flags, and the call it belongs to.
 */
public abstract class ZangiProxyPlugin {
    protected final long mId;
    protected final ProxyPlugin mPlugin;
    protected volatile boolean mValid = true;
    protected volatile boolean mPrepared;
    protected volatile boolean mStarted;
    protected volatile boolean mPaused;
    protected String mSipSessionId;

    protected ZangiProxyPlugin(ProxyPlugin plugin) {
        mPlugin = plugin;
        mId = plugin.getId();
    }

    public long getId() {
        return mId;
    }

    public void setSipSessionId(String sipSessionId) {
        mSipSessionId = sipSessionId;
    }

    public String getSipSessionId() {
        return mSipSessionId;
    }

    public boolean isValid() {
        return mValid;
    }

    /**
     * After this the plugin takes no more media; the native plugin is released.
     */
    public void invalidate() {
        mValid = false;
        mPlugin.delete();
    }
}
