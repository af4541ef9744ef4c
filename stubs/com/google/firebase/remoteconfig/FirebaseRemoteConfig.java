package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which is not served here, with only the members that
 * RemoteConfigManager calls. No server stands behind it: a fetch activates nothing, so the
 * defaults stand.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, Object> defaults = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.putAll(defaults);
        return Tasks.forResult(null);
    }

    /** Completes at once with false: nothing was fetched, so nothing was activated. */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    /**
     * Only a Boolean true counts; Firebase also parses string values.
     */
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(defaults.get(key));
    }
}
