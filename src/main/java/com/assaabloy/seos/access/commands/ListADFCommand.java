/*
 * Builds the APDU that lists ADFs on the card and turns the card's reply into a map from each ADF
 * Oid to its Metadata. The two flags chosen at construction go to the APDU factory, and the
 * selector Oid is TLV-encoded as the command data. The same includeMetadata flag later decides
 * whether parseResponse pairs each Oid with a Metadata object that follows it.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class ListADFCommand implements Command<Map<Oid, Metadata>> {

    static final Oid SELECT_ALL_OID = new Oid(new byte[0]);

    private final Oid oidSelector;
    private final boolean includeMetadata;
    private final boolean onlyChangedAdfs;

    ListADFCommand(Oid oidSelector, boolean includeMetadata, boolean onlyChangedAdfs) {
        this.oidSelector = oidSelector;
        this.includeMetadata = includeMetadata;
        this.onlyChangedAdfs = onlyChangedAdfs;
    }

    @Override
    public ApduCommand createCommand(SelectionResult selectionResult) {
        ApduCommand apduCommand = SeosApduFactory.listAdfCommand(includeMetadata, onlyChangedAdfs);
        apduCommand.setData(oidSelector.tlvEncode());
        return apduCommand;
    }

    /**
     * List ADF command can only be called unprotected.
     */
    @Override
    public boolean supportsSecureMessaging() {
        return false;
    }

    @Override
    public Map<Oid, Metadata> parseResponse(byte[] responseData) {
        try {
            Map<Oid, Metadata> adfMap = new HashMap<>();
            SeosInputStream sis = new SeosInputStream(responseData);

            SeosObject obj = sis.readObject();
            SeosObject nextObj;

            // The loop reads one object ahead. With stream Oid A, Metadata M, Oid B, A maps to M;
            // then B maps to null because the next read returns null, which ends the loop. A
            // repeated Oid replaces its earlier map entry.
            while (obj != null) {
                nextObj = sis.readObject();

                if (includeMetadata && nextObj instanceof Metadata) {
                    adfMap.put((Oid) obj, (Metadata) nextObj);
                    obj = sis.readObject();
                } else {
                    adfMap.put((Oid) obj, null);
                    obj = nextObj;
                }
            }

            return adfMap;

        } catch (IOException e) {
            // Stream read failures surface as the unchecked SeosException instead of IOException.
            throw new SeosException("Failed to parse data", e);
        }
    }

    @Override
    public String toString() {
        return "List ADFs {" +
                "oidSelector=" + oidSelector +
                ", includeMetadata=" + includeMetadata +
                ", onlyChangedAdfs=" + onlyChangedAdfs +
                '}';
    }

}
