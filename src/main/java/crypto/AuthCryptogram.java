/*
 * Builds, parses and re-encodes a tag 0x7C template whose inner items are one-byte-tag TLVs, held
 * in a map from tag to value. The factories put a single item. parse reads the outer length, then
 * walks inner tag, length and value triples until that length is used up. toBytes writes each item
 * and wraps the result in a fresh 0x7C header.
 */
package crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dynamic authentication template (7C) of GENERAL AUTHENTICATE: a counter (80), a challenge
 * (81) or an authentication cryptogram (82).
 */
public final class AuthCryptogram {

    private static final int TEMPLATE_TAG = 0x7C;
    public static final int COUNTER_TAG = 0x80;
    public static final int CHALLENGE_TAG = 0x81;
    public static final int DATA_TAG = 0x82;

    /**
     * Insertion order fixes the order in which toBytes emits items. If parse meets a tag twice,
     * the later value replaces the earlier one but keeps its first position.
     */
    private final Map<Integer, byte[]> values = new LinkedHashMap<>();

    private AuthCryptogram() {
    }

    public static AuthCryptogram of(int tag, byte[] value) {
        AuthCryptogram cryptogram = new AuthCryptogram();
        cryptogram.values.put(tag, ArrayUtils.copy(value));
        return cryptogram;
    }

    /**
     * @return a template asking for the card's challenge.
     */
    public static AuthCryptogram challengeRequest() {
        return of(CHALLENGE_TAG, new byte[0]);
    }

    public static AuthCryptogram counterAnnouncement(short counter) {
        // Big-endian two bytes: counter 0x0102 gives 01 02, and -1 gives FF FF.
        return of(COUNTER_TAG, new byte[]{(byte) (counter >> 8), (byte) counter});
    }

    public static AuthCryptogram parse(byte[] encoded) {
        // At least the template tag and one length byte must be present before any length is read.
        if (encoded == null || encoded.length < 2 || (encoded[0] & 0xFF) != TEMPLATE_TAG) {
            throw new SeosException("Not an authentication template");
        }
        AuthCryptogram cryptogram = new AuthCryptogram();
        // One-element array used as a cursor that readLength advances past the length bytes it
        // consumes.
        int[] position = {1};
        // Added after readLength has moved the cursor, so for 7C 04 80 02 00 05 the length is 4,
        // the cursor 2 and end 6.
        int end = readLength(encoded, position) + position[0];
        while (position[0] < end) {
            int tag = encoded[position[0]++] & 0xFF;
            int length = readLength(encoded, position);
            byte[] value = new byte[length];
            System.arraycopy(encoded, position[0], value, 0, length);
            position[0] += length;
            cryptogram.values.put(tag, value);
        }
        return cryptogram;
    }

    private static int readLength(byte[] data, int[] position) {
        // Short form below 0x80; otherwise the low seven bits count the big-endian length bytes
        // that follow, so 81 90 gives 0x90 and 82 01 23 gives 0x0123.
        int first = data[position[0]++] & 0xFF;
        if (first < 0x80) {
            return first;
        }
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++) {
            length = (length << 8) | (data[position[0]++] & 0xFF);
        }
        return length;
    }

    public byte[] getTlvValue(int tag) {
        byte[] value = values.get(tag);
        if (value == null) {
            // The missing tag appears in hex in the message, for example 82 for DATA_TAG.
            throw new SeosException("Authentication template lacks tag " + Integer.toHexString(tag));
        }
        return ArrayUtils.copy(value);
    }

    public byte[] toBytes() {
        FluentOutputStream inner = new FluentOutputStream();
        for (Map.Entry<Integer, byte[]> entry : values.entrySet()) {
            inner.write(entry.getKey()).writeLength(entry.getValue().length).write(entry.getValue());
        }
        byte[] content = inner.toByteArray();
        return new FluentOutputStream().write(TEMPLATE_TAG).writeLength(content.length).write(content).toByteArray();
    }
}
