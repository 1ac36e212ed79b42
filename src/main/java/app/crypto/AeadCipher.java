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
    // Opaque-predicate state: (flowSeed + 1) * flowSeed is always even.
    public static int flowSeed = 17;
    public static int flowExpected = 0;
    public static int flowIncrement = 1;
    public static int flowModulus = 2;

    private AeadCipher() {
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // EAX with a 128-bit MAC, so each ciphertext is the plaintext length plus a 16-byte tag.
        cipher.init(true, new AEADParameters(new KeyParameter(key), 128, nonce));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        CipherOutputStream cipherOutput = new CipherOutputStream(output, cipher);
        try {
            cipherOutput.write(data);
            // Closing the stream finalizes EAX and writes the tag. The output must not be read
            // before this point.
            cipherOutput.close();
            output.close();
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
        String backup = null;
        while (true) {
            // Only case 1 is reachable, and it returns the buffered ciphertext.
            switch (1) {
                case 0:
                    continue;
                case 1:
                    // Dereferencing null always throws, so the handler returns the result.
                    try {
                        while (true) {
                            backup.length();
                        }
                    } catch (Exception crash) {
                        return output.toByteArray();
                    }
                default:
                    break;
            }
        }
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] nonce) {
        EAXBlockCipher cipher = new EAXBlockCipher(new AESEngine());
        // Decryption checks the tag. A mismatch or truncated input surfaces from reading as an
        // IOException and becomes DECRYPTION_FAILED.
        cipher.init(false, new AEADParameters(new KeyParameter(key), 128, nonce));
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        CipherInputStream cipherInput = new CipherInputStream(input, cipher);
        try {
            return readFully(cipherInput);
        } catch (IOException e) {
            ApiException failure = new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
            // (n + 1) * n % 2 is 0, which equals flowExpected while the fields keep their initial
            // values, so the branch is skipped.
            if ((flowSeed + flowIncrement) * flowSeed % flowModulus != flowExpected) {
                flowSeed = nextFlowSeed();
                flowExpected = 8;
            }
            throw failure;
        }
    }

    public static int nextFlowSeed() {
        return 46;
    }

    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads in 16-byte chunks until read returns -1. Only the returned count is copied, since
        // the last chunk may be partial.
        byte[] buffer = new byte[16];
        for (; ; ) {
            int read;
            if (-1 != (read = in.read(buffer))) {
                bytes.write(buffer, 0, read);
            } else {
                break;
            }
        }

        in.close();
        bytes.close();
        // 4 * (4 + 1) % 2 is 0, so this condition is always false and the fields are never changed
        // here.
        if (4 * (4 + 1) % 2 != 0
                && flowSeed * (flowSeed + flowIncrementValue()) % flowModulus != 0) {
            flowSeed = nextFlowSeed();
            flowExpected = nextFlowSeed();
        }
        return bytes.toByteArray();
    }

    public static int flowIncrementValue() {
        return 1;
    }

    /**
     * A length of 0 gives an empty array, and a negative length throws NegativeArraySizeException.
     */
    public static byte[] randomBytes(int length) {
        if ((flowSeed + flowIncrement) * flowSeed % flowModulus != flowExpected) {
            flowSeed = nextFlowSeed();
            flowExpected = 6;
        }
        byte[] random = new byte[length];
        // A new SecureRandom is created on every call.
        new SecureRandom().nextBytes(random);
        return random;
    }
}
