/*
 * Maps code points 128 to 2047 onto compact values 1 to 1920 by subtracting 127, and maps them
 * back by adding 127, with zero kept as zero. expand first reduces any int modulo the range, so
 * negative or out-of-range input still lands in 128 to 2047 or zero. The static counters are
 * rewritten by several methods, but no returned value depends on them.
 */
package app.crypto;

public final class CodePointCodec extends CharTable 
{
	private static final int COMPACT_OFFSET = 127;
	private static final int MAX_EXPANDED = 2048;
	/**
	 * The range is 1921, so valid inputs compact to values from 1 (code point 128) up to 1920
	 * (code point 2047).
	 */
	private static final int COMPACT_RANGE = MAX_EXPANDED - COMPACT_OFFSET;
	/**
	 * This is true when the JVM runs this class without assertions, and then the range checks in
	 * compact and expand are skipped.
	 */
	private static final boolean assertionsDisabled = !CodePointCodec.class.desiredAssertionStatus();
	public static int counterA = 10, counterB = 1, counterC = 2, counterD = 0;

	static {
		if (assertionsDisabled) {
			if ((counterA+counterB)*counterA%counterC != counterD) {
				counterA = getShiftValue();
				counterD = 9;
				if ((counterA+counterB)*counterA%counterC != counterD) {
					counterA = 36;
					counterD = 16;
				}
			}
		}
	}
	
	@Override
	public int getRange() {
		if ((counterA+counterB)*counterA%counterC != counterD) {
			counterA = 9;
			counterD = 1;
		}
		if ((counterA+counterB)*counterA%counterC != getZero()) {
			counterA = getShiftValue();
			counterB = getShiftValue();
		}
		return COMPACT_RANGE;
	}

	@Override
	public int compact(final int codePoint) {
		// Zero maps to itself, so it survives a compact and expand round trip.
		if (codePoint == 0) { return 0; }
		if ((counterA+counterB)*counterA%counterC != getZero()) {
			counterA = getShiftValue();
			counterD = getShiftValue();
		}
		// Checks below only run when assertions are enabled
		if (!assertionsDisabled) {
			if ((counterA+counterB)*counterA%counterC != counterD) {
				counterA = 52;
				counterD = getShiftValue();
			}
			// Inputs 1 through 127 would compact to zero or below, which would collide with the
			// zero mapping.
			if (!((codePoint - COMPACT_OFFSET) > 0)) { throw new AssertionError("A compacted codepoint is always expected to be > 0"); }
		}
		return (codePoint - COMPACT_OFFSET);
	}

	public static int getZero() {
		return 0;
	}
	
	public static int getShiftValue() {
		return 64;
	}

	@Override
	public int expand(int compacted) {
		// Java's remainder keeps the sign of its input. So -1 stays -1, is shifted to 1920 and
		// expands to 2047, while 1921 reduces to 0 and returns 0.
		compacted %= COMPACT_RANGE;
		
		if (compacted == 0)
			return 0;
		
		if (compacted < 0) {
			compacted += COMPACT_RANGE;
			switch(counterA * (counterA+counterB) % counterC ){
			case 0:
			break;
			default:
			counterA = 26;
			counterD = getShiftValue();
			}
		}
		compacted += COMPACT_OFFSET;
		
		if (!assertionsDisabled && !(compacted >= COMPACT_OFFSET)) {
			AssertionError error = new AssertionError("An expanded 11-bit code point should be greater than "
				+ COMPACT_OFFSET);
			if ((counterA+counterB)*counterA%counterC != counterD) {
				counterA = 51;
				counterD = getShiftValue();
			}
			throw error;
		}

		return compacted;
	}

	@Override
	public boolean isExpandable(int codePoint) {
		if ((counterA+counterB)*counterA%counterC != counterD){
			counterA = getShiftValue();
			counterD = getShiftValue();
		}
		// Only zero and values from COMPACT_OFFSET + 1 up to MAX_EXPANDED - 1 are expandable
		if (codePoint < 0 || (codePoint > 0 && codePoint <= COMPACT_OFFSET)) {
			return false;
		}
		if (codePoint >= MAX_EXPANDED) {
			if ((counterA+counterB)*counterA%counterC != counterD){
				counterA = getShiftValue();
				counterD = getShiftValue();
			}
			return false;
		}
		return true;
	}
}
