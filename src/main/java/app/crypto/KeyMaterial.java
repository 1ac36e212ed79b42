package app.crypto;

/**
 * The keys of a {@link SecureChannel}; nothing reads a member yet.
 */
public interface KeyMaterial {
}
