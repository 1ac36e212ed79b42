package app.crypto;

/**
 * Endpoint extended with framed reads and writes; each read returns a short taken from the data
 * buffer at offset.
 */
public interface Transport extends Endpoint {



    void writeChunk(byte[] data, short offset, short length) throws IsoStatusException;


    short readByte(byte[] data, short offset) throws IsoStatusException;


    short readShort(byte[] data, short offset) throws IsoStatusException;

    
	/**
	 * The third argument is named direction rather than a length, unlike the other write methods.
	 */
	void writeBlock(byte[] data, short offset, short direction) throws IsoStatusException; 
	
	void writeFrame(byte[] data, short offset, short length) throws IsoStatusException; 

  
    void writeData(byte[] data, short offset, short length) throws IsoStatusException;

    
    void writeTail(byte[] data, short offset, short length) throws IsoStatusException;

    
    short readLength(byte[] data, short offset) throws IsoStatusException;

   
    short readStatus(byte[] data, short offset) throws IsoStatusException;


    short readHeader(byte[] data, short offset) throws IsoStatusException;

}
