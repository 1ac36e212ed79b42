package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public class DsaPublicKeyVerifier extends DsaSignerBase implements Verifier {

	public BigField engine = new BigField();

	/**
	 * Construct a DSA signature verification engine of key type 7.
	 *
	 * @param msgsize value passed on to the base class
	 *
	 * @see #initPublicKey
	 */
	public DsaPublicKeyVerifier(short msgsize) {
		super((byte) 7, msgsize);
	}

	/**
	 * Construct a DSA public key signature verification engine with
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
		// engine init
		initPublicKey(parameters);
	}

	/**
	 * Initialize this Signature engine with the Public Key in order to verify signatures.
	 *
	 * @param key DSA public key parameters
	 */
	@Override
	public void initPublicKey(CipherParameters key) {
		// Casts without checking; any key that is not DSAPublicKeyParameters throws
		// ClassCastException.
		this.engine.setPublicValue(((DSAPublicKeyParameters)key).getY());
	}

	/**
	 * Update the signature for message to verify against partial message
	 * contents.
	 *
	 * @param message Input buffer for retrieving partial message contents
	 * @param offsetMessage Offset to start retrieving message from
	 * @param lengthMessage Length of message contents, in bytes
	 *
	 * @throws IsoStatusException if the engine rejects the data
	 */
	@Override
	public void update(byte[] message, short offsetMessage,
					   short lengthMessage) throws IsoStatusException {
		this.engine.update(message, offsetMessage, lengthMessage);
	}

	/**
	 * Finalize engine with the given buffer
	 *
	 * @param message Buffer for final data
	 * @param offsetMessage Buffer offset for data
	 *
	 * @return value returned by the engine
	 */
	@Override
	public short finish(byte[] message, short offsetMessage) {
		return this.engine.doFinal(message, offsetMessage);
	}

	/**
	 * @return Whether both the base state and the engine report success
	 */
	@Override
	public boolean isVerified() {
			    // Both the base state and the engine must agree; either one alone returns false.
			    if (super.isVerified()){
			    	if (this.engine.isReady()) {
			    		return true;
			    	}
			    }
			    return false;
	}
	
	/**
	 * Resets the signature verifier
	 */
	@Override
	public void reset() {
		super.reset();
		// The base resets before the engine, so both drop their state and isVerified is false
		// until a new verification finishes.
		this.engine.reset();
	}

	/**
	 * Return the signature public key parameters, if
	 * signature verification was successful
	 *
	 * @return signature public key parameters
	 *
	 * @throws IsoStatusException if not verified
	 */
	@Override
	public CipherParameters getKeyParameters() {
				// Calls throwStatus with status 2 when unverified, so unconfirmed key parameters
				// are not returned.
				if (!isVerified()) {
					IsoStatusException.throwStatus2((short) 2);
				}
				// Builds a new key object from the engine's public value combined with the domain
				// parameters held by the base class.
				return new DSAPublicKeyParameters(this.engine.getPublicValue(), ((DSAKeyParameters) super.getKeyParameters()).getParameters());
	}
}
