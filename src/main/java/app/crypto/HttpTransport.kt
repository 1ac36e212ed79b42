package app.crypto

/**
 * Sends HTTP requests and hands back the status and body.
 */
interface HttpTransport {

    /**
     * The request method; its name is the HTTP verb.
     */
    enum class Method {
        /**
         * Only these four verbs can be sent.
         */
        GET, POST, PUT, DELETE
    }

    @Throws(HttpException::class)
    fun sendRequest(url: String, contentType: String, responseBody: String?, method: Method): HttpResult

    @Throws(HttpException::class)
    fun request(url: String, method: Method): HttpResult

    /**
     * Failures, including error answers, come out as HttpException.
     */
    @Throws(HttpException::class)
    fun sendWithBody(url: String, bodyContent: String?, method: Method): HttpResult

    /**
     * @return the request, to be run later (off the main thread).
     */
    fun requestLater(url: String, method: Method): () -> HttpResult
}
