package app.crypto

/**
 * The key that protects stored data was no longer valid.
 */
class KeyInvalidatedEvent : ResultBase(EventType.SESSION_EVENT)
