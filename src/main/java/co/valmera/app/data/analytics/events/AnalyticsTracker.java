package co.valmera.app.data.analytics.events;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import co.valmera.app.utils.Logger;

/**
 * Records the app's analytics events: each event is written to the log with its properties and
 * kept in a short in-memory history; nothing is sent over the network. The static calls and the
 * shared instance (INSTANCE, instance, Companion) reach the same tracker.
 */
public final class AnalyticsTracker {

    public static final String TAG = "Analytics";

    /** How many recent events the history keeps. */
    public static final int HISTORY_SIZE = 100;

    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    public static final AnalyticsTracker instance = INSTANCE;
    public static final AnalyticsTracker Companion = INSTANCE;

    private static final Deque<TrackedEvent> history = new ArrayDeque<>();

    private AnalyticsTracker() {
    }

    /** One recorded event: its name and a copy of its properties. */
    public static final class TrackedEvent {
        public final String name;
        public final Map<String, Object> properties;
        public final long timeMillis;

        TrackedEvent(String name, Map<String, Object> properties, long timeMillis) {
            this.name = name;
            this.properties = Collections.unmodifiableMap(properties);
            this.timeMillis = timeMillis;
        }

        @Override
        public String toString() {
            return name + " " + properties;
        }
    }

    public static void trackEvent(String eventName, @Nullable Map<String, Object> properties, @Nullable Context context) {
        record(eventName, properties);
    }

    public static void trackEvent(String eventName, @Nullable Bundle properties, @Nullable Context context) {
        record(eventName, toMap(properties));
    }

    public static void track(String eventName, @Nullable Map<String, Object> properties, @Nullable Context context) {
        record(eventName, properties);
    }

    public static void track(String eventName, @Nullable Bundle properties, @Nullable Context context) {
        record(eventName, toMap(properties));
    }

    public static void logEvent(String eventName, @Nullable Map<String, Object> properties, @Nullable Context context) {
        record(eventName, properties);
    }

    public static void logEvent(String eventName, @Nullable Bundle properties, @Nullable Context context) {
        record(eventName, toMap(properties));
    }

    public static void sendEvent(String eventName, @Nullable Map<String, Object> properties, @Nullable Context context) {
        record(eventName, properties);
    }

    public static void sendEvent(String eventName, @Nullable Bundle properties, @Nullable Context context) {
        record(eventName, toMap(properties));
    }

    /** The events recorded so far, oldest first, at most HISTORY_SIZE of them. */
    public static List<TrackedEvent> recentEvents() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    public static void clearHistory() {
        synchronized (history) {
            history.clear();
        }
    }

    /** The properties of a Bundle as a map; null for a null Bundle. */
    @Nullable
    public static Map<String, Object> toMap(@Nullable Bundle bundle) {
        if (bundle == null) return null;
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    private static void record(@Nullable String eventName, @Nullable Map<String, ?> properties) {
        if (eventName == null || eventName.trim().isEmpty()) {
            Logger.e(TAG, "Event without a name dropped: " + properties);
            return;
        }
        // Sorted by key so the same properties always log the same way; null keys are dropped.
        Map<String, Object> copy = new TreeMap<>();
        if (properties != null) {
            for (Map.Entry<String, ?> entry : properties.entrySet()) {
                if (entry.getKey() != null) copy.put(entry.getKey(), entry.getValue());
            }
        }
        TrackedEvent event = new TrackedEvent(eventName, copy, System.currentTimeMillis());
        synchronized (history) {
            history.addLast(event);
            while (history.size() > HISTORY_SIZE) history.removeFirst();
        }
        Logger.i(TAG, event.toString());
    }
}
