/*
 * Holds the four byte arrays that feed session key derivation as an unchanging value. The
 * constructor copies each input and every getter returns a fresh copy, so neither the caller's
 * arrays nor returned arrays can change the stored state.
 */
package app.crypto;

import java.util.Arrays;

/**
 * What both sides contribute to the session keys: the terminal's (IFD) and the card's (ICC)
 * challenges and key material.
 */
public final class KeyDerivationInput {

    private final byte[] randomIfd;
    private final byte[] randomIcc;
    private final byte[] keyIfd;
    private final byte[] keyIcc;

    /**
     * A null argument throws NullPointerException when its length is read, and empty arrays are
     * kept as empty.
     */
    public KeyDerivationInput(byte[] randomIfd, byte[] randomIcc, byte[] keyIfd, byte[] keyIcc) {
        this.randomIfd = Arrays.copyOf(randomIfd, randomIfd.length);
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.keyIfd = Arrays.copyOf(keyIfd, keyIfd.length);
        this.keyIcc = Arrays.copyOf(keyIcc, keyIcc.length);
    }

    public byte[] getFirstChallenge() {
        return Arrays.copyOf(randomIfd, randomIfd.length);
    }

    public byte[] getSecondChallenge() {
        return Arrays.copyOf(randomIcc, randomIcc.length);
    }

    public byte[] getFirstKeyMaterial() {
        return Arrays.copyOf(keyIfd, keyIfd.length);
    }

    public byte[] getSecondKeyMaterial() {
        return Arrays.copyOf(keyIcc, keyIcc.length);
    }
}
