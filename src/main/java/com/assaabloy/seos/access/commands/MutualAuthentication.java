/*
 * Runs the reader side of a symmetric mutual authentication and, on success, yields the
 * SessionCrypto used for secure messaging. The constructor checks its inputs, keeps a copy of the
 * card's random, resolves the keys for the selected application, and generates the reader key and
 * random once, so createCommand and parseResponse work on the same values. createCommand wraps the
 * cryptogram built from both randoms and the reader key. parseResponse verifies the card's answer,
 * extracts the card key and passes all four values, with the algorithms from the stored selection,
 * to the session factory.
 */
package com.assaabloy.seos.access.commands;

import crypto.AuthCryptoUtils;
import crypto.AuthCryptogram;
import app.crypto.KeyDerivationInput;
import app.crypto.SessionCrypto;
import app.crypto.SessionCryptoFactory;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;

/**
 * Command to perform mutual authentication.
 */
class MutualAuthentication implements Command<SessionCrypto> {

    private static final int RANDOM_LENGTH = 8;

    private final SelectionResult selectionResult;
    private final byte[] randomIcc;
    private final SymmetricKeyPair authenticationKeys;
    private final byte keyReference;
    private final byte[] randomIfd;
    private final byte[] keyIfd;

    /**
     * Instantiates MutualAuthentication command.
     *
     * @param authenticationKeyset Authentication keyset containing the keys to use.
     * @param randomIcc Random number issued by ICC as byte array.
     * @param selectionResult       the selection result of the application selection.
     * @param randomKeysRequired    passed on when generating the IFD key and random.
     */
    MutualAuthentication(SymmetricAuthenticationKeyset authenticationKeyset, byte[] randomIcc,
                         SelectionResult selectionResult, boolean randomKeysRequired) {
        if (authenticationKeyset == null) {
            throw new SeosException("Mutual authentication requires an authentication key");
        }
        if (randomIcc == null || randomIcc.length == 0) {
            throw new SeosException("Random ICC must be initialized");
        }
        if (selectionResult == null) {
            throw new SeosException("Mutual authentication requires a selectionResult");
        }
        // Copied so later changes to the caller's array cannot alter the random used in the
        // cryptogram and in key derivation.
        this.randomIcc = Arrays.copyOf(randomIcc, randomIcc.length);
        this.selectionResult = selectionResult;
        this.keyReference = authenticationKeyset.keyReference();
        this.authenticationKeys = authenticationKeyset.authenticationKeys(selectionResult);
        // Generated here, not per call, so the values sent by createCommand are the same ones used
        // to derive session keys in parseResponse.
        this.keyIfd = AuthCryptoUtils.generateKeyIfd(randomKeysRequired);
        this.randomIfd = AuthCryptoUtils.generateRandomIfd(randomKeysRequired);
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // The selectionResult parameter is not used here; the keys and algorithms come from the
        // selection given to the constructor.
        AuthCryptogram cryptogram = AuthCryptoUtils.mutualAuthCryptogram(authenticationKeys, randomIfd, randomIcc, keyIfd);
        return SeosApduFactory.mutualAuthenticationCommand(keyReference, cryptogram.toBytes());
    }

    @Override
    public SessionCrypto parseResponse(byte[] responseData) {

        byte[] macChallenge = AuthCryptoUtils.verifyMutualAuthResponse(responseData, authenticationKeys, randomIcc, randomIfd);
        // The card key is everything after the first 16 bytes (two RANDOM_LENGTH blocks). For a
        // 32-byte verified result, that is bytes 16 to 31.
        byte[] keyIcc = Arrays.copyOfRange(macChallenge, RANDOM_LENGTH * 2, macChallenge.length);

        KeyDerivationInput keyDerivationInput = new KeyDerivationInput(randomIfd, randomIcc, keyIfd, keyIcc);

        return SessionCryptoFactory.create(selectionResult.encryptionAlgorithm(),
                selectionResult.hashAlgorithm(),
                keyDerivationInput);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public String toString() {
        return new StringBuilder("Mutual Authentication {")
                .append("authenticationKeyset=")
                .append(HexUtils.toHex(keyReference))
                .append('}')
                .toString();
    }

    /**
     * Returns a copy so callers cannot change the stored reader random.
     */
    byte[] getRandomIfd() {
        return Arrays.copyOf(randomIfd, randomIfd.length);
    }

    byte[] getKeyIfd() {
        return Arrays.copyOf(keyIfd, keyIfd.length);
    }
}
