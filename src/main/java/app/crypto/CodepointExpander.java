package app.crypto;

/**
 * Maps codepoints into the range 1..127 by a wrap-around expansion,
 * and back again by decrementing.
 */
public final class CodepointExpander extends CodecBase {

    /** Inclusive lower bound of the valid codepoint range. */
    private static final int MIN_CODEPOINT = 1;

    /** Exclusive upper bound of the valid codepoint range. */
    private static final int RANGE_LIMIT = 128;

    /** Modulus for the wrap-around, also the largest valid codepoint. */
    private static final int RANGE_MASK = RANGE_LIMIT - 1;

    /**
     * Expands a raw codepoint into the range 1..127.
     */
    @Override
    public int expandCodepoint(int raw) {
        raw %= RANGE_MASK;
        if (raw < 0) {
            raw += RANGE_LIMIT - 1;
        }
        ++raw;
        assert raw > 0 : "An expanded codepoint is always expected to be > 0";
        return raw;
    }

    @Override
    public int decrementCodepoint(int expanded) {
        return expanded - 1;
    }

    @Override
    public int maxCodepoint() {
        return RANGE_MASK;
    }

    @Override
    public boolean isValidCodepoint(int expanded) {
        return expanded >= MIN_CODEPOINT && expanded < RANGE_LIMIT;
    }
}
