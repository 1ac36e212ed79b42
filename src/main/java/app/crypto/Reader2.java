package app.crypto;

/**
 * A key over DSA domain parameters.
 */
public interface Reader2 {
}
