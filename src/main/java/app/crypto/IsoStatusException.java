package app.crypto;

/**
 * Status exception with reason codes 1 to 5.
 */
public class IsoStatusException extends CardStatusException {
		
	public static final short STATUS_NO_DATA = 1;

	public static final short STATUS_BAD_LENGTH = 2;

	public static final short STATUS_BAD_OFFSET = 3;

	public static final short STATUS_UNSUPPORTED = 4;
	
	public static final short STATUS_WRONG_STATE = 5;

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
	public static void throwStatus2(short sw) {
		// Always throws, so nothing after a call to this runs.
		throw new IsoStatusException(sw);
	}
	
}
