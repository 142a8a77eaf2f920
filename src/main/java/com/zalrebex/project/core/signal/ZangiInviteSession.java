/*
 * Base for a call session: holds contact and dial details, hold and video flags, media type and an
 * InviteState, and turns each state change into updates on the call's recent-calls entry. setState
 * is the hub. It records the new state, writes a stored timer value, and sets private event flags
 * that persist across state changes. Those flags remember whether the call was incoming, a group
 * call, or reached IN_CALL, so that TERMINATED can choose between setting an end time and marking
 * the call missed. The recent entry comes from getZangiRecent, and subclasses may set mState,
 * mMediaType and the hold flags directly.
 */
package com.zalrebex.project.core.signal;

import android.os.SystemClock;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.media.ZangiMediaType;
import com.zalrebex.project.core.model.ZangiDeviceInfo;
import com.zalrebex.project.core.model.recent.RecentStatus;
import com.zalrebex.project.core.model.recent.ZangiRecent;

public abstract class ZangiInviteSession extends SignallingSession {
    /**
     * Written only by setState. mEventAdded and the two group flags are only ever set true, so
     * together they record what has happened during this session rather than its current state.
     */
    private boolean mEvenInProgress;
    private boolean mEventIncoming;
    private boolean mEventAdded;
    private boolean mEventIncomingGroup;
    private boolean mEventOutGoingGroup;

    public enum InviteState {
		NONE,
		INCOMING,
		IN_PROGRESS,
		ANSWERING,
		REMOTE_RINGING,
		EARLY_MEDIA,
		IN_CALL,
		TERMINATED,
		INCOMING_GROUP_CALL,
        OUTGOING_GROUP_CALL
    }
    
    public enum ScreenOutGoingState {
        NONE,
        RINGING
    }

    private String dialNumber;
    private String contactName;
    private String contactNumber;
    private String contactEmail = "";
    private boolean isVideoOn = false;

    private boolean isBackTerminationCall;
    private long startRelativeTime;
    
    /**
     * Starts as NONE and changes only through setScreenOutGoingState or subclasses.
     */
    protected ScreenOutGoingState outGoingScreenState = ScreenOutGoingState.NONE;

	private final ZangiDeviceInfo mRemoteDeviceInfo = new ZangiDeviceInfo();
	protected ZangiMediaType mMediaType;
	protected boolean mLocalHold;
	protected boolean mRemoteHold;
	protected InviteState mState = InviteState.NONE;


    public String getContactEmail() {
        return contactEmail;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getDialNumber() {
        return dialNumber;
    }

    public ZangiMediaType getMediaType() {
        return mMediaType;
    }

    public ScreenOutGoingState getOutGoingScreenState() {
        return outGoingScreenState;
    }

    public ZangiDeviceInfo getRemoteDeviceInfo() {
        return mRemoteDeviceInfo;
    }

    public long getStartRelativeTime() {
        return startRelativeTime;
    }

    public InviteState getState() {
        return mState;
    }

    /**
     * A session counts as active once it leaves NONE and until it is TERMINATED, so INCOMING and
     * every other state count as active.
     */
    public boolean isActive() {
        return ((mState != InviteState.NONE) && (mState != InviteState.TERMINATED));
    }

    public boolean isBackTerminationCall() {
        return isBackTerminationCall;
    }

    public boolean isGroupCallIncoming() {
        return mEventIncomingGroup;
    }

    public boolean isIncoming() {
        return mEventIncoming;
    }

    public boolean isLocalHeld() {
        return mLocalHold;
    }

    public boolean isRemoteHeld() {
        return mRemoteHold;
    }
    
    public boolean isVideoOn() {
        return isVideoOn;
    }

    public void setBackTerminationCall(boolean backTerminationCall) {
        this.isBackTerminationCall = backTerminationCall;
    }

    public void setContactEmail(String contactEmail) {
        this.contactEmail = contactEmail;
    }

    /**
     * A name equal to the dial number is ignored and the previous name is kept, so a raw number is
     * never stored as the contact name.
     */
    public void setContactName(String contactName) {
        if(!contactName.equals(dialNumber)) {
            this.contactName = contactName;
        }
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setDialNumber(String dialNumber) {
        this.dialNumber = dialNumber;
    }

    public void setLocalHold(boolean localHold) {
        this.mLocalHold = localHold;
    }

    public void setRemoteHold(boolean remoteHold) {
        this.mRemoteHold = remoteHold;
    }
    
    public void setScreenOutGoingState(ScreenOutGoingState screenOutGoingState) {
        this.outGoingScreenState = screenOutGoingState;
    }

    public void setStartRelativeTime(long startRelativeTime) {
        this.startRelativeTime = startRelativeTime;
    }

    public void setState(InviteState state) {
        mState = state;
        // Every state change, whatever the state, writes -1 under TIMER_VALUE in the configuration
        // service.
        ZangiEngine.getInstance().getConfigurationService().putLong("TIMER_VALUE", -1,true);

        // The recent entry's display number is refreshed from the dial number on each call, so the
        // dial number should be set before the first state change.
        ZangiRecent zangiRecent = getZangiRecent();
        zangiRecent.setDisplayNumber(getDialNumber());

        switch (state) {
            case INCOMING:
                mEventIncoming = true;
                break;
            // Reaching IN_CALL sets mEventAdded, which makes a later TERMINATED record an end time
            // instead of a missed status. The relative start time uses elapsedRealtime, which is
            // monotonic and unaffected by wall-clock changes.
            case IN_CALL:
                mEvenInProgress = false;
                mEventAdded = true;
                setStartRelativeTime(SystemClock.elapsedRealtime());
                // One-to-one calls get a wall-clock start time and INCOMING or OUTGOING, depending
                // on whether INCOMING was seen earlier. Group calls get a group status, with
                // incoming taking precedence, and their start time is not set here.
                if(!mEventIncomingGroup && !mEventOutGoingGroup) {
                    zangiRecent.setStartTime(System.currentTimeMillis());
                    RecentStatus status = mEventIncoming ? RecentStatus.INCOMING : RecentStatus.OUTGOING;
                    zangiRecent.setStatus(status);
                } else {
                    RecentStatus status = mEventIncomingGroup ? RecentStatus.GROUP_INCOMING : RecentStatus.GROUP_OUTGOING;
                    zangiRecent.setStatus(status);
                }
                break;
            case IN_PROGRESS:
                mEventIncoming = false;
                mEvenInProgress = true;
                zangiRecent.setStatus(RecentStatus.OUTGOING);
                break;
            // Example: INCOMING then TERMINATED without IN_CALL marks the entry MISSED. INCOMING,
            // IN_CALL, TERMINATED sets the end time (unless it is a conference call) and leaves
            // the status INCOMING. An outgoing call that never connects matches neither branch and
            // stays OUTGOING.
            case TERMINATED:
                if (mEventAdded) {
                    if (!zangiRecent.isConferenceCall()) {
                        zangiRecent.setEndTime(System.currentTimeMillis());
                    }
                } else {
                    if (mEventIncoming) {
                        zangiRecent.setStatus(RecentStatus.MISSED);
                    } else if (mEventIncomingGroup) {
                        zangiRecent.setStatus(RecentStatus.MISSED_GROUP_CALL);
                    }
                }
                break;
            case INCOMING_GROUP_CALL:
                // Clearing mEventIncoming keeps a later IN_CALL or TERMINATED from treating this
                // as a one-to-one incoming call.
                mEventIncoming = false;
                mEventIncomingGroup = true;
                zangiRecent.setStatus(RecentStatus.GROUP_INCOMING);
                break;
            case OUTGOING_GROUP_CALL:
                mEventIncoming = false;
                mEventOutGoingGroup = true;
                // An outgoing group call is marked plain OUTGOING here and becomes GROUP_OUTGOING
                // only on reaching IN_CALL.
                zangiRecent.setStatus(RecentStatus.OUTGOING);
                break;
            // NONE is handled the same way as IN_PROGRESS.
            case NONE:
                mEventIncoming = false;
                mEvenInProgress = true;
                zangiRecent.setStatus(RecentStatus.OUTGOING);
                break;
            // ANSWERING, REMOTE_RINGING and EARLY_MEDIA have no case of their own and reach this
            // branch.
            default:
                zangiRecent.setStatus(RecentStatus.FAILED);
                break;
        }
        
    }

    public void setVideoOn(boolean isVideoOn) {
        this.isVideoOn = isVideoOn;
    }
}
