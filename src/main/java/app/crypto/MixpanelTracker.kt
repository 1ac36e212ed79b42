/*
 * Forwards connection listener callbacks to Mixpanel as tracked events and super properties.
 * Construction sets up the property store and the Mixpanel instance, then calls onReset to
 * register the base super properties. Key updates pass through the filter chain, and each
 * resulting event is tracked with elapsed hours and connection state added. Command results are
 * also tracked as events when the property store accepts their status code.
 */
package app.crypto

import android.content.Context
import android.content.pm.ApplicationInfo
import com.assaabloy.mobilekeys.api.EventParameters
import com.mixpanel.android.mpmetrics.MixpanelAPI
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * A [ConnectionListener] which transforms and logs application events to Mixpanel
 */
class MixpanelTracker(
        context: Context,
        private val deviceInfo: LocalDeviceInfo,
        private val sessionSettings: Connection,
        private val apiToken: String,
        private val eventParameters: EventParameters,
        private val filters: List<BatchProcessor>) : ConnectionListener {

    /**
     * Built with the same device key string that onReset registers as a super property.
     */
    private val properties = PropertyStore(buildDeviceKey(deviceInfo), DeviceInfoStore.getPreferences(context))
    private val mixpanel: MixpanelAPI = createMixpanel(context)
    private val debugMode = isDebuggable(context)
    private val logger = LoggerFactory.getLogger(MixpanelTracker::class.java)!!

    /**
     * This block runs after the property initializers above it, so mixpanel and debugMode are
     * already set when onReset reads them.
     */
    init {
        onReset()
    }

    private fun createMixpanel(context: Context): MixpanelAPI {
        return MixpanelAPI.getInstance(context, StringDecoder.decodeWithSeed("", '\u009f', '\u000f', '\u0001'))
    }

    /**
     * True when any bit of flag is set in flags; for example, flags 0b0110 with flag 0b0010 gives
     * true.
     */
    fun hasFlag(flags: Int, flag: Int): Boolean {
        return (flags and flag) != 0
    }

    private fun isDebuggable(context: Context): Boolean {
        return hasFlag(context.applicationInfo.flags, ApplicationInfo.FLAG_DEBUGGABLE)
    }

    override fun onKeyUpdate(event: CommandType) {
        applyFilters(event) {
            val map = it.params.toMutableMap()
            // Converts milliseconds to whole hours, dropping any remainder; 5,400,000 ms becomes
            // 1.
            map[StringDecoder.decode("", '\u008e', '\u0001')] = TimeUnit.MILLISECONDS.toHours(deviceInfo.elapsedTime)
            map[StringDecoder.decode("", '\u00a1', '\u0002')] = sessionSettings.isConnected
            logger.debug(StringDecoder.decodeWithSeed("", '2', '\u0099', '\u0003') + it.config + StringDecoder.decode("", '/', '\u0000'))
            mixpanel.trackMap(it.config.eventName, map)
        }
    }

    override fun onKeyEvent(timedEvent: CommandType.KeyEvent) {
        mixpanel.timeEvent(timedEvent.eventName)
    }

    override fun onCommandResult(key: String, statusCode: Int) {
        val params = buildTokenMap(key)
        mixpanel.registerSuperPropertiesMap(params)

        // A status code the property store rejects still updates the super properties but produces
        // no tracked event.
        if (properties.shouldForward(statusCode)) {
            onKeyUpdate(IntResult(statusCode))
        }
    }

    override fun onNotify(key: String) {
        mixpanel.registerSuperPropertiesMap(buildTokenMap(key))
    }

    override fun onReset() {
        val superParameters = mutableMapOf<String, Any>(
                StringDecoder.decode("", 'l', '\u0003') to apiToken,
                StringDecoder.decodeWithSeed("", '\u00d7', 'e', '\u0000') to deviceInfo.deviceId,
                StringDecoder.decode("", 'g', '\u0005') to buildDeviceKey(deviceInfo),
                StringDecoder.decode("", '\u00e9', '\u0004') to deviceInfo.sdkVersion,
                StringDecoder.decodeWithSeed("", '\u00b6', '#', '\u0000') to isEnabled(),
                StringDecoder.decode("", 'U', '\u0003') to debugMode)

        // A present custom value is registered as a Short; when it is absent, a super property is
        // unregistered instead.
        val customValue = eventParameters.customEventValue()
        if (customValue != null) {
            superParameters[StringDecoder.decode("", '\u00ff', '\u0005')] = customValue.toShort()
        } else {
            mixpanel.unregisterSuperProperty(StringDecoder.decode("", 'f', '\u0003'))
        }

        mixpanel.registerSuperPropertiesMap(superParameters)
    }

    /**
     * A null key leaves the key entry out; the second entry is always added.
     */
    private fun buildTokenMap(key: String?): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        if (null != key) {
            map[StringDecoder.decode("", '\u0015', '\u0002')] = key
        }
        map[StringDecoder.decode("", '$', '\u0000')] = ""
        return map
    }

    /**
     * Joins the fields with '|' in a fixed order, for example Acme|X1|13|abc.
     */
    private fun buildDeviceKey(deviceInfo: LocalDeviceInfo) =
            "${deviceInfo.manufacturer}|" +
                    "${deviceInfo.model}|" +
                    "${deviceInfo.osVersion}|" +
                    "${deviceInfo.deviceId}"


    /**
     * Each processor receives the previous processor's output, starting from a one-element list
     * holding the event. The callback then runs once per resulting event, so a processor can drop
     * events or add more.
     */
    private fun applyFilters(event: CommandType, function: (CommandType) -> Unit) {
        filters.fold<BatchProcessor, Iterable<CommandType>>(listOf(event)) { events, processor -> processor.transform(events) }
                .forEach(function)
    }

    companion object {
        private fun isEnabled(): Boolean {
            return false
        }
    }
}
