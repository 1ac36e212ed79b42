package app.crypto;

/**
 * Stand-in for the project's hidden-string decoder: it hands back the encoded text it is given,
 * unchanged. It decodes nothing.
 */
public final class sussuu {

    private sussuu() {
    }

    public static String b0410041004100410А0410А(String encoded, char key, char type) {
        return encoded;
    }

    public static String b0410ААА04100410А(String encoded, char key, char sType, char type) {
        return encoded;
    }
}
