/*
 * Polling helper shared by the tests. It checks the condition, then advances the main looper 50 ms
 * and sleeps 20 ms so other threads can progress. It fails after 20 seconds of real time.
 */
package com.lw.tracking.mobile.cloudgps;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while the app's background threads (HttpTask, Parse, services) work, until
 * what a test waits for has happened.
 */
public final class Await {

    private Await() {
    }

    public static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored rather than swallowed; the loop still goes on
                // until the condition holds or time runs out.
                Thread.currentThread().interrupt();
            }
        }
        // A last idle runs tasks that are already due, so the test sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
