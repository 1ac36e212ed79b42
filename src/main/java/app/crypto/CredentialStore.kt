package app.crypto

/**
 * A store of credentials in an older format, which a migration moves to the current one.
 */
interface CredentialStore {

    /**
     * What a store reports: nothing to migrate, migrated, or failed.
     */
    enum class StatusCode {
        /**
         * DeviceCredentialStore returns SKIPPED when its element is already set up.
         */
        SKIPPED, NEEDS_MIGRATION, FAILED
    }

    /**
     * Migrates what the store holds, if anything.
     */
    fun getStatus(): StatusCode
}
