/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), whose server cannot be
 * reached here. It serves its keys from a settings file, a flat JSON object of key to string
 * value: the file named by the system property "remoteconfig.file", else
 * stubs/remote-config.json under the working directory.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, String> active = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /**
     * Needs no initialized FirebaseApp, unlike Remote Config's getInstance.
     */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Accepted and not applied: the file is read on every fetch, so there is nothing for a
     * minimum fetch interval to throttle.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * Reads the settings file and makes its values the active ones. Succeeds with true when the
     * active values changed, false when they were already the file's; fails when the file cannot
     * be read or is not a JSON object.
     */
    public Task<Boolean> fetchAndActivate() {
        File file = new File(System.getProperty("remoteconfig.file", "stubs/remote-config.json"));
        Map<String, String> fetched = new HashMap<>();
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                fetched.put(key, json.getString(key));
            }
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            boolean changed = !fetched.equals(active);
            active.clear();
            active.putAll(fetched);
            // The task is already complete when returned, whereas Remote Config's fetchAndActivate
            // completes later, once its server has answered.
            return Tasks.forResult(changed);
        }
    }

    /**
     * "" for a key that the active values lack.
     */
    public synchronized String getString(String key) {
        String value = active.get(key);
        return value == null ? "" : value;
    }
}
