package app.crypto;

/**
 * Cipher stub whose operations are not supported.
 */
public class CipherStub
{
	// always fails with status 0x6A81
	public short transformBlock(byte[] data, short dataOffset, byte[] result, short resultOffset,
		short resultLength, short blockSize, short bufferFlags, short padMode) {
		// The return after it is never reached.
		ProtocolException.throwFailure((short) 0x6A81);
		return 0;
	}
	
	// always fails with status 0x6A81
	public void updateBlock(byte[] data, short dataOffset, short dataLength, byte[] outBuffer, short outOffset, short blockSize, short bufferFlags, short padMode) {
		ProtocolException.throwFailure((short) 0x6A81);
	}

}
