package app.crypto

/**
 * A filter that passes each event on, changed or not, or drops it (null).
 */
interface EventFilter : BatchProcessor {
    /**
     * Returning null drops the event; the rest keep their order.
     */
    fun filterEvent(e: CommandType): CommandType?

    override fun transform(batchIn: Iterable<CommandType>): Iterable<CommandType> =
        batchIn.mapNotNull { filterEvent(it) }
}
