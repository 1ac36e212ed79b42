/*
 * Groups static text-decoding entry points. Each one returns its encoded argument as it was given,
 * so the result equals the input and a null input comes back as null. The key, sType and type
 * characters are accepted but never read, so changing them at a call site changes nothing.
 */
package app.crypto;

/**
 * Stand-in for the project's hidden-string decoder: it hands back the encoded text it is given,
 * unchanged. It decodes nothing.
 */
public final class StringDecoder {

    /**
     * Private so that the class, which holds only static methods, is never instantiated.
     */
    private StringDecoder() {
    }

    /**
     * Returns encoded itself; the key and type characters take no part in the result.
     */
    public static String decode(String encoded, char key, char type) {
        return encoded;
    }

    /**
     * Each four-argument overload differs from its three-argument form only by the extra sType
     * character. That character is also ignored, so both forms return the same result.
     */
    public static String decode(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeKeyed(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeKeyed(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodePair(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodePair(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeSimple(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeSimple(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeString(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeString(String encoded, char key, char sType, char type) {
        return encoded;
    }

    /**
     * Despite the pass counts in their names, decodeThreePass and decodeTwoPass make no pass over
     * the text; both return encoded.
     */
    public static String decodeThreePass(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeThreePass(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeTriple(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeTriple(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeTwoPass(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeTwoPass(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeWithKey(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeWithKey(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeWithKeyPair(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeWithKeyPair(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeWithMask(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeWithMask(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeWithMode(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeWithMode(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeWithSeed(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeWithSeed(String encoded, char key, char sType, char type) {
        return encoded;
    }
}
