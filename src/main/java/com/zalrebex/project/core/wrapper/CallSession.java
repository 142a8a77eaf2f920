/*
 * Places and controls one call, keyed by a string id. Each call action becomes a ProjectWrapper
 * call, and its int status counts as success only when it equals 0. Outgoing calls go through
 * callAudio or callAudioVideo, which use the isVoip flag to choose the VoIP entry point or the
 * regular one. The regular path looks up the dialled number in storage and may attach the user's
 * own profile details. Later actions such as hold, resume, DTMF, trying and fail all reuse the id
 * from getId, which both constructors set.
 */
package com.zalrebex.project.core.wrapper;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.contact.Profile;
import com.zalrebex.project.core.signal.ZangiInviteSession;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallSession extends InviteSession {
    public static final int AUDIO_FRAME_COUNT = 2;

    private boolean isConference;

    private boolean initializedByMy;

    private boolean isVoip = false;

    /**
     * Public atomic flag that starts false (open), so several threads can read it or set it once
     * with compareAndSet without extra locking.
     */
    public AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * Uses a fresh random UUID string as the call id; the other constructor adopts an id supplied
     * by the caller.
     */
    public CallSession() {
        super();
        mId = UUID.randomUUID().toString();
    }

    public CallSession(String callId) {
        super();
        mId = callId;
    }

    /**
     * Static, so a call can be ended by its id alone without holding a session object.
     */
    public static void hangup(String callId) {
        ProjectWrapper.hangupCall(callId);
    }

    public static boolean reTrying() {
        int status = ProjectWrapper.reTrying();
        return status == 0;
    }

    public boolean isVoip() {
        return isVoip;
    }

    public void setIsVoip(boolean isVoip) {
        this.isVoip = isVoip;
    }



    /**
     * With isVoip set, email and profile fields are not sent and callVoip_ receives the "audio"
     * media type. Otherwise the three profile strings stay null unless the block below fills them,
     * so a callee with a synced profile gets null name and image. The result is true only for
     * status 0.
     */
    public boolean callAudio(String number, String audioCodecs, String videoCodecs, String ipAddress, int networkInterface, String email) {
        if (isVoip) {
            return ProjectWrapper.callVoip_(number, "audio", audioCodecs, 2, getId(), ipAddress, networkInterface) == 0;
        } else {
            ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(number, null);
            String myFirstName = null, myLastName = null, myImg = null;
            // Send own profile details only when the callee has no synced profile
            if (contactNumber == null || !contactNumber.isSyncProfile()) {
                Profile myProfile = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
                myFirstName = myProfile.getFirstName();
                myLastName = myProfile.getLastName();
                myImg = myProfile.getImg();

            }
            return ProjectWrapper.call_(number, "audio", audioCodecs, videoCodecs, 2, getId(), ipAddress, networkInterface, email, myFirstName, myLastName, myImg) == 0;
        }
    }

    /**
     * Does the same contact lookup and profile step as callAudio; on the regular path, videoGoing
     * only chooses the media type string, "video" or "audio".
     */
    public boolean callAudioVideo(String number, String audioCodecs, String videoCodecs, String ipAddress, int networkInterface, String email, boolean videoGoing) {
        if (isVoip) {
            return ProjectWrapper.callVoip_(number, "audio", audioCodecs, 2, getId(), ipAddress, networkInterface) == 0;
        } else {
            ContactNumber contactNumber = ZangiEngine.getInstance().getStorageService().getContactNumber(number, null);
            String myFirstName = null, myLastName = null, myImg = null;
            if (contactNumber == null || !contactNumber.isSyncProfile()) {
                Profile myProfile = ZangiEngine.getInstance().getZangiProfileService().getMyProfile();
                myFirstName = myProfile.getFirstName();
                myLastName = myProfile.getLastName();
                myImg = myProfile.getImg();
            }
            if (videoGoing) {
                return ProjectWrapper.call_(number, "video", audioCodecs, videoCodecs, 2, getId(), ipAddress, networkInterface, email, myFirstName, myLastName, myImg) == 0;
            } else {
                return ProjectWrapper.call_(number, "audio", audioCodecs, videoCodecs, 2, getId(), ipAddress, networkInterface, email, myFirstName, myLastName, myImg) == 0;
            }

        }
    }

    public boolean callFake(String phone, String audioCodecs, int networkInterface, int minigCount) {
        int status = ProjectWrapper.callFake(phone, "audio", "gsm", 2, getId(), networkInterface, minigCount);
        return status == 0;
    }

    /**
     * Passes the session's current invite state and whether the call had connected, together with
     * this session's id, and reports true only for status 0.
     */
    public boolean fail(ZangiInviteSession.InviteState mState, boolean connected) {
        int status = ProjectWrapper.failCall(mState, connected, getId());
        return status == 0;
    }

    /**
     * hold and resume share holdCall_ and differ only in the flag: true holds the call, false
     * resumes it.
     */
    public boolean hold() {
        int status = ProjectWrapper.holdCall_(getId(), true);
        return status == 0;
    }

    public boolean isConference() {
        return isConference;
    }

    public boolean isInitializedByMy() {
        return initializedByMy;
    }

    public boolean resume() {
        int status = ProjectWrapper.holdCall_(getId(), false);
        return status == 0;
    }

    public boolean sendDTMF(String dtmf) {
        int status = ProjectWrapper.sendDtmf(getId(), dtmf);
        return status == 0;
    }

    public void setConference(boolean isConference) {
        this.isConference = isConference;
    }

    public void setInitializedByMy(boolean initializedByMy) {
        this.initializedByMy = initializedByMy;
    }

    public boolean trying(String audioCodecs, String videoCodecs, String ipAddress) {
        int status = ProjectWrapper.trying_(getId(), audioCodecs, videoCodecs, ipAddress);
        return status == 0;
    }

    /**
     * Static overload for when only a call id is at hand; the instance version passes getId()
     * instead.
     */
    public static boolean trying(String audioCodecs, String videoCodecs, String ipAddress, String callId) {
        int status = ProjectWrapper.trying_(callId, audioCodecs, videoCodecs, ipAddress);
        return status == 0;
    }

}
