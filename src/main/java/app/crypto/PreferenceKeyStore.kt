/*
 * Migrates a credential blob kept in a private preferences file into a newer stored form, and
 * reports the outcome as a status code. getStatus drives the whole path. It opens the file and
 * picks a codec. It then decrypts the blob through loadBlob and fetchBlob, splits it with
 * parseEntries, and rewrites it through storeEntries. Only after that does clearStoredKeys delete
 * the old entries. Each preference access goes through a method looked up by reflection. The codec
 * chosen once in getStatus is shared by the read and the write, so both use the same key source.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import crypto.PrefsKeyStore
import reflection.ReflectionNames
import java.io.IOException
import java.lang.reflect.InvocationTargetException
import java.util.Arrays
import java.util.zip.Adler32
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.DERApplicationSpecific
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("RedundantVisibilityModifier", "DEPRECATION", "LocalVariableName")
class PreferenceKeyStore(private val context: Context) : CredentialStore {
    private val logger: Logger = LoggerFactory.getLogger(PreferenceKeyStore::class.java)!!

    @Throws(ApiException::class)
    override fun getStatus(): CredentialStore.StatusCode {
        val prefs = openPreferences(context)

        // A missing or non-positive count means there is nothing to migrate, so no codec is built
        // and no decryption is attempted.
        if (prefs.getInt(countKey, 0) <= 0) {
            return CredentialStore.StatusCode.SKIPPED
        }

        val codec = selectWrapper(prefs)
        val payload = loadBlob(prefs, codec) ?: return CredentialStore.StatusCode.FAILED
        val entries = parseEntries(payload)

        // Old entries are cleared only after the new ones are committed, so a failed write leaves
        // the original blob readable for a later attempt. An empty parse, a false commit or a
        // false clear all end in FAILED.
        if (entries.isNotEmpty()) {
            if (storeEntries(entries, prefs, codec)) {
                if (clearStoredKeys(prefs)) {
                    return CredentialStore.StatusCode.NEEDS_MIGRATION
                }
            }
        }

        return CredentialStore.StatusCode.FAILED
    }

    /**
     * Removes the blob, salt and count entries in one commit and returns the commit result.
     * Removing the count makes a later getStatus return SKIPPED.
     */
    private fun clearStoredKeys(prefs: SharedPreferences): Boolean {
        val editor = try {
            SharedPreferences::class.java.getMethod(ReflectionNames.decodeWithKeyPair("", '\'', 'V', '\u0003'))
                .invoke(prefs) as SharedPreferences.Editor
        } catch (e: InvocationTargetException) {
            // Rethrowing the cause gives callers the exception raised inside the invoked method
            // rather than the reflection wrapper. The same pattern recurs for each reflective call
            // below.
            throw e.cause!!
        }
        editor.remove(blobKey)
        editor.remove(saltKey)
        editor.remove(countKey)
        return editor.commit()
    }

    private fun storeEntries(
        entries: Array<ByteArray>,
        prefs: SharedPreferences,
        codec: DataStorageCodec,
    ): Boolean {
        // The fingerprint is taken over the padded buffers, so their trailing zeros count toward
        // it. It is stored next to the rewrapped entries.
        val fingerprint = checksum(entries)

        val prefNameName = StringDecoder.decodeWithKeyPair("", 'M', ',', '\u0001')
        val encodedPrefName = try {
            SharedPreferences::class.java
                .getMethod(ReflectionNames.decodeWithKey("", '\u001e', '\u0005'), String::class.java, String::class.java)
                .invoke(prefs, prefNameName, null) as String?
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        val defaultKeyName = StringDecoder.decodeWithKey("", '\u00c6', '\u0004')
        val encodedPrimaryKey = try {
            SharedPreferences::class.java
                .getMethod(ReflectionNames.decodeWithKeyPair("", '\u0091', '5', '\u0001'), String::class.java, String::class.java)
                .invoke(prefs, defaultKeyName, null) as String?
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        // A second, separately stored key/value pair is carried over only when its key is present.
        // Its decryption is not guarded here, so an ApiException from it propagates out of
        // getStatus, unlike in fetchBlob, which swallows it.
        val legacyPayload = if (encodedPrimaryKey != null) {
            val certKeyName = StringDecoder.decodeWithKey("", '\u00f6', '\u0001')
            val encodedPrimaryValue = try {
                SharedPreferences::class.java
                    .getMethod(ReflectionNames.decodeWithKeyPair("", '\u0097', '3', '\u0003'), String::class.java, String::class.java)
                    .invoke(prefs, certKeyName, null) as String?
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
            val legacyRecord = KeyRecord(
                encodedKey = encodedPrimaryKey,
                keyKind = KeyRecord.SlotKind.PRIMARY,
                encodedValue = encodedPrimaryValue,
                valueKind = KeyRecord.SlotKind.PRIMARY,
                legacyAlias = encodedPrefName
            )
            codec.decryptPayload(legacyRecord)
        } else {
            null
        }

        // The alias is normalized once and reused for the main entries and for the carried-over
        // pair, so both are written under the same alias.
        val storedAlias = codec.normalizeAlias(encodedPrefName)
        val wrapped = codec.wrapEncrypted(entries, storedAlias)
        val editor = try {
            SharedPreferences::class.java.getMethod(ReflectionNames.decodeWithKey("", '|', '\u0003'))
                .invoke(prefs) as SharedPreferences.Editor
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }
        // The secondary-slot key and value, the alias and the fingerprint all go into one editor,
        // so a single commit writes them together.
        editor.putString(StringDecoder.decodeWithKey("", '\u0084', '\u0000'), wrapped.keyFor(KeyRecord.SlotKind.SECONDARY))
        editor.putString(StringDecoder.decodeWithKey("", '\u0012', '\u0000'), wrapped.valueFor(KeyRecord.SlotKind.SECONDARY))
        editor.putString(StringDecoder.decodeWithKeyPair("", '\u00b4', '#', '\u0003'), storedAlias)
        editor.putLong(StringDecoder.decodeWithKey("", '\u00b1', '\u0001'), fingerprint)

        if (legacyPayload != null) {
            val migrated = codec.encryptPayload(legacyPayload, storedAlias)
            val legacyKeyName = StringDecoder.decodeWithKeyPair("", '0', 'C', '\u0000')
            editor.putString(legacyKeyName, migrated.encodedKey)
            editor.putString(StringDecoder.decodeWithKey("", '\u00ce', '\u0005'), migrated.encodedValue)
        }

        // A false commit here makes getStatus report FAILED without clearing anything.
        return editor.commit()
    }

    private fun checksum(records: Array<ByteArray>): Long {
        // Records are fed in array order, so reordering them changes the checksum even when the
        // bytes are the same.
        val checksum = Adler32()
        checksum.reset()
        for (record in records) {
            checksum.update(record, 0, record.size)
        }
        return checksum.value
    }

    // The first record is the fixed-size header; the rest are 0x61-tagged DER elements,
    // each re-encoded with a two-byte length into a fixed-size buffer.
    private fun parseEntries(data: ByteArray): Array<ByteArray> {
        val records = ArrayList<ByteArray>()

        try {
            // When data is shorter than headerSize, copyOfRange pads with zeros. The header record
            // is therefore always headerSize bytes of data or padding, followed by zeros up to
            // recordSize.
            val header = ByteArray(recordSize)
            val token = Arrays.copyOfRange(data, 0, headerSize.toInt())
            System.arraycopy(token, 0, header, 0, token.size)
            records.add(header)

            // If data has fewer than headerSize + 1 bytes, copyOfRange throws, and the outer catch
            // turns that into an empty result.
            val remainder = Arrays.copyOfRange(data, headerSize + 1, data.size)
            val stream = ASN1InputStream(remainder)
            try {
                var node = stream.readObject()
                // Reading stops quietly at the end of input, at the first element that is not
                // application-specific, or at one whose first encoded byte is not 0x61. Entries
                // collected before that point are kept.
                while (node != null) {
                    if (node !is DERApplicationSpecific) {
                        break
                    }
                    if (node.encoded[0] != 0x61.toByte()) {
                        break
                    }

                    // For example, contents of 10 bytes give 0x61, the two-byte length 0x000A and
                    // the 10 bytes. Those 13 bytes are copied to the start of a maxSize buffer.
                    // Contents too long for the buffer make arraycopy throw, and the outer catch
                    // returns an empty array.
                    val entry = ByteArray(maxSize)
                    val square = FluentOutputStream()
                    val derTokenSkipped = node.contents
                    square.write(0x61.toByte())
                    square.writeLength(derTokenSkipped.size, 2)
                    square.write(derTokenSkipped)
                    val wrapped = square.toByteArray()
                    System.arraycopy(wrapped, 0, entry, 0, wrapped.size)
                    records.add(entry)

                    node = stream.readObject()
                }
            } catch (ex: IOException) {
                // a truncated or malformed element: nothing is taken, so the stored blob stays
                return emptyArray()
            }
        } catch (ex: Exception) {
            // any other failure also takes nothing
            return emptyArray()
        }

        return records.toTypedArray()
    }

    private fun loadBlob(
        prefs: SharedPreferences,
        codec: DataStorageCodec,
    ): ByteArray? {
        // The key, the value and the stored alias are each read as nullable strings through a
        // reflective call taking a key and a default of null.
        val encodedKey = try {
            SharedPreferences::class.java
                .getMethod(ReflectionNames.decodeWithKey("", '\u000b', '\u0000'), String::class.java, String::class.java)
                .invoke(prefs, blobKey, null) as String?
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        val encodedValue = try {
            SharedPreferences::class.java
                .getMethod(ReflectionNames.decodeWithKey("", '\u0096', '\u0004'), String::class.java, String::class.java)
                .invoke(prefs, saltKey, null) as String?
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        val encodedPrefName = try {
            SharedPreferences::class.java
                .getMethod(ReflectionNames.decodeWithKeyPair("", '\u00b5', '>', '\u0002'), String::class.java, String::class.java)
                .invoke(prefs, certKey, null) as String?
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        // The stored alias is tried first, then each entry of aliasNames in order. The first alias
        // that decrypts wins, and null means none did.
        var result = fetchBlob(encodedKey, codec, encodedValue, encodedPrefName)

        if (result == null) {
            for (alias in aliasNames) {
                result = fetchBlob(encodedKey, codec, encodedValue, alias)
                if (result != null) {
                    break
                }
            }
        }

        return result
    }

    private fun fetchBlob(
        encodedKey: String?,
        codec: DataStorageCodec,
        encodedValue: String?,
        encodedPrefName: String?,
    ): ByteArray? {
        // Any of the strings may be null; they are passed to the codec as given, in a primary-slot
        // record.
        try {
            val record = KeyRecord(
                encodedKey = encodedKey,
                keyKind = KeyRecord.SlotKind.PRIMARY,
                encodedValue = encodedValue,
                valueKind = KeyRecord.SlotKind.PRIMARY,
                legacyAlias = encodedPrefName
            )

            return codec.decryptPayload(record)
        } catch (ex: ApiException) {
            // not readable with this alias; the caller may try the next one
        }

        return null
    }

    private fun selectWrapper(prefs: SharedPreferences) : DataStorageCodec {
        // Requires API 23 or higher and a stored marker value. Otherwise the device-key codec is
        // used.
        var useKeyStore = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

        // The Android keystore wrapper is used only once its marker preference exists
        val keystoreMarkerName = StringDecoder.decodeWithKeyPair("", '\u00af', '\u00bd', '\u0000')
        val storedAlias = try {
            SharedPreferences::class.java
                .getMethod(ReflectionNames.decodeWithKeyPair("", '\u00ba', '\u00ce', '\u0000'), String::class.java, String::class.java)
                .invoke(prefs, keystoreMarkerName, null) as String?
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }

        return if (useKeyStore && storedAlias != null) {
            wrapPreferences(prefs)
        } else {
            newDefaultWrapper()
        }
    }

    private fun openPreferences(context: Context) : SharedPreferences {
        // The file is opened in MODE_PRIVATE through a reflectively looked-up Context method that
        // takes a name and a mode.
        return try {
            Context::class.java
                .getMethod(ReflectionNames.decodeWithKey("", '\u0092', '\u0003'), String::class.java, Int::class.javaPrimitiveType)
                .invoke(context, prefsFileName, Context.MODE_PRIVATE) as SharedPreferences
        } catch (e: InvocationTargetException) {
            throw e.cause!!
        }
    }

    fun newDefaultWrapper(): DataStorageCodec {
        // Builds a codec backed by a device key provider made from the same Context.
        return CryptoImpl(DeviceKeyProvider(context))
    }

    fun wrapPreferences(prefs: SharedPreferences) : DataStorageCodec {
        // Builds a codec that reads its key material from the given preferences.
        return PrefsKeyStore(prefs)
    }

    companion object {
        private val prefsFileName = StringDecoder.decodeWithKey("", '/', '\u0004')

        private val blobKey = StringDecoder.decodeWithKeyPair("", '\u00e3', '\u0096', '\u0002')
        private val saltKey = StringDecoder.decodeWithKey("", '\u00d8', '\u0002')
        private val countKey = StringDecoder.decodeWithKey("", '\u00b5', '\u0002')
        private val certKey = StringDecoder.decodeWithKeyPair("", 'C', 'M', '\u0002')

        private val aliasNames = arrayOf(
            StringDecoder.decodeWithKeyPair("", '\u008e', '\u00b4', '\u0000'),
            StringDecoder.decodeWithKey("", '.', '\u0003'),
            StringDecoder.decodeWithKeyPair("", '*', '\u007f', '\u0000')
        )

        /**
         * Size of the header buffer. It must be at least headerSize so the header copy in
         * parseEntries fits.
         */
        private val recordSize = 512
        /**
         * Size of each entry buffer, equal to Short.MAX_VALUE. An encoded entry larger than this
         * makes parseEntries return an empty array.
         */
        private val maxSize = 32767
        /**
         * Number of leading blob bytes copied into the header record.
         */
        private val headerSize: Short = 134
    }

}
