package app.crypto;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import reflection.ReflectionNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferenceSyncStore implements SessionHandler {

    private static final Logger logger = LoggerFactory.getLogger(PreferenceSyncStore.class);
    private static final Checksum checksum = new Adler32();
    private final DataStorageCodec codec;
    private final SharedPreferences preferences;
    private final ConnectionListener metrics;

    private long lastChecksum = 0L;

    public PreferenceSyncStore(DataStorageCodec codec, SharedPreferences preferences, ConnectionListener metrics) {
        this.codec = codec;
        this.preferences = preferences;
        this.metrics = metrics;
    }

    @Override
    public ApduPayload getState() {
        try {
            invokeByName(ProbeHelper.class, null, ReflectionNames.decodeTwoPass("", '\u00b8', '\u0002'), new Class<?>[0]);
            if (!hasStoredData(this.preferences)) {
                return new ApduPayload(null, null);
            }
            long start = SystemClock.elapsedRealtime();
            String iv = readString(this.preferences, StringDecoder.decodeTwoPass("", '\u00da', '\u0005'), ReflectionNames.decodeTwoPass("", 'c', '\u0001'));
            this.lastChecksum = this.preferences.getLong(StringDecoder.decodeTwoPass("", '\u00db', '\u0001'), 0L);
            byte[][] keyShares = this.codec.loadChunks(new KeyRecord(readString(this.preferences, StringDecoder.decodeThreePass("", '\u00c1', '\u0082', '\u0001'), ReflectionNames.decodeThreePass("", 'j', '\u00c5', '\u0002')), KeyRecord.SlotKind.PRIMARY, readString(this.preferences, StringDecoder.decodeTwoPass("", '\u00b1', '\u0004'), ReflectionNames.decodeTwoPass("", 'q', '\u0005')), KeyRecord.SlotKind.PRIMARY, iv));
            long keyMs = SystemClock.elapsedRealtime() - start;
            this.metrics.onKeyUpdate(new SingleTiming((int) keyMs));
            byte[] payload = null;
            String backupCipherText = readString(this.preferences, StringDecoder.decodeThreePass("", '\u00d3', '_', '\0'), ReflectionNames.decodeThreePass("", '\u00d9', 'J', '\u0001'));
            String backupMetaData = readString(this.preferences, StringDecoder.decodeTwoPass("", 'H', '\0'), ReflectionNames.decodeTwoPass("", 'y', '\u0005'));
            if (backupCipherText != null) {
                payload = this.codec.readBytes(new KeyRecord(backupCipherText, KeyRecord.SlotKind.BACKUP, backupMetaData, KeyRecord.SlotKind.BACKUP, iv));
            }
            return new ApduPayload(keyShares, payload);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private boolean hasStoredData(SharedPreferences preferences) throws Throwable {
        return readString(preferences, StringDecoder.decodeThreePass("", '\u00a9', 'h', '\u0001'), ReflectionNames.decodeTwoPass("", '0', '\u0003')) != null;
    }

    @Override
    public boolean initFromKeys(byte[][] keys) {
        try {
            invokeByName(ProbeHelper.class, null, ReflectionNames.decodeTwoPass("", '\u00af', '\u0001'), new Class<?>[0]);
            long checksum2 = computeChecksum(keys);
            if (this.lastChecksum == checksum2) {
                return false;
            }
            writeRecord(keys, checksum2, this.preferences, this.codec, this.metrics);
            this.lastChecksum = checksum2;
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void reset() {
        try {
            SharedPreferences.Editor editor = (SharedPreferences.Editor) invokeByName(SharedPreferences.class, this.preferences, ReflectionNames.decodeTwoPass("", '\u00f3', '\u0004'), new Class<?>[0]);
            editor.clear().commit();
            this.codec.reset();
            this.lastChecksum = 0L;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static boolean writeRecord(byte[][] keys, long checksum2, SharedPreferences preferences, DataStorageCodec codec, ConnectionListener metrics) {
        try {
            byte[] backupBlob;
            String iv = readString(preferences, StringDecoder.decodeTwoPass("", 'B', '\u0002'), ReflectionNames.decodeThreePass("", ';', '\u00be', '\u0003'));
            long start3 = SystemClock.elapsedRealtime();
            String backupRef = readString(preferences, StringDecoder.decodeTwoPass("", '\u00a7', '\u0005'), ReflectionNames.decodeTwoPass("", '\u00d0', '\u0002'));
            if (backupRef != null) {
                backupBlob = codec.decryptPayload(new KeyRecord(backupRef, KeyRecord.SlotKind.BACKUP, readString(preferences, StringDecoder.decodeTwoPass("", 'N', '\u0002'), ReflectionNames.decodeTwoPass("", 'n', '\u0003')), KeyRecord.SlotKind.BACKUP, iv));
            } else {
                backupBlob = null;
            }
            String derivedName = codec.normalizeAlias(iv);
            KeyRecord newRecord = codec.wrapEncrypted(keys, derivedName);
            long start = SystemClock.elapsedRealtime();
            int wrapDuration = (int) (start - start3);
            SharedPreferences.Editor meditor2 = (SharedPreferences.Editor) invokeByName(SharedPreferences.class, preferences, ReflectionNames.decodeTwoPass("", '0', '\u0001'), new Class<?>[0]);
            meditor2.putString(StringDecoder.decodeTwoPass("", '(', '\u0001'), newRecord.keyFor(KeyRecord.SlotKind.PRIMARY));
            meditor2.putString(StringDecoder.decodeTwoPass("", '\u00b7', '\u0002'), newRecord.valueFor(KeyRecord.SlotKind.PRIMARY));
            meditor2.putString(StringDecoder.decodeTwoPass("", ')', '\0'), derivedName);
            meditor2.putLong(StringDecoder.decodeThreePass("", '\u00a4', '\u00ce', '\u0003'), checksum2);
            if (backupBlob != null) {
                try {
                    KeyRecord backupRecord = codec.encryptPayload(backupBlob, derivedName);
                    meditor2.putString(StringDecoder.decodeThreePass("", '~', '\u00d3', '\u0001'), backupRecord.getEncodedKey());
                    meditor2.putString(StringDecoder.decodeTwoPass("", '\u00b2', '\u0003'), backupRecord.getEncodedValue());
                } catch (ApiException error) {
                    throw new RuntimeException(StringDecoder.decodeThreePass("", '\u00b1', '\u00f3', '\0') + iv + StringDecoder.decodeThreePass("", '\u0004', '\u0088', '\0') + derivedName, error);
                }
            }
            boolean committed = meditor2.commit();
            metrics.onKeyUpdate(new PairTiming(wrapDuration, (int) (SystemClock.elapsedRealtime() - start)));
            return committed;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static long computeChecksum(byte[]... keys) {
        checksum.reset();
        for (byte[] chunk : keys) {
            checksum.update(chunk, 0, chunk.length);
        }
        return checksum.getValue();
    }

    /** Reads a preference through a (String, String) method looked up by its encoded name. */
    private static String readString(SharedPreferences preferences, String key, String methodName) throws Throwable {
        return (String) invokeByName(SharedPreferences.class, preferences, methodName, new Class<?>[]{String.class, String.class}, key, null);
    }

    /** Invokes a method looked up by name, rethrowing whatever the invoked method itself threw. */
    private static Object invokeByName(Class<?> owner, Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws Throwable {
        Method method = owner.getMethod(methodName, parameterTypes);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
