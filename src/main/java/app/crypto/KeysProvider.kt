/*
 * Connects a Mobile Keys reader session to a byte-level APDU channel. openSession opens one
 * ReaderSession and sets the opened flag. transmit parses each command, forwards it to that
 * session, and handles AID selects specially. startSession and transmitBytes adapt these methods
 * to the ChannelInfo interface, converting StatusException into BleRuntimeException. The session
 * field and the opened flag are shared state: transmit needs openSession to have succeeded first,
 * and isSessionLost reports an opened session that no longer says it is open.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

import java.io.Closeable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class KeysProvider(private val mobileKeys: MobileKeys) : ChannelInfo, InfoProvider, Closeable {
  private val log: Logger = LoggerFactory.getLogger(KeysProvider::class.java)

  private var session: ReaderSession? = null
  private var opened = false

  /**
   * False before any successful open; true only once opened is set and the session stops reporting
   * itself open.
   */
  override val isSessionLost: Boolean
    get() = !isOpen && opened

  override val isOpen: Boolean
    get() = session?.isSessionOpen() ?: false
  override val priority: Int
    get() = 0
  override val description: String?
    get() = null

  @Throws(StatusException::class)
  fun transmit(command: ByteArray): ChannelResponse {
    StringBuilder(StringDecoder.decode("", '\u000b', '\u0004')).append(HexUtils.toHex(command))
    // With no session, every command fails with a FILE_NOT_FOUND StatusException before the bytes
    // are parsed.
    val currentSession =
      session ?: throw StatusException(
        StringDecoder.decodeKeyed("", '\u0090', '\u0002', '\u0000'),
        StatusWord.FILE_NOT_FOUND
      )

    try {
      val apduCommand = ApduCommand.parse(command)
      // A select of a Seos AID selects the Seos applet of the session instead.
      val result: ApduResult = if (apduCommand.isSelectAid) {
        val data = apduCommand.data
        if (AppletAids.isSeosAid(data)) {
          val result =
            currentSession.process(SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid()))
          // On success the caller gets an FCI built from the AID it asked for, not the session's
          // own reply; error statuses pass through unchanged.
          if (result.status() == StatusWord.NO_ERROR)
            AppletAids.wrapFci(data)
          else
            result
        } else {
          HexUtils.toHex(data)
          // Selects of any non-Seos AID never reach the session, and the response body is just the
          // status word bytes.
          return ChannelResponse(StatusWord.FILE_NOT_FOUND.toBytes(), StatusWord.FILE_NOT_FOUND)
        }
      } else
        currentSession.process(apduCommand)

      StringBuilder(StringDecoder.decode("", '\u0007', '\u0002')).append(result.toHexString())

      return ChannelResponse(result.toBytes(), result.status())
    } catch (ex: RuntimeException) {
      HexUtils.toHex(command)
      return ChannelResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH)
    }
  }

  /**
   * Opens a new reader session unless one was already opened.
   *
   * @throws StatusException if initializing the session fails
   */
  @Throws(StatusException::class)
  fun openSession() {
    // The flag is never reset, so once a session has opened, later calls return here even after
    // closeSession.
    if (opened) {
      return
    }

    try {
      session = mobileKeys.openReaderSession()
      // Set only after openReaderSession returns, so a failed attempt leaves the provider able to
      // retry.
      opened = true
    } catch (ex: MobileKeysException) {
      throw StatusException(StringDecoder.decode("", '(', '\u0002'), ex, StatusWord.UNKNOWN)
    } catch (ex: RuntimeException) {
      throw StatusException(StringDecoder.decode("", '\u00d9', '\u0004'), ex, StatusWord.UNKNOWN)
    }
  }

  /**
   * Leaves both session and opened as they are, so later transmit calls still go to this session
   * object.
   */
  fun closeSession() {
    session?.close()
  }

  fun requestReadback() {
    mobileKeys.scheduleReadback()
  }

  /**
   * Returns null whenever the open succeeds.
   */
  override fun startSession(): ByteArray? {
    try {
      openSession()
    } catch (ex: StatusException) {
      throw BleRuntimeException(ex.message)
    }
    return null
  }

  override fun transmitBytes(command: ByteArray): ByteArray {
    try {
      val response = transmit(command)
      return response.bytes
    } catch (ex: StatusException) {
      throw BleRuntimeException(ex.message)
    }
  }

  override fun close() {
    closeSession()
  }

  /**
   * Builds a fresh, unopened provider on the same MobileKeys, so its session state is separate
   * from this one.
   */
  override fun getInfo(): ChannelInfo = KeysProvider(mobileKeys)

  class ChannelResponse(val bytes: ByteArray, val status: StatusWord)
}
