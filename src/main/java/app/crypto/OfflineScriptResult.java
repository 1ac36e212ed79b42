package app.crypto;

import com.assaabloy.seos.access.apdu.ApduResult;
import java.util.ArrayList;
import java.util.List;

/**
 * The responses of the secure element to an offline script, in order.
 */
public class OfflineScriptResult {

    private final List<ApduResult> results;

    public OfflineScriptResult(List<ApduResult> results) {
        // Copied in and out, so the held responses and their order stay as given.
        this.results = new ArrayList<>(results);
    }

    public List<ApduResult> getResults() {
        return new ArrayList<>(results);
    }
}
