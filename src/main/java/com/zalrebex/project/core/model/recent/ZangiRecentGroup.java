/*
 * Collects several ZangiRecent entries into one call-history row with shared display fields.
 * addRecent appends an entry and bumps count, while addCount and setCount change count without
 * touching the list, so count need not equal the list size. The first entry drives getCallId,
 * getGroup and isJoinConferenceCall. The display email is filled lazily from the entries whenever
 * it is empty.
 */
package com.zalrebex.project.core.model.recent;

import android.text.TextUtils;

import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.utils.ZangiEngineUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZangiRecentGroup implements Serializable {
    private String displayNumber;
    private String displayName;
    private String displayEmail;
    private String dateString;
    private List<ZangiRecent> zangiRecentList = new ArrayList<>();
    private long date;
    private int count;
    private RecentStatus status;
    private Long networkId = (long) 0;
    private String networkCallName;

    private boolean isBackTermination;

    public boolean isBackTermination() {
        return isBackTermination;
    }

    public void setBackTermination(boolean backTermination) {
        isBackTermination = backTermination;
    }

    public void addCount() {
        this.count++;
    }

    public void addRecent(ZangiRecent zangiRecent) {
        this.zangiRecentList.add(zangiRecent);
        count++;

        // Keeps the first non-empty email seen; later entries fill it only while it is still
        // empty.
        if (TextUtils.isEmpty(displayEmail)) {
            displayEmail = zangiRecent.getEmail();
        }
    }

    public String getCallId() {
        // An empty list gives an empty call id rather than null.
        if (getFirst() == null) {
            return "";
        }

        return getFirst().getCallId();
    }

    public int getCount() {
        return count;
    }

    public long getDate() {
        return date;
    }

    public String getDateString() {
        return dateString;
    }

    public String getDisplayEmail() {
        // Falls back to the last entry's email and caches it, so later calls skip the lookup; if
        // that email is also empty, the check runs again next time.
        if (TextUtils.isEmpty(displayEmail)
                && this.zangiRecentList != null
                && !this.zangiRecentList.isEmpty()) {
            this.displayEmail = this.zangiRecentList.get(
                    this.zangiRecentList.size() - 1).getEmail();
        }
        return displayEmail;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public String getE164NumberOrConferenceId() {
        // Conference rows return the display number unchanged; all others are converted with the
        // current zip code through getE164.
        if (isConferenceCall()) {
            return getDisplayNumber();
        }

        String zipCode = ZangiEngineUtils.getZipCode();
        return ZangiEngineUtils.getE164(getDisplayNumber(), zipCode, true);
    }

    public ZangiRecent getFirst() {
        if (zangiRecentList.size() == 0) {
            return null;
        }
        return zangiRecentList.get(0);
    }

    public ZangiGroup getGroup() {
        if (getFirst() != null) {
            return getFirst().getGroup();
        }
        return null;
    }

    public Boolean isConferenceCall() {
        // Any display number containing the substring gid counts as a conference; null never does.
        if (this.displayNumber == null) {
            return false;
        } else {
            return this.displayNumber.contains("gid");
        }
    }

    public boolean isJoinConferenceCall() {
        // Requires at least one entry; with an empty list getFirst returns null and this throws
        // NullPointerException.
        return getFirst().isJoinConferenceCall();
    }

    public String getNetworkCallName() {
        return networkCallName;
    }

    public Long getNetworkId() {
        return networkId;
    }

    public RecentStatus getStatus() {
        return status;
    }

    public List<ZangiRecent> getZangiRecentList() {
        // Returns the live list, so a caller's changes show up in getFirst but not in count.
        return zangiRecentList;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setNetworkCallName(String networkCallName) {
        this.networkCallName = networkCallName;
    }

    public void setNetworkId(Long networkId) {
        this.networkId = networkId;
    }

    public void setStatus(RecentStatus status) {
        this.status = status;
    }

    public void setZangiRecentList(List<ZangiRecent> zangiRecentList) {
        this.zangiRecentList = zangiRecentList;
        // Replacing the list leaves count unchanged. A null list skips the email step, but
        // getFirst and addRecent need a non-null list.
        if (TextUtils.isEmpty(displayEmail)
                && zangiRecentList != null
                && !zangiRecentList.isEmpty()) {
            this.displayEmail = zangiRecentList.get(zangiRecentList.size() - 1).getEmail();
        }
    }
}
