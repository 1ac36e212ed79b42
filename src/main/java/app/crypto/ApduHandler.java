package app.crypto;

public final class ApduHandler {

	public static final byte STATE_IDLE		=		0;
	public static final byte STATE_INCOMING	=		1;
	public static final byte STATE_OUTGOING	=		2;
	public static final byte STATE_DONE	=			3;
	public static final byte STATE_SENT	=			4;
	public static final byte STATE_LAST		=		5;
	public static final byte STATE_ERROR		=	6;
	
	public static final byte MODE_NEG_ONE		=	(byte)-1;
	public static final byte MODE_NEG_TWO		=	(byte)-2;
	public static final byte MODE_NEG_THREE		=	(byte)-3;
	public static final byte MODE_NEG_FOUR		=	(byte)-4;
	public static final byte MASK_LOW_NIBBLE_NEG=	(byte)0xF0;
	public static final byte MASK_HIGH_NIBBLE	=	(byte)0x0F;

	public static final byte MODE_ZERO_A        =   (byte)0x00;
	public static final byte MODE_ONE			=	(byte)0x01;
	public static final byte MODE_ZERO_B		=	(byte)0x00;
	public static final byte FLAG_MIN_BYTE		=	(byte)0x80;
	public static final byte FLAG_MID_BYTE		=	(byte)0x90;
	public static final byte FLAG_HIGH_BYTE		=	(byte)0xA0;
	
	private static final short MAX_BUFFER_SIZE       = (short)300;
	private static final short MIN_LENGTH           = (short)1;
	private static final short PROTOCOL_LIMIT        = (short)258;
	private static final byte ZERO_PAD             = (byte)0x00;
		
	/* working buffer */
	private byte[] incomingBuffer;
	private static final byte SLOT_0					=	(byte)0;
	private static final byte SLOT_1					=	(byte)1;
	private static final byte SLOT_2					=	(byte)2;
	private static final byte SLOT_3					=	(byte)3;
	private static final byte SLOT_4					=	(byte)4;
	private static final byte SLOT_5					=	(byte)5;
	private static final byte SLOT_6					=	(byte)6;

	/* state flags */
	private boolean[] flags;
	private static final byte FLAG_INDEX_0					=	(byte)0;
	private static final byte FLAG_INDEX_1					=	(byte)1;
	private static final byte FLAG_INDEX_2					=	(byte)2;
	private static final byte FLAG_INDEX_3					=	(byte)3;
	private static final byte FLAG_INDEX_4					=	(byte)4;
	private static final byte FLAG_INDEX_5					=	(byte)5;
	private static final byte FLAG_INDEX_6					=	(byte)6;

	/* output buffer */
	private byte[] outgoingBuffer = ByteBlockFactory.createByteArray(MAX_BUFFER_SIZE, (byte)SLOT_1);

	/**
	 * Access the standard buffer.
	 * @return the standard buffer.
	 */
	public final byte[] getBuffer() {
		return outgoingBuffer;
	}












	/**
	 * @return 1.
	 */
	public static short getDefaultLe() {
		// Masking leaves only the low bit of MIN_LENGTH, so this evaluates to 1.
		return (short)(MIN_LENGTH&(short)(MASK_HIGH_NIBBLE<<8)|(MIN_LENGTH&(short)MASK_HIGH_NIBBLE));
	}

	/**
	 * @return 258.
	 */
	public static short getMaxLc() {
		return PROTOCOL_LIMIT;
	}

	/**
	 * Returns the protocol flags.
	 * @return the protocol flags.
	 */
	public static byte getProtocolFlags() {
		return SimulatorLink.readProtocol();
	}
	
	/**
	 * Sets the protocol flags.
	 * <p>Unknown values of the high or low nibble are replaced by zero.</p>
	 * @param b the protocol flags.
	 */
	public static void setProtocolFlags(byte b) {

		byte protocolFlags = (byte)(b&(short)(~MASK_HIGH_NIBBLE));
		switch(protocolFlags){
			case FLAG_MIN_BYTE:
			case FLAG_MID_BYTE:
			case FLAG_HIGH_BYTE:
			case MODE_ZERO_A:
				// accept known high nibble values
				break;
			default:
				// reject (zero out its value)
				protocolFlags=(byte)0x00;
		}

		// The low nibble is kept only when it is 0 or 1, so 0x91 is stored as 0x91 and 0x92 as
		// 0x90.
		byte channel = (byte)(b&(short)MASK_HIGH_NIBBLE);
		switch(channel){
			case MODE_ZERO_B:
			case MODE_ONE:
				// accept 0 or 1
				break;
			default:
				// reject (zero out its value)
				channel=(short)0x00;
		}

		SimulatorLink.writeProtocol((byte)(protocolFlags|channel));

	}












	/**
	 * @return zero.
	 */
	public final byte getInsDefault() {
		// MODE_ZERO_A is zero, so the AND always yields zero whatever the right operand is.
		return (byte)(MODE_ZERO_A&(byte)~(MODE_ONE&(byte)MASK_LOW_NIBBLE_NEG<<-2|MODE_ONE&(byte)MASK_HIGH_NIBBLE));
	
	}












	/**
	 * Sets the direction to outgoing.
	 * <p>Raises an exception if this was already called.</p>
	 * @return the incoming length.
	 */
	public final short setOutgoing() throws TransferException {

		// Flag 0 marks the outgoing direction; a second call in the same transaction raises
		// reason 1.
		if(flags[FLAG_INDEX_0]){
			TransferException.raise((short)1);
		}
		flags[FLAG_INDEX_0] = true;
		incomingBuffer[SLOT_4] = STATE_DONE;
		return getIncomingLength();
		
	}



	/**
	 * Like setOutgoing(), but also sets the fourth flag.
	 * @return the incoming length.
	 * @exception TransferException with reason 1 if this was already called.
	 */
	public final short setOutgoingNoChaining() throws TransferException {

		if (flags[FLAG_INDEX_0]) {
			TransferException.raise((short)1);
		}
		flags[FLAG_INDEX_0] = true;
		flags[FLAG_INDEX_3] = true;
		incomingBuffer[SLOT_4] = STATE_DONE;
		return getIncomingLength();
		
	}



	/**
	 * Sets the outgoing length.
	 * <p>Must be called once, after setOutgoing().</p>
	 * @param sw the outgoing length, 0 to 256.
	 * @exception TransferException with reason 1 on wrong order, 3 on a bad length.
	 */
	public final void setOutgoingLength(short sw) throws TransferException {
		if(!flags[FLAG_INDEX_0]){
			TransferException.raise((short)1);
		}
		if(flags[FLAG_INDEX_1]){
			TransferException.raise((short)1);
		}
		// 256 does not fit in one byte, so it is stored as byte 0 in slot 1 and flagged by flag 2;
		// getOutgoingLength() reads that flag first.
		if(sw > 256 || sw < 0){
			TransferException.raise((short)3);
		}
		
		flags[FLAG_INDEX_1] = true;
		incomingBuffer[SLOT_4] = STATE_SENT;
		incomingBuffer[SLOT_1] = (byte)sw;
		if(sw == 256){
			flags[FLAG_INDEX_2] = true;
		}
	
	}



	/**
	 * Reads further bytes into the standard buffer.
	 * <p>Returns a pending count first if one is stored; otherwise reads
	 * at <code>bOff</code> while bytes remain.</p>
	 * @param bOff the offset in the standard buffer.
	 * @return the number of bytes read.
	 */
    public final short receiveBytes(short bOff) throws TransferException {

		// Needs flag 4, set only by setIncomingAndReceive(), and the direction must not be outgoing yet.
		if(!flags[FLAG_INDEX_4]||flags[FLAG_INDEX_0]){
			TransferException.raise((short)1);
		}
	
		short length = (short)(incomingBuffer[SLOT_2]&0xFF);
		
		// With bytes still pending, the offset plus one must stay below 133; negative offsets
		// always fail.
		if(bOff < 0 || (length > 0 && (short)(bOff+1)>=133)){

			TransferException.raise((short)2);
			
		}

		// check iterative state
		short code = (short) (incomingBuffer[SLOT_3] & 0xFF);
		// A nonzero slot 3 is a stored count that is returned once and cleared, so the next call
		// reads from the link.
		if(code != MODE_ZERO_B){
			incomingBuffer[SLOT_3]=MODE_ZERO_B;
			if(length==MODE_ZERO_B){
				incomingBuffer[SLOT_4]=STATE_OUTGOING;
			} else {
				incomingBuffer[SLOT_4]=STATE_INCOMING;
			}
			return code;
		}

		if(length != MODE_ZERO_B){
			// receive part
			short count = SimulatorLink.receiveInto(outgoingBuffer, bOff);
			// A negative count from the link becomes reason 4; the pending length is left
			// unchanged.
			if(count<0) {
				TransferException.raise((short)4);
			}
			// Both halves are masked to the low byte, so this is (length - count) within the 0 to
			// 255 range stored in slot 2; for example 20 - 8 gives 12.
			length=(short)(length-(short)count&(short)MODE_NEG_ONE<<8
				|length-count&(short)MODE_NEG_ONE);
			incomingBuffer[SLOT_2]=(byte)length;

			if(length == MODE_ZERO_B){
				incomingBuffer[SLOT_4]=STATE_OUTGOING;
			} else {
				incomingBuffer[SLOT_4]=STATE_INCOMING;
				
			}
			return count;
		
		} else {
			// no data left
			incomingBuffer[SLOT_4]=STATE_OUTGOING;
			return MODE_ZERO_B;
		}
		
	}








		













	/**
	 * Starts reading on the first call, then reads at offset 5.
	 * @return the number of bytes read.
	 */
	public final short setIncomingAndReceive() throws TransferException {
		// Slot 3 is zero only before reading starts, so the setup below runs once per transaction.
		short length = incomingBuffer[SLOT_3];
		if(length==MODE_ZERO_B){

			if(flags[FLAG_INDEX_4]||flags[FLAG_INDEX_0]){
				TransferException.raise((short)1);
			}
			flags[FLAG_INDEX_4]=true;

			// The pending incoming length is taken from byte 4 of the standard buffer.
			length=outgoingBuffer[SLOT_4];
			incomingBuffer[SLOT_2]=(byte)length;
			incomingBuffer[SLOT_0]=MODE_ZERO_B;
		}
		// read remaining
		return receiveBytes((short)5);




	}








	/**
	 * Send bytes from the standard buffer.
	 * <p>Must be preceded by a call to setOutgoingLength().</p>
	 * @param bOff offset in the standard buffer.
	 * @param bLen number of bytes to send.
	 * @exception TransferException with reason 2 on bad bounds, 1 on wrong order or too many bytes.
	 */
	public final void transmitRange(short bOff, short bLen) throws TransferException {

		// Bounds are checked before the order, so a bad range reports reason 2 even when called
		// out of order.
		if( bOff < 0 || bLen < 0 || (short)(bOff+bLen) > MAX_BUFFER_SIZE){
			TransferException.raise((short)2);
		}

		if(!flags[FLAG_INDEX_1] || flags[FLAG_INDEX_5]){
			TransferException.raise((short)1);
		}

		// An empty send returns early, before the length check and before any state change.
		if(bLen == 0) return;
		
		short outgoingLength = getOutgoingLength();
		if(bLen > outgoingLength) {
			TransferException.raise((short)1);
		}
		getIncomingLength();

		SimulatorLink.transmit(outgoingBuffer, bOff, bLen);
		// The remainder is stored in slots 0 and 1, so each later call can send at most what is
		// left; a remainder of 0 gives state 6.
		short count = (short)(outgoingLength-bLen);
		if (count == 0){
			incomingBuffer[SLOT_4] = STATE_ERROR;
		} else {
			incomingBuffer[SLOT_4] = STATE_LAST;
		}
		incomingBuffer[SLOT_0] = (byte)(count&(short)MODE_NEG_ONE);
		incomingBuffer[SLOT_1] = (byte)(count&(short)MODE_NEG_ONE);
		flags[FLAG_INDEX_2] = false;
		
	}



	/**
	 * Send data from another array.
	 * <p>Copies the data into the standard buffer in chunks and sends each chunk.</p>
	 * @param dataArray the data array to copy into the buffer.
	 * @param dataOffset the starting offset in <code>dataArray</code>.
	 * @param dataLen the number of bytes to copy.
	 */
	public final void copyIntoBuffer(byte[] dataArray, short dataOffset, short dataLen) throws TransferException, SecurityException {
	
		// The chunk size is the buffer length of 300. Each chunk goes through transmitRange(), so
		// the total must fit the length set by setOutgoingLength().
		short bufferSize = (short)outgoingBuffer.length;





			// sending loop to output buffer
			short chunkSize = bufferSize;
			while(dataLen>MODE_ZERO_B){
				// copy byte run to standard buffer
				if (dataLen<bufferSize) chunkSize = dataLen;
				ByteUtil.copyBytes(dataArray, dataOffset, outgoingBuffer, (short)0, chunkSize);
				// send contents of standard buffer
				transmitRange(MODE_ZERO_B, chunkSize);
				// source contents consumed
				dataLen = (short)(dataLen-chunkSize);
				dataOffset = (short)(dataOffset+chunkSize);
			}

	}





	/**
	 * Send an entire response from the standard buffer.
	 * @param dataOffset offset in the standard buffer.
	 * @param dataLen the response length.
	 * @exception TransferException as raised by the called methods.
	 */
	public final void sendResponse(short dataOffset, short dataLen) throws TransferException {

		// Runs the full order in one call: the header, then the length, then the send. Calling it
		// on a handler whose header was already accepted raises reason 1.
		setOutgoing();
		// set response length
		setOutgoingLength(dataLen);
		
		transmitRange(dataOffset, dataLen);
		
	}













	/**
	 * @return current transaction state for the handler.
	 */
	public final byte getState() {
		return incomingBuffer[SLOT_4];
	}












// default constructor
public ApduHandler(){
	// Both arrays are created with a length of 6, so slot and flag index 6 are out of range.
	this.incomingBuffer = ByteBlockFactory.createByteArray((short)
		SLOT_6, (byte)SLOT_1);
	this.flags = ByteBlockFactory.createBooleanArray((short)
		SLOT_6, (byte)SLOT_1);
}

// copies the packet into the standard buffer
public ApduHandler(byte[] packet) {
	this.incomingBuffer = ByteBlockFactory.createByteArray((short)
		SLOT_6, (byte)SLOT_1);
	this.flags = ByteBlockFactory.createBooleanArray((short)
		SLOT_6, (byte)SLOT_1);
	// The packet is copied without a length check, so a packet longer than 300 bytes throws an
	// index exception.
	for (int i = 0; i < packet.length; i++) {
		this.outgoingBuffer[i] = packet[i];
	}
}


	/**
	 * Not supported.
	 * @exception UnsupportedOperationException always.
	 */
	public static ApduHandler getCurrentApdu() throws SecurityException {
		throw new UnsupportedOperationException("Static access to current APDU not supported");
	}
	
	/**
	 * Not supported.
	 * @exception UnsupportedOperationException always.
	 */
	public static byte[] getCurrentBuffer() throws SecurityException {		
		throw new UnsupportedOperationException("Static access to current APDU not supported");
	}
	
	/**
	 * Not supported.
	 * @exception UnsupportedOperationException always.
	 */
	public static byte getCurrentByte() {
		throw new UnsupportedOperationException("Static access to current APDU not supported");
	}			
	
	/**
	 * Not supported.
	 * @exception UnsupportedOperationException always.
	 */
	public static void reportStaticAccess() throws TransferException {
		throw new UnsupportedOperationException("Static access to current APDU not supported");
	}
	
	
	// stored incoming length; zero stands for 256
	private short getIncomingLength() {
		// A stored 0 reads as 256, so the range 1 to 256 fits in one byte.
		byte length = incomingBuffer[(short)MODE_ZERO_B];
		if(length == MODE_ZERO_B) {
			return (short)256;
		}
		return (short) (length & 0xFF);
	}

	// stored outgoing length; the third flag stands for 256
	private short getOutgoingLength() {
		if(flags[FLAG_INDEX_2]){
			return (short)256;
		}
		return (short) (incomingBuffer[(short)MODE_ONE] & 0xFF);
	}

	/**
	 * Clear the state of the handler.
	 */
	public final void reset(){
		ByteUtil.fillBytes(outgoingBuffer, (short)MODE_ZERO_B, (short)outgoingBuffer.length, (byte)MODE_ZERO_B);
		ByteUtil.fillBytes(incomingBuffer, (short)MODE_ZERO_B, (short)incomingBuffer.length, (byte)MODE_ZERO_B);
		// Clears the buffers and flags, which allows setOutgoing() to be called again.
		for(byte i=0; i<flags.length; i++){
			flags[i]=false;
		}
	}

}
