package app.crypto

/**
 * How long loading the stored secure element took, in milliseconds.
 */
class SingleTiming(durationMs: Int) : ResultBase(EventType.SINGLE_TIMING, "" to durationMs)
