package app.crypto

/**
 * An event of the library for the analytics service: its kind and its parameters.
 */
interface CommandType {
    val config: EventType
    val params: Map<String, Any?>
    /**
     * numericParams is kept apart from params and holds only Number values.
     */
    val numericParams: Map<String, Number>

    /**
     * An event whose duration is timed, named by its kind.
     */
    interface KeyEvent {
        val eventName: String
    }
}
