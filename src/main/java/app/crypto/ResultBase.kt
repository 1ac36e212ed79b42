package app.crypto

class ResultBase(override val config: KeyEventData.Config, vararg pairs: Pair<String, *>) : KeyEventData {
    override val params: Map<String, Any?> = pairs.toMap()
    override val numericParams: Map<String, Number> = emptyMap()
}
