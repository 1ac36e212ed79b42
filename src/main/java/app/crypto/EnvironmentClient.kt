/*
 * Configures an HttpClient pinned either to one given environment or to the default environment
 * list, optionally with custom timeouts.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.tsm.Environment
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class EnvironmentClient : HttpClient {
    private val logger: Logger = LoggerFactory.getLogger(EnvironmentClient::class.java)

    constructor(environment: Environment) : super(listOf<Environment>(environment)) {
        // Environment details; collected but not used further
        val props =
            arrayOf(environment.displayName(), environment.url(), environment.publicKey())
    }

    constructor() : super(Defaults.environments) {}
    /**
     * Timeouts are in milliseconds and go with allowAllSpecs false, so only the modern TLS spec is
     * allowed.
     */
    constructor(
        connectTimeout: Int,
        readTimeout: Int,
        writeTimeout: Int
    ) : super(Defaults.environments, connectTimeout, readTimeout, writeTimeout, false) {
    }

    companion object {
        @JvmField
        val defaultName: String = StringDecoder.decodeString("", '\u008a', '\u0003')
    }
}
