package app.crypto;

/**
 * Stand-in for the project's hidden-string decoder: it hands back the encoded text it is given,
 * unchanged. It decodes nothing.
 */
public final class HiddenStrings {

    private HiddenStrings() {
    }

    /**
     * Both overloads ignore the key and type characters and return encoded as given.
     */
    public static String decode(String encoded, char key, char type) {
        return encoded;
    }

    public static String decode(String encoded, char key, char sType, char type) {
        return encoded;
    }
}
