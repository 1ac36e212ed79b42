package app.crypto;

/**
 * Status exception with reason codes 1 to 5.
 */
public class IsoStatusException extends CardStatusException {
		
	public static final short ILLEGAL_VALUE = 1;

	public static final short UNINITIALIZED_KEY = 2;

	public static final short NO_SUCH_ALGORITHM = 3;

	public static final short INVALID_INIT = 4;
	
	public static final short ILLEGAL_USE = 5;

	/**
	 * @param sw the status word.
	 */
	public IsoStatusException(short sw) {
		super(sw);
	}
	
	/**
	 * Throw a new status word exception.
	 * @param sw the status word to throw.
	 * @exception IsoStatusException with the reason code input.
	 */
	public static void throwStatus(short sw) {
		// Always throws, so nothing after a call to this runs.
		throw new IsoStatusException(sw);
	}
	
}
