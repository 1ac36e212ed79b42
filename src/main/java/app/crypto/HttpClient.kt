/*
 * Wraps OkHttp as an HttpTransport. The constructor builds one client with timeouts, redirect and
 * retry settings, an in-memory cookie store and optional certificate pinning. Every request method
 * funnels into sendRequest, which parses the URL, builds a call with headers and an optional body,
 * executes it synchronously and turns the response into an HttpResult. Any exception along the
 * way, including one for a 503, reaches the caller as HttpException.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.tsm.Environment
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.bouncycastle.util.encoders.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

open class HttpClient @JvmOverloads constructor(environments: List<Environment>? = null, connectTimeout  : Int = CONNECT_TIMEOUT, readTimeout: Int = READ_TIMEOUT, writeTimeout: Int = WRITE_TIMEOUT, allowAllSpecs: Boolean = false) :
    HttpTransport {

    private val client: OkHttpClient
    private val logger: Logger = LoggerFactory.getLogger(HttpClient::class.java)
    /**
     * Cookies are keyed by host only, so their domain and path attributes never narrow what
     * loadForRequest returns.
     */
    private val cookieJar: CookieJar = object : CookieJar {
        private val cookies: MutableMap<String, List<Cookie>> =
            HashMap<String, List<Cookie>>()

        // Drops stored cookies that match a new one by name, domain and path, then appends all new
        // ones; stored a,b plus new b yields a followed by the new b.
        override fun saveFromResponse(url: HttpUrl, list: List<Cookie>) {
            val kept = cookies[url.host()].orEmpty().filter { old ->
                list.none { it.name() == old.name() && it.domain() == old.domain() && it.path() == old.path() }
            }
            cookies.put(url.host(), kept + list)
        }

        // Hosts with no saved cookies get an empty list.
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val cookies: List<Cookie>? = this.cookies.get(url.host())
            return cookies ?: ArrayList<Cookie>()
        }
    }

    init {
        val connectionSpec: ConnectionSpec =
            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .build()
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .cookieJar(cookieJar)

        // With allowAllSpecs true, OkHttp's default connection specs stay in place.
        if (!allowAllSpecs) {
            builder.connectionSpecs(listOf(connectionSpec))
        }

        // Pins each environment's public key to its host; a null list leaves pinning off, while an
        // empty list builds a pinner with no pins.
        if (environments != null) {
            val pinner = CertificatePinner.Builder()
            for (env in environments) {
                pinner.add(env.host(), env.publicKey())
            }
            val certificatePinner = pinner.build()
            builder.certificatePinner(certificatePinner)
        }

        client = builder.build()
    }

    @Throws(HttpException::class)
    override fun sendRequest(
        url: String,
        contentType: String,
        responseBody: String?,
        method: HttpTransport.Method
    ): HttpResult {
        val arr = arrayOf(method.name, url, responseBody)
        // The HttpException that parseResponse throws for a 503 is caught here too and wrapped
        // once more.
        try {
            val host: URL = URL(url)
            val call: Call = buildCall(method, host, contentType, responseBody)
            val response: Response = call.execute()
            return parseResponse(response, host)
        }
        catch (e : Exception){
            throw HttpException(e.message,e)
        }

    }

    @Throws(HttpException::class)
    override fun request(url: String, method: HttpTransport.Method): HttpResult {
        // Passes a null body, so buildCall creates no request body whatever the method.
        return sendRequest(url, StringDecoder.decodeTwoPass("", 'G', '\u00b1', '\u0001'), null, method)
    }

    @Throws(HttpException::class)
    override fun sendWithBody(
        url: String,
        bodyContent: String?,
        method: HttpTransport.Method
    ): HttpResult {
        return sendRequest(
            url,
            StringDecoder.decodeString("", '\u00fa', '\u0002'),
            bodyContent,
            method
        )
    }

    @Throws(HttpException::class)
    override fun requestLater(
        url: String,
        method: HttpTransport.Method
    ): () -> HttpResult {
        // Nothing is sent until the returned function is invoked, and each invocation performs a
        // fresh request.
        return { request(url, method) }
    }

    private fun buildCall(
        method: HttpTransport.Method,
        url: URL,
        contentType: String,
        body: String?
    ): Call {
        val requestBuilder: Request.Builder = Request.Builder()
            .url(url)
            .addHeader( StringDecoder.decodeString("", '\u00dd', '\u0000'), contentType)
            .addHeader(StringDecoder.decodeTwoPass("", '~', '\u00fc', '\u0000'), contentType)
        // GET or a null body gives no request body. Otherwise a non-empty body with one specific
        // content type uses the companion media type, and every other case parses the content type
        // string.
        val requestBody: RequestBody? =
            if (method != HttpTransport.Method.GET && body != null) (if (body.length != 0 && contentType == StringDecoder.decodeString("", '0', '\u0000')) RequestBody.create(
                mediaType,
                body
            ) else RequestBody.create(
                MediaType.parse(contentType),
                body
            )) else null
        // OkHttp rejects a null body for methods that require one, such as POST, so that case
        // throws here and becomes an HttpException.
        requestBuilder.method(method.name, requestBody)
        // User info in the URL is Base64-encoded with the companion charset and sent as an extra
        // header after a fixed prefix.
        if (url.getUserInfo() != null) {
            requestBuilder.addHeader(
                StringDecoder.decodeTwoPass("", '6', 'x', '\u0002'),
                StringDecoder.decodeTwoPass("", '\u0097', '\u00c0', '\u0003') + String(
                    Base64.encode(
                        url.getUserInfo().toByteArray( charset)
                    ), charset
                )
            )
        }
        val request: Request = requestBuilder.build()
        val call: Call = client.newCall(request)
        return call
    }

    @Throws(IOException::class, HttpException::class)
    private fun parseResponse(response: Response, url: URL): HttpResult {
        val code: Int = response.code()
        val responseBody: ResponseBody? = response.body()
        // Reads the whole body into a string before any status check, which also closes the
        // response body.
        val responseBodyString: String? = responseBody?.string()
        if (HttpResult.isSuccessCode(code)) {
            val tmpArg: Array<out Any?> = arrayOf(code, url.toString(), responseBodyString)
        } else {
            val tmpArg: Array<out Any?> = arrayOf(url, code, responseBodyString)
        }
        // Only 503 becomes an exception; every other code is returned in HttpResult for the caller
        // to check.
        if (code == 503) {
            throw HttpException(StringDecoder.decodeString("", 'U', '\u0002'))
        }
        return HttpResult(code, responseBodyString)
    }

    companion object {
        @JvmField
        val defaultValue: String = StringDecoder.decodeTwoPass("", '\u009C', '\u00D8', '\u0000')
        private val charset: Charset = Charset.forName(StringDecoder.decodeString("", 'A', '\u0003'))

        private val mediaType: MediaType? = MediaType.parse(StringDecoder.decodeString("", '\u00B7', '\u0003'))
        /**
         * Defaults in milliseconds, matching the TimeUnit used in init.
         */
        const val CONNECT_TIMEOUT: Int = 6000
        const val READ_TIMEOUT: Int = 15000
        const val WRITE_TIMEOUT: Int = 5000

    }
}
