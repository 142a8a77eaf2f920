package transport.protocol;

/**
 * The kinds of frame on a link; the ordinal is the frame's first byte.
 */
public enum ConnectionMessageType {
    TRANSFER_START,
    DATA,
    CLOSE_REQUEST,
    CLOSE_ANNOUNCE,
    CLOSE_ACKNOWLEDGE
}
