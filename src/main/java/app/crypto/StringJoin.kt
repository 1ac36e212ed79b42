/*
 * Joins items with a separator, mapping each through an optional transform.
 */
package app.crypto

@JvmOverloads
fun <T> joinWithTransform(with: CharSequence, items: Iterable<T>, transform: ((T) -> String)? = { "$it" }): String {
    return items.joinToString(with, transform = transform)
}
