/*
 * Holds a secure-messaging data object's type, tag and value, and encodes it for a message as tag,
 * length and value through FluentOutputStream. The value goes through ArrayUtils.copy both when it
 * comes in and on each getValue. The offset within a parsed message is a separate field that only
 * code in this package can set.
 */
package app.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/**
 * One data object of a secure-messaging message: its type and value.
 */
public final class DataObject {

    private final SecureMessagingData.DataObjectType type;
    private final int tag;
    private final byte[] value;
    private int payloadOffset;

    public DataObject(SecureMessagingData.DataObjectType type, byte[] value) {
        // The public constructor takes the tag from the type. The package constructor lets code in
        // this package supply a tag of its own.
        this(type, type.tag(), value);
    }

    DataObject(SecureMessagingData.DataObjectType type, int tag, byte[] value) {
        this.type = type;
        this.tag = tag;
        this.value = ArrayUtils.copy(value);
    }

    public static DataObject of(SecureMessagingData.DataObjectType type, byte[] value) {
        return new DataObject(type, value);
    }

    public static DataObject empty(SecureMessagingData.DataObjectType type) {
        // Uses a zero-length array, so encode sees a length of 0.
        return new DataObject(type, new byte[0]);
    }

    SecureMessagingData.DataObjectType type() {
        return type;
    }

    public byte[] getValue() {
        return ArrayUtils.copy(value);
    }

    public byte[] encode() {
        return new FluentOutputStream().write(tag).writeLength(value.length).write(value).toByteArray();
    }

    /**
     * @return the offset just past this object in the message it was parsed from.
     */
    public int getPayloadOffset() {
        return payloadOffset;
    }

    /**
     * Only code in this package can set the offset. Until it does, getPayloadOffset returns 0.
     */
    void setPayloadOffset(int payloadOffset) {
        this.payloadOffset = payloadOffset;
    }
}
