package app.crypto

import android.content.SharedPreferences

/**
 * Remembers the last status code reported for a device, so that a status is forwarded only
 * when it changes.
 */
class PropertyStore(private val deviceKey: String, private val prefs: SharedPreferences) {

    /**
     * contains() is checked first because getInt's default of 0 would otherwise swallow a first
     * report of status 0.
     */
    fun shouldForward(statusCode: Int): Boolean {
        if (prefs.contains(deviceKey) && prefs.getInt(deviceKey, 0) == statusCode) {
            return false
        }
        // apply() writes to disk in the background, but the next read in this process already sees
        // the new code.
        prefs.edit().putInt(deviceKey, statusCode).apply()
        return true
    }
}
