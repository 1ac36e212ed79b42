package app.crypto

/**
 * Work a reader session hands to its context to run.
 */
interface CardCommand {
    /**
     * Takes and returns nothing, so a command reports its outcome through side effects.
     */
    fun execute()
}
