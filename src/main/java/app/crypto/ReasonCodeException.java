package app.crypto;

/**
 *	Checked exception carrying a reason code.
 */
public class ReasonCodeException extends Exception {
	
	/**
	 * Holds the reason big-endian in two bytes.
	 */
	private byte[] reasonBuffer = ByteBlockFactory.createByteArray(
		(short)2,(byte)1
	);

	/**
	 * @param reason the reason code.
	 */
	public ReasonCodeException(short reason) {
		ByteUtil.writeShort(reasonBuffer, (short)0, reason);
	}
	
	/**
	 * @return the reason code.
	 */ 
	public short getReason() {
		return (short) ByteUtil.readShort(reasonBuffer, (short)0);
	}
	
	/**
	 * @param reason the reason code.
	 */	
	public void setReason(short reason) {
		// Writes the high byte, then the low byte, in the same layout as the constructor.
		ByteUtil.fillBytes(reasonBuffer, (short)0,
			(short)1,
			(byte)(reason >>> 8));

		ByteUtil.fillBytes(reasonBuffer, (short)1,
			(short)1,
			(byte)(reason));
	}

	/**
	 * Throw a new reason code exception.
	 * @param sw the reason code.
	 * @exception ReasonCodeException with the reason code input.
	 */
	public static void throwReason(short sw) throws ReasonCodeException {
		throw new ReasonCodeException(sw);
	}

}
