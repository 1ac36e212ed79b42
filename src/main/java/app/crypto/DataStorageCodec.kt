/*
 * Converts between arrays of byte chunks and a single encrypted KeyRecord, while subclasses supply
 * the cipher, the alias handling and the key reset. wrapEncrypted Base64-encodes each chunk, joins
 * the chunks with a delimiter and passes the bytes to encryptPayload. loadChunks reverses this
 * path through decryptPayload, splitting the text and Base64-decoding each part. Failures in
 * either direction report a storage event through the SDK event sink before the ApiException
 * reaches the caller.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException

abstract class DataStorageCodec {

    abstract fun encryptPayload(data: ByteArray, alias: String?): KeyRecord

    abstract fun decryptPayload(record: KeyRecord): ByteArray

    abstract fun normalizeAlias(alias: String?): String?

    abstract fun reset()

    abstract fun isHardwareBacked(): Boolean

    private val logger: Logger = LoggerFactory.getLogger(DataStorageCodec::class.java)!!

    /**
     * A decryption or Base64 failure raises a DECRYPTION_FAILED event first. Decoder errors are
     * wrapped in a new ApiException, while ApiExceptions from decryptPayload are rethrown
     * unchanged.
     */
    open fun loadChunks(encrypted: KeyRecord): Array<ByteArray> {
        return try {
            val bytes = decryptPayload(encrypted)
            bytes.toString(Charsets.UTF_8).splitDropTrailing().decodeBase64()
        } catch (ex: UnsupportedEncodingException) {
            dispatchEvent(DataStorageEvent(DataStorageEvent.Type.DECRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ex)
        } catch (ex: DecoderException) {
            dispatchEvent(DataStorageEvent(DataStorageEvent.Type.DECRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ex)
        } catch (ex: ApiException) {
            dispatchEvent(DataStorageEvent(DataStorageEvent.Type.DECRYPTION_FAILED))
            throw ex
        }
    }

    /**
     * Returns the decrypted bytes without splitting them. Only an ApiException caused by
     * InvalidKeyException raises a KeyInvalidatedEvent; any other ApiException is rethrown without
     * an event.
     */
    @Throws(ApiException::class)
    open fun readBytes(encrypted: KeyRecord): ByteArray {
        return try {
            decryptPayload(encrypted)
        } catch (ex: ApiException) {
            if (ex.cause is InvalidKeyException) {
                dispatchEvent(KeyInvalidatedEvent())
            }
            throw ex
        }
    }

    /**
     * Takes the reverse path of loadChunks, and context becomes the alias passed to
     * encryptPayload.
     */
    open fun wrapEncrypted(dataChunks: Array<ByteArray>, context: String?): KeyRecord {
        return try {
            val imploded = dataChunks.encodeBase64().implodeWithDelimiter().toByteArray()
            encryptPayload(imploded, context)
        } catch (ex: UnsupportedEncodingException) {
            dispatchEvent(DataStorageEvent(DataStorageEvent.Type.ENCRYPTION_FAILED))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, ex)
        } catch (ex: ApiException) {
            dispatchEvent(DataStorageEvent(DataStorageEvent.Type.ENCRYPTION_FAILED))
            throw ex
        }
    }

    /**
     * No event is sent when the SDK's mobileKeys is not a MobileKeysImpl or its eventSink is null.
     */
    private fun dispatchEvent(event: CommandType) {
        (MobileKeysApi.getInstance().mobileKeys as? MobileKeysImpl)
            ?.eventSink?.onKeyUpdate(event)
    }

    /**
     * This delimiter must match the one in splitDropTrailing, or stored records no longer split
     * back into the same chunks.
     */
    private fun List<String>.implodeWithDelimiter(): String = joinToString(StringDecoder.decodeTwoPass("", '\u00be', ']', '\u0003'))

    // Splits on the delimiter and drops trailing empty entries
    private fun String.splitDropTrailing(): List<String> {
        // Example: for parts ["a","b","",""], walking back finds "b" first at index 1, nextIndex()
        // then returns 1, and two parts are kept. An empty chunk encodes to an empty string, so
        // trailing empty chunks are not recovered.
        val split = split(StringDecoder.decodeTwoPass("", '\u00ab', '\u00b7', '\u0003'))
        if (split.isNotEmpty()) {
            val iter = split.listIterator(split.size)
            while (iter.hasPrevious()) {
                if (iter.previous().isNotEmpty()) {
                    return split.take(iter.nextIndex() + 1)
                }
            }
        }
        // Reached when every part is empty, so a blank payload yields no chunks.
        return emptyList()
    }

    private fun Array<ByteArray>.encodeBase64(): List<String> {
        return map {
            Base64.toBase64String(it)
        }
    }

    private fun List<String>.decodeBase64(): Array<ByteArray> {
        return map {
            Base64.decode(it)
        }.toTypedArray()
    }
}
