/*
 * Static factories for the commands a session runs on the selected ADF. Each returns a Command
 * that both builds its APDU and parses the card's answer. Most delegate to a command class, while
 * getSeosObject builds its command inline from a SeosObjects descriptor.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SelectionResult;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.WritableSeosObject;
import com.assaabloy.seos.access.util.SeosException;
import java.io.IOException;
import java.util.Map;

/**
 * The commands a session runs on the selected ADF.
 */
public final class Commands {

    private Commands() {
    }

    /**
     * @param includeMetadata whether each ADF's metadata is listed with it
     * @param onlyChangedAdfs whether only ADFs changed since they were last listed are listed
     */
    public static Command<Map<Oid, Metadata>> listAdf(boolean includeMetadata, boolean onlyChangedAdfs) {
        // Every ADF is addressed through the select-all OID, and the two flags are passed on
        // unchanged.
        return new ListADFCommand(ListADFCommand.SELECT_ALL_OID, includeMetadata, onlyChangedAdfs);
    }

    public static Command<SeosObject> getSeosObject(final SeosObjects object) {
        return new Command<SeosObject>() {
            @Override
            public ApduCommand createCommand(SelectionResult selectionResult) {
                // The GET DATA command carries the object's descriptor bytes, and parsing reads
                // the object back under the same descriptor's tag.
                return SeosApduFactory.getDataCommand(object.descriptor().asBytes());
            }

            @Override
            public SeosObject parseResponse(byte[] responseData) {
                try {
                    return new SeosInputStream(responseData).readObject(object.descriptor().tag());
                } catch (IOException e) {
                    throw new SeosException("Failed to parse " + object, e);
                }
            }

            @Override
            public boolean supportsSecureMessaging() {
                // Reading these objects may go out under secure messaging.
                return true;
            }
        };
    }

    public static Command<Void> putData(WritableSeosObject object) {
        return new PutData(object);
    }

    public static Command<Void> removeApplication(Oid oid) {
        return new RemoveApplicationCommand(oid);
    }

    public static Command<Void> resetFileSystem() {
        return new ResetFilesystemCommand();
    }
}
