package app.crypto;

/**
 * A configuration with the default parameter set.
 */
public final class DefaultConfig extends ParameterSet {

    public DefaultConfig() {
        super(CommandType.Defaults.DEFAULT);
    }
}
