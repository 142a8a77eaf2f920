/*
 * Starts and stops discovery; the started, stopped and error outcomes come back through the
 * listener that was set.
 */
package transport.protocol.api;

/**
 * Looks for advertising peers.
 */
public interface BaseDiscoverer {

    interface Listener {
        void onStarted(BaseDiscoverer discoverer);

        void onStopped(BaseDiscoverer discoverer);

        void onError(BaseDiscoverer discoverer, ProtocolError error);
    }

    void startDiscovery();

    void stopDiscovery();

    void setListener(Listener listener);
}
