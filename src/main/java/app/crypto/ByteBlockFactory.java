package app.crypto;

/**
 * Makes the card runtime's working arrays. The event byte (when a transient array is cleared)
 * does not apply to arrays on the heap.
 */
public final class ByteBlockFactory {

    private ByteBlockFactory() {
    }

    /**
     * Always a fresh heap array of zeroed bytes; event is ignored, so nothing clears it later.
     */
    public static byte[] createByteArray(short length, byte event) {
        return new byte[length];
    }

    public static boolean[] createBooleanArray(short length, byte event) {
        return new boolean[length];
    }
}
