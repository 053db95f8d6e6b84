/*
 * Stand-in for Firebase Performance's Trace (com.google.firebase:firebase-perf): start() marks the time, stop() writes
 * the trace's name and the measured duration to the Android log.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private long startNanos = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        if (startNanos < 0) {
            return;
        }
        Log.v(TAG, name + " took " + (System.nanoTime() - startNanos) / 1000 + " us");
        startNanos = -1;
    }
}
