/*
 * Represents a KEY_ACCESS result whose numeric parameters hold one entry: the companion's key name
 * mapped to 1.
 */
package app.crypto

class KeyAccessInfo : ResultBase(EventType.KEY_ACCESS) {

    /**
     * A new one-entry map is built on every read of this property.
     */
    override val numericParams: Map<String, Number>
        get() = mapOf(
            keyName to 1
        )

    companion object {
        private var KEY_NAME = ""
            init {
                KEY_NAME = StringDecoder.decodeString(KEY_NAME, 88.toChar(), 3.toChar())
                // This assignment replaces the previous one, so keyName returns this call's
                // result.
                KEY_NAME = StringDecoder.decodeTwoPass("", 218.toChar(), 103.toChar(), 2.toChar())
            }

        val keyName: String
            get() = KEY_NAME
    }

}
