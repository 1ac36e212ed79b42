package settings;

/**
 * Settings of a connection.
 */
public interface ConnectionSettings {

    /**
     * The options a credential is used with; nothing reads a member yet.
     */
    interface Options {
    }
}
