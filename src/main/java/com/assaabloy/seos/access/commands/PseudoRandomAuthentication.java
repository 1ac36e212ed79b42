/*
 * Runs a pseudo-random authentication, in which the card's key and random are derived from the
 * authentication keys and a counter instead of being received from the card. The constructor
 * resolves the keys for the selected application, generates the reader key and random, and derives
 * the card values. initIfdRandomsFromApduCommand can replace the reader values with those
 * recovered from an existing command. createCommand and parseResponse then share these fields;
 * parseResponse checks the card's answer against the counter and reader random before handing all
 * four values to the session factory.
 */
package com.assaabloy.seos.access.commands;

import crypto.AuthCryptoUtils;
import crypto.AuthCryptogram;
import app.crypto.KeyDerivationInput;
import crypto.PseudoRandomKeys;
import app.crypto.SessionCrypto;
import app.crypto.SessionCryptoFactory;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.auth.SymmetricAuthenticationKeyset;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.internal.util.ArrayUtils;

import java.util.Arrays;

/**
 * Command to perform pseudo-random authentication.
 */
public class PseudoRandomAuthentication implements Command<SessionCrypto> {

    private final SymmetricAuthenticationKeyset symmetricAuthenticationKeyset;
    private final short counter;
    private final SelectionResult selectionResult;
    private final SymmetricKeyPair authenticationKeys;
    private byte[] keyIfd;
    private byte[] keyIcc;
    private byte[] randomIfd;
    private byte[] randomIcc;

    /**
     * Instantiates PseudoRandomAuthentication command.
     *
     * @param authenticationKeyset Authentication keyset containing the keys to use.
     * @param counter the counter value used to derive the ICC key and random
     * @param selectionResult       the selection result of the application selection.
     * @param randomKeysRequired    passed on when generating the IFD key and random.
     */
    PseudoRandomAuthentication(final SymmetricAuthenticationKeyset authenticationKeyset,
                               int counter, final SelectionResult selectionResult, final boolean randomKeysRequired) {
        this.symmetricAuthenticationKeyset = authenticationKeyset;
        // The int is narrowed to 16 bits, so 70000 becomes 4464. The narrowed value is what both
        // derivation and response verification use.
        this.counter = (short) counter;
        this.selectionResult = selectionResult;
        this.authenticationKeys = authenticationKeyset.authenticationKeys(selectionResult);
        this.keyIfd = AuthCryptoUtils.generateKeyIfd(randomKeysRequired);
        this.randomIfd = AuthCryptoUtils.generateRandomIfd(randomKeysRequired);

        PseudoRandomKeys.Result prKeys = PseudoRandomKeys.derive(authenticationKeys, this.counter);
        this.keyIcc = prKeys.getKeyIcc();
        this.randomIcc = prKeys.getRandomIcc();
    }

    /**
     * Takes the cryptogram's data value and decrypts all but its last 8 bytes with a zero-filled
     * IV one cipher block long. The reader random is bytes 0 to 7 of the result and the reader key
     * is bytes 16 to 31. It must run before createCommand or parseResponse for those calls to use
     * the recovered values.
     */
    public void initIfdRandomsFromApduCommand(final ApduCommand apduCommand) {
        byte[] Cc = AuthCryptogram.parse(apduCommand.getData()).getTlvValue(AuthCryptogram.DATA_TAG);
        byte[] first64bits = Arrays.copyOf(Cc, Cc.length - 8);
        byte[] decryptedValue = authenticationKeys.encryptionKey().decrypt(first64bits, new byte[authenticationKeys.encryptionAlgorithm().blockSize()], false);
        randomIfd = Arrays.copyOfRange(decryptedValue, 0, 8);
        keyIfd = Arrays.copyOfRange(decryptedValue, 16, 32);
    }

    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        AuthCryptogram cryptogram = AuthCryptoUtils.mutualAuthCryptogram(authenticationKeys, randomIfd, randomIcc, keyIfd);
        return SeosApduFactory.mutualAuthenticationCommand(this.symmetricAuthenticationKeyset.keyReference(), cryptogram.toBytes());
    }

    @Override
    public SessionCrypto parseResponse(byte[] responseData) {
        // A null response skips verification, but a session is still derived from the stored
        // values.
        if (responseData != null) {
            AuthCryptoUtils.verifyPseudoRandomResponse(responseData, authenticationKeys, this.counter, this.randomIfd);
        }

        final KeyDerivationInput keyDerivationInput = new KeyDerivationInput(randomIfd, randomIcc, keyIfd, keyIcc);

        return SessionCryptoFactory.create(selectionResult.encryptionAlgorithm(),
                selectionResult.hashAlgorithm(),
                keyDerivationInput);
    }

    /**
     * Returns a copy so callers cannot change the derived card key.
     */
    byte[] getKeyIcc() {
        return ArrayUtils.copy(keyIcc);
    }

    byte[] getRandomIcc() {
        return ArrayUtils.copy(randomIcc);
    }

}
