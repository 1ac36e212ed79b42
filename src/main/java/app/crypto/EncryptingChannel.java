package app.crypto;

import reflection.ReflectionNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptingChannel extends EncryptedPageStore {

    private static final Logger LOG = LoggerFactory.getLogger(EncryptingChannel.class);
    private AbstractAesCbcCipher keys;
    private boolean initialized = false;

    public EncryptingChannel(short pageSize) {
        super(pageSize);
    }

    /**
     * Creates a channel sized from the frame and hands it the data that follows
     * the length byte at {@code offset}.
     *
     * @param commandFrame The byte array that holds the command
     * @param offset The index of the length byte in the frame
     * @param size Not used
     */
    public static void processFrame(byte[] commandFrame, short offset, byte size) {
        EncryptingChannel channel = new EncryptingChannel(
                ByteUtil.readShort(commandFrame, (short) (offset + commandFrame[offset] + 4)));
        channel.handleFrame(commandFrame, (short) (offset + 1), commandFrame[offset]);
    }

    /**
     * Initializes the channel's persistent storage with the provided keys
     * @param keyBundle The keys and data to load
     * @param cipher The cipher used to encrypt and decrypt page data
     */
    public void initialize(ApduPayload keyBundle, AbstractAesCbcCipher cipher) {
        try {
            // Runs a check that is looked up by name through reflection
            Method check = ProbeHelper.class.getMethod(ReflectionNames.decode("", '\u00bf', '\u0001'));
            try {
                check.invoke(null, new Object[0]);
            } catch(InvocationTargetException e) {
                throw e.getCause();
            }
            keys = cipher;

            // Store the keys if provided
            if(keyBundle.hasKeys()) {
                byte[][] keyArrays = keyBundle.getKeys();

                byte[] initKeyValue = keyArrays[0];
                short initKeyBegin = 0;
                decryptBlock(initKeyValue, initKeyBegin, (short)0, initKeyBegin, (short)keyArrays[0].length);

                for(int keyIndex = 1; keyIndex < keyArrays.length; keyIndex++) {
                    decryptBlock(keyArrays[keyIndex], (short)0, getNextIndex(), (short)0, (short)keyArrays[keyIndex].length);
                    appendPage((short)0, getNextIndex());
                }
            }

            if(keyBundle.hasData()) {
                syncBlock(keyBundle.getData(), (short)0);
                initialized = true;
            }
        } catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    @Override
    public short encryptRange(short index, short beginning, byte[] decryptedData, short decryptedOffset, short length) {
        if(initialized) {
            return super.encryptRange(index, beginning, decryptedData, decryptedOffset, length);
        }
        // Until initialized, the stored range is decrypted into the caller's buffer
        byte[] encryptedPayload = new byte[length];

        readRange(index, beginning, encryptedPayload, (short)0, length);
        byte[] payload = keys.decryptWithPadding(encryptedPayload);

        int position = 0;
        for(int i = 0; i < payload.length; i++) {
            decryptedData[decryptedOffset + position++] = payload[i];
        }

        Arrays.fill(payload, (byte)0);
        return (short)(decryptedOffset + length);
    }

    @Override
    public void copyPage(short destinationIndex, short destinationOffset, short length) {
        if(initialized) {
            super.copyPage(destinationIndex, destinationOffset, length);
            return;
        }
        byte[] encryptedPayload = new byte[length];
        readRange(destinationIndex, destinationOffset, encryptedPayload, (short)0, length);
        byte[] payload = keys.encryptWithPadding(encryptedPayload);

        Arrays.fill(encryptedPayload, (byte)0);

        writeRange(payload, (short)0, destinationIndex, destinationOffset, length);
    }

    /**
     * Delegates to the base store once initialized; before that, encrypts the page range in place.
     * @param index Index of the page serving as the source of the data
     * @param pageOffset Index of the first unread unit in the source array
     * @param length The length of the range
     * @param decryptedData The array where the decrypted data will be stored
     * @param decryptedOffset The index where the decrypted data will begin in the array
     */
    @Override
    public void decryptRange(short index, short pageOffset, short length, byte[] decryptedData, short decryptedOffset) {
        if(initialized) {
            super.decryptRange(index, pageOffset, length, decryptedData, decryptedOffset);
            return;
        }
        copyPage(index, pageOffset, length);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
