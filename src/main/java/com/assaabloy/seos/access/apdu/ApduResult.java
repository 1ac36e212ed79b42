package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.HexUtils;
import java.util.Arrays;

/**
 * A card's response: its data followed by the status word.
 */
public final class ApduResult {

    private static final int MORE_DATA = 0x61;

    private final byte[] raw;

    /**
     * The two status bytes are required, but the data before them may be empty.
     */
    public ApduResult(byte[] dataAndStatusWord) {
        if (dataAndStatusWord.length < 2) {
            throw new IllegalArgumentException("A response ends with a two-byte status word");
        }
        this.raw = ArrayUtils.copy(dataAndStatusWord);
    }

    public byte[] getData() {
        return Arrays.copyOf(raw, raw.length - 2);
    }

    public StatusWord status() {
        return StatusWord.parse(Arrays.copyOfRange(raw, raw.length - 2, raw.length));
    }

    /**
     * @return whether the card holds more response data (61xx), to be fetched by GET RESPONSE.
     */
    public boolean isMoreDataStatus() {
        return status().sw1() == MORE_DATA;
    }

    public boolean isErrorStatus() {
        // 61xx is not an error, since more data waits on the card. Every other word except 9000 is
        // an error.
        return !isMoreDataStatus() && !status().equals(StatusWord.NO_ERROR);
    }

    public byte[] toBytes() {
        return ArrayUtils.copy(raw);
    }

    public String toHexString() {
        return HexUtils.toHex(raw);
    }
}
