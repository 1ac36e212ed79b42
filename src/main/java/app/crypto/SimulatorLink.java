package app.crypto;

import java.io.ByteArrayOutputStream;

/**
 * The link between the card runtime and the applet's ApduHandler: the runtime puts the
 * incoming command here, the handler reads its body and transmits the response into it.
 */
public final class SimulatorLink {

    private static final int HEADER_LENGTH = 5;

    private static byte protocol;
    private static byte[] command = new byte[0];
    private static int readPosition;
    /**
     * All state is static, so only one exchange can run at a time in the whole process.
     */
    private static final ByteArrayOutputStream response = new ByteArrayOutputStream();

    private SimulatorLink() {
    }

    public static byte readProtocol() {
        return protocol;
    }

    public static void writeProtocol(byte value) {
        protocol = value;
    }

    /**
     * Starts an exchange with a new command APDU and an empty response.
     */
    public static void setCommand(byte[] apdu) {
        command = apdu.clone();
        // Reading starts after the 5-byte header; an APDU of 5 bytes or fewer leaves no body to
        // read.
        readPosition = Math.min(HEADER_LENGTH, command.length);
        response.reset();
    }

    /**
     * Copies the not yet read bytes of the command body into buffer at offset.
     * @return the number of bytes copied.
     */
    public static short receiveInto(byte[] buffer, short offset) {
        // Copies at most what fits from offset to the end of the buffer; a later call carries on
        // where this one stopped.
        int count = Math.min(command.length - readPosition, buffer.length - offset);
        System.arraycopy(command, readPosition, buffer, offset, count);
        readPosition += count;
        return (short) count;
    }

    public static void transmit(byte[] buffer, short offset, short length) {
        response.write(buffer, offset, length);
    }

    /**
     * @return the response bytes transmitted since the command was set.
     */
    public static byte[] takeResponse() {
        byte[] out = response.toByteArray();
        // Reset so the next take returns only bytes transmitted after this one.
        response.reset();
        return out;
    }
}
