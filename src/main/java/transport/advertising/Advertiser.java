/*
 * Adds retrying to a wrapped BaseAdvertiser while presenting itself as a BaseAdvertiser. Start and
 * stop requests go to a RetryHandler, which performs each attempt through tryStart or tryStop on
 * the executor using ProtocolManager.DEFAULT_BACKOFF. The delegate's callbacks come back here,
 * update the retry handler, and are forwarded to the registered listener with this wrapper as the
 * source.
 */
package transport.advertising;

import transport.protocol.api.BaseAdvertiser;
import transport.protocol.api.ProtocolError;
import transport.util.RetryHandler;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Wraps a BaseAdvertiser with retries.
 */
public class Advertiser
        implements BaseAdvertiser, BaseAdvertiser.Listener {

    private final BaseAdvertiser delegate;
    private final RetryHandler retryHandler;

    private UUID uuid;
    private BaseAdvertiser.Listener listener;

    public Advertiser(BaseAdvertiser delegate, Executor executor) {
        this.delegate = delegate;
        // Registering as the delegate's listener lets its started and stopped events reach the
        // retry handler.
        delegate.setListener(this);
        retryHandler = new RetryHandler(
                bt -> onStartRetry(bt),
                bt -> onStopRetry(bt),
                ProtocolManager.DEFAULT_BACKOFF,
                executor
        );
    }

    /**
     * Attempt numbers above 1 are logged as retries, and nothing is started while uuid is still
     * null.
     */
    private void tryStart(int bt) {

        if (bt > 1) {
            System.out.println(new Date() + ": Retrying to start advertiser (attempt #" + bt + ": " + delegate);
        }

        if (uuid != null) {
            delegate.startAdvertising(uuid);
        }
    }

    private void tryStop(int bt) {

        if (bt > 1) {
            System.out.println(new Date() + ": Retrying to stop advertiser (attempt #" + bt + ": " + delegate);
        }
        delegate.stopAdvertising();
    }

    private void onStartRetry(int attempt) {
        tryStart(attempt);
    }

    private void onStopRetry(int attempt) {
        tryStop(attempt);
    }

    @Override
    public void onError(BaseAdvertiser advertiser, ProtocolError error) {
        // The listener has no null check, so setListener must be called before the delegate
        // reports any event.
        listener.onError(this, error);
    }

    @Override
    public void onStopped(BaseAdvertiser advertiser) {
        retryHandler.stopped();
        listener.onStopped(this);
    }

    @Override
    public void stopAdvertising() {
        retryHandler.stop();
    }

    @Override
    public void setListener(BaseAdvertiser.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void startAdvertising(UUID uuid) {
        this.uuid = uuid;
        retryHandler.start();
    }

    @Override
    public void onStarted(BaseAdvertiser advertiser) {
        retryHandler.started();
        listener.onStarted(this);
    }
}
