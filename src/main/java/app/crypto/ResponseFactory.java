package app.crypto;

public class ResponseFactory {
	    /**
	     * Arguments are ignored; the return is never reached because the throw above always fires.
	     */
	    public static Response createResponse(byte responseId, Object data, short length) {
        // Not supported: always fails with status 0x6A81
        ProtocolException.throwFailure((short) 0x6A81);
        
        return null;
    }

}
