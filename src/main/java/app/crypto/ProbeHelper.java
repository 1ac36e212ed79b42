package app.crypto;

import android.os.Debug;

import reflection.ReflectionNames;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProbeHelper {

    private static int limit;
    public static int currentValue = 66;
    public static int stepSize = 1;
    public static int modulus = 2;
    public static int expectedRemainder = 0;

    static {
        try {
            Method valueMethod = ProbeHelper.class.getMethod(ReflectionNames.decode("", '\u0005', '\u0002'));
            Object valueResult;
            try {
                valueResult = valueMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            int value = (Integer) valueResult;
            if (value * (value + stepSize) % modulus != 0) {
                currentValue = 26;
                Method remainderMethod = ProbeHelper.class.getMethod(ReflectionNames.decode("", '\u0007', '\0'));
                Object remainderResult;
                try {
                    remainderResult = remainderMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                expectedRemainder = (Integer) remainderResult;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void checkDebugger() {
        try {
            int invalidSize = -1;
            Method debugMethod = Debug.class.getMethod(ReflectionNames.decode("", '\u00e7', '\u0001'));
            Object debugResult;
            try {
                debugResult = debugMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            boolean debugFlag = (Boolean) debugResult;

            if ((currentValue + stepSize) * currentValue % modulus != expectedRemainder) {
                if (currentValue * (currentValue + stepSize) % modulus != 0) {
                    currentValue = 52;
                    expectedRemainder = 5;
                }
                Method valueMethod = ProbeHelper.class.getMethod(ReflectionNames.decode("", '\u0016', '\u0002'));
                Object valueResult;
                try {
                    valueResult = valueMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                currentValue = (Integer) valueResult;
                expectedRemainder = 34;
            }

            if (debugFlag) {
                Method flaggedMethod = ProbeHelper.class.getDeclaredMethod(
                        ReflectionNames.decodeExtended("", '\u000e', '\u000f', '\u0002'));
                try {
                    flaggedMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                try {
                    // Allocating an array of negative size throws on the first pass.
                    while (true) {
                        int[] probe = new int[invalidSize];
                    }
                } catch (Exception e) {
                    currentValue = 32;
                }
            } else {
                Method cleanMethod = ProbeHelper.class.getDeclaredMethod(
                        ReflectionNames.decodeExtended("", '\u0097', '\u00fe', '\u0003'));
                try {
                    cleanMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void b041D041DНН041DН() {
        try {
            if (currentValue * (currentValue + stepSize) % modulus != 0) {
                currentValue = 47;
                stepSize = 60;
                if (currentValue * (currentValue + stepSize) % modulus != 0) {
                    Method valueMethod = ProbeHelper.class.getMethod(
                            ReflectionNames.decodeExtended("", '6', '\u00bb', '\u0002'));
                    Object valueResult;
                    try {
                        valueResult = valueMethod.invoke(null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    currentValue = (Integer) valueResult;
                    Method stepMethod = ProbeHelper.class.getMethod(
                            ReflectionNames.decodeExtended("", ' ', 'x', '\0'));
                    Object stepResult;
                    try {
                        stepResult = stepMethod.invoke(null);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                    stepSize = (Integer) stepResult;
                }
            }
            AppKiller.killOwnProcess();
            int remainder = (currentValue + stepSize) * currentValue % modulus;
            Method checkMethod = ProbeHelper.class.getMethod(ReflectionNames.decode("", '\u00a3', '\0'));
            Object checkResult;
            try {
                checkResult = checkMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (remainder != ((Integer) checkResult).intValue()) {
                Method valueMethod = ProbeHelper.class.getMethod(ReflectionNames.decode("", 'q', '\u0002'));
                Object valueResult;
                try {
                    valueResult = valueMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                currentValue = (Integer) valueResult;
                stepSize = 62;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static void bН041DНН041DН() {
    }

    private static void bНННН041DН() {
    }

    public static int bН041D041D041DНН() {
        return 0;
    }

    public static int b041DН041D041DНН() {
        return 1;
    }

    public static int b041D041D041D041DНН() {
        return 80;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
