/*
 * Bundles an opening route, its trigger action and the target reader.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

data class OpeningConfig(
        val openingRoute: OpeningRoute,
        val triggerAction: OpeningTriggerAction,
        val reader: Reader
)
