/*
 * Wraps a medium's BaseDiscoverer and makes itself that delegate's only listener. Start and stop
 * requests go through a RetryHandler built from the delegate's startDiscovery and stopDiscovery
 * calls, ProtocolManager.DEFAULT_BACKOFF and the executor. The delegate's onStarted and onStopped
 * report back to that handler. Every event reaches the outside listener with this wrapper, not the
 * delegate, as its source.
 */
package transport.advertising;

import transport.protocol.api.BaseDiscoverer;
import transport.protocol.api.ProtocolError;
import transport.util.RetryHandler;

import java.util.concurrent.Executor;

/**
 * The counterpart of Advertiser: starts and stops the medium's discoverer, retrying until it
 * reports that it did.
 */
public class Discoverer implements BaseDiscoverer, BaseDiscoverer.Listener {

    private final BaseDiscoverer delegate;
    private final RetryHandler retryHandler;
    private BaseDiscoverer.Listener listener;

    public Discoverer(BaseDiscoverer delegate, Executor executor) {
        this.delegate = delegate;
        // The delegate's listener is replaced here, so its events reach the outside listener only
        // through this object.
        delegate.setListener(this);
        retryHandler = new RetryHandler(attempt -> delegate.startDiscovery(), attempt -> delegate.stopDiscovery(),
                ProtocolManager.DEFAULT_BACKOFF, executor);
    }

    @Override
    public void startDiscovery() {
        retryHandler.start();
    }

    @Override
    public void stopDiscovery() {
        retryHandler.stop();
    }

    @Override
    public void setListener(BaseDiscoverer.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onStarted(BaseDiscoverer discoverer) {
        // The retry handler learns that the start took effect before the outside listener hears of
        // it.
        retryHandler.started();
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    @Override
    public void onStopped(BaseDiscoverer discoverer) {
        retryHandler.stopped();
        if (listener != null) {
            listener.onStopped(this);
        }
    }

    @Override
    public void onError(BaseDiscoverer discoverer, ProtocolError error) {
        // Errors are only passed on; the retry handler is not told of them.
        if (listener != null) {
            listener.onError(this, error);
        }
    }
}
