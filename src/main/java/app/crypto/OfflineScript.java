package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import java.util.ArrayList;
import java.util.List;

/**
 * A script of command APDUs prepared offline, to run on the secure element.
 */
public class OfflineScript {

    private final List<ApduCommand> script;

    public OfflineScript(List<ApduCommand> script) {
        // Copied in and out, so the held commands and their order stay as given.
        this.script = new ArrayList<>(script);
    }

    public List<ApduCommand> getScript() {
        return new ArrayList<>(script);
    }
}
