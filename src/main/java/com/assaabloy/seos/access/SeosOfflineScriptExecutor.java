package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs an offline script on a card: every APDU in order, fetching the rest of long responses,
 * and stopping at the first error. The responses go back to whoever made the script.
 */
public class SeosOfflineScriptExecutor {

    private final ApduConnection connection;

    public SeosOfflineScriptExecutor(ApduConnection connection) {
        this.connection = connection;
    }

    public List<ApduResult> execute(List<ApduCommand> script) throws IOException {
        List<ApduResult> results = new ArrayList<>();
        for (ApduCommand command : script) {
            ApduResult result = connection.send(command);
            results.add(result);
            // A 61xx status: fetch the next part; every part goes into the results.
            while (result.isMoreDataStatus()) {
                result = connection.send(SeosApduFactory.getResponseCommand(result.status()));
                results.add(result);
            }
            // Checked after the fetch loop, so only the final part's status stops the script, and
            // later commands are not sent.
            if (result.isErrorStatus()) {
                break;
            }
        }
        // An empty script gives an empty list; an IOException drops the results gathered so far.
        return results;
    }
}
