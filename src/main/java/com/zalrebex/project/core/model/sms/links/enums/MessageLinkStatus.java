/*
 * Defines three constants, each built with a fixed int index of 0, 1 or 2 that getIndex returns.
 */
package com.zalrebex.project.core.model.sms.links.enums;

public enum MessageLinkStatus {
    NEED_TO_GET_INFO(0),
    WEB_INFO_IS_READY(1),
    BAD_URI(2);

    private int mIndex;

    MessageLinkStatus(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }
}
