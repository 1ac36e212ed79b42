package app.crypto;

/**
 * An RSA private key in CRT form: its primes p and q, the exponents dp and dq and the coefficient
 * qInv, each set from a buffer and copied into one, with its length returned.
 */
public interface Transport extends Endpoint {



    void setQ(byte[] data, short offset, short length) throws IsoStatusException;


    short getQ(byte[] data, short offset) throws IsoStatusException;


    short getDp(byte[] data, short offset) throws IsoStatusException;

    
	void setP(byte[] data, short offset, short length) throws IsoStatusException; 
	
	void setDp(byte[] data, short offset, short length) throws IsoStatusException; 

  
    void setDq(byte[] data, short offset, short length) throws IsoStatusException;

    
    void setQInv(byte[] data, short offset, short length) throws IsoStatusException;

    
    short getP(byte[] data, short offset) throws IsoStatusException;

   
    short getDq(byte[] data, short offset) throws IsoStatusException;


    short getQInv(byte[] data, short offset) throws IsoStatusException;

}
