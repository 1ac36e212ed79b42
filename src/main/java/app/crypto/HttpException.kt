package app.crypto

/**
 * An HTTP request could not be made or was answered with an error.
 */
class HttpException : Exception {
    constructor(message: String?) : super(message)
    /**
     * Keeps the underlying failure as the cause.
     */
    constructor(message: String?, cause: Throwable) : super(message, cause)
}
