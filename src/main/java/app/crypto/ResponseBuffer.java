package app.crypto;

/**
 * Where a {@link SecureChannel} collects its response; nothing reads a member yet.
 */
public interface ResponseBuffer {
}
