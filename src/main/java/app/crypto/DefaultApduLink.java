package app.crypto;

/**
 * Parameter set with the default link type.
 */
public final class DefaultApduLink extends ResultBase {
	
	public DefaultApduLink() {
		// Fixes the link type to the default.
		super(EventType.DEFAULT);
	}
	
}
