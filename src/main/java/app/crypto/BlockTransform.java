/*
 * Declares a signature algorithm as abstract operations. initialize and processUnsupported take a
 * key and a mode byte, update takes data, and sign and verify take a last range along with an
 * output or a signature range. Every operation except getAlgorithm may throw IsoStatusException.
 */
package app.crypto;

/**
 * A signature algorithm of the card runtime.
 */
public abstract class BlockTransform {

    public abstract void initialize(StateQuery key, byte mode) throws IsoStatusException;

    public abstract void processUnsupported(StateQuery key, byte mode, byte[] input, short inputOffset, short inputLength)
            throws IsoStatusException;

    public abstract short getSignatureLength() throws IsoStatusException;

    public abstract byte getAlgorithm();

    public abstract void update(byte[] buffer, short offset, short length) throws IsoStatusException;

    public abstract short sign(byte[] buffer, short offset, short length, byte[] output, short outputOffset)
            throws IsoStatusException;

    public abstract boolean verify(byte[] buffer, short offset, short length, byte[] signature, short signatureOffset,
            short signatureLength) throws IsoStatusException;
}
