package app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import reflection.ReflectionNames
import com.assaabloy.mobilekeys.api.internal.statistics.ValidEventFilter
import com.google.gson.Gson
import java.lang.reflect.InvocationTargetException
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.concurrent.Executor
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds the set of event names that may be reported. The set is read from the preferences (falling back to all known
 * event kinds) and, when the store is created, a fresh set is requested once from the server.
 *
 * @param context App context.
 * @param tag Tag added to the user agent part of the server URL.
 * @param preferences Where to persist the set between runs of the app.
 * @param config Used to request the filter from a remote server.
 * @param serverUrl Server URL appended with a user agent string containing information about the app.
 * @param executor Used to run the asynchronous task that updates the filter.
 */
class EventFilterStore(
    context: Context,
    tag: String,
    private val preferences: SharedPreferences,
    private val config: HttpTransport,
    private val serverUrl: String? = appendAgent(AppInfo.getAppId(context), tag),
    private val executor: Executor = AsyncTask.THREAD_POOL_EXECUTOR
) : EventFilter {

    constructor(context: Context, tag: String) : this(
        context,
        tag,
        DeviceInfoStore.getPreferences(context),
        HttpClient()
    )

    private var filter: ValidEventFilter =
        ValidEventFilter(
            preferences.getStringSet(StringDecoder.decodeKeyed("", 's', '\u001c', '\u0000'), defaultEventNames())
                ?: throw NullPointerException()
        )

    init {
        updateFilter()
    }

    private fun defaultEventNames(): Set<String> =
        EventType.values().map { eventType -> eventType.eventName }.toHashSet()

    private fun updateFilter() {
        serverUrl?.let {
            val task = asyncTask(
                block = config.requestLater(serverUrl, HttpTransport.Method.GET),
                // Failures are ignored; the current filter stays in use.
                onError = { _: Throwable -> },
                ObserverFn@{ response: HttpResult ->
                    if (!response.isSuccess) {
                        return@ObserverFn Unit
                    }
                    filter = Gson().fromJson(response.reason, ValidEventFilter::class.java)
                    val method = SharedPreferences::class.java.getMethod(ReflectionNames.decode("", 'W', '&', '\u0000'))
                    val editor = try {
                        method.invoke(preferences) as SharedPreferences.Editor
                    } catch (e: InvocationTargetException) {
                        throw e.cause!!
                    }
                    editor.putStringSet(StringDecoder.decode("", '\u008c', '\u0002'), filter.events).apply()
                })
            executeTask(task)
        }
    }

    override fun filterEvent(e: CommandType): CommandType? {
        return if (e.config.eventName in filter.events) {
            e
        } else {
            null
        }
    }

    private fun executeTask(task: AsyncTask<Void, Void, *>) {
        task.executeOnExecutor(executor)
    }

    companion object {
        private val reservedKey: String = StringDecoder.decode("", '\u0010', '\u0000')
        private val reservedLabel: String = StringDecoder.decodeKeyed("", '\u008e', '\u0006', '\u0003')
        private val log: Logger = LoggerFactory.getLogger(EventFilterStore::class.java)

        private fun buildUserAgent(tag: String) =
            StringBuilder(StringDecoder.decode("", '\u001d', '\u0000'))
                .append(Build.MANUFACTURER).append('/').append(Build.MODEL).append('/').append(Build.VERSION.RELEASE)
                .append(StringDecoder.decodeKeyed("", '\u00d6', 'K', '\u0001')).append(tag).append('/')
                .toString()

        private fun appendAgent(s: String, tag: String): String? =
            try {
                val url = URL(s)
                URI(url.protocol, null, url.host, url.port, url.path + buildUserAgent(tag), null, null)
                    .toURL().toExternalForm()
            } catch (e: MalformedURLException) {
                null
            } catch (e: URISyntaxException) {
                null
            }
    }
}
