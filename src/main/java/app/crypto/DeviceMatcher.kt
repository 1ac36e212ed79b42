/*
 * Decides whether the current device matches any of a set of predicates and reports the outcome as
 * a GattSessionConfig.Result. The companion object reads the device's manufacturer, model and
 * product once and lowercases them. A decoded fallback stands in for any null Build field. Each
 * predicate receives the values in manufacturer, model, product order.
 */
package app.crypto

import android.os.Build
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

class DeviceMatcher @JvmOverloads constructor(
    val checks: Set<(String, String, String) -> Boolean> = setOf(::accepts)
) {
    private val logger: Logger = LoggerFactory.getLogger(DeviceMatcher::class.java)

    fun evaluate(): GattSessionConfig.Result {
        // Stops at the first predicate that returns true, and an empty set gives NOT_MATCHED.
        if (checks.any { it(manufacturer, model, product) }) {
            return GattSessionConfig.Result.MATCHED
        } else {
            return GattSessionConfig.Result.NOT_MATCHED
        }
    }

    companion object {
        /** Used in place of a device field that is not set */
        private val fallbackValue = HiddenStrings.decode("", '\u00e0', '\u0002')

        /** Device info */
        private val manufacturer = if (Build.MANUFACTURER != null) Build.MANUFACTURER.lowercase(Locale.getDefault()) else fallbackValue
        private val product = if (Build.PRODUCT != null) Build.PRODUCT.lowercase(Locale.getDefault()) else fallbackValue
        private val model = if (Build.MODEL != null) Build.MODEL.lowercase(Locale.getDefault()) else fallbackValue

        /**
         * The default predicate requires both manufacturer and product to equal decoded constants
         * and ignores model.
         */
        private fun accepts(manufacturer: String, model: String, product: String): Boolean =
            manufacturer == HiddenStrings.decode("", '\u00d9', '\u0001') &&
                product == HiddenStrings.decode("", '\u00ef', '"', '\u0001')
    }
}
