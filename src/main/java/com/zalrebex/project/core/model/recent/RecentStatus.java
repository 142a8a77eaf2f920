/*
 * Lists call-history outcomes, each with a numeric id and a display label.
 */
package com.zalrebex.project.core.model.recent;

public enum RecentStatus {

    INCOMING(1, "Incoming"),
    OUTGOING(2, "Outgoing"),
    CALLBACK(3, "Callback"),
    CANCELED(4, "Canceled"),
    MISSED(5, "Missed"),
    FAILED(6, "Failed"),
    CALL_OUT(7, "Zangi_out"),
    GROUP_INCOMING(8, "Group Incoming"),
    GROUP_OUTGOING(9, "Group OutGoing"),
    MISSED_GROUP_CALL(10, "Missed Group");

    private int id;
    private String value;

    RecentStatus(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Linear scan over the ten constants by id, which runs 1 to 10 rather than the zero-based
     * ordinal; any other id, such as 0, returns null.
     */
    public static RecentStatus getEnum(int id) {
        for (RecentStatus recentStatus : values())
            if (id == recentStatus.getId()) return recentStatus;
        return null;
    }
}
