/*
 * Keeps in-memory, per-token records of super properties, tracked events and timed events.
 */
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics service's client, which no registry here serves: it keeps what it
 * is given (super properties, tracked events, timed events) in memory and sends nothing.
 */
public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final Map<String, Object> superProperties = new LinkedHashMap<>();
    private final List<Map.Entry<String, Map<String, Object>>> tracked = new ArrayList<>();
    private final List<String> timedEvents = new ArrayList<>();

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = INSTANCES.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            INSTANCES.put(token, instance);
        }
        return instance;
    }

    /**
     * Unlike the real client, this neither merges super properties into the event nor sends it.
     */
    public void trackMap(String eventName, Map<String, Object> properties) {
        tracked.add(new java.util.AbstractMap.SimpleImmutableEntry<>(eventName, new LinkedHashMap<>(properties)));
    }

    public void timeEvent(String eventName) {
        timedEvents.add(eventName);
    }

    public void registerSuperPropertiesMap(Map<String, Object> properties) {
        superProperties.putAll(properties);
    }

    public void unregisterSuperProperty(String name) {
        superProperties.remove(name);
    }

    public Map<String, Object> getSuperProperties() {
        return superProperties;
    }

    public List<Map.Entry<String, Map<String, Object>>> getTracked() {
        return tracked;
    }

    public List<String> getTimedEvents() {
        return timedEvents;
    }
}
