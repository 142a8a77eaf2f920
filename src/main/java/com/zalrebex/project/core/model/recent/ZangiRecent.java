/*
 * Holds one call-history entry: the number or email involved, the outcome status, start and end
 * times, traffic, network data and, for conference calls, the group. It is plain state with
 * accessors. isConferenceCall and isJoinConferenceCall derive their answers from the group and the
 * two timestamps.
 */
package com.zalrebex.project.core.model.recent;

import com.zalrebex.project.core.media.ZangiMediaType;
import com.zalrebex.project.core.model.sms.ZangiGroup;

import java.io.Serializable;

public class ZangiRecent implements Serializable {

    private long id;
    /**
     * Starts as an empty string, so the getter returns non-null until a setter passes null.
     */
    private String displayNumber="";
    private String email;
    private String aliasNumber;
    private RecentStatus status;
    private long startTime;
    private long startRelativeTime;
    private long endTime;
    private boolean seen;
    /**
     * Transient, so Java serialization skips it and a deserialized copy has null here.
     */
    private transient ZangiMediaType mediaType;
    /**
     * Stays -1 until setCallTrafficBytes is called.
     */
    private long callTrafficBytes = -1;
    private String e164Number;
    /**
     * Boxed and defaulting to 0; setNetworkId can still store null.
     */
    private Long networkId = (long) 0;
    private String networkCallName;

    private boolean isBackTermination;

    public boolean isBackTermination() {
        return isBackTermination;
    }

    public void setBackTermination(boolean backTermination) {
        isBackTermination = backTermination;
    }

    /**
     * Not transient, so serializing a recent that has a group requires the group's class to be
     * Serializable.
     */
    private ZangiGroup group = null;

    private String callId = "";

    public String getAliasNumber() {
        return aliasNumber;
    }

    public String getCallId() {
        return callId;
    }

    public long getCallTrafficBytes() {
        return callTrafficBytes;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getE164Number() {
        return e164Number;
    }

    public String getEmail() {
        return email;
    }

    public long getEndTime() {
        return endTime;
    }

    public ZangiGroup getGroup() {
        return group;
    }

    public String getGroupFiledUid() {
       // Returns an empty string instead of null when there is no group.
       return group != null ? group.getFiledUid() : "";
    }

    public long getId() {
        return id;
    }

    public ZangiMediaType getMediaType() {
        return mediaType;
    }

    public String getNetworkCallName() {
        return networkCallName;
    }

    public Long getNetworkId() {
        return networkId;
    }

    public long getStartTime() {
        return startTime;
    }

    public RecentStatus getStatus() {
        return status;
    }

    /**
     * Keyed on the group object alone, unlike ZangiRecentGroup, which tests its display number.
     */
    public boolean isConferenceCall() {
        return group != null;
    }

    public boolean isJoinConferenceCall() {
        // True only when start and end times are equal, as with two untouched defaults of 0; a
        // start of 5,000 and an end of 5,000 also qualify.
        return startTime - endTime == 0;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setCallTrafficBytes(long _lastCallTrafficBytes) {
        this.callTrafficBytes = _lastCallTrafficBytes;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setE164Number(String e164Number) {
        this.e164Number = e164Number;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setGroup(ZangiGroup group) {
        this.group = group;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMediaType(ZangiMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setNetworkCallName(String networkCallName) {
        this.networkCallName = networkCallName;
    }

    public void setNetworkId(Long networkId) {
        this.networkId = networkId;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setStatus(RecentStatus status) {
        this.status = status;
    }
}
