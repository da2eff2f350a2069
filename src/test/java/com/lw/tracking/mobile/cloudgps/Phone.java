package com.lw.tracking.mobile.cloudgps;

import android.provider.Settings;

import com.parse.Parse;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * What a phone already has when the app starts, set up before Robolectric creates Main for each
 * test and for the start: the AndroidKeyStore provider and an ANDROID_ID. Parse keeps its set-up
 * across the tests of one sandbox, so it is torn down here for Main to set it up again.
 */
public class Phone implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5b2c9e81d07a4f36");
        try {
            // The last test's offline command queue is dropped unstopped (its connectivity
            // notifier may never have been set); destroy then resets Parse's plugins.
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
