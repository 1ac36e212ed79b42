/*
 * Mutable box for a nullable value; empty() uses the private constructor, leaving value null.
 */
package app.crypto

class ValueHolder<T> {
    var value: T? = null

    constructor(value: T) {
        this.value = value
    }

    private constructor()

    companion object {
        @JvmStatic
        fun <T> empty():ValueHolder<T>{
            return ValueHolder();
        }
    }
}
