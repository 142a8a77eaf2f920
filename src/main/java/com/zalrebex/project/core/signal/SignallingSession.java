package com.zalrebex.project.core.signal;

import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.wrapper.RtmpSession;

import java.util.Observable;

/**
 * Base of the registration and call sessions: the native session behind it, its id, the remote
 * party, its direction and its connection state. Observers hear of changes through
 * setChangedAndNotifyObservers.
 */
public abstract class SignallingSession extends Observable implements Comparable<SignallingSession> {

    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    protected ConnectionState mConnectionState = ConnectionState.NONE;
    private String mRemotePartyUri;
    private boolean mOutgoing;
    private int mRefCount = 1;

    protected abstract RtmpSession getSession();

    public abstract ZangiRecent getZangiRecent();

    public String getId() {
        return getSession().getId();
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public void setConnectionState(ConnectionState state) {
        mConnectionState = state;
    }

    public boolean isConnected() {
        return mConnectionState == ConnectionState.CONNECTED;
    }

    public String getRemotePartyUri() {
        return mRemotePartyUri;
    }

    public void setRemotePartyUri(String remotePartyUri) {
        mRemotePartyUri = remotePartyUri;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public void setOutgoing(boolean outgoing) {
        mOutgoing = outgoing;
    }

    /**
     * Drops one reference; the session that nobody holds any more is terminated.
     */
    public synchronized void decRef() {
        if (mRefCount > 0 && --mRefCount == 0) {
            setConnectionState(ConnectionState.TERMINATED);
        }
    }

    protected void setChangedAndNotifyObservers(Object data) {
        setChanged();
        notifyObservers(data);
    }
}
