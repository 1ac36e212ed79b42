/*
 * Provides two helpers: one wraps a lambda in an ActionTask and calls execute on it, and the other
 * maps a requested system service class to a service name and fetches that service from the
 * application context. The name for each supported class is produced at call time by
 * StringDecoder, using either decodeString or decodeTwoPass with character arguments specific to
 * that class. Because getService is private, inline and uses a reified type, the class check runs
 * against each call site's concrete type argument.
 */
package app.crypto

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

/**
 * Runs the given [function] in a background task.
 */
fun runInBackground(function: () -> Unit) {
    // The new ActionTask is not returned, so the caller keeps no handle through which to observe
    // or cancel the work.
    ActionTask(function).execute()
}

/**
 * Retrieves the Android system service of type [T] from the application context.
 *
 * @param context Android [Context] of the caller
 * @return [T] typed system service obtained from the given context's application context
 */
private inline fun <reified T : Any> getService(context: Context): T {
    // The decoding routine and its arguments are chosen by exact class equality. A subclass, or
    // any class not listed, falls through to the else branch, which throws BleRuntimeException
    // carrying the class's simple name.
    val serviceName = when (T::class) {
        PowerManager::class -> StringDecoder.decodeTwoPass("", '@', '¤', '\u0003')
        WindowManager::class -> StringDecoder.decodeTwoPass("", 'H', '÷', '\u0001')
        LayoutInflater::class -> StringDecoder.decodeString("", '\u009d', '\u0003')
        ActivityManager::class -> StringDecoder.decodeString("", '¯', '\u0001')
        AlarmManager::class -> StringDecoder.decodeTwoPass("", 'Ô', '\u0086', '\u0003')
        NotificationManager::class -> StringDecoder.decodeString("", 'w', '\u0005')
        KeyguardManager::class -> StringDecoder.decodeTwoPass("", '\b', '\u0094', '\u0002')
        LocationManager::class -> StringDecoder.decodeTwoPass("", 'á', 'o', '\u0001')
        SearchManager::class -> StringDecoder.decodeTwoPass("", 'b', '\u0090', '\u0001')
        Vibrator::class -> StringDecoder.decodeString("", '¬', '\u0002')
        ConnectivityManager::class -> StringDecoder.decodeString("", '(', '\u0001')
        WifiManager::class -> StringDecoder.decodeString("", 'î', '\u0002')
        AudioManager::class -> StringDecoder.decodeString("", 'ü', '\u0000')
        MediaRouter::class -> StringDecoder.decodeTwoPass("", '0', '´', '\u0002')
        TelephonyManager::class -> StringDecoder.decodeString("", '\b', '\u0002')
        InputMethodManager::class -> StringDecoder.decodeString("", '\u0011', '\u0003')
        UiModeManager::class -> StringDecoder.decodeString("", 'Ö', '\u0002')
        DownloadManager::class -> StringDecoder.decodeString("", 'Æ', '\u0000')
        BluetoothManager::class -> StringDecoder.decodeTwoPass("", '\r', '¼', '\u0000')
        BatteryManager::class -> StringDecoder.decodeTwoPass("", 'È', '\u0084', '\u0002')
        JobScheduler::class -> StringDecoder.decodeString("", '{', '\u0005')
        SubscriptionManager::class -> StringDecoder.decodeString("", 'Ö', '\u0005')
        NetworkStatsManager::class -> StringDecoder.decodeString("", '\u0018', '\u0001')
        else -> throw BleRuntimeException(T::class.simpleName!!)
    }
    // The lookup uses the application context rather than the given context, and the result is
    // then cast to T. Because T is non-nullable, a null result from getSystemService makes that
    // cast fail.
    return context.applicationContext.getSystemService(serviceName) as T
}
