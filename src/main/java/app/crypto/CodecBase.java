package app.crypto;

/**
 * Part of the code's string-hiding machinery: maps a char of one range (1..127, 128..2047,
 * 2048..65535, beyond) to a value and back.
 */
public abstract class CodecBase {

    private static final CodecBase[] TABLES = {
            new CodepointExpander(), new CodePointCodec(), new BlockLimits(), new CodePointAdapter()
    };

    /**
     * The code point's range picks the table: below 0x80, below 0x800, below 0x10000, or above;
     * negatives fall to the first.
     */
    public static CodecBase forChar(int c) {
        if (c < 0x80) {
            return TABLES[0];
        }
        if (c < 0x800) {
            return TABLES[1];
        }
        return c < 0x10000 ? TABLES[2] : TABLES[3];
    }

    /**
     * toValue and fromValue are the public pair; subclasses implement decrementCodepoint and
     * expandCodepoint.
     */
    public int toValue(int c) {
        return decrementCodepoint(c);
    }

    public int fromValue(int value) {
        return expandCodepoint(value);
    }

    public abstract int expandCodepoint(int value);

    public abstract int decrementCodepoint(int c);

    public abstract int maxCodepoint();

    public abstract boolean isValidCodepoint(int c);
}
