/*
 * Card status exception with four small code constants. throwError raises one directly with the
 * given code, which need not be one of them.
 */
package app.crypto;

public class CardErrorException extends CardStatusException {

    public static final short CODE_A = 1;
    public static final short CODE_B = 2;
    public static final short CODE_C = 3;
    public static final short CODE_D = 4;

    public CardErrorException(short status) {
        super(status);
    }

    public static void throwError(short code) throws CardErrorException {
        throw new CardErrorException(code);
    }
}
