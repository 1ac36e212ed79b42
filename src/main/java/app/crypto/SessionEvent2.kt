package app.crypto

/**
 * The key that protects stored data was no longer valid.
 */
class SessionEvent2 : ResultBase(EventType.SESSION_EVENT)
