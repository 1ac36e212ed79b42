package app.crypto;

import android.content.SharedPreferences;

import reflection.ReflectionNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefsWriter {
    private static final Logger LOG = LoggerFactory.getLogger(PrefsWriter.class);

    private PrefsWriter() {}

    public static boolean saveKeyData(DataStorageCodec codecA, DataStorageCodec codecB, SharedPreferences prefs) {
        try {
            codecA.getClass().getSimpleName();
            codecB.getClass().getSimpleName();

            String secretKey = StringDecoder.decode("", 'x', '\u0002');
            Method secretReader = SharedPreferences.class.getMethod(
                    ReflectionNames.methodName("", '\u00e6', '\u0004'), String.class, String.class);
            Object secretObj;
            try {
                secretObj = secretReader.invoke(prefs, new Object[] {secretKey, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String secret = (String) secretObj;

            String aliasKey = StringDecoder.decode("", '\u008a', '\u0005');
            Method aliasReader = SharedPreferences.class.getMethod(
                    ReflectionNames.methodName("", '3', '\0'), String.class, String.class);
            Object aliasObj;
            try {
                aliasObj = aliasReader.invoke(prefs, new Object[] {aliasKey, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String aliasVal = (String) aliasObj;

            String ivKey = StringDecoder.decodeWithKey("", '\u0092', '\u00c7', '\u0003');
            Method ivReader = SharedPreferences.class.getMethod(
                    ReflectionNames.methodName("", 'w', '\u0003'), String.class, String.class);
            Object ivObj;
            try {
                ivObj = ivReader.invoke(prefs, new Object[] {ivKey, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String ivVal = (String) ivObj;

            KeyRecord encrypted = codecB.wrapEncrypted(codecA.loadChunks(new KeyRecord(aliasVal,
                    KeyRecord.SlotKind.PRIMARY, ivVal, KeyRecord.SlotKind.PRIMARY, secret)), secret);

            Method editorFactory = SharedPreferences.class.getMethod(
                    ReflectionNames.methodNameWithKey("", 'u', 'g', '\u0003'));
            Object editorObj;
            try {
                editorObj = editorFactory.invoke(prefs, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            SharedPreferences.Editor editor = (SharedPreferences.Editor) editorObj;
            editor.putString(StringDecoder.decodeWithKey("", '0', '\u0003', '\0'),
                    encrypted.keyFor(KeyRecord.SlotKind.PRIMARY));
            editor.putString(StringDecoder.decodeWithKey("", '\u00c2', '\u0080', '\u0001'),
                    encrypted.valueFor(KeyRecord.SlotKind.PRIMARY));
            editor.putString(StringDecoder.decode("", ';', '\u0001'), encrypted.getAlias());

            String secondaryKey = StringDecoder.decode("", '\u0082', '\0');
            Method secondaryReader = SharedPreferences.class.getMethod(
                    ReflectionNames.methodName("", '?', '\u0001'), String.class, String.class);
            Object secondaryObj;
            try {
                secondaryObj = secondaryReader.invoke(prefs, new Object[] {secondaryKey, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ivVal = (String) secondaryObj;
            if (ivVal != null) {
                String dataKey = StringDecoder.decodeWithKey("", 'd', '\u00a8', '\0');
                Method dataReader = SharedPreferences.class.getMethod(
                        ReflectionNames.methodName("", '\u00c7', '\0'), String.class, String.class);
                Object dataObj;
                try {
                    dataObj = dataReader.invoke(prefs, new Object[] {dataKey, null});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                String dataVal = (String) dataObj;
                KeyRecord secondary = codecB.encryptPayload(codecA.readBytes(new KeyRecord(ivVal,
                        KeyRecord.SlotKind.SECONDARY, dataVal, KeyRecord.SlotKind.SECONDARY, secret)), secret);
                editor.putString(StringDecoder.decode("", '\'', '\u0005'), secondary.getEncodedKey());
                editor.putString(StringDecoder.decode("", 'z', '\u0004'), secondary.getEncodedValue());
            }
            boolean success = editor.commit();
            if (success) {
                codecA.reset();
            }
            return success;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
