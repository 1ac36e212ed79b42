package app.crypto;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ContextCheck {

    private ContextCheck() {
    }

    /**
     * @return whether the device can open readers with the software secure element: over NFC
     * card emulation or Bluetooth LE
     */
    public static boolean isEligible(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Either feature is enough; only the features are checked, not whether NFC or Bluetooth is
        // switched on.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
