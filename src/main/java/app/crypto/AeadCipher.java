/*
 * Encrypts and decrypts byte arrays with AES in EAX mode, using a 128-bit authentication tag, by
 * streaming the data through Bouncy Castle cipher streams. I/O failures become ApiException with a
 * storage encryption or decryption error code. randomBytes supplies random bytes from
 * SecureRandom.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.modes.EAXBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

public final class AeadCipher {
    private AeadCipher() {
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // The 128 is the tag size in bits, so the ciphertext is 16 bytes longer than the
        // plaintext: 10 input bytes give 26.
        cipher.init(true, new AEADParameters(new KeyParameter(key), 128, nonce));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CipherOutputStream cipherOutput = new CipherOutputStream(output, cipher);
        try {
            cipherOutput.write(data);
            // Closing the cipher stream finishes the cipher and writes the tag. Without this, the
            // returned bytes would lack the tag.
            cipherOutput.close();
            output.close();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        return output.toByteArray();
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        cipher.init(false, new AEADParameters(new KeyParameter(key), 128, nonce));
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        CipherInputStream cipherInput = new CipherInputStream(input, cipher);
        try {
            // The tag is checked as the stream reaches its end, so a wrong key, nonce or altered
            // data fails here.
            return readFully(cipherInput);
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16];
        for (; ; ) {
            int read;
            // A read may return fewer than 16 bytes, and -1 marks the end of the stream.
            if (-1 != (read = in.read(buffer))) {
                bytes.write(buffer, 0, read);
            } else {
                break;
            }
        }

        in.close();
        bytes.close();
        return bytes.toByteArray();
    }

    public static byte[] randomBytes(int length) {
        byte[] random = new byte[length];
        // A length of zero gives an empty array.
        new SecureRandom().nextBytes(random);
        return random;
    }
}
