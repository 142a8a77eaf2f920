package com.zalrebex.project.core.wrapper;

/**
 * A session of the native core, addressed by its id.
 */
public class RtmpSession {
    protected String mId;

    public String getId() {
        return mId;
    }
}
