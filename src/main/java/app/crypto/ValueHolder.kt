package app.crypto

class ValueHolder<T> {
    var value: T? = null

    constructor(value: T) {
        this.value = value
    }

    private constructor()

    companion object {
        private val EMPTY: ValueHolder<Any> = ValueHolder();

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> empty():ValueHolder<T>{
            return EMPTY as ValueHolder<T>;
        }
    }
}
