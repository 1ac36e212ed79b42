package app.crypto;

/**
 * A public key of the card runtime.
 */
public interface CardPublicKey extends StateQuery {
}
