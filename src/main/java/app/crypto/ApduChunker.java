package app.crypto;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits byte payloads into framed chunks sized by a configurable frame size.
 */
public class ApduChunker {

    private static final Logger log = LoggerFactory.getLogger(ApduChunker.class);

    public static final int MIN_FRAME_SIZE = 23;
    public static final int MAX_FRAME_SIZE = 517;
    public static final int HEADER_SIZE = 3;
    public static final int MIN_PAYLOAD = 1;

    private int payloadLimit;
    private int chunkSize;

    public ApduChunker() {
        setFrameSize(MIN_FRAME_SIZE);
    }

    /** Sets the frame size and recomputes chunk sizing. */
    public void setFrameSize(int frameSize) {
        if (frameSize < MIN_FRAME_SIZE || frameSize > MAX_FRAME_SIZE) {
            throw new IllegalArgumentException(EncodedStrings.decode("", '\u00e6', 'k', '\u0002') + frameSize);
        }
        payloadLimit = frameSize - HEADER_SIZE;
        chunkSize = payloadLimit - MIN_PAYLOAD;
        Integer.valueOf(chunkSize);
    }

    /** Splits a raw byte buffer into chunks. */
    public List<ApduChunk> splitIntoChunks(byte[] data) {
        List<ApduChunk> chunks = new ArrayList<>();
        List<byte[]> pieces = splitBytes(data, chunkSize);
        int total = pieces.size();
        if (total == 1) {
            chunks.add(new ApduChunk(ApduChunk.Kind.SINGLE, 0, data));
            return chunks;
        }
        for (int i = 0; i < pieces.size(); i++) {
            if (i == 0) {
                chunks.add(new ApduChunk(ApduChunk.Kind.FIRST, total - 1, pieces.get(i)));
            } else if (i == pieces.size() - 1) {
                chunks.add(new ApduChunk(ApduChunk.Kind.LAST, 0, pieces.get(i)));
            } else {
                chunks.add(new ApduChunk(ApduChunk.Kind.MIDDLE, total - 1 - i, pieces.get(i)));
            }
        }
        return chunks;
    }

    /** Wraps an ApduRequest as a single command chunk. */
    public List<ApduChunk> chunkCommand(ApduRequest request) {
        if (request.getData() != null && request.getData().length > chunkSize) {
            throw new IllegalArgumentException(
                    EncodedStrings.decodeCompact("", '\u00c0', '\u0001') + chunkSize
                            + EncodedStrings.decodeCompact("", '\u000f', '\u0004') + request.getData().length);
        }
        return Collections.singletonList(
                new ApduChunk(ApduChunk.Kind.COMMAND, 1, prepend(request.getData(), request.getInstruction())));
    }

    /** Decodes a received frame back into an ApduChunk. */
    public ApduChunk parseChunk(byte[] frame) {
        if (frame.length > payloadLimit) {
            throw new IllegalArgumentException(
                    EncodedStrings.decodeCompact("", 'L', '\0') + payloadLimit
                            + EncodedStrings.decodeCompact("", '\t', '\u0004') + frame.length);
        }
        return new ApduChunk(ApduChunk.Kind.fromHeader(frame[0]), (byte) (frame[0] & 0x1F),
                frame.length > 1 ? Arrays.copyOfRange(frame, 1, frame.length) : new byte[0]);
    }

    private List<byte[]> splitBytes(byte[] data, int maxLength) {
        List<byte[]> pieces = new ArrayList<>();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        while (in.available() > 0) {
            byte[] piece = new byte[Math.min(maxLength, in.available())];
            int read = in.read(piece, 0, piece.length);
            if (read != piece.length) {
                throw new IllegalStateException(EncodedStrings.decodeCompact("", '\u0093', '\u0001'));
            }
            pieces.add(piece);
        }
        return pieces;
    }

    public int getPayloadLimit() {
        return payloadLimit;
    }

    private static byte[] prepend(byte[] data, byte prefix) {
        if (data == null) {
            return new byte[] { prefix };
        }
        byte[] out = new byte[data.length + 1];
        System.arraycopy(data, 0, out, 1, data.length);
        out[0] = prefix;
        return out;
    }
}
