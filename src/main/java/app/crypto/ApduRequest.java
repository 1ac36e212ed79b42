package app.crypto;

/**
 * A command sent in one COMMAND frame: its instruction byte and data.
 */
public class ApduRequest {

    private final byte instruction;
    private final byte[] data;

    public ApduRequest(byte instruction, byte[] data) {
        this.instruction = instruction;
        // The array is kept as given, so later changes by the caller show through getData.
        this.data = data;
    }

    public byte getInstruction() {
        return instruction;
    }

    public byte[] getData() {
        return data;
    }
}
