/*
 * Offers many static overloads that each return their encoded argument as it is; the key and type
 * chars, and sType in the four-argument forms, are never read. Because every method is the
 * identity on its first parameter, callers get back the reference they pass, so a null input comes
 * back as null and any two overloads agree for the same string.
 */
package reflection;

/**
 * Stand-in for the project's hidden-string decoder: it hands back the encoded text it is given,
 * unchanged. It decodes nothing.
 */
public final class ReflectionNames {

    /**
     * The only constructor is private and does nothing, so the class is used solely through its
     * static methods.
     */
    private ReflectionNames() {
    }

    /**
     * Returns the input reference itself; no new string is built, whatever key and type hold.
     */
    public static String decode(String encoded, char key, char type) {
        return encoded;
    }

    /**
     * The extra sType parameter is unused as well, so this result equals the three-argument
     * overload's for the same text.
     */
    public static String decode(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeExtended(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeExtended(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeMethodName(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeMethodName(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeName(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeName(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeNameExtended(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeNameExtended(String encoded, char key, char sType, char type) {
        return encoded;
    }

    /**
     * No pass of any kind is made over the text; the input is returned.
     */
    public static String decodeNameTwoPass(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeNameTwoPass(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String decodeThreePass(String encoded, char key, char type) {
        return encoded;
    }

    public static String decodeThreePass(String encoded, char key, char sType, char type) {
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

    /**
     * methodName and methodNameWithKey behave like decode: the first argument is the result.
     */
    public static String methodName(String encoded, char key, char type) {
        return encoded;
    }

    public static String methodName(String encoded, char key, char sType, char type) {
        return encoded;
    }

    public static String methodNameWithKey(String encoded, char key, char type) {
        return encoded;
    }

    public static String methodNameWithKey(String encoded, char key, char sType, char type) {
        return encoded;
    }
}
