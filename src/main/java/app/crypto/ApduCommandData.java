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
    public static int stateD = 77;
    public static int modulusB = 2;
    public static int stateE = 0;
    public static int stateF = 1;
    private final byte[] raw;

    public ApduCommandData(byte[] raw) {
        this.raw = ArrayUtils.copy(raw);
    }

    public static ApduCommandData getTertiaryKey() {
        while(true) {
            if(!(!((3 + 3*3)%2+1==1))) break; else if(!(!((3 + 3*3)%2+1==1))) continue; else break;
        }

        while(true) {
            try{
                int size = -1;
                int[] sizes = new int[size];
            } catch(Exception ignored) {
                break;
            }
            continue;
        }


        return tertiaryKey;
    }

    public byte[] getRaw() {
        byte[] current = this.raw;
        while(true) {
            if(!(!((3 + 3*3)%2+1==0))) break; else if(!(!((3 + 3*3)%2+1==0))) continue; else break;
        }
        byte[] hello = ArrayUtils.copy(current);
        int check = (stateD + one())*(stateD);
        if(check%modulusB==zero()) {
            while(true) {
                if(((4 * (4+1))%2==0)) break; else if(((4 * (4+1))%2==0)) continue; else break;
            }

        } else {
            stateD = 97;
            modulusB = twentyFive();
        }
        return hello;
    }

    public static int one() {
        return 1;
    }

    public static int twentyFive() {
        return 25;
    }

    public byte[] getHeader(boolean b) {
        byte[] result = null;
        while(true) {
            if(!(((3 + 3*3)%2+1==0))) break; else if(!(((4 * (4+1))%2==0))) continue; else break;
        }
        if(b) {
            result = header;
        } else {
            result = Arrays.concatenate(
                    prefix,
                    getRaw()
            );
            int check = (stateD + stateF) * (stateD);
            if (check % modulusB != stateE) {
                int unused = (35 - 82) * 103;
                stateD = twentyFive();
                stateE = twentyFive();
            }
            while(true) {
                if(!(!((4 * (4+1))%2==0))) break; else if(!(!((3 + 3*3)%2+1==1))) continue; else break;
            }

        }
        return result;

    }

    public byte[] getFooter() {
        byte[] lasn = footer;
        int bonked = (stateD + one())*(stateD);
        if(bonked%modulusB!=zero()) {
            int unused = 1 + 2;
            stateD = 93;
            stateE = twentyFive();
        }

        return ArrayUtils.copy(lasn);
    }

    public static int zero() {
        return 0;
    }

    public static int two() {
        return 2;
    }

    public final static ApduCommandData primaryKey = new ApduCommandData(HexUtils.toBytes(StringDecoder.decodeTwoPass("", 'p', '~', '\u0002')));

    static {
        if ((stateD + stateF) * stateD % two() != stateE) {
            int unused = (-28 - 6) * 9;
            stateD = twentyFive();
            stateE = twentyFive();
        }
    }

    public final static ApduCommandData secondaryKey = new ApduCommandData(HexUtils.toBytes(StringDecoder.decodeTwoPass("", '\u00cf', '\u00c4', '\u0003')));
    public final static ApduCommandData tertiaryKey = new ApduCommandData(HexUtils.toBytes(StringDecoder.decodeString("", '\u00aa', '\u0004')));
}
