/*
 * Wraps a RegistrationSession as the signalling session used for registration. It forwards start,
 * reconnect, stop and unregister to that session and reflects their outcomes in the connection
 * state and a first-time-started flag.
 */
package com.zalrebex.project.core.signal;

import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.wrapper.RegistrationSession;
import com.zalrebex.project.core.wrapper.RtmpSession;

public class ZangiRegistrationSession extends SignallingSession {

	private static final String TAG = ZangiRegistrationSession.class.getCanonicalName();
	
	
	private final RegistrationSession mSession = new RegistrationSession();
    /**
     * True only after a successful start. A successful stop or any unregister call clears it.
     */
    private boolean firstTimeStarted = false;

	@Override
	protected RtmpSession getSession() {
		return mSession;
	}

    public boolean isFirstTimeStarted() {
        return firstTimeStarted;
    }

    /**
     * A failed reconnect moves the connection state to TERMINATED. A successful one leaves the
     * state unchanged here.
     */
    public boolean reconnect(int port) {
		boolean success = mSession.reconnect(port);
		if (!success) {
			setConnectionState(ConnectionState.TERMINATED);
		}
		return success;
    }

	public boolean start(String rtmfsHost, int rtmfsPort, String udid, String sipUrl, String rtmfsUsername, String rtmfsPassword, String deviceToken, int RTMFP_VIDEO_WIDTH, int RTMFP_VIDEO_HEIGHT, boolean visible, boolean shouldReceiveJoinPush, boolean bgMode){
		boolean success = mSession.start(rtmfsHost, rtmfsPort, udid, sipUrl, rtmfsUsername, rtmfsPassword, RTMFP_VIDEO_WIDTH, RTMFP_VIDEO_HEIGHT, visible, shouldReceiveJoinPush, bgMode);
        // A failed start also clears the flag, since it takes the start result directly.
        firstTimeStarted = success;
        return success;
    }

	public boolean stop() {
        boolean success = mSession.stop();
        if (success) {
            setConnectionState(ConnectionState.TERMINATED);
            firstTimeStarted = false;
        }
        return success;
    }
	
	public boolean unregister(boolean destroy){
		firstTimeStarted = false;
		// The flag is cleared and TERMINATING is set before the wrapped call, whatever its result.
		setConnectionState(ConnectionState.TERMINATING);
        return mSession.unRegister(destroy);
	}

	@Override
	public int compareTo(SignallingSession another) {
		// Every pair of sessions compares as equal.
		return 0;
	}

	@Override
	public ZangiRecent getZangiRecent() {
		return null;
	}
}
