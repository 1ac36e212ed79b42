/*
 * Unchecked exception for Bluetooth failures, carrying an optional, possibly null message.
 */
package app.crypto

class BleRuntimeException(s: String?) : RuntimeException(s)
