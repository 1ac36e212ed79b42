/*
 * Wraps a reader's reply, taking the first byte as a status code and the rest as the payload. The
 * code is mapped to an OpeningStatus once, at construction, and getStatus returns that stored
 * result.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;

public class ReaderResponse {

    private final byte code;
    private final byte[] payload;
    private final OpeningStatus status;

    public boolean isTimedOut() {
        // True only for codes 0x04 through 0x06, the same three codes that toStatus maps to
        // TIMED_OUT.
        return code <= 0x06 && code >= 0x04;
    }

    public ReaderResponse(byte[] payload) {
        // A null or empty array gives code 0xFF, which falls to READER_FAILURE.
        this.code = firstByte(payload);
        this.payload = copyTail(payload);
        this.status = toStatus(this.code);
    }

    public ReaderResponse(byte code) {
        this.code = code;
        // This constructor leaves payload null, whereas the array constructor always yields a
        // non-null array.
        this.payload = null;
        this.status = toStatus(this.code);
    }

    public OpeningStatus getStatus() {
        return status;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte getCode() {
        return code;
    }

    private OpeningStatus toStatus(byte code) {
        switch (code) {
            case 0x01:
                return OpeningStatus.SUCCESS;
            case 0x02:
                return OpeningStatus.REJECTED;
            case 0x03:
                return OpeningStatus.READER_ANTI_PASSBACK;
            case 0x04:
                return OpeningStatus.TIMED_OUT;
            case 0x05:
                return OpeningStatus.TIMED_OUT;
            case 0x06:
                return OpeningStatus.TIMED_OUT;
            case 0x07:
                return OpeningStatus.READER_FAILURE;
            default:
                // Every unlisted code, including 0xFF and any negative byte, is treated as
                // READER_FAILURE.
                return OpeningStatus.READER_FAILURE;
        }
    }

    private byte firstByte(byte[] array) {
        return (array != null && array.length > 0) ? array[0] : (byte) 0xFF;
    }

    private byte[] copyTail(byte[] array) {
        // Stays empty for a null, empty or one-byte reply; e.g. {0x01, 0x0A, 0x0B} gives code 0x01
        // and payload {0x0A, 0x0B}.
        byte[] tail = new byte[0];
        if (array != null && array.length > 1) {
            tail = new byte[array.length - 1];
            System.arraycopy(array, 1, tail, 0, tail.length);
        }
        return tail;
    }
}
