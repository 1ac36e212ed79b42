package app.crypto

import org.bouncycastle.util.encoders.Base64

/**
 * One encrypted record of the storage codecs: the encrypted bytes, their IV and the alias of the
 * key that encrypted them. In preferences the bytes and the IV are kept Base64-encoded, each slot
 * in the same form.
 */
class KeyRecord(val data: ByteArray, val iv: ByteArray, val alias: String?) {

    /** The slot a stored string comes from. */
    enum class SlotKind { PRIMARY, SECONDARY, BACKUP }

    /**
     * The kind arguments are not read; both strings are Base64-decoded the same way.
     */
    constructor(
        encodedKey: String?,
        keyKind: SlotKind,
        encodedValue: String?,
        valueKind: SlotKind,
        legacyAlias: String?,
    ) : this(Base64.decode(encodedKey), Base64.decode(encodedValue), legacyAlias)

    val encodedKey: String get() = keyFor(SlotKind.PRIMARY)

    val encodedValue: String get() = valueFor(SlotKind.PRIMARY)

    /**
     * The kind does not change the result; every slot is encoded alike.
     */
    fun keyFor(kind: SlotKind): String = Base64.toBase64String(data)

    fun valueFor(kind: SlotKind): String = Base64.toBase64String(iv)
}
