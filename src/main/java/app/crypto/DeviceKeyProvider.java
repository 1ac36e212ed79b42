package app.crypto;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import codec.TextDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class DeviceKeyProvider extends AbstractAesCbcCipher {
    private final Context context;
    private static String cachedValue = "";

    static {
        cachedValue = StringDecoder.decodeString(cachedValue, 'o', '\u0002');
    }

    public DeviceKeyProvider(Context context) {
        this.context = context;
    }

    public byte[] getSettingBytes() {
        String hex = getSecureSetting();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        while (baos.size() < 16) {
            byte[] chunk = HexUtils.toBytes(hex);
            baos.write(chunk, 0, chunk.length);
        }
        return Arrays.copyOf(baos.toByteArray(), 16);
    }

    public String getSecureSetting() {
        try {
            ContentResolver resolver = context.getContentResolver();
            String key = StringDecoder.decodeString("", 'K', '\u0004');
            Method getter = Settings.Secure.class
                    .getMethod(TextDecoder.decode("", '\u00e7', '\u0005'), ContentResolver.class, String.class);
            Object[] callArgs = {resolver, key};
            Object result;
            try {
                result = getter.invoke(null, callArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String value = (String) result;
            if (value.length() % 2 != 0) {
                // Odd-length values get a prefix before being returned
                StringBuilder sb = new StringBuilder(StringDecoder.decodeTwoPass("", '\u00c4', 'H', '\0'));
                return sb.append(value).toString();
            }
            return value;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public byte[] loadOrCreateKey() {
        FileInputStream fileInputStream = null;
        byte[] key;
        try {
            try {
                fileInputStream = context.openFileInput(StringDecoder.decodeTwoPass("", '\u0015', '\u00f8', '\u0002'));
                byte[] buffer = new byte[16];
                if (fileInputStream.read(buffer) != 16) {
                    throw new IOException(StringDecoder.decodeString("", '\u001c', '\u0001'));
                }
                key = buffer;
            } catch (FileNotFoundException e) {
                SecureRandom rng = new SecureRandom();
                byte[] created = new byte[16];
                rng.nextBytes(created);
                writeKeyFile(created);
                key = created;
            } catch (IOException io) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable t) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) { }
            }
            throw sneakyThrow(t);
        }
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException ignored) { }
        }
        return key;
    }

    private void writeKeyFile(byte[] key) {
        FileOutputStream out = null;
        try {
            try {
                FileOutputStream opened = context.openFileOutput(StringDecoder.decodeTwoPass("", '\u0082', '3', '\u0003'), 0);
                out = opened;
                opened.write(key);
            } catch (IOException io) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable t) {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) { }
            }
            throw sneakyThrow(t);
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) { }
        }
    }

    public byte[] deriveDoubleBytes() {
        try {
            Double firstValue = (Double) Class.forName(StringDecoder.decodeTwoPass("", '\\', 'a', '\u0001'))
                    .getDeclaredField(StringDecoder.decodeString("", '\u00b2', '\u0004')).get(null);
            Double secondValue = (Double) Class.forName(StringDecoder.decodeString("", '\u00e4', '\u0003'))
                    .getDeclaredField(StringDecoder.decodeString("", '\u0012', '\u0005')).get(null);
            double mix = Double.longBitsToDouble(Double.doubleToRawLongBits(firstValue)
                    ^ Double.doubleToRawLongBits(secondValue));
            ByteBuffer buffer = ByteBuffer.allocate(32);
            while (true) {
                int pos = buffer.position();
                if (pos >= 16) {
                    break;
                }
                buffer.putDouble(firstValue.doubleValue()).putDouble(mix);
            }
            Method bufferMethod = Class.forName(StringDecoder.decodeTwoPass("", '6', '\u00a2', '\u0003'))
                    .getMethod(StringDecoder.decodeString("", '\u00f8', '\0'),
                    Class.forName(StringDecoder.decodeTwoPass("", '\u00d1', '\u00b8', '\0')));
            Object[] invokeArgs = new Object[1];
            Class<?> constantHolder = Class.forName(StringDecoder.decodeString("", '\u00ac', '\u0005'));
            invokeArgs[0] = constantHolder.getField(StringDecoder.decodeString("", '=', '\u0005')).get(null);
            bufferMethod.invoke(buffer, invokeArgs);
            return Arrays.copyOf(buffer.array(), 16);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
        }
    }

    @Override
    public byte[] getKey() {
        try {
            Method initProbe = ProbeHelper.class.getMethod(TextDecoder.decode("", 'Y', '\u0001'));
            Object[] probeArgs = new Object[0];
            try {
                initProbe.invoke(null, probeArgs);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            MD5Digest md5 = new MD5Digest();
            md5.update(getSettingBytes(), 0, 16);
            md5.update(deriveDoubleBytes(), 0, 16);
            md5.update(loadOrCreateKey(), 0, 16);
            byte[] digest = new byte[16];
            md5.doFinal(digest, 0);
            return digest;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void clearKey() {
        context.deleteFile(StringDecoder.decodeTwoPass("", '\r', 'D', '\u0001'));
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
