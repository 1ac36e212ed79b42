/*
 * Writes one SEOS object to the card with a put data command, optionally protecting key material
 * with a key encryption key first.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.AdfAware;
import com.assaabloy.seos.access.domain.KeysetObject;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.WritableSeosObject;

class PutData extends VoidResultCommand implements KekProtected {

    private final WritableSeosObject seosObject;

    PutData(WritableSeosObject seosObject) {
        this.seosObject = seosObject;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        // Objects that depend on the selected application are given the selected ADF, diversifier
        // and algorithms before encoding, so the TLV data reflects the current selection. The
        // final argument is always the fixed value 5.
        if (seosObject instanceof AdfAware) {
            ((AdfAware) seosObject)
                    .writtenTo(selectionResult.selectedAdf(), selectionResult.diversifier(),
                            selectionResult.encryptionAlgorithm(),
                            selectionResult.hashAlgorithm(), 5);
        }
        ApduCommand apduCommand = SeosApduFactory.putDataCommand();
        apduCommand.setData(seosObject.tlvEncode());
        return apduCommand;
    }

    @Override
    public String toString() {
        return new StringBuilder("Put Data {")
                .append("tag=")
                .append(seosObject.seosTag().toHexString())
                .append('}')
                .toString();
    }

    @Override
    public void protect(SymmetricKeyPair kek) {
        // Only KeysetObject instances are wrapped with the KEK; any other object is sent
        // unchanged.
        if (seosObject instanceof KeysetObject) {
            ((KeysetObject) seosObject).protectWithKek(kek);
        }
    }
}
