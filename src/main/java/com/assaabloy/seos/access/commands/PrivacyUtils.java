/*
 * Decodes the card's answer to a privacy-protected select into a SelectionResult. It first reads
 * the algorithm identifiers from the secure messaging data. If a cryptogram is present, it checks
 * the MAC and decrypts the cryptogram with the privacy keys for that encryption algorithm;
 * otherwise it takes the bytes after the algorithm object as they are. The resulting plaintext
 * must hold an Oid followed by a Diversifier.
 */
package com.assaabloy.seos.access.commands;

import app.crypto.CryptoUtils;
import app.crypto.DataObject;
import app.crypto.SecureMessagingData;

import com.assaabloy.seos.access.auth.PrivacyKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.Diversifier;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PrivacyUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrivacyUtils.class);

    private PrivacyUtils() {
        // Not instantiable utility class for privacy protected select
    }

    static SelectionResult parseSelectResponse(final PrivacyKeyset privacyKeyset,
                                               final byte[] responseData) {
        SecureMessagingData secureMessagingData = SecureMessagingData.parse(responseData);

        DataObject algoObj = secureMessagingData.getDataObject(SecureMessagingData.DataObjectType.ALGORITHM_INFO);
        final EncryptionAlgorithm encryptionAlgorithm;
        final HashAlgorithm hashAlgorithm;
        try {
            // Byte 0 of the algorithm object's value identifies the encryption algorithm and byte
            // 1 the hash algorithm. An unknown identifier is rethrown as SeosException.
            encryptionAlgorithm = EncryptionAlgorithm.fromId(algoObj.getValue()[0]);
            hashAlgorithm = HashAlgorithm.fromId(algoObj.getValue()[1]);
        } catch (IllegalArgumentException e) {
            throw new SeosException("Encryption or hash algorithm not supported: " + e.getMessage(), e);
        }

        final byte[] decryptedResponse;
        DataObject cryptogramObj = secureMessagingData.getDataObject(SecureMessagingData.DataObjectType.CRYPTOGRAM);

        if (cryptogramObj != null) {
            decryptedResponse = decryptAndVerifySecureData(privacyKeyset, secureMessagingData,
                    encryptionAlgorithm, cryptogramObj);
        } else {
            // Without a cryptogram, the response runs from the algorithm object's payload offset
            // to the end of the raw response.
            decryptedResponse = Arrays.copyOfRange(responseData, algoObj.getPayloadOffset(),
                    responseData.length);
        }

        if (decryptedResponse.length == 0) {
            throw new SeosException("Selection failed, no data in response");
        }

        Oid adf;
        Diversifier diversifier;
        try {
            SeosInputStream sis = new SeosInputStream(decryptedResponse);
            // The order matters: the ADF Oid must be the first object and the Diversifier the
            // second.
            adf = (Oid) sis.readObject();
            diversifier = (Diversifier) sis.readObject();
        } catch (IOException e) {
            throw new SeosException("Failed to read selection response", e);
        }

        return new SelectionResult(encryptionAlgorithm, hashAlgorithm, adf, diversifier);
    }

    private static byte[] decryptAndVerifySecureData(PrivacyKeyset privacyKeyset,
                                                     SecureMessagingData secureMessagingData,
                                                     EncryptionAlgorithm encryptionAlgorithm,
                                                     DataObject cryptogramObj) {
        byte[] cryptogram = cryptogramObj.getValue();
        int ivLength = encryptionAlgorithm.blockSize();
        // The cryptogram starts with one block of IV. With a 16-byte block, bytes 0 to 15 are the
        // IV and the rest is ciphertext.
        byte[] iv = Arrays.copyOf(cryptogram, ivLength);
        byte[] encryptedData = Arrays.copyOfRange(cryptogram, ivLength, cryptogram.length);

        SymmetricKeyPair privacyKeys = privacyKeyset.privacyKeys(encryptionAlgorithm);
        // The CMAC uses the privacy MAC key over the data the secure messaging object marks for
        // MAC. When truncation returns a value, it is compared with the MAC object's value before
        // anything is decrypted.
        byte[] calculatedMac = privacyKeys.macKey().cmac(secureMessagingData.getDataForMac());
        byte[] truncatedMac = CryptoUtils.truncateToMacLength(calculatedMac);

        if (truncatedMac != null) {
            CryptoUtils.verifyMac(truncatedMac,
                    secureMessagingData.getDataObject(SecureMessagingData.DataObjectType.MAC).getValue());
        }

        // Decryption uses the privacy encryption key and the IV taken from the front of the
        // cryptogram.
        return privacyKeys.encryptionKey().decrypt(encryptedData, iv, false);

    }
}
