/*
 * Turns any command result whose status is not SUCCESS into an exception whose message is the
 * caller's text, a colon and the result's status word.
 */
package app.crypto;

import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.util.SeosException;

public final class CheckUtils {

    private CheckUtils() {
    }

    /**
     * @throws SeosException when the command did not succeed
     */
    public static void checkResult(CommandResult<?> result, String message) {
        if (result.status() != CommandResult.Status.SUCCESS) {
            throw new SeosException(message + ": " + result.statusWord());
        }
    }
}
