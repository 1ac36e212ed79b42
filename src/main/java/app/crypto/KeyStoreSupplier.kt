/*
 * Supplies a KeyStore as a function value; each call loads it from the PrefsKeyStore holder.
 */
package app.crypto

import crypto.PrefsKeyStore
import java.security.KeyStore

object KeyStoreSupplier : () -> KeyStore {
    override fun invoke(): KeyStore {
        return loadKeyStore()
    }

    fun loadKeyStore(): KeyStore {
        return PrefsKeyStore.KeyStoreLoader.loadStore(PrefsKeyStore.keyStoreHolder)
    }
}
