package com.lw.tracking.mobile.cloudgps;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import stubs.keystore.AndroidKeyStoreStandIn;

/**
 * What a phone already has when the app starts, set up before Robolectric creates Main for each
 * test and for the start: the AndroidKeyStore provider and an ANDROID_ID.
 */
public class Phone implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreStandIn.install();
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5b2c9e81d07a4f36");
    }
}
