package app.crypto;

/**
 * A configuration with the default parameter set.
 */
public final class DefaultConfig extends ResultBase {

    public DefaultConfig() {
        super(EventType.DEFAULT);
    }
}
