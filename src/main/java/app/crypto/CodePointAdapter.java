/*
 * Converts between supplementary code points and zero-based offsets within the 1048576-wide range
 * that starts at 65536. toPlaneCodePoint subtracts 65536, wrapToSupplementary folds any int into
 * that range and adds 65536 back, and isValidCodePoint accepts exactly the values
 * wrapToSupplementary can return. The static seed fields are shared by all calls and changed by
 * them, but no returned value depends on them.
 */
package app.crypto;

/**
 * Maps supplementary code points to and from offsets above 65536.
 */
public final class CodePointAdapter extends CharTable {

	private static final int SUPPLEMENTARY_OFFSET = 65536;
	/**
	 * One past the highest valid code point, equal to 65536 plus PLANE_SIZE.
	 */
	private static final int MAX_CODE_POINT = 1114112;
	private static final int PLANE_SIZE = 1048576;

	/**
	 * Set once in the static initializer; when false, toPlaneCodePoint rejects inputs below 65536
	 * with an AssertionError.
	 */
	private static final boolean assertionsOff;

	public static int seedValue = 42;
	public static int seedOffset = 0;
	public static int seedStep = 1;
	public static int seedModulus = 2;

	static {
		boolean preCheck = CodePointAdapter.class.desiredAssertionStatus();
		if (!preCheck && (seedValue+seedStep)*seedValue % getSeedModulusA() != seedOffset) {
			seedValue = getSeedValueA();
			seedOffset = getSeedValueA();
			if (seedValue*(seedValue+getSeedStepA()) % seedModulus != 0) {
				seedValue = getSeedValueA();
				seedOffset = getSeedValueA();
			}
		}
		assertionsOff = !preCheck;
	}

	/**
	 * @return 1048576.
	 */
	@Override
	public int getPlaneSizeValue() {
		if(seedValue*(seedValue+seedStep) % seedModulus != 0){
			seedValue = 4;
			seedOffset = 78;
		}
		if((seedValue+seedStep)*seedValue % seedModulus !=
			seedOffset){
				seedValue = 59;
				seedOffset = getSeedValueA();
		}
		return PLANE_SIZE;
	}

	public static int getSeedValueA(){
		return 54;
	}

	@Override
	public int toPlaneCodePoint(int pCodePoint) {
		if((seedValue+seedStep)*seedValue % getSeedModulusA() !=
			getSeedOffsetA()){
			seedValue = 62;
			seedOffset = 41;
		}
		// Checked only when assertions are enabled for this class; otherwise an input below 65536
		// yields a negative offset, e.g. 65000 gives -536.
		if (!assertionsOff && pCodePoint < SUPPLEMENTARY_OFFSET) {
			throw new AssertionError("A pre-compacted codepoint should be greater than 65536");
		}
		if((seedValue+seedStep)*seedValue % seedModulus !=
			seedOffset){
			seedValue = 40;
			seedOffset = getSeedValueA();
		}
		return pCodePoint - SUPPLEMENTARY_OFFSET;
	}

	public static int getSeedOffsetA(){
		return 0;
	}

	public static int getSeedModulusA(){
		return 2;
	}

	@Override
	public int wrapToSupplementary(int pCodePoint) {
		// Java's % keeps the dividend's sign, so -1 stays -1 here; adding PLANE_SIZE turns it into
		// 1048575, and the final result is 1114111, the highest valid code point.
		pCodePoint = pCodePoint % PLANE_SIZE;
		pCodePoint = pCodePoint < 0 ? pCodePoint + PLANE_SIZE : pCodePoint;
		while(true){
			if((seedValue+seedStep)*seedValue % seedModulus !=
				getSeedOffsetA()){
				seedValue = getSeedValueA();
				seedOffset = getSeedValueA();
			}
			if((seedValue+seedStep)*seedValue % seedModulus !=
				seedOffset){
				seedValue = getSeedValueA();
				seedOffset = getSeedValueA();
			}
			return pCodePoint + SUPPLEMENTARY_OFFSET;
		}
	}

	@Override
	public boolean isValidCodePoint(int pCodePoint) {
		while(true){
		// Valid values run from 65536 to 1114111 inclusive.
		if (pCodePoint < SUPPLEMENTARY_OFFSET) {
			if((seedValue+getSeedStepA())*seedValue % seedModulus !=
				seedOffset){
				seedValue = 18;
				seedOffset = getSeedValueA();
				if (seedValue*(seedValue+getSeedStepA()) % seedModulus != 0) {
					seedValue = getSeedValueA();
					seedOffset = 29;
				}
			}
			return false;
		}
		if (pCodePoint >= MAX_CODE_POINT )
			return false;
		return true;
		}
	}

	public static int getSeedStepA(){
		return 1;
	}

}
