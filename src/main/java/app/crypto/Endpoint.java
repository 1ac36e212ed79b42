package app.crypto;

/**
 * A private key of the card runtime.
 */
public interface Endpoint extends StateQuery {
}
