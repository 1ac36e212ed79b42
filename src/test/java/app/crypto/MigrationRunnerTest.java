/*
 * Tests that the migration runner reports migrated stores through onKeyUpdate and skips skipped
 * ones. It must stop with a MigrationException at the first store that fails or throws.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.MigrationException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MigrationRunnerTest {

    /**
     * Shared by both tests' reporter; only onKeyUpdate adds to it.
     */
    private final List<CommandType> reported = new ArrayList<>();
    private final ConnectionListener reporter = new ConnectionListener() {
        public void onCommandResult(String type, int resultCode) { }
        public void onKeyEvent(CommandType.KeyEvent event) { }
        public void onKeyUpdate(CommandType command) { reported.add(command); }
        public void onNotify(String message) { }
        public void onReset() { }
    };

    /**
     * A store lambda that always answers the given status.
     */
    private static CredentialStore store(CredentialStore.StatusCode status) {
        return () -> status;
    }

    @Test
    public void migratedStoresAreReportedAndSkippedOnesAreNot() {
        TaskResult result = new MigrationRunner(Arrays.asList(
                store(CredentialStore.StatusCode.SKIPPED),
                store(CredentialStore.StatusCode.NEEDS_MIGRATION)), reporter, null).execute();
        // With one SKIPPED and one NEEDS_MIGRATION store, the run succeeds and reports one
        // StringListCommand.
        assertTrue(((BooleanResult) result).getValue());
        assertEquals(1, reported.size());
        assertTrue(reported.get(0) instanceof StringListCommand);
    }

    @Test
    public void failingStoreStopsTheMigration() {
        CredentialStore throwing = () -> {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED);
        };
        // A FAILED status and a thrown ApiException are each checked. The list is cleared because
        // it persists between loop rounds.
        for (CredentialStore failing : Arrays.asList(store(CredentialStore.StatusCode.FAILED), throwing)) {
            reported.clear();
            try {
                new MigrationRunner(Arrays.asList(store(CredentialStore.StatusCode.NEEDS_MIGRATION), failing,
                        store(CredentialStore.StatusCode.NEEDS_MIGRATION)), reporter, null).execute();
                fail("migration went on past a failed store");
            } catch (MigrationException expected) {
                // One report, a StringListParams, is expected before the exception ends the run.
                assertEquals(1, reported.size());
                assertTrue(reported.get(0) instanceof StringListParams);
            }
        }
    }
}
