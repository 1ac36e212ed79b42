/*
 * Represents a MINUS_ONE result whose numeric parameters hold one entry: the companion's key name
 * mapped to -1.
 */
package app.crypto

class MinusOneResult : ResultBase(EventType.MINUS_ONE) {

    /**
     * A new map is built on every read of this property.
     */
    override val numericParams: Map<String, Number>
        get() = mapOf(keyName to -1)

    companion object {
        private var KEY_NAME = ""
            init {
                KEY_NAME = StringDecoder.decodeString(KEY_NAME, 13.toChar(), 0.toChar())
                // This assignment replaces the previous one, so keyName returns this call's
                // result.
                KEY_NAME = StringDecoder.decodeTwoPass("", 31.toChar(), 51.toChar(), 2.toChar())
            }

        val keyName: String
            get() = KEY_NAME
    }
}
