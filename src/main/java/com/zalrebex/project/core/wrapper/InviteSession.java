/*
 * Forwards the invite-level actions of a session (accept, reject, close and several hangup
 * variants) to ProjectWrapper, using the id from getId. A push flag is kept in an AtomicBoolean so
 * a value set on one thread is seen on others. accept and reject read that flag, so setFromPush
 * must run before them for it to take effect. Each action method returns true whatever the wrapper
 * reports, and the close and hangup methods only log the returned count.
 */
package com.zalrebex.project.core.wrapper;

import com.zalrebex.project.core.signal.ZangiInviteSession;
import com.zalrebex.project.core.utils.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class InviteSession extends RtmpSession {
    private AtomicBoolean mFromPush = new AtomicBoolean(false);

    /**
     * Copies the id and push flag into locals before handing off to the invite handler thread, so
     * the handler gets the values as they were at call time. Returning true means only that the
     * hand-off happened.
     */
    public boolean accept(final String audioCodecs, final String videoCodecs, final String ipAddress) {
        final String id = this.getId();
        final boolean isFromPush = mFromPush.get();
        ProjectWrapper.InviteHandlerThread.getHandler().acceptCallHandler(audioCodecs, videoCodecs, id, ipAddress, isFromPush);
        return true;
    }

    public boolean closeCall() {
        Log.i("InviteSession", "InviteSession closeCall");
        int count = ProjectWrapper.closeCall_(getId());
        Log.i("InviteSession", "InviteSession closeCall return value" + count);
        return true;
    }

    public boolean closeCallWoUi() {
        Log.i("InviteSession", "InviteSession closeCallWoUi");
        int count = ProjectWrapper.closeCallWoUi(getId());
        Log.i("InviteSession", "InviteSession closeCallWoUi return value" + count);

        return true;
    }

    public boolean hangup(final ZangiInviteSession.InviteState mState) {
        Log.i("InviteSession", "InviteSession hangup");
        int count = ProjectWrapper.hangupCall_(getId(), mState);
        Log.i("InviteSession", "InviteSession hangup return value" + count);

        return true;
    }

    public boolean hangupAnswering(final ZangiInviteSession.InviteState mState) {
        Log.i("InviteSession", "InviteSession hangupAnswering");
        int count  = ProjectWrapper.hangupAnsweringCall(getId(), mState);
        Log.i("InviteSession", "InviteSession hangupAnswering return value" + count);
        return true;
    }

    public boolean hangupCallResult(final ZangiInviteSession.InviteState mState) {
        Log.i("InviteSession", "InviteSession hangupCallResult");

        int count = ProjectWrapper.hangupCallResult(getId(), mState);
        Log.i("InviteSession", "InviteSession hangupCallResult return value" + count);
        return true;
    }

    /**
     * Unlike the other hangup methods, this one neither keeps nor logs the wrapper's return value.
     */
    public boolean hangupFake(final ZangiInviteSession.InviteState mState) {
        Log.i("InviteSession", "InviteSession hangupFake");

        ProjectWrapper.hangupFakeCall(getId(), mState);
        return true;
    }

    public boolean isFromPush() {
        return mFromPush.get();
    }

    /**
     * Sends the push flag's value at this moment to declineCall_, together with the session id.
     */
    public boolean reject() {
        ProjectWrapper.declineCall_(getId(), mFromPush.get());
        return true;
    }

    public void setFromPush(boolean mFromPush) {
        this.mFromPush.set(mFromPush);
    }
}
