package app.crypto

/**
 * A key for an applet, queued for a migration with a callback; nothing reads a member yet.
 */
class AppletKey
