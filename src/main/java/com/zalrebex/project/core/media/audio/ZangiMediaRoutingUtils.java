/*
 * The listeners sit in a CopyOnWriteArraySet, so one added twice is held once, and each notify
 * loop walks a snapshot, letting listeners be added or removed meanwhile, even from inside a
 * callback.
 */
package com.zalrebex.project.core.media.audio;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the media routing listeners and tells each of them where the audio was routed.
 */
public class ZangiMediaRoutingUtils implements ZangiMediaRoutingObservable {
    private final Set<ZangiMediaRoutingListener> routingListeners = new CopyOnWriteArraySet<>();

    @Override
    public void addMediaRoutingListener(ZangiMediaRoutingListener listener) {
        routingListeners.add(listener);
    }

    @Override
    public void removeMediaRoutingListener(ZangiMediaRoutingListener listener) {
        routingListeners.remove(listener);
    }

    public void notifyAudioRoutedToBluetooth() {
        // Each listener is called in turn on the caller's thread; one that throws stops the ones
        // after it.
        for (ZangiMediaRoutingListener l : routingListeners) {
            l.audioRoutedToBluetooth();
        }
    }

    public void notifyAudioRoutedToHeadset() {
        for (ZangiMediaRoutingListener l : routingListeners) {
            l.audioRoutedToHeadset();
        }
    }

    public void notifyAudioRoutedToSpeakerPhone() {
        for (ZangiMediaRoutingListener l : routingListeners) {
            l.audioRoutedToSpeakerPhone();
        }
    }
}
