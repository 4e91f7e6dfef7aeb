/*
 * Lets tests wait for a background worker while the paused main looper still runs what the worker
 * posts.
 */
package com.bellato.camerastability;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the paused main looper, 100 ms of its clock at a time, until a worker thread has got somewhere. */
final class MainLooper {
    private MainLooper() {}

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the worker");
            }
            // Advances the looper's clock so delayed posts come due, then sleeps in real time so
            // the worker can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Runs whatever was posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
