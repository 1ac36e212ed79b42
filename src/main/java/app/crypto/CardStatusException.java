/*
 * Runtime exception carrying a two-byte card status word that can be read back, or replaced after
 * construction.
 */
package app.crypto;

public class CardStatusException extends RuntimeException {

    // Two-byte status word held in a transient buffer
    private byte[] buffer = ByteBlockFactory.createByteArray((short) 2, (byte) 1);

    public CardStatusException(short status) {
        ByteUtil.writeShort(this.buffer, (short) 0, status);
    }

    public short getStatus() {
        return ByteUtil.readShort(this.buffer, (short) 0);
    }

    public void setStatus(short s) {
        // Stores the high byte first, so 0x6A81 becomes 0x6A then 0x81.
        ByteUtil.fillBytes(this.buffer, (short) 0, (short) 1, (byte) (s >>> 8));
        ByteUtil.fillBytes(this.buffer, (short) 1, (short) 1, (byte) s);
    }

    public static void throwStatus(short code) throws CardStatusException {
        throw new CardStatusException(code);
    }
}
