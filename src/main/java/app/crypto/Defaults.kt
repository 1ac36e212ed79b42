package app.crypto

import com.assaabloy.mobilekeys.api.tsm.Environment

/**
 * The server environments known when the app names none: none are built in.
 */
object Defaults {
    /**
     * Empty, so callers must supply any environment they need.
     */
    val environments: List<Environment> = emptyList()
}
