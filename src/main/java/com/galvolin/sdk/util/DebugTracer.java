/*
 * Measures the wall-clock time between a startTracing call and a stopTracing call that share a
 * key, and logs the duration in milliseconds. Start times live in a static map that is locked on
 * each access, so calls may come from any thread.
 */
package com.galvolin.sdk.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * A utility to trace some code and get corresponding execution time
 *
 */
public class DebugTracer {

    private static final String TAG = "DebugTracer";
    private static final Map<String, Long> sTraces = new HashMap<>();

    public static void startTracing(@NonNull String key) {
        long currentTimeStamp = System.currentTimeMillis();
        synchronized (sTraces) {
            // Starting the same key again overwrites its earlier start time.
            sTraces.put(key, currentTimeStamp);
        }
    }

    public static void stopTracing(@NonNull String key) {
        long currentTimeStamp = System.currentTimeMillis();
        synchronized (sTraces) {
            Long startTime = sTraces.get(key);
            // A stop with no matching start logs nothing. The entry is removed, so each start is
            // reported at most once.
            if (startTime != null) {
                long duration = currentTimeStamp - startTime;
                Log.d(TAG, "Key '" + key + "' took " + duration + " ms");
                sTraces.remove(key);
            }
        }
    }

}
