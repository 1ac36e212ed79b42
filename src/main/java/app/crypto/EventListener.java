package app.crypto;

/**
 * Told when something happens; the value may be null.
 */
public interface EventListener<T> {
    /**
     * Implementations must accept a null value.
     */
    void onEvent(T value);
}
