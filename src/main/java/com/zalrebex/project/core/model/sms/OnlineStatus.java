package com.zalrebex.project.core.model.sms;

/** Whether the user shows others when they are online; sent as JSON. */
public class OnlineStatus {
    private boolean showStatus;

    public OnlineStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public boolean isShowStatus() {
        return showStatus;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }
}
