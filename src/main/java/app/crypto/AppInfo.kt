package app.crypto

import android.content.Context

/**
 * What the library knows of the host app.
 */
object AppInfo {

    /** The host app's id, its package name. */
    @JvmStatic
    fun getAppId(context: Context): String = context.packageName
}
