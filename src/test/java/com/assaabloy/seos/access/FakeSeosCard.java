/*
 * Card side of an APDU connection, used by the session tests, which dispatches each command on its
 * instruction byte. Selection answers in the clear or privacy-protected, depending on P2.
 * Authentication handles a counter announcement, a challenge and the terminal's cryptogram, and
 * sets up the secure-messaging session that later commands use. Later commands are checked by MAC
 * and decrypted when they use secure messaging; PUT DATA bodies go into stored. Chained command
 * parts build up in chained until the last part arrives. Answers longer than 32 bytes are split
 * with a 61xx status, and the rest waits in pending for GET RESPONSE. Tests set minimumCounter and
 * tamperMac directly to force counter and MAC errors.
 */
package com.assaabloy.seos.access;

import app.crypto.DataObject;
import app.crypto.KeyDerivationInput;
import app.crypto.SecureMessagingData;
import app.crypto.SecureMessagingSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.MetadataFormat;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import crypto.AuthCryptogram;
import crypto.PseudoRandomKeys;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.util.encoders.Hex;

/** Test-side card: answers privacy select, (pseudo-random) mutual authentication and secure messaging. */
public class FakeSeosCard implements ApduConnection {
    static final EncryptionAlgorithm AES = EncryptionAlgorithm.AES_128;
    public static final Oid ADF = Oid.fromDotNotation("1.3.6.1.4.1.99.7");
    static final Diversifier DIVERSIFIER = new Diversifier(Hex.decode("0102030405060708"));
    /**
     * Each hex pair is repeated 16 times, giving 16-byte AES-128 keys: "11" becomes 16 bytes of
     * 0x11 for encryption and "22" 16 bytes of 0x22 for MAC.
     */
    static final SymmetricKeyPair PRIVACY = pair("11", "22");
    public static final SymmetricKeyPair AUTH = pair("33", "44");
    /**
     * Key reference 1 returns the same privacy pair for any algorithm asked for.
     */
    static final PrivacyKeyset PRIVACY_KEYSET = new PrivacyKeyset() {
        public byte keyReference() { return 1; }
        public SymmetricKeyPair privacyKeys(EncryptionAlgorithm algorithm) { return PRIVACY; }
    };
    /**
     * Key reference 2 returns the AUTH pair whatever the selection was, so a client authenticates
     * only if it holds AUTH.
     */
    static final SymmetricAuthenticationKeyset AUTH_KEYSET = new SymmetricAuthenticationKeyset() {
        public byte keyReference() { return 2; }
        public SymmetricKeyPair authenticationKeys(SelectionResult selection) { return AUTH; }
        public boolean isGlobalKeyReference() { return false; }
    };
    public static final Metadata METADATA = new Metadata.Builder(MetadataFormat.SPECIFICATION).withLabel("Front door").build();
    /**
     * Matches what select reports, so offline scripts built from it agree with the card.
     */
    static final SelectionResult SELECTION = new SelectionResult(AES, HashAlgorithm.SHA_256, ADF, DIVERSIFIER);

    /**
     * PUT DATA plaintexts, keyed by their first byte as an unsigned value; for a one-byte tag such
     * as 0x53 that is the tag.
     */
    final Map<Integer, byte[]> stored = new HashMap<>();
    /**
     * Sent back as a two-byte big-endian value when the terminal announces a counter; only the low
     * 16 bits go out.
     */
    int minimumCounter;
    /**
     * When set, flips the low bit of the first MAC byte of every secured response.
     */
    boolean tamperMac;
    /**
     * Stays null until authenticate reaches the cryptogram step; secured commands sent before that
     * have no session to check against.
     */
    private SecureMessagingSession session;
    private byte[] randomIcc;
    /**
     * Set by a counter announcement to choose the derived-key path, and cleared by a challenge so
     * an earlier counter does not carry over.
     */
    private Integer counter;
    private final ByteArrayOutputStream chained = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];

    static SymmetricKeyPair pair(String enc, String mac) {
        return new SymmetricKeyPair(new SymmetricKeyBc(AES, Hex.decode(enc.repeat(16))), new SymmetricKeyBc(AES, Hex.decode(mac.repeat(16))));
    }

    @Override
    public ApduResult send(ApduCommand command) {
        // The instruction is header byte 1, masked to read as unsigned.
        int ins = command.getHeader()[1] & 0xFF;
        // GET RESPONSE returns the next 32 bytes of pending and leaves the chaining buffer
        // untouched.
        if (ins == 0xC0) {
            return chunk(pending);
        }
        // A chained part is only buffered and acknowledged with 9000; nothing is processed until
        // the last part arrives.
        if (command.isChained()) {
            chained.write(command.getData(), 0, command.getData().length);
            return new ApduResult(Hex.decode("9000"));
        }
        chained.write(command.getData(), 0, command.getData().length);
        byte[] data = chained.toByteArray();
        // The buffer is reset once the full data has been taken, so the next command starts empty.
        chained.reset();
        if (ins == 0xA5) {
            // A non-zero P2 (header byte 3) asks for the privacy-protected answer.
            return chunk(select(command.getHeader()[3] != 0));
        }
        if (ins == 0x4A) {
            byte[] metadata = METADATA.seosData();
            // Answers with the ADF OID TLV followed by a metadata TLV built from tag, length and
            // data.
            return chunk(new FluentOutputStream().write(ADF.tlvEncode()).write(METADATA.seosTag().toBytes())
                    .writeLength(metadata.length).write(metadata).toByteArray());
        }
        if (ins == 0x87) {
            return chunk(authenticate(AuthCryptogram.parse(data)));
        }
        byte[] plain = data;
        SecureMessagingData message = null;
        if (command.usesSecureMessaging()) {
            message = SecureMessagingData.parse(data);
            // The command MAC is computed over the header of the command without its data, plus
            // the MAC input taken from the data objects. Only the first 8 bytes of the computed
            // MAC are compared.
            byte[] header = command.copyWithoutData(true, false).getHeader();
            byte[] mac = session.computeCommandMac(header, message.getDataForMac());
            if (!Arrays.equals(Arrays.copyOf(mac, 8), message.getDataObject(SecureMessagingData.DataObjectType.MAC).getValue())) {
                // A wrong MAC is refused with 6988 before anything is decrypted or stored.
                return new ApduResult(Hex.decode("6988"));
            }
            plain = session.decrypt(message.getDataObject(SecureMessagingData.DataObjectType.CRYPTOGRAM).getValue());
        }
        // Only instruction 0xCB gets a body, the fixed object; other commands answer with no data.
        byte[] response = ins == 0xCB ? Hex.decode("8F06010203040506") : new byte[0];
        if (ins == 0xDB) {
            stored.put(plain[0] & 0xFF, plain);
        }
        // A response is secured only when the command was, so plain commands get plain answers.
        return chunk(message == null ? response : secure(response));
    }

    private byte[] select(boolean privacy) {
        byte[] algorithms = DataObject.of(SecureMessagingData.DataObjectType.ALGORITHM_INFO,
                new byte[]{AES.algorithmId(), HashAlgorithm.SHA_256.algorithmId()}).encode();
        // Without privacy the algorithm info, OID and diversifier go out in the clear.
        if (!privacy) {
            return new FluentOutputStream().write(algorithms).write(ADF.tlvEncode()).write(DIVERSIFIER.tlvEncode()).toByteArray();
        }
        byte[] iv = Hex.decode("000102030405060708090A0B0C0D0E0F");
        // With privacy the OID and diversifier are encrypted under the privacy key with a fixed
        // IV. The cryptogram object carries the IV followed by the ciphertext.
        byte[] content = new FluentOutputStream().write(ADF.tlvEncode()).write(DIVERSIFIER.tlvEncode()).toByteArray();
        byte[] cryptogram = DataObject.of(SecureMessagingData.DataObjectType.CRYPTOGRAM,
                new FluentOutputStream().write(iv).write(PRIVACY.encryptionKey().encrypt(content, iv, true)).toByteArray()).encode();
        byte[] macInput = new FluentOutputStream().write(algorithms).write(cryptogram).toByteArray();
        // The MAC object holds the first 8 bytes of a CMAC under the privacy MAC key, taken over
        // the algorithm info and the cryptogram object.
        byte[] mac = DataObject.of(SecureMessagingData.DataObjectType.MAC, Arrays.copyOf(PRIVACY.macKey().cmac(macInput), 8)).encode();
        return new FluentOutputStream().write(macInput).write(mac).toByteArray();
    }

    private byte[] authenticate(AuthCryptogram request) {
        // The request type is found by trying tags in order, since getTlvValue is caught here as
        // throwing when a tag is missing. For example, a counter value {0x00, 0x07} sets counter
        // to 7; with minimumCounter 9 the reply is {0x00, 0x09}.
        try {
            byte[] announced = request.getTlvValue(AuthCryptogram.COUNTER_TAG);
            counter = ((announced[0] & 0xFF) << 8) | (announced[1] & 0xFF);
            return AuthCryptogram.of(AuthCryptogram.COUNTER_TAG, new byte[]{(byte) (minimumCounter >> 8), (byte) minimumCounter}).toBytes();
        } catch (RuntimeException notACounter) {
            // a challenge request or a cryptogram
        }
        try {
            // A challenge selects plain authentication: the card's random value is fixed and any
            // earlier counter is dropped.
            request.getTlvValue(AuthCryptogram.CHALLENGE_TAG);
            randomIcc = Hex.decode("A1A2A3A4A5A6A7A8");
            counter = null;
            return AuthCryptogram.of(AuthCryptogram.CHALLENGE_TAG, randomIcc).toBytes();
        } catch (RuntimeException notAChallenge) {
            // the terminal's cryptogram
        }
        byte[] keyIcc = Hex.decode("B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF");
        // With an announced counter, the card random and key come from AUTH and that counter
        // instead of the fixed values. shortValue keeps only the low 16 bits of the counter.
        if (counter != null) {
            PseudoRandomKeys.Result derived = PseudoRandomKeys.derive(AUTH, counter.shortValue());
            randomIcc = derived.getRandomIcc();
            keyIcc = derived.getKeyIcc();
        }
        byte[] data = request.getTlvValue(AuthCryptogram.DATA_TAG);
        // The first 32 bytes of the terminal data are decrypted with the AUTH key and a zero IV.
        // Bytes 0 to 7 are the terminal random and bytes 16 to 31 its key; bytes 8 to 15 are not
        // used here.
        byte[] plain = AUTH.encryptionKey().decrypt(Arrays.copyOf(data, 32), new byte[16], false);
        byte[] randomIfd = Arrays.copyOf(plain, 8);
        byte[] keyIfd = Arrays.copyOfRange(plain, 16, 32);
        // The session is created from both randoms and both key parts, and secure and the MAC
        // check use it afterwards.
        session = SecureMessagingSession.createSession(AES, HashAlgorithm.SHA_256, new KeyDerivationInput(randomIfd, randomIcc, keyIfd, keyIcc));
        return crypto.AuthCryptoUtils.mutualAuthCryptogram(AUTH, randomIcc, randomIfd, keyIcc).toBytes();
    }

    private byte[] secure(byte[] response) {
        FluentOutputStream objects = new FluentOutputStream();
        if (response.length > 0) {
            // Pads to the next multiple of 16 that is strictly longer, so there is always room for
            // padding. For example, the 8-byte 0xCB answer pads to 16 bytes, and a 16-byte answer
            // would pad to 32.
            byte[] padded = Arrays.copyOf(response, (response.length / 16 + 1) * 16);
            new ISO7816d4Padding().addPadding(padded, response.length);
            objects.write(DataObject.of(SecureMessagingData.DataObjectType.CRYPTOGRAM, session.encrypt(padded)).encode());
        }
        // The status word object 9000 is always included, even when there is no cryptogram, and it
        // is covered by the MAC.
        objects.write(DataObject.of(SecureMessagingData.DataObjectType.STATUS_WORD, Hex.decode("9000")).encode());
        byte[] mac = session.computeResponseMac(objects.toByteArray());
        if (tamperMac) {
            mac[0] ^= 1;
        }
        return objects.write(DataObject.of(SecureMessagingData.DataObjectType.MAC, mac).encode()).toByteArray();
    }

    /** Answers in parts of 32 bytes, the rest fetched by GET RESPONSE. */
    private ApduResult chunk(byte[] data) {
        // For example, 100 bytes of data go out as 32 bytes with status 61 44, and the other 68
        // bytes wait in pending. Empty data gives 9000 with no body. pending is replaced on every
        // call, and SW2 is capped at 255.
        int length = Math.min(32, data.length);
        pending = Arrays.copyOfRange(data, length, data.length);
        byte[] status = pending.length > 0 ? new byte[]{0x61, (byte) Math.min(pending.length, 255)} : Hex.decode("9000");
        return new ApduResult(new FluentOutputStream().write(Arrays.copyOf(data, length)).write(status).toByteArray());
    }
}
