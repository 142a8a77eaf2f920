/*
 * Wraps a Protocol so that its advertiser and discoverer come back as retrying proxies. It builds
 * one Advertiser and one Discoverer at construction and returns those same instances on every
 * call.
 */
package transport.advertising;

import transport.protocol.api.BaseAdvertiser;
import transport.protocol.api.BaseDiscoverer;
import transport.protocol.api.Protocol;
import transport.util.Backoff;

import java.util.concurrent.Executor;

/**
 * Allows to create retry-enabled proxies for Advertiser and Discoverer.
 */
public class ProtocolManager implements Protocol {

    public static final Backoff.Parameters DEFAULT_BACKOFF = new Backoff.Parameters(5.0, 1.5, 60.0);

    private final Protocol advertiserFactory;

    private final Advertiser advertiser;
    private final Discoverer discoverer;

    public ProtocolManager(
            Protocol advertiserFactory,
            Executor executor) {

        this.advertiserFactory = advertiserFactory;
        // The executor is set before getAdvertiser and getDiscoverer are called.
        advertiserFactory.setExecutor(executor);

        this.advertiser = new Advertiser(advertiserFactory.getAdvertiser(), executor);
        this.discoverer = new Discoverer(advertiserFactory.getDiscoverer(), executor);
    }

    @Override
    public BaseDiscoverer getDiscoverer() {
        return discoverer;
    }

    @Override
    public BaseAdvertiser getAdvertiser() {
        return advertiser;
    }

    @Override
    public void setExecutor(Executor executor) {
        // Only the wrapped protocol gets the new executor, and the proxies keep the one given at
        // construction.
        advertiserFactory.setExecutor(executor);
    }
}
