/*
 * Walks the credential stores in list order, collecting the names of those whose status calls for
 * migration. A failed status or an ApiException ends the run with a MigrationException. After the
 * loop, any collected names go to the optional reporter as one key-update command. The task then
 * returns a CallbackResult when a callback was supplied, otherwise a true BooleanResult. The
 * companion's counters are shared by every instance.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MigrationException
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MigrationRunner(
    private val items: List<CredentialStore>,
    private val reporter: ConnectionListener? = null,
    private val callback: MobileKeysCallback? = null,
) : Task {
    private val logger: Logger = LoggerFactory.getLogger(MigrationRunner::class.java)

    // Reports the collected names and always throws a MigrationException for the given store.
    private fun reportFailure(names: List<String>, name: String, e: ApiException?): Nothing {
        val builder = StringBuilder(StringDecoder.decodeString("", '\u0015', '\u0004'))
        builder.append(name)
        builder.append(StringDecoder.decodeString("", 'B', '\u0005'))
        reporter?.onKeyUpdate(StringListParams(names, name))
        if (e == null) {
            throw MigrationException("${StringDecoder.decodeString("", '\u00dd', '\u0002')}$name")
        }
        val exception = MigrationException("${StringDecoder.decodeTwoPass("", 'P', '#', '\u0002')}$name", e)
        // (20 + 1) * 20 is even, so phase only changes if it was altered elsewhere
        if ((getThreshold() + step) * getThreshold() % modulus != phase) {
            phase = 52
        }
        throw exception
    }

    override fun execute(): TaskResult {
        logger.info("${items.size}${StringDecoder.decodeString("", '\u0018', '\u0002')}")
        val names = mutableListOf<String>()

        for (item in items) {
            logger.debug("${StringDecoder.decodeTwoPass("", '\u008e', '\u00da', '\u0001')}${item.simpleName}")
            try {
                // Any status other than these three reaches else and moves on to the next store.
                when (item.getStatus()) {
                    CredentialStore.StatusCode.SKIPPED -> {
                        logger.debug("${StringDecoder.decodeString("", '\u001f', '\u0000')}${item.simpleName}")
                        // n * (n + 1) is always even, so the counters stay as they are
                        if (counter * (counter + step) % modulus != 0) {
                            counter = 65
                            phase = getThreshold()
                        }
                    }

                    CredentialStore.StatusCode.NEEDS_MIGRATION -> {
                        names.add(item.simpleName)
                    }

                    CredentialStore.StatusCode.FAILED -> {
                        reportFailure(names, item.simpleName, null)
                    }

                    else -> {
                        continue
                    }
                }
            } catch (e: ApiException) {
                // Because the try wraps the whole when, an error while reading a status also stops
                // the run.
                reportFailure(names, item.simpleName, e)
            }
        }

        // When no store needs migration, the reporter gets no final command.
        if (names.isNotEmpty()) {
            reporter?.onKeyUpdate(StringListCommand(names))
        }
        // A supplied callback takes priority over the plain true result.
        if (callback != null) {
            return CallbackResult(callback)
        }

        return BooleanResult(true)
    }
    /**
     * These values are mutable and shared, so one runner's changes are seen by every other.
     */
    companion object{
        var phase:Int=0
        var step:Int=1
        var modulus:Int=2
        var counter:Int=81
        fun getThreshold():Int{
            return 20
        }
    }
}
