/*
 * Opens a private SharedPreferences file once, at construction, and getStatus uses it to
 * re-encrypt a stored credential record. When one stored entry is present and another is absent,
 * it decrypts a PRIMARY key record with a device-key cipher, pads payloads shorter than maxLength
 * to exactly maxLength bytes, re-encrypts them and commits the new key and value. Preference
 * methods and keys are reached by reflection, with names produced by decoder calls. Every
 * reflective call goes through invokeUnwrapped, so callers see the exception from inside the
 * invoked method.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import reflection.ReflectionNames
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.slf4j.LoggerFactory

class EncryptedPrefsStore(
    private val context: Context,
) : CredentialStore {
    private val logger = LoggerFactory.getLogger(EncryptedPrefsStore::class.java)
    /**
     * Built during construction by a Context method taking (String, int) with MODE_PRIVATE; any
     * exception it throws escapes the constructor.
     */
    private val preferences =
        invokeUnwrapped(
            Context::class.java.getMethod(
                ReflectionNames.decodeName("", '\u008b', '\u0001'),
                String::class.java,
                Int::class.javaPrimitiveType,
            ),
            context,
            StringDecoder.decodeTwoPass("", '\u00f0', 'f', '\u0001'),
            Context.MODE_PRIVATE,
        ) as SharedPreferences

    override fun getStatus(): CredentialStore.StatusCode {
        // Rewriting happens only when the first read is non-null and the second is null; any other
        // combination returns SKIPPED.
        return if (read(
                StringDecoder.decodeString("", '\u00ac', '\u0001'),
                ReflectionNames.decodeName("", 'W', '\u0003'),
                null,
            ) != null &&
            read(
                StringDecoder.decodeString("", '4', '\u0001'),
                ReflectionNames.decodeNameTwoPass("", '\u00ed', '\u0007', '\u0003'),
                null,
            ) == null
        ) {
            // Each call builds a new codec bound to this context's device key.
            val codec = createCipher()
            // Both reads are cast to non-null String, so a missing entry throws here instead of
            // yielding a status.
            val encryptedData =
                KeyRecord(
                    read(
                        StringDecoder.decodeTwoPass("", '\u00be', '\u001b', '\u0002'),
                        ReflectionNames.decodeName("", '\u00b1', '\u0003'),
                        null,
                    ) as String,
                    KeyRecord.SlotKind.PRIMARY,
                    read(
                        StringDecoder.decodeString("", '\u001a', '\u0003'),
                        ReflectionNames.decodeName("", '\u000e', '\u0002'),
                        null,
                    ) as String,
                    KeyRecord.SlotKind.PRIMARY,
                    null,
                )
            val plain = codec.decryptPayload(encryptedData)
            // Only payloads shorter than maxLength are padded and stored again
            if (plain.size < maxLength) {
                // copyOf fills with zero bytes, so a 100-byte payload becomes 32767 bytes with
                // 32667 trailing zeros.
                val migrated = plain.copyOf(maxLength)
                val fresh = codec.encryptPayload(migrated, null)
                (
                    invokeUnwrapped(
                        SharedPreferences::class.java.getMethod(
                            ReflectionNames.decodeNameTwoPass("", '\u00bd', 'J', '\u0001'),
                        ),
                        preferences,
                    ) as SharedPreferences.Editor
                ).putString(
                        StringDecoder.decodeTwoPass(
                            "",
                            '\u00e4',
                            '\u0093',
                            '\u0003',
                        ),
                        fresh.encodedKey,
                    ).putString(
                        StringDecoder.decodeTwoPass(
                            "",
                            '\u0096',
                            '\u00f4',
                            '\u0003',
                        ),
                        fresh.encodedValue,
                    ).let {
                        // commit writes synchronously and reports success; a successful write
                        // yields NEEDS_MIGRATION and a failed one yields FAILED.
                        if (it.commit()) CredentialStore.StatusCode.NEEDS_MIGRATION else CredentialStore.StatusCode.FAILED
                    }
            } else {
                // Payloads already at or above maxLength are left as stored.
                CredentialStore.StatusCode.SKIPPED
            }
        } else {
            CredentialStore.StatusCode.SKIPPED
        }
    }

    fun createCipher(): DataStorageCodec = CryptoImpl(DeviceKeyProvider(context))

    // Reads a string preference through a method looked up by its encoded name
    private fun read(
        key: String,
        methodName: String,
        defaultValue: String?,
    ): String? =
        invokeUnwrapped(
            SharedPreferences::class.java.getMethod(methodName, String::class.java, String::class.java),
            preferences,
            key,
            defaultValue,
        ) as String?

    // Invokes the method and rethrows the exception thrown inside it
    private fun invokeUnwrapped(
        method: Method,
        target: Any,
        vararg args: Any?,
    ): Any? =
        try {
            // The spread passes each vararg element as a separate argument of the invoked method.
            method.invoke(target, *args)
        } catch (e: InvocationTargetException) {
            // Rethrows the original exception; if it has no cause, the !! throws
            // NullPointerException instead.
            throw e.cause!!
        }

    companion object {
        @JvmField
        val firstStep = StringDecoder.decodeString("", '\u00a8', '\u0003')

        @JvmField
        val secondStep = StringDecoder.decodeString("", '\u00e2', '\u0001')

        @JvmField
        val thirdStep = StringDecoder.decodeString("", '\u00f6', '\u0002')

        /**
         * Target size in bytes for padded payloads in getStatus.
         */
        val maxLength = 32767
    }
}
