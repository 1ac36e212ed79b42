package com.assaabloy.mobilekeys.api;

/**
 * Parameters the host app adds to the analytics events: an optional custom value.
 */
public class EventParameters {

    /**
     * Boxed, so null is allowed and is handed back unchanged.
     */
    private final Integer customEventValue;

    public EventParameters(Integer customEventValue) {
        this.customEventValue = customEventValue;
    }

    public Integer customEventValue() {
        return customEventValue;
    }
}
