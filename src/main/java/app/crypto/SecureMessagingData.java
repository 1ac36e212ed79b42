/*
 * Parses a secure-messaging byte string into an ordered list of tagged objects, lets callers look
 * up an object by its known type, and re-encodes the list either whole or without its MAC objects.
 * Parsing fills the list in wire order, and both encoders walk that same list. The bytes a MAC
 * covers therefore follow the order in which the objects arrived or were passed in.
 */
package app.crypto;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A secure-messaging message (ISO 7816-4): a run of data objects, each one-byte tag, BER length
 * and value. Objects of other tags are kept in place.
 */
public final class SecureMessagingData {

    /**
     * Only these five one-byte tags map to a type; parse gives every other tag a null type.
     */
    public enum DataObjectType {
        CRYPTOGRAM(0x85), LENGTH_EXPECTED(0x97), MAC(0x8E), STATUS_WORD(0x99), ALGORITHM_INFO(0xCD);

        private final int tag;

        DataObjectType(int tag) {
            this.tag = tag;
        }

        int tag() {
            return tag;
        }

        /**
         * Scans the values in turn; any tag not listed, including every two-byte tag, yields null.
         */
        static DataObjectType forTag(int tag) {
            for (DataObjectType type : values()) {
                if (type.tag == tag) {
                    return type;
                }
            }
            return null;
        }
    }

    private final List<DataObject> objects;

    public SecureMessagingData(DataObject... objects) {
        // Copied into an ArrayList so that parse can append to a message built with no arguments.
        this.objects = new ArrayList<>(Arrays.asList(objects));
    }

    public static SecureMessagingData parse(byte[] data) {
        SecureMessagingData message = new SecureMessagingData();
        int position = 0;
        while (position < data.length) {
            int tag = data[position++] & 0xFF;
            // Low five bits all set marks a two-byte tag: 5F 2E reads as 0x5F2E.
            if ((tag & 0x1F) == 0x1F) {
                tag = (tag << 8) | (data[position++] & 0xFF);
            }
            int length = data[position++] & 0xFF;
            // Above 0x80 the low seven bits count the length bytes that follow: 82 01 00 gives a
            // count of 2 and a length of 256.
            if (length > 0x80) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (data[position++] & 0xFF);
                }
            }
            // Checked before copying, so a value that runs past the end fails with SeosException.
            if (position + length > data.length) {
                throw new SeosException("Secure messaging object runs past the data");
            }
            DataObject object = new DataObject(DataObjectType.forTag(tag), tag,
                    Arrays.copyOfRange(data, position, position + length));
            position += length;
            object.setPayloadOffset(position);
            message.objects.add(object);
        }
        return message;
    }

    /**
     * @return the first object of the type, or null.
     */
    public DataObject getDataObject(DataObjectType type) {
        // A null type matches the first object whose tag is unknown.
        for (DataObject object : objects) {
            if (object.type() == type) {
                return object;
            }
        }
        return null;
    }

    /**
     * @return the encoded objects that the MAC covers: all but the MAC itself.
     */
    public byte[] getDataForMac() {
        FluentOutputStream out = new FluentOutputStream();
        for (DataObject object : objects) {
            // Skips every MAC object, not only the first, and keeps the others in list order.
            if (object.type() != DataObjectType.MAC) {
                out.write(object.encode());
            }
        }
        return out.toByteArray();
    }

    public byte[] encode() {
        FluentOutputStream out = new FluentOutputStream();
        for (DataObject object : objects) {
            out.write(object.encode());
        }
        return out.toByteArray();
    }
}
