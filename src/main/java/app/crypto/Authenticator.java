/*
 * Declares a true-or-false check of a byte range, plus an algorithm code, a readiness test and a
 * reset.
 */
package app.crypto;

public interface Authenticator {

	public abstract byte getAlgorithm();

    public abstract boolean verify(byte[] buffer, short offset, byte length) throws ArrayIndexOutOfBoundsException, NullPointerException;

    public abstract boolean isReady();

    public abstract void reset();
}
