/*
 * Stand-in for the Adobe Mobile analytics library (com.adobe.mobile.Analytics), which no registry here serves:
 * nothing is sent anywhere. Every call the service would receive is kept as a Hit in memory (getHits, reset) and
 * logged when Config's debug logging is on. A timed action exists from its start until its end; the end block gets
 * its durations in seconds and the start data, and the end is kept when the block returns true (or there is none).
 */
package com.adobe.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Analytics {
    public static final String STATE = "state";
    public static final String ACTION = "action";
    public static final String TIMED_ACTION_START = "timedActionStart";
    public static final String TIMED_ACTION_END = "timedActionEnd";

    public interface TimedActionBlock<T> {
        T call(long inAppDuration, long totalDuration, Map<String, Object> contextData);
    }

    /** One call received by the stand-in: its kind (STATE, ACTION, ...), the state or action name and its data. */
    public static final class Hit {
        public final String type;
        public final String name;
        public final Map<String, Object> data;

        Hit(String type, String name, Map<String, Object> data) {
            this.type = type;
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return type + " " + name + " " + data;
        }
    }

    private static final List<Hit> hits = new ArrayList<Hit>();
    private static final Map<String, Long> timedActionStarts = new HashMap<String, Long>();
    private static final Map<String, Map<String, Object>> timedActionData = new HashMap<String, Map<String, Object>>();

    private Analytics() {
    }

    public static void trackState(String state, Map<String, Object> contextData) {
        record(STATE, state, contextData);
    }

    public static void trackAction(String action, Map<String, Object> contextData) {
        record(ACTION, action, contextData);
    }

    public static synchronized void trackTimedActionStart(String action, Map<String, Object> contextData) {
        timedActionStarts.put(action, System.currentTimeMillis());
        timedActionData.put(action, new HashMap<String, Object>(contextData));
        record(TIMED_ACTION_START, action, contextData);
    }

    public static synchronized boolean trackingTimedActionExists(String action) {
        return timedActionStarts.containsKey(action);
    }

    public static synchronized void trackTimedActionEnd(String action, TimedActionBlock<Boolean> logic) {
        Long start = timedActionStarts.remove(action);
        if (start == null) {
            return;
        }
        Map<String, Object> data = timedActionData.remove(action);
        // the app's time in the background is not followed, so both durations are the same
        long duration = (System.currentTimeMillis() - start) / 1000;
        if (logic == null || Boolean.TRUE.equals(logic.call(duration, duration, data))) {
            record(TIMED_ACTION_END, action, data);
        }
    }

    /** The calls received so far, oldest first. */
    public static synchronized List<Hit> getHits() {
        return new ArrayList<Hit>(hits);
    }

    /** Forgets the calls and the running timed actions. */
    public static synchronized void reset() {
        hits.clear();
        timedActionStarts.clear();
        timedActionData.clear();
    }

    private static synchronized void record(String type, String name, Map<String, Object> contextData) {
        Hit hit = new Hit(type, name, new HashMap<String, Object>(contextData));
        hits.add(hit);
        if (Config.debugLogging) {
            Log.d("Analytics", hit.toString());
        }
    }
}
