/*
 * Reports link state, takes a message listener, and disconnects.
 */
package app.crypto;

public interface Connection {
    boolean isConnected();
    void setListener(ChannelMessage listener);

	void disconnect();
}
