package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public class DsaPublicKeyVerifier extends DsaSignerBase implements Verifier {

	public BigField y = new BigField();

	/**
	 * Construct an empty DSA public key, of key type 7.
	 *
	 * @param bitLength the key's size in bits
	 *
	 * @see #initPublicKey
	 */
	public DsaPublicKeyVerifier(short bitLength) {
		super((byte) 7, bitLength);
	}

	/**
	 * Construct a DSA public key from
	 * given DSA public key parameters.
	 *
	 * @param parameters dsa public key parameters
	 *
	 * @see #initPublicKey
	 */
	public DsaPublicKeyVerifier(DSAPublicKeyParameters parameters) {
		// The base class gets the parameters first, and getKeyParameters later reads the domain
		// parameters back from it.
		super(parameters);
		initPublicKey(parameters);
	}

	/**
	 * Sets the public value y from the given public key.
	 *
	 * @param key DSA public key parameters
	 */
	@Override
	public void initPublicKey(CipherParameters key) {
		// Casts without checking; any key that is not DSAPublicKeyParameters throws
		// ClassCastException.
		this.y.setValue(((DSAPublicKeyParameters)key).getY());
	}

	/**
	 * Sets the public value y from a buffer.
	 *
	 * @param buffer Input buffer holding the value, unsigned big-endian
	 * @param offset Offset of the value in the buffer
	 * @param length Length of the value, in bytes
	 *
	 * @throws IsoStatusException if the value is refused
	 */
	@Override
	public void setY(byte[] buffer, short offset,
					   short length) throws IsoStatusException {
		this.y.setValue(buffer, offset, length);
	}

	/**
	 * Copies the public value y into the given buffer
	 *
	 * @param buffer Buffer for the value
	 * @param offset Buffer offset for the value
	 *
	 * @return the value's length, in bytes
	 */
	@Override
	public short getY(byte[] buffer, short offset) {
		return this.y.getValue(buffer, offset);
	}

	/**
	 * @return Whether both the domain parameters and the public value are set
	 */
	@Override
	public boolean isInitialized() {
			    // Both the base state and y must be set; either one alone returns false.
			    if (super.isInitialized()){
			    	if (this.y.isSet()) {
			    		return true;
			    	}
			    }
			    return false;
	}
	
	/**
	 * Clears the key
	 */
	@Override
	public void reset() {
		super.reset();
		// The base resets before y, so both drop their state and isInitialized is false
		// until both are set again.
		this.y.clear();
	}

	/**
	 * Return the public key parameters, if
	 * the key is initialized
	 *
	 * @return signature public key parameters
	 *
	 * @throws IsoStatusException if not initialized
	 */
	@Override
	public CipherParameters getKeyParameters() {
				// Calls throwStatus with status 2 when not initialized, so incomplete key parameters
				// are not returned.
				if (!isInitialized()) {
					IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
				}
				// Builds a new key object from the public value combined with the domain
				// parameters held by the base class.
				return new DSAPublicKeyParameters(this.y.getValue(), ((DSAKeyParameters) super.getKeyParameters()).getParameters());
	}
}
