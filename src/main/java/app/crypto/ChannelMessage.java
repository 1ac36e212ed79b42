package app.crypto;

/**
 * Listens to a connection's state.
 */
public interface ChannelMessage {
    /**
     * connected is true when the connection came up and false when it went down.
     */
    void onConnectionChanged(boolean connected);
}
