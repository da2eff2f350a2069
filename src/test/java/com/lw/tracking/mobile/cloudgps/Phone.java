/*
 * Robolectric calls onSetupApplicationState before each test's application is created, so every
 * test starts with the same device id and with Parse not yet set up.
 */
package com.lw.tracking.mobile.cloudgps;

import android.provider.Settings;

import com.parse.Parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * What a phone already has when the app starts, set up before Robolectric creates Main for each
 * test and for the start: the AndroidKeyStore provider and an ANDROID_ID. Parse keeps its set-up
 * across the tests of one sandbox, so it is torn down here, with the callbacks its calls left
 * queued, for Main to set it up again.
 */
public class Phone implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
        // Written before Main exists, so the app reads the same value in every test.
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5b2c9e81d07a4f36");
        try {
            // The old eventually queue is dropped, not closed: closing it fails in the sandbox.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            // The field is static, so set takes null as its instance.
            queue.set(null, null);
            // destroy is reached through reflection and clears Parse's static set-up, so that Main
            // can initialize Parse again.
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            // Callbacks of the last test's Parse calls, which would run before Main sets Parse up.
            ShadowPausedLooper.resetLoopers();
        } catch (ReflectiveOperationException e) {
            // If Parse lacks the field or the method, set-up fails at once with
            // IllegalStateException instead of running the test.
            throw new IllegalStateException(e);
        }
    }
}
