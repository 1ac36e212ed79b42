package com.assaabloy.mobilekeys.api.internal.statistics

/**
 * The names of the events that may be reported, as the filter server sends them.
 */
class ValidEventFilter(val events: Set<String>)
