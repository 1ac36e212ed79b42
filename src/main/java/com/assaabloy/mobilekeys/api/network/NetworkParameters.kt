package com.assaabloy.mobilekeys.api.network

/**
 * How network readers are reached: the connect and read timeouts, in milliseconds.
 */
class NetworkParameters @JvmOverloads constructor(
    val connectTimeoutMs: Int = 5000,
    val readTimeoutMs: Int = 5000
)
