/*
 * Holds the text of a failure. getMessage and toString both return that same string.
 */
package transport.protocol.api;

/**
 * Why an advertiser or discoverer failed.
 */
public class ProtocolError {
    private final String message;

    public ProtocolError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
