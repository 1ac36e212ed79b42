/*
 * Tests a session against FakeSeosCard. They cover selection, authentication, chained secured PUT
 * DATA, MAC checks, phase reporting, closing on reset, and offline scripts that are generated,
 * decrypted back and run on the card. JUnit makes a new test instance per test, so each test
 * starts with a fresh card.
 */
package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.AmrObjectPriority;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.domain.WritableSeosObject;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class SeosSessionTest {

    private final FakeSeosCard card = new FakeSeosCard();

    /**
     * Selects the card's ADF with the same privacy and authentication keysets the card uses, so
     * the session can authenticate.
     */
    private static SessionParameters parameters() {
        return new SessionParameters.Builder()
                .setSelection(Select.extendedSelectAdf(FakeSeosCard.ADF))
                .setPrivacyKeyset(FakeSeosCard.PRIVACY_KEYSET)
                .setAuthenticationKeyset(FakeSeosCard.AUTH_KEYSET)
                .build();
    }

    /** A 300-byte object under tag 0x53, so its PUT DATA is chained. */
    private static WritableSeosObject bigObject() {
        final byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0x5A);
        return new WritableSeosObject() {
            public SeosTag seosTag() { return new SeosTag(0x53); }
            // Returns a copy each time so callers cannot change the shared array.
            public byte[] seosData() { return data.clone(); }
            public boolean writeEmpty() { return false; }
            public AmrObjectPriority amrObjectPriority() { return AmrObjectPriority.RESERVED_TAGS_PRIORITY; }
            public byte[] tlvEncode() {
                // The encoding starts with tag byte 0x53, which is why the card files it under
                // stored key 0x53.
                return new FluentOutputStream().write(0x53).writeLength(data.length).write(data).toByteArray();
            }
        };
    }

    @Test
    public void sessionSelectsAuthenticatesAndRunsSecuredCommands() throws Exception {
        Session session = new SeosConnection(card).establishSession(parameters());
        assertEquals(FakeSeosCard.ADF, session.selectionResult().selectedAdf());

        WritableSeosObject object = bigObject();
        CommandResult<Void> put = session.execute(Commands.putData(object));
        assertEquals(CommandResult.Status.SUCCESS, put.status());
        // The card stored exactly the TLV, so the chained parts were joined and decrypted in the
        // right order.
        assertArrayEquals(object.tlvEncode(), card.stored.get(0x53));

        session.reSelect(parameters());
        // After reSelect the session still works. The OTP read gets the card's fixed 0xCB object,
        // which the test expects to format as "123456".
        CommandResult<?> otp = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
        assertEquals("123456", ((OtpValue) otp.responseData()).formatted());
    }

    @Test
    public void responseWithWrongMacIsRefused() throws Exception {
        Session session = new SeosConnection(card).establishSession(parameters());
        // Set only after the session is established, so only the OTP response carries a bad MAC.
        card.tamperMac = true;
        try {
            session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            fail("tampered MAC accepted");
        } catch (SeosException expected) {
            // refused
        }
    }

    @Test
    public void failedSelectionReportsItsPhase() {
        // Every command, the first select included, gets status 6A82, so the exception must name
        // the SELECT_DF phase.
        ApduConnection refusing = command -> new ApduResult(new byte[]{0x6A, (byte) 0x82});
        try {
            new SeosConnection(refusing).establishSession(parameters());
            fail("selection without a card succeeded");
        } catch (SessionException expected) {
            assertEquals(SessionException.Phase.SELECT_DF, expected.phase());
        }
    }

    @Test
    public void closedSessionRefusesCommands() throws Exception {
        Session session = new SeosConnection(card).establishSession(parameters());
        // Resetting the file system closes the session, and any later execute throws
        // IllegalStateException.
        session.execute(Commands.resetFileSystem());
        assertFalse(session.isOpen());
        try {
            session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            fail();
        } catch (IllegalStateException expected) {
            // closed by the reset
        }
    }

    private static ScriptParameters scriptParameters(int counter) {
        // The counter is the only argument the tests vary; the rest match the card's keysets and
        // SELECTION.
        return new ScriptParameters(Select.extendedSelectAdf(FakeSeosCard.ADF), FakeSeosCard.PRIVACY_KEYSET,
                FakeSeosCard.AUTH_KEYSET, FakeSeosCard.SELECTION, counter, null, false);
    }

    private List<ApduResult> run(List<ApduCommand> script) throws Exception {
        List<ApduResult> results = new ArrayList<>();
        for (ApduCommand apdu : script) {
            ApduResult result = card.send(apdu);
            results.add(result);
            // Each 61xx answer is followed by GET RESPONSE commands until the data is complete.
            // Every partial answer is kept, in order, for processScriptResult.
            while (result.isMoreDataStatus()) {
                result = card.send(com.assaabloy.seos.access.apdu.SeosApduFactory.getResponseCommand(result.status()));
                results.add(result);
            }
        }
        return results;
    }

    @Test
    public void offlineScriptRunsOnTheCardAndParserRecoversItsCommands() throws Exception {
        WritableSeosObject object = bigObject();
        SeosOfflineScript script = new SeosOfflineScript(scriptParameters(7)).addScriptCommand(Commands.putData(object));
        List<ApduCommand> apdus = script.generateScript();

        // A parser with the same parameters decrypts the script. The data of its plain commands,
        // joined, must rebuild the whole TLV, which shows the script split it across chained
        // commands.
        List<ApduCommand> plain = new SeosOfflineScriptParser(scriptParameters(7)).decrypt(apdus);
        FluentOutputStream body = new FluentOutputStream();
        for (ApduCommand apdu : plain) {
            body.write(apdu.getData());
        }
        assertArrayEquals(object.tlvEncode(), body.toByteArray());

        // With minimumCounter left at 0, counter 7 is accepted, and the script's single command
        // succeeds and stores the object.
        List<CommandResult<byte[]>> results = script.processScriptResult(apdus, run(apdus));
        assertEquals(1, results.size());
        assertEquals(CommandResult.Status.SUCCESS, results.get(0).status());
        assertArrayEquals(object.tlvEncode(), card.stored.get(0x53));
    }

    @Test
    public void staleScriptCounterIsReported() throws Exception {
        // The card now answers a counter announcement with 9. processScriptResult must reject the
        // script built for 7 and report 9 as the expected counter.
        card.minimumCounter = 9;
        SeosOfflineScript script = new SeosOfflineScript(scriptParameters(7)).addScriptCommand(Commands.putData(bigObject()));
        List<ApduCommand> apdus = script.generateScript();
        try {
            script.processScriptResult(apdus, run(apdus));
            fail("stale counter accepted");
        } catch (AuthenticationCounterException expected) {
            assertEquals(9, expected.expectedCounter());
        }
    }
}
