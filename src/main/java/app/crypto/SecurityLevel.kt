package app.crypto

/**
 * How a reader session was protected.
 */
enum class SecurityLevel {
    NONE, AUTHENTICATED, C_MAC, C_DECRYPTION
}
