/*
 * Builds MigrationRunner instances for SessionFactory. The plain path gives the runner three
 * credential stores built from the context. The callback path gives it a single store built from
 * the device info, plus the callback. Both paths pass the same ConnectionListener.
 */
package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import java.util.Queue

class BleSessionFactory(
    private val context: Context,
    private val settings: ConnectionListener,
) : SessionFactory {

    override fun createSession(): MigrationRunner {
        val ctx = context
        val prefs = settings
        val stores = listOf<CredentialStore>(
            EncryptedPrefsStore(ctx),
            PreferenceKeyStore(ctx),
            PreferencesStateChecker(ctx),
        )
        return MigrationRunner(stores, prefs)
    }

    override fun createSessionWithCallback(
        callback: MobileKeysCallback,
        transport: HttpTransport,
        se: SecureElementSettings,
        deviceInfo: LocalDeviceInfo,
        requests: Queue<AppletKey>,
        properties: List<ApplicationProperty>,
    ): MigrationRunner {
        val source = listOf<CredentialStore>(DeviceCredentialStore(deviceInfo))
        val prefs = settings
        return MigrationRunner(source, prefs, callback)
    }
}
