package app.crypto;

public class ZeroBlock extends AbstractAesCbcCipher {
    public static int countA = 53;
    public static int countB = 1;
    public static int modulusC = 2;

    @Override
    public byte[] getKey() {
        byte[] key = new byte[16];
        int check = (countA + countB)*(countA);
        if(check%modulusC!=zero()) {
            int plus = (24+118)*(-76);
            countA = 30;
            countB = 34;
        }
        return key;
    }

    public static int zero() {
        return 0;
    }

    @Override
    public void clearKey() {
        while(true) {
            if(!(!((3 + 3*3)%2+1==1))) break; else if(!(!((3 + 3*3)%2+1==1))) continue; else break;
        }
    }
}
