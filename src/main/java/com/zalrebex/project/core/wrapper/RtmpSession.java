package com.zalrebex.project.core.wrapper;

/**
 * A session of the native core, addressed by its id.
 */
public class RtmpSession {
    protected String mId;

    public String getId() {
        return mId;
    }

    /**
     * The native core gave the session another id (a call that moved to a new call id).
     */
    public void replaceId(String id) {
        mId = id;
    }
}
