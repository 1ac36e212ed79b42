package app.crypto

/**
 * How long storing the secure element took: wrapping its pages and committing them, in
 * milliseconds.
 */
class PairTiming(val startTime: Int, val endTime: Int) : ResultBase(EventType.PAIR_TIMING)
