package transport.protocol.api;

import java.util.concurrent.Executor;

/**
 * A discovery medium: its advertiser and its discoverer, run on an executor.
 */
public interface Protocol {
    BaseDiscoverer getDiscoverer();

    BaseAdvertiser getAdvertiser();

    void setExecutor(Executor executor);
}
