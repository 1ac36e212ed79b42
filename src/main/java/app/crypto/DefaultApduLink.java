package app.crypto;

/**
 * Parameter set with the default link type.
 */
public final class DefaultApduLink extends ParameterSet {
	
	public DefaultApduLink() {
		// Fixes the link type to the default.
		super(KeyEventData.LinkType.DEFAULT);
	}
	
}
