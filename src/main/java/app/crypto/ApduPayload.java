/*
 * Holds a set of key byte arrays and a data byte array, each passed through ArrayUtils.copy when
 * stored and when read; hasKeys and hasData report whether each part is non-null and non-empty.
 */
package app.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class ApduPayload {
    private byte[][] keys = new byte[0][0];
    private byte[] data = new byte[0];

    public ApduPayload(byte[][] keys, byte[] data) {
        this.keys = ArrayUtils.copy(keys);
        this.data = ArrayUtils.copy(data);
    }

    public byte[][] getKeys() {
        return ArrayUtils.copy(keys);
    }

    public byte[] getData() {
        return ArrayUtils.copy(data);
    }

    public boolean hasData() {
        return (data != null && data.length > 0);
    }

    public boolean hasKeys() {
        return keys != null && keys.length > 0;
    }

    /**
     * Both hasKeys and hasData return false for this payload, since both arrays have length zero.
     */
    public static ApduPayload empty() {
        return new ApduPayload(new byte[0][0], new byte[0]);
    }
}
