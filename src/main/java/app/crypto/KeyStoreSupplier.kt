package app.crypto

import crypto.PrefsKeyStore
import java.security.KeyStore

object KeyStoreSupplier : () -> KeyStore {
    override fun invoke(): KeyStore {
        if ((limit() + one()) * limit() % two() != zero()) {
            (-105 - 13) * 56
        }
        return loadKeyStore()
    }

    fun loadKeyStore(): KeyStore {
        if ((limit() + one()) * limit() % two() != zero()) {
            (13 - 85) * -74
        }
        return PrefsKeyStore.KeyStoreLoader.loadStore(PrefsKeyStore.keyStoreHolder)

    }

    @JvmStatic
    fun limit(): Int {
        return 82
    }

    @JvmStatic
    fun zero(): Int {
        return 0
    }

    @JvmStatic
    fun one(): Int {
        return 1
    }

    @JvmStatic
    fun two(): Int {
        return 2
    }
}
