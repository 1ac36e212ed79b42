/*
 * Robolectric test of the reader channel's framing. A long command written as chunks is
 * reassembled, its response comes back split into first and last frames, and a single-chunk
 * request ends in one EOT callback.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionParams;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChunkedApduChannelTest {

    @Test
    public void longCommandIsReassembledAndLongResponseSplitIntoFrames() {
        List<String> events = new ArrayList<>();
        // Only EOT and timeout are recorded, so the final list also shows that no timeout fired.
        ChannelListener listener = new ChannelListener() {
            public void onEotReceived(byte[] bs) { events.add("eot " + Hex.toHexString(bs)); }
            public void onFragmentReceived(byte[] bs) { }
            public void onDataSent(byte[] bs) { }
            public void onTimeout(ReaderHandle handle, long l) { events.add("timeout"); }
        };
        MobileKeysImpl keys = new MobileKeysImpl(new SeosSessionProvider(new MobileKeyReadingTest.CardConnection()), null,
                new TokenGate(new MonotonicClock()));
        GattApduChannel channel = new ScanLimiter(false).createChannel(new ReaderConnectionParams(), listener,
                new ScanSession(Looper.getMainLooper()), new KeysProvider(keys));
        channel.accept(new DeviceInfo("00:11:22:33:44:55", "Door"));

        // A 40-byte body makes the command long enough for the chunker to split it into three
        // frames.
        byte[] data = new byte[40];
        java.util.Arrays.fill(data, (byte) 0x5A);
        byte[] command = new com.assaabloy.seos.access.apdu.ApduCommand(0x80, 0x4A, 1, 0, data, null).toBytes();
        ApduChunker chunker = new ApduChunker();
        List<ApduChunk> frames = chunker.splitIntoChunks(command);
        assertEquals(3, frames.size());
        for (ApduChunk frame : frames) {
            // Each frame is written after its own beginWrite call.
            channel.beginWrite();
            channel.writeData(frame.toBytes());
        }

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        List<ApduChunk.Kind> kinds = new ArrayList<>();
        // Pending frames are drained and parsed until none remain, and their data is joined in
        // order.
        while (channel.hasPendingData()) {
            ApduChunk frame = chunker.parseChunk(channel.takePendingData());
            kinds.add(frame.getKind());
            response.write(frame.getData(), 0, frame.getData().length);
        }
        assertEquals(List.of(ApduChunk.Kind.FIRST, ApduChunk.Kind.LAST), kinds);
        byte[] answer = response.toByteArray();
        // 34 bytes, read as 32 data bytes and a status word: byte 32 is 0x61, the ISO 7816 first
        // status byte meaning more response bytes remain.
        assertEquals(34, answer.length);
        assertEquals(0x61, answer[32]);

        // A one-chunk request of type 0x01 carrying 0102 must produce exactly one eot callback
        // with that data.
        channel.writeData(chunker.chunkCommand(new ApduRequest((byte) 0x01, Hex.decode("0102"))).get(0).toBytes());
        assertEquals(List.of("eot 0102"), events);
    }
}
