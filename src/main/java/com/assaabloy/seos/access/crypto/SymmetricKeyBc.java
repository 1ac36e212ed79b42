/*
 * Implements symmetric encryption, decryption and CMAC over Bouncy Castle engines for the card's
 * two algorithms. Each call builds a new engine and cipher from the stored key, so no chaining
 * state is kept between calls and the IV must be supplied every time. When padding is asked for,
 * it is ISO 7816-4 padding, added before encryption and stripped after decryption. The block size
 * comes from EncryptionAlgorithm.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.util.SeosException;
import java.util.Arrays;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * A symmetric key over Bouncy Castle: AES-128, or two-key triple DES.
 */
public class SymmetricKeyBc implements SymmetricKey {

    private final EncryptionAlgorithm algorithm;
    private final byte[] key;

    public SymmetricKeyBc(EncryptionAlgorithm algorithm, byte[] key) {
        this.algorithm = algorithm;
        this.key = ArrayUtils.copy(key);
    }

    private BlockCipher engine() {
        // Any algorithm other than AES-128 gets the DESede engine, which treats a 16-byte key as
        // two-key triple DES.
        return algorithm == EncryptionAlgorithm.AES_128 ? new AESEngine() : new DESedeEngine();
    }

    @Override
    public EncryptionAlgorithm algorithm() {
        return algorithm;
    }

    @Override
    public byte[] getBytes() {
        return ArrayUtils.copy(key);
    }

    @Override
    public byte[] encrypt(byte[] data, byte[] iv, boolean padding) {
        byte[] input = data;
        if (padding) {
            int blockSize = algorithm.blockSize();
            // Padding always adds at least one byte. Under AES, 5 bytes round up to 16, and a full
            // 16 bytes grow to 32 with a whole padding block.
            input = Arrays.copyOf(data, (data.length / blockSize + 1) * blockSize);
            // The 0x80 marker goes at the original length; the rest of the block is already zero
            // from the copy.
            new ISO7816d4Padding().addPadding(input, data.length);
        }
        return process(true, input, iv);
    }

    @Override
    public byte[] decrypt(byte[] data, byte[] iv, boolean padding) {
        byte[] output = process(false, data, iv);
        if (!padding) {
            return output;
        }
        try {
            // padCount counts back to the 0x80 marker, and a block without one is reported as bad
            // padding.
            int padCount = new ISO7816d4Padding().padCount(output);
            return Arrays.copyOf(output, output.length - padCount);
        } catch (InvalidCipherTextException e) {
            throw new SeosException("Bad padding", e);
        }
    }

    private byte[] process(boolean encrypt, byte[] data, byte[] iv) {
        int blockSize = algorithm.blockSize();
        // Callers must pad first or pass whole blocks, such as multiples of 8 for triple DES.
        if (data.length % blockSize != 0) {
            throw new SeosException("Data is not a whole number of blocks: " + data.length);
        }
        CBCBlockCipher cipher = new CBCBlockCipher(engine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        byte[] output = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += blockSize) {
            cipher.processBlock(data, offset, output, offset);
        }
        return output;
    }

    @Override
    public byte[] cmac(byte[] data) {
        CMac mac = new CMac(engine());
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        // The MAC is as long as the cipher block: 16 bytes for AES and 8 bytes for triple DES.
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }
}
