/*
 * Supplies small inline helpers for resource scoping, iteration that ends at null, equality
 * branches and guard checks. The orElse lambdas in the guard checks must never return normally, so
 * callers can write these checks as expressions.
 */
package app.crypto

/** Runs [block] with a scope whose registered resources are closed when it finishes. */
inline fun <T> use(block: CloseableScope.() -> T): T = CloseableScope().use(block)

/** Feeds each value produced by this supplier to [action] until it returns null. */
inline fun <T : Any> (() -> T?).forEachUntilNull(action: (T) -> Unit) {
    // generateSequence stops at the first null, so the supplier runs once more than the number of
    // values handled.
    generateSequence { this() }.forEach { action(it) }
}

@Suppress("UNCHECKED_CAST")
inline fun <T, U: T> T.ifEqual(value: U, block: (U) -> Unit) {
    // The cast is unchecked and relies on value being a U that equals the receiver.
    if (this == value) block(this as U)
}

inline fun <T, U: T> T.ifNotEqual(value: U, block: (T) -> Unit) {
    if (this != value) block(this)
}

inline fun isNotNull(value: Any?): Boolean {
    return !isNull(value)
}

inline fun isNull(value: Any?): Boolean {
    return value == null
}

inline fun <T> isIn(element: T, vararg elements: T): Boolean {
    // Compares using equals; with no elements it returns false.
    return element in elements
}

private inline fun <reified T : Any> simpleNameOf(): String =
    T::class.java.simpleName ?: StringDecoder.decodeTwoPass("", '\u00e8', '\u00c9', '\u0002')

/**
 * Uses the receiver's runtime class, not its declared type.
 */
val Any.simpleName: String
    get() = this::class.java.simpleName ?: StringDecoder.decodeString("", '\u00bb', '\u0001')

fun <T> T.toListOf(): Iterable<T> {
    return listOf(this)
}

fun CharSequence?.isNullOrEmpty(): Boolean {
    return this == null || this.isEmpty()
}

inline fun <T: Any> takeIfOrElse(value: T?, predicate: (T) -> Boolean = { true }, orElse: () -> Nothing): T {
    // With the default predicate this is only a null check that calls orElse when value is null.
    return value?.takeIf(predicate) ?: orElse()
}

inline fun <T: Any> T?.firstMatchOrElse(predicate: (T) -> Boolean = { true }, orElse: () -> Nothing): T {
    return this?.takeIf(predicate) ?: orElse()
}

inline fun <T: Any, U: Any> zipIfOrElse(value: T?, other: U?, predicate: (T, U) -> Boolean = { _,_ -> true }, orElse: () -> Nothing): Pair<T, U> {
    // The predicate runs only when both values are non-null.
    return if (value != null && other != null && predicate(value, other)) Pair(value, other) else orElse()
}

inline fun Boolean.requireTrue(orElse: () -> Nothing): Boolean {
    if (!this) orElse()
    // Returns true whenever it returns at all, because false goes to orElse.
    return this
}

inline fun requireTrueLazy(predicate: () -> Boolean, orElse: () -> Nothing): Boolean {
    return predicate().requireTrue(orElse)
}

/** Booleans must be true; any other value must be of type [T]. */
private inline fun <reified T> T.castOrThrow(orElse: () -> Nothing): T {
    // Booleans are checked first, so false reaches orElse even when T is Boolean, while true is
    // returned.
    return when (this) {
        is Boolean -> requireTrue(orElse) as T
        is T -> this
        else -> orElse()
    }
}
