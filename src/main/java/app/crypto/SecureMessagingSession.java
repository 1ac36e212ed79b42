/*
 * Runs a secure-messaging session that encrypts command data, MACs commands and responses, and
 * keeps a session counter in step with the exchange. createSession derives an encryption key and a
 * MAC key by repeatedly hashing key material, challenges and algorithm ids, and builds the
 * starting counter from the two challenges. Each computeCommandMac or computeResponseMac first
 * advances the counter by a step that depends on the previous direction, then MACs the counter
 * together with padded data. Commands and responses must therefore be MACed in exchange order on
 * both sides. reset rewinds the counter and state, and an optional serial key pair serves only KEK
 * protection.
 */
package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureMessagingSession extends SecureSessionBase {

    private static final Logger log = LoggerFactory.getLogger(SecureMessagingSession.class);

    /**
     * Number of trailing counter bytes that addToSessionCounter reads and writes as one big-endian
     * long.
     */
    private static final int cryptogramLength = 8;
    /**
     * Byte length of each derived key. deriveKeys slices bytes 0–16 for encryption and 16–32 for
     * MAC, whatever algorithm.keySize() is.
     */
    private static final int keyLength = 16;

    /**
     * Three zero bytes that open every hash input in deriveKeys, ahead of the one-byte round
     * number.
     */
    private static final byte[] derivationPrefix = HexUtils.toBytes("000000");

    private final BlockCipherPadding padding = new ISO7816d4Padding();
    private final EncryptionAlgorithm algorithm;
    private SymmetricKeyPair keyPair;
    /**
     * Starting counter kept unchanged so reset and getEstablishmentResult can return to it;
     * sessionCounter is the copy that advances.
     */
    private byte[] initialCounter;
    private byte[] sessionCounter;
    /**
     * Direction of the last MAC computed; getStepFor uses it to pick the next counter step.
     */
    private MessagingState state = MessagingState.INITIALIZED;

    /**
     * Builds a session without serial keys; keyPair stays null until setKeyPair is called.
     */
    private SecureMessagingSession(EncryptionAlgorithm algorithm, SymmetricKey encryptionKey, SymmetricKey macKey, byte[] initialCounter) {
        this(algorithm, encryptionKey, macKey, null, null, initialCounter);
    }

    public SecureMessagingSession(EncryptionAlgorithm algorithm, SymmetricKey encryptionKey, SymmetricKey macKey, SymmetricKey serialEncryptionKey,
                                  SymmetricKey serialMacKey, byte[] initialCounter) {
        super(encryptionKey, macKey, true, new byte[algorithm.blockSize()]);
        this.algorithm = algorithm;

        // Both counters are copies of the argument, so later changes to the caller's array cannot
        // affect this session.
        this.initialCounter = ArrayUtils.copy(initialCounter);
        this.sessionCounter = ArrayUtils.copy(initialCounter);

        // The serial key pair is kept only when both keys are given; a single key is dropped.
        if (serialEncryptionKey != null && serialMacKey != null) {
            this.keyPair = new SymmetricKeyPair(serialEncryptionKey, serialMacKey);
        }
    }

    /**
     * Encrypts the already padded data into a cryptogram, adds an empty length-expected object,
     * and MACs the header together with those two encoded objects. The MAC step advances the
     * session counter, so each call consumes one counter step. mdlSessionId is not read here.
     */
    @Override
    public final SecureMessagingData protectCommand(ApduCommand command, byte[] padded, Byte mdlSessionId) {

        DataObject cryptogramObject = DataObject.of(SecureMessagingData.DataObjectType.CRYPTOGRAM, encrypt(padded));
        DataObject lengthExpectedObject = DataObject.empty(SecureMessagingData.DataObjectType.LENGTH_EXPECTED);

        byte[] commandData = new FluentOutputStream()
                .write(cryptogramObject.encode())
                .write(lengthExpectedObject.encode())
                .toByteArray();

        DataObject macObject = new DataObject(SecureMessagingData.DataObjectType.MAC, computeCommandMac(command.getHeader(), commandData));

        return new SecureMessagingData(cryptogramObject, lengthExpectedObject, macObject);
    }

    /**
     * The MAC is checked before the status word, and computing it advances the counter even when
     * the check then throws. A response lacking a secured status word fails just like one whose
     * status differs from the plain one.
     */
    @Override
    public final void verifyResponse(SecureMessagingData response, StatusWord expected) {

        byte[] receivedMac = response.getDataObject(SecureMessagingData.DataObjectType.MAC).getValue();
        byte[] responseToVerify = response.getDataForMac();

        byte[] calculatedMac = computeResponseMac(responseToVerify);
        CryptoUtils.verifyMac(calculatedMac, receivedMac);

        DataObject swObj = response.getDataObject(SecureMessagingData.DataObjectType.STATUS_WORD);
        StatusWord secured = swObj != null ? StatusWord.parse(swObj.getValue()) : null;
        if (secured == null || !secured.equals(expected)) {
            throw new SeosException("Secured status word does not match plain SW, secured: "
                    + (secured != null ? secured.toHexString() : "null")
                    + ", plain: " + expected.toHexString());
        }
    }

    @Override
    public final void reset() {
        // Copies rather than aliases initialCounter, so later increments never change the stored
        // start value.
        this.sessionCounter = ArrayUtils.copy(this.initialCounter);
        this.state = MessagingState.INITIALIZED;
    }

    @Override
    public final SessionEstablishmentResult getEstablishmentResult() {
        final SymmetricKey serialEncryptionKey = keyPair != null ? keyPair.encryptionKey() : null;
        final SymmetricKey serialMacKey = keyPair != null ? keyPair.macKey() : null;

        // Reports the starting counter, not the current one, together with both session keys and
        // the serial keys, which may be null.
        return new SessionEstablishmentResult(
                algorithm, new KeyDerivationResult(getEncryptionKey(), getMacKey(), serialEncryptionKey, serialMacKey),
                this.initialCounter
        );
    }

    @Override
    public final void setKeyPair(SymmetricKeyPair pair) {
        // A null pair is ignored rather than clearing the keys; releaseKek is the way to drop
        // them.
        if (pair != null) {
            this.keyPair = pair;
        }
    }

    /**
     * Applies the Key Encryption Key pair to the given data, if the key pair is set.
     *
     * @param kekProtected data to protect
     */
    @Override
    public final void applyKekProtection(KekProtected kekProtected) {
        // Without a key pair the data is left untouched and no error is raised.
        if (hasKeyPair()) {
            kekProtected.protect(keyPair);
        }
    }

    @Override
    public final void releaseKek() {
        this.keyPair = null;
    }

    private boolean hasKeyPair() {
        return keyPair != null;
    }

    @Override
    public final byte[] computeCommandMac(final byte[] header, byte[] data) {
        // The counter is advanced before the MAC input is built, so the MAC always covers the new
        // counter value.
        this.addToSessionCounter(getStepFor(MessagingState.COMMAND));
        state = MessagingState.COMMAND;

        // MAC input is the full counter block, then the padded header, then the padded command
        // data. Each part is padded on its own.
        byte[] input = new FluentOutputStream()
                .write(sessionCounter)
                .write(pad(header))
                .write(pad(data))
                .toByteArray();

        return CryptoUtils.truncateToMacLength(calculateMac(input));
    }

    @Override
    public final byte[] computeResponseMac(byte[] data) {
        this.addToSessionCounter(getStepFor(MessagingState.RESPONSE));
        state = MessagingState.RESPONSE;

        // Responses MAC only the counter and the padded data; there is no header.
        byte[] input = new FluentOutputStream()
                .write(sessionCounter)
                .write(pad(data))
                .toByteArray();

        return CryptoUtils.truncateToMacLength(calculateMac(input));
    }

    private byte[] pad(byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(data, 0, data.length);

        final int blockSize = algorithm.blockSize();

        // Always pad with at least 1 byte
        final byte[] padding = new byte[data.length % blockSize == 0 ? blockSize : blockSize - data.length % blockSize];

        // ISO 7816-4 padding fills the whole array with 0x80 followed by zeros.
        this.padding.addPadding(padding, 0);

        b.write(padding, 0, padding.length);
        return b.toByteArray();
    }

    /**
     * @return the counter increment for moving to the given state.
     */
    public final int getStepFor(MessagingState to) {
        if (to == MessagingState.INITIALIZED) {
            throw new IllegalArgumentException("Can't go to INITIALIZED state");
        }
        if (state == MessagingState.INITIALIZED) {
            return to == MessagingState.RESPONSE ? 2 : 1;
        } else if (state == to) {
            return 2;
        }
        return 1;
    }

    public final void addToSessionCounter(int number) {
        // Only the last 8 bytes take part in the addition, and bytes before them never change. A
        // counter shorter than 8 bytes gives a negative offset and the copy throws. Example: a
        // tail ending 00 FF plus 1 becomes 01 00. The addition wraps silently on long overflow.
        int offset = sessionCounter.length - cryptogramLength;
        long current = bytesToLong(Arrays.copyOfRange(sessionCounter, offset, offset + cryptogramLength));
        long added = current + number;
        byte[] resultBytes = longToBytes(added);
        System.arraycopy(resultBytes, 0, sessionCounter, offset, resultBytes.length);
    }

    public static KeyDerivationResult deriveKeys(EncryptionAlgorithm algorithm, HashAlgorithm hashAlgorithm,
                                                 KeyDerivationInput keyDerivationInput) {
        // Round number written as a single byte after the prefix and incremented in every round.
        byte i = 1;

        FluentOutputStream n = new FluentOutputStream();

        // Hashes until at least twice the key size is collected. With a 16-byte key, SHA-256 (32
        // bytes) needs one round, while SHA-1 (20 bytes) needs two rounds and yields 40 bytes.
        while (n.size() < algorithm.keySize() * 2) {
            // Each key material is cut or zero-padded to half the key size. The algorithm id is
            // written twice, and the first challenge comes before the second.
            byte[] input = new FluentOutputStream()
                    .write(derivationPrefix)
                    .write(i++)
                    .write(Arrays.copyOf(keyDerivationInput.getFirstKeyMaterial(), algorithm.keySize() /2))
                    .write(Arrays.copyOf(keyDerivationInput.getSecondKeyMaterial(), algorithm.keySize() / 2))
                    .write(algorithm.algorithmId())
                    .write(algorithm.algorithmId())
                    .write(keyDerivationInput.getFirstChallenge())
                    .write(keyDerivationInput.getSecondChallenge())
                    .toByteArray();

            // A fresh digest for each round, so rounds differ only through the round number.
            Digest digest = createDigest(hashAlgorithm);
            digest.update(input, 0, input.length);

            final byte[] output = new byte[digest.getDigestSize()];
            digest.doFinal(output, 0);

            n.write(output);
        }

        final byte[] derivedKeys = n.toByteArray();

        return new KeyDerivationResult(
                new SymmetricKeyBc(algorithm, Arrays.copyOfRange(derivedKeys, 0, keyLength)),
                new SymmetricKeyBc(algorithm, Arrays.copyOfRange(derivedKeys, keyLength, keyLength * 2)));
    }

    public static SecureMessagingSession createSession(EncryptionAlgorithm algorithm, HashAlgorithm hashAlgorithm, KeyDerivationInput keyDerivationInput) {
        KeyDerivationResult keysAndAlgo = deriveKeys(algorithm, hashAlgorithm, keyDerivationInput);
        // Passing the second challenge as left and the first as right puts the first challenge's
        // half-block first. With a 16-byte block this gives 8 bytes of the first challenge
        // followed by 8 bytes of the second.
        byte[] sessionCounter = SecureMessagingSession.concatTruncated(keyDerivationInput.getSecondChallenge(), keyDerivationInput.getFirstChallenge(), algorithm.blockSize());
        return new SecureMessagingSession(algorithm, keysAndAlgo.encryptionKey(), keysAndAlgo.macKey(), sessionCounter);
    }

    /**
     * Concatenates the first half-block of the right value with the first half-block of the left value.
     * Values shorter than half a block are zero-padded.
     *
     * @param left        byte array truncated to half length and placed second.
     * @param right       byte array truncated to half length and placed first.
     * @param blockLength length of the output byte array.
     * @return the concatenated byte array.
     */
    public static byte[] concatTruncated(byte[] left, byte[] right, int blockLength) {
        // Arrays.copyOf zero-pads values shorter than half a block and drops bytes beyond it.
        byte[] truncatedRight = Arrays.copyOf(right, blockLength / 2);
        byte[] truncatedLeft = Arrays.copyOf(left, blockLength / 2);
        return new FluentOutputStream()
                .write(truncatedRight)
                .write(truncatedLeft)
                .toByteArray();
    }

    /**
     * Supports SHA-1 and SHA-256 only; any other value throws SeosException, and a null argument
     * fails in the switch.
     */
    public static Digest createDigest(HashAlgorithm algorithm) {
        switch (algorithm) {
            case SHA_1:
                return new SHA1Digest();
            case SHA_256:
                return new SHA256Digest();
            default:
                throw new SeosException("Hash algorithm not supported: " + algorithm);
        }
    }

    /**
     * Reads the first 8 bytes as a big-endian long; fewer than 8 bytes throws
     * BufferUnderflowException.
     */
    public static long bytesToLong(byte[] input) {
        return ByteBuffer.wrap(input).getLong();
    }

    /**
     * Always 8 bytes, big-endian, which matches the counter tail width used in
     * addToSessionCounter.
     */
    public static byte[] longToBytes(long l) {
        return ByteBuffer.allocate(8).putLong(l).array();
    }

    public final byte[] getSessionCounter() {
        return ArrayUtils.copy(sessionCounter);
    }

    /**
     * Stores a copy. Pairing it with setState restores a session position, because the next
     * counter step depends on both.
     */
    public final void setSessionCounter(byte[] sessionCounter) {
        this.sessionCounter = ArrayUtils.copy(sessionCounter);
    }

    public final MessagingState getState() {
        return state;
    }

    public final void setState(MessagingState state) {
        this.state = state;
    }

    public enum MessagingState {
        INITIALIZED, COMMAND, RESPONSE;

        /**
         * Name must match a constant exactly. An unknown name throws IllegalArgumentException, and
         * null throws NullPointerException.
         */
        public static MessagingState fromName(String name) {
            return Enum.valueOf(MessagingState.class, name);
        }
    }
}
