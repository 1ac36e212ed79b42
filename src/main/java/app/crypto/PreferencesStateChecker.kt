/*
 * Decides whether key data kept in one SharedPreferences file needs migrating. getStatus loads the
 * preferences through a reflective Context call and checks a two-key marker. If the marker holds,
 * it passes a new CryptoImpl store, a PrefsKeyStore over the same preferences, and the preferences
 * themselves to PrefsWriter.saveKeyData. It then maps the boolean result to a status. Each
 * reflective call unwraps InvocationTargetException, so callers see the underlying exception.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import crypto.PrefsKeyStore

import reflection.ReflectionNames

import java.lang.reflect.InvocationTargetException

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PreferencesStateChecker(private val context: Context) : CredentialStore {
  private val log: Logger = LoggerFactory.getLogger(PreferencesStateChecker::class.java)

  override fun getStatus(): CredentialStore.StatusCode {
    val prefs = getPreferences(context)
    if (!hasMarker(prefs))
      return CredentialStore.StatusCode.SKIPPED

    val keyStore = createStore()
    val prefsKeyStore = wrapPreferences(prefs)
    val migrationSucceeded = PrefsWriter.saveKeyData(keyStore, prefsKeyStore, prefs)
    // A true result from saveKeyData becomes NEEDS_MIGRATION, and false becomes FAILED.
    return if (migrationSucceeded)
      CredentialStore.StatusCode.NEEDS_MIGRATION
    else
      CredentialStore.StatusCode.FAILED
  }

  /**
   * Each call builds a new CryptoImpl backed by a DeviceKeyProvider for this context.
   */
  fun createStore(): DataStorageCodec = CryptoImpl(DeviceKeyProvider(context))

  private fun getPreferences(context: Context): SharedPreferences {
    val name = StringDecoder.decode("", '\u00c8', '\u0003')
    val method = Context::class.java.getMethod(
      ReflectionNames.decode("", '\u00d5', '\u0001'),
      String::class.java,
      Int::class.javaPrimitiveType
    )
    val prefs = try {
      // Passes 0 as the int argument; the result is cast to SharedPreferences below.
      method.invoke(context, name, 0)
    } catch (e: InvocationTargetException) {
      // Rethrows the cause so the caller sees the real exception, not the reflection wrapper.
      throw e.cause!!
    }
    return prefs as SharedPreferences
  }

  private fun hasMarker(prefs: SharedPreferences): Boolean {
    // Below API 23 the marker is never found, so getStatus returns SKIPPED.
    if (Build.VERSION.SDK_INT < 23)
      return false

    // Only the first key being set while the second one is absent counts.
    val firstGetter = SharedPreferences::class.java.getMethod(
      ReflectionNames.decode("", '\u0099', '\u0005'),
      String::class.java,
      String::class.java
    )
    val markerV2 = try {
      firstGetter.invoke(prefs, StringDecoder.decode("", '\u00de', '\u0005'), null)
    } catch (e: InvocationTargetException) {
      throw e.cause!!
    } as String?
    if (markerV2 == null)
      // A missing first key ends the check without reading the second key.
      return false

    val secondGetter = SharedPreferences::class.java.getMethod(
      ReflectionNames.decode("", '8', '\u0002'),
      String::class.java,
      String::class.java
    )
    val secondMarker = try {
      secondGetter.invoke(prefs, StringDecoder.decodeKeyed("", '\u0092', '\u0015', '\u0002'), null)
    } catch (e: InvocationTargetException) {
      throw e.cause!!
    } as String?
    return secondMarker == null
  }

  fun wrapPreferences(prefs: SharedPreferences): DataStorageCodec = PrefsKeyStore(prefs)
}
