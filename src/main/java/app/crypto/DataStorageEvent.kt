package app.crypto

/**
 * Encrypting or decrypting stored data failed.
 */
class DataStorageEvent(type: Type) : ResultBase(EventType.DATA_STORAGE, "" to type.name) {
    /**
     * The type's name becomes the event's one parameter value.
     */
    enum class Type {
        DECRYPTION_FAILED, ENCRYPTION_FAILED
    }
}
