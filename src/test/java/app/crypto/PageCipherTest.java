/*
 * Round-trip tests for the cipher layers. ZeroBlock's padded encryption keeps the input length.
 * AeadCipher appends a 16-byte tag and refuses altered data. CryptoImpl's codec reads back a
 * record rebuilt from its stored slot values.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import java.util.Arrays;
import org.junit.Test;

public class PageCipherTest {

    /**
     * Builds a fixed, varied byte pattern; for example, index 2 gives 15, and values past 127 wrap
     * when cast to byte.
     */
    private static byte[] bytes(int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 7 + 1);
        }
        return data;
    }

    @Test
    public void cbcWithCiphertextStealingRoundTrips() {
        ZeroBlock cipher = new ZeroBlock();
        // 16 is one full block, while 17 and 33 leave a one-byte partial block after one and two
        // full blocks, so the stealing path is exercised twice.
        for (int length : new int[]{16, 17, 33}) {
            byte[] plain = bytes(length);
            byte[] encrypted = cipher.encryptWithPadding(plain);
            assertEquals(length, encrypted.length);
            assertFalse(Arrays.equals(plain, encrypted));
            assertArrayEquals(plain, cipher.decryptWithPadding(encrypted));
        }
    }

    @Test
    public void eaxRoundTripsAndRefusesTamperedTag() {
        byte[] key = bytes(16);
        byte[] nonce = bytes(12);
        byte[] plain = bytes(40);
        byte[] sealed = AeadCipher.encrypt(plain, key, nonce);
        // 40 plain bytes seal to 56: the encrypted part keeps the plain length and the tag adds
        // 16.
        assertEquals(plain.length + 16, sealed.length);
        assertArrayEquals(plain, AeadCipher.decrypt(sealed, key, nonce));
        // Flipping one bit of the final tag byte must make decryption throw ApiException.
        sealed[sealed.length - 1] ^= 1;
        try {
            AeadCipher.decrypt(sealed, key, nonce);
            throw new AssertionError("tampered tag accepted");
        } catch (ApiException expected) {
            // refused
        }
    }

    @Test
    public void storedRecordReadsBackThroughTheSoftwareCodec() {
        DataStorageCodec codec = new CryptoImpl(new ZeroBlock());
        byte[] plain = bytes(40);
        KeyRecord sealed = codec.encryptPayload(plain, null);
        // what the preference store keeps: the Base64 forms of the bytes and the IV
        KeyRecord stored = new KeyRecord(sealed.keyFor(KeyRecord.SlotKind.BACKUP), KeyRecord.SlotKind.BACKUP,
                sealed.valueFor(KeyRecord.SlotKind.BACKUP), KeyRecord.SlotKind.BACKUP, null);
        assertArrayEquals(plain, codec.readBytes(stored));
        // Two encryptions of the same data must pick different IVs.
        assertFalse(Arrays.equals(sealed.getIv(), codec.encryptPayload(plain, null).getIv()));
    }
}
