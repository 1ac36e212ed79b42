/*
 * Encrypts and decrypts byte payloads with symmetric keys held in a lazily loaded platform
 * KeyStore that all instances share, naming each key after a KeyEntries.EntryType. encryptPayload
 * resolves the entry type from the alias, fetches or generates its key, streams the data through a
 * fresh Cipher and returns ciphertext, IV and key name as a KeyRecord. decryptPayload reverses
 * this using the record's alias and IV. reset deletes the key for every entry type and removes one
 * preference, while normalizeAlias regenerates a single key. Failures are wrapped in ApiException
 * with a per-operation error code.
 */
package crypto

import app.crypto.KeyRecord
import app.crypto.DataStorageCodec
import app.crypto.StringDecoder
import android.annotation.TargetApi
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import reflection.ReflectionNames
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Encrypts and decrypts data with symmetric keys held in a platform [KeyStore],
 * one key per entry type.
 */
@TargetApi(Build.VERSION_CODES.M)
open class PrefsKeyStore(private val preferences: SharedPreferences) : DataStorageCodec() {

    /**
     * Shared by every instance, so keys created through one PrefsKeyStore are visible to all
     * others in the process.
     */
    companion object {
        private val primaryText = StringDecoder.decodeWithMask("", ',', '\u00fc', '\u0000')
        private val secondaryText = StringDecoder.decodeString("", 'K', '\u0000')
        private const val KEY_SIZE = 128

        /** The platform key store, loaded on first use. */
        val keyStoreHolder: Lazy<KeyStore> = lazy { createKeyStore() }

        /**
         * Reading this delegate loads the store on first key operation; since Kotlin lazy does not
         * cache a thrown initializer exception, a failed load is retried on the next access.
         */
        private val keyStore: KeyStore by keyStoreHolder

        private fun createKeyStore(): KeyStore {
            try {
                val storeType = StringDecoder.decodeString("", '\u008d', '\u0003')
                return KeyStore.getInstance(storeType).apply {
                    // The store must be loaded before getKey or containsAlias, which otherwise
                    // throw KeyStoreException; passing null loads it without an input stream or
                    // password.
                    this.load(null)
                }
            } catch (e: Exception) {
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            }
        }
    }

    /** Hands out the key store that a holder loads. */
    object KeyStoreLoader {
        /**
         * Given keyStoreHolder, returns the same instance the companion uses, triggering the load
         * if it has not yet happened.
         */
        fun loadStore(holder: Lazy<KeyStore>): KeyStore = holder.value
    }

    /**
     * Pairs a device predicate with the copy buffer size runCipher uses when that predicate
     * matches.
     */
    data class CipherDescription(
        val androidCompatible: () -> Boolean,
        val blockSize: Int
    )


    private val logger: Logger = LoggerFactory.getLogger(PrefsKeyStore::class.java)!!
    private val cipherDescriptions = listOf(
        // Devices matched by this check use a smaller copy buffer
        CipherDescription(
            androidCompatible = {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                        listOf(Build.MANUFACTURER, Build.BRAND).any {
                            it.equals(StringDecoder.decodeString("", '\u00ec', '\u0005'), ignoreCase = true)
                        }
            },
            blockSize = 2048
        ),
    )

    /**
     * Chosen once per instance: the first matching description wins, so a matching device (SDK
     * below N and manufacturer or brand equal ignoring case) gets 2048 bytes, and any other gets
     * 16 * 1024 = 16384.
     */
    private val blockSize: Int =
        (cipherDescriptions.asSequence().firstOrNull { it.androidCompatible() }?.blockSize
            ?: 16 * 1024)

    override fun isHardwareBacked(): Boolean = false

    override fun encryptPayload(data: ByteArray, alias: String?): KeyRecord {
        // An alias that cannot be parsed falls back to DEFAULT, and the enum constant's name
        // becomes the key store alias.
        val keyName = try {
            KeyEntries.EntryType.parse(alias, KeyEntries.EntryType.DEFAULT).name
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }

        // Lookup, generation and encryption errors, including the RuntimeException from
        // encryptWithKey, all surface as DATA_STORAGE_ENCRYPTION_FAILED.
        return try {
            val key = getOrCreateKey(keyName)
            encryptWithKey(data, key, keyName)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    override fun decryptPayload(record: KeyRecord): ByteArray =
        try {
            // A null alias throws here and is wrapped like any other failure; if the named key is
            // absent, getOrCreateKey generates a new one instead of reporting it missing.
            val key = getOrCreateKey(record.alias!!)
            decryptWithKey(record.data, key, record.iv)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }

    override fun reset() {
        try {
            // deleteKey skips absent aliases, but any exception stops the loop and leaves later
            // entry types undeleted.
            for (type in KeyEntries.EntryType.values()) {
                deleteKey(type.name)
            }
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }

        // The editor is obtained through a method looked up by name
        val editorMethod = SharedPreferences::class.java.getMethod(
            ReflectionNames.decode("", '9', 'E', '\u0003')
        )
        // Unwrapping InvocationTargetException makes the wrapped ApiException carry the real
        // cause; a cause that is an Error rather than an Exception escapes unwrapped.
        val result = try {
            try {
                editorMethod.invoke(preferences)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
        // The cast sits outside any try, so a result of another type throws ClassCastException
        // rather than ApiException.
        val editor = result as SharedPreferences.Editor
        try {
            // commit writes synchronously, so the removal is persisted before reset returns.
            editor.remove(StringDecoder.decodeWithMask("", 'f', '\u00e1', '\u0001')).commit()
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    // Replaces any existing key for the entry type with a freshly generated one
    override fun normalizeAlias(alias: String?): String =
        try {
            // The alias uses the toKeyType() name, which the caller receives back for later calls.
            val keyName = KeyEntries.EntryType.parse(alias, KeyEntries.EntryType.DEFAULT).toKeyType().name
            deleteKey(keyName)
            getOrCreateKey(keyName)
            keyName
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }

    @Throws(
        UnrecoverableKeyException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    /**
     * A key is reused only when getKey returns non-null and the alias exists; otherwise
     * generateKey both creates and stores it under the alias.
     */
    open fun getOrCreateKey(alias: String): Key {
        val storedKey: Key? = keyStore.getKey(alias, null)
        return if (storedKey == null || !keyStore.containsAlias(alias)) {
            generateKey(alias)
        } else {
            storedKey
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Throws(
        NoSuchProviderException::class,
        NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class
    )
    open fun generateKey(alias: String): Key {
        val keyGenerator = KeyGenerator.getInstance(
            StringDecoder.decodeWithMask("", '\u00bc', 'm', '\u0001'),
            StringDecoder.decodeWithMask("", 'R', '\u00e3', '\u0001')
        )

        // The key is usable for both directions with no user authentication, sized KEY_SIZE = 128
        // bits.
        val keyParams = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_DECRYPT or
                    KeyProperties.PURPOSE_ENCRYPT
        )
            .setBlockModes(StringDecoder.decodeWithMask("", '\u00e6', 'D', '\u0001'))
            .setEncryptionPaddings(StringDecoder.decodeWithMask("", '\\', '\u000f', '\u0002'))
            .setUserAuthenticationRequired(false)
            .setRandomizedEncryptionRequired(false)
            .setKeySize(KEY_SIZE)

        keyGenerator.init(keyParams.build())
        // With a key store provider, the generated key is stored under the alias given in the
        // spec, so later getKey calls find it.
        return keyGenerator.generateKey()
    }

    /**
     * Any KeyStoreException is reported as the key being absent.
     */
    open fun hasKey(alias: String): Boolean =
        try {
            keyStore.containsAlias(alias)
        } catch (e: KeyStoreException) {
            false
        }

    /**
     * Deletion errors are swallowed, so callers continue as if the key were gone.
     */
    open fun deleteKey(alias: String) {
        if (!hasKey(alias)) {
            return
        }

        try {
            keyStore.deleteEntry(alias)
        } catch (ignored: KeyStoreException) {
        }
    }

    /**
     * Each call builds a new Cipher, since a Cipher holds per-operation state; open so subclasses
     * can substitute it.
     */
    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    open fun createCipher(): Cipher =
        Cipher.getInstance(StringDecoder.decodeString("", '2', '\u0005'))

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun encryptWithKey(data: ByteArray, key: Key, alias: String): KeyRecord =
        try {
            val cipher = createCipher()
            // No IV is passed, so the provider chooses one, read back from cipher.iv after the
            // data has been processed.
            cipher.init(Cipher.ENCRYPT_MODE, key)

            val result = runCipher(cipher, data)
            val iv = cipher.iv

            KeyRecord(result, iv, alias)
        } catch (e: InvalidKeyException) {
            // The message combines alias, algorithm, format and encoded length, with a fallback
            // text when key.encoded is null, as it can be for keys whose material is not
            // exportable.
            val message =
                StringBuilder(StringDecoder.decodeString("", '\u00b2', '\u0005'))
                    .append(alias)
                    .append(StringDecoder.decodeString("", '\u00fb', '\u0005'))
                    .append(key.algorithm)
                    .append(StringDecoder.decodeWithMask("", '\u00dd', '\u009c', '\u0001'))
                    .append(key.format)
                    .append(StringDecoder.decodeWithMask("", '\u00c4', '\u00a8', '\u0000'))
                    .append(key.encoded?.size?.toString()
                        ?: StringDecoder.decodeString("", '\u0019', '\u0002'))
            throw RuntimeException(message.toString(), e)
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun decryptWithKey(data: ByteArray, key: Key, iv: ByteArray): ByteArray =
        try {
            val cipher = createCipher()
            // The IV must be the one stored in the KeyRecord at encryption time, or the output
            // will not match the original data.
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
            runCipher(cipher, data)
        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }

    @Throws(IOException::class)
    private fun runCipher(cipher: Cipher, data: ByteArray): ByteArray {
        var cipherStream: CipherOutputStream? = null
        try {
            val inputStream = ByteArrayInputStream(data)
            val outputStream = ByteArrayOutputStream()
            cipherStream = CipherOutputStream(outputStream, cipher)
            inputStream.copyTo(cipherStream, blockSize)
            inputStream.close()
            cipherStream.close()
            cipherStream = null
            return outputStream.toByteArray()
        } finally {
            try {
                cipherStream?.close()
            } catch (ignored: IOException) {
            }
        }
    }
}
