package app.crypto;

/**
 * A block cipher in a chaining mode, as TlvCodec drives it.
 */
public interface BlockCipher {
    /**
     * Processes whole blocks, carrying the chaining state on.
     * @return the number of bytes written.
     */
    short processBlocks(byte[] input, short inputOffset, short length, byte[] output, short outputOffset);

    /**
     * Processes whole blocks like processBlocks.
     * @return the number of bytes written.
     */
    short processRemainder(byte[] input, short inputOffset, short length, byte[] output, short outputOffset);
}
