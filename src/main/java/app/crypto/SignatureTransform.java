/*
 * Wraps a Bouncy Castle Signer chosen by a one-byte algorithm code. initialize must run first: it
 * binds the signer to a key for signing or verifying and sets the flag that every data operation
 * checks. Plain codes use update followed by sign or verify. Code -47 is a message-recovery mode
 * that uses signWithMessageLength, recover and verifyStoredSignature instead. sign, verify,
 * signWithMessageLength and verifyStoredSignature feed their own data and then reset the signer,
 * keeping the key but dropping buffered data.
 */
package app.crypto;

import java.lang.reflect.Field;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.SignerWithRecovery;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.crypto.signers.RSADigestSigner;

public class SignatureTransform extends BlockTransform {

    /**
     * recoveryMode is true only for code -47, initialized becomes true only in initialize, and
     * messageBuffer stays null until recover stores a signature.
     */
    public Signer signer;
    public StateQuery key;
    public byte algorithm;
    public boolean initialized;
    public boolean recoveryMode;
    public byte[] messageBuffer;

    /**
     * Codes -47 and 9 both build ISO 9796-2 with SHA-1, but only -47 turns on recovery mode. Code
     * 12 is ISO 9796-2 with RIPEMD-160; 10, 11 and 13 are RSADigestSigner with SHA-1, MD5 and
     * RIPEMD-160; 17 and 24 are ECDSA with SHA-1 and SHA-256. Any other code is reported as
     * NO_SUCH_ALGORITHM.
     */
    public SignatureTransform(final byte parameter) {
        this.algorithm = parameter;
        this.recoveryMode = false;
        switch (parameter) {
            case -47:
                signer = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest());
                recoveryMode = true;
                break;
            case 9:
                signer = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest());
                break;
            case 10:
                signer = new RSADigestSigner(new SHA1Digest());
                break;
            case 11:
                signer = new RSADigestSigner(new MD5Digest());
                break;
            case 12:
                signer = new ISO9796d2Signer(new RSAEngine(), new RIPEMD160Digest());
                break;
            case 13:
                signer = new RSADigestSigner(new RIPEMD160Digest());
                break;
            case 17:
                signer = new DSADigestSigner(new ECDSASigner(), new SHA1Digest());
                break;
            case 24:
                signer = new DSADigestSigner(new ECDSASigner(), new SHA256Digest());
                break;
            default:
                IsoStatusException.throwStatus(IsoStatusException.NO_SUCH_ALGORITHM);
        }
    }

    @Override
    public void initialize(final StateQuery key, final byte mode) throws IsoStatusException {
        if (key == null) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        if (!key.isInitialized()) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
        if (!(key instanceof KeyParametersHolder))
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
        signer.init(mode == 1, ((KeyParametersHolder) key).getKeyParameters());
        this.key = key;
        this.initialized = true;
    }

    /**
     * Always reports ILLEGAL_VALUE, whatever the arguments.
     */
    @Override
    public void processUnsupported(final StateQuery key, final byte mode, final byte[] input, final short inputOffset, final short inputLimit) throws IsoStatusException {
        IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
    }

    /**
     * Key size is taken in bits. RSA codes give the modulus length in bytes, for example 2048 bits
     * gives 256. ECDSA codes give 8 plus two field-sized values, for example 256 bits gives 8 + 64
     * = 72. Code -47 falls to the default and returns 0.
     */
    @Override
    public short getSignatureLength() throws IsoStatusException {

        if (!initialized) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        if (!key.isInitialized()) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);

        switch (algorithm) {
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return (short) (key.getSize() >> 3);
            case 17:
            case 24:
                return (short) (8 + ((key.getSize() << 1) >> 3));
            default:
                return 0;
        }
    }

    @Override
    public byte getAlgorithm() {
        return algorithm;
    }

    /**
     * Data fed here builds up in the signer until the next finishing call consumes it.
     */
    @Override
    public void update(final byte[] buffer, final short offset, final short length) throws IsoStatusException {
        if (!initialized) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        signer.update(buffer, (int) offset, (int) length);
    }

    /**
     * limit is passed to the signer as a byte count, not an end index, and output needs room for
     * the whole signature from outputOffset. CryptoException maps to ILLEGAL_USE and
     * DataLengthException to ILLEGAL_VALUE; the reset in finally runs whether signing succeeds or
     * fails.
     */
    @Override
    public short sign(final byte[] buffer, final short offset, final short limit, final byte[] output, final short outputOffset) throws IsoStatusException {
        if (recoveryMode) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
        if (!initialized) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        signer.update(buffer, (int) offset, (int) limit);
        try {
            final byte[] data_buffer = signer.generateSignature();
            ByteUtil.copyBytes(data_buffer, (short) 0, output, outputOffset, (short) data_buffer.length);
            return (short) data_buffer.length;
        } catch (CryptoException ex) {
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
            return -1;
        } catch (DataLengthException ex) {
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
            return -1;
        } finally {
            signer.reset();
        }
    }

    /**
     * The signature is copied into an array of exactly sigLength bytes because verifySignature
     * takes a whole array. The method returns true only when the signature matches.
     */
    @Override
    public boolean verify(final byte[] buffer, final short offset, final short limit, final byte[] signature, final short signatureOffset, final short sigLength) throws IsoStatusException {

        if (recoveryMode) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
        if (!initialized) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        signer.update(buffer, (int) offset, (int) limit);
        final byte result_bool;
        final byte[] verification_buffer = new byte[(int) sigLength];
        ByteUtil.copyBytes(signature, (short) signatureOffset, verification_buffer, (short) 0, (short) sigLength);
        result_bool = signer.verifySignature(verification_buffer) ? (byte) 0 : (byte) 1;
        signer.reset();
        return result_bool == 0;
    }

    /**
     * The first limit bytes of buffer are the signature. They are kept in messageBuffer and passed
     * to updateWithRecoveredMessage, and the method returns the length of the recovered message.
     * The signer is not reset, so that state stays for verifyStoredSignature; any exception
     * becomes ILLEGAL_VALUE.
     */
    public short recover(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {
        if (!recoveryMode) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
        if (!initialized) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        messageBuffer = ByteBlockFactory.createByteArray(limit, (byte) 0x01);
        ByteUtil.copyBytes(buffer, (short) offset, messageBuffer, (short) 0, (short) limit);
        try {
            ((SignerWithRecovery) signer).updateWithRecoveredMessage(messageBuffer);
            return (short) ((SignerWithRecovery) signer).getRecoveredMessage().length;
        } catch (Exception ex) {
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
            return -1;
        }

    }

    /**
     * messageLength is read reflectively before generateSignature. buffers[bufferLen] gets
     * messageLength minus the excess, rounded up to bytes, where excess = (20 + messageLength) * 8
     * + 16 + 4 - key size. For 200 bytes and a 1024-bit key: 1780 - 1024 = 756 bits, and (756 + 7)
     * / 8 = 95, so 105 is stored. A non-positive excess keeps the full length, and reflection
     * failures map to ILLEGAL_USE.
     */
    public short signWithMessageLength(final byte[] buffer, final short offset, final short limit, final byte[] output, final short signOffset, final short[] buffers, final short bufferLen) throws IsoStatusException {

        if (!recoveryMode) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
        if (!initialized) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        signer.update(buffer, (int) offset, (int) limit);
        try {
            final byte[] signatureData;
            final short keyLength = key.getSize();
            final Field messageLengthField;
            (messageLengthField = signer.getClass().getDeclaredField("messageLength")).setAccessible(true);
            final int messageLength = (int) messageLengthField.getInt(signer);
            ByteUtil.copyBytes(signatureData = signer.generateSignature(), (short) 0, output, signOffset, (short) signatureData.length);
            final int possibleLimit = (20 + messageLength) * 8 + 16 + 4 - keyLength;
            int realInput = messageLength;
            if (possibleLimit > 0)
                realInput = realInput - ((int) (possibleLimit + 7) / (8));
            buffers[bufferLen] = (short) realInput;
            return (short) signatureData.length;
        } catch (CryptoException ex) {
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
            return -1;
        } catch (DataLengthException ex) {
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
            return -1;
        } catch (Exception e) {
            IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
            return -1;
        } finally {
            signer.reset();
        }
    }

    /**
     * Needs a prior recover call: the stored messageBuffer is checked as the signature over the
     * data passed here, and the signer is then reset.
     */
    public boolean verifyStoredSignature(final byte[] buffer, final short offset, final short limit) throws IsoStatusException {

        if (!recoveryMode) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
        if (messageBuffer == null) IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_USE);
        if (!initialized) IsoStatusException.throwStatus(IsoStatusException.INVALID_INIT);
        signer.update(buffer, (int) offset, (int) limit);
        final byte result_bool;
        result_bool = signer.verifySignature(messageBuffer) ? (byte) 0 : (byte) 1;
        signer.reset();
        return result_bool == 0;
    }

    /**
     * This method and verifyUnsupported throw UnsupportedOperationException before looking at any
     * argument.
     */
    public void signUnsupported(final byte[] buffer, final short offset, final short limit, final byte[] signature, final short signatureOffset, final short sigLength) throws IsoStatusException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public short verifyUnsupported(final byte[] buffer, final short offset, final short limit, final byte[] signature, final short signatureOffset) throws IsoStatusException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
