/*
 * Presents a PeripheralController's advertiser as a mutable zero-argument Kotlin property
 * reference that reads and writes it on the stored receiver.
 */
package app.crypto

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class ReaderPropertyReference(receiver: PeripheralController) :
    MutablePropertyReference0(receiver) {
    /**
     * Decoded again on every access, not cached.
     */
    override val name: String get() = StringDecoder.decodeString("", 171.toChar(), 0.toChar())
    override fun getSignature() =
        StringDecoder.decodeTwoPass("", 67.toChar(), 235.toChar(), 3.toChar())

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PeripheralController::class.java)
    override fun get(): Any? = (receiver as PeripheralController).advertiser

    /**
     * A value that is not a BleAdvertiserBase, including null, makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as PeripheralController).advertiser = value as BleAdvertiserBase
    }
}
