/*
 * Tests of the APDU runtime: an installed applet selected by AID that answers commands, and a file
 * system applet whose page store keeps written pages.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.assaabloy.seos.access.util.SeosConstants;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class CardRuntimeTest {

    /**
     * JUnit creates a new instance per test, so each test gets its own runtime and applet handle.
     */
    private final ApduTransport runtime = new ApduTransport();
    private final byte[] appletAid = SeosConstants.getSeosAppletAid();
    private final FixedBytes applet = runtime.createHandle(appletAid, (short) 0, (byte) appletAid.length);

    /**
     * Decodes the hex command, wraps it in a KeyWrapper and returns the bytes of the runtime's
     * response.
     */
    private byte[] send(String command) {
        return runtime.unwrap(new KeyWrapper(Hex.decode(command))).getResponseBytes();
    }

    @Test
    public void installedAppletIsSelectedByAidAndAnswersThroughApduHandler() {
        runtime.process(applet, BitstreamDecoder::install);
        // The first command is answered 6985. Only after fetchResult returns the AID with 9000
        // does the same command class echo its data, so the order of these steps matters.
        assertArrayEquals(Hex.decode("6985"), send("80CA000003010203"));
        assertArrayEquals(Hex.decode(Hex.toHexString(appletAid) + "9000"), runtime.fetchResult(applet).getResponseBytes());
        assertArrayEquals(Hex.decode("0A0B0C9000"), send("80CA0000030A0B0C"));
        // Selecting an AID that is not installed gives 6A82, and after end the handle yields null.
        assertArrayEquals(Hex.decode("6A82"), send("00A4040005A000000001"));

        runtime.end();
        assertNull(runtime.extract(applet));
    }

    @Test
    public void fileSystemAppletKeepsPagesThatAreMarkedInUse() {
        byte[] fsAid = SeosConstants.getSeosFileSystemAppletAid();
        FixedBytes fs = runtime.createHandle(fsAid, (short) 0, (byte) fsAid.length);
        runtime.processWithData(fs, EncryptingChannel::processFrame, Hex.decode("010020"), (short) 0, (byte) 3);
        EncryptedPageStore store = (EncryptedPageStore) runtime.extract(fs);
        // Processing 010020 leaves the next index at 1. appendPage then moves it to 2, and page 1
        // must hold the four bytes given to decryptBlock.
        assertEquals(1, store.getNextIndex());

        byte[] data = Hex.decode("CAFEBABE");
        store.decryptBlock(data, (short) 0, store.getNextIndex(), (short) 0, (short) data.length);
        store.appendPage((short) 0, store.getNextIndex());
        assertEquals(2, store.getNextIndex());
        byte[] page = new byte[32767];
        store.readPage((short) 1, (short) 0, page);
        assertArrayEquals(data, java.util.Arrays.copyOf(page, 4));
    }
}
