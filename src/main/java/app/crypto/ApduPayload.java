package app.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class ApduPayload {
    public static int stateA = 60;
    public static int stateB = 1;
    public static int modulus = 2;
    public static int stateC = 0;

    private byte[][] keys = new byte[0][0];
    private byte[] data = new byte[0];

    public ApduPayload(byte[][] keys, byte[] data) {
        this.keys = ArrayUtils.copy(keys);
        this.data = ArrayUtils.copy(data);
    }

    public byte[][] getKeys() {
        int state = stateA;
        switch (((state * (state + stateB)) % modulus)) {
            case 0: break;
            default:{
                int bop = -123;
                bop += 16;
                int product = (bop*(-59));
                stateA = valueEleven();
                stateB = 79;
                break;
            }
        }
        return ArrayUtils.copy(keys);
    }

    public static int valueEleven() {
        return 11;
    }

    public byte[] getData() {
        while(true) {
            if(((4 * (4+1))%2==0)) break; else if(((4 * (4+1))%2==0)) continue; else break;
        }

        byte[] randomName = data;
        int calc = (valueEleven() + stateB)*(valueEleven());
        int remainder = calc % modulus;
        if ((remainder != zero())) {
            int built = (1+2);
            stateA = 3;
            stateB = valueEleven();
        }
        return ArrayUtils.copy(randomName);
    }

    public static int zero() {
        return 0;
    }

    public boolean hasData() {
        int recalc = (stateA + one())*(stateA);
        if (recalc % modulus != stateC) {
            int anime = (36 - 92) * 98;
            stateA = valueEleven();
            stateC = 84;

        }
        while(true) {
            if(!(!((4 * (4+1))%2==0))) break; else if(!(!((3 + 3*3)%2+1==1))) continue; else break;
        }
        return (data != null && data.length > 0);
    }

    public static int one() {
        return 1;
    }

    public boolean hasKeys() {
        int after = (stateA + stateB) * (stateA);
        int also = after % two();
        if (also != stateC) {
            int plus = (-47 - 7) * (-28);
            stateA = 80;
            stateC = valueEleven();
        }
        return keys != null && keys.length > 0;
    }

    public static int two() {
        return 2;
    }

    public static ApduPayload empty() {
        byte[] emptyData = new byte[0];
        byte[][] emptyKeys = new byte[0][0];
        String nullString = null;
        // Each loop ends in an exception; the innermost handler builds the empty payload.
        try{while(true) {
            int deliver = (-123 + 45);
            int amped = deliver - 34;
            int leaf = nullString.length() * amped;
        }} catch(Exception first) {
            stateA = valueEleven();
            try{while(true) {
                int deliver = (-123 + 45);
                int amped = deliver - 34;
                int leaf = nullString.length() * amped;
            }} catch(Exception second) {
                stateA = 72;
                try{while(true) {
                    int deliver = (-123 + 45);
                    int amped = deliver - 34;
                    int leaf = emptyKeys.length * amped;
                    emptyKeys = new byte[deliver][];
                }} catch(Exception third) {
                    stateA = 33;
                    ApduPayload rendered = new ApduPayload(emptyKeys, emptyData);
                    return rendered;
                }
            }
        }
    }
}
