/*
 * Reports whether the device screen is interactive, using PowerManager.isInteractive on API 20 and
 * later and isScreenOn on older releases.
 */
package app.crypto;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Power state utilities.
 */
public final class PowerUtils {

    private PowerUtils() {}

    public static boolean isScreenInteractive(final Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(StringDecoder.decodeString("mkr_k", (char) 255, (char) 4));
        return Build.VERSION.SDK_INT >= 20 ? pm.isInteractive() : pm.isScreenOn();
    }
}
