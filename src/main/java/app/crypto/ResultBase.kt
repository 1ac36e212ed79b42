/*
 * Holds an event type and params built from pairs; numeric params stay empty.
 */
package app.crypto

open class ResultBase(override val config: EventType, vararg pairs: Pair<String, *>) : CommandType {
    override val params: Map<String, Any?> = pairs.toMap()
    override val numericParams: Map<String, Number> = emptyMap()
}
