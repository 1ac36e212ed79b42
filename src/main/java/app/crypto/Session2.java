package app.crypto;

/**
 * A public key of the card runtime.
 */
public interface Session2 extends StateQuery {
}
