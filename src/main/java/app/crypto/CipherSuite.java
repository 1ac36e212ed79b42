package app.crypto;

public abstract class CipherSuite {

    public static final byte ECDH_SHA1 = 1, ECDHC_SHA1 = 2, ECDH_PLAIN = 3;



    /**
     * The action flag is ignored and every mode yields a DefaultCipherSuite, including values
     * outside the ECDH constants.
     */
    public static final CipherSuite create(byte mode, boolean action) throws IsoStatusException { 
	
	return new DefaultCipherSuite(mode);
	
    }

    public abstract short process(byte[] data, short offset, short count, byte[] buffer, short outputOffset) throws IsoStatusException;

    public abstract byte getMode();

	public abstract void setPrivateKey(Endpoint key) throws IsoStatusException;


}
