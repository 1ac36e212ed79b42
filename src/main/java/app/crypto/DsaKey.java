package app.crypto;

/**
 * A key over DSA domain parameters.
 */
public interface DsaKey {
}
