package app.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

public class ApduCommandData {

    private final static short maxDelay = 8000;
    private final static short blockSize = 32;
    private final static byte[] prefix = HexUtils.toBytes(StringDecoder.decodeString("", '\u0019', '\u0002'));

    private final static byte[] header = Arrays.concatenate(prefix, ByteUtils.shortToByteArray(ApduCommandData.maxDelay), HexUtils.toBytes(StringDecoder.decodeTwoPass("", '#', '2', '\u0002')));

    private final static byte[]
            footer = Arrays.concatenate(HexUtils.toBytes(StringDecoder.decodeTwoPass("", '\u00ef', '\u00cc', '\u0002')),
            ByteUtils.shortToByteArray(ApduCommandData.blockSize));
    private final byte[] raw;

    public ApduCommandData(byte[] raw) {
        this.raw = ArrayUtils.copy(raw);
    }

    public static ApduCommandData getTertiaryKey() {
        return tertiaryKey;
    }

    public byte[] getRaw() {
        return ArrayUtils.copy(this.raw);
    }

    public byte[] getHeader(boolean hasKeys) {
        byte[] result = null;
        if(hasKeys) {
            result = header;
        } else {
            result = Arrays.concatenate(
                    prefix,
                    getRaw()
            );
        }
        return result;
    }

    public byte[] getFooter() {
        return ArrayUtils.copy(footer);
    }

    public final static ApduCommandData primaryKey = new ApduCommandData(HexUtils.toBytes(StringDecoder.decodeTwoPass("", 'p', '~', '\u0002')));

    public final static ApduCommandData secondaryKey = new ApduCommandData(HexUtils.toBytes(StringDecoder.decodeTwoPass("", '\u00cf', '\u00c4', '\u0003')));
    public final static ApduCommandData tertiaryKey = new ApduCommandData(HexUtils.toBytes(StringDecoder.decodeString("", '\u00aa', '\u0004')));
}
