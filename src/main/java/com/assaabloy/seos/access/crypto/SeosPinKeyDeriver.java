/*
 * Turns a PIN into a keyset's encryption and MAC keys. It hashes a block that binds the key
 * number's tag, the ADF OID and the algorithm id to the PIN, repeating with a rising counter until
 * enough output exists. The derived bytes are split into the two keys of a KeyDerivationResult
 * without KEK keys.
 */
package com.assaabloy.seos.access.crypto;

import app.crypto.SecureMessagingSession;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.bouncycastle.crypto.Digest;

/**
 * Derives a keyset's encryption and MAC keys from a PIN, bound to the ADF and the key number:
 * hash(00 00 00 ‖ i ‖ key tag ‖ ADF OID ‖ algorithm id ‖ PIN) for i = 1, 2, … until both keys
 * are filled.
 */
public class SeosPinKeyDeriver {

    private final KeyNumber keyNumber;
    private final Oid oid;
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final HashAlgorithm hashAlgorithm;

    public SeosPinKeyDeriver(KeyNumber keyNumber, Oid oid, EncryptionAlgorithm encryptionAlgorithm,
            HashAlgorithm hashAlgorithm) {
        this.keyNumber = keyNumber;
        this.oid = oid;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    public KeyDerivationResult deriveFromPin(char[] pin) {
        byte[] pinBytes = StandardCharsets.UTF_8.encode(java.nio.CharBuffer.wrap(pin)).array();
        int keySize = encryptionAlgorithm.keySize();
        FluentOutputStream keys = new FluentOutputStream();
        // Key size is 16 for both algorithms, so 32 bytes are needed. SHA-256 gives 32 in one
        // round, while SHA-1 needs two rounds for 40 bytes, of which the last 8 are dropped.
        for (int i = 1; keys.size() < 2 * keySize; i++) {
            byte[] input = new FluentOutputStream()
                    .write(new byte[3])
                    .write(i)
                    .write(keyNumber.seosTag().toBytes())
                    .write(oid.seosData())
                    .write(encryptionAlgorithm.algorithmId())
                    .write(pinBytes)
                    .toByteArray();
            // A fresh digest is made each round, so no state carries over from the previous block.
            Digest digest = SecureMessagingSession.createDigest(hashAlgorithm);
            digest.update(input, 0, input.length);
            byte[] output = new byte[digest.getDigestSize()];
            digest.doFinal(output, 0);
            keys.write(output);
        }
        // The encoded PIN bytes are zeroed once hashing is done; the caller's char array is left
        // as it is.
        Arrays.fill(pinBytes, (byte) 0);
        byte[] derived = keys.toByteArray();
        // The first keySize bytes become the encryption key and the next keySize bytes the MAC
        // key.
        return new KeyDerivationResult(
                new SymmetricKeyBc(encryptionAlgorithm, Arrays.copyOfRange(derived, 0, keySize)),
                new SymmetricKeyBc(encryptionAlgorithm, Arrays.copyOfRange(derived, keySize, 2 * keySize)));
    }
}
