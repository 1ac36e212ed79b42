package app.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil;

import reflection.ReflectionNames;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressLint("ApplySharedPref")
public class DeviceInfoStore implements LocalDeviceInfo {

    private static final Logger LOGGER;
    public static final String FIRST_EXPORTED_STRING;
    public static final String SECOND_EXPORTED_STRING;
    public static final String THIRD_EXPORTED_STRING;
    public static final String FOURTH_EXPORTED_STRING;
    public static final String FIFTH_EXPORTED_STRING;
    public static final String SIXTH_EXPORTED_STRING;
    public static final String SEVENTH_EXPORTED_STRING;
    public static final String EIGHTH_EXPORTED_STRING;
    public static final String NINTH_EXPORTED_STRING;
    public static final String TENTH_EXPORTED_STRING;
    public static final String ELEVENTH_EXPORTED_STRING;
    private static final String textMu;

    private static boolean migrationDone;

    private final Context context;
    private long startTimeMillis;

    static {
        FIRST_EXPORTED_STRING = StringDecoder.decodeString("", '\u001d', '\u0004');
        SECOND_EXPORTED_STRING = StringDecoder.decodeTwoPass("", '\u00d1', '\u00e1', '\0');
        THIRD_EXPORTED_STRING = StringDecoder.decodeTwoPass("", '/', '\u0097', '\0');
        FOURTH_EXPORTED_STRING = StringDecoder.decodeString("", 'k', '\u0003');
        FIFTH_EXPORTED_STRING = StringDecoder.decodeTwoPass("", 'x', '\u00ce', '\u0003');
        SIXTH_EXPORTED_STRING = StringDecoder.decodeString("", '}', '\u0002');
        SEVENTH_EXPORTED_STRING = StringDecoder.decodeString("", '$', '\0');
        EIGHTH_EXPORTED_STRING = StringDecoder.decodeString("", '\u00ab', '\u0002');
        NINTH_EXPORTED_STRING = StringDecoder.decodeString("", 'e', '\u0002');
        TENTH_EXPORTED_STRING = StringDecoder.decodeString("", 'p', '\u0002');
        ELEVENTH_EXPORTED_STRING = StringDecoder.decodeTwoPass("", 'm', 'G', '\0');
        textMu = StringDecoder.decodeString("", '\u0084', '\0');
        LOGGER = LoggerFactory.getLogger(DeviceInfoStore.class);
        migrationDone = false;
    }


    public DeviceInfoStore(Context context) {
        this.context = context;

        this.startTimeMillis = SystemClock.elapsedRealtime();

        if (!migrationDone) {
            migrateLegacyPreferences();
        }

        initializeSecureElement();
    }

    @Override
    public String getOsVersion() {

        StringBuilder stringBuilder = new StringBuilder(
            StringDecoder.decodeString(
                    "",
                    '\u0014',
                    '\u0002'));

        stringBuilder.append(Build.VERSION.RELEASE);

        String result = stringBuilder.toString();

        return result;
    }

    @Override
    public String getEmptyConstant() {

        return StringDecoder.decodeString(
                        "",
                        '\u00f7',
                        '\u0005');
    }

    @Override
    public boolean supportsBle() {
        return BleSupportHelper.supportsBle(this.context);
    }

    @Override
    public boolean hasSystemFeature2() {
        PackageManager pm = this.context.getPackageManager();

        String featureName =
                StringDecoder.decodeString(
                        "",
                        '\u00e4',
                        '\u0001');

        return pm.hasSystemFeature(featureName);
    }

    @Override
    public String getAppVersionName() {
        try {
            PackageManager pm = this.context.getPackageManager();

            String packageName =
                    StringDecoder.decodeString(
                            "",
                            '>',
                            '\u0001');

            PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return StringDecoder.decodeTwoPass(
                    "", '\u00c9', '\u0002', '\u0003');
        }
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getModel() {
        return Build.MODEL;
    }

    @Override
    public String getSimOperatorName() {

        String serviceName =
            StringDecoder.decodeString("", 'X', '\u0001');


        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(serviceName);

        if (tm != null && !tm.getSimOperatorName().isEmpty()) {
            return tm.getSimOperatorName();
        }

        return StringDecoder.decodeString("", '\u00d1', '\u0004');
    }

    @Override
    public void storeLong(long value) {
        try {
            SharedPreferences prefs = getSharedPreferences();
            Method edit = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeName("", '\u00b6', '\u0005'));
            Object editor;
            try {
                editor = edit.invoke(prefs, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor)
                    .putLong(StringDecoder.decodeString("", '\u00e2', '\u0005'), value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public long readLong() {
        SharedPreferences prefs = getSharedPreferences();
        String key = StringDecoder.decodeString("", '\u00d7', '\0');

        return prefs.getLong(key, -1L);
    }

    @Override
    public String getStorageKeyName() {

        return StringDecoder.decodeString(
                "",
                'g',
                '\0');
    }

    @Override
    public void initializeSecureElement() {
        if (!SecureElementHolder.textDelta && ContextCheck.isEligible(context)) {
            SecureElementHolder.initialize();
        }
    }

    @Override
    public boolean isInitialized() {
        return SecureElementHolder.textDelta;
    }

    @Override
    public boolean isNfcEnabled() {

        String serviceName =
                StringDecoder.decodeTwoPass(
                        "",
                        'N',
                        '>',
                        '\u0002');

        NfcManager nfcManager = (NfcManager) this.context.getSystemService(serviceName);

        if (nfcManager != null) {
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        }
        return false;
    }

    @Override
    public boolean isHceServiceEnabled() {
        return AndroidComponentUtil.isComponentEnabled(this.context, NfcReaderService.class);
    }

    @Override
    public void storeString(String value) {
        try {
            SharedPreferences prefs = getSharedPreferences();
            Method edit = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeName("", 's', '\u0005'));
            Object editor;
            try {
                editor = edit.invoke(prefs, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor)
                    .putString(StringDecoder.decodeString("", ' ', '\0'), value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String loadString() throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences prefs = getSharedPreferences();

            String key = StringDecoder.decodeString("", '\u00d5', '\u0004');

            Method getString = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeNameExtended("", 'Q', '\u00c7', '\u0002'),
                    String.class, String.class);

            Object result;
            try {
                result = getString.invoke(prefs, new Object[] {key, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            return (String) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public long readLongForKey(String key) {
        return getSharedPreferences().getLong(buildKey(key), -1L);
    }

    @Override
    public void storeLongForKey(String key, long value) {
        try {
            SharedPreferences prefs = getSharedPreferences();
            Method edit = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeName("", '\b', '\u0005'));
            Object editor;
            try {
                editor = edit.invoke(prefs, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putLong(buildKey(key), value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String loadStringOrNull() throws IllegalAccessException, NoSuchMethodException {
        try {
            SharedPreferences prefs = getSharedPreferences();

            String key =
                    StringDecoder.decodeTwoPass(
                            "",
                            '0',
                            '\u0081',
                            '\u0001');

            Method getString = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeName("", 'L', '\u0005'),
                    String.class, String.class);

            Object result;
            try {
                result = getString.invoke(prefs, new Object[] {key, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            return (String) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void storeStringValue(String value) {
        try {
            SharedPreferences prefs = getSharedPreferences();
            Method edit = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeName("", '\u0003', '\u0003'));
            Object editor;
            try {
                editor = edit.invoke(prefs, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor)
                    .putString(StringDecoder.decodeString("", '\u0010', '\u0003'), value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String readStoredString() {
        try {
            SharedPreferences prefs = getSharedPreferences();

            String key =
                    StringDecoder.decodeTwoPass(
                            "",
                            '\u0011',
                            'W',
                            '\0');

            Method getString = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeName("", '\u00f7', '\u0005'),
                    String.class, String.class);

            Object result;
            try {
                result = getString.invoke(prefs, new Object[] {key, null});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (String) result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String generateAndStoreUuid() {
        try {
            Method randomUuid = UUID.class
                    .getMethod(ReflectionNames.decodeName("", '\u001a', '\u0003'));
            Object newUuid;
            try {
                newUuid = randomUuid.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String newDeviceInstance = ((UUID) newUuid).toString();

            SharedPreferences prefs = getSharedPreferences();
            Method edit = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeName("", '\u009a', '\u0001'));
            Object editor;
            try {
                editor = edit.invoke(prefs, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor)
                    .putString(StringDecoder.decodeString("", 'l', '\u0003'), newDeviceInstance).commit();

            return newDeviceInstance;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean isFlagSet() {
        return getSharedPreferences().getBoolean(
                StringDecoder.decodeTwoPass(
                        "",
                        '1',
                        '\u00a8',
                        '\u0003'),
                false);
    }

    @Override
    public void storeBoolean(boolean value) {
        try {
            SharedPreferences prefs = getSharedPreferences();
            Method edit = SharedPreferences.class
                    .getMethod(ReflectionNames.decodeNameExtended("", '\u00ab', '\u00cb', '\0'));
            Object editor;
            try {
                editor = edit.invoke(prefs, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((SharedPreferences.Editor) editor).putBoolean(
                    StringDecoder.decodeString(
                            "",
                            '\u000f',
                            '\u0004'),
                    value).commit();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public long getElapsedTime() {
        return SystemClock.elapsedRealtime() - startTimeMillis;
    }

    private SharedPreferences getSharedPreferences() {
        try {
            String name = StringDecoder.decodeString("", '\u0091', '\u0003');
            Method m = Context.class
                    .getMethod(ReflectionNames.decodeNameExtended("", 'D', ':', '\0'),
                    String.class, int.class);
            Object prefs;
            try {
                prefs = m.invoke(context, new Object[] {name, 0});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (SharedPreferences) prefs;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void registerPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferenceListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static SharedPreferences getPreferences(Context context) {
        try {
            String name = StringDecoder.decodeString("", '\u00b0', '\u0003');
            Method m = Context.class
                    .getMethod(ReflectionNames.decodeName("", '\u00c1', '\0'),
                    String.class, int.class);
            Object prefs;
            try {
                prefs = m.invoke(context, new Object[] {name, 0});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            return (SharedPreferences) prefs;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private String buildKey(String key) {
        return key + StringDecoder.decodeTwoPass("", '\u00fd', '?', '\u0001');
    }

    // Copies values from older preference files into the current one, then clears and deletes the old files.
    private void migrateLegacyPreferences() {
        try {
            String legacyName = StringDecoder.decodeTwoPass("", 'Y', 'w', '\u0003');
            Method getLegacy = Context.class
                    .getMethod(ReflectionNames.decodeNameExtended("", '-', '\u00f2', '\u0003'),
                    String.class, int.class);
            Object legacyPrefs;
            try {
                legacyPrefs = getLegacy.invoke(context, new Object[] {legacyName, 0});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            if (((SharedPreferences) legacyPrefs).contains(StringDecoder.decodeString("", '\u0088', '\0'))) {
                SharedPreferences prefs = getSharedPreferences();
                Method edit = SharedPreferences.class
                        .getMethod(ReflectionNames.decodeName("", '\u0084', '\u0005'));
                Object editorObject;
                try {
                    editorObject = edit.invoke(prefs, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                SharedPreferences.Editor editor = (SharedPreferences.Editor) editorObject;
                String flagKey = StringDecoder.decodeString("", '\u00c5', '\u0003');

                String sourceName = StringDecoder.decodeTwoPass("", 'z', '\u000f', '\u0001');
                Method getSource = Context.class
                        .getMethod(ReflectionNames.decodeName("", '\u00c0', '\u0005'),
                        String.class, int.class);
                Object sourcePrefs;
                try {
                    sourcePrefs = getSource.invoke(context, new Object[] {sourceName, 0});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                editor.putBoolean(flagKey,
                        ((SharedPreferences) sourcePrefs)
                        .getBoolean(StringDecoder.decodeString("", '\u00e0', '\u0003'), false)).commit();

                String oldName = StringDecoder.decodeTwoPass("", 'I', '\u00bf', '\u0001');
                Method getOld = Context.class
                        .getMethod(ReflectionNames.decodeName("", '\u00ff', '\u0003'),
                        String.class, int.class);
                Object oldPrefs;
                try {
                    oldPrefs = getOld.invoke(context, new Object[] {oldName, 0});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                Method editOld = SharedPreferences.class
                        .getMethod(ReflectionNames.decodeName("", '\u00d5', '\u0004'));
                Object oldEditor;
                try {
                    oldEditor = editOld.invoke(oldPrefs, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ((SharedPreferences.Editor) oldEditor).clear().commit();
                deleteFile(StringDecoder.decodeTwoPass("", 'x', '\u009b', '\0'));
            }

            String secondLegacyName = StringDecoder.decodeTwoPass("", 'a', '\u0081', '\u0001');
            Method getSecondLegacy = Context.class
                    .getMethod(ReflectionNames.decodeName("", '\u00af', '\u0005'),
                    String.class, int.class);
            Object secondLegacyPrefs;
            try {
                secondLegacyPrefs = getSecondLegacy.invoke(context, new Object[] {secondLegacyName, 0});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            if (((SharedPreferences) secondLegacyPrefs).contains(StringDecoder.decodeTwoPass("", '7', 'z', '\u0001'))) {
                SharedPreferences prefs = getSharedPreferences();
                Method edit = SharedPreferences.class
                        .getMethod(ReflectionNames.decodeName("", '=', '\u0005'));
                Object editorObject;
                try {
                    editorObject = edit.invoke(prefs, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                SharedPreferences.Editor editor = (SharedPreferences.Editor) editorObject;
                String timeKey = StringDecoder.decodeString("", 'i', '\u0005');

                String sourceName = StringDecoder.decodeString("", 'p', '\0');
                Method getSource = Context.class
                        .getMethod(ReflectionNames.decodeName("", 'T', '\u0001'),
                        String.class, int.class);
                Object sourcePrefs;
                try {
                    sourcePrefs = getSource.invoke(context, new Object[] {sourceName, 0});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                editor.putLong(timeKey,
                        ((SharedPreferences) sourcePrefs)
                        .getLong(StringDecoder.decodeTwoPass("", '*', '\u001d', '\u0001'), -1L)).commit();

                String oldName = StringDecoder.decodeTwoPass("", '\u00ca', '7', '\0');
                Method getOld = Context.class
                        .getMethod(ReflectionNames.decodeNameExtended("", '\u0013', '\u0081', '\0'),
                        String.class, int.class);
                Object oldPrefs;
                try {
                    oldPrefs = getOld.invoke(context, new Object[] {oldName, 0});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                Method editOld = SharedPreferences.class
                        .getMethod(ReflectionNames.decodeName("", '\u0002', '\u0003'));
                Object oldEditor;
                try {
                    oldEditor = editOld.invoke(oldPrefs, new Object[0]);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                ((SharedPreferences.Editor) oldEditor).clear().commit();
                deleteFile(StringDecoder.decodeString("", '6', '\u0003'));
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    private void deleteFile(String fileName) {

        String dataDirPath  = context.getFilesDir().getParent() + File.separator + StringDecoder.decodeString("", '2', '\0');
        File file = new File(dataDirPath, fileName + StringDecoder.decodeTwoPass(
                "",
                '0',
                '\\',
                '\u0002'));

        if (file.exists()) {
            boolean deleted = file.delete();

            if (!deleted) {
                file.getAbsolutePath();
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
