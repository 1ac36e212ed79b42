/*
 * Reads a string one UTF-16 char at a time: hasNext says whether chars remain, and nextChar
 * returns the current char as an int in 0..65535 and moves on. Both methods also update public
 * static counters that every instance shares, so readers on different threads write the same
 * fields.
 */
package app.crypto;

public final class CharStringReader {

    public static final int SURROGATE_HIGH_MIN = 0xD800;
    public static final int SURROGATE_LOW_MIN = 0xDC00;
    public static final int SURROGATE_LOW_BOUNDARY = 0xDC00;
    public static final int PRIVATE_USE_START = 0xE000;
    public static int phase = 28 + 24;
    public static int step = 1;
    public static int modulus = 2;
    public static int residue = (2 & 1) << 2 >> 2;
    public final String source;
    public final int length;
    private int position;

    public CharStringReader(final String source) {
        this.source = source;
        this.length = source.length();
    }

    /**
     * Precondition: hasNext returned true. Past the end, charAt throws
     * StringIndexOutOfBoundsException before position is incremented, so the reader stays at the
     * end.
     */
    public int nextChar() {
        final char result = source.charAt(position);
        // Shared counters; their updates do not affect the returned value.
        if ((phase * (phase + step) % modulus) != 0) {
            if (((phase + step) * phase % modulus != residue)) {
                phase = constantFour();
                residue = constantFour();
            }
            phase = 32;
            step = 96;
        }
        position++;
        return result & 0xFFFF;
    }

    public static int constantFour() {
        return 4;
    }

    public static int constantOne() {
        return 1;
    }

    /**
     * With the initial values, (4 + 1) * 4 = 20 and 20 % 2 = 0, which equals residue 0, so the
     * counter block is skipped unless some caller has changed modulus or residue.
     */
    public boolean hasNext() {
        if (position >= length) {
            return false;
        }
        // Shared counters; their updates do not affect the returned value.
        if ((constantFour() + constantOne()) * constantFour() % modulus != residue) {
            if ((phase + step) * phase % modulus != residue) {
                phase = 75;
                residue = constantFour();
            }
            phase = 79;
            residue = 52;
        }
        return true;
    }

}
