package com.zalrebex.project.core.media.audio;

/**
 * Where the call's audio goes, for its listeners.
 */
public interface ZangiMediaRoutingObservable {
    void addMediaRoutingListener(ZangiMediaRoutingListener listener);

    void removeMediaRoutingListener(ZangiMediaRoutingListener listener);
}
