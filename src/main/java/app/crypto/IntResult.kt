/*
 * Builds an INT-type result event that carries the constructor's integer under one key name, set
 * once when the companion initializes.
 */
package app.crypto

class IntResult(value: Int) : ResultBase(EventType.INT,
    KEY_NAME to value) {
    companion object {
        private var KEY_NAME = ""
        init {
            KEY_NAME = StringDecoder.decodeTwoPass(KEY_NAME, 166.toChar(), 85.toChar(), 2.toChar())
            // This call's result replaces the one above, so KEY_NAME keeps only this value.
            KEY_NAME = StringDecoder.decodeString("", 32.toChar(), 4.toChar())
        }

        val keyName: String
            get() = KEY_NAME
    }
}
