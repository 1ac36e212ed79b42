package app.crypto

/**
 * The device's own secure element as a migration step: it is set up once, when it is not yet.
 */
class DeviceCredentialStore(private val deviceInfo: LocalDeviceInfo) : CredentialStore {

    override fun getStatus(): CredentialStore.StatusCode {
        if (deviceInfo.isInitialized) {
            return CredentialStore.StatusCode.SKIPPED
        }
        // Setup is tried once; the status comes from checking isInitialized again afterwards.
        deviceInfo.initializeSecureElement()
        return if (deviceInfo.isInitialized) CredentialStore.StatusCode.NEEDS_MIGRATION
        else CredentialStore.StatusCode.FAILED
    }
}
