package app.crypto;

/**
 * Status exception for security failures.
 */
public class SecurityStatusException extends CardStatusException {

	public static final short STATUS_UNAVAILABLE = 1;
	
	/**
	 * @param sw the status word.
	 */
	public SecurityStatusException(short sw) {
		super(sw);
	}
	
	/**
	 * @param sw the status word.
	 * @exception SecurityStatusException with the input status word.
	 */
	public static void throwUnavailable(short sw) throws SecurityStatusException {
		// Always throws the given status word, not STATUS_UNAVAILABLE.
		throw new SecurityStatusException(sw);
	}

}
