package crypto

/**
 * The keys that [PrefsKeyStore] holds in the platform key store, one per entry type.
 */
object KeyEntries {

    enum class EntryType {
        DEFAULT;

        /** The entry type whose name a generated key is stored under. */
        fun toKeyType(): EntryType = this

        /**
         * parse matches names case-sensitively. A null or unknown name gives fallback.
         */
        companion object {
            /** The entry type named [name], or [fallback] if no type has that name. */
            fun parse(name: String?, fallback: EntryType): EntryType =
                values().firstOrNull { it.name == name } ?: fallback
        }
    }
}
