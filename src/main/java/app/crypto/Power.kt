package app.crypto

import android.content.Context

/**
 * @return whether the screen is on and interactive
 */
fun isScreenInteractive(context: Context): Boolean = PowerUtils.isScreenInteractive(context)
