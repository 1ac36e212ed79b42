/*
 * Initializes the given setup key, then registers it as the shared keys.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.tsm.SetupAkeKey

object AkeKeySetup {
    @JvmStatic
    fun prepare(supplierKey: SetupAkeKey) {
        supplierKey.initialize()
        KeyProvider.Registry.ApduUtils.setSharedKeys(supplierKey as KeyProvider)
    }
}
