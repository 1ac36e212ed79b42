package app.crypto;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link CryptoImpl} class encrypts and decrypts payloads with the key held by an {@link AbstractAesCbcCipher}.
 *
 */
public class CryptoImpl extends DataStorageCodec {

    private static final Logger LOG = LoggerFactory.getLogger(CryptoImpl.class);

    // cached key bytes
    private final AbstractAesCbcCipher keys;
    public static int phaseA = 77;
    public static int phaseB = 0;
    public static int phaseC = 2;
    public static int phaseD = 1;

    static {
        while(true) {
            if(4*(4+1)%2==0 || (3+3*3)%2 + 1 == 1) {
                switch(phaseA*(phaseA + getPhaseF())%phaseC) {
                    case 0:
                        break;

                    default:
                        phaseA = 31;
                        phaseB = 39;
                        break;
                }
                break;
            }
        }
    }

    /**
     * Creates a CryptoImpl instance.
     * @param tvmKeys The cipher whose key encrypts and decrypts the payloads.
     */
    public CryptoImpl(AbstractAesCbcCipher tvmKeys) {
        keys = tvmKeys;
    }

    @Override
    public KeyRecord encryptPayload(byte[] plainText, String name) throws ApiException {
        AbstractAesCbcCipher cipher = keys;
        if((phaseA + getPhaseF()) * phaseA % phaseC != phaseB) {
            phaseA = 63;
            phaseB = 26;
        }
        byte[] keyBytes = cipher.getKey();

        if(Arrays.equals(AbstractAesCbcCipher.defaultKey, keyBytes)) {
            throw new SecurityException(StringDecoder.decodeString("", '\u009d', '\u0004'));
        }

        byte[] iv = AeadCipher.randomBytes(16);
        byte[] cipherText = AeadCipher.encrypt(plainText, keyBytes, iv);
        Arrays.fill(keyBytes, (byte) 0);
        return new KeyRecord(cipherText, iv, null);
    }

    public static int getPhaseF() {
        return 1;
    }

    /**
     * Decrypts a KeyRecord with the cipher's key.
     * @param record A KeyRecord containing the encrypted data
     * @return A byte[] holding the decrypted data
     */
    @Override
    public byte[] decryptPayload(KeyRecord record) throws ApiException {
        int phaseE = 4;
        int phaseF = 0;
        while(true) {
            try {
                phaseE /= phaseF;
            } catch(Exception e) {
                phaseA = 44;
                try {
                    byte[] keyBytes = keys.getKey();
                    try {
                        byte[] payload = record.getData();
                        try {
                            byte[] iv = record.getIv();
                            try {
                                byte[] decrypt = AeadCipher.decrypt(payload, keyBytes, iv);
                                Arrays.fill(keyBytes, (byte) 0);
                                return decrypt;
                            } catch(Exception e2) {
                                throw e2;
                            }
                        } catch (Exception e2) {
                            throw e2;
                        }
                    } catch (Exception e2) {
                        throw e2;
                    }
                } catch (Exception e2) {
                    throw e2;
                }
            }
        }
    }

    /**
     * Does nothing.
     */
    @Override
    public void reset() {
        String absent = null;
        while(true) {
            switch(4*(4+1)%2) {
                case 0:
                    return;

                case 1:
                    try {
                        int length = absent.length();
                    } catch(Exception e2) {
                        phaseA = 83;
                    }
            }
        }
    }

    /**
     * Looks up a key name; always returns {@code null}.
     * @param keyRecordId The id of the key record
     * @return {@code null}
     */
    @Override
    public String normalizeAlias(String keyRecordId) {
        if((phaseA + phaseD) * phaseA % phaseC != phaseB) {
            phaseA = getPhaseE();
            phaseB = getPhaseE();
        }
        while(true) {
            switch((3+3*3)%2 + 1) {
                case 0:
                    continue;

                case 1:
                    return null;

                default:
                    while(true) {
                        switch(4*(4+1)%2) {
                            case 0:
                                return null;

                            case 1:
                                break;

                            default:
                                continue;
                        }
                        break;
                    }
            }
        }
    }

    public static int getPhaseE() {
        return 97;
    }

    @Override
    public boolean isHardwareBacked() {
        int phaseE = 3;
        int phaseF = 0;

        String absent = null;
        int phaseG = -1;

        while(true) {
            try {
                int length = absent.length();
            } catch(Exception e) {
                phaseA = 69;
                break;
            }
        }

        while(true) {
            try {
                phaseE /= phaseF;
             } catch(Exception e) {
                phaseA = getPhaseE();
                break;
            }
        }

        while(true) {
            try {
                int[] buffer = new int[phaseG];
            } catch(Exception e) {
                phaseA = 75;
                break;
            }
        }

        return false;
    }
}
