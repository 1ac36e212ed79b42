package app.crypto;

/**
 * One frame of an APDU carried over GATT: a header byte (the kind in its top three bits, a
 * count in the low five: the frames still to come, or 1 for a command) and the payload.
 */
public class ApduChunk {

    public enum Kind {
        SINGLE, FIRST, MIDDLE, LAST, COMMAND;

        public static Kind fromHeader(byte header) {
            // Header 0x41 gives kind 2 (MIDDLE) and count 1; top-bit values 5 to 7 have no kind
            // and throw ArrayIndexOutOfBoundsException.
            return values()[(header >> 5) & 0x07];
        }
    }

    private final Kind kind;
    private final int count;
    private final byte[] data;

    public ApduChunk(Kind kind, int count, byte[] data) {
        this.kind = kind;
        this.count = count;
        // Copied here and in getData, so the frame cannot be changed through the caller's array.
        this.data = data.clone();
    }

    public Kind getKind() {
        return kind;
    }

    public int getCount() {
        return count;
    }

    public byte[] getData() {
        return data.clone();
    }

    public byte[] toBytes() {
        byte[] frame = new byte[data.length + 1];
        // Counts above 31 lose their high bits: 33 is written as 1.
        frame[0] = (byte) ((kind.ordinal() << 5) | (count & 0x1F));
        System.arraycopy(data, 0, frame, 1, data.length);
        return frame;
    }
}
