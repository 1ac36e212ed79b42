package app.crypto;

/**
 * Key operations addressed by FixedBytes handles; most calls return a handle for use in later
 * calls and may throw KeyLengthException.
 */
public interface ApduProcessor {

    /**
     * Processes the key with the given handle.
     *
     * @param handle          key handle
     * @param responseHandler response handler
     * @return resulting handle
     */
    FixedBytes process(final FixedBytes handle, final ApduResponseCallback responseHandler) throws KeyLengthException;

    /**
     * Processes the key with the given handle, together with the given data.
     *
     * @param handle          key handle
     * @param responseHandler response handler
     * @param data            data block
     * @param offset          offset to read data from
     * @param length          length of passed data
     * @return resulting handle
     */
    FixedBytes processWithData(final FixedBytes handle, final ApduResponseCallback responseHandler, final byte[] data, final short offset, final byte length) throws KeyLengthException;

    /**
     * Fetches the result for the key with the given handle.
     *
     * @param handle key handle
     * @return operation result
     */
    SecureResult fetchResult(final FixedBytes handle) throws KeyLengthException;

    /**
     * Starts processing.
     */
    void begin();

    /**
     * Wraps using the given key wrapper.
     */
    SecureResult wrap(final KeyWrapper keyWrapper);

    /**
     * Unwraps using the given key wrapper.
     */
    SecureResult unwrap(final KeyWrapper keyWrapper) throws KeyLengthException;

    /**
     * Ends processing.
     */
    void end();

    /**
     * Creates a handle from the given data.
     *
     * @param data   blob
     * @param offset blob offset
     * @param flags  flags
     * @return handle
     */
    FixedBytes createHandle(final byte[] data, final short offset, final byte flags);

    /**
     * Extracts the cipher state for the given handle.
     *
     * @param handle key handle
     * @return Cipher instance
     */
    AbstractCipher extract(final FixedBytes handle);

    /**
     * Selects the processing mode for later calls; which byte values are accepted is left to the
     * implementation.
     */
    void setMode(final byte mode);
}
