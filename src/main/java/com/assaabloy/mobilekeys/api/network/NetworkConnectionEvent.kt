package com.assaabloy.mobilekeys.api.network

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType.CLOSED
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType.INFO
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType.OPENED
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType.INFO_NO_INFO

import kotlin.jvm.JvmStatic

/**
 * A _Connection Event_ is generated when an event occurs with a connection with a network reader.
 */
class NetworkConnectionEvent private constructor(

    /**
     * Connection identifier
     * @exclude Connection identifier
     */
    val identifier: String,

    /**
     * Connection event type
     * @exclude Connection event type
     */
    val eventType: ReaderConnectionEventType,

    /**
     * Additional connection-related information
     * @exclude Additional connection-related information
     */
    val info: ReaderConnectionInfoType
) {
    companion object {
        /**
         * Creates a [NetworkConnectionEvent].
         *
         * @hide Only used internally
         */
        @JvmStatic
        internal fun connectionOpened(identifier: String): NetworkConnectionEvent =
            NetworkConnectionEvent(identifier, OPENED, INFO_NO_INFO)

        /**
         * Creates a [NetworkConnectionEvent].
         *
         * @hide Only used internally
         */
        @JvmStatic
        internal fun connectionClosed(identifier: String): NetworkConnectionEvent =
            NetworkConnectionEvent(identifier, CLOSED, INFO_NO_INFO)

        /**
         * Creates a [NetworkConnectionEvent].
         *
         * @hide Only used internally
         */
        @JvmStatic
        internal fun connectionInfo(identifier: String, info: ReaderConnectionInfoType): NetworkConnectionEvent =
            NetworkConnectionEvent(identifier, INFO, info)
    }
}
