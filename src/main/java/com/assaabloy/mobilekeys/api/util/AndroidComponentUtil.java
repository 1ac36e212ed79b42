/*
 * Static helpers over Android's package and activity managers. One pair enables or disables a
 * manifest component by its class and reports whether that component is not disabled. Another
 * helper checks whether a service of a given class is among the running services.
 */
package com.assaabloy.mobilekeys.api.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import java.util.List;

public final class AndroidComponentUtil {

    private AndroidComponentUtil() {
    }

    public static void toggleComponent(Context context, Class<?> component, boolean enabled) {
        // DONT_KILL_APP keeps the app's process alive while the state changes, and the state is
        // always set explicitly to enabled or disabled, never back to default.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isComponentEnabled(Context context, Class<?> component) {
        // Any state but explicitly disabled counts as enabled, so the default state counts as
        // enabled here whatever the manifest declares.
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, component))
                != PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
    }

    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and only the class name is compared,
        // not the component's package.
        List<ActivityManager.RunningServiceInfo> running = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : running) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
