package app.crypto

/**
 * The secure element's settings that a migration with a callback receives; nothing reads a member yet.
 */
interface SecureElementSettings
