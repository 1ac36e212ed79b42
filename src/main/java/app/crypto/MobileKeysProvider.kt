package app.crypto

/**
 * Gives the one token that lets a single opening run at a time, over Bluetooth or NFC.
 */
interface MobileKeysProvider {
    val tokenGate: TokenGate

    /**
     * Returns the same gate as tokenGate unless overridden.
     */
    fun connectionHelper(): TokenGate = tokenGate
}

/**
 * Gives where reader sessions are reported.
 */
interface ConnectionCoreProvider {
    val connectionManagerCore: ReaderConnectionManagerCore
}
