/*
 * Collects Closeables through register and closes them together, so a block can release several
 * resources at once.
 */
package app.crypto

import java.io.Closeable

class CloseableScope : Closeable {

    private var resources: MutableList<Closeable> = mutableListOf()

    fun <T : Closeable> register(resource: T): T {
        resources.add(resource)
        return resource
    }

    /** Closes resources in reverse order of registration and rethrows the first failure. */
    override fun close() {
        var error: Throwable? = null
        if (resources.isEmpty()) return
        val iterator = resources.listIterator(resources.size)
        while (iterator.hasPrevious()) {
            val current = iterator.previous()
            try {
                current.close()
            } catch (t: Throwable) {
                // Every resource is still closed after a failure; with A, B and C registered, C
                // closes first, and if B and A both throw, B's error is rethrown and A's is
                // dropped.
                error = error ?: t
            }
        }
        error?.let { throw it }
    }
}
