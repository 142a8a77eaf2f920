package transport.protocol.api;

import java.util.UUID;

/**
 * Makes this device visible to peers under its id.
 */
public interface BaseAdvertiser {

    interface Listener {
        void onStarted(BaseAdvertiser advertiser);

        void onStopped(BaseAdvertiser advertiser);

        void onError(BaseAdvertiser advertiser, ProtocolError error);
    }

    void startAdvertising(UUID uuid);

    void stopAdvertising();

    void setListener(Listener listener);
}
