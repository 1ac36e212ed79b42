/*
 * Tests reading keys and running scripts through SeosSessionProvider over a fake secure element
 * backed by FakeSeosCard. CardConnection answers every selection with a success status unless
 * selectFails is set. It forwards other commands to the card and counts closes. That lets the
 * tests check that a listing closes the connection even when selection fails. JUnit makes a fresh
 * instance per test, so each test gets its own connection and provider.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.FakeSeosCard;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class MobileKeyReadingTest {

    /** Test-side secure element: a connection to the fake card. */
    static class CardConnection implements SecureElementConnection {
        /**
         * This card answers every APDU passed to send; select never reaches it.
         */
        final FakeSeosCard card = new FakeSeosCard();
        boolean open;
        /**
         * When true, both select overloads throw IOException instead of returning the success
         * status.
         */
        boolean selectFails;
        /**
         * Incremented on every close call, even when the connection is already closed, so tests
         * can count closes exactly.
         */
        int closes;

        public boolean isConnectionOpen() { return open; }
        public void open() { open = true; }
        public void close() { open = false; closes++; }
        public ApduResult select(byte[] aid, boolean contactless) throws IOException {
            if (selectFails) {
                throw new IOException("no answer");
            }
            return new ApduResult(StatusWord.NO_ERROR.toBytes());
        }
        public ApduResult select(byte[] aid) throws IOException { return select(aid, false); }
        public String getName() { return "card"; }
        public UninstallResult uninstall(AsynchronousUninstallParameters parameters) { return UninstallResult.OK; }
        public boolean removeVault() { return true; }
        public ApduResult send(ApduCommand command) { return card.send(command); }
        public void registerListener(SecureElementListener listener) { }
        public void unregisterListener(SecureElementListener listener) { }
        public boolean requiresSelectAid() { return false; }
    }

    private final CardConnection connection = new CardConnection();
    private final SeosSessionProvider provider = new SeosSessionProvider(connection);

    @Test
    public void keysAreListedWithTheirMetadataAndTheConnectionIsClosedAfter() throws Exception {
        List<MobileKey> keys = new KeyLister(provider).listKeys();
        assertEquals(1, keys.size());
        assertEquals(FakeSeosCard.ADF, keys.get(0).getIdentifier().oid());
        assertEquals("Front door", keys.get(0).getMetadata().label());
        // Exactly one close after a successful listing shows the lister closes the connection once
        // it is done.
        assertEquals(1, connection.closes);
    }

    @Test
    public void aSelectionThatFailsClosesTheConnectionSoTheNextListingRuns() throws Exception {
        // Makes the selection throw IOException, which the listing is expected to surface as
        // SecureElementConnectionException.
        connection.selectFails = true;
        try {
            new KeyLister(provider).listKeys();
            throw new AssertionError("the selection did not fail");
        } catch (SecureElementConnectionException expected) {
            // The connection must be closed after the failure, or the next listing would find it
            // still open.
            assertFalse(connection.open);
        }
        connection.selectFails = false;
        // With selection working again, a second lister on the same provider succeeds, so the
        // failure left the provider usable.
        assertEquals(1, new KeyLister(provider).listKeys().size());
    }

    @Test
    public void otpValueIsReadFromTheKeysAdf() throws Exception {
        // Only the identifier is used to reach the key's ADF here; the second constructor argument
        // is null.
        MobileKey key = new MobileKey(FakeSeosCard.ADF, null);
        assertEquals("123456", new OtpReader(provider, key).getOtpValue());
    }

    @Test
    public void offlineScriptRunsOnTheSecureElement() {
        ApduCommand command = ApduCommand.parse(org.bouncycastle.util.encoders.Hex.decode("00DB3FFF03530100"));
        // A script of one command yields one result, whose status is checked rather than its data.
        OfflineScriptResult result = provider.executeOfflineScript(new OfflineScript(Collections.singletonList(command)));
        assertEquals(1, result.getResults().size());
        assertEquals(StatusWord.NO_ERROR, result.getResults().get(0).status());
    }
}
