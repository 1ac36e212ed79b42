package app.crypto;

/**
 *	Reads and writes values in byte arrays.
 */
public interface BufferAccessor extends Endpoint {
		
	/**
	 * @param buf source array.
	 * @param offset offset in <code>buf</code>.
	 * @return the value read.
	 */
	public short readShortUnsigned(byte[] buf, short offset) throws IsoStatusException;

	/**
	 * @param buf source array.
	 * @param offset offset in <code>buf</code>.
	 * @return the value read.
	 */
	public short readShort(byte[] buf, short offset) throws IsoStatusException;

	/**
	 * @param inputBuf the array.
	 * @param inputOffset offset in <code>inputBuf</code>.
	 * @param length number of bytes.
	 */
	public void writeBytes(byte[] inputBuf, short inputOffset, short length)
		throws IsoStatusException;

	/**
	 * @param outputBuf the array.
	 * @param outputOffset offset in <code>outputBuf</code>.
	 * @param length number of bytes.
	 */
	public void writeBytesCopy(byte[] outputBuf, short outputOffset, short length)
		throws IsoStatusException;

}
